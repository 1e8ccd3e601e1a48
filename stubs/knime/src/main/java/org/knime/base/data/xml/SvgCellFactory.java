package org.knime.base.data.xml;

import org.knime.core.data.DataType;
import org.knime.stub.ValueCell;

/** Stand-in for KNIME's SvgCellFactory: SVG image cells. */
public final class SvgCellFactory {

    public static final DataType TYPE = ValueCell.textType("SVG image");

    private SvgCellFactory() {}
}
