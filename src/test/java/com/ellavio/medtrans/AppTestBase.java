/*
 * Shared setup and helpers for the Robolectric tests. Before each test it resets the app's
 * singletons and cached statics, creates a new server and grants the device's permissions. After
 * each test it asserts that no request carried the password in its address. The helpers drive the
 * real screens: typing credentials, picking a vehicle, following started activities, playing the
 * camera, drawing a signature and advancing the main looper. follow records each activity
 * controller in lastController, and signInToMain keeps the main screen's controller separately.
 */
package com.ellavio.medtrans;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ellavio.medtrans.Activities.LoginActivity;
import com.ellavio.medtrans.Activities.MainFragmentActivity;
import com.ellavio.medtrans.Activities.SchedualDetailActivity;
import com.ellavio.medtrans.Adapters.QustionAnswer_CustomAdapter;
import com.ellavio.medtrans.SingletonClasses.CallDetailSingleton;
import com.ellavio.medtrans.SingletonClasses.UserDataSingleton;
import com.ellavio.medtrans.fcm.MySingleton;
import com.github.gcacace.signaturepad.views.SignaturePad;
import com.google.firebase.FirebaseApp;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts a fresh stand-in server for each test, sets the device up as a driver's phone would be
 * (permissions granted, GPS on), and clears the app's statics that Robolectric keeps between tests.
 */
public abstract class AppTestBase {
    protected StandIn server;
    protected Application app;
    /**
     * follow overwrites this each time, so it always holds the controller of the screen opened
     * last.
     */
    protected ActivityController<? extends Activity> lastController;
    protected ActivityController<? extends Activity> mainController;

    @Before
    public void startDevice() throws Exception {
        // Any static field whose type is the class itself is nulled, such as MySingleton.instance.
        // The next getInstance then builds a fresh object bound to this test's Application.
        for (Class<?> c : new Class<?>[]{UserDataSingleton.class, CallDetailSingleton.class, MySingleton.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        // FileProvider caches its path mapping per authority, built against an earlier test's file
        // directories. Clearing the cache makes getUriForFile resolve against this test's
        // directories.
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        // Restores static fields that an earlier test may have changed.
        QustionAnswer_CustomAdapter.list = null;
        SchedualDetailActivity.CheckCurrentTripstatus = true;
        // Lets Firebase initialise again for the new Application.
        FirebaseApp.clearInstancesForTest();
        server = new StandIn();
        app = RuntimeEnvironment.getApplication();
        // With these granted, the Permissions checks pass, so the map, the receipt camera and the
        // location service run without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A fixed ANDROID_ID, which LoginTest expects to see sent as udid=device-1.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    }

    @After
    public void stopServer() throws Exception {
        // The server's record is read before stop(), and the assertion comes after it, so the
        // server is shut down even when the assertion fails.
        boolean leaked = server.printed("REQUEST", "password=");
        server.stop();
        assertFalse("a request's address holds the driver's password", leaked);
    }

    /** Runs the main looper until the condition holds, as the app's callbacks arrive there. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        // There are 750 rounds with a 20 ms sleep each, so the wait lasts about 15 s plus idling
        // time before failing. Idling first delivers callbacks that HTTP threads have posted to
        // the main looper.
        for (int tries = 0; tries < 750; tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    protected void waitForServer(String... parts) {
        // The parts, joined with spaces, serve only as the timeout message. printed receives them
        // separately.
        waitUntil(String.join(" ", parts), () -> server.printed(parts));
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Opens the app from its launcher intent, as the home screen does. */
    protected LoginActivity openLogin() {
        // This resolves the launcher activity from the manifest, as LauncherTest checks.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
    }

    /** Types the domain and the driver's credentials, fetches the vehicle list and picks the first vehicle. */
    protected LoginActivity typeCredentialsAndPickVehicle(String user, String password) {
        LoginActivity login = openLogin();
        ((EditText) login.findViewById(R.id.userDomainET)).setText(server.domain());
        ((EditText) login.findViewById(R.id.userNameET)).setText(user);
        ((EditText) login.findViewById(R.id.userPasswordET)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
        // A first click with no vehicle chosen only fetches the vehicle list, and the test waits
        // for the field to appear.
        waitUntil("the vehicle list", () -> login.findViewById(R.id.userVehicalET).getVisibility() == View.VISIBLE);
        login.findViewById(R.id.userVehicalET).performClick();
        // Picks the first entry of the vehicle dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        return login;
    }

    /** Signs the driver in from the launcher and returns the screen that the app opens next. */
    protected <T extends Activity> T signIn(String user, String password, Class<T> next) {
        LoginActivity login = typeCredentialsAndPickVehicle(user, password);
        // With a vehicle chosen, the same button now performs the actual login.
        login.findViewById(R.id.loginButton).performClick();
        // The login screen finishes only after the server's answer is handled, which makes this
        // the completion signal.
        waitUntil("sign-in", login::isFinishing);
        return follow(login, next);
    }

    /** Installs a camera app, as a phone has one. */
    protected void installCamera() {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        // Without this entry, resolveActivity returns null and RecieptScreenFragment.takePhoto
        // returns without starting a capture.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    /** Plays the camera for the capture that the activity started: writes a photo to EXTRA_OUTPUT and returns RESULT_OK. */
    protected void takePhoto(Activity activity) throws Exception {
        // This removes the recorded start, so a second call returns the next capture or null.
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writing through the FileProvider URI fills the app's temp file, so the fragment later
        // sees a length above 0. Here that is a 64×48 JPEG at quality 90.
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Robolectric matches the intent to the request code it was started with, here 0, and
        // calls the activity's onActivityResult.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
    }

    /** Signs a driver without a pending inspection in and returns the main screen once its calls are answered. */
    protected MainFragmentActivity signInToMain(String user, String password) {
        MainFragmentActivity main = signIn(user, password, MainFragmentActivity.class);
        // Saved here because later follow calls replace lastController.
        mainController = lastController;
        // The main screen counts as ready only once it has asked for the pending schedule.
        waitForServer("action=getPendingSchedule_List");
        return main;
    }

    protected static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        // This is thrown when no attached fragment is an instance of the type.
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Draws a stroke on the signature pad, as a finger would. */
    protected static void sign(Activity screen) {
        SignaturePad pad = screen.findViewById(R.id.signature_pad);
        long t = SystemClock.uptimeMillis();
        // The stroke starts at (20,20) and makes ten moves 20 ms apart. The move with i=10 lands
        // at 20+150=170 and 20+100=120, and the finger lifts there at 240 ms.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        for (int i = 1; i <= 10; i++) {
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 20 + i * 15, 20 + i * 10, 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 240, MotionEvent.ACTION_UP, 170, 120, 0));
    }

    /** Runs the app's clock forward, so that its timers and periodic refreshes run. */
    protected static void runFor(int seconds) {
        // idleFor moves the looper's clock forward and runs every delayed task that falls due on
        // the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Starts the activity that the given one started last, as Android would. */
    protected <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // next is null when the activity started nothing, and a different class name means the app
        // opened another screen.
        if (next == null || !next.getComponent().getClassName().equals(expected.getName())) {
            fail("expected " + expected.getSimpleName() + " to start, got " + next);
        }
        // setup takes the activity through create, start and resume, with the intent the app
        // built.
        ActivityController<T> controller = Robolectric.buildActivity(expected, next).setup();
        lastController = controller;
        return controller.get();
    }
}
