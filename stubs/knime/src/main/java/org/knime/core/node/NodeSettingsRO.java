/*
 * Unlike KNIME's NodeSettingsRO, which extends ConfigRO, this one extends nothing and declares
 * only some getters.
 */
package org.knime.core.node;

import java.util.Set;

/** Stand-in for KNIME's NodeSettingsRO: settings to read from. */
public interface NodeSettingsRO {

    Set<String> keySet();

    boolean containsKey(String key);

    String getString(String key) throws InvalidSettingsException;

    String getString(String key, String def);

    int getInt(String key) throws InvalidSettingsException;

    int getInt(String key, int def);

    long getLong(String key) throws InvalidSettingsException;

    long getLong(String key, long def);

    double getDouble(String key) throws InvalidSettingsException;

    boolean getBoolean(String key) throws InvalidSettingsException;

    boolean getBoolean(String key, boolean def);

    String getPassword(String key, String encryptionKey) throws InvalidSettingsException;

    String[] getStringArray(String key) throws InvalidSettingsException;

    String[] getStringArray(String key, String... def);

    NodeSettingsRO getNodeSettings(String key) throws InvalidSettingsException;
}
