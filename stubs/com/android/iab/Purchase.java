// Stand-in for the Play Store's in-app billing, a billing service not rebuilt here.
package com.android.iab;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/** An owned purchase; its original JSON is the order. The stand-in signs nothing. */
public class Purchase {
    private final String sku;
    private final String developerPayload;
    private final String originalJson;

    /**
     * This stub builds its own order JSON, with random order and token ids, where the real
     * Purchase parses the JSON and signature that the store returns.
     */
    Purchase(String sku, String developerPayload, String packageName) {
        this.sku = sku;
        this.developerPayload = developerPayload;
        try {
            originalJson = new JSONObject()
                    .put("orderId", "GPA." + UUID.randomUUID())
                    .put("packageName", packageName)
                    .put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("developerPayload", developerPayload)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return "";
    }

    @Override
    public String toString() {
        return "Purchase " + originalJson;
    }
}
