package org.knime.core.data.json;

import org.knime.core.data.DataType;
import org.knime.stub.ValueCell;

/** Stand-in for KNIME's JSONCellFactory: JSON cells. */
public final class JSONCellFactory {

    public static final DataType TYPE = ValueCell.textType("JSON");

    private JSONCellFactory() {}
}
