/*
 * Holds a username and a password setting and controls how the password is stored. The username
 * goes through the default persistence and is marked not-empty in the dialog. The password goes
 * through a custom persistor that writes it encrypted under one key. On load, that persistor
 * accepts either the encrypted form or a plain string stored under the same key.
 */
package com.bratavan.knime.nodes.auth.basic;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.webui.node.dialog.defaultdialog.DefaultNodeSettings;
import org.knime.core.webui.node.dialog.defaultdialog.persistence.api.Migrate;
import org.knime.core.webui.node.dialog.defaultdialog.persistence.api.NodeSettingsPersistor;
import org.knime.core.webui.node.dialog.defaultdialog.persistence.api.Persistor;
import org.knime.core.webui.node.dialog.defaultdialog.setting.credentials.Credentials;
import org.knime.core.webui.node.dialog.defaultdialog.widget.TextInputWidget;
import org.knime.core.webui.node.dialog.defaultdialog.widget.Widget;
import org.knime.core.webui.node.dialog.defaultdialog.widget.credentials.PasswordWidget;
import org.knime.core.webui.node.dialog.defaultdialog.widget.validation.TextInputWidgetValidation.PatternValidation.IsNotEmptyValidation;

class BasicNodeSettings implements DefaultNodeSettings {

    /**
     * Defaults to an empty string. loadDefaultIfAbsent keeps loading from failing when the saved
     * settings lack this key, and the widget's not-empty validation flags an empty entry in the
     * dialog.
     */
    @Widget(title = "Username", description = "")
    @Migrate(loadDefaultIfAbsent = true)
    @TextInputWidget(minLengthValidation = IsNotEmptyValidation.class)
    String username = "";

    /**
     * Credentials also carries a username, but the persistor below drops it. After a save and
     * load, only the password survives, paired with an empty username.
     */
    @Widget(title = "Password", description = "")
    @Migrate(loadDefaultIfAbsent = true)
    @PasswordWidget
    @Persistor(PasswordPersistor.class)
    Credentials password = new Credentials();

    /** Persists only the password part of the credentials, encrypted under a single key. */
    @SuppressWarnings("unused")
    private static final class PasswordPersistor implements NodeSettingsPersistor<Credentials> {

        /**
         * Settings key that both save and load use; getConfigPaths reports the same key so the
         * framework can map this field to its saved entry.
         */
        static String CONFIG_KEY = "password";

        /**
         * Fixed key passed to both addPassword and getPassword; load can decrypt what save wrote
         * only while the two use the same value.
         */
        static String ENCRYPTION_KEY = "com.bratavan.knime.nodes.auth.basic";

        @Override
        public Credentials load(final NodeSettingsRO settings) throws InvalidSettingsException {
            // The rebuilt Credentials always gets an empty username. If the plain-string read in
            // the fallback also fails, its InvalidSettingsException propagates out of load.
            try {
                return new Credentials("", settings.getPassword(CONFIG_KEY, ENCRYPTION_KEY));
            } catch (InvalidSettingsException e) {
                // settings saved before the password was encrypted hold a plain string
                return new Credentials("", settings.getString(CONFIG_KEY));
            }
        }

        @Override
        public void save(final Credentials obj, final NodeSettingsWO settings) {
            // Writes the password encrypted under "password"; the credentials' username is
            // not saved.
            settings.addPassword(CONFIG_KEY, ENCRYPTION_KEY, obj.getPassword());
        }

        /**
         * Returns one path with one segment, matching the single key that save writes.
         */
        public String[][] getConfigPaths() {
            return new String[][] { { CONFIG_KEY } };
        }
    }
}
