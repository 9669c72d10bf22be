/*
 * Fetches the driver's next-day trip list from the server and shows the qualifying rows under a
 * title that carries tomorrow's date. onCreateView reads the stored username and password, wires
 * pull-to-refresh to doGetCallList and starts the first fetch. The response handler parses the
 * JSON and hands it to updateCallList, which clears the list through reInitLinearLayouts, builds a
 * SchedualListManger and calls addCallsInViews. The placeholder text view stays visible until at
 * least one row is added, and on a false status it shows the server's error or "No Schedule
 * Found!".
 */
package com.ellavio.medtrans.Fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ellavio.medtrans.DataModels.SchedualListMangerDataModel.SchedualListManger;
import com.ellavio.medtrans.R;
import com.ellavio.medtrans.SingletonClasses.UserDataSingleton;
import com.ellavio.medtrans.Utils.UserSessionManager;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;

public class NextScheduleScreenFragment extends Fragment {


    private TextView pendingNoSchedualTV;
    private LinearLayout pendingScheduleLinearLayout;
    private TextView nextdayschedulatitle;
    private ProgressDialog progress;
    private AsyncHttpClient asHclient = new AsyncHttpClient();
    int current_check = 0, next_check = 0;
    /**
     * Only Password starts as ""; Username is null until onCreateView fills both from the session
     * store, which must happen before any request trims them.
     */
    String Username, Password = "";

    private SchedualListManger schedualListManger;
    UserSessionManager um;
    ScrollView mScrollView;
    SwipeRefreshLayout mPullRefreshScrollView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View Layout = inflater.inflate(R.layout.fragment_next_schedual_screen, container, false);

        um = new UserSessionManager();
        Username = um.getmsg(getActivity(), "username");
        Password = um.getmsg(getActivity(), "password");


        pendingScheduleLinearLayout = Layout.findViewById(R.id.pendingScheduleLinearLayout);
        pendingNoSchedualTV = Layout.findViewById(R.id.pendingNoSchedualTV);
        nextdayschedulatitle = Layout.findViewById(R.id.nextdayschedulatitle);

        progress = new ProgressDialog(getActivity());
        mPullRefreshScrollView = Layout.findViewById(R.id.swipeContainer);
        mPullRefreshScrollView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                doGetCallList();
            }
        });
        mPullRefreshScrollView.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // The fetch is asynchronous, so its callbacks run later on the main thread, after the
        // title below has been set.
        doGetCallList();
        Calendar c = Calendar.getInstance();
        System.out.println("Current time => " + c.getTime());

        // Moving the Calendar forward by one day rolls over month and year ends. The pattern gives
        // a two-digit day, the short month name in the default locale and a four-digit year.
        c.add(Calendar.DATE, 1);
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
        String formattedDate = sdf.format(c.getTime());
        nextdayschedulatitle.setText("Next Day Schedule\n"+formattedDate);

        return Layout;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
    }


    private void updateCallList(JSONObject jsonRes, boolean httreqStatus, String error_str) {

        // Clearing first keeps repeated refreshes from stacking duplicate rows.
        reInitLinearLayouts();
        if (httreqStatus) {
            schedualListManger = new SchedualListManger(jsonRes, getActivity(), true);

        } else {
            // On a false status an empty-constructed manager is used, so the placeholder keeps the
            // error text set on the next line.
            schedualListManger = new SchedualListManger();
            pendingNoSchedualTV.setText(error_str);

        }
        addCallsInViews();

    }


    private void reInitLinearLayouts() {
        current_check = 0;
        next_check = 0;
        // removeAllViewsInLayout also detaches the placeholder, so it is re-added as the first
        // child and the trip rows follow it.
        pendingScheduleLinearLayout.removeAllViewsInLayout();
        pendingScheduleLinearLayout.addView(pendingNoSchedualTV);

        // Shown by default; addCallsInViews hides it only when a row passes the status filter.
        pendingNoSchedualTV.setVisibility(View.VISIBLE);


    }

    private void addCallsInViews() {

        try {
            // Only rows whose status is "9" or "5" are added, in list order. If any exception is
            // thrown, the remaining rows are skipped, but the rows already added stay in the
            // layout.
            for (int i = 0; i < schedualListManger.schedualObjectDataModelList.size(); i++) {
                String tripStatus = schedualListManger.schedualObjectDataModelList.get(i).status;
                Log.i("runing", "status : " + tripStatus);
                if (tripStatus.equals("9") || tripStatus.equals("5")) {
                    pendingScheduleLinearLayout.addView(schedualListManger.schedualObjectDataModelList.get(i).schedualObjectViewModel.schedualRowView);
                    pendingNoSchedualTV.setVisibility(View.GONE);
                }

            }

        } catch (Exception e) {
            e.printStackTrace();

        }


    }

    /**
     * The action and driverID go both in the query string and in the POST body, while the
     * credentials go only in the body. URL encoding is switched off, so the query string is sent
     * exactly as built.
     */
    public void doGetCallList() {
        UserDataSingleton userDataSingleton = UserDataSingleton.getInstance(getActivity());
        asHclient.setURLEncodingEnabled(false);
        RequestParams params = new RequestParams();
        params.put("action", "getnextday_List");
        params.put("driverID", userDataSingleton.drv_code.trim());
        params.put("username", Username.trim());
        params.put("password", Password.trim());


        String URL = "https://" + userDataSingleton.domain + "/android/driver_schedule.php?";
        URL = URL + "action=getnextday_List&driverID=" + userDataSingleton.drv_code.trim();

        asHclient.post(URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // Each request replaces the field with a newly shown dialog, so onFinish dismisses
                // the latest one.
                if (progress != null && !progress.isShowing()) {
                    progress = ProgressDialog.show(getActivity(), "Updating List", "Please wait...", true, false);
                }
            }

            @Override
            public void onRetry(int retryNo) {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // If the fragment has been detached by the time the response arrives, the views
                // are left alone; onFinish still runs.
                if (getActivity() == null) return;
                try {

                    String res = new String(response, "UTF-8");
                    Log.d("WebservicesNext1", res);

                    JSONObject jsonRes = new JSONObject(res);

                    // The status is compared to "true" ignoring case. A missing "status" key makes
                    // getString throw, which lands in the catch below.
                    boolean httreqStatus = jsonRes.getString("status").equalsIgnoreCase("true");


                    if (httreqStatus) {
                        updateCallList(jsonRes, httreqStatus, "");
                    } else {
                        String error_msg = "";
                        if (jsonRes.has("error")) {
                            error_msg = jsonRes.getString("error");
                        } else {
                            error_msg = "No Schedule Found!";
                        }

                        updateCallList(jsonRes, httreqStatus, error_msg);
                    }

                } catch (Exception e) {
                    // JSON or encoding errors show a toast and reset the list. The placeholder
                    // becomes visible again with whatever text it last had.
                    e.printStackTrace();
                    Toast.makeText(getActivity().getApplicationContext(), "Internet/Domain Issue.Try Again! ",
                            Toast.LENGTH_LONG).show();
                    reInitLinearLayouts();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
                if (getActivity() == null) return;
                Toast.makeText(getActivity().getApplicationContext(), "Internet/Domain Issue.Try Again! ",
                        Toast.LENGTH_LONG).show();
                error.printStackTrace(System.out);
                reInitLinearLayouts();
            }

            @Override
            public void onFinish() {

                // onFinish runs after either success or failure, so both the dialog and the swipe
                // spinner are stopped in every case.
                if (progress.isShowing()) {
                    progress.dismiss();
                }
                mPullRefreshScrollView.setRefreshing(false);

            }
        });

    }


}
