package org.knime.core.data.image.png;

import org.knime.core.data.DataType;
import org.knime.stub.ValueCell;

/** Stand-in for KNIME's PNGImageCellFactory: PNG image cells. */
public final class PNGImageCellFactory {

    public static final DataType TYPE = ValueCell.bytesType("PNG image");

    private PNGImageCellFactory() {}
}
