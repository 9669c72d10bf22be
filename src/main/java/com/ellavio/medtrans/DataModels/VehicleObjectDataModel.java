/*
 * Holds a vehicle's id, number and name as public strings, empty by default.
 */
package com.ellavio.medtrans.DataModels;

public class VehicleObjectDataModel {
    public String
            id="",
            vnumber="",
            vname="";
}
