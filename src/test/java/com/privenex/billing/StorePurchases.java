package com.privenex.billing;

/**
 * Test-only access to the billing stand-in's purchase records: the one way to make it answer paid.
 */
public class StorePurchases {
    public static void recordPaid(String itemId) {
        synchronized (StoreBilling.sPaidItems) {
            StoreBilling.sPaidItems.add(itemId);
        }
    }

    public static void clear() {
        synchronized (StoreBilling.sPaidItems) {
            StoreBilling.sPaidItems.clear();
        }
    }
}
