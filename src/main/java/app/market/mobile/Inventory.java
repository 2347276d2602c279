package app.market.mobile;

import java.util.HashMap;
import java.util.List;

/**
 * The products owned, by id
 */
public class Inventory {

    private final HashMap<String, Purchase> purchases = new HashMap<>();

    public Inventory(List<String> owned) {
        for (String sku : owned) {
            purchases.put(sku, new Purchase(sku));
        }
    }

    /**
     * The purchase of the product, null when it is not owned
     */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
