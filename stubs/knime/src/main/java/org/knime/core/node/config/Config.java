package org.knime.core.node.config;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.knime.core.node.InvalidSettingsException;

/**
 * Stand-in for KNIME's Config: an ordered tree of typed entries (strings, numbers, booleans, string arrays,
 * child configs) by key.
 */
public abstract class Config {

    private final String key;

    private final Map<String, Object> entries = new LinkedHashMap<>();

    protected Config(final String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public Set<String> keySet() {
        return entries.keySet();
    }

    public boolean containsKey(final String k) {
        return entries.containsKey(k);
    }

    /** The raw entry: a String, Integer, Long, Double, Boolean, String[] or Config; null when absent. */
    public Object getEntry(final String k) {
        return entries.get(k);
    }

    protected abstract Config newConfig(String k);

    private <T> T get(final String k, final Class<T> type) throws InvalidSettingsException {
        final Object value = entries.get(k);
        if (!entries.containsKey(k)) {
            throw new InvalidSettingsException("Config for key \"" + k + "\" not found.");
        }
        if (value != null && !type.isInstance(value)) {
            throw new InvalidSettingsException("Config for key \"" + k + "\" is not of type " + type.getSimpleName());
        }
        return type.cast(value);
    }

    public void addString(final String k, final String value) {
        entries.put(k, value);
    }

    public String getString(final String k) throws InvalidSettingsException {
        return get(k, String.class);
    }

    public String getString(final String k, final String def) {
        return entries.get(k) instanceof String s ? s : entries.containsKey(k) && entries.get(k) == null ? null : def;
    }

    public void addInt(final String k, final int value) {
        entries.put(k, value);
    }

    public int getInt(final String k) throws InvalidSettingsException {
        return get(k, Integer.class);
    }

    public int getInt(final String k, final int def) {
        return entries.get(k) instanceof Integer i ? i : def;
    }

    public void addLong(final String k, final long value) {
        entries.put(k, value);
    }

    public long getLong(final String k) throws InvalidSettingsException {
        return ((Number)get(k, Number.class)).longValue();
    }

    public void addDouble(final String k, final double value) {
        entries.put(k, value);
    }

    public double getDouble(final String k) throws InvalidSettingsException {
        return ((Number)get(k, Number.class)).doubleValue();
    }

    public void addBoolean(final String k, final boolean value) {
        entries.put(k, value);
    }

    public boolean getBoolean(final String k) throws InvalidSettingsException {
        return get(k, Boolean.class);
    }

    public boolean getBoolean(final String k, final boolean def) {
        return entries.get(k) instanceof Boolean b ? b : def;
    }

    public void addStringArray(final String k, final String... values) {
        entries.put(k, values == null ? null : values.clone());
    }

    public String[] getStringArray(final String k) throws InvalidSettingsException {
        final String[] values = get(k, String[].class);
        return values == null ? null : values.clone();
    }

    public String[] getStringArray(final String k, final String... def) {
        return entries.get(k) instanceof String[] a ? a.clone() : def;
    }

    public Config addConfig(final String k) {
        final Config child = newConfig(k);
        entries.put(k, child);
        return child;
    }

    public Config getConfig(final String k) throws InvalidSettingsException {
        return get(k, Config.class);
    }

    /** Copies every entry of this config into another one. */
    public void copyTo(final Config target) {
        entries.forEach((k, v) -> {
            if (v instanceof Config c) {
                c.copyTo(target.addConfig(k));
            } else {
                target.entries.put(k, v instanceof String[] a ? a.clone() : v);
            }
        });
    }

    @Override
    public String toString() {
        final StringBuilder text = new StringBuilder();
        entries.forEach((k, v) -> text.append(text.length() == 0 ? "" : ", ").append(k).append('=')
            .append(v instanceof String[] a ? Arrays.toString(a) : v instanceof Config c ? "{" + c + "}" : v));
        return text.toString();
    }
}
