/*
 * Builds one workflow in a temporary workspace, connects the Basic node to the Timeout node, runs
 * them, and keeps the Timeout node's output as a ConfigPortObject that both tests share. One test
 * saves the spec and the object with their serializers into ModelContent, loads them back, and
 * compares the description and the summary. The other renders the object's port view and checks
 * the HTML rows, including that the password appears only masked.
 */
package com.bratavan.knime.nodes.port;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import com.bratavan.knime.nodes.auth.basic.BasicNodeFactory;
import com.bratavan.knime.nodes.timeout.TimeoutNodeFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.ModelContent;
import org.knime.core.node.NodeSettings;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.workflow.NativeNodeContainer;
import org.knime.core.node.workflow.NodeID;
import org.knime.core.node.workflow.WorkflowCreationHelper;
import org.knime.core.node.workflow.WorkflowManager;
import org.knime.core.webui.node.port.PortViewManager;
import org.knime.stub.Host;

/** The configuration port's save and load, and its view, after Basic and Timeouts executed. */
class ConfigPortTest {

    /**
     * Because the field is static, JUnit creates one directory for the whole class, and start
     * passes it to Host.start as the -data argument.
     */
    @TempDir
    static Path dir;

    /**
     * Set once in start and only read by the tests, so both tests depend on the workflow having
     * run during setup.
     */
    private static ConfigPortObject config;

    @BeforeAll
    static void start() throws Exception {
        Host.start("-data", dir.toString());
        final WorkflowManager wfm = WorkflowManager.ROOT.createAndAddProject("port", new WorkflowCreationHelper());
        final NodeID basic = wfm.createAndAddNode(new BasicNodeFactory());
        final NodeID timeout = wfm.createAndAddNode(new TimeoutNodeFactory());
        final NodeSettings settings = new NodeSettings("settings");
        // The node's current settings are saved first, so the tree that is loaded back is complete
        // and differs only in the user name and password added below.
        wfm.saveNodeSettings(basic, settings);
        settings.getNodeSettings("model").addString("username", "alice");
        settings.getNodeSettings("model").addString("password", "secret");
        wfm.loadNodeSettings(basic, settings);
        // Index 1 is used on both sides because index 0 of a native node is its flow variable
        // port.
        wfm.addConnection(basic, 1, timeout, 1);
        // If the run does not succeed, this assertion stops the setup, and with it every test in
        // the class.
        assertTrue(wfm.executeUpToHere(timeout));
        // Out port 1 is the same data output that the connection above uses. The cast fails if the
        // node emits a different port type.
        config = (ConfigPortObject)((NativeNodeContainer)wfm.getNodeContainer(timeout)).getOutPort(1).getPortObject();
    }

    @AfterAll
    static void stop() {
        Host.stop();
    }

    @Test
    void specAndObjectSurviveSaveAndLoad() throws Exception {
        final ModelContent model = new ModelContent("spec");
        // The spec is round-tripped first because the loaded spec is what the object serializer
        // receives when it loads.
        new ConfigPortObjectSpec.Serializer().savePortObjectSpec(config.getSpec(), model);
        final ConfigPortObjectSpec loaded = new ConfigPortObjectSpec.Serializer().loadPortObjectSpec(model);
        assertEquals(config.getSpec().getDescription(), loaded.getDescription());

        final ModelContent object = new ModelContent("object");
        new ConfigPortObject.Serializer().savePortObject(config, object, new ExecutionMonitor());
        final PortObject loadedObject =
            new ConfigPortObject.Serializer().loadPortObject(object, loaded, new ExecutionMonitor());
        assertEquals(config.getSummary(), loadedObject.getSummary());
    }

    @Test
    void viewListsUrlUserMaskedPasswordAndTimeouts() {
        final String html = PortViewManager.getPortView(ConfigPortObject.class, config.getSpec(), config).orElseThrow()
            .getPage().getContent();
        assertTrue(html.contains("<td>URL</td><td>" + config.getSpec().getUrl() + "</td>"), html);
        assertTrue(html.contains("<td>Username</td><td>alice</td>"), html);
        assertTrue(html.contains("<td>Password</td><td>*****************</td>"), html);
        assertTrue(html.contains("<td>Connect Timeout</td><td>10 s</td>"), html);
        assertTrue(html.contains("border-collapse"), html);
        // The password must never show in plain text anywhere on the page, not only in its table
        // row.
        assertFalse(html.contains("secret"), html);
    }
}
