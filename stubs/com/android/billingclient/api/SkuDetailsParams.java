// Stand-in for the Play Billing client (1.x API), which is not served here: an unpaid store.
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {
    List<String> skusList;
    String skuType;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final SkuDetailsParams params = new SkuDetailsParams();

        public Builder setSkusList(List<String> skusList) {
            params.skusList = skusList;
            return this;
        }

        public Builder setType(String skuType) {
            params.skuType = skuType;
            return this;
        }

        public SkuDetailsParams build() {
            return params;
        }
    }
}
