/*
 * Reaches the modern UI's embedded Chromium only by reflection, loading its classes through the
 * OSGi bundle, so nothing here links against it at compile time. browsers() lists the open
 * browsers from CefApp's private clients_ field; id, browser and targets all build on that list,
 * and targets asks each browser for its title with a DevTools call. send serialises the parameters
 * to JSON and issues the DevTools request on the SWT thread through SwtInspector.onUi. It then
 * waits at most CALL_TIMEOUT_MS for the answer and turns every failure into an
 * IllegalStateException that names the method.
 */
package com.bratavan.knime.mcp;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.osgi.framework.Bundle;

/**
 * The embedded browser of the modern UI, reached by reflection: its open browsers and DevTools
 * commands, which are sent on the SWT thread and awaited with a time limit.
 */
final class Chromium {

	private static final String BUNDLE = "com.equo.chromium";

	/**
	 * Ceiling of 15 seconds on waiting for one DevTools answer.
	 */
	private static final long CALL_TIMEOUT_MS = 15_000;

	private Chromium() {
	}

	/** The opened browsers of the embedded Chromium; empty if it is not running. */
	static List<Object> browsers() throws Exception {
		// The list stays empty when the bundle is missing, the bundle is not ACTIVE, or CefApp is
		// not INITIALIZED, so callers get no browsers rather than an exception.
		List<Object> browsers = new ArrayList<>();
		Bundle bundle = Environment.bundle(BUNDLE);
		if (bundle == null || bundle.getState() != Bundle.ACTIVE) {
			return browsers;
		}
		Class<?> app = bundle.loadClass("org.cef.CefApp");
		// The state is compared by its string form, so the check works whatever type getState
		// returns.
		if (!"INITIALIZED".equals(String.valueOf(app.getMethod("getState").invoke(null)))) {
			return browsers;
		}
		Object instance = app.getMethod("getInstance").invoke(null);
		Field clients = app.getDeclaredField("clients_");
		clients.setAccessible(true);
		List<Object> all = new ArrayList<>();
		// The clients are copied while holding the instance's monitor, and the loops below run on
		// that copy outside the lock.
		synchronized (instance) {
			all.addAll((Collection<?>) clients.get(instance));
		}
		for (Object client : all) {
			for (Object browser : (Object[]) invoke(client, "getAllBrowser")) {
				// Browsers that are closed or closing are skipped; a null answer from
				// isClosedOrClosing counts as open.
				if (!Boolean.TRUE.equals(invoke(browser, "isClosedOrClosing"))) {
					browsers.add(browser);
				}
			}
		}
		return browsers;
	}

	static String id(Object browser) throws Exception {
		return String.valueOf(invoke(browser, "getIdentifier"));
	}

	static Object browser(String id) throws Exception {
		// A linear search over a freshly built browsers() list on every call; it returns null when
		// no id matches.
		for (Object candidate : browsers()) {
			if (id(candidate).equals(id)) {
				return candidate;
			}
		}
		return null;
	}

	static List<Map<?, ?>> targets() throws Exception {
		List<Map<?, ?>> targets = new ArrayList<>();
		for (Object browser : browsers()) {
			Map<String, Object> target = new LinkedHashMap<>();
			target.put("id", id(browser));
			target.put("url", String.valueOf(invoke(browser, "getURL")));
			String title = "";
			try {
				// Only IllegalStateException is caught, which is what send throws on a timeout or
				// failure. Any other exception still aborts the whole listing.
				Object targetInfo = send(browser, "Target.getTargetInfo", Map.of()).get("targetInfo");
				if (targetInfo instanceof Map<?, ?> info) {
					title = String.valueOf(info.get("title"));
				}
			} catch (IllegalStateException ignore) {
				// The title stays empty when the browser does not answer; it still appears in the list.
			}
			target.put("title", title);
			targets.add(target);
		}
		return targets;
	}

	/** A DevTools command, marshalled to the SWT thread and awaited with a ceiling. */
	static Map<?, ?> send(final Object browser, final String method, final Map<String, Object> params)
			throws Exception {
		// Parameters are serialised before the UI hop, so a bad value fails on the calling thread.
		final String json = Json.write(params);
		final CompletableFuture<?> answer;
		try {
			answer = command(browser, method, json);
		} catch (Exception e) {
			Throwable cause = e;
			// Unwraps reflection wrappers and bare Exception instances while they have a cause.
			// For example, Exception wrapping InvocationTargetException wrapping RuntimeException
			// is reported as the RuntimeException.
			while ((cause instanceof InvocationTargetException || cause.getClass() == Exception.class)
					&& cause.getCause() != null) {
				cause = cause.getCause();
			}
			throw new IllegalStateException(method + " failed: " + cause, cause);
		}
		Object result;
		try {
			// The future is awaited on the calling thread, outside the UI thread. A timeout and a
			// failed future each become an IllegalStateException.
			result = answer.get(CALL_TIMEOUT_MS, TimeUnit.MILLISECONDS);
		} catch (TimeoutException e) {
			throw new IllegalStateException(
					method + " got no answer within " + CALL_TIMEOUT_MS + " ms; the UI may be busy.", e);
		} catch (ExecutionException e) {
			Throwable cause = e.getCause() != null ? e.getCause() : e;
			throw new IllegalStateException(method + " failed: " + cause.getMessage(), cause);
		}
		// A null or blank answer yields an empty map. So does a JSON answer that is not an object,
		// via the check below.
		if (result == null || String.valueOf(result).isBlank()) {
			return Map.of();
		}
		return Json.parse(String.valueOf(result)) instanceof Map<?, ?> map ? map : Map.of();
	}

	private static CompletableFuture<?> command(Object browser, String method, String json)
			throws Exception {
		// Looking up the DevTools client and invoking executeDevToolsMethod both happen inside
		// onUi, with the JSON string passed unchanged.
		return SwtInspector.onUi(() -> {
			Object client = invoke(browser, "getDevToolsClient");
			Method execute = client.getClass().getMethod("executeDevToolsMethod", String.class,
					String.class);
			execute.setAccessible(true);
			return (CompletableFuture<?>) execute.invoke(client, method, json);
		});
	}

	/** Calls a method without arguments by reflection, also where it is not accessible. */
	private static Object invoke(Object target, String name) throws Exception {
		// getMethod finds only public methods, inherited ones included. setAccessible still
		// matters because the declaring class itself may not be public.
		Method method = target.getClass().getMethod(name);
		method.setAccessible(true);
		return method.invoke(target);
	}
}
