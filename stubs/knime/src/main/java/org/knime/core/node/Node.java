package org.knime.core.node;

import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.port.PortType;
import org.knime.node.DefaultNodeFactory;

/**
 * Stand-in for KNIME's Node: the node of a native node container, made by its factory. For a classic factory it
 * holds the NodeModel and runs its settings, configure and execute for the workflow engine.
 */
public final class Node {

    private final NodeFactory<?> factory;

    private final NodeModel model;

    public Node(final NodeFactory<?> factory) {
        this.factory = factory;
        model = factory instanceof DefaultNodeFactory ? null : (NodeModel)factory.createNodeModel();
    }

    public NodeFactory<?> getFactory() {
        return factory;
    }

    /** The classic node's name, from its factory's class name. */
    public String getName() {
        return factory.getClass().getSimpleName().replace("NodeFactory", "");
    }

    /** The classic model's data ports (without the flow variable port). */
    public PortType[] getInPortTypes() {
        return model.getInPortTypes();
    }

    public PortType[] getOutPortTypes() {
        return model.getOutPortTypes();
    }

    public void saveSettingsTo(final NodeSettingsWO settings) {
        model.saveSettingsTo(settings);
    }

    public void loadSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
        model.validateSettings(settings);
        model.loadValidatedSettingsFrom(settings);
    }

    public PortObjectSpec[] configure(final PortObjectSpec[] inSpecs) throws InvalidSettingsException {
        model.reset();
        return model.configure(inSpecs);
    }

    public PortObject[] execute(final PortObject[] inObjects, final ExecutionContext exec) throws Exception {
        return model.execute(inObjects, exec);
    }

    public boolean hasDialog() {
        return model != null && factory.hasDialog();
    }

    public NodeDialogPane createDialogPane() {
        return factory.createNodeDialogPane();
    }
}
