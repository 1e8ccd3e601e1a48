package org.knime.core.node.workflow;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.knime.core.internal.ReferencedFile;
import org.knime.core.node.ExecutionMonitor;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettings;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.port.PortType;
import org.knime.core.node.extension.NodeFactoryProvider;

/**
 * Stand-in for KNIME's WorkflowManager: the root holds the projects; a project holds nodes and the
 * connections between their ports (port 0 being the flow variable port), configures nodes as they are
 * added, connected or changed, and executes them in the order of their connections, on the calling
 * thread. A project saves to and loads from its folder: workflow.knime (nodes, their places, connections)
 * and a settings.xml per node folder, in KNIME's XML config format; outputs are not saved.
 */
public class WorkflowManager extends NodeContainer {

    public static final WorkflowManager ROOT = new WorkflowManager(null, NodeID.ROOTID, "ROOT");

    private final String name;

    private final Map<NodeID, NodeContainer> nodes = new LinkedHashMap<>();

    private final List<ConnectionContainer> connections = new ArrayList<>();

    private int nextIndex = 1;

    private WorkflowContext context;

    private boolean dirty;

    private WorkflowManager(final WorkflowManager parent, final NodeID id, final String name) {
        super(parent, id);
        this.name = name;
    }

    public synchronized WorkflowManager createAndAddProject(final String projectName,
        final WorkflowCreationHelper helper) {
        final WorkflowManager project = new WorkflowManager(this, getID().createChild(nextIndex++), projectName);
        project.context = helper == null ? null : helper.getWorkflowContext();
        nodes.put(project.getID(), project);
        return project;
    }

    public synchronized void removeProject(final NodeID id) {
        nodes.remove(id);
    }

    public WorkflowContext getContext() {
        return context;
    }

    public boolean isDirty() {
        return dirty;
    }

    public synchronized NodeID createAndAddNode(final NodeFactory<?> factory) {
        return addNode(factory, nextIndex);
    }

    private NodeID addNode(final NodeFactory<?> factory, final int index) {
        final NativeNodeContainer node = new NativeNodeContainer(this, getID().createChild(index), factory);
        nextIndex = Math.max(nextIndex, index + 1);
        nodes.put(node.getID(), node);
        configure(node);
        dirty = true;
        return node.getID();
    }

    public synchronized boolean canRemoveNode(final NodeID id) {
        return nodes.containsKey(id);
    }

    /** Removes the node with its connections; the nodes it fed are reset, as in KNIME, the others keep their state. */
    public synchronized void removeNode(final NodeID id) {
        final List<NodeID> fed = connections.stream().filter(c -> c.getSource().equals(id))
            .map(ConnectionContainer::getDest).distinct().toList();
        connections.removeIf(c -> c.getSource().equals(id) || c.getDest().equals(id));
        nodes.remove(id);
        fed.forEach(this::resetAndConfigureNode);
        dirty = true;
    }

    /** The node with the id, in this workflow or in a project below it. */
    public synchronized NodeContainer findNodeContainer(final NodeID id) {
        if (nodes.containsKey(id)) {
            return nodes.get(id);
        }
        for (final NodeContainer node : nodes.values()) {
            if (node instanceof WorkflowManager inner && id.toString().startsWith(inner.getID() + ":")) {
                return inner.findNodeContainer(id);
            }
        }
        throw new IllegalArgumentException("No node " + id + " in " + name);
    }

    public synchronized NodeContainer getNodeContainer(final NodeID id) {
        final NodeContainer node = nodes.get(id);
        if (node == null) {
            throw new IllegalArgumentException("No node " + id + " in " + name);
        }
        return node;
    }

    public synchronized Collection<NodeContainer> getNodeContainers() {
        return new ArrayList<>(nodes.values());
    }

    public synchronized Collection<ConnectionContainer> getConnectionContainers() {
        return new ArrayList<>(connections);
    }

    public synchronized boolean canAddConnection(final NodeID source, final int sourcePort, final NodeID dest,
        final int destPort) {
        if (!(nodes.get(source) instanceof NativeNodeContainer from) || !(nodes.get(dest) instanceof NativeNodeContainer to)
            || source.equals(dest) || sourcePort < 0 || sourcePort >= from.getNrOutPorts() || destPort < 0
            || destPort >= to.getNrInPorts() || incoming(dest, destPort) != null || feeds(dest, source)) {
            return false;
        }
        final PortType out = from.getOutputType(sourcePort);
        final PortType in = to.getInputType(destPort);
        return out == null ? in == null : in != null && in.acceptsPortObjectClass(out.getPortObjectClass());
    }

    public synchronized ConnectionContainer addConnection(final NodeID source, final int sourcePort, final NodeID dest,
        final int destPort) {
        if (!canAddConnection(source, sourcePort, dest, destPort)) {
            throw new IllegalArgumentException(
                "Cannot connect " + source + " port " + sourcePort + " to " + dest + " port " + destPort);
        }
        final ConnectionContainer connection = new ConnectionContainer(source, sourcePort, dest, destPort);
        connections.add(connection);
        resetAndConfigureNode(dest);
        dirty = true;
        return connection;
    }

    public synchronized void removeConnection(final ConnectionContainer connection) {
        connections.remove(connection);
        resetAndConfigureNode(connection.getDest());
        dirty = true;
    }

    /** Whether the node feeds the other one, directly or through others (a connection back would be a cycle). */
    private boolean feeds(final NodeID from, final NodeID to) {
        return from.equals(to) || connections.stream().anyMatch(c -> c.getSource().equals(from) && feeds(c.getDest(), to));
    }

    private ConnectionContainer incoming(final NodeID dest, final int destPort) {
        return connections.stream().filter(c -> c.getDest().equals(dest) && c.getDestPort() == destPort).findFirst()
            .orElse(null);
    }

    public synchronized void saveNodeSettings(final NodeID id, final NodeSettingsWO settings) {
        ((NativeNodeContainer)getNodeContainer(id)).getNodeSettings().copyTo((NodeSettings)settings);
    }

    public synchronized void loadNodeSettings(final NodeID id, final NodeSettingsRO settings)
        throws InvalidSettingsException {
        ((NativeNodeContainer)getNodeContainer(id)).loadSettings(settings);
        resetAndConfigureNode(id);
        dirty = true;
    }

    /** Resets and configures the node and everything downstream of it. */
    public synchronized void resetAndConfigureNode(final NodeID id) {
        configure((NativeNodeContainer)getNodeContainer(id));
        connections.stream().filter(c -> c.getSource().equals(id)).map(ConnectionContainer::getDest).distinct()
            .toList().forEach(this::resetAndConfigureNode);
    }

    /** Resets and configures every node, from the nodes that nothing feeds downstream. */
    public synchronized void resetAndConfigureAll() {
        nodes.values().stream().filter(NativeNodeContainer.class::isInstance).map(NodeContainer::getID)
            .filter(id -> connections.stream().noneMatch(c -> c.getDest().equals(id))).toList()
            .forEach(this::resetAndConfigureNode);
    }

    private void configure(final NativeNodeContainer node) {
        node.configure(getInSpecs(node.getID()));
    }

    /** The specs at a node's data input ports, from the nodes that feed them (null where none does). */
    public synchronized PortObjectSpec[] getInSpecs(final NodeID id) {
        final PortObjectSpec[] specs = new PortObjectSpec[getNodeContainer(id).getNrInPorts() - 1];
        for (int port = 1; port <= specs.length; port++) {
            final ConnectionContainer c = incoming(id, port);
            specs[port - 1] = c == null ? null
                : ((NativeNodeContainer)nodes.get(c.getSource())).getOutputSpec(c.getSourcePort());
        }
        return specs;
    }

    /** Executes the nodes and what they need, in the order of their connections; true when all executed. */
    public synchronized boolean executeUpToHere(final NodeID... ids) {
        boolean all = true;
        for (final NodeID id : ids) {
            all &= execute((NativeNodeContainer)getNodeContainer(id));
        }
        return all;
    }

    public synchronized boolean executeAllAndWaitUntilDone() {
        return executeUpToHere(nodes.values().stream().filter(NativeNodeContainer.class::isInstance)
            .map(NodeContainer::getID).toArray(NodeID[]::new));
    }

    /**
     * Unlike KNIME, where executeAll only schedules the nodes and returns at once, this runs every
     * node to the end before it returns, and it drops the result that executeAllAndWaitUntilDone
     * gives.
     */
    public void executeAll() {
        executeAllAndWaitUntilDone();
    }

    /** Execution runs on the calling thread, so nothing is left to wait for. */
    public boolean waitWhileInExecution(final long time, final TimeUnit unit) {
        // KNIME blocks for up to the given time and returns whether execution finished; this stub
        // ignores time and unit and returns true at once.
        return true;
    }

    /** Execution runs on the calling thread, so nothing is left to cancel. */
    public void cancelExecution() {
        // nothing runs in the background
    }

    public void cancelExecution(final NodeContainer node) {
        // nothing runs in the background
    }

    /** The project's folder, once it has one. */
    public ReferencedFile getWorkingDir() {
        return context == null ? null : new ReferencedFile(context.getCurrentLocation());
    }

    /** Saves the project into its folder (which becomes its location). */
    public synchronized void save(final File directory, final ExecutionMonitor monitor, final boolean saveAll)
        throws IOException {
        // The monitor and saveAll arguments are ignored in this stub, so each call writes every
        // node's settings and reports no progress, whereas KNIME reports save progress to the
        // monitor.
        Files.createDirectories(directory.toPath());
        final NodeSettings workflow = new NodeSettings("workflow.knime");
        workflow.addString("name", name);
        final NodeSettings nodeList = workflow.addNodeSettings("nodes");
        for (final NodeContainer container : nodes.values()) {
            if (container instanceof NativeNodeContainer node) {
                final String folder = node.getName() + " (#" + node.getID().getIndex() + ")";
                final NodeSettings entry = nodeList.addNodeSettings("node_" + node.getID().getIndex());
                entry.addInt("id", node.getID().getIndex());
                entry.addString("node_settings_file", folder + "/settings.xml");
                if (node.getUIInformation() != null) {
                    entry.addStringArray("bounds", Arrays.stream(node.getUIInformation().getBounds())
                        .mapToObj(String::valueOf).toArray(String[]::new));
                }
                Files.createDirectories(directory.toPath().resolve(folder));
                try (OutputStream out = Files.newOutputStream(directory.toPath().resolve(folder + "/settings.xml"))) {
                    node.getNodeSettings().saveToXML(out);
                }
            }
        }
        final NodeSettings connectionList = workflow.addNodeSettings("connections");
        int n = 0;
        for (final ConnectionContainer c : connections) {
            final NodeSettings entry = connectionList.addNodeSettings("connection_" + n++);
            entry.addInt("sourceID", c.getSource().getIndex());
            entry.addInt("sourcePort", c.getSourcePort());
            entry.addInt("destID", c.getDest().getIndex());
            entry.addInt("destPort", c.getDestPort());
        }
        try (OutputStream out = Files.newOutputStream(directory.toPath().resolve("workflow.knime"))) {
            workflow.saveToXML(out);
        }
        context = new WorkflowContext.Factory(directory).createContext();
        dirty = false;
    }

    /** Loads the project saved in a folder into the root; its nodes come back configured, not executed. */
    public static WorkflowManager loadProject(final File directory) throws IOException, InvalidSettingsException {
        final NodeSettings workflow = new NodeSettings("workflow.knime");
        try (InputStream in = Files.newInputStream(directory.toPath().resolve("workflow.knime"))) {
            workflow.loadFromXML(in);
        }
        final WorkflowCreationHelper helper = new WorkflowCreationHelper();
        helper.setWorkflowContext(new WorkflowContext.Factory(directory).createContext());
        final WorkflowManager project = ROOT.createAndAddProject(directory.getName(), helper);
        synchronized (project) {
            final NodeSettings nodeList = workflow.getNodeSettings("nodes");
            for (final String key : nodeList.keySet()) {
                final NodeSettings entry = nodeList.getNodeSettings(key);
                final NodeSettings settings = new NodeSettings("settings.xml");
                try (InputStream in = Files.newInputStream(
                    directory.toPath().resolve(entry.getString("node_settings_file")))) {
                    settings.loadFromXML(in);
                }
                final NodeFactory<?> factory = NodeFactoryProvider.getInstance()
                    .getNodeFactory(settings.getString("factory"))
                    .orElseThrow(() -> new InvalidSettingsException("No node " + key + " from " + directory));
                final NodeID id = project.addNode(factory, entry.getInt("id"));
                try {
                    ((NativeNodeContainer)project.nodes.get(id)).loadSettings(settings);
                } catch (final InvalidSettingsException e) {
                    // as KNIME loads a workflow: the node keeps its defaults
                    NodeLogger.getLogger(WorkflowManager.class).warn(key + ": " + e.getMessage());
                }
                final String[] bounds = entry.getStringArray("bounds", (String[])null);
                if (bounds != null) {
                    ((NativeNodeContainer)project.nodes.get(id)).setUIInformation(NodeUIInformation.builder()
                        .setNodeLocation(Integer.parseInt(bounds[0]), Integer.parseInt(bounds[1]),
                            Integer.parseInt(bounds[2]), Integer.parseInt(bounds[3]))
                        .build());
                }
            }
            final NodeSettings connectionList = workflow.getNodeSettings("connections");
            for (final String key : connectionList.keySet()) {
                final NodeSettings c = connectionList.getNodeSettings(key);
                project.connections.add(new ConnectionContainer(project.getID().createChild(c.getInt("sourceID")),
                    c.getInt("sourcePort"), project.getID().createChild(c.getInt("destID")), c.getInt("destPort")));
            }
            project.resetAndConfigureAll();
            project.dirty = false;
        }
        return project;
    }

    private boolean execute(final NativeNodeContainer node) {
        if (node.getNodeContainerState().isExecuted()) {
            return true;
        }
        final PortObject[] objects = new PortObject[node.getNrInPorts() - 1];
        for (int port = 1; port < node.getNrInPorts(); port++) {
            final ConnectionContainer c = incoming(node.getID(), port);
            if (c != null) {
                final NativeNodeContainer source = (NativeNodeContainer)nodes.get(c.getSource());
                if (!execute(source)) {
                    return false;
                }
                objects[port - 1] = source.getOutputObject(c.getSourcePort());
            }
        }
        configure(node);
        return node.execute(objects);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public NodeContainerState getNodeContainerState() {
        return nodes.values().stream().allMatch(n -> n.getNodeContainerState().isExecuted())
            ? NodeContainerState.EXECUTED : NodeContainerState.CONFIGURED;
    }

    @Override
    public NodeMessage getNodeMessage() {
        return NodeMessage.NONE;
    }

    @Override
    public int getNrInPorts() {
        return 0;
    }

    @Override
    public int getNrOutPorts() {
        return 0;
    }
}
