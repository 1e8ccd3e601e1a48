/*
 * Carries a ConfigPortObjectSpec between nodes as a port object whose whole state is that spec.
 * save writes no content of its own. load restores the object by taking the spec the framework
 * passes in, so the spec's own serialization is what persists the connection details.
 */
package com.bratavan.knime.nodes.port;

import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.ModelContentRO;
import org.knime.core.node.ModelContentWO;
import org.knime.core.node.port.AbstractSimplePortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.port.PortType;
import org.knime.core.node.port.PortTypeRegistry;

public final class ConfigPortObject extends AbstractSimplePortObject {

    /**
     * TYPE marks a required port; TYPE_OPTIONAL below is the same type registered as optional.
     */
    public static final PortType TYPE = PortTypeRegistry.getInstance().getPortType(ConfigPortObject.class);

    public static final PortType TYPE_OPTIONAL = PortTypeRegistry.getInstance().getPortType(ConfigPortObject.class, true);

    public static class Serializer extends AbstractSimplePortObjectSerializer<ConfigPortObject> {
    }

    private ConfigPortObjectSpec spec;

    /**
     * Used by the serializer; the spec stays null until load sets it.
     */
    public ConfigPortObject() {
    }

    public ConfigPortObject(ConfigPortObjectSpec spec) {
        this.spec = spec;
    }

    @Override
    public String getSummary() {
        return spec.getUrl();
    }

    @Override
    public ConfigPortObjectSpec getSpec() {
        return spec;
    }

    @Override
    protected void save(ModelContentWO model, ExecutionMonitor exec) throws CanceledExecutionException {
    }

    @Override
    protected void load(ModelContentRO model, PortObjectSpec spec, ExecutionMonitor exec)
            throws InvalidSettingsException, CanceledExecutionException {
        this.spec = (ConfigPortObjectSpec) spec;
    }

}
