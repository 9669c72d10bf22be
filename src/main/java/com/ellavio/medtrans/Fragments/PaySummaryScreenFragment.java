/*
 * Shows the driver's pay summary for the current pay period, the last pay period and a recent-day
 * section, and opens a signature screen to acknowledge it. onCreateView binds the text views, sets
 * up pull-to-refresh and the acknowledge button, and starts a fetch. onResume fetches again, so
 * the first display issues two requests and returning from the signature screen reloads the data.
 * doGetPayDetailes posts action getpay_detail to the same driver_schedule.php endpoint. On a
 * "true" status, updatePayDetailes maps the "data" object with Gson into PayDetailesDataModel,
 * keeps it in a field and writes it into the views through updateTextView. The acknowledge button
 * sends the timesheet id of the most recently loaded model.
 */
package com.ellavio.medtrans.Fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.ellavio.medtrans.Activities.Signature_PD_Activity;
import com.ellavio.medtrans.DataModels.PayDetailesDataModel;
import com.ellavio.medtrans.DataModels.SchedualListMangerDataModel.SchedualListManger;
import com.ellavio.medtrans.R;
import com.ellavio.medtrans.SingletonClasses.UserDataSingleton;
import com.ellavio.medtrans.Utils.UserSessionManager;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class PaySummaryScreenFragment extends Fragment {


    private TextView currentPayPeriodLabel;
    private TextView currentPay_totalHours;
    private TextView currentPay_overTimeHours;
    private TextView currentPay_hourlyRate;
    private TextView currentPay_payableAmount;

    private TextView lastPayPeriodLabel;
    private TextView lastPay_totalHours;
    private TextView lastPay_overTimeHours;
    private TextView lastPay_hourlyRate;
    private TextView lastPay_payableAmount;

    private TextView yesterday_hours;
    private TextView yesterday_overTimeHours;
    private TextView yesterday_amount;
    private TextView yesterday_status;
    Button ackBtn;


    private ProgressDialog progress;
    private AsyncHttpClient asHclient = new AsyncHttpClient();
    int current_check = 0, next_check = 0;
    String Username, Password = "";

    private SchedualListManger schedualListManger;
    UserSessionManager um;
    ScrollView mScrollView;
    SwipeRefreshLayout mPullRefreshScrollView;


    /**
     * The button handler reads this field, while doGetPayDetailes uses its own local of the same
     * name.
     */
    UserDataSingleton userDataSingleton;
    /**
     * Assigned only when a response parses successfully, so a later failed refresh leaves the
     * previously loaded values in place.
     */
    PayDetailesDataModel payDetailesDataModel;

    private TextView lastPay_last_runs;
    private TextView lastPay_last_miles;
    private TextView currentPay_cr_runs;
    private TextView currentPay_cr_miles;
    private TextView yesterday_pr_runs;
    private TextView yesterday_pr_miles;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View Layout = inflater.inflate(R.layout.pay_details_screen, container, false);
        um = new UserSessionManager();
        Username = um.getmsg(getActivity(), "username");
        Password = um.getmsg(getActivity(), "password");

        currentPayPeriodLabel = Layout.findViewById(R.id.currentPayPeriodLabel);
        currentPay_totalHours = Layout.findViewById(R.id.currentPay_totalHours);
        currentPay_overTimeHours = Layout.findViewById(R.id.currentPay_overTimeHours);
        currentPay_hourlyRate = Layout.findViewById(R.id.currentPay_hourlyRate);
        currentPay_payableAmount = Layout.findViewById(R.id.currentPay_payableAmount);

        lastPayPeriodLabel = Layout.findViewById(R.id.lastPayPeriodLabel);
        lastPay_totalHours = Layout.findViewById(R.id.lastPay_totalHours);
        lastPay_overTimeHours = Layout.findViewById(R.id.lastPay_overTimeHours);
        lastPay_hourlyRate = Layout.findViewById(R.id.lastPay_hourlyRate);
        lastPay_payableAmount = Layout.findViewById(R.id.lastPay_payableAmount);

        yesterday_hours = Layout.findViewById(R.id.yesterday_hours);
        yesterday_overTimeHours = Layout.findViewById(R.id.yesterday_overTimeHours);
        yesterday_amount = Layout.findViewById(R.id.yesterday_amount);
        yesterday_status = Layout.findViewById(R.id.yesterday_status);
        ackBtn = Layout.findViewById(R.id.ackBtn);
        userDataSingleton = UserDataSingleton.getInstance(getActivity());


        currentPay_cr_runs = Layout.findViewById(R.id.currentPay_cr_runs);
        currentPay_cr_miles = Layout.findViewById(R.id.currentPay_cr_miles);
        lastPay_last_runs = Layout.findViewById(R.id.lastPay_last_runs);
        lastPay_last_miles = Layout.findViewById(R.id.lastPay_last_miles);
        yesterday_pr_runs = Layout.findViewById(R.id.yesterday_pr_runs);
        yesterday_pr_miles = Layout.findViewById(R.id.yesterday_pr_miles);

        progress = new ProgressDialog(getActivity());
        mPullRefreshScrollView = Layout.findViewById(R.id.swipeContainer);
        mPullRefreshScrollView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Sets the spinner explicitly for this swipe; onFinish clears it after either
                // result.
                mPullRefreshScrollView.setRefreshing(true);
                doGetPayDetailes();

            }
        });
        mPullRefreshScrollView.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);


        // This fetch is followed almost at once by the one in onResume on first display.
        doGetPayDetailes();

        ackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The extras carry the driver code, the domain, confirmed "1" and the loaded
                // timesheet id.
                Intent payIntent = new Intent(getActivity(), Signature_PD_Activity.class);
                payIntent.putExtra("DriverId", userDataSingleton.drv_code);
                payIntent.putExtra("DomainUrl", userDataSingleton.domain);
                payIntent.putExtra("confirmed", "1");
                payIntent.putExtra("timesheet_id", payDetailesDataModel.timesheet_id);
                startActivity(payIntent);
            }
        });


        return Layout;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume refreshes the button state after the driver returns from the
        // signature activity.
        doGetPayDetailes();
    }


    private void updatePayDetailes(JSONObject jsonRes) {

        Gson gson = new Gson();
        // Convert to Java object


        try {

            // getJSONObject throws if "data" is missing or is not an object. Gson then fills the
            // model's fields from matching JSON keys, and any failure here or inside
            // updateTextView ends in the toast below.
            payDetailesDataModel = gson.fromJson(jsonRes.getJSONObject("data").toString(), PayDetailesDataModel.class);
            updateTextView(payDetailesDataModel);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "No Payment Details Available",
                    Toast.LENGTH_LONG).show();
        }
    }


    private void updateTextView(PayDetailesDataModel payDetailesDataModel) {

        // A confirmed value of "0" enables the blue "Acknowledge Now" button; any other value
        // disables it with the yellow "Acknowledged" look. Because this call runs inside
        // updatePayDetailes' try, an exception here can leave some views updated and others stale.
        if (payDetailesDataModel.confirmed.equals("0")) {
            ackBtn.setEnabled(true);
            ackBtn.setBackgroundColor(getResources().getColor(R.color.bluehead));
            ackBtn.setText("Acknowledge Now");
        } else {
            ackBtn.setEnabled(false);
            ackBtn.setBackgroundColor(getResources().getColor(R.color.yellowhead2));
            ackBtn.setText("Acknowledged");
        }

        // The period label reads "Current Pay Period (<start> to <end> )", with the dates inserted
        // exactly as the server sent them.
        currentPayPeriodLabel.setText("Current Pay Period (" + payDetailesDataModel.cr_daystart + " to " + payDetailesDataModel.cr_dayend + " )");
        // Appending "" turns each value into text; a null reference field shows as "null".
        currentPay_totalHours.setText(payDetailesDataModel.cr_totalhours + "");
        currentPay_overTimeHours.setText(payDetailesDataModel.cr_totalovetime + "");
        // Money values are prefixed with "$" and shown as given, with no rounding or number
        // formatting.
        currentPay_hourlyRate.setText("$" + payDetailesDataModel.cr_hourrate + "");
        currentPay_payableAmount.setText("$" + payDetailesDataModel.cr_payableamount + "");

        // The last-period block mirrors the current-period block using the pr_ fields.
        lastPayPeriodLabel.setText("Last Pay Period (" + payDetailesDataModel.pr_daystart + " to " + payDetailesDataModel.pr_dayend + " )");
        lastPay_totalHours.setText(payDetailesDataModel.pr_totalhours + "");
        lastPay_overTimeHours.setText(payDetailesDataModel.pr_totalovetime + "");
        lastPay_hourlyRate.setText("$" + payDetailesDataModel.pr_hourrate + "");
        lastPay_payableAmount.setText("$" + payDetailesDataModel.pr_payableamount + "");


        // The recent-day section uses the last_ fields, including the approval text shown as the
        // status.
        yesterday_hours.setText(payDetailesDataModel.last_totalhours + "");
        yesterday_overTimeHours.setText(payDetailesDataModel.last_totalovetime + "");
        yesterday_amount.setText("$" + payDetailesDataModel.last_payableamount + "");
        yesterday_status.setText(payDetailesDataModel.last_approval + "");

        // Runs and miles for each section come from the same model. The view names pair lastPay_
        // views with pr_ fields and yesterday_ views with last_ fields.
        currentPay_cr_runs.setText(payDetailesDataModel.cr_runs + "");
        currentPay_cr_miles.setText(payDetailesDataModel.cr_miles + "");
        lastPay_last_runs.setText(payDetailesDataModel.pr_runs + "");
        lastPay_last_miles.setText(payDetailesDataModel.pr_miles + "");
        yesterday_pr_runs.setText(payDetailesDataModel.last_runs + "");
        yesterday_pr_miles.setText(payDetailesDataModel.last_miles + "");


    }

    public void doGetPayDetailes() {

        UserDataSingleton userDataSingleton = UserDataSingleton.getInstance(getActivity());
        // URL encoding is off, so the query string is sent as built; the credentials travel only
        // in the POST body.
        asHclient.setURLEncodingEnabled(false);
        RequestParams params = new RequestParams();
        params.put("action", "getpay_detail");
        params.put("driverID", userDataSingleton.drv_code.trim());
        params.put("username", Username.trim());
        params.put("password", Password.trim());


        // Unlike the next-day fragment, the domain is trimmed here before building the URL.
        String URL = "https://" + userDataSingleton.domain.trim() + "/android/driver_schedule.php?";
        URL = URL + "action=getpay_detail&driverID=" + userDataSingleton.drv_code.trim();

        asHclient.post(URL, params, new AsyncHttpResponseHandler() {
            // No progress dialog is shown for this request; only the swipe spinner signals
            // loading.
            @Override
            public void onStart() {

            }

            @Override
            public void onRetry(int retryNo) {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // Responses that arrive after the fragment has been detached are ignored.
                if (getActivity() == null) return;
                try {

                    String res = new String(response, "UTF-8");
                    Log.d("Webservices", res);

                    JSONObject jsonRes = new JSONObject(res);

                    // The status is matched to "true" ignoring case; a missing key throws into the
                    // catch below.
                    boolean httreqStatus = jsonRes.getString("status").equalsIgnoreCase("true");

                    if (httreqStatus) {
                        updatePayDetailes(jsonRes);
                    } else {
                        // A false status leaves the previously shown values and the stored model
                        // unchanged.
                        Toast.makeText(getActivity(), "No Payment Details Available",
                                Toast.LENGTH_LONG).show();

                    }


                } catch (Exception e) {
                    // Parse errors are only logged here, with no toast and no change to the views.
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
                if (getActivity() == null) return;
                Toast.makeText(getActivity(), "Internet/Domain Issue.Try Again! ",
                        Toast.LENGTH_LONG).show();
                error.printStackTrace(System.out);
            }

            @Override
            public void onFinish() {
                // onFinish runs after success or failure and clears the swipe spinner, even on
                // loads that were not started by a swipe.
                mPullRefreshScrollView.setRefreshing(false);
            }
        });

    }


}
