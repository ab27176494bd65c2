/*
 * Bridges Unity calls to Google Play Billing and sends the results back to Unity as JSON strings.
 * Unity calls the static entry points, which reach one shared RGIAPManager through the lazily
 * created singleton. This class is also the BillingUpdatesListener handed to that manager, so
 * billing results come back through the instance callbacks. Those callbacks serialize the data
 * with Gson and pass it to UnityController.sendMessageToUnity, addressed to one game object and
 * one method name per result kind. SKU details gathered by the callbacks are kept in a static map
 * that outlives each single query.
 */
package com.veldatro.plugins.iap;

import android.content.Context;

import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.SkuDetails;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.veldatro.plugins.utilities.UnityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class IAPManagerForUnity implements BillingUpdatesListener {

    /**
     * Keyed by SKU id and only ever written with put, so it is never cleared here: a repeated id
     * replaces the older entry, and every SKU reply carries all SKUs seen so far.
     */
    private static HashMap<String, RGSkuDetails> skuDetailsMap = new HashMap<>();
    private RGIAPManager iapManager;
    private static IAPManagerForUnity instance;
    /**
     * Name of the Unity game object that receives every message; the constants below name the
     * methods on it that handle each result kind.
     */
    private static final String GAME_OBJECT_NAME = "RGBillingClient";
    private static final String FUNCTION_NAME_PURCHASE_COMPLETE = "OnPurchaseCompleteNativeListener";
    private static final String FUNCTION_NAME_CONSUME_COMPLETE = "OnConsumeCompleteNativeListener";
    private static final String FUNCTION_NAME_SKU_QUERY_COMPLETE = "OnQuerySKUDetailsNativeCompleteListener";
    private static final String FUNCTION_NAME_ALREADY_PURCHASE_QUERY_COMPLETE = "OnQueryAlreadyPurchasedItemNativeListener";
    private static final String FUNCTION_NAME_RESTORE_COMPLETE_NATIVE_LISTENER = "OnRestoreCompleteNativeListener";

    /**
     * Lazy singleton. The context is used only on the first call, to build the RGIAPManager with
     * this instance as its listener. Later calls return the same instance and ignore the context
     * they pass.
     */
    public static IAPManagerForUnity getInstance(Context context) {
        if (instance == null) {
            instance = new IAPManagerForUnity();
            instance.iapManager = new RGIAPManager(context, instance);

        }
        return instance;
    }

    /**
     * Expects a JSON object mapping SKU id to SKU type. A type equal to "subs" in any case goes to
     * the subscription list, and any other type goes to the in-app list. For example,
     * {"gold":"inapp","vip":"SUBS"} gives inApp=[gold] and subs=[vip].
     */
    public static void querySkuDetails(Context context,String skuData) {
        IAPUtil.printLog("querySkuDetailsSubscriptions()->>"+"Received Json: " + skuData);
        Gson gson = new Gson();
        HashMap<String, String> skuMap = gson.fromJson(skuData, new TypeToken<HashMap<String, String>>() {
        }.getType());

        List<String> subs=new ArrayList<>();
        List<String> inApp=new ArrayList<>();
        for (String s : skuMap.keySet()) {
            String skuType = skuMap.get(s);
            if(skuType.equalsIgnoreCase("subs")){
                subs.add(s);
            }else{
                inApp.add(s);
            }
        }
        IAPManagerForUnity.getInstance(context).iapManager.querySKUDetails(inApp,subs);
    }

    /**
     * Launches a subscription switch only when details exist for both ids and the old SKU is
     * currently owned. The owned purchase's token tells Billing which subscription to replace.
     * Otherwise it only logs, and nothing is sent to Unity.
     */
    public static void upgradeOrDowngradeSubscription(Context context,String newSKUID, String oldSKUID, String prorationMode) {

        IAPUtil.printLog("upgradeOrDowngradeSubscription()->>New: " + newSKUID + ", Old: " + oldSKUID + ", Proration: " + prorationMode);

        SkuDetails oldSkuDetails = IAPManagerForUnity.getInstance(context).iapManager.getSku(oldSKUID);
        SkuDetails newSkuDetails = IAPManagerForUnity.getInstance(context).iapManager.getSku(newSKUID);
        if(newSkuDetails==null){
            IAPUtil.printLog("upgradeOrDowngradeSubscription->>SKUDetails not found  "+ newSKUID);
        }
        if (oldSkuDetails != null&&newSkuDetails!=null) {

            // Looks the old purchase up under the old SKU's own type, taken from its details.
            Purchase alreadyPurchaseItem = RGIAPManager.isItemAlreadyOwned(IAPManagerForUnity.getInstance(context).iapManager, oldSKUID, oldSkuDetails.getType());
            if (alreadyPurchaseItem != null) {
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(newSkuDetails)
                        .setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                .setOldSkuPurchaseToken(alreadyPurchaseItem.getPurchaseToken())
                                .setReplaceSkusProrationMode(getProrationMode(prorationMode))
                                .build())
                        .build();
                IAPManagerForUnity.getInstance(context).iapManager.purchaseIAP(billingFlowParams);
            } else {
                IAPUtil.printLog("upgradeOrDowngradeSubscription->>product is not purchased before " + oldSKUID);
            }

        } else {
            IAPUtil.printLog("upgradeOrDowngradeSubscription->>skudetails not found for "+ oldSKUID);
        }
    }

    /**
     * skuTypeInapp is only logged; the flow is built from the stored SkuDetails alone. If no
     * details are known for the id, no flow starts and Unity gets no reply.
     */
    public static void purchaseItem(Context context,String productID, String skuTypeInapp) {
        IAPUtil.printLog("purchaseItem()->>" + "Received Data: ProductId" + productID + ", SKUType: " + skuTypeInapp);
        SkuDetails skuDetail = IAPManagerForUnity.getInstance(context).iapManager.getSku(productID);
        if (skuDetail != null) {
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetail)
                    .build();
            IAPManagerForUnity.getInstance(context).iapManager.purchaseIAP(billingFlowParams);
        }
    }

    /**
     * Matches case-insensitively and falls back to DEFERRED for any unknown string. For example,
     * "immediate_without_proration" maps to IMMEDIATE_WITHOUT_PRORATION, while "later" maps to
     * DEFERRED.
     */
    private static int getProrationMode(String prorationMode) {
        switch (prorationMode.toUpperCase()) {
            case "DEFERRED":
                return BillingFlowParams.ProrationMode.DEFERRED;
            case "IMMEDIATE_WITH_TIME_PRORATION":
                return BillingFlowParams.ProrationMode.IMMEDIATE_WITH_TIME_PRORATION;
            case "IMMEDIATE_AND_CHARGE_PRORATED_PRICE":
                return BillingFlowParams.ProrationMode.IMMEDIATE_AND_CHARGE_PRORATED_PRICE;
            case "IMMEDIATE_WITHOUT_PRORATION":
                return BillingFlowParams.ProrationMode.IMMEDIATE_WITHOUT_PRORATION;
            default:
                return BillingFlowParams.ProrationMode.DEFERRED;

        }
    }

    /**
     * Merges the new details into skuDetailsMap and then serializes the whole map. A failed or
     * empty query still sends the details stored earlier, together with the new response code.
     */
    @Override
    public void onSkuQueryComplete(List<SkuDetails> skuDetailsList, int responseCode){
        IAPUtil.printLog("onSkuQueryComplete()->>"+"Item Count=" + ((skuDetailsList != null) ? skuDetailsList.size() : "Null") + ", ResponseCode: " + RGIAPManager.parseBillingResponse(responseCode));
        if (skuDetailsList != null) {
            for (SkuDetails skudetails : skuDetailsList) {
                skuDetailsMap.put(skudetails.getSku(), new RGSkuDetails(skudetails));
            }
        }
        Gson gson = new Gson();
        // The SKU list is embedded as a JSON string value inside the outer map, so Unity must
        // parse the skuDetails field a second time.
        String data = gson.toJson(skuDetailsMap.values(), new TypeToken<List<RGSkuDetails>>() {
        }.getType());
        HashMap<String, String> map = new HashMap<>();
        map.put("responseCode", String.valueOf(responseCode));
        map.put("responseMessage", RGIAPManager.parseBillingResponse(responseCode));
        map.put("skuDetails", data);

        String dataSendToUnity = gson.toJson(map, new TypeToken<HashMap<String, String>>() {
        }.getType());
        IAPUtil.printLog("onSkuQueryComplete()->>DataSendToUnity: " + dataSendToUnity);
        UnityController.sendMessageToUnity(GAME_OBJECT_NAME, FUNCTION_NAME_SKU_QUERY_COMPLETE, dataSendToUnity);
    }

    @Override
    public void onPurchaseHistoryResponse(List<PurchaseHistoryRecord> purchaseHistoryRecordList, int responseCode) {
        // purchase history is not used, left blank
    }

    @Override
    public void onQueryAlreadyOwnedItemComplete(List<Purchase> purchases, int responseCode){
        // already owned items query result is not used, left blank
    }

    @Override
    public void onPurchaseUpdated(@Nullable List<Purchase> purchases, int responseCode, String productIDfailedCase) {
        onPurchaseCompleteResponse(purchases, responseCode, productIDfailedCase);
    }

    /**
     * Every purchase in the list gets the same isPurchased flag, true only for OK or
     * ITEM_ALREADY_OWNED. When the list is null, a single placeholder entry with the failed
     * product id (or "") and isPurchased false is sent. This means Unity always receives at least
     * one entry.
     */
    private static void onPurchaseCompleteResponse(List<Purchase> purchases, int responseCode, String productIDfailedCase) {
        IAPUtil.printLog("onPurchaseComplete: " + "Calling callback, ResponseCode: " + RGIAPManager.parseBillingResponse(responseCode));
        List<RGPurchaseDetails> listOfPurchases = new ArrayList<>();

        if (purchases != null) {
            for (Purchase details : purchases) {
                RGPurchaseDetails purchaseDetails = new RGPurchaseDetails(details);
                purchaseDetails.isPurchased = responseCode == BillingClient.BillingResponseCode.OK || responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED;
                listOfPurchases.add(purchaseDetails);
            }
            sendPurchaseCompleteDataToUnity(listOfPurchases,responseCode);
        } else {
            if(productIDfailedCase==null){
                productIDfailedCase="";
            }
            IAPUtil.printLog("onPurchaseCompleteResponse()->>"+"purchases are null");
            RGPurchaseDetails purchaseDetails = new RGPurchaseDetails(productIDfailedCase);
            purchaseDetails.isPurchased = false;
            listOfPurchases.add(purchaseDetails);
            sendPurchaseCompleteDataToUnity(listOfPurchases,responseCode);
        }
    }

    /**
     * Like the SKU reply, purchaseList holds the purchases as a nested JSON string. It falls back
     * to "" when no list is given.
     */
    private static void sendPurchaseCompleteDataToUnity(List<RGPurchaseDetails> listOfPurchases,int responseCode){
        Gson gson = new Gson();
        String data = null;
        if (listOfPurchases != null) {
            data = gson.toJson(listOfPurchases, new TypeToken<List<RGPurchaseDetails>>() {
            }.getType());
        }

        HashMap<String, String> map = new HashMap<>();
        map.put("responseCode", String.valueOf(responseCode));
        map.put("responseMessage", RGIAPManager.parseBillingResponse(responseCode));
        if(data==null){
            data="";
        }
        map.put("purchaseList", data);
        String dataSendToUnity = gson.toJson(map, new TypeToken<HashMap<String, String>>() {
        }.getType());
        IAPUtil.printLog("onVerificationComplete()->>DataSendToUnity: " + dataSendToUnity);
        UnityController.sendMessageToUnity(GAME_OBJECT_NAME, FUNCTION_NAME_PURCHASE_COMPLETE, dataSendToUnity);
    }

    /**
     * Billing returns only the id and token here, so a details object is built from the product id
     * and its token is filled in. It is serialized by its own toJsonString and nested as a string.
     */
    @Override
    public void onConsumeComplete(String productID, String purchaseToken, int responseCode){
        RGPurchaseDetails purchaseDetails = new RGPurchaseDetails(productID);
        purchaseDetails.purchaseToken = purchaseToken;
        HashMap<String, String> map = new HashMap<>();
        map.put("responseCode", String.valueOf(responseCode));
        map.put("responseMessage", RGIAPManager.parseBillingResponse(responseCode));
        map.put("purchaseDetails", purchaseDetails.toJsonString());
        // Reported as consumed only for response code OK.
        map.put("isConsumed", responseCode == BillingClient.BillingResponseCode.OK ? "true" : "false");
        Gson gson = new Gson();
        String dataSendToUnity = gson.toJson(map, new TypeToken<HashMap<String, String>>() {
        }.getType());
        IAPUtil.printLog("onConsumeComplete()->>DataSendToUnity: " + dataSendToUnity);
        UnityController.sendMessageToUnity(GAME_OBJECT_NAME, FUNCTION_NAME_CONSUME_COMPLETE, dataSendToUnity);
    }

    /**
     * Only whether the token is null is logged, so the token itself never reaches the log.
     */
    public static void consumeProduct(Context context, String productID, String purchaseToken) {
        IAPUtil.printLog("consumeProduct()->>" + "Received Data: ProductId" + productID + ", PurchaseToken: " + ((purchaseToken == null) ? "Null" : "Not Null"));
        IAPManagerForUnity.getInstance(context).iapManager.consumeItem(productID, purchaseToken);
    }
    /**
     * Unlike the other queries, this one returns its answer directly and sends nothing to Unity.
     * "INAPP" in any case selects in-app items, and every other value selects subscriptions. When
     * the item is not owned, a details object for the bare id with isPurchased false is returned,
     * not an empty string.
     */
    public static String isItemAlreadyPurchased(Context context, final String productID, String skuTypeInApp) {
        String skuType= skuTypeInApp.equalsIgnoreCase("INAPP") ? BillingClient.SkuType.INAPP : BillingClient.SkuType.SUBS;
        IAPUtil.printLog("isItemAlreadyPurchased()->>" + "Checking For: " + productID + ", SKUType: " + skuType);
        Purchase purchase = RGIAPManager.isItemAlreadyOwned(IAPManagerForUnity.getInstance(context).iapManager, productID,skuType);
        RGPurchaseDetails details;
        if(purchase==null) {
            details = new RGPurchaseDetails(productID);
            details.isPurchased = false;
        }else{
            details = new RGPurchaseDetails(purchase);
        }
        String data = new Gson().toJson(details);
        if(data==null){
            data="";
        }
        return data;
    }



    public static String getAlreadyPurchasedItems(Context context, String skuTypeInAPP) {
        String skuType= skuTypeInAPP.equalsIgnoreCase("INAPP") ? BillingClient.SkuType.INAPP : BillingClient.SkuType.SUBS;
        // The type string is lowercased before the lookup in RGIAPManager.
        List<Purchase> alreadyOwnedItems = RGIAPManager.getAlreadyOwnedItem(IAPManagerForUnity.getInstance(context).iapManager, skuType.toLowerCase());
        // Stays "" when no owned list is returned, and this empty string is still both sent to
        // Unity and returned.
        String data = "";
        if (alreadyOwnedItems != null) {
            List<RGPurchaseDetails> purchaseDetails = new ArrayList<>();
            for (Purchase purchase : alreadyOwnedItems) {
                purchaseDetails.add(new RGPurchaseDetails(purchase));
            }
            Gson gson = new Gson();
            data = gson.toJson(purchaseDetails, new TypeToken<List<RGPurchaseDetails>>() {
            }.getType());
        }
        IAPUtil.printLog("getAlreadyPurchasedItems()->>"+"DataSendToUnity: " + data);
        UnityController.sendMessageToUnity(GAME_OBJECT_NAME, FUNCTION_NAME_ALREADY_PURCHASE_QUERY_COMPLETE, data);
        return data;
    }

    /**
     * Performs no billing query; it only sends an empty payload to the restore handler in Unity.
     */
    public static void restoreAlreadyPurchasedItems() {
        IAPUtil.printLog("restoreAlreadyPurchasedItems()->>" + "DataSendToUnity:");
        UnityController.sendMessageToUnity(GAME_OBJECT_NAME, FUNCTION_NAME_RESTORE_COMPLETE_NATIVE_LISTENER, "");
    }
}
