/*
 * Pairs a SKU's info with its purchase result in one holder.
 */
package com.telmevik.floatingnotekeeper.appdata;

import games.moisoni.google_iab.enums.PurchasedResult;
import games.moisoni.google_iab.models.SkuInfo;

public class SkuInfoAndPurchaseStateTuple {
    public SkuInfo skuInfo;
    public PurchasedResult purchasedResult;
}
