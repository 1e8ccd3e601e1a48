/*
 * Sets up the node tests. start launches a local REST server on a free port, points the plugin's
 * URL preference at it through a customization file, starts the host on a ws workspace and creates
 * one project. All the helpers work on that project, and its state is held in static fields, so
 * start must run before them and stop must end both the host and the server.
 */
package com.bratavan.knime.nodes;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataRow;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeSettings;
import org.knime.core.node.workflow.NativeNodeContainer;
import org.knime.core.node.workflow.NodeID;
import org.knime.core.node.workflow.WorkflowCreationHelper;
import org.knime.core.node.workflow.WorkflowManager;
import org.knime.stub.Host;

import stubs.bratavan.BrataVanServer;

/** Test helper: the host with this part, the BrataVan stand-in, and one workflow project. */
final class Engine {

    static BrataVanServer server;

    static WorkflowManager wfm;

    private Engine() {}

    static void start(final Path dir) throws Exception {
        // Port 0 lets the system choose, so url() is read only after construction.
        server = new BrataVanServer(0);
        final Path customization = dir.resolve("customization.ini");
        // The line has the form plugin id/key=value, and the file must exist before Host.start
        // reads it.
        Files.writeString(customization, "com.bratavan.knime.plugin/brataVanUrl=" + server.url() + "\n");
        Host.start("-data", dir.resolve("ws").toString(), "-pluginCustomization", customization.toString());
        wfm = WorkflowManager.ROOT.createAndAddProject("test", new WorkflowCreationHelper());
    }

    static void stop() {
        Host.stop();
        server.stop();
    }

    static NodeID add(final NodeFactory<?> factory) {
        return wfm.createAndAddNode(factory);
    }

    /** Changes a node's stored model settings as its dialog would; returns them as the node then stores them. */
    static NodeSettings set(final NodeID id, final Consumer<NodeSettings> change) throws InvalidSettingsException {
        // Saving into fresh settings, editing the model subtree and loading it back mirrors a
        // dialog's apply. The settings are then read back from the node, so any defaults or
        // conversions applied on load show in the result.
        final NodeSettings settings = new NodeSettings("settings");
        wfm.saveNodeSettings(id, settings);
        change.accept(settings.getNodeSettings("model"));
        wfm.loadNodeSettings(id, settings);
        return Engine.node(id).getNodeSettings().getNodeSettings("model");
    }

    static NativeNodeContainer node(final NodeID id) {
        return (NativeNodeContainer)wfm.getNodeContainer(id);
    }

    /** The rows of a node's output table as text, cell by cell. */
    static List<List<String>> rows(final NodeID id, final int port) {
        final List<List<String>> rows = new ArrayList<>();
        // The cast assumes the port holds an executed table; each cell is read through toString,
        // so missing cells appear in whatever form that method gives.
        for (final DataRow row : (BufferedDataTable)node(id).getOutPort(port).getPortObject()) {
            final List<String> cells = new ArrayList<>();
            for (int i = 0; i < row.getNumCells(); i++) {
                final DataCell cell = row.getCell(i);
                cells.add(cell.toString());
            }
            rows.add(cells);
        }
        return rows;
    }
}
