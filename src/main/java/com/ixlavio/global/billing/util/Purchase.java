/*
 * Parses one purchase JSON string into fields for order id, package, product id as sku, developer
 * payload and token. It keeps the raw JSON and the item type given by the caller, and toString
 * prints the type with the raw JSON.
 */
package com.ixlavio.global.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase as the billing service reports it, read from its purchase JSON.
 */
public class Purchase {

    String itemType;
    String orderId;
    String packageName;
    String sku;
    String developerPayload;
    String token;
    String originalJson;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        // Malformed JSON throws JSONException here, so no half-filled Purchase is returned.
        // optString gives an empty string for any missing key.
        JSONObject o = new JSONObject(originalJson);
        this.orderId = o.optString("orderId");
        this.packageName = o.optString("packageName");
        this.sku = o.optString("productId");
        this.developerPayload = o.optString("developerPayload");
        // Takes "token" when present, else "purchaseToken", else an empty string.
        this.token = o.optString("token", o.optString("purchaseToken"));
    }

    public String getItemType() { return itemType; }
    public String getOrderId() { return orderId; }
    public String getPackageName() { return packageName; }
    public String getSku() { return sku; }
    public String getDeveloperPayload() { return developerPayload; }
    public String getToken() { return token; }

    @Override
    public String toString() { return "PurchaseInfo(type:" + itemType + "):" + originalJson; }
}
