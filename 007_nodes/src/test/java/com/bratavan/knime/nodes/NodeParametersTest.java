/*
 * Checks how the node settings behave inside the engine: defaults, loading of older settings
 * without newer keys, persistors that convert values, and validation that keeps a node from
 * configuring. Each test adds new nodes to the single project that Engine shares, mostly behind a
 * Basic node so that a configuration arrives on input port 1. Column names are read from output
 * specs after configuration, with no execution needed.
 */
package com.bratavan.knime.nodes;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import com.bratavan.knime.nodes.auth.basic.BasicNodeFactory;
import com.bratavan.knime.nodes.operation.getnode.GetNodeNodeFactory;
import com.bratavan.knime.nodes.operation.getnodeimage.GetNodeImageNodeFactory;
import com.bratavan.knime.nodes.operation.getnodes.GetNodesNodeFactory;
import com.bratavan.knime.nodes.operation.search.SearchNodeFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.knime.core.data.DataTableSpec;
import org.knime.core.node.NodeSettings;
import org.knime.core.node.workflow.NodeID;

/** The node parameters as the engine loads, validates and saves them. */
class NodeParametersTest {

    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        Engine.start(dir);
    }

    @AfterAll
    static void stop() {
        Engine.stop();
    }

    private static String[] columns(final NodeID id) {
        // Port 1 is the first data output, and its spec is already known once the node has
        // configured.
        return ((DataTableSpec)Engine.node(id).getOutPort(1).getPortObjectSpec()).getColumnNames();
    }

    private static NodeID chained(final org.knime.core.node.NodeFactory<?> factory) {
        // Every call adds a new pair to the shared project, so nodes from earlier tests stay
        // alongside.
        final NodeID basic = Engine.add(new BasicNodeFactory());
        final NodeID node = Engine.add(factory);
        Engine.wfm.addConnection(basic, 1, node, 1);
        return node;
    }

    @Test
    void resultFormatDefaultsToTheTableAndOldSettingsWithoutItLoadAsRawResponse() throws Exception {
        final NodeID nodes = chained(new GetNodesNodeFactory());
        // With the default result format the node offers its table columns.
        assertArrayEquals(new String[]{"BrataVan ID", "Name", "URL"}, columns(nodes));

        // These settings lack resultFormat, as older ones would, so the node must treat them as
        // raw response, keep the given limit and fill skipEnabled with false.
        final NodeSettings old = new NodeSettings("settings");
        old.addNodeSettings("model").addBoolean("limitEnabled", true);
        old.getNodeSettings("model").addInt("limit", 3);
        Engine.wfm.loadNodeSettings(nodes, old);
        assertArrayEquals(new String[]{"body", "status"}, columns(nodes));
        final NodeSettings saved = Engine.node(nodes).getNodeSettings().getNodeSettings("model");
        assertEquals("raw_response", saved.getString("resultFormat"));
        assertEquals(3, saved.getInt("limit"));
        assertFalse(saved.getBoolean("skipEnabled"));
    }

    @Test
    void persistorsRoundTripKindsAddNodeNameAndPassword() throws Exception {
        final NodeID search = chained(new SearchNodeFactory());
        // An empty change shows the default kind array, and a two-value array must come back
        // unchanged.
        assertArrayEquals(new String[]{"node"}, Engine.set(search, s -> {}).getStringArray("kind"));
        assertArrayEquals(new String[]{"workflow", "iu"},
            Engine.set(search, s -> s.addStringArray("kind", "workflow", "iu")).getStringArray("kind"));

        final NodeID image = chained(new GetNodeImageNodeFactory());
        // addNodeName defaults to false and keeps true once set.
        assertFalse(Engine.set(image, s -> {}).getBoolean("addNodeName"));
        assertTrue(Engine.set(image, s -> s.addBoolean("addNodeName", true)).getBoolean("addNodeName"));

        final NodeID basic = Engine.add(new BasicNodeFactory());
        // The password must not appear as plain text in the saved settings, and saving again
        // without a change must reproduce the same stored form.
        final NodeSettings saved = Engine.set(basic, s -> s.addString("password", "secret"));
        assertFalse(saved.toString().contains("secret"), saved.toString());
        assertEquals(saved.getString("password"), Engine.set(basic, s -> {}).getString("password"));
    }

    @Test
    void validationKeepsANodeWithoutItsRequiredValueFromConfiguring() throws Exception {
        final NodeID node = chained(new GetNodeNodeFactory());
        // Behind a Basic node the node configures at first; an empty required value then stops it,
        // and its message must name the field.
        assertTrue(Engine.node(node).getNodeContainerState().isConfigured());
        Engine.set(node, s -> s.addString("brataVanId", ""));
        assertFalse(Engine.node(node).getNodeContainerState().isConfigured());
        assertTrue(Engine.node(node).getNodeMessage().getMessage().contains("BrataVan ID"),
            Engine.node(node).getNodeMessage().getMessage());
    }
}
