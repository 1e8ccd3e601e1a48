/*
 * Step lists for goals larger than one tool call, each made of this server's own tools. A recipe's
 * steps take the goal or subject the client names (or a placeholder when it names none).
 */
package com.bratavan.knime.mcp;

import java.util.List;
import java.util.function.Function;

/** Tested step lists of this server's tools. */
final class Recipes {

    /** A named step list; the function fills in the goal. */
    record Recipe(String name, Function<String, List<String>> steps) {}

    static final List<Recipe> ALL = List.of(
            new Recipe("build-workflow", goal -> List.of(
                    "knime_node_search with words of the goal (" + or(goal) + ") to find the factories",
                    "knime_node_description of each factory for its ports and settings",
                    "knime_build_workflow with the nodes, their settings and the connections; execute true",
                    "knime_node_output of the last node to check the result",
                    "knime_save to keep the workflow")),
            new Recipe("fix-failing-node", node -> List.of(
                    "knime_workflow to see the states and messages of the nodes",
                    "knime_diagnose for the failing node (" + or(node) + ")",
                    "knime_configure to read its settings, then again with values to change them",
                    "knime_execute to run it again",
                    "knime_node_output to check the result")),
            new Recipe("check-changes", workflow -> List.of(
                    "knime_baseline with action record for the workflow (" + or(workflow) + ")",
                    "make the change, e.g. with knime_configure or knime_edit_workflow",
                    "knime_execute the changed nodes",
                    "knime_baseline with action verify to compare the outputs with the record")));

    private Recipes() {}

    private static String or(final String argument) {
        return argument == null || argument.isBlank() ? "as given" : argument;
    }

    /** The names of the recipes. */
    static List<String> index() {
        return ALL.stream().map(Recipe::name).toList();
    }

    static Recipe find(final String name) {
        return ALL.stream().filter(recipe -> recipe.name().equals(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No recipe " + name + "; there are " + index()));
    }
}
