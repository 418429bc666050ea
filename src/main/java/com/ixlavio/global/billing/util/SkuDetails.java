/*
 * Parses one product listing from a JSON string into its id, type, price, title and description,
 * keeping the raw JSON for toString.
 */
package com.ixlavio.global.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
	
    String itemType;
    String productId;
    String type;
    String price;
    String title;
    String description;
    String jsonString;
    
    public SkuDetails(String jsonSkuDetails) throws JSONException {
        // Without an explicit item type the listing is treated as "inapp".
        this("inapp", jsonSkuDetails);
    }

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        this.itemType = itemType;
        this.jsonString = jsonSkuDetails;
        JSONObject o = new JSONObject(jsonString);
        // optString returns an empty string for a missing key, so absent fields become "" rather
        // than null.
        this.productId = o.optString("productId");
        this.type = o.optString("type");
        this.price = o.optString("price");
        this.title = o.optString("title");
        this.description = o.optString("description");
    }
    
    public String getProductId() { return productId; }
    public String getType() { return type; }
    public String getPrice() { return price; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    
    @Override
    public String toString() { return "SkuDetails:" + jsonString; }
}
