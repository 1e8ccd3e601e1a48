package com.bratavan.licensing;

/** Stand-in for the licensing library's LicenseInformation: a valid licence and its features. */
public interface LicenseInformation {

    boolean getBooleanFeature(String key);
}
