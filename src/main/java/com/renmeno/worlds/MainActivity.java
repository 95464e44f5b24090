/*
 * Runs the web app in a WebView and answers its calls. The page reaches the public methods through
 * the object registered as "Android", and the activity replies by evaluating page functions
 * through callJavascript, always on the UI thread. Under the page sits a banner ad, and over it a
 * news feed layer that drawNewsFeed fills. The activity's private preferences hold config pairs
 * and saved login credentials. Purchase results go to Shop through onActivityResult, picked images
 * go back to the page as Base64, and inviter details from the launch link are handed out once.
 */
package com.renmeno.worlds;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.facebook.Facebook;
import com.fyber.Ads;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.function.BiConsumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

    // Debug tag, for logging
    private static final String LOG_TAG = "MainActivity";

    /**
     * Request code for purchase screen results. It is package-private so other classes here can
     * use it, and onActivityResult passes every result under it to shop, whatever the result code.
     */
    static final int REQUEST_PURCHASE = 1001;
    /**
     * Request code for the picker that uploadImage starts; only a RESULT_OK result under it is
     * read.
     */
    private static final int REQUEST_IMAGE = 1002;

    /**
     * saveCredentials writes this key and the next one together, attemptAutoLogins reads them, and
     * clearLoginData removes both.
     */
    private static final String KEY_EMAIL = "login-email";
    private static final String KEY_MD5_PASSWORD = "login-md5-password";

    /**
     * Each onCreate sets this, so it refers to the most recently created instance.
     */
    public static MainActivity mainActivityContext;

    /**
     * Package-private; the tests read it directly.
     */
    WebView webView;
    /**
     * Created last in onCreate; onDestroy calls destroy on it before the activity goes.
     */
    Shop shop;
    /**
     * Sits above the web view in the same frame, so images added here cover page content at the
     * positions drawNewsFeed gets.
     */
    private FrameLayout newsFeedLayout;
    /**
     * Starts GONE and takes no space until toggleBannerAd(true).
     */
    private View bannerAd;
    /**
     * Set by cacheFyberInterstitial and cleared by each showFyberInterstitial, so a cached dialog
     * is shown at most once.
     */
    private Dialog interstitial;
    // Inviter details from the invite link that started the app, until the page has them
    private String inviterDetails;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivityContext = this;

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Registered before loadUrl, so the first page loaded already sees the "Android" object.
        webView.addJavascriptInterface(new WebAppInterface(this), "Android");

        // The news feed is drawn over the web view, the banner ad under it
        FrameLayout webLayout = new FrameLayout(this);
        webLayout.addView(webView);
        newsFeedLayout = new FrameLayout(this);
        webLayout.addView(newsFeedLayout);
        bannerAd = Ads.requestBanner(this);
        bannerAd.setVisibility(View.GONE);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // A height of 0 with weight 1 gives the web frame all the height the banner leaves free,
        // which is all of it while the banner is GONE.
        layout.addView(webLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(bannerAd);
        setContentView(layout);

        Uri inviteLink = getIntent().getData();
        // getQueryParameter decodes the value, so a link ending "?inviter=%7B%22id%22%3A7%7D"
        // yields {"id":7}; without launch data this stays null.
        inviterDetails = inviteLink == null ? null : inviteLink.getQueryParameter("inviter");

        webView.loadUrl(getString(R.string.start_url));

        RateThisApp.onStart(this);
        RateThisApp.showRateDialogIfNeeded(this);
        // onActivityResult and onDestroy both use shop, so it must exist by the time onCreate
        // returns.
        shop = new Shop(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled purchases reach shop as well, with their result code.
        if (requestCode == REQUEST_PURCHASE) {
            shop.handlePlayStoreUIResponse(resultCode, data);
        } else if (requestCode == REQUEST_IMAGE && resultCode == RESULT_OK) {
            // Copies the picked content in 8 KB chunks until read returns -1 at end of stream.
            try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                ByteArrayOutputStream image = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) > 0; ) {
                    image.write(buffer, 0, read);
                }
                // NO_WRAP keeps the Base64 on one line inside the quoted argument, so "abc"
                // arrives as imageUploaded("YWJj").
                callJavascript("imageUploaded", Base64.encodeToString(image.toByteArray(), Base64.NO_WRAP));
            } catch (Exception e) {
                // Any failure, including missing result data, is only logged, and the page gets no
                // call.
                Log.d(LOG_TAG, "onActivityResult(), image not read: " + e.getMessage());
            }
        }
    }

    @Override
    protected void onDestroy() {
        shop.destroy();
        super.onDestroy();
    }


    // Calls a JavaScript function of the page, on the UI thread; strings are quoted
    void callJavascript(String function, Object... args) {
        // Builds "function(a, b);". Strings go through JSONObject.quote, so quotes and backslashes
        // are escaped, and other values use their string form. For example,
        // ("facebookLoginResult", "t", 2) gives facebookLoginResult("t", 2); and a null argument
        // becomes null.
        StringBuilder script = new StringBuilder(function).append("(");
        for (int i = 0; i < args.length; i++) {
            script.append(i > 0 ? ", " : "").append(args[i] instanceof String ? JSONObject.quote((String) args[i]) : args[i]);
        }
        final String js = script.append(");").toString();
        // Posting to the UI thread lets bridge calls arrive on any thread; the script's result is
        // ignored.
        runOnUiThread(() -> webView.evaluateJavascript(js, null));
    }

    public void tellWebviewAboutProductPurchase(boolean success, String productID, String orderID, String purchaseToken, String payload) {
        // The page gets the arguments in this order, with false for a failed purchase.
        callJavascript("productPurchaseResult", success, productID, orderID, purchaseToken, payload);
    }


    public String getKeyValue(String key) {
        // Returns null when the key was never stored.
        return getPreferences(MODE_PRIVATE).getString(key, null);
    }

    public void saveKeyValuePair(String key, String value) {
        // commit writes synchronously, so a following getKeyValue sees the value.
        getPreferences(MODE_PRIVATE).edit().putString(key, value).commit();
    }

    public void updateAppStrings(String json) {
        saveJsonPairs(json, TranslatableTexts::updateText);
    }

    public void setupConfig(String jsonContent) {
        saveJsonPairs(jsonContent, this::saveKeyValuePair);
    }

    /**
     * Passes each top-level pair of the JSON object to save. A JSONException is logged and stops
     * the loop, and pairs already handled stay saved.
     */
    private void saveJsonPairs(String json, BiConsumer<String, String> save) {
        try {
            JSONObject pairs = new JSONObject(json);
            for (Iterator<String> keys = pairs.keys(); keys.hasNext(); ) {
                String key = keys.next();
                save.accept(key, pairs.getString(key));
            }
        } catch (JSONException e) {
            Log.d(LOG_TAG, "saveJsonPairs(), JSONException caught: " + e.getMessage());
        }
    }


    public void saveCredentials(String email, String md5Password) {
        getPreferences(MODE_PRIVATE).edit().putString(KEY_EMAIL, email).putString(KEY_MD5_PASSWORD, md5Password).commit();
    }

    /**
     * A stored email alone decides the call, so autoLogin can receive a null password.
     */
    public void attemptAutoLogins() {
        String email = getKeyValue(KEY_EMAIL);
        if (email != null) {
            callJavascript("autoLogin", email, getKeyValue(KEY_MD5_PASSWORD));
        } else {
            callJavascript("noSavedCredentials");
        }
    }

    public void clearLoginData() {
        // Saved credentials are removed first, then both sign-in providers are signed out.
        getPreferences(MODE_PRIVATE).edit().remove(KEY_EMAIL).remove(KEY_MD5_PASSWORD).commit();
        Facebook.logOut();
        GoogleSignIn.signOut();
    }

    public void logoutRedirect() {
        clearLoginData();
        // The preferences are cleared on the calling thread before the start page is reloaded on
        // the UI thread.
        runOnUiThread(() -> webView.loadUrl(getString(R.string.start_url)));
    }

    // type: 1 login, 2 sign-up; a callback, when given, gets the access token instead
    public void facebookStartSession(int type, String callback) {
        // A null token means the login failed.
        String accessToken = Facebook.logIn();
        // With a callback given, the callback is always called, even when the token is null.
        if (callback != null) {
            callJavascript(callback, accessToken);
        } else if (accessToken != null) {
            callJavascript("facebookLoginResult", accessToken, type);
        } else {
            callJavascript("facebookLoginFailed", type);
        }
    }

    public void getFacebookAccessToken(String callback) {
        String accessToken = Facebook.getAccessToken();
        // With no current token a login of type 1 runs, and the callback then gets the new token.
        if (accessToken == null) {
            facebookStartSession(1, callback);
        } else {
            callJavascript(callback, accessToken);
        }
    }

    public void googleSignIn(String loginType) {
        // A null sign-in result is reported as a cancel; otherwise the page gets the server auth
        // code and loginType back as a string.
        if (GoogleSignIn.signIn() == null) {
            callJavascript("googleLoginCancelled", loginType);
        } else {
            callJavascript("googleLoginResult", GoogleSignIn.getServerAuthCode(), loginType);
        }
    }

    public void getGoogleAuthCode(String loginType) {
        googleSignIn(loginType);
    }


    public void purchaseInAppProduct(String productID, String payload) {
        shop.purchaseInAppProduct(productID, payload);
    }

    public void rateApp() {
        // Shows the dialog unconditionally, unlike the due check done in onCreate.
        runOnUiThread(() -> RateThisApp.showRateDialog(this));
    }


    public void showFacebookShareStoryDialog(String payloadJson) {
        try {
            // Parsed on the calling thread, so malformed JSON opens nothing; missing fields become
            // "" through optString.
            final JSONObject story = new JSONObject(payloadJson);
            runOnUiThread(() -> Facebook.showShareDialog(this, story.optString("name"), story.optString("description"), story.optString("link")));
        } catch (JSONException e) {
            Log.d(LOG_TAG, "showFacebookShareStoryDialog(), JSONException caught: " + e.getMessage());
        }
    }

    public void showFacebookInviterDialog() {
        runOnUiThread(() -> Facebook.showInviteDialog(this, getString(R.string.invite_url)));
    }

    public void showInviterDialog(String inviterDetailsJson) {
        // Uri.encode percent-encodes the JSON, so the query parameter read back in onCreate
        // decodes to exactly inviterDetailsJson.
        String link = getString(R.string.invite_url) + "?inviter=" + Uri.encode(inviterDetailsJson);
        Intent invite = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link);
        startActivity(Intent.createChooser(invite, null));
    }

    public String isInviteProcessingRequired() {
        // Hands the details out once: "" when there are none, and after the first call always "".
        String details = inviterDetails == null ? "" : inviterDetails;
        inviterDetails = null;
        return details;
    }

    public void cacheFyberInterstitial() {
        // A new request replaces any dialog cached before.
        runOnUiThread(() -> interstitial = Ads.requestInterstitial(this));
    }

    public void showFyberInterstitial() {
        runOnUiThread(() -> {
            // The reference is cleared whether or not a dialog was shown.
            if (interstitial != null) {
                interstitial.show();
            }
            interstitial = null;
        });
    }

    public void toggleBannerAd(final boolean shouldToggle) {
        // GONE rather than INVISIBLE, so a hidden banner gives its height back to the web frame.
        runOnUiThread(() -> bannerAd.setVisibility(shouldToggle ? View.VISIBLE : View.GONE));
    }


    public void loadNoConnectionActivity() {
        startActivity(new Intent(this, NoConnectionActivity.class));
    }

    public void showSlowConnectionMessage() {
        runOnUiThread(() -> Toast.makeText(this, TranslatableTexts.getText(TranslatableTexts.KEY_SLOW_CONNECTION), Toast.LENGTH_LONG).show());
    }

    public void minimiseApp() {
        // true moves the task back even when this activity is not the task root.
        moveTaskToBack(true);
    }

    public void quickPlayLoad() {
        runOnUiThread(() -> webView.loadUrl(getString(R.string.quick_play_url)));
    }

    public int getAppVersion() {
        try {
            // Returns 0 when package info cannot be found.
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    // SHA-1 of the app's signing certificate, in Base64
    public String getAppSignature() {
        try {
            // Only the first signature is hashed; any exception returns null.
            byte[] certificate = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].toByteArray();
            return Base64.encodeToString(MessageDigest.getInstance("SHA-1").digest(certificate), Base64.NO_WRAP);
        } catch (Exception e) {
            Log.d(LOG_TAG, "getAppSignature(), Exception caught: " + e.getMessage());
            return null;
        }
    }

    // imageLocationJson: [{"url": ..., "x": ..., "y": ..., "width": ..., "height": ...}, ...] in page pixels
    public void drawNewsFeed(String imageLocationJson) {
        try {
            final JSONArray images = new JSONArray(imageLocationJson);
            // Multiplying by density turns page pixels into device pixels; at density 2, x = 10
            // gives leftMargin 20, and casts to int truncate.
            final float scale = getResources().getDisplayMetrics().density;
            runOnUiThread(() -> {
                // Each call replaces the previous images, so "[]" empties the layer.
                newsFeedLayout.removeAllViews();
                for (int i = 0; i < images.length(); i++) {
                    JSONObject place = images.optJSONObject(i);
                    // Missing numbers read as 0 through optInt, so {} still adds a zero-sized
                    // image with an empty address.
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (place.optInt("width") * scale), (int) (place.optInt("height") * scale));
                    params.leftMargin = (int) (place.optInt("x") * scale);
                    params.topMargin = (int) (place.optInt("y") * scale);
                    ImageView image = new ImageView(this);
                    newsFeedLayout.addView(image, params);
                    loadImage(image, place.optString("url"));
                }
            });
        } catch (JSONException e) {
            Log.d(LOG_TAG, "drawNewsFeed(), JSONException caught: " + e.getMessage());
        }
    }

    private void loadImage(final ImageView image, final String address) {
        // One thread per image keeps network reads off the UI thread, and post applies the bitmap
        // on the UI thread. On failure the image is only logged and left empty.
        new Thread(() -> {
            try (InputStream in = new URL(address).openStream()) {
                final Bitmap bitmap = BitmapFactory.decodeStream(in);
                image.post(() -> image.setImageBitmap(bitmap));
            } catch (Exception e) {
                Log.d(LOG_TAG, "loadImage(), " + address + " not loaded: " + e.getMessage());
            }
        }).start();
    }

    public void openLink(String link) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    public void uploadImage() {
        // The picked image comes back through onActivityResult under REQUEST_IMAGE.
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_IMAGE);
    }
}
