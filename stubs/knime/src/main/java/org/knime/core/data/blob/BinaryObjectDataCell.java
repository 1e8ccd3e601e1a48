package org.knime.core.data.blob;

import org.knime.core.data.DataType;
import org.knime.stub.ValueCell;

/** Stand-in for KNIME's BinaryObjectDataCell: binary object cells. */
public final class BinaryObjectDataCell {

    public static final DataType TYPE = ValueCell.bytesType("Binary object");

    private BinaryObjectDataCell() {}
}
