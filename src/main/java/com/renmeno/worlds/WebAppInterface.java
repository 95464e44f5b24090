/*
 * Bridge object whose @JavascriptInterface methods can be called from the web view's page script.
 * Most of them forward directly to MainActivity for login, purchases, ads, sharing, dialogs and
 * navigation, and some return a value to the script. Because the WebView runs these calls on its
 * own background thread, the MainActivity methods they reach run off the UI thread. Constructing
 * an instance also resets the static lastReceivedJson array.
 */
package com.renmeno.worlds;

import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

public class WebAppInterface {
    MainActivity context;

    /**
     * Static, so it is shared by every instance, and its length is Constants.UI_NUM_CONTROLS.
     */
    public static String[] lastReceivedJson;

    // Instantiate the interface and set the context
    WebAppInterface(MainActivity c) {

        context = c;
        // Each new bridge starts with an empty array in which every slot is null.
        resetInterface();

    }

    /**
     * A new array is assigned instead of clearing the old one, so code that kept the old array
     * still sees its contents.
     */
    public static void resetInterface(){
        // Reset the array of received values
        lastReceivedJson = new String[Constants.UI_NUM_CONTROLS];
    }


    // ---------------------------
    // The actual interface
    // ---------------------------

    @JavascriptInterface
    public void showToast(String toast) {
        Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
    }


    @JavascriptInterface
    public void showNoConnectionActivity(){
        context.loadNoConnectionActivity();
    }


    @JavascriptInterface
    public void clearLoginData(){
        context.clearLoginData();
    }


    @JavascriptInterface
    public void attemptSoccerManagerFacebookLogin() {
        // Login passes 1 and sign-up below passes 2 to the same facebookStartSession call, each
        // with null as the second argument.
        context.facebookStartSession(1, null);
    }

    @JavascriptInterface
    public void attemptSoccerManagerFacebookSignUp() {
        context.facebookStartSession(2, null);
    }


    @JavascriptInterface
    public void attemptSoccerManagerGooglePlusLogin() {
        context.googleSignIn("login");
    }

    @JavascriptInterface
    public void attemptSoccerManagerGooglePlusSignUp() {
    }


    @JavascriptInterface
    public void getGooglePlusAuthOneTimeCode(String loginType){
        context.getGoogleAuthCode(loginType);
    }



    @JavascriptInterface
    public void attemptAutoLogins(String serviceType){
        context.attemptAutoLogins();
    }



    @JavascriptInterface
    public void saveCredentials(String email, String md5Password){
        context.saveCredentials(email, md5Password);
    }


    @JavascriptInterface
    public void showProgressDialog(String loadingText){
    }

    @JavascriptInterface
    public void hideProgressDialog(){
    }


    @JavascriptInterface
    public void purchaseInAppProductV6(String productID, String serverResponse){
        // The serverResponse string is passed on unchanged as the second argument.
        context.purchaseInAppProduct(productID, serverResponse);
    }


    @JavascriptInterface
    public void minimiseApp(){
        context.minimiseApp();
    }


    @JavascriptInterface
    public void quickPlayLoad(){
        context.quickPlayLoad();
    }


    @JavascriptInterface
    public void cacheInterstitial(){
        context.cacheFyberInterstitial();
    }

    @JavascriptInterface
    public void showInterstitial(){
        context.showFyberInterstitial();
    }

    @JavascriptInterface
    public void cacheInterstitialUnitID(String unitID){
        context.cacheFyberInterstitial();
    }

    @JavascriptInterface
    public void showInterstitialUnitID(String unitID){
        context.showFyberInterstitial();
    }

    
    @JavascriptInterface
    public void showAndroidVideoInterstitial(){
        Log.d("WebAppInterface", "showAndroidVideoInterstitial()");
    }


    @JavascriptInterface
    public void openInviteFriendsDialog(String inviterDetailsJson){
        context.showInviterDialog(inviterDetailsJson);
    }


    @JavascriptInterface
    public String isInviteProcessingRequired(){
        // The returned String goes straight back to the calling script.
        return context.isInviteProcessingRequired();
    }


    @JavascriptInterface
    public boolean isFunctionalityAvailable(String functionalityCode){
        // Only the exact, case-sensitive code "KS" reports true; every other code returns false.
        return functionalityCode.equals("KS");
    }


    @JavascriptInterface
    public void updateAppStrings(String json){
        context.updateAppStrings(json);
    }


    @JavascriptInterface
    public void logoutRedirect(){
        context.logoutRedirect();
    }

    @JavascriptInterface
    public void showSlowConnectionMessage(){
        context.showSlowConnectionMessage();
    }

    @JavascriptInterface
    public String getAppSignature(){
        return context.getAppSignature();
    }

    @JavascriptInterface
    public int getAppVersion(){
        // The int reaches the script as a JavaScript number.
        return context.getAppVersion();
    }

    @JavascriptInterface
    public void toggleBannerAd(boolean shouldToggle){
        context.toggleBannerAd(shouldToggle);
    }


    @JavascriptInterface
    public void getFacebookAccessToken(String callback){
        context.getFacebookAccessToken(callback);
    }


    @JavascriptInterface
    public void showFacebookShareStoryDialog(String payloadJson){
        context.showFacebookShareStoryDialog(payloadJson);
    }


    @JavascriptInterface
    public void setupConfig(String jsonContent){
        Log.d("WebAppInterface", "setupConfig() JSON:" + jsonContent);
        // The whole JSON is logged before it is handed on, so its contents appear in logcat.
        context.setupConfig(jsonContent);
    }


    @JavascriptInterface
    public void drawNewsFeed(String imageLocationJson){
        Log.d("WebAppInterface", "drawNewsFeed() JSON:" + imageLocationJson);
        context.drawNewsFeed(imageLocationJson);
    }


    @JavascriptInterface
    public void openLink(String link){
        context.openLink(link);
    }

    
    @JavascriptInterface
    public void uploadImage(){
        context.uploadImage();
    }


    @JavascriptInterface
    public void rateApp(){
        context.rateApp();
    }

    @JavascriptInterface
    public void openFacebookInviterDialog(String inviterDetailsJson){
        // This uses the static MainActivity.mainActivityContext instead of the context field that
        // the other methods use.
        MainActivity.mainActivityContext.showFacebookInviterDialog();
    }


}
