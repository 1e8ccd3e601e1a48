package org.knime.core.node.workflow;

import java.util.Arrays;

import org.knime.core.node.ExecutionContext;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.Node;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettings;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.port.PortType;
import org.knime.node.DefaultModel;
import org.knime.node.DefaultNode;
import org.knime.node.DefaultNodeFactory;
import org.knime.node.parameters.NodeParameters;
import org.knime.stub.Host;
import org.knime.stub.Parameters;

/**
 * Stand-in for KNIME's NativeNodeContainer: a node made by a NodeFactory, with its stored settings, and the
 * configure and execute steps of its model (a DefaultNode's, or a classic NodeModel's through its Node). Port 0 on
 * either side is the flow variable port.
 */
public class NativeNodeContainer extends NodeContainer {

    private static final NodeLogger LOGGER = NodeLogger.getLogger(NativeNodeContainer.class);

    private final Node node;

    private final DefaultNode declaration;

    private NodeSettings settings = new NodeSettings("model");

    private NodeContainerState state = NodeContainerState.IDLE;

    private NodeMessage message = NodeMessage.NONE;

    private PortObjectSpec[] outSpecs;

    private PortObject[] outObjects;

    private NodeUIInformation uiInformation;

    NativeNodeContainer(final WorkflowManager parent, final NodeID id, final NodeFactory<?> factory) {
        super(parent, id);
        node = new Node(factory);
        declaration = factory instanceof DefaultNodeFactory f ? f.getNode() : null;
        if (declaration == null) {
            node.saveSettingsTo(settings);
        } else {
            Parameters.save(Parameters.create(declaration.getModel().getParametersClass()), settings);
        }
        outSpecs = new PortObjectSpec[getNrOutPorts() - 1];
        outObjects = new PortObject[outSpecs.length];
    }

    public Node getNode() {
        return node;
    }

    @Override
    public String getName() {
        return declaration == null ? node.getName() : declaration.getName();
    }

    @Override
    public NodeContainerState getNodeContainerState() {
        return state;
    }

    @Override
    public NodeMessage getNodeMessage() {
        return message;
    }

    @Override
    public int getNrInPorts() {
        return (declaration == null ? node.getInPortTypes().length : declaration.getInputs().size()) + 1;
    }

    @Override
    public int getNrOutPorts() {
        return (declaration == null ? node.getOutPortTypes().length : declaration.getOutputs().size()) + 1;
    }

    public NodeOutPort getOutPort(final int index) {
        // Each call gives a new port object here, so ports cannot be compared by identity, unlike
        // KNIME, which keeps one out port per output.
        return new NodeOutPort(this, index);
    }

    /** The type of an input port, the flow variable port 0 having none here. */
    public PortType getInputType(final int index) {
        return index == 0 ? null
            : declaration == null ? node.getInPortTypes()[index - 1] : declaration.getInputs().get(index - 1).type();
    }

    /**
     * Port 0 gives null here, where KNIME reports the flow variable port type.
     */
    PortType getOutputType(final int index) {
        return index == 0 ? null
            : declaration == null ? node.getOutPortTypes()[index - 1] : declaration.getOutputs().get(index - 1).type();
    }

    PortObjectSpec getOutputSpec(final int index) {
        return index == 0 ? null : outSpecs[index - 1];
    }

    PortObject getOutputObject(final int index) {
        return index == 0 || !state.isExecuted() ? null : outObjects[index - 1];
    }

    /** The node's settings as KNIME stores them: its factory and, under "model", its parameters. */
    public NodeSettings getNodeSettings() {
        final NodeSettings all = new NodeSettings("settings.xml");
        all.addString("factory", node.getFactory().getClass().getName());
        all.addString("name", getName());
        settings.copyTo(all.addNodeSettings("model"));
        return all;
    }

    /** Loads the node's parameters from the "model" settings and keeps them as the parameters save themselves. */
    void loadSettings(final NodeSettingsRO source) throws InvalidSettingsException {
        final NodeSettings loaded = new NodeSettings("model");
        if (declaration == null) {
            node.loadSettingsFrom(source.getNodeSettings("model"));
            node.saveSettingsTo(loaded);
        } else {
            Parameters.save(Parameters.load(declaration.getModel().getParametersClass(),
                source.getNodeSettings("model")), loaded);
        }
        settings = loaded;
    }

    public NodeUIInformation getUIInformation() {
        return uiInformation;
    }

    public void setUIInformation(final NodeUIInformation information) {
        uiInformation = information;
    }

    public FlowObjectStack getFlowObjectStack() {
        return new FlowObjectStack(new FlowVariable("knime.workspace", String.valueOf(Host.workspace())));
    }

    /** Whether the node has a classic (Swing) dialog; NodeParameters nodes have a web dialog instead. */
    public boolean hasDialog() {
        return node.hasDialog();
    }

    private NodeParameters parameters() throws InvalidSettingsException {
        return Parameters.load(declaration.getModel().getParametersClass(), settings);
    }

    /** Resets the node and derives its output specs from the input specs (data ports, in order). */
    void configure(final PortObjectSpec[] inSpecs) {
        outObjects = new PortObject[outObjects.length];
        outSpecs = new PortObjectSpec[outSpecs.length];
        message = NodeMessage.NONE;
        state = NodeContainerState.IDLE;
        for (int i = 0; i < inSpecs.length; i++) {
            if (inSpecs[i] == null && !getInputType(i + 1).isOptional()) {
                return;
            }
        }
        try {
            if (declaration == null) {
                outSpecs = node.configure(inSpecs);
                state = NodeContainerState.CONFIGURED;
                return;
            }
            final NodeParameters parameters = parameters();
            declaration.getModel().getConfigure().configure(new DefaultModel.ConfigureInput() {
                @SuppressWarnings("unchecked")
                @Override
                public <S extends NodeParameters> S getParameters() {
                    return (S)parameters;
                }

                @Override
                public PortObjectSpec[] getInPortSpecs() {
                    return inSpecs.clone();
                }

                @Override
                public PortObjectSpec getInPortSpec(final int index) {
                    return inSpecs[index];
                }
            }, new DefaultModel.ConfigureOutput() {
                @Override
                public void setOutSpec(final int index, final PortObjectSpec spec) {
                    outSpecs[index] = spec;
                }

                @Override
                public void setOutSpecs(final PortObjectSpec... specs) {
                    System.arraycopy(specs, 0, outSpecs, 0, specs.length);
                }
            });
            state = NodeContainerState.CONFIGURED;
        } catch (final Throwable e) {
            message = new NodeMessage(NodeMessage.Type.WARNING, String.valueOf(e.getMessage()));
        }
    }

    /** Runs the node's model on the input objects (data ports, in order); true when it executed. */
    boolean execute(final PortObject[] inObjects) {
        if (!state.isConfigured()) {
            return state.isExecuted();
        }
        // Runs the model synchronously on the calling thread, so EXECUTING lasts only for this
        // call. KNIME runs nodes through a job manager on other threads.
        state = NodeContainerState.EXECUTING;
        final PortObject[] results = new PortObject[outObjects.length];
        try {
            final ExecutionContext exec = new ExecutionContext();
            if (declaration == null) {
                System.arraycopy(node.execute(inObjects, exec), 0, results, 0, results.length);
            } else {
                execute(inObjects, exec, results);
            }
            outObjects = results;
            for (int i = 0; i < results.length; i++) {
                outSpecs[i] = results[i] == null ? outSpecs[i] : results[i].getSpec();
            }
            state = NodeContainerState.EXECUTED;
            return true;
        } catch (final Throwable e) {
            LOGGER.warn(getNameWithID() + ": execute failed: " + e.getMessage(), e);
            message = new NodeMessage(NodeMessage.Type.ERROR, "Execute failed: " + e.getMessage());
            state = NodeContainerState.CONFIGURED;
            return false;
        }
    }

    private void execute(final PortObject[] inObjects, final ExecutionContext exec, final PortObject[] results)
        throws Exception {
        final NodeParameters parameters = parameters();
        declaration.getModel().getExecute().execute(new DefaultModel.ExecuteInput() {
            @SuppressWarnings("unchecked")
            @Override
            public <S extends NodeParameters> S getParameters() {
                return (S)parameters;
            }

            @Override
            public ExecutionContext getExecutionContext() {
                return exec;
            }

            @Override
            public PortObject[] getInPortObjects() {
                return inObjects.clone();
            }

            @Override
            public PortObject getInPortObject(final int index) {
                return inObjects[index];
            }
        }, new DefaultModel.ExecuteOutput() {
            @Override
            public void setOutData(final int index, final PortObject data) {
                results[index] = data;
            }

            @Override
            public void setOutData(final PortObject... data) {
                System.arraycopy(data, 0, results, 0, data.length);
            }
        });
    }

    @Override
    public String toString() {
        return getNameWithID() + " " + state + " " + Arrays.toString(outSpecs);
    }
}
