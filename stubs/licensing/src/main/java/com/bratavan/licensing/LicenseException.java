package com.bratavan.licensing;

/** Stand-in for the licensing library's LicenseException: no valid licence was found. */
public class LicenseException extends Exception {

    private static final long serialVersionUID = 1L;

    public LicenseException(final String message) {
        super(message);
    }
}
