/*
 * Builds in code a screen with a message from TranslatableTexts above a retry button. Retry starts
 * MainActivity with FLAG_ACTIVITY_CLEAR_TOP, so a MainActivity already in the task comes back with
 * the activities above it closed.
 */
package com.renmeno.worlds;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

// Shown when the web app has no internet connection; retry starts the web app again
public class NoConnectionActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView message = new TextView(this);
        message.setText(TranslatableTexts.getText(TranslatableTexts.KEY_NO_INTERNET_CONNECTION));
        layout.addView(message);

        Button retryButton = new Button(this);
        retryButton.setText(R.string.retry);
        retryButton.setOnClickListener(v -> {
            startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            // finish removes this screen as well, even when the flag had no activity to clear it
            // for.
            finish();
        });
        layout.addView(retryButton);
        setContentView(layout);
    }
}
