package com.bratavan.licensing;

/** Stand-in for the licensing library's LicenseHelper: a product's digest, handed to the library as it is. */
public interface LicenseHelper {

    byte[] getDigest();
}
