// Stand-in for the ad network's client: an interstitial and a banner, shown as plain placeholders
// (a solid shape with readable text; the interstitial closes with its button).
package com.fyber;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Ads {

    public static Dialog requestInterstitial(Context context) {
        final Dialog interstitial = new Dialog(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(requestBanner(context), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 400));
        Button closeButton = new Button(context);
        closeButton.setText("Close");
        closeButton.setOnClickListener(v -> interstitial.dismiss());
        layout.addView(closeButton);
        interstitial.setContentView(layout);
        return interstitial;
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
