/*
 * Receives a purchase outcome: failure, or a verified purchase's token, timestamp and plan.
 */
package com.ixlavio.global.billing;

public abstract class BillingCallback {
	public abstract void onFailed();
    public abstract void onPurchaseVerified(String cardToken, long cardExpiryTimestamp, String planType);
    
}
