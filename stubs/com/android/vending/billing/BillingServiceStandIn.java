// Stand-in for the Play store's in-app billing service, in the app's process. It answers unpaid
// (billing unavailable) unless a test's own call pays (setPaid) or gives it products with prices.
// Paid, a buy is owned at once, until it is consumed.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class BillingServiceStandIn extends IInAppBillingService.Stub {

    private final Context context;
    private final Map<String, String> prices = new HashMap<String, String>();
    // Purchase data by purchase token
    private final Map<String, String> ownedPurchases = new ConcurrentHashMap<String, String>();
    private boolean paid;

    public BillingServiceStandIn(Context context) {
        this.context = context;
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public void addProduct(String productId, String price) {
        prices.put(productId, price);
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String productId : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (prices.containsKey(productId)) {
                details.add(new JSONObject(Map.of("productId", productId, "price", prices.get(productId))).toString());
            }
        }
        return response(0, "DETAILS_LIST", details);
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!paid) {
            return response(3, null, null); // billing unavailable
        }
        String purchaseToken = UUID.randomUUID().toString();
        String purchaseData = new JSONObject(Map.of("orderId", "GPA." + UUID.randomUUID(), "productId", sku,
                "purchaseToken", purchaseToken, "developerPayload", developerPayload)).toString();
        ownedPurchases.put(purchaseToken, purchaseData);
        // The store's purchase screen gives the purchase data back as its result
        Intent result = new Intent("com.android.vending.billing.PURCHASE").putExtra("INAPP_PURCHASE_DATA", purchaseData);
        Bundle response = response(0, null, null);
        response.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, result,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return response;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        return response(0, "INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(ownedPurchases.values()));
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return ownedPurchases.remove(purchaseToken) != null ? 0 : 8; // 8: item not owned
    }

    private static Bundle response(int responseCode, String listKey, ArrayList<String> list) {
        Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", responseCode);
        if (listKey != null) {
            response.putStringArrayList(listKey, list);
        }
        return response;
    }
}
