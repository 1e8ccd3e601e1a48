package com.bratavan.knime.nodes;

import com.bratavan.knime.nodes.port.ConfigPortViewerFactory;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Bundle activator of the nodes plugin: registers the views of the configuration port.
 */
public class Activator implements BundleActivator {

	@Override
	public void start(BundleContext context) throws Exception {
		ConfigPortViewerFactory.register();
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// nothing to release
	}

}
