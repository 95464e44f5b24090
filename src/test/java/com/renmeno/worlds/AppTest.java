/*
 * Base for Robolectric tests of MainActivity. Before each test it signs out of both sign-in
 * providers with no device user set, then creates a fresh activity. start builds an activity
 * through its full setup, drains the main looper so runOnUiThread work has run, and takes the
 * registered "Android" object as bridge. Calling start again simulates a new launch.
 */
package com.renmeno.worlds;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.facebook.Facebook;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// Starts MainActivity as the app does and drives it through the bridge it registers
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    MainActivity activity;
    /**
     * Replaced by each start, so it always belongs to the current activity.
     */
    WebAppInterface bridge;

    @Before
    public void startSignedOut() {
        Facebook.setDeviceUser(null);
        Facebook.logOut();
        GoogleSignIn.setDeviceAccount(null);
        GoogleSignIn.signOut();
        start(null);
    }

    void start(Intent intent) {
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Without idling, work posted with runOnUiThread would not have run when a test checks its
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
        bridge = (WebAppInterface) shadowOf(activity.webView).getJavascriptInterface("Android");
    }

    String lastJavascript() {
        // Null until the web view has evaluated a script.
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }
}
