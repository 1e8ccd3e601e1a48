package org.knime.core.node.defaultnodesettings;

import org.knime.core.node.InvalidSettingsException;

/** Stand-in for KNIME's SettingsModelLongBounded: a long between a minimum and a maximum. */
public class SettingsModelLongBounded extends SettingsModelLong {

    private final long min;

    private final long max;

    public SettingsModelLongBounded(final String key, final long defaultValue, final long min, final long max) {
        // Unlike KNIME, which throws IllegalArgumentException, this stub accepts a default outside
        // [min, max].
        super(key, defaultValue);
        this.min = min;
        this.max = max;
    }

    public long getLowerBound() {
        return min;
    }

    public long getUpperBound() {
        return max;
    }

    @Override
    protected void validateValue(final long newValue) throws InvalidSettingsException {
        if (newValue < min || newValue > max) {
            throw new InvalidSettingsException("The value " + newValue + " is not in [" + min + ", " + max + "].");
        }
    }
}
