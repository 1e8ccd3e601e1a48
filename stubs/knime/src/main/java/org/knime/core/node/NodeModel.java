package org.knime.core.node;

import java.io.File;
import java.io.IOException;

import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.port.PortType;

/** Stand-in for KNIME's classic NodeModel: its ports, settings, configure and execute, which {@link Node} calls. */
public abstract class NodeModel {

    private final PortType[] inTypes;

    private final PortType[] outTypes;

    protected NodeModel(final PortType[] inTypes, final PortType[] outTypes) {
        this.inTypes = inTypes.clone();
        this.outTypes = outTypes.clone();
    }

    PortType[] getInPortTypes() {
        return inTypes.clone();
    }

    PortType[] getOutPortTypes() {
        return outTypes.clone();
    }

    /**
     * Abstract here, unlike KNIME's NodeModel, where the port-object execute and configure by
     * default pass on to the BufferedDataTable and DataTableSpec forms. A model for this stub must
     * therefore override these two port-object methods.
     */
    protected abstract PortObject[] execute(PortObject[] inObjects, ExecutionContext exec) throws Exception;

    protected abstract PortObjectSpec[] configure(PortObjectSpec[] inSpecs) throws InvalidSettingsException;

    protected abstract void reset();

    protected abstract void loadInternals(File nodeInternDir, ExecutionMonitor exec)
        throws IOException, CanceledExecutionException;

    protected abstract void saveInternals(File nodeInternDir, ExecutionMonitor exec)
        throws IOException, CanceledExecutionException;

    protected abstract void saveSettingsTo(NodeSettingsWO settings);

    protected abstract void validateSettings(NodeSettingsRO settings) throws InvalidSettingsException;

    protected abstract void loadValidatedSettingsFrom(NodeSettingsRO settings) throws InvalidSettingsException;
}
