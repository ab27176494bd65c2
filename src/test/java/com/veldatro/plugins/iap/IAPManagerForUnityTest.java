/*
 * Checks the Unity billing bridge IAPManagerForUnity against the results it sends to the
 * RGBillingClient GameObject. Without a connected client, every call must come back unpaid. In the
 * other tests, PlayClient is swapped by reflection into the billingClient field of the bridge's
 * RGIAPManager. The test then answers the listeners the manager handed over, calling them by hand
 * as Play would. The bridge keeps a static instance and a static map of SKU details, so setUp
 * clears both and no test sees an earlier test's state.
 */
package com.veldatro.plugins.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.veldatro.plugins.UnityMessages;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class IAPManagerForUnityTest {

    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.setupActivity(Activity.class);
        // Each test starts the bridge afresh on its own activity.
        field(IAPManagerForUnity.class, "instance").set(null, null);
        ((Map<?, ?>) field(IAPManagerForUnity.class, "skuDetailsMap").get(null)).clear();
    }

    /**
     * Opens a declared field, private or not, for reading and writing by reflection.
     */
    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static JSONObject last(String methodName) throws Exception {
        // Each answer to Unity is a JSON object, and only the latest one for the method is
        // checked.
        return new JSONObject(UnityMessages.last("RGBillingClient", methodName));
    }

    private static BillingResult result(int responseCode) {
        // Builds a result that carries only a response code. In the assertions below, 0 reads back
        // as OK, 1 as USER_CANCELED and 3 as BILLING_UNAVAILABLE.
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    @Test
    public void withoutPlayEveryAnswerIsUnpaid() throws Exception {
        // No billing client connects under Robolectric, so the query is answered at once with code
        // 3 and an empty list.
        IAPManagerForUnity.querySkuDetails(activity, "{\"gold\":\"inapp\"}");
        JSONObject skus = last("OnQuerySKUDetailsNativeCompleteListener");
        assertEquals("3", skus.getString("responseCode"));
        assertEquals("BILLING_UNAVAILABLE", skus.getString("responseMessage"));
        assertEquals("[]", skus.getString("skuDetails"));

        IAPManagerForUnity.consumeProduct(activity, "gold", "token-gold");
        JSONObject consume = last("OnConsumeCompleteNativeListener");
        assertEquals("3", consume.getString("responseCode"));
        assertEquals("false", consume.getString("isConsumed"));

        assertFalse(new JSONObject(IAPManagerForUnity.isItemAlreadyPurchased(activity, "gold", "inapp")).getBoolean("isPurchased"));
        // With nothing owned, the answer is an empty string rather than an empty JSON array, and
        // the same text is also sent to Unity.
        assertEquals("", IAPManagerForUnity.getAlreadyPurchasedItems(activity, "inapp"));
        assertEquals("", UnityMessages.last("RGBillingClient", "OnQueryAlreadyPurchasedItemNativeListener"));
    }

    @Test
    public void aPurchaseWhoseConnectionFailsReportsItsProductUnpaid() throws Exception {
        // Reaches the private RGIAPManager behind the bridge and keeps its own client, to put it
        // back after the SKU query.
        RGIAPManager manager = (RGIAPManager) field(IAPManagerForUnity.class, "iapManager").get(IAPManagerForUnity.getInstance(activity));
        Object client = field(RGIAPManager.class, "billingClient").get(manager);
        PlayClient play = new PlayClient();
        field(RGIAPManager.class, "billingClient").set(manager, play);
        IAPManagerForUnity.querySkuDetails(activity, "{\"gold\":\"inapp\"}");
        // Answering the query fills the bridge's cached SKU details with gold before the original
        // client is restored. The purchase below therefore has details to report even though it
        // cannot connect.
        play.skuListener.onSkuDetailsResponse(result(0), Arrays.asList(sku("gold", "inapp")));
        field(RGIAPManager.class, "billingClient").set(manager, client);

        IAPManagerForUnity.purchaseItem(activity, "gold", "inapp");
        // The unconnected client reports code 3, yet the product being bought is still named in
        // purchaseList and marked unpaid.
        JSONObject purchase = last("OnPurchaseCompleteNativeListener");
        assertEquals("3", purchase.getString("responseCode"));
        JSONObject details = new JSONArray(purchase.getString("purchaseList")).getJSONObject(0);
        assertEquals("gold", details.getString("productId"));
        assertFalse(details.getBoolean("isPurchased"));
    }

    @Test
    public void playsAnswersReachUnity() throws Exception {
        RGIAPManager manager = (RGIAPManager) field(IAPManagerForUnity.class, "iapManager").get(IAPManagerForUnity.getInstance(activity));
        PlayClient play = new PlayClient();
        field(RGIAPManager.class, "billingClient").set(manager, play);

        // The type is accepted in any case: SUBS counts as subs, and both SKUs come back below.
        IAPManagerForUnity.querySkuDetails(activity, "{\"vip\":\"subs\",\"vip_plus\":\"SUBS\"}");
        play.skuListener.onSkuDetailsResponse(result(0), Arrays.asList(sku("vip", "subs"), sku("vip_plus", "subs")));
        JSONObject skus = last("OnQuerySKUDetailsNativeCompleteListener");
        assertEquals("OK", skus.getString("responseMessage"));
        JSONArray skuDetails = new JSONArray(skus.getString("skuDetails"));
        assertEquals(2, skuDetails.length());
        assertEquals("$1.99", skuDetails.getJSONObject(0).getString("price"));

        IAPManagerForUnity.purchaseItem(activity, "vip", "subs");
        assertNotNull(play.launched);
        // A cancel carries no purchases, yet the report names vip, the product whose flow was
        // launched last.
        manager.onPurchasesUpdated(result(1), null);
        JSONObject cancelled = last("OnPurchaseCompleteNativeListener");
        assertEquals("1", cancelled.getString("responseCode"));
        assertEquals("USER_CANCELED", cancelled.getString("responseMessage"));
        assertEquals("vip", new JSONArray(cancelled.getString("purchaseList")).getJSONObject(0).getString("productId"));
        // A raw purchaseState of 0 is a completed purchase, so vip is reported paid along with its
        // token.
        manager.onPurchasesUpdated(result(0), Arrays.asList(purchase("vip", 0)));
        JSONObject bought = new JSONArray(last("OnPurchaseCompleteNativeListener").getString("purchaseList")).getJSONObject(0);
        assertTrue(bought.getBoolean("isPurchased"));
        assertEquals("token-vip", bought.getString("purchaseToken"));

        // Only an owned subscription is upgraded.
        play.launched = null;
        // With nothing owned, no flow is launched, which the still-null launched field shows.
        IAPManagerForUnity.upgradeOrDowngradeSubscription(activity, "vip_plus", "vip", "immediate_with_time_proration");
        assertNull(play.launched);
        // Owning vip is what lets the same upgrade call launch a flow.
        play.owned.add(purchase("vip", 0));
        play.owned.add(purchase("gold", 4));
        IAPManagerForUnity.upgradeOrDowngradeSubscription(activity, "vip_plus", "vip", "immediate_with_time_proration");
        assertNotNull(play.launched);
        assertTrue(new JSONObject(IAPManagerForUnity.isItemAlreadyPurchased(activity, "vip", "subs")).getBoolean("isPurchased"));
        // A pending purchase is owned but not paid.
        assertFalse(new JSONObject(IAPManagerForUnity.isItemAlreadyPurchased(activity, "gold", "inapp")).getBoolean("isPurchased"));
        // PlayClient.queryPurchases ignores the type it is asked for, so both owned purchases
        // count for subs, the pending gold included: 2.
        assertEquals(2, new JSONArray(IAPManagerForUnity.getAlreadyPurchasedItems(activity, "subs")).length());

        IAPManagerForUnity.consumeProduct(activity, "vip", "token-vip");
        // The consume answer carries only the token. The report still names vip, the product given
        // to consumeProduct with that token.
        play.consumeListener.onConsumeResponse(result(0), "token-vip");
        JSONObject consumed = last("OnConsumeCompleteNativeListener");
        assertEquals("true", consumed.getString("isConsumed"));
        assertEquals("vip", new JSONObject(consumed.getString("purchaseDetails")).getString("productId"));
    }

    private static SkuDetails sku(String id, String type) throws Exception {
        // Builds details with a fixed $1.99 price, where 1990000 micros is 1.99 × 1,000,000. The
        // id doubles as title and description.
        return new SkuDetails("{\"productId\":\"" + id + "\",\"type\":\"" + type + "\",\"price\":\"$1.99\",\"price_amount_micros\":1990000,"
                + "\"price_currency_code\":\"USD\",\"title\":\"" + id + "\",\"description\":\"" + id + "\"}");
    }

    private static Purchase purchase(String id, int purchaseState) throws Exception {
        // The purchase token is token- followed by the id, which the purchase and consume checks
        // match against. The signature is a fixed text that these tests never check.
        return new Purchase("{\"orderId\":\"GPA." + id + "\",\"productId\":\"" + id + "\",\"purchaseTime\":1,\"purchaseState\":"
                + purchaseState + ",\"purchaseToken\":\"token-" + id + "\"}", "signature");
    }

    /**
     * A connected client that keeps the listeners that the manager gives it, for the test to
     * answer as Play would
     */
    private static class PlayClient extends BillingClient {
        /**
         * Set by the last querySkuDetailsAsync call. The test calls it to deliver the query's
         * answer.
         */
        SkuDetailsResponseListener skuListener;
        /**
         * Set by the last consumeAsync call, for the test to deliver the consume answer.
         */
        ConsumeResponseListener consumeListener;
        /**
         * Holds the params of the last launched flow. Null means no flow was launched since the
         * test last cleared it.
         */
        BillingFlowParams launched;
        /**
         * Purchases that queryPurchases reports as owned, filled in by the test.
         */
        final List<Purchase> owned = new ArrayList<>();

        @Override
        public boolean isReady() {
            // Together with CONNECTED below, this makes the manager treat the client as connected
            // even though startConnection never answers.
            return true;
        }

        @Override
        public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
            skuListener = listener;
        }

        @Override
        public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
            consumeListener = listener;
        }

        @Override
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            launched = params;
            // Returns OK without showing any UI. The outcome arrives only through
            // onPurchasesUpdated, which the test calls.
            return result(0);
        }

        @Override
        public Purchase.PurchasesResult queryPurchases(String skuType) {
            // Answers synchronously with OK for any type.
            return new Purchase.PurchasesResult(result(0), owned);
        }

        @Override
        public int getConnectionState() {
            return ConnectionState.CONNECTED;
        }

        @Override
        public BillingResult isFeatureSupported(String feature) {
            // Every feature reads as supported.
            return result(0);
        }

        /**
         * Acknowledgements never get an answer.
         */
        @Override
        public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        }

        @Override
        public void endConnection() {
        }

        @Override
        public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params, PriceChangeConfirmationListener listener) {
        }

        @Override
        public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
        }

        @Override
        public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        }

        /**
         * Never calls back, so no connection result ever reaches the manager.
         */
        @Override
        public void startConnection(BillingClientStateListener listener) {
        }
    }
}
