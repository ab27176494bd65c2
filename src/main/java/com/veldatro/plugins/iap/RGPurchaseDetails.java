/*
 * Copies one Purchase into fields that Gson turns into the JSON sent to Unity; the JSON keys are
 * the field names.
 */
package com.veldatro.plugins.iap;

import com.android.billingclient.api.Purchase;
import com.google.gson.Gson;

/**
 * The purchase details that Unity gets as JSON
 */
public class RGPurchaseDetails {

    private String productId;
    private String orderId;
    private long purchaseTime;
    private int purchaseState;
    public String purchaseToken;
    public boolean isPurchased;

    /**
     * The other fields keep Java defaults: null, 0 and false.
     */
    RGPurchaseDetails(String productId) {
        this.productId = productId;
    }

    RGPurchaseDetails(Purchase purchase) {
        // Only the first SKU is kept, and a purchase without SKUs gets an empty productId.
        this(purchase.getSkus().isEmpty() ? "" : purchase.getSkus().get(0));
        purchaseToken = purchase.getPurchaseToken();
        orderId = purchase.getOrderId();
        purchaseTime = purchase.getPurchaseTime();
        purchaseState = purchase.getPurchaseState();
        // True only for PURCHASED, so a pending purchase reports false.
        isPurchased = purchaseState == Purchase.PurchaseState.PURCHASED;
    }

    String toJsonString() {
        return new Gson().toJson(this);
    }
}
