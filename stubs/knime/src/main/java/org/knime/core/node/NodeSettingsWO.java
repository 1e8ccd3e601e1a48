/*
 * Unlike KNIME's, it extends no ConfigWO.
 */
package org.knime.core.node;

/** Stand-in for KNIME's NodeSettingsWO: settings to write to. */
public interface NodeSettingsWO {

    void addString(String key, String value);

    void addInt(String key, int value);

    void addLong(String key, long value);

    void addDouble(String key, double value);

    void addBoolean(String key, boolean value);

    void addPassword(String key, String encryptionKey, String value);

    void addStringArray(String key, String... values);

    NodeSettingsWO addNodeSettings(String key);
}
