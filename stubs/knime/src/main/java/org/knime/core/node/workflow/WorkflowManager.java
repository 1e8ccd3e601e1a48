package org.knime.core.node.workflow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.port.PortType;

/**
 * Stand-in for KNIME's WorkflowManager: the root holds the projects; a project holds nodes and the
 * connections between their ports (port 0 being the flow variable port), configures nodes as they are
 * added, connected or changed, and executes them in the order of their connections.
 */
public class WorkflowManager extends NodeContainer {

    public static final WorkflowManager ROOT = new WorkflowManager(null, NodeID.ROOTID, "ROOT");

    private final String name;

    private final Map<NodeID, NodeContainer> nodes = new LinkedHashMap<>();

    private final List<ConnectionContainer> connections = new ArrayList<>();

    private int nextIndex = 1;

    private WorkflowManager(final WorkflowManager parent, final NodeID id, final String name) {
        super(parent, id);
        this.name = name;
    }

    public synchronized WorkflowManager createAndAddProject(final String projectName,
        final WorkflowCreationHelper helper) {
        final WorkflowManager project = new WorkflowManager(this, getID().createChild(nextIndex++), projectName);
        nodes.put(project.getID(), project);
        return project;
    }

    public synchronized NodeID createAndAddNode(final NodeFactory<?> factory) {
        final NativeNodeContainer node = new NativeNodeContainer(this, getID().createChild(nextIndex++), factory);
        nodes.put(node.getID(), node);
        configure(node);
        return node.getID();
    }

    public synchronized void removeNode(final NodeID id) {
        connections.removeIf(c -> c.getSource().equals(id) || c.getDest().equals(id));
        nodes.remove(id);
        resetAndConfigureAll();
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
            || destPort >= to.getNrInPorts() || incoming(dest, destPort) != null) {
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
        return connection;
    }

    public synchronized void removeConnection(final ConnectionContainer connection) {
        connections.remove(connection);
        resetAndConfigureNode(connection.getDest());
    }

    private ConnectionContainer incoming(final NodeID dest, final int destPort) {
        return connections.stream().filter(c -> c.getDest().equals(dest) && c.getDestPort() == destPort).findFirst()
            .orElse(null);
    }

    public synchronized void saveNodeSettings(final NodeID id, final NodeSettingsWO settings) {
        ((NativeNodeContainer)getNodeContainer(id)).saveSettings(settings);
    }

    public synchronized void loadNodeSettings(final NodeID id, final NodeSettingsRO settings)
        throws InvalidSettingsException {
        ((NativeNodeContainer)getNodeContainer(id)).loadSettings(settings);
        resetAndConfigureNode(id);
    }

    /** Resets and configures the node and everything downstream of it. */
    public synchronized void resetAndConfigureNode(final NodeID id) {
        configure((NativeNodeContainer)getNodeContainer(id));
        connections.stream().filter(c -> c.getSource().equals(id)).map(ConnectionContainer::getDest).distinct()
            .toList().forEach(this::resetAndConfigureNode);
    }

    public synchronized void resetAndConfigureAll() {
        nodes.values().stream().filter(NativeNodeContainer.class::isInstance)
            .forEach(n -> configure((NativeNodeContainer)n));
        // a second pass, so every node sees the specs of the nodes before it
        nodes.values().stream().filter(NativeNodeContainer.class::isInstance)
            .forEach(n -> configure((NativeNodeContainer)n));
    }

    private void configure(final NativeNodeContainer node) {
        final PortObjectSpec[] specs = new PortObjectSpec[node.getNrInPorts() - 1];
        for (int port = 1; port < node.getNrInPorts(); port++) {
            final ConnectionContainer c = incoming(node.getID(), port);
            specs[port - 1] = c == null ? null
                : ((NativeNodeContainer)nodes.get(c.getSource())).getOutputSpec(c.getSourcePort());
        }
        node.configure(specs);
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
