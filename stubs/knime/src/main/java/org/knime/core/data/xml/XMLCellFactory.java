package org.knime.core.data.xml;

import org.knime.core.data.DataType;
import org.knime.stub.ValueCell;

/** Stand-in for KNIME's XMLCellFactory: XML cells. */
public final class XMLCellFactory {

    public static final DataType TYPE = ValueCell.textType("XML");

    private XMLCellFactory() {}
}
