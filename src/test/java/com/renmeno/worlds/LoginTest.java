package com.renmeno.worlds;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.facebook.Facebook;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.Test;

public class LoginTest extends AppTest {

    @Test
    public void savedCredentialsAreKeptForAutoLogin() {
        start();
        bridge.saveCredentials("ann@example.com", "0cc175b9");
        start();
        bridge.attemptAutoLogins("email");
        assertEquals("autoLogin(\"ann@example.com\", \"0cc175b9\");", lastJavascript());
    }

    @Test
    public void autoLoginWithoutCredentialsTellsThePage() {
        start();
        bridge.attemptAutoLogins("email");
        assertEquals("noSavedCredentials();", lastJavascript());
    }

    @Test
    public void clearLoginDataForgetsCredentialsAndSignsOut() {
        start();
        bridge.saveCredentials("ann@example.com", "0cc175b9");
        Facebook.setDeviceUser("ann");
        Facebook.logIn();
        GoogleSignIn.setDeviceAccount("ann@example.com");
        GoogleSignIn.signIn();
        bridge.clearLoginData();
        bridge.attemptAutoLogins("email");
        assertEquals("noSavedCredentials();", lastJavascript());
        assertNull(Facebook.getAccessToken());
        assertNull(GoogleSignIn.getServerAuthCode());
    }

    @Test
    public void logoutRedirectClearsLoginAndLoadsTheStartAddress() {
        start();
        bridge.saveCredentials("ann@example.com", "0cc175b9");
        bridge.quickPlayLoad();
        bridge.logoutRedirect();
        assertEquals("http://localhost:8080/", shadowOf(activity.webView).getLastLoadedUrl());
        bridge.attemptAutoLogins("email");
        assertEquals("noSavedCredentials();", lastJavascript());
    }

    @Test
    public void facebookLoginAndSignUp() {
        start();
        bridge.attemptSoccerManagerFacebookLogin();
        assertEquals("facebookLoginFailed(1);", lastJavascript());
        Facebook.setDeviceUser("ann");
        bridge.attemptSoccerManagerFacebookSignUp();
        assertEquals("facebookLoginResult(\"" + Facebook.getAccessToken() + "\", 2);", lastJavascript());
    }

    @Test
    public void facebookAccessTokenGoesToTheCallbackAfterSignInWhenNeeded() {
        start();
        Facebook.setDeviceUser("ann");
        bridge.getFacebookAccessToken("gotToken");
        String token = Facebook.getAccessToken();
        assertEquals("gotToken(\"" + token + "\");", lastJavascript());
        bridge.getFacebookAccessToken("again");
        assertEquals("again(\"" + token + "\");", lastJavascript());
    }

    @Test
    public void googleLoginGivesOneTimeCodes() {
        start();
        bridge.attemptSoccerManagerGooglePlusLogin();
        assertEquals("googleLoginCancelled(\"login\");", lastJavascript());
        GoogleSignIn.setDeviceAccount("ann@example.com");
        bridge.attemptSoccerManagerGooglePlusLogin();
        String first = lastJavascript();
        assertTrue(first, first.matches("googleLoginResult\\(\"[-0-9a-f]{36}\", \"login\"\\);"));
        bridge.getGooglePlusAuthOneTimeCode("signup");
        assertTrue(lastJavascript().endsWith(", \"signup\");"));
        assertNotEquals(first.substring(0, 56), lastJavascript().substring(0, 56));
    }
}
