// Stand-in for Google sign-in: the device's Google account and one-time server auth codes.
// The device has no account unless a test's own call sets one (setDeviceAccount); each code is new.
package com.google.android.gms.auth.api.signin;

import java.util.UUID;

public class GoogleSignIn {

    private static String deviceAccount;
    private static String signedInAccount;

    public static void setDeviceAccount(String email) {
        deviceAccount = email;
    }

    // Signs in the device's account when nobody is signed in; null when sign-in is cancelled
    public static String signIn() {
        if (signedInAccount == null) {
            signedInAccount = deviceAccount;
        }
        return signedInAccount;
    }

    public static String getServerAuthCode() {
        return signedInAccount == null ? null : UUID.randomUUID().toString();
    }

    public static void signOut() {
        signedInAccount = null;
    }
}
