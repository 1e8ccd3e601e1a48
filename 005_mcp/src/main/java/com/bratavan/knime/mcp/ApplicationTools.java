/*
 * Defines six tools for seeing and steering the running application: status, plug-ins,
 * preferences, views, logs and a diagnosis. Most of them hand their arguments straight to
 * WorkflowActions, EclipseInspector or Operations. Only three things are decided here: the state
 * filter on plug-ins, the order in which preference arguments win, and the mapping of view actions
 * to calls. LOG_LINES is both the schema default and the runtime fallback for the log tail.
 */
package com.bratavan.knime.mcp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What runs and where, and what has happened: status, plug-ins, preferences, views, logs, and diagnosis.
 */
final class ApplicationTools {

	/**
	 * Default number of log lines returned; the schema allows 1 to 5000.
	 */
	private static final int LOG_LINES = 100;

	private ApplicationTools() {
	}

	static List<Tool> all() {
		return List.of(
				new Tool("knime_status",
						"What runs: the KNIME release, whether it has windows and which UI (modern or classic), "
								+ "the workspace, the open projects, and the plug-ins loaded from a project in "
								+ "development. Start here.",
						Tool.schema(List.of()),
						true, false,
						arguments -> WorkflowActions.status()),
				new Tool("knime_plugins",
						"The plug-ins (OSGi bundles) of this KNIME with their state: ACTIVE runs, INSTALLED has "
								+ "unresolved dependencies. Filter by id or state.",
						Tool.schema(List.of(),
								"filter", Tool.property("string", "Part of the plug-in id"),
								"state", Tool.enumProperty("Only this state", "ACTIVE", "RESOLVED", "STARTING", "INSTALLED")),
						true, false,
						arguments -> {
							// The id filter is applied inside EclipseInspector.bundles; the state
							// filter is applied below, on the list it returns.
							List<Object> bundles = EclipseInspector.bundles(arguments.string("filter"));
							String state = arguments.string("state");
							// With no state, the list comes back unchanged. Otherwise only entries
							// whose "state" value equals the argument exactly are kept. For
							// example, "ACTIVE" keeps entries with state "ACTIVE", while "active"
							// keeps nothing. Each entry is cast to Map, so a non-map entry throws
							// ClassCastException.
							return state == null ? bundles
									: bundles.stream()
											.filter(bundle -> state.equals(((Map<?, ?>) bundle).get("state")))
											.toList();
						}),
				new Tool("knime_preferences",
						"Reads or changes the preferences a plug-in stores, by plug-in id: with no "
								+ "key all keys and values, with a key its stored, default, and effective value; "
								+ "value sets it and remove deletes the override. page opens the Preferences "
								+ "dialog on a page id (as in plugin.xml), which knime_ui then reads "
								+ "and knime_ui_act drives.",
						Tool.schema(List.of(),
								"plugin", Tool.property("string", "Plug-in id, e.g. com.bratavan.knime.plugin"),
								"key", Tool.property("string", "Preference key"),
								"value", Tool.property("string", "Set the key to this value"),
								"remove", Tool.bool("Remove the stored value of the key", false),
								"page", Tool.property("string", "Open the Preferences dialog on this page id")),
						false, true,
						ApplicationTools::preferences),
				new Tool("knime_views",
						"The views of the application window. open: what is showing, including parts an extension "
								+ "opens on its own; available: the id of every view the plug-ins offer; show: a "
								+ "view by id; hide: a view by id, or \"editors\" for all editors.",
						Tool.schema(List.of("action"),
								"action", Tool.enumProperty("What to do", "open", "available", "show", "hide"),
								"id", Tool.property("string", "View id, for show and hide")),
						false, true,
						ApplicationTools::views),
				new Tool("knime_logs",
						"The end of knime.log (default) or of the Eclipse error log, which keeps plug-in "
								+ "failures that never reach knime.log.",
						Tool.schema(List.of(),
								"source", Tool.enumProperty("Which log", "knime.log", "eclipse"),
								"lines", Tool.integer("Number of lines", LOG_LINES, 1, 5000),
								"filter", Tool.property("string", "Only lines containing this, ignoring case")),
						true, false,
						arguments -> Operations.tail(arguments.string("source"),
								arguments.integer("lines", LOG_LINES), arguments.string("filter"))),
				new Tool("knime_diagnose",
						"One call for \"why does this fail or hang?\": failing or unconfigured nodes with what "
								+ "feeds them and that input data, recent log and error log problems, and the JVM "
								+ "state (deadlocks, what the UI thread does). Start here before reading logs or "
								+ "screens.",
						Tool.schema(List.of(), "projectId", Tools.PROJECT),
						true, false,
						arguments -> Operations.diagnose(arguments.string("projectId"))));
	}

	/**
	 * Arguments are checked in a fixed order: page first, then remove, then value, then a plain
	 * read. When page is given, everything else is ignored and plugin is not required. With plugin
	 * p, key k, value v and remove true, the override is removed and v is ignored. remove or value
	 * without a key falls through to reading all keys of p.
	 */
	private static Object preferences(Arguments arguments) throws Exception {
		if (arguments.string("page") != null) {
			return EclipseInspector.openPreferences(arguments.string("page"));
		}
		String plugin = arguments.requiredString("plugin");
		String key = arguments.string("key");
		if (arguments.bool("remove", false) && key != null) {
			// A null value passed to setPreference is how removal is requested.
			return EclipseInspector.setPreference(plugin, key, null);
		}
		if (arguments.string("value") != null && key != null) {
			return EclipseInspector.setPreference(plugin, key, arguments.string("value"));
		}
		// key may be null here, which reads every key of the plug-in instead of a single one.
		return EclipseInspector.preferences(plugin, key);
	}

	private static Object views(Arguments arguments) throws Exception {
		return switch (arguments.requiredString("action")) {
			case "open" -> {
				// A LinkedHashMap keeps "views" ahead of "editors" in the result.
				Map<String, Object> open = new LinkedHashMap<>();
				open.put("views", EclipseInspector.views());
				open.put("editors", EclipseInspector.editors());
				yield open;
			}
			case "available" -> new ArrayList<>(EclipseInspector.registeredViews());
			case "show" -> EclipseInspector.openView(arguments.requiredString("id"));
			// The id "editors" is always taken to mean all editors; any other id closes the view
			// with that id.
			case "hide" -> "editors".equals(arguments.requiredString("id"))
					? EclipseInspector.closeEditors()
					: EclipseInspector.closeView(arguments.requiredString("id"));
			// The same message appears for a missing action, because requiredString reads it
			// before the switch.
			default -> throw new IllegalArgumentException(
					"action must be open, available, show, or hide");
		};
	}
}
