package com.android.vending.billing;

import android.os.Bundle;

/**
 * Google Play's in-app billing service (API version 3), as bound by billing/util/IabHelper.
 * The order of the methods fixes their transaction codes and follows the service.
 */
interface IInAppBillingService {
    int isBillingSupported(int apiVersion, String packageName, String type);

    Bundle getSkuDetails(int apiVersion, String packageName, String type, in Bundle skusBundle);

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload);

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken);

    int consumePurchase(int apiVersion, String packageName, String purchaseToken);
}
