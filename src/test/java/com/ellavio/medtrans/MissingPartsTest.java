/*
 * Robolectric tests of the location service, the scheduled restart job, the map tab and receipt
 * photo upload, each run after signing in as carol. Started services are read from the
 * application's queue of service intents, which lastServiceStart() drains. Server-side effects are
 * checked through the lines the server prints.
 */
package com.ellavio.medtrans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ellavio.medtrans.Activities.MainFragmentActivity;
import com.ellavio.medtrans.Fragments.LocationMapFragment;
import com.ellavio.medtrans.Fragments.RecieptScreenFragment;
import com.ellavio.medtrans.Services.SchedulerJjob;
import com.ellavio.medtrans.Services.TestServices;
import com.google.android.gms.maps.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MissingPartsTest extends AppTestBase {

    /**
     * Drains the queue of started-service intents and returns the last one, or null if nothing was
     * started since the previous drain. Calling it also clears earlier starts, which tests use to
     * reset the queue before an action.
     */
    private Intent lastServiceStart() {
        Intent last = null, next;
        while ((next = shadowOf(app).getNextStartedService()) != null) last = next;
        return last;
    }

    /**
     * The service is built from the very intent sign-in used and must go into the foreground on
     * start.
     */
    @Test
    public void theLocationServiceSendsEachGpsFixToTheServer() {
        MainFragmentActivity main = signInToMain("carol", "carol 1&2#3");
        Intent start = lastServiceStart();
        assertEquals(TestServices.class.getName(), start.getComponent().getClassName());
        TestServices service = Robolectric.buildService(TestServices.class, start).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        // A GPS fix fed to the shadow location manager must reach the server as this driver's
        // position. Sending the "Stop" action then makes the service stop itself.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.75);
        fix.setLongitude(-73.99);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

        waitForServer("STATE driver D300 position 40.75,-73.99");

        service.onStartCommand(new Intent(main, TestServices.class).setAction("Stop"), 0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void theScheduledJobRestartsTrackingOnlyWhileSignedIn() {
        MainFragmentActivity main = signInToMain("carol", "carol 1&2#3");
        SchedulerJjob job = Robolectric.setupService(SchedulerJjob.class);
        // Clears the start made at sign-in, so the next read sees only what the job started.
        lastServiceStart();

        job.onStartJob(null);
        Intent restart = lastServiceStart();
        assertEquals(TestServices.class.getName(), restart.getComponent().getClassName());
        assertEquals("Start", restart.getAction());

        // After logout and a fresh drain, running the job again must start nothing, so the restart
        // depends on the signed-in state.
        main.findViewById(R.id.logoutIB).performClick();
        waitUntil("logout", main::isFinishing);
        lastServiceStart();
        job.onStartJob(null);
        assertNull(lastServiceStart());
    }

    /**
     * Opening the map tab must give a MapView that has built child views, even under Robolectric.
     */
    @Test
    public void theMapTabOpensWithoutGooglePlayServices() {
        MainFragmentActivity main = signInToMain("carol", "carol 1&2#3");
        main.findViewById(R.id.mapScreenIB).performClick();

        View tab = fragment(main, LocationMapFragment.class).getView();
        assertTrue(tab instanceof MapView);
        assertTrue(((ViewGroup) tab).getChildCount() > 0);
    }

    @Test
    public void aReceiptPhotoIsShownAndUploaded() throws Exception {
        installCamera();
        MainFragmentActivity main = signInToMain("carol", "carol 1&2#3");
        main.findViewById(R.id.recipetScreenIB).performClick();
        View tab = fragment(main, RecieptScreenFragment.class).getView();
        ImageView preview = tab.findViewById(R.id.receiptImageView);
        // The placeholder drawable is kept so the reference can be compared after the photo is
        // taken.
        Object placeholder = preview.getDrawable();

        // Upload before any photo only shows a toast and makes no driverReceiptUploader request.
        tab.findViewById(R.id.uploadReceiptButton).performClick();
        assertEquals("Take a photo of the receipt first.", lastToast());
        assertFalse(server.printed("driverReceiptUploader"));

        tab.findViewById(R.id.takeReceiptPhotoButton).performClick();
        takePhoto(main);
        // After the photo, the preview must hold a different drawable object. The upload must then
        // reach the server with more than 0 bytes and end with a confirmation toast.
        assertFalse(placeholder == preview.getDrawable());
        tab.findViewById(R.id.uploadReceiptButton).performClick();

        waitForServer("STATE driver D300 receipt");
        assertFalse(server.printed("receipt 0 bytes"));
        waitUntil("the confirmation", () -> "Receipt uploaded.".equals(lastToast()));
    }
}
