// Stand-in for the Facebook SDK: sign-in with its access token, and the share and invite dialogs.
// Nobody is signed in to Facebook on the device unless a test's own call sets a user (setDeviceUser);
// each sign-in makes a new access token. The dialogs are plain dialogs that show what would be posted.
package com.facebook;

import android.app.Activity;
import android.app.AlertDialog;

import java.util.UUID;

public class Facebook {

    private static String deviceUser;
    private static String accessToken;

    public static void setDeviceUser(String user) {
        deviceUser = user;
    }

    // Signs in and gives the new access token, or null when sign-in is cancelled
    public static String logIn() {
        accessToken = deviceUser == null ? null : UUID.randomUUID().toString();
        return accessToken;
    }

    public static String getAccessToken() {
        return accessToken;
    }

    public static void logOut() {
        accessToken = null;
    }

    public static void showShareDialog(Activity activity, String title, String description, String link) {
        showDialog(activity, title, description + "\n" + link, "Share");
    }

    public static void showInviteDialog(Activity activity, String appLink) {
        showDialog(activity, "Invite friends", appLink, "Invite");
    }

    private static void showDialog(Activity activity, String title, String message, String action) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton(action, null).setNegativeButton("Cancel", null).show();
    }
}
