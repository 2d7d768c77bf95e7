package com.lannotec.rdmute.data;

/**
 * A product offered for premium, read as JSON from remote config: its store id, its store type
 * (inapp or subs) and whether the buy item offers it.
 */
public class InAppProduct {
    private String sku;
    private String skuType;
    private boolean isDefault;

    public String getSku() {
        return sku;
    }

    public String getSkuType() {
        return skuType;
    }

    public boolean isDefault() {
        return isDefault;
    }
}
