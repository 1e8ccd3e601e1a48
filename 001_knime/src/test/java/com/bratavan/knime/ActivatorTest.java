/*
 * Starts the host with a plug-in customization that points the BrataVan URL at a local test
 * server, waits for the start-up jobs and then checks the plug-in's preference store. The tests
 * cover four things: the fetched feature flags are stored and saved to the workspace settings
 * file, the version is recorded as last activated, a changed URL fetches again, and a feature's
 * value is resolved in a set order. Each test stops the host and its server afterwards, so the
 * next one starts fresh.
 */
package com.bratavan.knime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.preference.IPreferenceStore;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.knime.stub.Host;

import stubs.bratavan.BrataVanServer;

/** The start-up job, as the host starts the plug-in. */
class ActivatorTest {

    @TempDir
    Path dir;

    private BrataVanServer server;

    /**
     * The server is null when a test failed before creating one, hence the check before stopping
     * it.
     */
    @AfterEach
    void stop() {
        Host.stop();
        if (server != null) {
            server.stop();
        }
    }

    private IPreferenceStore start(final String url) throws Exception {
        final Path customization = dir.resolve("customization.ini");
        // The key is prefixed with the plug-in's bundle name, so the host applies the URL as that
        // plug-in's preference default.
        Files.writeString(customization, "com.bratavan.knime.plugin/brataVanUrl=" + url + "\n");
        Host.start("-data", dir.resolve("ws").toString(), "-pluginCustomization", customization.toString());
        // Joining all jobs (any family, no progress monitor) blocks until the start-up fetch has
        // ended, so the assertions see its result.
        Job.getJobManager().join(null, null);
        return Activator.getDefault().getPreferenceStore();
    }

    @Test
    void startStoresTheFeatureFlagsAndMarksTheFirstActivation() throws Exception {
        // Port 0 lets the system choose a free port; url() gives the address the server actually
        // got.
        server = new BrataVanServer(0);
        final IPreferenceStore store = start(server.url());

        assertTrue(store.getBoolean(Configuration.EXTENDED_CONFIGURATION_CFG_KEY));
        assertTrue(store.contains(Configuration.PROFILES_CFG_KEY));
        assertEquals("2.13.0", store.getString("lastBrataVanVersionActivated"));
        final String saved = Files.readString(
            dir.resolve("ws/.metadata/.plugins/org.eclipse.core.runtime/.settings/com.bratavan.knime.plugin.prefs"));
        assertTrue(saved.contains(Configuration.EXTENDED_CONFIGURATION_CFG_KEY + "=true"), saved);
    }

    @Test
    void unreachableServerKeepsTheFlagsAndANewUrlFetchesThemAgain() throws Exception {
        // The server is stopped right after it is created only to get a URL on which nothing
        // listens, so the start-up fetch fails and no flag gets stored.
        server = new BrataVanServer(0);
        final String url = server.url();
        server.stop();
        final IPreferenceStore store = start(url);
        assertFalse(store.contains(Configuration.EXTENDED_CONFIGURATION_CFG_KEY));
        assertFalse(Configuration.EXTENDED_CONFIGURATION.isActive());

        server = new BrataVanServer(0);
        // Changing the URL preference alone is expected to start another fetch; the join waits for
        // that job before checking.
        store.setValue(Configuration.BRATAVAN_URL_CFG_KEY, server.url());
        Job.getJobManager().join(null, null);
        assertTrue(Configuration.EXTENDED_CONFIGURATION.isActive());
    }

    @Test
    void aFeatureResolvesSystemPropertyThenPreferenceThenDefault() throws Exception {
        server = new BrataVanServer(0);
        start(server.url());
        final String key = Configuration.EXTENDED_CONFIGURATION_CFG_KEY;
        try {
            // The stored preference is true here, yet "yes" reads as false while "TRUE" reads as
            // true: a set system property wins over the preference and is compared
            // case-insensitively with "true".
            System.setProperty(key, "yes");
            assertFalse(Configuration.EXTENDED_CONFIGURATION.isActive());
            System.setProperty(key, "TRUE");
            assertTrue(Configuration.EXTENDED_CONFIGURATION.isActive());
        } finally {
            System.clearProperty(key);
        }
        // With the property cleared, the stored preference applies again.
        assertTrue(Configuration.EXTENDED_CONFIGURATION.isActive());
        // Once the host has stopped, each flag is expected to fall back to its default: PROFILES
        // on, EXTENDED_CONFIGURATION off.
        Host.stop();
        assertTrue(Configuration.PROFILES.isActive());
        assertFalse(Configuration.EXTENDED_CONFIGURATION.isActive());
    }
}
