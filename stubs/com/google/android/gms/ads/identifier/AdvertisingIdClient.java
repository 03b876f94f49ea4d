// Stand-in for Google Play services' advertising id client, not rebuilt here: the id is a random
// UUID made once per process.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {
    private static final Info info = new Info(UUID.randomUUID().toString());

    /**
     * Answers on any thread, unlike Play services, which throws on the main thread.
     */
    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        return info;
    }

    public static class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
