// Stand-in for the ad network's client: an interstitial and a banner, shown as plain placeholders
// (a solid shape with readable text; the interstitial closes with its button).
package com.fyber;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class Ads {

    public static Dialog requestInterstitial(Context context) {
        return new AlertDialog.Builder(context).setView(requestBanner(context)).setPositiveButton("Close", null).create();
    }

    public static TextView requestBanner(Context context) {
        TextView banner = new TextView(context);
        banner.setText("Advertisement");
        banner.setGravity(Gravity.CENTER);
        banner.setTextColor(Color.WHITE);
        banner.setBackgroundColor(Color.rgb(0, 90, 160));
        banner.setPadding(0, 30, 0, 30);
        return banner;
    }
}
