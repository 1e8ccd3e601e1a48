/*
 * Builds the three tools that expose this KNIME's APIs: a word search over Gateway.catalog(), a
 * dispatcher that sends one call to one of five back ends chosen by its target argument, and a
 * lookup of step lists in Recipes. Each Tool pairs a name, a description, a JSON schema and a
 * lambda that reads the parsed Arguments. all() builds a new immutable list on every call. The
 * schema defaults and the runtime fallbacks use the same constants, so changing API_LIMIT or
 * JAVA_DEPTH changes both together.
 */
package com.bratavan.knime.mcp;

import java.util.List;
import java.util.Map;

/**
 * The API surface of this running KNIME as three tools: search ({@code knime_api}), invocation
 * ({@code knime_call}), and step lists ({@code knime_recipe}).
 */
final class ApiTools {

	/**
	 * Default number of search entries, both as the schema's advertised default and as the
	 * fallback when limit is absent; the schema allows 1 to 500.
	 */
	private static final int API_LIMIT = 30;

	/**
	 * Default rendering depth for java calls; the schema allows 0 to 8.
	 */
	private static final int JAVA_DEPTH = 1;

	private ApiTools() {
	}

	static List<Tool> all() {
		// The knime_recipe description joins the names of Recipes.ALL at the time all() runs. Its
		// lambda returns Recipes.index() when name is missing; otherwise it applies the found
		// recipe's steps to argument, which may be null.
		return List.of(
				new Tool("knime_api",
						"Searches the APIs of this KNIME by words: gateway methods and desktop functions "
								+ "(called with knime_call) and workflow commands (for knime_edit_workflow), with "
								+ "their parameters. E.g. \"create workflow\", \"port view\". No query lists the "
								+ "services. The gateway and the desktop functions belong to the modern UI, "
								+ "so they exist there only.",
						Tool.schema(List.of(),
								"query", Tool.property("string", "Words to search for"),
								"limit", Tool.integer("Maximum entries", API_LIMIT, 1, 500)),
						true, true,
						arguments -> Gateway.search(Gateway.catalog(), arguments.string("query"),
								arguments.integer("limit", API_LIMIT))),
				new Tool("knime_call",
						"The escape hatch for anything the other tools do not cover: calls an API of KNIME "
								+ "directly. Find names with knime_api. Targets: gateway (a gateway method "
								+ "of the modern UI, which has to be the one shown, with params, e.g. "
								+ "SpaceService.listWorkflowGroup); desktop (a desktop function with args, "
								+ "e.g. openProject; wait: false for ones that open a dialog); java (a call "
								+ "chain in the JVM as expression: a class, then a static field or method, "
								+ "then fields or methods of each result, e.g. org.knime.gateway.impl.project."
								+ "ProjectManager.getInstance().getProjectIds(); Package.Class.class is the class "
								+ "itself; arguments are JSON literals, no variables, casts, or new); workbench "
								+ "(a workbench command by id as method; with no method lists the ids, "
								+ "narrowed by filter); page (JavaScript as expression, evaluated in the "
								+ "modern UI).",
						Tool.schema(List.of("target"),
								"target", Tool.enumProperty("What to call", "gateway", "desktop", "java", "workbench", "page"),
								"method", Tool.property("string", "Gateway method, desktop function, or workbench command id"),
								"params", Tool.property("object", "For gateway"),
								"args", Tool.property("array", "For desktop", Map.of()),
								"wait", Tool.bool("For desktop: return the result", true),
								"expression", Tool.property("string", "For java and page"),
								"depth", Tool.integer("For java: how deep to render", JAVA_DEPTH, 0, 8),
								"filter", Tool.property("string", "For workbench: part of a command id")),
						false, false,
						ApiTools::call),
				new Tool("knime_recipe",
						"Tested step lists for goals larger than one call: "
								+ String.join(", ", Recipes.index())
								+ ". No name lists them; with a name returns the steps (argument fills in the goal).",
						Tool.schema(List.of(),
								"name", Tool.property("string", "Recipe name"),
								"argument", Tool.property("string", "The goal or subject")),
						true, false,
						arguments -> arguments.string("name") == null
								? Recipes.index()
								: Recipes.find(arguments.string("name")).steps().apply(arguments.string("argument"))));
	}

	/**
	 * Each branch reads its own required argument with requiredString, so a missing method or
	 * expression fails only for the targets that need it. An unknown target throws
	 * IllegalArgumentException listing the five valid values.
	 */
	private static Object call(Arguments arguments) throws Exception {
		return switch (arguments.requiredString("target")) {
			case "gateway" -> Gateway.call(arguments.requiredString("method"),
					Tools.asMap(arguments.map("params")));
			case "desktop" -> Gateway.desktop(arguments.requiredString("method"),
					arguments.list("args"), arguments.bool("wait", true));
			case "java" -> JavaInspector.eval(arguments.requiredString("expression"),
					arguments.integer("depth", JAVA_DEPTH));
			// method is optional here. For example, {target: workbench, filter: "save"} returns
			// commandIds("save"), while {target: workbench, method: id} runs executeCommand(id)
			// and ignores filter.
			case "workbench" -> arguments.string("method") == null
					? EclipseInspector.commandIds(arguments.string("filter"))
					: EclipseInspector.executeCommand(arguments.string("method"));
			case "page" -> Page.get(null).evaluate(arguments.requiredString("expression"));
			default -> throw new IllegalArgumentException(
					"target must be gateway, desktop, java, workbench, or page");
		};
	}
}
