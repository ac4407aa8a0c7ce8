/*
 * Stand-in for the in-app billing helper's purchase (com.util); billing is a store service that
 * is not rebuilt here.
 */
package com.util;

public class Purchase {
    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
