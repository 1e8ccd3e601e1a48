package com.bratavan.knime.dropbox;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Bundle activator of the Dropbox nodes: the shared instance, its bundle and preference store, where the
 * download cache size has its default.
 */
public class Activator extends AbstractUIPlugin {

	/** Cache size in megabytes when none is set on the preference page. */
	static final int DEFAULT_CACHE_SIZE_MB = 1000;

	private static Activator plugin;

	public Activator() {
		plugin = this;
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		getPreferenceStore().setDefault(DropboxPreferencePage.CACHE_SIZE_MB_KEY, DEFAULT_CACHE_SIZE_MB);
	}

	public static Activator getDefault() {
		return plugin;
	}

	/** The bundle's version, e.g. "2.13.0". */
	public static String getBundleVersion() {
		return getDefault().getBundle().getVersion().toString();
	}

}
