/*
 * Drives the login screen against the server. The tests cover a full sign-in with stored
 * preferences and token registration, and a sign-in that has no push token. They also cover
 * remember-me, GPS being off, a missing vehicle and a wrong password. Each test checks the app's
 * state alone, or also what the server recorded.
 */
package com.ellavio.medtrans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.ellavio.medtrans.Activities.LoginActivity;
import com.ellavio.medtrans.Activities.MainFragmentActivity;
import com.ellavio.medtrans.Activities.QuestionAnswerActivity;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestBase {

    @Test
    public void signInStoresTheDriverRegistersTheTokenAndOpensTheQuestionnaire() throws Exception {
        LoginActivity login = typeCredentialsAndPickVehicle("dave", "dave123");
        // The push token is set by reflection before the login click, so registration has a token
        // without Firebase delivering one.
        Field token = LoginActivity.class.getDeclaredField("FCMToken");
        token.setAccessible(true);
        token.set(login, "token-1");
        login.findViewById(R.id.loginButton).performClick();
        waitUntil("sign-in", login::isFinishing);
        follow(login, QuestionAnswerActivity.class);

        // These are the values the sign-in stores from the server's answers. vehicleidsave holds
        // the id of the vehicle picked from the list.
        SharedPreferences user = app.getSharedPreferences("com.ellavio.nemt_disptach_hospic.user", Context.MODE_PRIVATE);
        assertEquals("D400", user.getString("QST_DRIVER_CODE", ""));
        assertEquals(server.domain(), user.getString("QST_DRIVER_DOMAIN", ""));
        assertEquals("11", user.getString("vehicleidsave", ""));
        // Both the vehicle assignment and the registration carrying device-1 from startDevice must
        // reach the server.
        waitForServer("STATE driver D400 assignvehicle", "Van One ( MT-101 )");
        waitForServer("STATE registration udid=device-1 reg_id=token-1");
    }

    @Test
    public void aSignInBeforeThePushTokenArrivesRegistersNoEmptyToken() {
        // No token is set here, so FCMToken keeps whatever value it starts with.
        signIn("bob", "bob123", MainFragmentActivity.class);
        // A later main-screen call is awaited first, so an unwanted registration would have had
        // time to arrive.
        waitForServer("action=GetMessages");
        assertFalse(server.printed("STATE registration"));
    }

    @Test
    public void rememberMeRefillsTheFieldsOnTheNextStart() {
        LoginActivity first = openLogin();
        ((EditText) first.findViewById(R.id.userDomainET)).setText(server.domain());
        ((EditText) first.findViewById(R.id.userNameET)).setText("bob");
        ((EditText) first.findViewById(R.id.userPasswordET)).setText("bob123");
        ((CheckBox) first.findViewById(R.id.rememberMeCheckButton)).setChecked(true);
        // There is no wait: the next assertions rely on the fields being stored during the click
        // itself.
        first.findViewById(R.id.loginButton).performClick();

        LoginActivity next = openLogin();
        assertEquals(server.domain(), text(next, R.id.userDomainET));
        assertEquals("bob", text(next, R.id.userNameET));
        assertEquals("bob123", text(next, R.id.userPasswordET));
        assertTrue(((CheckBox) next.findViewById(R.id.rememberMeCheckButton)).isChecked());
    }

    @Test
    public void gpsOffAsksToEnableIt() {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // This replaces the GPS-on setting made in startDevice.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        LoginActivity login = openLogin();
        login.findViewById(R.id.loginButton).performClick();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Enable GPS", shadowOf(dialog).getTitle().toString());
        // The dialog appears before any call reaches the server.
        assertFalse(server.printed("CALL"));
    }

    @Test
    public void loginWithoutAVehicleIsRefused() {
        LoginActivity login = openLogin();
        ((EditText) login.findViewById(R.id.userDomainET)).setText(server.domain());
        // Even with an empty user and password, the first click fetches the vehicle list.
        login.findViewById(R.id.loginButton).performClick();
        waitUntil("the vehicle list", () -> login.findViewById(R.id.userVehicalET).isShown());

        login.findViewById(R.id.loginButton).performClick();

        assertEquals("Select a Vehicle First !", lastToast());
        // The refusal happens locally, so no login action is sent.
        assertFalse(server.printed("action=login"));
    }

    @Test
    public void wrongPasswordShowsTheServersError() {
        LoginActivity login = typeCredentialsAndPickVehicle("alice", "wrong");
        login.findViewById(R.id.loginButton).performClick();

        waitUntil("the error", () -> "Invalid username or password".equals(lastToast()));
        // The screen stays open and the logged-in flag is never written.
        assertFalse(login.isFinishing());
        assertFalse(app.getSharedPreferences("com.ellavio.nemt_disptach_hospic.user", Context.MODE_PRIVATE)
                .getBoolean("QST_DRIVER_LOGGEDIN_STATUS", false));
    }
}
