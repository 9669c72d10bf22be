/*
 * Holds pay summary values as public strings grouped by the prefixes cr_, pr_ and last_, plus
 * confirmed and timesheet_id; some hour and amount fields default to "0", the rest to empty.
 */
package com.ellavio.medtrans.DataModels;

public class PayDetailesDataModel {
    public String cr_totalhours="0",cr_totalovetime="0",cr_hourrate="",cr_payableamount="0",cr_daystart="",cr_dayend="",confirmed="",timesheet_id="",
            pr_totalhours="0",pr_totalovetime="", pr_hourrate="",pr_payableamount="0",pr_daystart="",pr_dayend="",last_totalhours="0",last_totalovetime="",last_payableamount="0",last_approval="",
            cr_runs="",cr_miles="",pr_runs="",pr_miles="",last_runs="",last_miles="";
}
