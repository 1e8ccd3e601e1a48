/*
 * Calls the tools one at a time through Mcp.tool, against a server started once for the class
 * under a temporary directory whose ws folder serves as the workspace. Each tool answers with JSON
 * text, which the tests either parse or search as a string. The workflow test is one sequence in
 * which every call depends on the state left by the one before it, from creating a project through
 * building, running, editing, saving and deleting it.
 */
package com.bratavan.knime.mcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The application, workflow and node tools against the running program. */
class ToolsTest {

    /**
     * Shared by all tests of the class, so the workspace under ws keeps whatever the tests before
     * left there.
     */
    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        Mcp.start(dir);
    }

    @AfterAll
    static void stop() {
        Mcp.stop();
    }

    /**
     * This assumes the tool answered with a JSON object; any other top-level value fails with a
     * ClassCastException.
     */
    private static Map<?, ?> json(final String text) {
        return (Map<?, ?>)Json.parse(text);
    }

    @Test
    void applicationToolsAnswerFromTheRunningProgram() throws Exception {
        // The status tool must report that this test run has no UI.
        final Map<?, ?> status = json(Mcp.tool("knime_status", "{}"));
        assertEquals("5.4.0", status.get("knimeVersion"));
        assertEquals(false, status.get("ui"));
        // Plugins are filtered both by text and by bundle state.
        assertTrue(Mcp.tool("knime_plugins", "{\"filter\":\"bratavan\",\"state\":\"ACTIVE\"}")
            .contains("\"com.bratavan.knime.mcp.plugin\""));
        // Writing one preference and then reading another checks both directions. The effective
        // URL must equal the one Mcp configured, and the written value must reach the plugin's
        // prefs file under the workspace metadata.
        Mcp.tool("knime_preferences", "{\"plugin\":\"com.bratavan.knime.plugin\",\"key\":\"personalBrataVanUsername\","
            + "\"value\":\"alice\"}");
        final Map<?, ?> preference =
            json(Mcp.tool("knime_preferences", "{\"plugin\":\"com.bratavan.knime.plugin\",\"key\":\"brataVanUrl\"}"));
        assertEquals(Mcp.bratavan.url(), preference.get("effective"));
        assertTrue(Files.readString(dir.resolve("ws/.metadata/.plugins/org.eclipse.core.runtime/.settings/"
            + "com.bratavan.knime.plugin.prefs")).contains("personalBrataVanUsername=alice"));
        // This relies on the server having logged its listening line during start.
        assertTrue(Mcp.tool("knime_logs", "{\"filter\":\"MCP server listens\"}").contains("MCP server listens"));
        assertTrue(json(Mcp.tool("knime_diagnose", "{}")).containsKey("jvm"));
    }

    @Test
    void aWorkflowIsBuiltRunChangedSavedClosedAndDeleted() throws Exception {
        // Opening a name that does not exist creates the project.
        assertEquals(true, json(Mcp.tool("knime_open_workflow", "{\"name\":\"demo\"}")).get("created"));
        // Nodes are named by ref within the request, connected from b to n and executed at once;
        // the answer must contain no "error" text.
        final String built = Mcp.tool("knime_build_workflow", "{\"nodes\":["
            + "{\"ref\":\"b\",\"factory\":\"com.bratavan.knime.nodes.auth.basic.BasicNodeFactory\","
            + "\"settings\":{\"username\":\"alice\",\"password\":\"secret\"}},"
            + "{\"ref\":\"n\",\"factory\":\"com.bratavan.knime.nodes.operation.getnodes.GetNodesNodeFactory\"}],"
            + "\"connections\":[{\"from\":\"b\",\"to\":\"n\"}],\"execute\":true}");
        assertFalse(built.contains("error"), built);
        // The second node added gets the id root:2, and unconfigured it returns all 10 entries the
        // test server holds.
        assertEquals(10, json(Mcp.tool("knime_node_output", "{\"nodeId\":\"root:2\"}")).get("rowCount"));

        // Without values, configure only reads the settings; with values, it changes them and
        // drops the node back to CONFIGURED.
        assertTrue(Mcp.tool("knime_configure", "{\"nodeId\":\"root:1\"}").contains("\"username\":\"alice\""));
        Mcp.tool("knime_configure", "{\"nodeId\":\"root:2\",\"values\":{\"limitEnabled\":true,\"limit\":2}}");
        assertTrue(Mcp.tool("knime_workflow", "{}").contains("\"state\":\"CONFIGURED\""));
        Mcp.tool("knime_execute", "{}");
        // With the limit of 2 set above, execution yields 2 rows, and the reset below clears the
        // output again.
        assertEquals(2, ((List<?>)json(Mcp.tool("knime_node_output", "{\"nodeId\":\"root:2\"}")).get("rows")).size());
        Mcp.tool("knime_execute", "{\"action\":\"reset\"}");
        assertTrue(Mcp.tool("knime_node_output", "{\"nodeId\":\"root:2\"}").contains("not executed"));

        // Connection ids take the form "source:port -> target:port". After the delete, connecting
        // by node ids alone restores the link before the next run.
        assertTrue(Mcp.tool("knime_edit_workflow", "{\"delete\":{\"connectionIds\":[\"root:1:1 -> root:2:1\"]}}")
            .contains("\"disconnected\":[\"root:1:1 -> root:2:1\"]"));
        Mcp.tool("knime_edit_workflow", "{\"connect\":[{\"from\":\"root:1\",\"to\":\"root:2\"}]}");
        Mcp.tool("knime_execute", "{}");
        final String baseline = dir.resolve("baseline.json").toString();
        // Verifying right after recording against unchanged outputs must report ok.
        Mcp.tool("knime_baseline", "{\"mode\":\"record\",\"file\":\"" + baseline + "\"}");
        assertEquals(true, json(Mcp.tool("knime_baseline", "{\"mode\":\"verify\",\"file\":\"" + baseline + "\"}"))
            .get("ok"));

        Mcp.tool("knime_save", "{}");
        // Saving writes the limit into the node's settings.xml as an xint, inside a folder named
        // after the node and its id suffix.
        assertTrue(Files.readString(dir.resolve("ws/demo/Get Nodes (#2)/settings.xml"))
            .contains("<entry key=\"limit\" type=\"xint\" value=\"2\"/>"));
        // Closing leaves the project on disk, where the workflows listing still finds it. Deleting
        // requires confirm to repeat the path.
        Mcp.tool("knime_close_workflow", "{}");
        assertTrue(Mcp.tool("knime_workflows", "{}").contains("\"path\":\"demo\""));
        Mcp.tool("knime_delete_workflow", "{\"path\":\"demo\",\"confirm\":\"demo\"}");
        assertFalse(Files.exists(dir.resolve("ws/demo")));
    }

    @Test
    void configureKeepsTheTypeASettingIsStoredAs() throws Exception {
        // Every call passes this projectId, so this test works on its own project.
        final String project = (String)json(Mcp.tool("knime_open_workflow", "{\"name\":\"types\"}")).get("projectId");
        final String node = "{\"projectId\":\"" + project + "\",\"nodeId\":\"root:1\"";
        Mcp.tool("knime_build_workflow", "{\"projectId\":\"" + project + "\",\"nodes\":[{\"ref\":\"g\","
            + "\"factory\":\"com.bratavan.knime.nodes.operation.getnode.GetNodeNodeFactory\"}]}");
        // A number given for a setting stored as a string comes back as the string "5.4", so
        // configure keeps the stored type.
        Mcp.tool("knime_configure", node + ",\"values\":{\"knimeVersion\":5.4}}");
        final String settings = Mcp.tool("knime_configure", node + "}");
        assertTrue(settings.contains("\"knimeVersion\":\"5.4\""), settings);
        // discard closes the project without saving it.
        Mcp.tool("knime_close_workflow", "{\"projectId\":\"" + project + "\",\"discard\":true}");
    }

    @Test
    void nodeSearchAndDescriptionListTheNodesOfTheParts() throws Exception {
        // A search by words must find the factory, and the description must list a dialog option,
        // a port name and the port's object type.
        assertTrue(Mcp.tool("knime_node_search", "{\"query\":\"get node image\"}")
            .contains("com.bratavan.knime.nodes.operation.getnodeimage.GetNodeImageNodeFactory"));
        final String description = Mcp.tool("knime_node_description",
            "{\"factory\":\"com.bratavan.knime.nodes.timeout.TimeoutNodeFactory\"}");
        assertTrue(description.contains("Connect Timeout") && description.contains("Configuration Input"),
            description);
        assertTrue(description.contains("\"type\":\"ConfigPortObject\""), description);
    }
}
