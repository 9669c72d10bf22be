/*
 * Robolectric tests of the main screen a driver reaches after signing in. They cover the bottom
 * tab buttons and the pager, the home tab's clock in and out and chat, pushed messages, today's
 * and tomorrow's schedule lists, pay figures with timesheet signing, and logout. Each test signs
 * in as a seeded user whose data picks the case: bob has no pay tab and no clock, and erin has no
 * trips. Results are checked in the views, in the device preferences read through device(), or in
 * the lines the server prints, through waitForServer, server.printed and server.count.
 */
package com.ellavio.medtrans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.ellavio.medtrans.Activities.LoginActivity;
import com.ellavio.medtrans.Activities.MainFragmentActivity;
import com.ellavio.medtrans.Activities.SchedualDetailActivity;
import com.ellavio.medtrans.Activities.Signature_PD_Activity;
import com.ellavio.medtrans.DataModels.SchedualListMangerDataModel.SchedualListManger;
import com.ellavio.medtrans.Fragments.HomeScreenFragment;
import com.ellavio.medtrans.Fragments.LocationMapFragment;
import com.ellavio.medtrans.Fragments.NextScheduleScreenFragment;
import com.ellavio.medtrans.Fragments.PaySummaryScreenFragment;
import com.ellavio.medtrans.Fragments.RecieptScreenFragment;
import com.ellavio.medtrans.Fragments.ScheduleScreenFragment;
import com.ellavio.medtrans.Services.TestServices;
import com.ellavio.medtrans.Utils.UserSessionManager;
import com.ellavio.medtrans.fcm.MyFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppTestBase {

    /**
     * Joins the callIdTV text of each direct child of a schedule section, in child order, with
     * single spaces. Children without a callIdTV are skipped, and trim() turns an empty section
     * into "". For example, rows holding 5307 and then 5302 give "5307 5302".
     */
    private static String rowIds(View section) {
        StringBuilder ids = new StringBuilder();
        ViewGroup group = (ViewGroup) section;
        for (int i = 0; i < group.getChildCount(); i++) {
            // findViewById searches the child and its descendants, so a row whose id label sits
            // deeper in its layout is still found.
            View row = group.getChildAt(i).findViewById(R.id.callIdTV);
            if (row != null) ids.append(text(group.getChildAt(i), R.id.callIdTV)).append(' ');
        }
        return ids.toString().trim();
    }

    /**
     * True when any direct child of the chat layout has a TextView with the given id whose text
     * equals the whole message. Passing userMessageTV or adminMessageTV selects the driver's
     * bubbles or dispatch's bubbles.
     */
    private static boolean lists(ViewGroup chat, int id, String message) {
        for (int i = 0; i < chat.getChildCount(); i++) {
            TextView shown = chat.getChildAt(i).findViewById(id);
            if (shown != null && message.equals(shown.getText().toString())) return true;
        }
        return false;
    }

    /**
     * The device-wide preferences file that holds the "UserClockIn" flag; tests write it to undo
     * the app's state and read it to see what the app stored.
     */
    private SharedPreferences device() {
        return app.getSharedPreferences("com.ellavio.nemt_disptach_hospic", Context.MODE_PRIVATE);
    }

    /**
     * Buttons and tab classes are paired by index, and index i must also be the pager position.
     * The loop runs from the last button to the first, so each click asks for a different position
     * than the click before it.
     */
    @Test
    public void bottomButtonsOpenEveryTab() {
        MainFragmentActivity main = signInToMain("carol", "carol 1&2#3");
        ViewPager pager = main.findViewById(R.id.viewpager);
        int[] buttons = {R.id.homeScreenIB, R.id.schedualScreenIB, R.id.nextSchedualScreenIB, R.id.mapScreenIB, R.id.payDetaliesScreenIB, R.id.recipetScreenIB};
        Class<?>[] tabs = {HomeScreenFragment.class, ScheduleScreenFragment.class, NextScheduleScreenFragment.class,
                LocationMapFragment.class, PaySummaryScreenFragment.class, RecieptScreenFragment.class};
        for (int i = buttons.length - 1; i >= 0; i--) {
            main.findViewById(buttons[i]).performClick();
            assertEquals(i, pager.getCurrentItem());
            // The later getView().getParent() check only passes if getItem hands back the fragment
            // that is attached to the pager; a newly built fragment would have no view.
            Fragment shown = ((androidx.fragment.app.FragmentPagerAdapter) pager.getAdapter()).getItem(i);
            assertEquals(tabs[i], shown.getClass());
            assertTrue(shown.getView().getParent() != null);
        }
    }

    /**
     * For bob the pay button is gone and the adapter holds 5 pages instead of 6. The receipt tab's
     * class is therefore read at whatever position the pager lands on, not at a fixed index.
     */
    @Test
    public void withoutPaySummaryThePayTabIsGoneAndReceiptStillOpens() {
        MainFragmentActivity main = signInToMain("bob", "bob123");
        ViewPager pager = main.findViewById(R.id.viewpager);

        assertEquals(View.GONE, main.findViewById(R.id.payDetaliesScreenIB).getVisibility());
        assertEquals(5, pager.getAdapter().getCount());
        main.findViewById(R.id.recipetScreenIB).performClick();
        assertEquals(RecieptScreenFragment.class, ((androidx.fragment.app.FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getClass());
    }

    /**
     * The vehicle label fills in after a server reply, so it is waited on, while the name is
     * already set.
     */
    @Test
    public void homeShowsTheDriverAndClockInOutReachTheServer() {
        MainFragmentActivity main = signInToMain("carol", "carol 1&2#3");
        View home = fragment(main, HomeScreenFragment.class).getView();
        assertEquals("Carol Reyes", text(home, R.id.userFullNameTV));
        waitUntil("the vehicle", () -> "Van One ( MT-101 )".equals(text(home, R.id.assigned_vehical)));

        // Clock-in path: the button opens a dialog, the first radio choice shows the odometer
        // field, and pressing update with no mileage only raises a toast. Only after 12345 is
        // entered does the server record a clock-in with that mileage.
        home.findViewById(R.id.checkInCheckOutButton).performClick();
        Dialog odometer = ShadowDialog.getLatestDialog();
        ((RadioButton) ((RadioGroup) odometer.findViewById(R.id.radio)).getChildAt(0)).setChecked(true);
        assertEquals(View.VISIBLE, odometer.findViewById(R.id.odo_layout).getVisibility());
        odometer.findViewById(R.id.upadte).performClick();
        assertEquals("Please enter the  mileage  ", lastToast());
        ((EditText) odometer.findViewById(R.id.edin_or)).setText("12345");
        odometer.findViewById(R.id.upadte).performClick();

        waitForServer("STATE driver D300 clockin mileage=12345");
        waitUntil("Clock Out", () -> "Clock Out".equals(text(home, R.id.checkInTimeTV)));
        // The elapsed-time label is sampled, then both real time (the sleep) and runFor(1) advance
        // by at least a second. The label is then expected to compare greater as a string.
        String started = text(home, R.id.currentCheckInTimeTV);
        try {
            Thread.sleep(1100);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        runFor(1);
        assertTrue(text(home, R.id.currentCheckInTimeTV).compareTo(started) > 0);

        // The server's clock state wins over the phone's on the next refresh.
        device().edit().putBoolean("UserClockIn", false).commit();
        // Thirty seconds lets the periodic refresh run, and it writes the server's clocked-in
        // state back over the false stored just above.
        runFor(30);
        waitUntil("the server's clock state", () -> device().getBoolean("UserClockIn", false));

        // Clock out through the second radio choice, which sends no mileage. The server shows the
        // state change and an empty clockout mileage, so the earlier 12345 reading is not reused.
        home.findViewById(R.id.checkInCheckOutButton).performClick();
        Dialog last = ShadowDialog.getLatestDialog();
        ((RadioButton) ((RadioGroup) last.findViewById(R.id.radio)).getChildAt(1)).setChecked(true);
        waitForServer("STATE driver D300 clock in -> out");
        waitForServer("STATE driver D300 clockout mileage=");
        assertFalse(server.printed("clockout mileage=12345"));
        waitUntil("Clock In", () -> "Clock In".equals(text(home, R.id.checkInTimeTV)));
    }

    /**
     * With the clock hidden for bob, the app still ends up storing UserClockIn as true, which is
     * waited on because it is set after sign-in work completes.
     */
    @Test
    public void withoutClockTheClockIsHiddenAndTheDriverCountsAsClockedIn() {
        MainFragmentActivity main = signInToMain("bob", "bob123");
        View home = fragment(main, HomeScreenFragment.class).getView();

        assertEquals(View.GONE, home.findViewById(R.id.linearClock).getVisibility());
        waitUntil("clocked in", () -> device().getBoolean("UserClockIn", false));
    }

    /**
     * Pressing send with an empty field makes no driver_message.php request. The second message,
     * with &, % and #, must reach the server and the chat list exactly as typed.
     */
    @Test
    public void aMessageReachesDispatchAndShowsAnEmptyOneIsNotSent() {
        MainFragmentActivity main = signInToMain("carol", "carol 1&2#3");
        View home = fragment(main, HomeScreenFragment.class).getView();
        home.findViewById(R.id.messageSendButton).performClick();
        assertFalse(server.printed("driver_message.php"));

        ((EditText) home.findViewById(R.id.userEnterdMessageTV)).setText("Running late & in traffic, 20% slower #2");
        home.findViewById(R.id.messageSendButton).performClick();

        waitForServer("STATE driver D300 message 'Running late & in traffic, 20% slower #2'");
        ViewGroup chat = home.findViewById(R.id.chatMessagesLinearLayout);
        waitUntil("the message in the list", () -> lists(chat, R.id.userMessageTV, "Running late & in traffic, 20% slower #2"));
    }

    /**
     * Two messages are fed straight into the Firebase service. Stored under "gcmmsg", they are
     * joined as title`text entries separated by "^ ".
     */
    @Test
    public void pushedMessagesAreStoredNotifiedAndListedOnTheNextRefresh() {
        MainFragmentActivity main = signInToMain("carol", "carol 1&2#3");
        MyFirebaseMessagingService fcm = Robolectric.setupService(MyFirebaseMessagingService.class);
        fcm.onMessageReceived(new RemoteMessage.Builder("dispatch").addData("title", "Dispatch").addData("text", "Call the office").build());
        fcm.onMessageReceived(new RemoteMessage.Builder("dispatch").addData("title", "Trip Assigned").addData("text", "Trip 5306").build());

        UserSessionManager um = new UserSessionManager();
        assertEquals("Dispatch`Call the office^ Trip Assigned`Trip 5306", um.getmsg(app, "gcmmsg"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first notification in the manager's list carries the second message's text, along
        // with the app icon and small badge type.
        assertEquals("Trip 5306", shadowOf(nm).getAllNotifications().get(0).extras.getString("android.text"));
        assertEquals(R.mipmap.app_icon, shadowOf(nm).getAllNotifications().get(0).getSmallIcon().getResId());
        assertEquals(android.app.Notification.BADGE_ICON_SMALL, shadowOf(nm).getAllNotifications().get(0).getBadgeIconType());

        // After the 30 s refresh the first stored message shows in the chat as a dispatch bubble,
        // "Dispatch say's" plus a newline plus the text. The stored string is then emptied, so
        // listed messages are not shown again.
        runFor(30);
        ViewGroup chat = fragment(main, HomeScreenFragment.class).getView().findViewById(R.id.chatMessagesLinearLayout);
        waitUntil("the pushed message", () -> lists(chat, R.id.adminMessageTV, "Dispatch say's\nCall the office"));
        assertEquals("", um.getmsg(app, "gcmmsg"));
    }

    /**
     * Carol's trips are split into sections by the app: current 5303, next 5304, remaining 5307
     * then 5302, pending 5301 and two-man 5305. The two-man layout is shown and its empty notice
     * hidden.
     */
    @Test
    public void todaysScheduleListsTheServersTripsInTheirSectionsAndReloads() throws Exception {
        MainFragmentActivity main = signInToMain("carol", "carol 1&2#3");
        View schedule = fragment(main, ScheduleScreenFragment.class).getView();
        waitUntil("the rows", () -> rowIds(schedule.findViewById(R.id.currentScheduleLinearLayout)).equals("5303"));
        assertEquals("5304", rowIds(schedule.findViewById(R.id.nextScheduleLinearLayout)));
        assertEquals("5307 5302", rowIds(schedule.findViewById(R.id.remainingScheduleLinearLayout)));
        assertEquals("5301", rowIds(schedule.findViewById(R.id.pendingScheduleLinearLayout)));
        assertEquals("5305", rowIds(schedule.findViewById(R.id.twoManTeamScheduleLinearLayout)));
        assertEquals(View.VISIBLE, schedule.findViewById(R.id.id_two_man_layout).getVisibility());
        assertEquals(View.GONE, schedule.findViewById(R.id.twoManTeamNoSchedualTV).getVisibility());

        // SwipeRefreshLayout gives no getter for its listener, so the private field mListener is
        // read by reflection and onRefresh is called as a pull gesture would. That makes the
        // second schedule request.
        SwipeRefreshLayout pull = schedule.findViewById(R.id.pull_refresh_scrollview);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        waitUntil("the reload", () -> server.count("action=getPendingSchedule_List driverID") >= 2);
        // Leaving and coming back twice loads twice; the 30 s refresh then runs once, not three times.
        mainController.pause().resume().pause().resume();
        // Request count so far: 1 at sign-in, 1 from the pull, and 2 from the two resumes, giving
        // 4. The refresh adds 1 to reach 5, and after one more second the count must still be
        // exactly 5.
        waitUntil("the loads on return", () -> server.count("action=getPendingSchedule_List driverID") >= 4);
        runFor(30);
        waitUntil("the refresh", () -> server.count("action=getPendingSchedule_List driverID") >= 5);
        runFor(1);
        assertEquals(5, server.count("action=getPendingSchedule_List driverID"));

        // getChildAt counts every child of the section, not only trip rows. The details icon must
        // start the detail activity, and the map icon must start navigation to the pickup address
        // text.
        View pending = ((ViewGroup) schedule.findViewById(R.id.pendingScheduleLinearLayout)).getChildAt(1);
        pending.findViewById(R.id.callDetailesIM).performClick();
        assertEquals(SchedualDetailActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        pending.findViewById(R.id.mapIB).performClick();
        assertEquals("google.navigation:q=12 Elm Street", shadowOf(main).getNextStartedActivity().getData().toString());
        // This remaining-section row has a position, so the map intent goes to the Google Maps
        // package with loc: and its latitude and longitude in the data.
        View withPosition = ((ViewGroup) schedule.findViewById(R.id.remainingScheduleLinearLayout)).getChildAt(2);
        withPosition.findViewById(R.id.mapIB).performClick();
        Intent map = shadowOf(main).getNextStartedActivity();
        assertEquals("com.google.android.apps.maps", map.getComponent().getPackageName());
        assertTrue(map.getData().toString().contains("loc:40.7128,-74.0060"));
    }

    /**
     * Builds a trip in which every listed key holds "1", with tdid 7001, and a copy, 7002, without
     * trip_clinic. The copy is made through toString, so removing the key leaves the first trip
     * whole. Fed straight to SchedualListManger, only 7001 is kept.
     */
    @Test
    public void aTripMissingARequiredFieldIsLeftOutOfTheList() throws Exception {
        MainFragmentActivity main = signInToMain("erin", "erin123");
        JSONObject trip = new JSONObject();
        for (String key : ("org_apptime trip_user trip_clinic trip_tel drv_id date pck_add pickStatus dropStatus trip_remarks"
                + " startmilage reqid pickup_instruction destination_instruction d_phnum p_phnum picklocation droplocation drp_add"
                + " drp_time wc type status acknowledge_status add_current v_pref patient_weight stretcher dstretcher escort wchair"
                + " dwchair oxygen pck_add_withoutroom drp_add_withoutroom").split(" ")) {
            trip.put(key, "1");
        }
        trip.put("tdid", "7001").put("pck_time", "10:00");
        JSONObject broken = new JSONObject(trip.toString()).put("tdid", "7002");
        broken.remove("trip_clinic");
        JSONObject reply = new JSONObject().put("status", "true").put("status2", "false")
                .put("userdata", new JSONArray().put(trip).put(broken));

        SchedualListManger lists = new SchedualListManger(reply, main, false);
        assertEquals(1, lists.schedualObjectDataModelList.size());
        assertEquals("7001", lists.schedualObjectDataModelList.get(0).tdid);
    }

    /**
     * erin has no trips today, so signing in alone must raise the "No Call Assigned" toast once
     * the list reply arrives.
     */
    @Test
    public void withNoTripsTodayNoCallIsAssigned() {
        signInToMain("erin", "erin123");
        waitUntil("the notice", () -> ShadowToast.showedToast("No Call Assigned"));
    }

    /**
     * The title's date is tomorrow in dd-MMM-yyyy under the default locale, and the pending
     * section lists tomorrow's trips 6001 and 6002 in that order.
     */
    @Test
    public void nextDayShowsTomorrowsOpenTrips() {
        MainFragmentActivity main = signInToMain("carol", "carol 1&2#3");
        View next = fragment(main, NextScheduleScreenFragment.class).getView();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        assertEquals("Next Day Schedule\n" + new SimpleDateFormat("dd-MMM-yyyy").format(tomorrow.getTime()), text(next, R.id.nextdayschedulatitle));
        waitUntil("tomorrow's rows", () -> rowIds(next.findViewById(R.id.pendingScheduleLinearLayout)).equals("6001 6002"));
    }

    /**
     * With no trips tomorrow, the text shown is the error sent by the server, not a fixed message.
     */
    @Test
    public void withNoTripsTomorrowNextDayShowsTheServersError() {
        MainFragmentActivity empty = signInToMain("erin", "erin123");
        View none = fragment(empty, NextScheduleScreenFragment.class).getView();
        waitUntil("the server's error", () -> "No trips scheduled for tomorrow".equals(text(none, R.id.pendingNoSchedualTV)));
    }

    /**
     * Carol's pay tab shows the figures from the server as formatted by the app, for example the
     * amount as "$630.00" and the period label with its dates.
     */
    @Test
    public void payShowsTheFiguresAndSigningTheTimesheetAcknowledgesIt() {
        MainFragmentActivity main = signInToMain("carol", "carol 1&2#3");
        View pay = fragment(main, PaySummaryScreenFragment.class).getView();
        waitUntil("the figures", () -> "32.5".equals(text(pay, R.id.currentPay_totalHours)));
        assertEquals("Current Pay Period (12/07 to 12/20 )", text(pay, R.id.currentPayPeriodLabel));
        assertEquals("$630.00", text(pay, R.id.currentPay_payableAmount));
        assertEquals("$1548.00", text(pay, R.id.lastPay_payableAmount));
        assertEquals("Approved", text(pay, R.id.yesterday_status));
        assertEquals("1033", text(pay, R.id.lastPay_last_miles));
        assertEquals("Acknowledge Now", text(pay, R.id.ackBtn));

        // Acknowledging opens the signature screen. Main is paused first, as it would be while
        // another activity is in front, then resumed once the signature screen finishes and the
        // server has marked TS-77 confirmed.
        pay.findViewById(R.id.ackBtn).performClick();
        mainController.pause();
        Signature_PD_Activity signature = follow(main, Signature_PD_Activity.class);
        sign(signature);
        signature.findViewById(R.id.save_button).performClick();

        waitForServer("STATE timesheet TS-77 confirmed 0 -> 1");
        waitUntil("the screen to close", signature::isFinishing);
        mainController.resume();
        waitUntil("Acknowledged", () -> "Acknowledged".equals(text(pay, R.id.ackBtn)));
        assertFalse(pay.findViewById(R.id.ackBtn).isEnabled());
    }

    /**
     * Before logout one job is pending, the tracking job scheduled at sign-in. Afterwards the
     * server marks the driver logged out, main finishes, the wake lock is released and no jobs
     * remain.
     */
    @Test
    public void logoutSignsOutStopsTrackingAndOpensLogin() {
        MainFragmentActivity main = signInToMain("carol", "carol 1&2#3");
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(1, jobs.getAllPendingJobs().size());

        main.findViewById(R.id.logoutIB).performClick();

        waitForServer("STATE driver D300 loggedin yes -> no");
        waitUntil("the login screen", main::isFinishing);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The default is true, so a missing key fails the check as well as a stored true.
        assertFalse(app.getSharedPreferences("com.ellavio.nemt_disptach_hospic.user", Context.MODE_PRIVATE).getBoolean("QST_DRIVER_LOGGEDIN_STATUS", true));
        assertEquals(0, jobs.getAllPendingJobs().size());
        // Every queued service start is drained, keeping the action of the last one aimed at
        // TestServices. Earlier starts, such as the one at sign-in, stay in the queue until read.
        Intent service;
        String lastAction = null;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            if (service.getComponent().getClassName().equals(TestServices.class.getName())) lastAction = service.getAction();
        }
        assertEquals("Stop", lastAction);
        follow(main, LoginActivity.class);
    }
}
