/*
 * Pairs a loader with a matcher; the builder's default matcher accepts any settings, so a
 * migration built without withMatcher claims every settings object.
 */
package org.knime.node.parameters.migration;

import java.util.function.Predicate;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;

/** Stand-in for KNIME's ConfigMigration: loads a field from older settings that its matcher recognises. */
public final class ConfigMigration<T> {

    /** Loads the field's value from the older settings. */
    @FunctionalInterface
    public interface Loader<T> {
        T load(NodeSettingsRO settings) throws InvalidSettingsException;
    }

    private final Loader<T> loader;

    private final Predicate<NodeSettingsRO> matcher;

    private ConfigMigration(final Loader<T> loader, final Predicate<NodeSettingsRO> matcher) {
        this.loader = loader;
        this.matcher = matcher;
    }

    public static <T> Builder<T> builder(final Loader<T> loader) {
        return new Builder<>(loader);
    }

    public boolean matches(final NodeSettingsRO settings) {
        return matcher.test(settings);
    }

    public T load(final NodeSettingsRO settings) throws InvalidSettingsException {
        return loader.load(settings);
    }

    /** Builds a migration. */
    public static final class Builder<T> {

        private final Loader<T> loader;

        private Predicate<NodeSettingsRO> matcher = s -> true;

        private Builder(final Loader<T> loader) {
            this.loader = loader;
        }

        public Builder<T> withMatcher(final Predicate<NodeSettingsRO> predicate) {
            matcher = predicate;
            return this;
        }

        public ConfigMigration<T> build() {
            return new ConfigMigration<>(loader, matcher);
        }
    }
}
