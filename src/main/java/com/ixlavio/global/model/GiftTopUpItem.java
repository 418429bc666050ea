/*
 * Plain mutable holder for one top-up offer: a price kept as text, a points count and a SKU id,
 * each with a getter and a setter that perform no checks; it is not Parcelable.
 */
package com.ixlavio.global.model;

public class GiftTopUpItem extends Object{


    private String price;
    private int noPoints;
    private String skuId;

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public int getNoPoints() {
        return noPoints;
    }

    public void setNoPoints(int noPoints) {
        this.noPoints = noPoints;
    }

    public String getSkuId() {
        return skuId;
    }

    public void setSkuId(String skuId) {
        this.skuId = skuId;
    }
}
