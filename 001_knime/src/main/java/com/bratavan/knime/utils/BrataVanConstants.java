/*
 * Holds fixed strings: two file extensions, both also gathered in ALL_FILE_EXTENSIONS, and a space
 * identifier.
 */
package com.bratavan.knime.utils;

public final class BrataVanConstants {

    private BrataVanConstants() {}

    public static final String KNWF_FILE_EXTENSION = ".knwf";

    public static final String KNTP_FILE_EXTENSION = ".kntp";

    public static final String[] ALL_FILE_EXTENSIONS = new String[] {KNWF_FILE_EXTENSION, KNTP_FILE_EXTENSION};

    public static final String BRATAVAN_SPACE_ID = "com.bratavan.space";

}
