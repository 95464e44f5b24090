/*
 * Calls bridge methods as the page would and checks what results: the last evaluated script,
 * started intents, dialogs, toasts, views or stored values. Each test begins with a fresh,
 * signed-out activity from AppTest, and expected texts and addresses are the app's resource and
 * default values.
 */
package com.renmeno.worlds;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.Facebook;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class BridgeTest extends AppTest {

    private Intent nextStarted() {
        // Takes the intent off the recorded queue, so successive calls return successive intents.
        return shadowOf(activity).getNextStartedActivity();
    }

    private ShadowAlertDialog alertDialog() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void savedCredentialsAreKeptForAutoLogin() {
        bridge.saveCredentials("ann@x", "md5");
        // A new start shows that the credentials live in preferences, not in the activity.
        start(null);
        bridge.attemptAutoLogins("email");
        assertEquals("autoLogin(\"ann@x\", \"md5\");", lastJavascript());
    }

    @Test
    public void clearLoginDataForgetsCredentialsAndSignsOut() {
        bridge.saveCredentials("ann@x", "md5");
        Facebook.setDeviceUser("ann");
        Facebook.logIn();
        GoogleSignIn.setDeviceAccount("ann@x");
        GoogleSignIn.signIn();
        bridge.clearLoginData();
        // With no saved email the page is told noSavedCredentials, and both providers give no
        // token or code afterwards.
        bridge.attemptAutoLogins("email");
        assertEquals("noSavedCredentials();", lastJavascript());
        assertNull(Facebook.getAccessToken());
        assertNull(GoogleSignIn.getServerAuthCode());
    }

    @Test
    public void logoutRedirectClearsLoginAndLoadsTheStartAddress() {
        bridge.saveCredentials("ann@x", "md5");
        // Loading quick play first makes the start address check fail if logoutRedirect did not
        // reload it.
        bridge.quickPlayLoad();
        bridge.logoutRedirect();
        assertEquals("http://localhost:8080/", shadowOf(activity.webView).getLastLoadedUrl());
        bridge.attemptAutoLogins("email");
        assertEquals("noSavedCredentials();", lastJavascript());
    }

    @Test
    public void facebookLoginAndSignUp() {
        bridge.attemptSoccerManagerFacebookLogin();
        // No device user means the login fails, reported with type 1; sign-up with a user reports
        // the token with type 2.
        assertEquals("facebookLoginFailed(1);", lastJavascript());
        Facebook.setDeviceUser("ann");
        bridge.attemptSoccerManagerFacebookSignUp();
        assertEquals("facebookLoginResult(\"" + Facebook.getAccessToken() + "\", 2);", lastJavascript());
    }

    @Test
    public void facebookAccessTokenGoesToTheCallbackAfterSignInWhenNeeded() {
        Facebook.setDeviceUser("ann");
        // No token yet, so this signs in and hands the new token to the callback; the second call
        // gets the same token back.
        bridge.getFacebookAccessToken("gotToken");
        String token = Facebook.getAccessToken();
        assertEquals("gotToken(\"" + token + "\");", lastJavascript());
        bridge.getFacebookAccessToken("again");
        assertEquals("again(\"" + token + "\");", lastJavascript());
    }

    @Test
    public void googleLoginGivesOneTimeCodes() {
        bridge.attemptSoccerManagerGooglePlusLogin();
        // loginType comes back quoted as a string, and with an account the code must be non-blank.
        assertEquals("googleLoginCancelled(\"login\");", lastJavascript());
        GoogleSignIn.setDeviceAccount("ann@x");
        bridge.attemptSoccerManagerGooglePlusLogin();
        assertTrue(lastJavascript().matches("googleLoginResult\\(\"\\S+\", \"login\"\\);"));
        bridge.getGooglePlusAuthOneTimeCode("signup");
        assertTrue(lastJavascript().matches("googleLoginResult\\(\"\\S+\", \"signup\"\\);"));
    }

    @Test
    public void shareStoryOpensTheShareDialog() {
        bridge.showFacebookShareStoryDialog("{\"name\": \"Up\", \"description\": \"We won\", \"link\": \"l\"}");
        assertEquals("Up", alertDialog().getTitle());
        // The share dialog shows the name as its title and the description and link on two lines.
        assertEquals("We won\nl", alertDialog().getMessage());
    }

    @Test
    public void facebookInviterOpensTheInviteDialog() {
        bridge.openFacebookInviterDialog("{}");
        assertEquals("worlds://invite", alertDialog().getMessage());
    }

    @Test
    public void inviteLinkCarriesTheInviterAndOpensTheApp() {
        // Before any launch link the answer is "".
        assertEquals("", bridge.isInviteProcessingRequired());
        bridge.openInviteFriendsDialog("{\"id\":7}");
        // The chooser wraps the shared intent in EXTRA_INTENT, whose text is the invite link.
        Intent invite = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(invite.getStringExtra(Intent.EXTRA_TEXT)));
        // The link must open MainActivity, and starting with it must give the inviter JSON once
        // and then "".
        assertEquals(MainActivity.class.getName(), activity.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        start(link);
        assertEquals("{\"id\":7}", bridge.isInviteProcessingRequired());
        assertEquals("", bridge.isInviteProcessingRequired());
    }

    @Test
    public void functionalityAvailable() {
        assertTrue(bridge.isFunctionalityAvailable("KS"));
        assertFalse(bridge.isFunctionalityAvailable("FB"));
    }

    @Test
    public void interstitialShowsOnceWhenCached() {
        // Showing with nothing cached must create no dialog.
        bridge.showInterstitial();
        assertNull(ShadowDialog.getLatestDialog());
        bridge.cacheInterstitialUnitID("unit");
        bridge.showInterstitialUnitID("unit");
        Dialog interstitial = ShadowDialog.getLatestDialog();
        assertTrue(interstitial.isShowing());
        interstitial.dismiss();
        // The cache was used up, so no new dialog appears and the old one stays dismissed.
        bridge.showInterstitial();
        assertSame(interstitial, ShadowDialog.getLatestDialog());
        assertFalse(interstitial.isShowing());
    }

    @Test
    public void bannerAdToggles() {
        // The banner is the second child of the vertical layout that holds the web frame.
        View banner = ((ViewGroup) activity.webView.getParent().getParent()).getChildAt(1);
        bridge.toggleBannerAd(true);
        assertEquals(View.VISIBLE, banner.getVisibility());
        bridge.toggleBannerAd(false);
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void toasts() {
        bridge.showToast("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        bridge.showSlowConnectionMessage();
        assertEquals("Slow internet connection detected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noConnectionScreenRetriesTheWebApp() {
        bridge.showNoConnectionActivity();
        // The activity is built from the intent the bridge started; the layout is the first child
        // of its content view.
        Activity screen = Robolectric.buildActivity(NoConnectionActivity.class, nextStarted()).setup().get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("No Internet Connection", ((TextView) layout.getChildAt(0)).getText().toString());
        // Child 1 is the retry button, which must start MainActivity.
        layout.getChildAt(1).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void appStringsAndConfigAreStored() {
        bridge.updateAppStrings("{\"string-search\": \"Buscar\"}");
        // App strings go into TranslatableTexts, while config pairs go into preferences readable
        // through getKeyValue.
        assertEquals("Buscar", TranslatableTexts.getText(TranslatableTexts.KEY_SEARCH));
        bridge.setupConfig("{\"server\": \"eu\"}");
        assertEquals("eu", activity.getKeyValue("server"));
    }

    @Test
    public void minimiseAndQuickPlay() {
        bridge.minimiseApp();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        bridge.quickPlayLoad();
        assertEquals("http://localhost:8080/quickplay", shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void appVersionAndSignature() {
        assertEquals(6, bridge.getAppVersion());
        // One fixed certificate makes the digest input known, and the expected value is its Base64
        // SHA-1.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("com.renmeno.worlds").signatures = new Signature[] {new Signature("0102")};
        assertEquals("DKYj4oVfLHXIQq0wL+gg5BtNGX0=", bridge.getAppSignature());
    }

    @Test
    public void newsFeedIsDrawnOverTheWebViewAndReplaced() throws Exception {
        bridge.drawNewsFeed("[{\"x\": 10, \"y\": 20, \"width\": 100, \"height\": 50}, {}]");
        // The feed is the second child of the web view's frame. The expected sizes equal the page
        // values, which holds at display density 1.
        FrameLayout feed = (FrameLayout) ((ViewGroup) activity.webView.getParent()).getChildAt(1);
        assertEquals(2, feed.getChildCount());
        FrameLayout.LayoutParams place = (FrameLayout.LayoutParams) feed.getChildAt(0).getLayoutParams();
        assertArrayEquals(new int[] {10, 20, 100, 50}, new int[] {place.leftMargin, place.topMargin, place.width, place.height});
        bridge.drawNewsFeed("[]");
        assertEquals(0, feed.getChildCount());
    }

    @Test
    public void openLinkOpensTheBrowser() {
        bridge.openLink("http://localhost/news");
        // filterEquals compares action and data, so a browser intent for exactly this address is
        // expected.
        assertTrue(new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost/news")).filterEquals(nextStarted()));
    }

    @Test
    public void uploadImageSendsThePickedImage() {
        bridge.uploadImage();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // A cancelled pick must send nothing to the page.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertNull(lastJavascript());
        Uri image = Uri.parse("content://images/1");
        // Registering the stream lets the content resolver open the picked address; its bytes
        // "abc" must arrive as Base64.
        shadowOf(activity.getContentResolver()).registerInputStream(image, new ByteArrayInputStream("abc".getBytes()));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        assertEquals("imageUploaded(\"YWJj\");", lastJavascript());
    }
}
