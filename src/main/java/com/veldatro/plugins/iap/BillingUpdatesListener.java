/*
 * Callbacks through which RGIAPManager hands on billing answers, each with the client's response
 * code. For SKU queries and purchase flows, the list is null when the connection failed before any
 * query ran.
 */
package com.veldatro.plugins.iap;

import androidx.annotation.Nullable;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

/**
 * Answers of the billing client that RGIAPManager hands on
 */
public interface BillingUpdatesListener {

    void onSkuQueryComplete(List<SkuDetails> skuDetailsList, int responseCode);

    void onPurchaseHistoryResponse(List<PurchaseHistoryRecord> purchaseHistoryRecordList, int responseCode);

    void onQueryAlreadyOwnedItemComplete(List<Purchase> purchases, int responseCode);

    /**
     * productIDfailedCase is the SKU last looked up through RGIAPManager.getSku, and it is passed
     * on success as well as on failure.
     */
    void onPurchaseUpdated(@Nullable List<Purchase> purchases, int responseCode, String productIDfailedCase);

    void onConsumeComplete(String productID, String purchaseToken, int responseCode);
}
