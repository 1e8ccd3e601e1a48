/*
 * Holds the Basic node's dialog settings, a required username and a password. The password is
 * saved by a custom persistor as one encrypted entry rather than as a full Credentials object.
 * Loading first tries to decrypt that entry and falls back to reading a plain string.
 */
package com.bratavan.knime.nodes.auth.basic;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.node.parameters.NodeParameters;
import org.knime.node.parameters.Widget;
import org.knime.node.parameters.migration.Migrate;
import org.knime.node.parameters.persistence.NodeParametersPersistor;
import org.knime.node.parameters.persistence.Persistor;
import org.knime.node.parameters.widget.credentials.Credentials;
import org.knime.node.parameters.widget.credentials.PasswordWidget;
import org.knime.node.parameters.widget.text.TextInputWidget;
import org.knime.node.parameters.widget.text.TextInputWidgetValidation.PatternValidation.IsNotEmptyValidation;

class BasicNodeParameters implements NodeParameters {

    @Widget( //
            title = "Username", //
            description = "" //
    )
    @Migrate(loadDefaultIfAbsent = true)
    @TextInputWidget(minLengthValidation = IsNotEmptyValidation.class)
    String username = "";

    /**
     * Stored as a single encrypted password under "password" by the persistor below, not as a full
     * Credentials object.
     */
    @Widget( //
            title = "Password", //
            description = "" //
    )
    @Migrate(loadDefaultIfAbsent = true)
    @PasswordWidget(passwordLabel = "")
    @Persistor(PasswordPersistor.class)
    Credentials password = new Credentials();

    /**
     * load and save must use the same CONFIG_KEY and ENCRYPTION_KEY. If either changes, stored
     * passwords no longer decrypt, and load drops to the plain-string fallback.
     */
    private static final class PasswordPersistor implements NodeParametersPersistor<Credentials> {

        static final String CONFIG_KEY = "password";

        /**
         * Passed to both addPassword and getPassword; a value saved with one key is read back only
         * with the same key.
         */
        static final String ENCRYPTION_KEY = "com.bratavan.knime.nodes.auth.basic";

        @Override
        public Credentials load(final NodeSettingsRO settings) throws InvalidSettingsException {
            try {
                // The username part is left empty; the node's username lives in its own field.
                return new Credentials("", settings.getPassword(CONFIG_KEY, ENCRYPTION_KEY));
            } catch (InvalidSettingsException e) {
                // settings saved before the password was encrypted, or given as text, hold a plain string
                return new Credentials("", settings.getString(CONFIG_KEY));
            }
        }

        @Override
        public void save(final Credentials obj, final NodeSettingsWO settings) {
            // Writes only the password part of the Credentials and discards any username it holds.
            settings.addPassword(CONFIG_KEY, ENCRYPTION_KEY, obj.getPassword());
        }

        /**
         * Reports the single settings path this persistor writes, the same CONFIG_KEY used by load
         * and save.
         */
        public String[][] getConfigPaths() {
            return new String[][]{{CONFIG_KEY}};
        }
    }
}
