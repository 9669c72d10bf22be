/*
 * Shows a driver's daily schedule, fetched over HTTP, as rows split into current, next, remaining,
 * pending and two-man-team sections. A Volley POST sends the stored username and password plus the
 * driver code to the server. The JSON reply goes into a SchedualListManger, which supplies one row
 * view per entry. Each reply clears every section and places the rows again by status and pickup
 * time. A fetch runs on each resume, on each pull-to-refresh and every 30 seconds while resumed,
 * all on the main thread through one Handler.
 */
package com.ellavio.medtrans.Fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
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

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ellavio.medtrans.Activities.SchedualDetailActivity;
import com.ellavio.medtrans.DataModels.SchedualListMangerDataModel.SchedualListManger;
import com.ellavio.medtrans.DataModels.SchedualListMangerDataModel.SchedualObjectDataModel;
import com.ellavio.medtrans.R;
import com.ellavio.medtrans.SingletonClasses.UserDataSingleton;
import com.ellavio.medtrans.Utils.UserSessionManager;
import com.ellavio.medtrans.fcm.MySingleton;
import com.loopj.android.http.AsyncHttpClient;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment whose onResume/onPause pair turns the periodic schedule refresh on and off; every
 * refresh path ends in ScheduleTripData.
 */
public class ScheduleScreenFragment extends Fragment {

    TextView Scheduletitle;
    /**
     * Section containers. reInitLinearLayouts empties them and addCallsInViews refills them on
     * every server reply.
     */
    private LinearLayout currentScheduleLinearLayout, remainingScheduleLinearLayout, pendingScheduleLinearLayout, twoManTeamScheduleLinearLayout,nextScheduleLinearLayout;
    private LinearLayout Id_two_man_layout;
    /**
     * Placeholder labels, one per section. They are re-added on each rebuild and hidden once a row
     * lands in their section.
     */
    private TextView currentNoSchedualTV, remainingNoSchedualTV, pendingNoSchedualTV, twoManTeamNoSchedualTV,nextNoSchedualTV;
    private ProgressDialog progress;
    ScrollView mScrollView;
    private SchedualListManger schedualListManger;
    SwipeRefreshLayout mPullRefreshScrollView;
    private AsyncHttpClient asHclient = new AsyncHttpClient();

    //for storing details
    UserSessionManager um;
    String Username;

    /**
     * Set to 1 when the current or next section holds a row, so that section takes exactly one
     * row; both go back to 0 in reInitLinearLayouts.
     */
    int current_check=0;
    int next_check=0;
    String Password="";


    /**
     * Runs the repeating refresh runnable. onPause removes its queued callbacks and onDestroy sets
     * it to null, which stops the runnable from rescheduling itself.
     */
    Handler handlerForcalls = new Handler();

    /**
     * Gates the network call inside the repeating runnable; true only between onResume and
     * onPause.
     */
    private boolean handelrCheck=false;

    public ScheduleScreenFragment() {

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_schedual_screen, container, false);

        //get details from preference
        um =new UserSessionManager();
        // These credentials are read again in ScheduleTripData before each request, so values
        // stored later are still picked up.
        Username=um.getmsg(getActivity(),"username");
        Password=um.getmsg(getActivity(),"password");

        //setting layouts fr curret, remaining, pending
        currentScheduleLinearLayout = rootView.findViewById(R.id.currentScheduleLinearLayout);
        nextScheduleLinearLayout = rootView.findViewById(R.id.nextScheduleLinearLayout);
        twoManTeamScheduleLinearLayout = rootView.findViewById(R.id.twoManTeamScheduleLinearLayout);
        remainingScheduleLinearLayout = rootView.findViewById(R.id.remainingScheduleLinearLayout);
        pendingScheduleLinearLayout = rootView.findViewById(R.id.pendingScheduleLinearLayout);
        Id_two_man_layout=rootView.findViewById(R.id.id_two_man_layout);


        //setting tv for schedule
        Scheduletitle = rootView.findViewById(R.id.Scheduletitle);
        currentNoSchedualTV = rootView.findViewById(R.id.currentNoSchedualTV);
        nextNoSchedualTV = rootView.findViewById(R.id.nextNoSchedualTV);
        twoManTeamNoSchedualTV =rootView.findViewById(R.id.twoManTeamNoSchedualTV);
        remainingNoSchedualTV = rootView.findViewById(R.id.remainingNoSchedualTV);
        pendingNoSchedualTV = rootView.findViewById(R.id.pendingNoSchedualTV);
        progress = new ProgressDialog(getActivity());



        mPullRefreshScrollView = (SwipeRefreshLayout) rootView
                .findViewById(R.id.pull_refresh_scrollview);
        // A pull-down fetch goes through the same ScheduleTripData path; the response and error
        // listeners turn the spinner off.
        mPullRefreshScrollView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {

                try {
                    ScheduleTripData();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }

            }
        });

        mPullRefreshScrollView.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);


        Calendar c = Calendar.getInstance();
        System.out.println("Current time => " + c.getTime());
        // The pattern gives day, short month name and four-digit year in the device's default
        // locale, shown under the "Schedule" heading.
        SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy");
        String formattedDate = df.format(c.getTime());

        Scheduletitle.setText("Schedule" + "\n" + formattedDate);


        return rootView;
    }


    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onResume() {
        // Fetches at once so the screen is filled without waiting, then starts the 30-second loop.
        // The flag is set before the loop starts so the first timed run makes a call.
        super.onResume();


        try {
            ScheduleTripData();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        handelrCheck=true;
        loopForUpdateCalls();

    }

    @Override
    public void onPause() {
        // Clearing the flag and removing every queued callback keeps a paused fragment from
        // polling; onResume queues a fresh runnable.
        super.onPause();
        handelrCheck=false;
        handlerForcalls.removeCallbacksAndMessages(null);

    }



    @Override
    public void onDestroy() {
        // With the handler null, a runnable that still runs skips rescheduling because of its null
        // check.
        super.onDestroy();

        //Clearing Handlers etc.
        handlerForcalls = null;


    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);

    }


    /**
     * A successful reply builds the manager from the JSON; otherwise an empty manager is used, so
     * the rebuild below shows every placeholder. The sections are always cleared before they are
     * refilled, so rows from an earlier reply never stay on screen.
     */
    private void updateCallList(JSONObject jsonRes,boolean httreqStatus){

        if(httreqStatus) {
            schedualListManger =new SchedualListManger(jsonRes,getActivity(),false);
        }else{
            schedualListManger =new SchedualListManger();
        }

        reInitLinearLayouts();
        addCallsInViews();

    }


    /**
     * Resets the one-row flags and restores each section to just its placeholder. The placeholders
     * must be added back because clearing a layout removes them too.
     */
    private void reInitLinearLayouts(){

        current_check=0;
        next_check=0;
        currentScheduleLinearLayout.removeAllViewsInLayout();
        nextScheduleLinearLayout.removeAllViewsInLayout();
        twoManTeamScheduleLinearLayout.removeAllViewsInLayout();
        remainingScheduleLinearLayout.removeAllViewsInLayout();
        pendingScheduleLinearLayout.removeAllViewsInLayout();

        currentScheduleLinearLayout.addView(currentNoSchedualTV);
        nextScheduleLinearLayout.addView(nextNoSchedualTV);
        twoManTeamScheduleLinearLayout.addView(twoManTeamNoSchedualTV);
        remainingScheduleLinearLayout.addView(remainingNoSchedualTV);
        pendingScheduleLinearLayout.addView(pendingNoSchedualTV);

        currentNoSchedualTV.setVisibility(View.VISIBLE);
        nextNoSchedualTV.setVisibility(View.VISIBLE);
        twoManTeamNoSchedualTV.setVisibility(View.VISIBLE);
        remainingNoSchedualTV.setVisibility(View.VISIBLE);
        pendingNoSchedualTV.setVisibility(View.VISIBLE);


    }

    /**
     * Places rows by status. Status "9" goes to pending in list order. Statuses "10", "6" and "5"
     * are sorted by pickup time and placed in that status order. The first row placed goes to
     * current, the second to next and the rest to remaining. Two-man rows come from a separate
     * list. Any exception stops placement where it is, leaving the rows already added, and is
     * logged.
     */
    private void addCallsInViews(){

        try {

            //pending
            for (int i = 0; i < schedualListManger.schedualObjectDataModelList.size(); i++) {
                // Status is compared with equals on this value, so a null status throws here and
                // ends the whole rebuild through the outer catch.
                String status = schedualListManger.schedualObjectDataModelList.get(i).status;
                Log.i("runing", "status : " + status);
                if (status.equals("9")) {
                    pendingScheduleLinearLayout.addView(schedualListManger.schedualObjectDataModelList.get(i).schedualObjectViewModel.schedualRowView);
                    pendingNoSchedualTV.setVisibility(View.GONE);
                }
            }

            //Yellow
            for (int i = 0; i < schedualListManger.schedualObjectDataModelList.size(); i++) {
                String status = schedualListManger.schedualObjectDataModelList.get(i).status;
                if (status.equals("5")) {

                } else if (status.equals("6")) {

                } else if (status.equals("2")) {

                } else if (status.equals("10")) {

                }
            }


            //Implement Sort Algorithm
           List<SchedualObjectDataModel> shortingTemp = new ArrayList<SchedualObjectDataModel>();
            // Counts the entries copied into shortingTemp. It always matches shortingTemp.size();
            // the sort loop uses this count and the placement loops use size().
            int shortingTempCount = 0;
            for (int i = 0; i < schedualListManger.schedualObjectDataModelList.size(); i++) {
                String status = schedualListManger.schedualObjectDataModelList.get(i).status;
                if (status.equals("5") || status.equals("6") || status.equals("2") || status.equals("10")) {
                    shortingTemp.add(schedualListManger.schedualObjectDataModelList.get(i));
                    shortingTempCount++;
                }
            }


            // Exchange sort, ascending by pickup time: for each i, any later j with an earlier
            // time is swapped into slot i, so after pass i slot i holds the earliest of the rest.
            if (shortingTempCount > 0) {
                for (int i = 0; i < shortingTempCount; i++) {

                    for (int j = i + 1; j < shortingTempCount; j++) {

                        // Sort key is hours times 10000 plus minutes times 100, read from
                        // characters 0-1 and 3-4. For example "08:45" gives 84500 and "10:05"
                        // gives 100500, so 08:45 sorts first. A time shorter than five characters
                        // or with non-digits there throws, and the outer catch stops the rebuild.
                        String pickTime1 = shortingTemp.get(i).pck_time;
                        int value1 = (Integer.parseInt(pickTime1.substring(0, 2)) * 10000)
                                + (Integer.parseInt(pickTime1.substring(3, 5)) * 100);

                        String pickTime2 = shortingTemp.get(j).pck_time;
                        int value2 = (Integer.parseInt(pickTime2.substring(0, 2)) * 10000)
                                + (Integer.parseInt(pickTime2.substring(3, 5)) * 100);

                        // Only a strictly later time swaps, so entries with the same hour and
                        // minute are not exchanged with each other.
                        if (value1 > value2) {
                            SchedualObjectDataModel temp = shortingTemp.get(i);

                            shortingTemp.set(i,shortingTemp.get(j));
                            shortingTemp.set(j,temp);

                        }


                    }

                }
            }


            //pickup now
            for (int i = 0; i < shortingTemp.size(); i++) {

                // Status "10" rows are placed before any "6" or "5" row. Example: 6@07:00,
                // 10@08:00, 10@09:00 put 08:00 in current, 09:00 in next and the 07:00 row in
                // remaining, even though it is earliest.
                if (shortingTemp.get(i).status.equals("10")) {

                    //Check if current works are filled
                    if (current_check == 0) {
                        // Only one row goes here; current_check makes later rows of any status
                        // fall through to next or remaining.
                        currentScheduleLinearLayout.addView(shortingTemp.get(i).schedualObjectViewModel.schedualRowView);
                        currentNoSchedualTV.setVisibility(View.GONE);
                        current_check = 1;

                        //Check if Next works are filled
                    } else if (next_check == 0) {
                        nextScheduleLinearLayout.addView(shortingTemp.get(i).schedualObjectViewModel.schedualRowView);
                        nextNoSchedualTV.setVisibility(View.GONE);
                        next_check = 1;

                    } else {
                        remainingScheduleLinearLayout.addView(shortingTemp.get(i).schedualObjectViewModel.schedualRowView);
                        remainingNoSchedualTV.setVisibility(View.GONE);
                    }

                }
            }


            //going out and backrun
            for (int i = 0; i < shortingTemp.size(); i++) {
                // Runs after the "10" pass with the same flags, so "6" rows fill current or next
                // only if status "10" left them empty.
                if (shortingTemp.get(i).status.equals("6")) {
                    if (current_check == 0) {
                        currentScheduleLinearLayout.addView(shortingTemp.get(i).schedualObjectViewModel.schedualRowView);
                        currentNoSchedualTV.setVisibility(View.GONE);
                        current_check = 1;
                    } else if (next_check == 0) {
                        nextScheduleLinearLayout.addView(shortingTemp.get(i).schedualObjectViewModel.schedualRowView);
                        nextNoSchedualTV.setVisibility(View.GONE);
                        next_check = 1;
                    } else {
                        remainingScheduleLinearLayout.addView(shortingTemp.get(i).schedualObjectViewModel.schedualRowView);
                        remainingNoSchedualTV.setVisibility(View.GONE);
                    }
                }
            }

            //GoOut Job
            for (int i = 0; i < shortingTemp.size(); i++) {
                // Last pass; "5" rows reach current or next only when no "10" or "6" row took
                // those slots.
                if (shortingTemp.get(i).status.equals("5")) {
                    if (current_check == 0) {
                        currentScheduleLinearLayout.addView(shortingTemp.get(i).schedualObjectViewModel.schedualRowView);
                        currentNoSchedualTV.setVisibility(View.GONE);
                        current_check = 1;
                    } else if (next_check == 0) {
                        nextScheduleLinearLayout.addView(shortingTemp.get(i).schedualObjectViewModel.schedualRowView);
                        nextNoSchedualTV.setVisibility(View.GONE);
                        next_check = 1;
                    } else {
                        remainingScheduleLinearLayout.addView(shortingTemp.get(i).schedualObjectViewModel.schedualRowView);
                        remainingNoSchedualTV.setVisibility(View.GONE);
                    }
                }
            }

            // The two-man section is filled from its own list and shows its container whenever
            // there is at least one row; its container is never hidden again here.
            Log.e("erschdlescfrag3","  For Two Man Team Calls Parsed by userdate2    ");
            //Two Man Team
            for (int i = 0; i <schedualListManger.schedualObjectTwoManDataModelList.size() ; i++) {
                Log.e("erschdlescfrag3","  inside for loop    "+i);
               twoManTeamScheduleLinearLayout.addView(schedualListManger.schedualObjectTwoManDataModelList.get(i).schedualObjectViewModel.schedualRowView);
                Id_two_man_layout.setVisibility(View.VISIBLE);
                twoManTeamNoSchedualTV.setVisibility(View.GONE);
            }



        }catch (Exception e){
            // getMessage can be null, and Log.e rejects a null message with an exception that this
            // catch does not handle.
            e.printStackTrace();
            Log.e("erschdlescfrag3",e.getMessage());
        }


    }





    //Loop for status updates
    public void loopForUpdateCalls() {
        try {
            // The runnable reschedules itself every 30 seconds while the handler exists. The flag
            // only decides whether a fetch happens, so the loop keeps ticking even if the flag is
            // false.
            final  Runnable refreshRunnable = new Runnable() {
                public void run() {

                    if(handelrCheck){

                        try {
                            ScheduleTripData();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }

                    // onDestroy sets the handler to null; this check keeps a run that is already
                    // under way from posting again afterwards.
                    if (handlerForcalls != null) {
                        handlerForcalls.postDelayed(this, 30000);
                    }


                }
            };

            // The first timed run comes 30 seconds after onResume because onResume has already
            // fetched directly.
            handlerForcalls.postDelayed(refreshRunnable, 30000);


            Log.e("CallCheck", "Doing1");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Sends one asynchronous request and returns at once; the listeners update the UI on the main
     * thread later. The declared JSONException and ParseException come from the signature only,
     * since the request is built without parsing.
     */
    public void ScheduleTripData() throws JSONException,ParseException {

        //get details from preference
        um =new UserSessionManager();
        Username=um.getmsg(getActivity(),"username");
        Password=um.getmsg(getActivity(),"password");

        // Supplies the server domain and driver code used in both the URL and the form parameters.
        final UserDataSingleton userDataSingleton = UserDataSingleton.getInstance(getActivity());


        //string request is request type is POST
        RequestQueue queue = MySingleton.getInstance(getActivity()).getRequestQueue();
        // The action and driverID go both in the query string and in the POST body built by
        // getParams.
        String url = "https://"+userDataSingleton.domain+"/android/driver_schedule.php?action=getPendingSchedule_List&driverID="+userDataSingleton.drv_code;


         Log.e("erschdlescfrag","https://"+userDataSingleton.domain+"/android/driver_schedule.php?action=getPendingSchedule_List&driverID="+userDataSingleton.drv_code+"\n");
        final StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {


            @Override
            public void onResponse(String responce) {
                // A reply that arrives after the fragment is detached is dropped, since the Toast
                // and the row rebuild need an Activity.
                if (getActivity() == null) return;


                try {
                    final JSONObject jsonRes=new JSONObject(responce);

                    Log.e("TripWebServices", "Responce "+responce);

                    // getString throws if either key is missing; the catch below then stops the
                    // spinner and leaves the current rows untouched.
                    String status = jsonRes.getString("status");
                    String status2 = jsonRes.getString("status2");

                        mPullRefreshScrollView.setRefreshing(false);

                    // Either flag being "true" in any letter case counts as success, and the
                    // manager then parses the full reply.
                    if (status.equalsIgnoreCase("true") || status2.equalsIgnoreCase("true"))
                    {
                        // Sets a static flag on SchedualDetailActivity so that screen can read it
                        // after any successful fetch.
                        SchedualDetailActivity.CheckCurrentTripstatus=true;
                        Log.e("TripWebServices", "TripCheck" + jsonRes);

                        updateCallList(jsonRes,true);

                    } else {
                        // Failure still rebuilds the screen through an empty manager, so old rows
                        // are cleared and every placeholder shows.
                        Toast.makeText(getActivity(), "No Call Assigned", Toast.LENGTH_LONG).show();
                        updateCallList(jsonRes,false);
                    }

                }catch (JSONException e){
                    // The spinner has to be stopped here as well, because a missing status key
                    // throws before the earlier setRefreshing call.
                    mPullRefreshScrollView.setRefreshing(false);
                    e.printStackTrace();
                    Log.e("erschdlescfrag",e.getMessage()+"      55\n");
                }



                Log.d("TripRequest",responce);






            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Same detached-fragment guard as the success path. Network errors leave
                        // the shown rows unchanged and only stop the spinner.
                        if (getActivity() == null) return;

                        Log.d("Res", error.toString());
                        mPullRefreshScrollView.setRefreshing(false);
                        // Volley errors such as timeouts can have no message; those stop the
                        // spinner without a Toast.
                        if (error.getMessage() != null)
                            Toast.makeText(getActivity(), " " + error.getMessage(), Toast.LENGTH_SHORT).show();

                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley form-encodes these fields as the POST body. Username and Password are the
                // values ScheduleTripData read just before building the request.
                Map<String, String> params = new HashMap<String, String>();
                params.put("action", "getPendingSchedule_List");
                params.put("driverID", userDataSingleton.drv_code);
                params.put("username", Username);
                params.put("password", Password);

                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {


                Map<String, String> headers = new HashMap<String, String>();
                // Asks the server for a JSON body, which onResponse parses with JSONObject.
                headers.put("Accept", "application/json");
                return headers;


            }

        };

        // Each attempt times out after 15000 ms, with Volley's default retry count and backoff
        // multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(
                15000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The request goes on the shared queue from MySingleton, so it runs with that queue's
        // other network calls.
        queue.add(request);


    }


}
