/*
 * Covers start-up, the rate dialog and purchasing. The billing service object is bound through a
 * Robolectric mapping that startWithBilling installs before start; tests that skip it run with no
 * billing service. Rate dialog state is checked in the "RateThisApp" preferences through the
 * rta_install_date, rta_launch_times and rta_opt_out keys.
 */
package com.renmeno.worlds;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;

import com.android.vending.billing.BillingServiceStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class StartAndShopTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences ratePrefs = app.getSharedPreferences("RateThisApp", 0);
    /**
     * Answers as unavailable until a test calls setPaid(true) or adds products.
     */
    private final BillingServiceStandIn billing = new BillingServiceStandIn(app);

    private void startWithBilling() {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // The mapping must exist before start, so the new activity's bind request finds this
        // service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "Billing"), billing);
        start(null);
    }

    // Waits for the consuming threads, then counts what is still owned
    private int owned() throws Exception {
        // Starting at 1 makes the loop query at least once. It polls up to 100 times, 50 ms apart,
        // and stops early at zero, so a nonzero result means items were still owned after about
        // five seconds.
        int owned = 1;
        for (int i = 0; i < 100 && owned > 0; i++) {
            Thread.sleep(50);
            owned = billing.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").size();
        }
        return owned;
    }

    @Test
    public void startLoadsTheWebAppWithTheBridgeAndCountsLaunches() {
        assertEquals("http://localhost:8080/", shadowOf(activity.webView).getLastLoadedUrl());
        assertNotNull(bridge);
        start(null);
        // The second start must raise the launch count to 2.
        assertEquals(2, ratePrefs.getInt("rta_launch_times", 0));
    }

    @Test
    public void rateDialogShowsAtStartOnlyWhenDueAndNotOptedOut() {
        assertNull(ShadowDialog.getLatestDialog());
        // An install date 49 hours back makes the dialog due at the next start; opting out must
        // suppress it again.
        ratePrefs.edit().putLong("rta_install_date", System.currentTimeMillis() - 49L * 3600 * 1000).commit();
        start(null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.reset();
        ratePrefs.edit().putBoolean("rta_opt_out", true).commit();
        start(null);
        assertNull(ShadowDialog.getLatestDialog());
    }

    private void clickInRateDialog(int buttonId) {
        bridge.rateApp();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Each button must close the dialog.
        dialog.findViewById(buttonId).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void rateDialogButtons() {
        ratePrefs.edit().putLong("rta_install_date", 5).commit();
        // Remind later resets the launch count to 1 and moves the install date forward; no thanks
        // opts out.
        clickInRateDialog(R.id.remindLaterButton2);
        assertEquals(1, ratePrefs.getInt("rta_launch_times", 0));
        assertTrue(ratePrefs.getLong("rta_install_date", 0) > 5);

        clickInRateDialog(R.id.noThanksButton2);
        assertTrue(ratePrefs.getBoolean("rta_opt_out", false));

        // After clearing, rate now must open the store page and also opt out.
        ratePrefs.edit().clear().commit();
        clickInRateDialog(R.id.rateNowButton2);
        assertEquals("https://play.google.com/store/apps/details?id=com.renmeno.worlds",
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(ratePrefs.getBoolean("rta_opt_out", false));
    }

    @Test
    public void purchaseStartsTheBuyIntentConsumesItAndTellsThePage() throws Exception {
        billing.setPaid(true);
        startWithBilling();
        bridge.purchaseInAppProductV6("gems", "");
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        // 1001 is MainActivity.REQUEST_PURCHASE. Sending the request records the purchase screen's
        // result intent, which is then fed back as the activity result.
        assertEquals(1001, request.requestCode);
        request.send();
        Intent result = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_OK, result);
        JSONObject purchase = new JSONObject(result.getStringExtra("INAPP_PURCHASE_DATA"));
        // The order ID and token must come from the purchase data, and the empty payload is
        // reported as "{}".
        assertEquals("productPurchaseResult(true, \"gems\", \"" + purchase.getString("orderId") + "\", \""
                + purchase.getString("purchaseToken") + "\", \"{}\");", lastJavascript());
        assertEquals(0, owned());
    }

    @Test
    public void purchaseWithoutBillingServiceTellsThePageItFailed() {
        bridge.purchaseInAppProductV6("gems", "{\"user\":1}");
        // With no service bound, the page gets false with "0" IDs and the payload back, escaped
        // inside the quotes.
        assertEquals("productPurchaseResult(false, \"gems\", \"0\", \"0\", \"{\\\"user\\\":1}\");", lastJavascript());
    }

    @Test
    public void ownedItemsAreConsumedWhenBillingConnects() throws Exception {
        billing.setPaid(true);
        // The item is owned before start, so connecting alone must consume it.
        billing.getBuyIntent(3, "com.renmeno.worlds", "gems", "inapp", "{}");
        startWithBilling();
        assertEquals(0, owned());
    }

    @Test
    public void pricesComeFromBillingThenFromMemory() throws Exception {
        billing.addProduct("gems", "$1.99");
        billing.addProduct("coins", "$0.99");
        startWithBilling();
        JSONArray ids = new JSONArray("[\"gems\", \"coins\", \"unknown\"]");
        String prices = activity.shop.getProductDataJson(ids);
        // Unknown IDs are left out. The later price change must not show up, because the second
        // call answers from the remembered prices.
        assertEquals("{\"gems\":\"$1.99\",\"coins\":\"$0.99\"}", prices);
        billing.addProduct("coins", "$5.00");
        assertEquals(prices, activity.shop.getProductDataJson(ids));
    }

    @Test
    public void textsAreStoredDefaultsOrNull() {
        assertEquals("Search", TranslatableTexts.getText(TranslatableTexts.KEY_SEARCH));
        // The default text must already be in preferences, and a stored value must change what
        // getText returns.
        assertEquals("Search", activity.getKeyValue(TranslatableTexts.KEY_SEARCH));
        activity.saveKeyValuePair(TranslatableTexts.KEY_SEARCH, "Find");
        assertEquals("Find", TranslatableTexts.getText(TranslatableTexts.KEY_SEARCH));
        assertNull(TranslatableTexts.getText("no-such-key"));
    }
}
