/*
 * Checks that the launcher intent opens LoginActivity and that a fresh login screen shows the
 * domain, user, password, remember-me and login controls. It also checks that the vehicle field
 * stays hidden and that the button reads "Login".
 */
package com.ellavio.medtrans;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import com.ellavio.medtrans.Activities.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest extends AppTestBase {

    @Test
    public void launcherIntentOpensLoginWithItsFields() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher intent must name LoginActivity itself, since openLogin in AppTestBase
        // relies on it.
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();

        for (int id : new int[]{R.id.userDomainET, R.id.userNameET, R.id.userPasswordET, R.id.rememberMeCheckButton, R.id.loginButton}) {
            assertEquals(View.VISIBLE, login.findViewById(id).getVisibility());
        }
        // The vehicle field appears only after a first login click has fetched the list.
        assertEquals(View.GONE, login.findViewById(R.id.userVehicalET).getVisibility());
        assertEquals("Login", text(login, R.id.loginButton));
    }
}
