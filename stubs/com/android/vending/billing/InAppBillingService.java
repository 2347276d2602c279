/*
 * Stand-in for the store's in-app billing service, which can't be had here. Setup succeeds,
 * nothing is owned and every purchase ends unpaid; only a test's own call to setOwned makes a
 * product owned.
 */
package com.android.vending.billing;

import java.util.ArrayList;
import java.util.List;

public final class InAppBillingService {

    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;

    private static final List<String> owned = new ArrayList<>();

    private InAppBillingService() {
    }

    public static InAppBillingService bind(String packageName) {
        return new InAppBillingService();
    }

    public int isBillingSupported() {
        return RESULT_OK;
    }

    public List<String> getPurchases() {
        synchronized (owned) {
            return new ArrayList<>(owned);
        }
    }

    /**
     * No payment is made here, so the purchase ends as the user's cancel
     */
    public int buy(String sku, String key, String payload) {
        return RESULT_USER_CANCELED;
    }

    /**
     * For tests only: the store now owns (or no longer owns) the product for this user
     */
    public static void setOwned(String sku, boolean isOwned) {
        synchronized (owned) {
            owned.remove(sku);
            if (isOwned) {
                owned.add(sku);
            }
        }
    }
}
