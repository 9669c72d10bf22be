/*
 * Hosts the driver screens in a swipeable pager, with a row of image buttons that jump to fixed
 * page positions and a logout button. onCreate reads stored session values first, because button
 * setup and the page list both branch on the stored pay_summary value and must agree on page
 * positions. It then takes a partial wake lock, schedules a periodic background job and starts
 * TestServices with the "Start" action. A successful logout undoes those steps, clears the
 * logged-in flag and opens LoginActivity.
 */
package com.ellavio.medtrans.Activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ellavio.medtrans.Adapters.InitPagerAdapter;
import com.ellavio.medtrans.Fragments.HomeScreenFragment;
import com.ellavio.medtrans.Fragments.LocationMapFragment;
import com.ellavio.medtrans.Fragments.NextScheduleScreenFragment;
import com.ellavio.medtrans.Fragments.PaySummaryScreenFragment;
import com.ellavio.medtrans.Fragments.RecieptScreenFragment;
import com.ellavio.medtrans.Fragments.ScheduleScreenFragment;
import com.ellavio.medtrans.R;
import com.ellavio.medtrans.Services.SchedulerJjob;
import com.ellavio.medtrans.Services.TestServices;
import com.ellavio.medtrans.SingletonClasses.UserDataSingleton;
import com.ellavio.medtrans.Utils.UserSessionManager;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.List;
import java.util.Vector;

import org.json.JSONObject;

public class MainFragmentActivity extends FragmentActivity  {
    /**
     * Filled from the session store in initButtonActions and sent, trimmed, with the logout
     * request.
     */
    String Password="";
    UserSessionManager um;
    private ViewPager pager;
    private PagerAdapter mPagerAdapter;
    private ImageButton homeScreenIB,schedualScreenIB,nextSchedualScreenIB
            ,mapScreenIB,payDetaliesScreenIB,recipetScreenIB,logoutIB;
    private HomeScreenFragment homeScreenFragment;
    private ScheduleScreenFragment scheduleScreenFragment;
    private NextScheduleScreenFragment nextScheduleScreenFragment;
    private PaySummaryScreenFragment paySummaryScreenFragment;
    private RecieptScreenFragment recieptScreenFragment;
    private LocationMapFragment locationMapFragment;
    private List fragmentsList;
    private ProgressDialog progress;
    /**
     * Static, so every instance of this activity shares one client and its settings, including the
     * URL-encoding switch changed in doGetLogOut.
     */
    private static AsyncHttpClient asHclient = new AsyncHttpClient();
    /**
     * When paySummary is "0" the pay summary page is left out, so the receipt page moves from
     * position 5 to 4.
     */
    String Username,paySummary="",extraQuestion="";
    Context context;
    /**
     * Fixed job ID, so calling SetJobSchduler again replaces the existing periodic job instead of
     * adding a second one.
     */
    private int mJobId = 1;
    /**
     * Acquired in onCreate with no timeout, and held until onDestroy or a successful logout.
     */
    @SuppressLint("InvalidWakeLockTag")
    PowerManager.WakeLock wakeLock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main_fragment);
        um=new UserSessionManager();
        Log.e("Amma12","pay_summary " +um.getmsg(this,"pay_summary"));
        Log.e("Amma12","extra_question " +um.getmsg(this,"extra_question"));

        // Read before initButtonActions and initFragments, because both compare this value with
        // "0".
        paySummary= um.getmsg(this,"pay_summary");
        extraQuestion= um.getmsg(this,"extra_question");

        context=this;
        // Runs before pager is assigned. That works because the click listeners only use pager
        // when a button is tapped, after initFragments has set it.
        initButtonActions();
        initFragments();
        progress = new ProgressDialog(this);
        UserDataSingleton.getInstance(this).updateObjectOnLogin();
        PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"MyWakeLock");
        wakeLock.acquire();
        Intent sensorService = new Intent(MainFragmentActivity.this, TestServices.class);
        sensorService.setAction("Start");
        // Both branches schedule the job. On Android O and later a service started from the
        // background must go through startForegroundService, and that service then has to call
        // startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            SetJobSchduler();
            ContextCompat.startForegroundService(MainFragmentActivity.this, sensorService);
        } else {
            SetJobSchduler();
            startService(sensorService);
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 0 is forwarded, to the receipt fragment. Any other code goes no
        // further than the superclass.
        if (requestCode == 0){
            recieptScreenFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // release() on a lock that is no longer held throws. The isHeld check covers the case
        // where logout has already released it.
        if(wakeLock!=null && wakeLock.isHeld()){
            wakeLock.release();
        }
    }
    /**
     * The order in which fragments are added sets the pager positions that the button listeners
     * hard-code.
     */
    private void initFragments(){
        homeScreenFragment=(HomeScreenFragment) Fragment.instantiate(this, HomeScreenFragment.class.getName());
        scheduleScreenFragment=(ScheduleScreenFragment) Fragment.instantiate(this, ScheduleScreenFragment.class.getName());
        nextScheduleScreenFragment=(NextScheduleScreenFragment) Fragment.instantiate(this, NextScheduleScreenFragment.class.getName());
        paySummaryScreenFragment=(PaySummaryScreenFragment) Fragment.instantiate(this, PaySummaryScreenFragment.class.getName());
        locationMapFragment=(LocationMapFragment) Fragment.instantiate(this, LocationMapFragment.class.getName());
        recieptScreenFragment=(RecieptScreenFragment) Fragment.instantiate(this, RecieptScreenFragment.class.getName());
        fragmentsList = new Vector();
        // With paySummary "0" there are 5 pages: home 0, schedule 1, next 2, map 3, receipt 4. Any
        // other value gives 6 pages, with pay summary at 4 and receipt at 5.
        if (paySummary.equals("0")){
            fragmentsList.add(homeScreenFragment);
            fragmentsList.add(scheduleScreenFragment);
            fragmentsList.add(nextScheduleScreenFragment);
            fragmentsList.add(locationMapFragment);
            fragmentsList.add(recieptScreenFragment);
        }else {
            fragmentsList.add(homeScreenFragment);
            fragmentsList.add(scheduleScreenFragment);
            fragmentsList.add(nextScheduleScreenFragment);
            fragmentsList.add(locationMapFragment);
            fragmentsList.add(paySummaryScreenFragment);
            fragmentsList.add(recieptScreenFragment);
        }

        mPagerAdapter  = new InitPagerAdapter(super.getSupportFragmentManager(), fragmentsList);
        pager = super.findViewById(R.id.viewpager);
        pager.setAdapter(mPagerAdapter);
        // A limit of 8 is more than the 5 or 6 pages, so every page stays created while the user
        // switches between them.
        pager.setOffscreenPageLimit(8);
    }
    private void initButtonActions(){
        Username=um.getmsg(getApplicationContext(),"username");
        Password=um.getmsg(getApplicationContext(),"password");
        homeScreenIB=findViewById(R.id.homeScreenIB);
        schedualScreenIB=findViewById(R.id.schedualScreenIB);
        nextSchedualScreenIB=findViewById(R.id.nextSchedualScreenIB);
        mapScreenIB=findViewById(R.id.mapScreenIB);
        payDetaliesScreenIB=findViewById(R.id.payDetaliesScreenIB);
        recipetScreenIB=findViewById(R.id.recipetScreenIB);
        logoutIB=findViewById(R.id.logoutIB);
        // The pay summary page is absent in this case, so its button is hidden and no button
        // targets a page that is not there.
        if (paySummary.equals("0")){
            payDetaliesScreenIB.setVisibility(View.GONE);
        }
        homeScreenIB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pager.setCurrentItem(0, true);

            }
        });
        schedualScreenIB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pager.setCurrentItem(1,true);
            }
        });
        nextSchedualScreenIB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pager.setCurrentItem(2,true);
            }
        });
        mapScreenIB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pager.setCurrentItem(3,true);
            }
        });
        payDetaliesScreenIB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Position 4 is the pay summary page only when paySummary is not "0". Otherwise
                // this button is hidden.
                pager.setCurrentItem(4,true);
            }
        });
        recipetScreenIB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mirrors the list layout from initFragments: the receipt page is at 4 without pay
                // summary and at 5 with it.
                if (paySummary.equals("0")){
                    pager.setCurrentItem(4,true);
                }else {
                    pager.setCurrentItem(5,true);
                }
            }
        });
        logoutIB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doGetLogOut();

            }
        });

    }

    /**
     * Switches to the map page, which is position 3 in both list layouts.
     */
    public void showLocationOnMapFragment(String pickLoc, String dropLoc){
        pager.setCurrentItem(3, true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sends the task to the background instead of finishing, so the activity, its wake
        // lock and the service keep running.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            moveTaskToBack(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Posts a logout request and, only on a "true" status, tears down the session state that
     * onCreate set up. Any other outcome shows a toast and leaves the user logged in.
     */
    public void doGetLogOut(){
        // Cleared before the request is sent, so mileage data is lost even if the logout then
        // fails.
        SharedPreferences millagePref = context.getSharedPreferences("millage_odometer_pref", MODE_PRIVATE);
        millagePref.edit().clear().apply();

        final UserDataSingleton udp = UserDataSingleton.getInstance(this);
        // Changes the shared static client, so later requests from any instance also go out
        // without URL encoding.
        asHclient.setURLEncodingEnabled(false);
        RequestParams params = new RequestParams();
        params.put("action", "logout");
        params.put("driverID", udp.drv_code.trim());
        params.put("username", Username.trim());
        params.put("password", Password.trim());
        // The driver ID travels both in the query string and in the posted parameters.
        String Url="https://"+ udp.domain +"/android/driver_login.php?action=logout" +
                "&driverID="+ udp.drv_code.trim();


        asHclient.post(Url,params, new AsyncHttpResponseHandler()
        {
            @Override
            public void onStart() {
                // Replaces progress with a new visible dialog. progress is non-null here because
                // onCreate created it.
                if(progress != null && !progress.isShowing()) {
                    progress = ProgressDialog.show(MainFragmentActivity.this, "Logout", "Please wait...", true, false);
                }
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }

            @Override
            public void onFinish() {
                // Hide Progress Dialog here
                if (progress.isShowing()) {
                    progress.dismiss();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {


                try {
                    // Bad UTF-8, malformed JSON or a missing "status" key all throw and end in the
                    // catch block, which shows the same "Retry..." toast.
                    String output = new String(response, "UTF-8");
                    Log.d("Webservices", output);
                    JSONObject obj = new JSONObject(output);
                    String jsonstatus = obj.getString("status");
                    // Only the string "true", in any letter case, counts as success. For example,
                    // "TRUE" logs out, while "false" or "1" shows "Retry..." and changes nothing.
                    if(jsonstatus.equalsIgnoreCase("true")){
                        SharedPreferences sharedpref = MainFragmentActivity.this.getSharedPreferences("com.ellavio.nemt_disptach_hospic.user", Context.MODE_PRIVATE);
                        SharedPreferences.Editor sharededitor = sharedpref.edit();

                        sharededitor.putBoolean("QST_DRIVER_LOGGEDIN_STATUS", false);
                        sharededitor.commit();
                        udp.isLoggedIn= false;
                        // Released here, so the isHeld check in onDestroy then skips a second
                        // release.
                        if (wakeLock!=null){
                            wakeLock.release();
                        }
                        // cancelAll removes every job this app has scheduled, including the
                        // periodic job from SetJobSchduler.
                        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
                            JobScheduler scheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
                            scheduler.cancelAll();
                        }

                        // Sends the "Stop" action to the same service that onCreate started with
                        // "Start".
                        Intent sensorService = new Intent(MainFragmentActivity.this, TestServices.class);
                        sensorService.setAction("Stop");
                        startService(sensorService);
                        Intent i = new Intent(MainFragmentActivity.this,LoginActivity.class);
                        MainFragmentActivity.this.startActivity(i);
                        // Finishing stops Back on the login screen from returning to this
                        // activity.
                        finish();
                    }else{
                        Toast.makeText(MainFragmentActivity.this,"Retry..."
                                ,Toast.LENGTH_LONG).show();
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(MainFragmentActivity.this,"Retry..."
                            ,Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] errorResponse, Throwable e) {


                // Reached on network errors or error HTTP statuses. The session is left as it was,
                // apart from the mileage preferences, which were already cleared.
                Toast.makeText(getApplicationContext(),"Internet/Domain Issue.Try Again! ",Toast.LENGTH_LONG).show();
                e.printStackTrace(System.out);
            }
        });
    }
/**
 * Schedules SchedulerJjob to repeat every 15*60*1000 = 900,000 ms under mJobId. On versions before
 * Lollipop nothing is scheduled.
 */
public void SetJobSchduler(){
        JobScheduler jobScheduler = (JobScheduler)getSystemService(Context.JOB_SCHEDULER_SERVICE);
        ComponentName componentName = new ComponentName(this,SchedulerJjob.class);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        JobInfo info = new JobInfo.Builder(mJobId, componentName)
                .setPeriodic(15*60*1000) // every 15 minutes
                .build();
        jobScheduler.schedule(info);

    }
}
}
