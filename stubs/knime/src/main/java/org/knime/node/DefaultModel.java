package org.knime.node;

import org.knime.core.data.DataTableSpec;
import org.knime.core.data.container.ColumnRearranger;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.KNIMEException;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.node.parameters.NodeParameters;

/** Stand-in for KNIME's DefaultModel: what a DefaultNode's configure and execute callbacks see and set. */
public final class DefaultModel {

    private DefaultModel() {}

    /** The node's parameters. */
    public interface ParametersInput {
        <S extends NodeParameters> S getParameters();
    }

    /** Input of configure. */
    public interface ConfigureInput extends ParametersInput {
        PortObjectSpec[] getInPortSpecs();

        PortObjectSpec getInPortSpec(int index);
    }

    /** Output of configure. */
    public interface ConfigureOutput {
        void setOutSpec(int index, PortObjectSpec spec);

        void setOutSpecs(PortObjectSpec... specs);
    }

    /** Input of execute. */
    public interface ExecuteInput extends ParametersInput {
        ExecutionContext getExecutionContext();

        PortObject[] getInPortObjects();

        PortObject getInPortObject(int index);
    }

    /** Output of execute. */
    public interface ExecuteOutput {
        void setOutData(int index, PortObject data);

        void setOutData(PortObject... data);
    }

    /** Input of rearrangeColumns: the first input table's spec. */
    public interface RearrangeColumnsInput extends ParametersInput {
        DataTableSpec getDataTableSpec();
    }

    /** Output of rearrangeColumns. */
    @FunctionalInterface
    public interface RearrangeColumnsOutput {
        void setColumnRearranger(ColumnRearranger rearranger);
    }

    /** The callback of a node that appends or changes columns of its one input table, row by row. */
    @FunctionalInterface
    public interface RearrangeColumns {
        void rearrangeColumns(RearrangeColumnsInput input, RearrangeColumnsOutput output)
            throws InvalidSettingsException;
    }

    /** The configure callback. */
    @FunctionalInterface
    public interface Configure {
        void configure(ConfigureInput input, ConfigureOutput output) throws InvalidSettingsException;
    }

    /** The execute callback. */
    @FunctionalInterface
    public interface Execute {
        void execute(ExecuteInput input, ExecuteOutput output) throws KNIMEException, CanceledExecutionException;
    }
}
