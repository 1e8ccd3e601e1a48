package com.bratavan.licensing;

/** Stand-in for the licensing library's LicenseManager: the licensable products, by id. */
public final class LicenseManager {

    private LicenseManager() {}

    public static LicensableProduct getProduct(final String productId) {
        return new LicensableProduct(productId);
    }
}
