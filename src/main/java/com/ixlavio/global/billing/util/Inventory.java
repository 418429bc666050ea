package com.ixlavio.global.billing.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
	
    Map<String, SkuDetails> skuDetailsMap = new HashMap<String, SkuDetails>();
    
    Map<String, Purchase> purchaseMap =  new HashMap<String, Purchase>();
    
    Inventory() { }

    /** Returns the listing details for an in-app product. */
    public SkuDetails getSkuDetails(String sku) {
    	return skuDetailsMap.get(sku);
    }
    
    /** Returns purchase information for a given product, or null if there is no purchase. */
    public Purchase getPurchase(String sku) {
    	return purchaseMap.get(sku);
    }
    
    /** Returns whether or not there exists a purchase of the given in-app product. */
    public boolean hasPurchase(String sku) {
    	return purchaseMap.containsKey(sku);
    }
    
    /** Returns whether or not details about the given product are available. */
    public boolean hasSkuDetails(String sku) {
    	return skuDetailsMap.containsKey(sku);
    }
    
    /**
     * Erase a purchase (locally) from the inventory, given its product ID. This just
     * modifies the Inventory object locally and has no effect on the server.
     */
    public void erasePurchase(String sku) {
    	if (purchaseMap.containsKey(sku)) purchaseMap.remove(sku);
    }

    /** Returns a list of all owned product IDs. */
    List<String> getAllOwnedSkus() {
    	return new ArrayList<String>(purchaseMap.keySet());
    }

    /** Returns a list of all owned product IDs of a given type */
    List<String> getPurchasedSkus(String itemType) {
    	List<String> result = new ArrayList<String>();
    	for (Purchase p : purchaseMap.values()) {
    		if (p.getItemType().equals(itemType)) 
    			result.add(p.getSku());
    	}
    	return result;
    }

    /** Returns a list of all purchases. */
    List<Purchase> getAllPurchases() {
    	return new ArrayList<Purchase>(purchaseMap.values());
    }

    void addSkuDetails(SkuDetails d) {
    	skuDetailsMap.put(d.getProductId(), d);
    }

    void addPurchase(Purchase p) {
    	purchaseMap.put(p.getSku(), p);
    }

}
