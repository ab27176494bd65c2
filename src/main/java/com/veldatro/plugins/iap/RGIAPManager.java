/*
 * Wraps one Google Play BillingClient per instance and turns its asynchronous answers into calls
 * on a BillingUpdatesListener. Every request goes through executeServiceRequest, which connects on
 * demand, so callers need no separate setup step. SKU queries fill skuDetailsMap, from which
 * getSku hands out the SkuDetails that a purchase flow needs. getSku also records that SKU in
 * productIdOfFlow, and the purchase result, which the client reports through onPurchasesUpdated,
 * is tagged with it. Owned purchases are read synchronously through the static helpers.
 */
package com.veldatro.plugins.iap;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.HashMap;
import java.util.List;

/**
 * Owns the Google Play billing client and hands every answer of it to the BillingUpdatesListener
 */
public class RGIAPManager implements PurchasesUpdatedListener {

    /**
     * Used to build the client and, cast to Activity, to launch purchase flows, so a manager that
     * makes purchases must be built with an Activity.
     */
    private final Context context;
    private final BillingUpdatesListener billingUpdatesListener;
    private final BillingClient billingClient;
    /**
     * Maps each SKU to its details from every query that answered. A later answer for the same SKU
     * replaces the earlier one, and nothing is ever removed.
     */
    private final HashMap<String, SkuDetails> skuDetailsMap = new HashMap<>();
    /**
     * The SKU last asked for through getSku: IAPManagerForUnity looks up the SKU of a purchase
     * flow just before it launches the flow, and BillingFlowParams doesn't tell it.
     */
    private String productIdOfFlow;

    public RGIAPManager(Context context, BillingUpdatesListener billingUpdatesListener) {
        this.context = context;
        this.billingUpdatesListener = billingUpdatesListener;
        // Registering this object as the listener routes every purchase result to
        // onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
    }

    /**
     * Receives the response code of a connection setup that did not end in OK.
     */
    private interface ResponseCodeListener {
        void onResponse(int responseCode);
    }

    /**
     * Runs the request on a connected client, connecting first when it is not; a failed
     * connection reports its response code instead
     */
    private void executeServiceRequest(final Runnable request, final ResponseCodeListener onFailure) {
        if (billingClient.isReady()) {
            request.run();
            return;
        }
        // A request made while a connection is still being set up also calls startConnection,
        // because isReady is still false.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                IAPUtil.printLog("onBillingSetupFinished()->>" + parseBillingResponse(billingResult.getResponseCode()) + ", " + billingResult.getDebugMessage());
                // Only OK runs the request. Any other setup code, e.g. BILLING_UNAVAILABLE, goes
                // to onFailure, so the caller still gets one answer.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    request.run();
                } else {
                    onFailure.onResponse(billingResult.getResponseCode());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A dropped connection is only logged; the next request sees isReady false and
                // reconnects.
                IAPUtil.printLog("onBillingServiceDisconnected()");
            }
        });
    }

    /**
     * Each type is queried separately, so the listener gets up to two onSkuQueryComplete calls,
     * one per non-empty list, in whatever order the answers arrive.
     */
    public void querySKUDetails(List<String> inApp, List<String> subs) {
        querySKUDetails(inApp, BillingClient.SkuType.INAPP);
        querySKUDetails(subs, BillingClient.SkuType.SUBS);
    }

    private void querySKUDetails(List<String> skuList, String skuType) {
        // An empty list sends no query and no callback, so with both lists empty the listener
        // hears nothing.
        if (skuList.isEmpty()) {
            return;
        }
        final SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(skuType).build();
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<SkuDetails> skuDetailsList) {
                        // The list may be null on a failed query; the listener is still called
                        // with the code.
                        if (skuDetailsList != null) {
                            for (SkuDetails skuDetails : skuDetailsList) {
                                skuDetailsMap.put(skuDetails.getSku(), skuDetails);
                            }
                        }
                        billingUpdatesListener.onSkuQueryComplete(skuDetailsList, billingResult.getResponseCode());
                    }
                });
            }
        }, new ResponseCodeListener() {
            @Override
            public void onResponse(int responseCode) {
                // Setup failed, so no details exist, and the listener gets null with the setup
                // code.
                billingUpdatesListener.onSkuQueryComplete(null, responseCode);
            }
        });
    }

    /**
     * Returns null for a SKU that no query has returned yet. productIdOfFlow is updated either
     * way, so this call marks the SKU of the next purchase flow.
     */
    public SkuDetails getSku(String productId) {
        productIdOfFlow = productId;
        return skuDetailsMap.get(productId);
    }

    public void purchaseIAP(final BillingFlowParams params) {
        // Captured now for the setup-failure answer, which may come after another getSku call has
        // changed the field.
        final String productId = productIdOfFlow;
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // A flow that can't start is answered through onPurchasesUpdated by the client.
                billingClient.launchBillingFlow((Activity) context, params);
            }
        }, new ResponseCodeListener() {
            @Override
            public void onResponse(int responseCode) {
                // No flow was launched, so the failure is reported here with the SKU captured at
                // the call.
                billingUpdatesListener.onPurchaseUpdated(null, responseCode, productId);
            }
        });
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        // Uses the field's value at the time the client answers, not at the time the flow started.
        // purchases may be null, as the annotation allows.
        billingUpdatesListener.onPurchaseUpdated(purchases, billingResult.getResponseCode(), productIdOfFlow);
    }

    public void consumeItem(final String productId, final String purchaseToken) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build(), new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String token) {
                        billingUpdatesListener.onConsumeComplete(productId, token, billingResult.getResponseCode());
                    }
                });
            }
        }, new ResponseCodeListener() {
            @Override
            public void onResponse(int responseCode) {
                // Setup failed before consuming, so the caller's own token is echoed with the
                // setup code.
                billingUpdatesListener.onConsumeComplete(productId, purchaseToken, responseCode);
            }
        });
    }

    /**
     * @return the purchase of the SKU among the owned purchases of that type, null when none
     */
    public static Purchase isItemAlreadyOwned(RGIAPManager manager, String sku, String skuType) {
        // A null list from the client makes the whole lookup null, the same as no match.
        List<Purchase> purchases = getAlreadyOwnedItem(manager, skuType);
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                // A purchase may cover several SKUs and matches when any of them is the one asked
                // for; the first such purchase in the client's order wins.
                if (purchase.getSkus().contains(sku)) {
                    return purchase;
                }
            }
        }
        return null;
    }

    /**
     * @return the owned purchases of the type, null when the client can't tell them
     */
    public static List<Purchase> getAlreadyOwnedItem(RGIAPManager manager, String skuType) {
        // Synchronous and made straight on the client, without executeServiceRequest, so it does
        // not connect first.
        Purchase.PurchasesResult result = manager.billingClient.queryPurchases(skuType);
        IAPUtil.printLog("getAlreadyOwnedItem()->>SKUType: " + skuType + ", ResponseCode: " + parseBillingResponse(result.getResponseCode()));
        return result.getPurchasesList();
    }

    /**
     * Turns a response code into its constant's name for log lines. A code outside the list, say
     * 42, gives UNKNOWN_RESPONSE_CODE_42.
     */
    public static String parseBillingResponse(int responseCode) {
        switch (responseCode) {
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                return "SERVICE_TIMEOUT";
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                return "FEATURE_NOT_SUPPORTED";
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                return "SERVICE_DISCONNECTED";
            case BillingClient.BillingResponseCode.OK:
                return "OK";
            case BillingClient.BillingResponseCode.USER_CANCELED:
                return "USER_CANCELED";
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                return "SERVICE_UNAVAILABLE";
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                return "BILLING_UNAVAILABLE";
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                return "ITEM_UNAVAILABLE";
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                return "DEVELOPER_ERROR";
            case BillingClient.BillingResponseCode.ERROR:
                return "ERROR";
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                return "ITEM_ALREADY_OWNED";
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                return "ITEM_NOT_OWNED";
            default:
                return "UNKNOWN_RESPONSE_CODE_" + responseCode;
        }
    }
}
