/*
 * Connects the host activity to the Play Store in-app billing service to buy, consume and price
 * one-time ("inapp") products, and reports purchase outcomes to the web view. The constructor
 * binds to the service at once. Each time the connection comes up, every owned item is consumed so
 * it can be bought again. A purchase asks the service for a buy intent and launches it for a
 * result under REQUEST_PURCHASE. handlePlayStoreUIResponse then parses the returned purchase JSON,
 * starts consumption on a background thread and tells the web view. getProductDataJson queries
 * product details once and caches a productId-to-price map, and destroy unbinds from the service.
 */
package com.renmeno.worlds;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Shop
{
    // Debug tag, for logging
    private static final String LOG_TAG = "SM-BILLING";

    // Context
    private MainActivity context;

    // Google Play IAB service
    private IInAppBillingService billingService;
    private IabHelper billingHelper;
    private ServiceConnection billingServiceConnection;
    /**
     * Cached productId-to-price JSON, filled by the first successful details query and returned by
     * every later call; nothing in this class clears it.
     */
    private String productDataJson;

    // Constructor
    public Shop(MainActivity context)
    {
        this.context = context;
        // Binding is asynchronous, so billingService stays null until onServiceConnected runs.
        setupBillingService();
    }


    private void setupBillingService(){
        // Setup in-app billing service
        billingServiceConnection = new ServiceConnection() {

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Android calls this when the service process goes away; with BIND_AUTO_CREATE the
                // binding stays registered and onServiceConnected runs again after a restart.
                billingService = null;
            }
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                billingService = IInAppBillingService.Stub.asInterface(service);
                // Running the consume pass on every connection clears items left owned, for
                // example when an earlier consume never finished, so the same product can be
                // purchased again.
                consumeInAppOwnedItems();
            }
        };

        // Bind to the in-app billing service
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // setPackage makes the intent explicit and limits it to the Play Store app; newer Android
        // releases refuse to bind with implicit service intents.
        intent.setPackage("com.android.vending");
        context.bindService(intent, billingServiceConnection, Context.BIND_AUTO_CREATE);
    }


    /// ---------------------------------------------------
    /// Shop-related methods
    /// ---------------------------------------------------

    // Purchase product
    public void purchaseInAppProduct(String productID, String payload) {

        // A null or empty payload becomes "{}", so the billing call and the failure callbacks
        // always get a JSON object string.
        if (payload == null || payload.equals("")) {
            payload = "{}";
        }

        Log.d(LOG_TAG, "purchaseInAppProduct(), productID: " + productID + ", payload: " + payload);

        try {
            // Billing API version 3 with type "inapp"; this only builds the Play purchase screen
            // and charges nothing.
            Bundle buyIntentBundle = billingService.getBuyIntent(3, context.getPackageName(), productID, "inapp", payload);
            // Any non-zero response code ends here: the screen is not launched and
            // tellWebviewAboutProductPurchase is not called.
            if (buyIntentBundle.getInt("RESPONSE_CODE") == 0) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // The outcome comes back to the activity with request code REQUEST_PURCHASE; the
                // trailing zeros are the fill-in flag mask, flag values and extra flags.
                context.startIntentSenderForResult(pendingIntent.getIntentSender(), MainActivity.REQUEST_PURCHASE, new Intent(), 0, 0, 0);
            }
        } catch (RemoteException e) {
            Log.d(LOG_TAG, "purchaseInAppProduct(), RemoteException caught: " + e.getMessage());
            // On failure, "0" stands in for both order ID and purchase token, so the web side gets
            // the same argument layout as on success.
            context.tellWebviewAboutProductPurchase(false, productID, "0", "0", payload);
        } catch (IntentSender.SendIntentException e) {
            Log.d(LOG_TAG, "purchaseInAppProduct(), SendIntentException caught: " + e.getMessage());
            context.tellWebviewAboutProductPurchase(false, productID, "0", "0", payload);
        } catch (Exception e) {
            Log.d(LOG_TAG, "purchaseInAppProduct(), Exception caught: " + e.getMessage());
            context.tellWebviewAboutProductPurchase(false, productID, "0", "0", payload);
        }
    }


    public void consumeInAppOwnedItems()
    {

        // Consume any owned in-app items so that they can be purchased again.

        try {
            Bundle ownedItems = billingService.getPurchases(3, context.getPackageName(), "inapp", null);

            int response = ownedItems.getInt("RESPONSE_CODE");
            Log.d(LOG_TAG, "Response code: " + response);

            if (response == 0) {
                // Each entry is a purchase JSON string, and only its purchaseToken is needed to
                // consume it.
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                // Iterate through the purchases and consume them
                for (String thisResponse : purchaseDataList) {
                    JSONObject purchaseObject = new JSONObject(thisResponse);
                    String purchaseToken = purchaseObject.getString("purchaseToken");

                    Log.d(LOG_TAG, "consumeInAppOwnedItems() purchase object JSON: " + purchaseObject.toString());
                    Log.d(LOG_TAG, "consumeInAppOwnedItems() purchase token from JSON: " + purchaseToken);
                    // This returns immediately because each token is consumed on its own new
                    // thread, so consumes can overlap and the loop does not wait for them.
                    consumeInAppProduct(purchaseToken);

                }
            }

        } catch (RemoteException e) {
            Log.d(LOG_TAG, "RemoteException caught: " + e.getMessage());
        } catch (JSONException e) {
            // A malformed entry or one without purchaseToken ends the loop, so later entries stay
            // owned until the next connection runs this again.
            Log.d(LOG_TAG, "JSONException caught: " + e.getMessage());
        } catch (Exception e) {
            Log.d(LOG_TAG, "Exception caught: " + e.getMessage());
        }
    }


    public void consumeInAppProduct(final String purchaseToken) {

        Log.d(LOG_TAG, "consumeInAppProduct(), purchaseToken: " + purchaseToken);

        // Thread will be used since we're not supposed to call billingService from the UI thread
        Runnable r = new Runnable() {
            public void run() {
                try {
                    // A status of 0 means the item was consumed; any other status is only logged
                    // and is not retried.
                    int status = billingService.consumePurchase(3, context.getPackageName(), purchaseToken);
                    Log.d(LOG_TAG, "Response code in consumeInAppProduct: " + status);
                } catch (RemoteException e) {
                    Log.d(LOG_TAG, "RemoteException when trying to consume a purchase: " + e.getMessage());
                }
            }
        };
        new Thread(r).start();
    }


    public void handlePlayStoreUIResponse(int resultCode, Intent data) {

        // INAPP_PURCHASE_DATA holds the purchase JSON returned by the Play purchase screen.
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        Log.d(LOG_TAG, "onActivityResult(), resultCode: " + resultCode);

        // A cancelled or failed purchase is only logged, and the web view is not told about it.
        if (resultCode == Activity.RESULT_OK) {
            try {
                JSONObject purchase = new JSONObject(purchaseData);
                String productID = purchase.getString("productId");
                String purchaseToken = purchase.getString("purchaseToken");
                // getString throws if developerPayload is absent, which skips both the consume and
                // the web view notification.
                String developerPayload = purchase.getString("developerPayload");
                String orderID = purchase.getString("orderId");
                Log.d(LOG_TAG, "onActivityResult(), You purchased: " + productID + ", purchaseToken: " + purchaseToken + ", order ID: " + orderID);

                // Consume the purchase and tell the WebView about it
                consumeInAppProduct(purchaseToken);
                // The consume started above runs in the background, so this notification does not
                // wait for it to finish.
                context.tellWebviewAboutProductPurchase(true, productID, orderID, purchaseToken, developerPayload);

            } catch (JSONException e) {
                Log.d(LOG_TAG, "onActivityResult(), JSON exception: " + e.getMessage());
                e.printStackTrace();
            }
        } else {
            Log.d(LOG_TAG, "onActivityResult(), failed to make the purchase, result code was not OK");
        }
    }



    public void destroy() {
        if (billingServiceConnection != null) {
            context.unbindService(billingServiceConnection);
        }
        if (billingHelper != null) {
            billingHelper.dispose();
        }
        billingHelper = null;
    }


    public String getProductDataJson(JSONArray productIDArray){

        String responseJSON = null;

        // Check if we've already queried for the product data
        if (productDataJson != null && productDataJson.length() > 0){
            return productDataJson;
        }


        try {
            // Construct the query object
            ArrayList<String> skuList = new ArrayList<String> ();
            // A non-string entry makes getString throw, and the general catch below then makes the
            // method return null.
            for (int i=0; i<productIDArray.length(); i++){
                skuList.add(productIDArray.getString(i));
            }
            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList("ITEM_ID_LIST", skuList);


            // Query for the products that the user wants
            Bundle skuDetails = billingService.getSkuDetails(3, context.getPackageName(), "inapp", querySkus);
            int queryResponse = skuDetails.getInt("RESPONSE_CODE");
            // For example, DETAILS_LIST entries with productId "coins_100" and price "$0.99" give
            // {"coins_100":"$0.99"}; a repeated productId overwrites the earlier price.
            if (queryResponse == 0){
                ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

                JSONObject retObject = new JSONObject();

                for (String thisResponse : responseList) {
                    JSONObject thisObject = new JSONObject(thisResponse);

                    String productID = thisObject.getString("productId");
                    String productPrice = thisObject.getString("price");

                    // We only care about the product ID and the price
                    retObject.put(productID, productPrice);
                }
                responseJSON = retObject.toString();

                // Save it so we don't need to refetch
                productDataJson = responseJSON;
            }
        } catch (Exception e) {
            Log.d(LOG_TAG, "getProductData(), Exception caught: " + e.getMessage());
        }
        return responseJSON;
    }


}
