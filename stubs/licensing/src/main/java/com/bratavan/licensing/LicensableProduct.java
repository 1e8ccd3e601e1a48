package com.bratavan.licensing;

/**
 * Stand-in for the licensing library's LicensableProduct. This stand-in verifies no licence, so it finds no
 * valid one: every licence check refuses.
 */
public final class LicensableProduct {

    private final String id;

    LicensableProduct(final String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public LicenseInformation getLicense() throws LicenseException {
        throw new LicenseException("No valid license for " + id + ": the licensing stand-in accepts none");
    }
}
