package com.renmeno.worlds;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import java.util.Date;

public class RateThisApp {

    private static Date mInstallDate;
    private static int mLaunchTimes;
    private static boolean mOptOut;
    private static Context appContext;

    public static final int INSTALL_DAYS = 2; // Minimum number of days the app needs to be installed before showing the dialog
    public static final int LAUNCH_TIMES = 1; // Minimum number of app launches before showing the dialog
    public static final boolean DEBUG = false;

    private static final String PREF_NAME = "RateThisApp";
    private static final String KEY_INSTALL_DATE = "rta_install_date";
    private static final String KEY_LAUNCH_TIMES = "rta_launch_times";
    private static final String KEY_OPT_OUT = "rta_opt_out";

    static {
        mInstallDate = new Date();
        mLaunchTimes = 0;
        mOptOut = false;
    }

    public static void onStart(Context passedContext) {
        appContext = passedContext;
        // If it is the first launch, save the date in shared preferences.
        initialise();
    }


    private static void initialise() {
        // Get shared preferences
        SharedPreferences pref = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Create new editor
        SharedPreferences.Editor editor = pref.edit();

        // Check if the shared preference exists, if not, then it probably is the first launch
        if (pref.getLong(KEY_INSTALL_DATE, 0) == 0L) {
            Date now = new Date();
            editor.putLong(KEY_INSTALL_DATE, now.getTime());
            Log.d("RateApp", "First install: " + now.toString());
        }

        // Grab launch times from shared preferences
        int launchTimes = pref.getInt(KEY_LAUNCH_TIMES, 0);
        launchTimes++; // Increment launch times and save to shared preferences again
        editor.putInt(KEY_LAUNCH_TIMES, launchTimes);
        Log.d("RateApp", "Launch times; " + launchTimes);

        // Apply changes
        editor.commit();


        // Now, save settings locally
        mInstallDate = new Date(pref.getLong(KEY_INSTALL_DATE, 0));
        mLaunchTimes = pref.getInt(KEY_LAUNCH_TIMES, 0);
        mOptOut = pref.getBoolean(KEY_OPT_OUT, false);

        printStatus();
    }


    public static boolean showRateDialogIfNeeded(Context context) {
        boolean shouldShowDialog = shouldShowRateDialog();

        if (shouldShowDialog) {
            showRateDialog(context);
        }
        return shouldShowDialog;
    }


    private static boolean shouldShowRateDialog() {
        long threshold = (long) INSTALL_DAYS * 24 * 60 * 60 * 1000; // Milliseconds
        boolean shouldShowDialog = !mOptOut && mLaunchTimes >= LAUNCH_TIMES
                && (new Date().getTime() - mInstallDate.getTime() >= threshold);

        Log.d("RateApp", "mLaunchTimes: " + mLaunchTimes + ", LAUNCH_TIMES: " + LAUNCH_TIMES);
        Log.d("RateApp", "new Date().getTime() - mInstallDate.getTime(): " + (new Date().getTime() - mInstallDate.getTime()) + ", threshold: " + threshold);
        return shouldShowDialog;
    }

    public static void showRateDialog(Context context) {

        final Dialog dialog = new Dialog(context);
        // Require the window feature BEFORE your layout loads
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);


        // Set the dialog content view
        dialog.setContentView(R.layout.rate_dialog);


        /* Trigger OnClickListener on the action button
         * so that when clicked, the dialog will lead the user to the Play Store page */

        Button rateNowButton = dialog.findViewById(R.id.rateNowButton2);
        Button.OnClickListener rateNowListener = new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                String appPackage = context.getPackageName();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+appPackage));
                context.startActivity(intent);
                setOptOut(context, true); // already voted, no need to check again
                dialog.dismiss();
            }
        };
        rateNowButton.setOnClickListener(rateNowListener);


        // Trigger OnClickListener on the remind later (button)
        // When clicked, the stored install date and launch count are reset and the dialog disappears
        Button remindLaterButton = dialog.findViewById(R.id.remindLaterButton2);
        Button.OnClickListener remindLaterListener = new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                clearSharedPreferences(context);
                RateThisApp.mOptOut = true;
                dialog.dismiss();

            }
        };
        remindLaterButton.setOnClickListener(remindLaterListener);


        // Trigger OnClickListener on the no thanks (button)
        // When clicked, the dialog will disappear and the user is opted out
        Button noThanksButton = dialog.findViewById(R.id.noThanksButton2);
        Button.OnClickListener noThanksListener = new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                setOptOut(context, true);
                dialog.dismiss();
            }
        };
        noThanksButton.setOnClickListener(noThanksListener);



        // Show the dialog
        dialog.show();
    }


    private static void clearSharedPreferences(Context context) {
        // Get shared preferences
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Create new editor
        SharedPreferences.Editor editor = pref.edit();

        editor.remove(KEY_INSTALL_DATE); // Remove installation date
        editor.remove(KEY_LAUNCH_TIMES);
        editor.commit();
        initialise(); // Initialise shared preferences
    }


    private static void setOptOut(Context context, boolean optOut) {
        // Get shared preferences
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Create new editor
        SharedPreferences.Editor editor = pref.edit();

        // Set opt out field in shared preferences
        editor.putBoolean(KEY_OPT_OUT, optOut);
        // Apply the changes
        editor.commit();
        mOptOut = optOut;
    }


    private static void printStatus() {
        SharedPreferences pref = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        Log.d("RateApp", "*** RateThisApp Status ***");
        Log.d("RateApp", "Install Date: " + new Date(pref.getLong(KEY_INSTALL_DATE, 0)));
        Log.d("RateApp", "Launch Times: " + pref.getInt(KEY_LAUNCH_TIMES, 0));
        Log.d("RateApp", "Opt out: " + pref.getBoolean(KEY_OPT_OUT, false));
    }

}
