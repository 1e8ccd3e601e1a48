/*
 * Runs the Shuffle node behind an authenticated workflow listing with no licence set, and checks
 * that it fails with the licence checker's message while the upstream node still executes. The
 * host is pointed at a local BrataVan server through a plugin customization file, and the host and
 * server are stopped in finally.
 */
package com.bratavan.knime.example.shuffle;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import com.bratavan.knime.nodes.auth.basic.BasicNodeFactory;
import com.bratavan.knime.nodes.operation.getworkflows.GetWorkflowsNodeFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.knime.core.node.NodeSettings;
import org.knime.core.node.workflow.NativeNodeContainer;
import org.knime.core.node.workflow.NodeID;
import org.knime.core.node.workflow.WorkflowCreationHelper;
import org.knime.core.node.workflow.WorkflowManager;
import org.knime.stub.Host;

import stubs.bratavan.BrataVanServer;

/** The Shuffle node after a REST node's Structured Table, behind its licence check. */
class ShuffleNodeTest {

    /**
     * JUnit gives each test a fresh directory, which holds both the customization file and the
     * workspace, so no state carries over between runs.
     */
    @TempDir
    Path dir;

    @Test
    void withNoValidLicenseTheShuffleNodeRefusesWithTheCheckersMessage() throws Exception {
        final BrataVanServer server = new BrataVanServer(0);
        final Path customization = dir.resolve("customization.ini");
        // The key is the plugin ID plus the preference name; the host reads this file when it
        // starts, so the file must exist before Host.start.
        Files.writeString(customization, "com.bratavan.knime.plugin/brataVanUrl=" + server.url() + "\n");
        Host.start("-data", dir.resolve("ws").toString(), "-pluginCustomization", customization.toString());
        try {
            final WorkflowManager wfm = WorkflowManager.ROOT.createAndAddProject("test", new WorkflowCreationHelper());
            final NodeID basic = wfm.createAndAddNode(new BasicNodeFactory());
            final NodeID workflows = wfm.createAndAddNode(new GetWorkflowsNodeFactory());
            final NodeID shuffle = wfm.createAndAddNode(new ShuffleNodeFactory());
            // Port index 1 is the first data port, because index 0 of a KNIME node is its flow
            // variable port.
            wfm.addConnection(basic, 1, workflows, 1);
            wfm.addConnection(workflows, 1, shuffle, 1);
            set(wfm, basic, s -> {
                s.addString("username", "alice");
                s.addString("password", "secret");
            });
            set(wfm, shuffle, s -> s.addString("inputColumn", "Name"));

            // A false result means the shuffle node did not execute; the next line shows that the
            // failure lies in the shuffle node, not upstream.
            assertFalse(wfm.executeUpToHere(shuffle));
            assertTrue(wfm.getNodeContainer(workflows).getNodeContainerState().isExecuted());
            final String message = ((NativeNodeContainer)wfm.getNodeContainer(shuffle)).getNodeMessage().getMessage();
            assertTrue(message.startsWith("No license specified. Please obtain a license"), message);
        } finally {
            Host.stop();
            server.stop();
        }
    }

    /**
     * Saving the node's current settings first means the consumer edits only keys in the model
     * subtree, and everything else loads back unchanged.
     */
    private static void set(final WorkflowManager wfm, final NodeID id, final Consumer<NodeSettings> change)
        throws Exception {
        final NodeSettings settings = new NodeSettings("settings");
        wfm.saveNodeSettings(id, settings);
        change.accept(settings.getNodeSettings("model"));
        wfm.loadNodeSettings(id, settings);
    }
}
