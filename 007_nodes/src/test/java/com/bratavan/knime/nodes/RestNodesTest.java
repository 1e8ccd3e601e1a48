/*
 * Runs the REST nodes against a local test server whose data fixes the expected row counts. Each
 * test builds a chain in the shared Engine project: a Basic node carrying a username and password,
 * optionally a Timeout node, then the node under test. Each node's output port 1 is its result
 * table and port 2 passes the configuration on. The last test changes the shared preference store,
 * and that change stays in effect after it.
 */
package com.bratavan.knime.nodes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import com.bratavan.knime.Activator;
import com.bratavan.knime.nodes.auth.basic.BasicFromPreferencesNodeFactory;
import com.bratavan.knime.nodes.auth.basic.BasicNodeFactory;
import com.bratavan.knime.nodes.operation.getcategories.GetCategoriesNodeFactory;
import com.bratavan.knime.nodes.operation.getcategory.GetCategoryNodeFactory;
import com.bratavan.knime.nodes.operation.getnode.GetNodeNodeFactory;
import com.bratavan.knime.nodes.operation.getnodeimage.GetNodeImageNodeFactory;
import com.bratavan.knime.nodes.operation.getnodes.GetNodesNodeFactory;
import com.bratavan.knime.nodes.operation.getproduct.GetProductNodeFactory;
import com.bratavan.knime.nodes.operation.getproducts.GetProductsNodeFactory;
import com.bratavan.knime.nodes.operation.getversions.GetVersionsNodeFactory;
import com.bratavan.knime.nodes.operation.getworkflow.GetWorkflowNodeFactory;
import com.bratavan.knime.nodes.operation.getworkflows.GetWorkflowsNodeFactory;
import com.bratavan.knime.nodes.operation.search.SearchNodeFactory;
import com.bratavan.knime.nodes.timeout.TimeoutNodeFactory;

import org.eclipse.jface.preference.IPreferenceStore;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.workflow.NodeID;

/** Configuration chains and the eleven REST nodes against the BrataVan stand-in. */
class RestNodesTest {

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

    /**
     * The password is a parameter so that tests can choose between credentials that succeed and
     * credentials that fail.
     */
    private static NodeID basic(final String password) throws Exception {
        final NodeID basic = Engine.add(new BasicNodeFactory());
        Engine.set(basic, s -> {
            s.addString("username", "alice");
            s.addString("password", password);
        });
        return basic;
    }

    /**
     * Links a configuration output to the new node's configuration input, both on port 1.
     */
    private static NodeID after(final NodeID config, final NodeFactory<?> factory) {
        final NodeID node = Engine.add(factory);
        Engine.wfm.addConnection(config, 1, node, 1);
        return node;
    }

    @Test
    void basicAndTimeoutsFeedEveryRestNodeAndPassTheConfigurationOn() throws Exception {
        // The order of this list fixes the indexes used below: 0 lists workflows, 1 gets one
        // workflow, 2 lists versions, 5 searches and 8 lists nodes.
        final NodeID timeout = after(basic("secret"), new TimeoutNodeFactory());
        final List<NodeFactory<?>> factories = List.of(new GetWorkflowsNodeFactory(), new GetWorkflowNodeFactory(),
            new GetVersionsNodeFactory(), new GetProductsNodeFactory(), new GetProductNodeFactory(),
            new SearchNodeFactory(), new GetCategoriesNodeFactory(), new GetCategoryNodeFactory(),
            new GetNodesNodeFactory(), new GetNodeNodeFactory(), new GetNodeImageNodeFactory());
        final NodeID[] nodes = factories.stream().map(f -> after(timeout, f)).toArray(NodeID[]::new);
        // The search node is given a query before anything runs.
        Engine.set(nodes[5], s -> s.addString("query", "html"));

        // executeUpToHere returns true only when all the given nodes execute; on failure the
        // message lists the node containers.
        assertTrue(Engine.wfm.executeUpToHere(nodes), () -> Engine.wfm.getNodeContainers().toString());
        for (final NodeID node : nodes) {
            assertFalse(Engine.rows(node, 1).isEmpty(), Engine.node(node).getName());
            // Port 2 must hand on the very object the Timeout node produced, not a copy.
            assertSame(Engine.node(timeout).getOutPort(1).getPortObject(), Engine.node(node).getOutPort(2).getPortObject());
        }
        // These counts come from the test server's data: 4 workflows, 11 versions and 2 search
        // hits for the query.
        assertEquals(4, Engine.rows(nodes[0], 1).size());
        assertEquals("01 Query Elasticsearch", Engine.rows(nodes[1], 1).get(0).get(1));
        assertEquals(11, Engine.rows(nodes[2], 1).size());
        assertEquals(2, Engine.rows(nodes[5], 1).size());
        assertEquals("com.bratavan.knime.nodes.auth.basic.BasicNodeFactory", Engine.rows(nodes[8], 1).get(0).get(0));
    }

    @Test
    void pagingAndRawResponse() throws Exception {
        final NodeID nodes = after(basic("secret"), new GetNodesNodeFactory());
        // In the test above, the first entry listed is the Basic factory, so skipping 1 with a
        // limit of 2 yields 2 rows starting with the Search factory.
        Engine.set(nodes, s -> {
            s.addBoolean("skipEnabled", true);
            s.addInt("skip", 1);
            s.addBoolean("limitEnabled", true);
            s.addInt("limit", 2);
        });
        assertTrue(Engine.wfm.executeUpToHere(nodes));
        final List<List<String>> rows = Engine.rows(nodes, 1);
        assertEquals(2, rows.size());
        assertEquals("com.bratavan.knime.nodes.operation.search.SearchNodeFactory", rows.get(0).get(0));

        // In raw form the node returns a single row with the response body and the status code.
        Engine.set(nodes, s -> s.addString("resultFormat", "raw_response"));
        assertTrue(Engine.wfm.executeUpToHere(nodes));
        final List<String> raw = Engine.rows(nodes, 1).get(0);
        assertTrue(raw.get(0).contains("\"total\""), raw.get(0));
        assertEquals("200", raw.get(1));
    }

    @Test
    void aWrongPasswordGivesTheNodesError() throws Exception {
        final NodeID nodes = after(basic("wrong"), new GetNodesNodeFactory());
        // With the wrong password the node fails to execute, and its message carries the HTTP
        // status.
        assertFalse(Engine.wfm.executeUpToHere(nodes));
        assertTrue(Engine.node(nodes).getNodeMessage().getMessage().contains("Encountered HTTP status 401"),
            Engine.node(nodes).getNodeMessage().getMessage());
    }

    @Test
    void basicFromPreferencesTakesTheBrataVanCredentials() throws Exception {
        final NodeID workflow = after(Engine.add(new BasicFromPreferencesNodeFactory()), new GetWorkflowNodeFactory());
        // Before any credentials are stored, the chain fails to execute.
        assertFalse(Engine.wfm.executeUpToHere(workflow));

        final IPreferenceStore preferences = Activator.getDefault().getPreferenceStore();
        preferences.setValue("personalBrataVanUsername", "alice");
        preferences.setValue("personalBrataVanPassword", "secret");
        // The stored values are picked up only after the nodes are reset and configured again.
        Engine.wfm.resetAndConfigureAll();
        assertTrue(Engine.wfm.executeUpToHere(workflow), Engine.node(workflow).getNodeMessage().getMessage());
        assertEquals(1, Engine.rows(workflow, 1).size());
    }
}
