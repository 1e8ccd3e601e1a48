package com.bratavan.knime.explorer;

import com.github.sardine.Sardine;

public interface WebDavFileStoreConfig {

    public static final String SPACE_PREFIX = "/space/";

    public Sardine getSardine();

    public default String getBaseUrl() {
        return getBrataVanUrl() + SPACE_PREFIX + getUser();
    }

    public String getUser();

    public String getBrataVanUrl();

    public default boolean isValidConfig() {
        // Valid only if a client can be built; any exception, such as a missing setting, gives
        // false.
        try {
            getSardine();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
}
