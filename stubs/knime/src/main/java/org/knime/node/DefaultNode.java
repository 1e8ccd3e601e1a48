/*
 * Collects a node's declaration through chained setters. Ports are appended in call order, so a
 * port's list position becomes its index. The Model holds the parameters class and the configure
 * and execute callbacks. rearrangeColumns fills both of those callbacks from one rearranger
 * callback, so calling configure or execute afterwards replaces that half.
 */
package org.knime.node;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.knime.core.data.DataTableSpec;
import org.knime.core.data.container.ColumnRearranger;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.KNIMEException;
import org.knime.core.node.NodeFactory.NodeType;
import org.knime.core.node.port.PortType;
import org.knime.core.node.port.PortTypeRegistry;
import org.knime.node.parameters.NodeParameters;

/** Stand-in for KNIME's DefaultNode: the declaration of a node (description, ports, model callbacks). */
public final class DefaultNode {

    /** A port of the node. */
    public record Port(String name, String description, PortType type) {
    }

    private String name;

    private String icon;

    private String shortDescription;

    private String fullDescription;

    private NodeType nodeType;

    private String[] keywords = {};

    private final List<Port> inputs = new ArrayList<>();

    private final List<Port> outputs = new ArrayList<>();

    private final Model model = new Model();

    private DefaultNode() {}

    public static DefaultNode create() {
        return new DefaultNode();
    }

    public DefaultNode name(final String value) {
        name = value;
        return this;
    }

    public DefaultNode icon(final String path) {
        icon = path;
        return this;
    }

    public DefaultNode shortDescription(final String text) {
        shortDescription = text;
        return this;
    }

    public DefaultNode fullDescription(final String text) {
        fullDescription = text;
        return this;
    }

    public DefaultNode sinceVersion(final int major, final int minor, final int bugfix) {
        return this;
    }

    public DefaultNode ports(final Consumer<Ports> declaration) {
        declaration.accept(new Ports());
        return this;
    }

    public DefaultNode model(final Consumer<Model> declaration) {
        declaration.accept(model);
        return this;
    }

    public DefaultNode nodeType(final NodeType type) {
        nodeType = type;
        return this;
    }

    public DefaultNode keywords(final String... words) {
        keywords = words;
        return this;
    }

    /** Declares the ports, in order. */
    public final class Ports {

        public Ports addInputPort(final String portName, final String description, final PortType type) {
            inputs.add(new Port(portName, description, type));
            return this;
        }

        public Ports addInputTable(final String portName, final String description) {
            return addInputPort(portName, description, PortTypeRegistry.getInstance().getPortType(BufferedDataTable.class));
        }

        public Ports addOutputPort(final String portName, final String description, final PortType type) {
            outputs.add(new Port(portName, description, type));
            return this;
        }

        public Ports addOutputTable(final String portName, final String description) {
            return addOutputPort(portName, description, PortTypeRegistry.getInstance().getPortType(BufferedDataTable.class));
        }
    }

    /** Declares the parameters class and the callbacks. */
    public static final class Model {

        private Class<? extends NodeParameters> parametersClass;

        private DefaultModel.Configure configure;

        private DefaultModel.Execute execute;

        public Model parametersClass(final Class<? extends NodeParameters> type) {
            parametersClass = type;
            return this;
        }

        public Model configure(final DefaultModel.Configure callback) {
            configure = callback;
            return this;
        }

        public Model execute(final DefaultModel.Execute callback) {
            execute = callback;
            return this;
        }

        /** Configure and execute of a node with one input and one output table, from the rearranger the callback sets. */
        public Model rearrangeColumns(final DefaultModel.RearrangeColumns callback) {
            configure = (in, out) -> out.setOutSpec(0,
                rearranger(callback, in, (DataTableSpec)in.getInPortSpec(0)).createSpec());
            execute = (in, out) -> {
                final BufferedDataTable table = (BufferedDataTable)in.getInPortObject(0);
                try {
                    out.setOutData(0, rearranger(callback, in, table.getDataTableSpec()).createTable(table,
                        in.getExecutionContext()));
                } catch (final InvalidSettingsException e) {
                    throw new KNIMEException(e.getMessage(), e);
                }
            };
            return this;
        }

        private static ColumnRearranger rearranger(final DefaultModel.RearrangeColumns callback,
            final DefaultModel.ParametersInput parameters, final DataTableSpec spec) throws InvalidSettingsException {
            final ColumnRearranger[] result = new ColumnRearranger[1];
            callback.rearrangeColumns(new DefaultModel.RearrangeColumnsInput() {
                @Override
                public <S extends NodeParameters> S getParameters() {
                    return parameters.getParameters();
                }

                @Override
                public DataTableSpec getDataTableSpec() {
                    return spec;
                }
            }, r -> result[0] = r);
            return result[0];
        }

        public Class<? extends NodeParameters> getParametersClass() {
            return parametersClass;
        }

        public DefaultModel.Configure getConfigure() {
            return configure;
        }

        public DefaultModel.Execute getExecute() {
            return execute;
        }
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public String getFullDescription() {
        return fullDescription;
    }

    public NodeType getNodeType() {
        return nodeType;
    }

    public String[] getKeywords() {
        return keywords;
    }

    public List<Port> getInputs() {
        return inputs;
    }

    public List<Port> getOutputs() {
        return outputs;
    }

    public Model getModel() {
        return model;
    }
}
