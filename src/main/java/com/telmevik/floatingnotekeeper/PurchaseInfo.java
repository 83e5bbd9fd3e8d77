/*
 * MyAppCompatActivity records purchases only as OWN_PREMIUM or SUBSCRIBED_PREMIUM. The ordinals
 * follow declaration order, so inserting a constant shifts them.
 */
package com.telmevik.floatingnotekeeper;

/**
 * What the user owns: nothing, the lifetime product, or the subscription in one of its states.
 */
public enum PurchaseInfo {
    FREE,
    OWN_PREMIUM,
    SUBSCRIBED_PREMIUM,
    SUBSCRIBED_PREMIUM_TRIAL,
    SUBSCRIBED_PREMIUM_CANCELED,
    SUBSCRIBED_PREMIUM_REFUNDED,
    SUBSCRIBED_PREMIUM_UNKNOWN,
    SUBSCRIBED_PREMIUM_EXPIRED_OVERDUE
}
