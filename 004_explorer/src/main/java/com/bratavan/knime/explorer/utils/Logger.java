/*
 * Prints messages tagged with the class name, in printf style, to standard output when a system
 * property equals exactly "true"; the property is read once at class load.
 */
package com.bratavan.knime.explorer.utils;

/** Basic logger to be used in this plugin. */
public final class Logger {

	private static final boolean LOGGING_ENABLED = "true".equals(System.getProperty("explorer.bratavan.com.logger"));

	private String className;

	public static Logger create(final Class<?> cl) {
		return new Logger(cl.getCanonicalName());
	}

	public void log(final String message, final Object... args) {
		if (LOGGING_ENABLED) {
			System.out.println("[" + className + "] " + String.format(message, args));
		}
	}

	private Logger(final String className) {
		// Printed whatever the property is set to, once for each logger created.
		System.out.println("[" + className + "] init logger");
		this.className = className;
	}
}
