/*
 * Stand-in for the billing library's purchase state (games.moisoni.google_iab), which no registry
 * serves.
 */
package games.moisoni.google_iab.enums;

public enum PurchasedResult {
    YES,
    NO
}
