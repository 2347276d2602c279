package app.market.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.vending.billing.InAppBillingService;

/**
 * Talks to the store's billing service for the app's in-app products
 */
public class BillingHelper {

    public interface SetupListener {
        void onSetupFinished(BillingResult result);
    }

    public interface InventoryListener {
        void onQueryFinished(BillingResult result, Inventory inventory);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    /**
     * A call made before setup or after dispose
     */
    public static class BillingException extends Exception {
        public BillingException(String message) {
            super(message);
        }
    }

    private final String packageName;
    private final String key;
    private InAppBillingService service;
    private int requestCode = -1;

    public BillingHelper(Context context, String key) {
        this.packageName = context.getPackageName();
        this.key = key;
    }

    /**
     * Binds the billing service and asks whether it bills in-app products
     */
    public void startSetup(SetupListener listener) {
        service = InAppBillingService.bind(packageName);
        listener.onSetupFinished(new BillingResult(service.isBillingSupported()));
    }

    public void queryInventory(InventoryListener listener) throws BillingException {
        checkSetup();
        listener.onQueryFinished(new BillingResult(InAppBillingService.RESULT_OK), new Inventory(service.getPurchases()));
    }

    /**
     * Buys the product with the app's key; the service's answer goes to the listener
     */
    public void launchPurchase(Activity activity, String sku, int requestCode, PurchaseListener listener, String payload)
            throws BillingException {
        checkSetup();
        this.requestCode = requestCode;
        int response = service.buy(sku, key, payload);
        listener.onPurchaseFinished(new BillingResult(response),
                response == InAppBillingService.RESULT_OK ? new Purchase(sku) : null);
    }

    /**
     * True for the result of the purchase this helper launched
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return requestCode == this.requestCode;
    }

    public void dispose() {
        service = null;
    }

    private void checkSetup() throws BillingException {
        if (service == null) {
            throw new BillingException("billing is not set up");
        }
    }
}
