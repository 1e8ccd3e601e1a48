/*
 * Runs the program inside the test JVM with the MCP server on, then drives the knime_api,
 * knime_recipe and knime_call tools through Mcp's raw HTTP JSON-RPC requests and compares the text
 * they return. Both tests share one program and one temporary home, started once for the class.
 * The second test creates and saves a workflow named demo, then closes it and switches back to the
 * Java UI.
 */
package com.bratavan.knime.mcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.knime.ui.java.command.SwitchToWebUIHandler;

/** knime_api, knime_call and knime_recipe against the running program and its modern UI. */
class ApiToolsTest {

    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        // Mcp.start sets port 0 and leaves Mcp.port at 0, so Mcp.http finds the chosen port
        // through ServerComponent.running().
        Mcp.start(dir);
    }

    @AfterAll
    static void stop() {
        // Also clears the enabled, token and port properties, so later test classes in this JVM do
        // not start with them.
        Mcp.stop();
    }

    private static String call(final String arguments) throws Exception {
        // A tool error comes back as an AssertionError carrying the tool's text, which the tests
        // below catch with assertThrows.
        return Mcp.tool("knime_call", arguments);
    }

    @Test
    void theCatalogueFindsByEveryWordAndTheRecipesFillIn() throws Exception {
        assertTrue(Mcp.tool("knime_api", "{}").contains("Desktop functions: 7. Workflow commands: 3."));
        // Each word of the query, list and group, occurs in the one method returned.
        assertEquals("SpaceService.listWorkflowGroup(spaceId:String, spaceProviderId:String, itemId:String)",
            Mcp.tool("knime_api", "{\"query\":\"list group\"}"));
        assertEquals("command:connect{destinationNodeId, destinationPortIdx, sourceNodeId, sourcePortIdx}",
            Mcp.tool("knime_api", "{\"query\":\"command source port\"}"));
        // With limit 2 the tail counts the matches not listed: two shown and five more makes seven
        // that match desktop.
        assertTrue(Mcp.tool("knime_api", "{\"query\":\"desktop\",\"limit\":2}").endsWith("… 5 more, narrow the query"));
        assertEquals("No API matches \"nothing such\".", Mcp.tool("knime_api", "{\"query\":\"nothing such\"}"));
        assertTrue(Mcp.tool("knime_recipe", "{\"name\":\"build-workflow\",\"argument\":\"list nodes\"}")
            .contains("(list nodes)"));
    }

    @Test
    void callsReachTheGatewayTheDesktopAndTheJvmOnceTheModernUiIsShown() throws Exception {
        final String gateway = "{\"target\":\"gateway\",\"method\":\"SpaceService.%s\",\"params\":%s}";
        final String root = "{\"spaceId\":\"local\",\"spaceProviderId\":\"local\",\"itemId\":\"root\"";
        // The gateway and desktop calls below need the modern UI, so the handler that switches to
        // it runs first, with no event.
        new SwitchToWebUIHandler().execute(null);

        call(String.format(gateway, "createWorkflow", root + ",\"itemName\":\"demo\"}"));
        assertEquals("{\"path\":[],\"items\":[{\"id\":\"demo\",\"name\":\"demo\",\"type\":\"Workflow\"}]}",
            call(String.format(gateway, "listWorkflowGroup", root + "}")));
        assertTrue(assertThrows(AssertionError.class, () -> call(String.format(gateway, "nope", "{}"))).getMessage()
            .contains("SpaceService.nope failed: method not found"));
        // An unknown space id fails with a message that names both the space asked for and the one
        // that exists, followed by the exception as JSON.
        assertTrue(assertThrows(AssertionError.class, () -> call(String.format(gateway, "listWorkflowGroup",
            "{\"spaceId\":\"hub\",\"spaceProviderId\":\"local\",\"itemId\":\"root\"}"))).getMessage()
            .contains("failed: No space local/hub; there is local/local ({\"exceptionTypeName\""));

        final String desktop = "{\"target\":\"desktop\",\"method\":\"%s\",\"args\":%s}";
        assertEquals("true", call(String.format(desktop, "openProject", "[\"local\",\"demo\",\"local\"]")));
        assertEquals("[\"demo\"]", call("{\"target\":\"java\",\"expression\":"
            + "\"org.knime.gateway.impl.project.ProjectManager.getInstance().getProjectIds()\"}"));
        assertTrue(assertThrows(AssertionError.class, () -> call(String.format(desktop, "openProject", "[\"local\"]")))
            .getMessage().contains("openProject takes 3 arguments: openProject(String, String, String)"));
        // saveProject refuses a JSON object as its second argument but takes false on the next
        // line.
        assertThrows(AssertionError.class, () -> call(String.format(desktop, "saveProject", "[\"demo\",{\"a\":1}]")));
        assertEquals("true", call(String.format(desktop, "saveProject", "[\"demo\",false]")));
        assertTrue(Files.isRegularFile(dir.resolve("ws/demo/workflow.knime")));
        // Closing demo and going back to the Java UI leaves the shared program as this test found
        // it.
        call(String.format(desktop, "forceCloseProjects", "[[\"demo\"]]"));
        call(String.format(desktop, "switchToJavaUI", "[]"));
    }
}
