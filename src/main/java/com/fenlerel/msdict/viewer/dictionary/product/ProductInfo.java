/*
 * Holds a product's id and its site id as a fixed pair, set once in the constructor and only read
 * afterwards.
 */
package com.fenlerel.msdict.viewer.dictionary.product;

/**
 * The product's catalogue ids.
 */
public class ProductInfo {
    private final int productId;
    private final int siteId;

    public ProductInfo(int productId, int siteId) {
        this.productId = productId;
        this.siteId = siteId;
    }

    public int getProductId() {
        return productId;
    }

    public int getSiteId() {
        return siteId;
    }
}
