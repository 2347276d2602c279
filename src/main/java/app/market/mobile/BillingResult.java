/*
 * Wraps one billing response code; any code other than the billing service's OK result counts as a
 * failure.
 */
package app.market.mobile;

import com.android.vending.billing.InAppBillingService;

/**
 * Response code of a billing call
 */
public class BillingResult {

    private final int response;

    public BillingResult(int response) {
        this.response = response;
    }

    public boolean isFailure() {
        return response != InAppBillingService.RESULT_OK;
    }
}
