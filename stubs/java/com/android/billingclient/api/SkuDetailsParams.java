// Stand-in for Google Play Billing Library `com.android.billingclient.api.SkuDetailsParams`:
// the product ids and product type of a product-details query.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class SkuDetailsParams {

    final List<String> skuList;
    final String skuType;

    private SkuDetailsParams(List<String> skuList, String skuType) {
        this.skuList = skuList;
        this.skuType = skuType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private List<String> skuList = new ArrayList<>();
        private String skuType;

        public Builder setSkuList(List<String> skuList) {
            this.skuList = new ArrayList<>(skuList);
            return this;
        }

        public Builder setType(String type) {
            this.skuType = type;
            return this;
        }

        /**
         * A missing type or list passes here as null or an empty list; the real build() throws
         * IllegalArgumentException.
         */
        public SkuDetailsParams build() {
            return new SkuDetailsParams(skuList, skuType);
        }
    }
}
