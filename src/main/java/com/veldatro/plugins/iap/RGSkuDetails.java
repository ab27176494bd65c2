/*
 * Copies the shown fields of one SkuDetails so that Gson can serialise them, under the field
 * names, into the JSON Unity reads.
 */
package com.veldatro.plugins.iap;

import com.android.billingclient.api.SkuDetails;

/**
 * The SKU details that Unity gets as JSON
 */
public class RGSkuDetails {

    private String productId;
    private String type;
    private String price;
    /**
     * The price in micro-units of priceCurrencyCode, e.g. 1990000 for 1.99.
     */
    private long priceAmountMicros;
    private String priceCurrencyCode;
    private String title;
    private String description;

    RGSkuDetails(SkuDetails skuDetails) {
        productId = skuDetails.getSku();
        type = skuDetails.getType();
        price = skuDetails.getPrice();
        priceAmountMicros = skuDetails.getPriceAmountMicros();
        priceCurrencyCode = skuDetails.getPriceCurrencyCode();
        title = skuDetails.getTitle();
        description = skuDetails.getDescription();
    }
}
