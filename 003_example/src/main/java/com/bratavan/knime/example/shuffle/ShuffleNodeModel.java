/*
 * rearrangeColumns checks the license, resolves the configured column and returns a
 * ColumnRearranger holding a ShuffleCellFactory. The framework later calls getCell once per row,
 * and getCell delegates to shuffle. Because the license check comes first, a missing or unsuitable
 * license stops the node before any column is looked up.
 */
package com.bratavan.knime.example.shuffle;

import com.bratavan.knime.example.LicenseChecker;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.StringValue;
import org.knime.core.data.container.ColumnRearranger;
import org.knime.core.data.container.SingleCellFactory;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.util.UniqueNameGenerator;
import org.knime.node.DefaultModel;

/**
 * Node model of the Shuffle node.
 * Checks the license and appends a column which contains the shuffled characters of the selected
 * string column.
 */
class ShuffleNodeModel {

    static void rearrangeColumns(
        final DefaultModel.RearrangeColumnsInput in,
        final DefaultModel.RearrangeColumnsOutput out)
        throws InvalidSettingsException {
        // The returned license is ignored, and the call exists only for the IllegalStateException
        // it may throw.
        LicenseChecker.getLicense();
        DataTableSpec spec = in.getDataTableSpec();
        ShuffleNodeParameters parameters = in.getParameters();
        // A negative index means the configured name is absent from this spec, for example after
        // an upstream column is renamed.
        int inputIndex = spec.findColumnIndex(parameters.inputColumn);
		if (inputIndex < 0) {
			throw new InvalidSettingsException("The table contains no such column '" + parameters.inputColumn + "'.");
		}
        // For an input column "Text" the new name is "Text (shuffled)", and the generator picks a
        // different unused name when that already exists.
        UniqueNameGenerator nameGen = new UniqueNameGenerator(spec);
        String newColumnName = nameGen.newName(spec.getColumnSpec(inputIndex).getName() + " (shuffled)");
        ColumnRearranger rearranger  = new ColumnRearranger(spec);
        rearranger.append(new ShuffleCellFactory(newColumnName, inputIndex));
        out.setColumnRearranger(rearranger);
    }


    /**
     * Holds the column index resolved from the spec, so the rows it sees must have that column at
     * that position.
     */
    static final class ShuffleCellFactory extends SingleCellFactory {
        private final int inputIndex;
        ShuffleCellFactory(final String newColumnName, final int inputIndex) {
			super(new DataColumnSpecCreator(newColumnName, StringCell.TYPE).createSpec());
			this.inputIndex = inputIndex;
		}

        @Override
        public DataCell getCell(final DataRow row) {
			// this method is called for each row in the input table
			final DataCell inputCell = row.getCell(inputIndex);
			// Missing input stays missing rather than being shuffled.
			if (inputCell.isMissing()) {
				return DataType.getMissingCell();
			} else {
				// The cast succeeds for any cell implementing StringValue.
				final String inputString = ((StringValue)inputCell).getStringValue();
				return new StringCell(shuffle(inputString));
			}
        }

    }


    /**
     * Keeps length and character counts and changes only the order, using Collections.shuffle's
     * default randomness, so "abc" may become "cab" and runs differ. An empty string returns an
     * empty string.
     */
    private static String shuffle(final String input) {
    	List<Character> chars = input.chars().mapToObj(c -> ((char)c)).collect(Collectors.toList());
    	Collections.shuffle(chars);
    	StringBuilder sb = new StringBuilder();
    	chars.forEach(sb::append);
    	return sb.toString();
    }

}
