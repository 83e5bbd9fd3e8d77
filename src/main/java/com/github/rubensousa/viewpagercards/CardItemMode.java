/*
 * Selects the layout and which CardItem fields apply.
 */
package com.github.rubensousa.viewpagercards;

public enum CardItemMode {
    ShopPremium,
    OwnPremiumLifetime,
    OwnPremiumSubscription,
    Unused
}
