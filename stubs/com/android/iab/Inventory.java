// Stand-in for the Play Store's in-app billing, a billing service not rebuilt here.
package com.android.iab;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    /**
     * These maps keep insertion order, where the real Inventory uses HashMaps, which keep none.
     */
    final Map<String, SkuDetails> details = new LinkedHashMap<>();
    final Map<String, Purchase> purchases = new LinkedHashMap<>();

    public List<String> getAllSku() {
        return new ArrayList<>(details.keySet());
    }

    public SkuDetails getSkuDetails(String sku) {
        return details.get(sku);
    }

    public List<String> getAllOwnedSkus() {
        return new ArrayList<>(purchases.keySet());
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
