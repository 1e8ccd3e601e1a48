package org.knime.core.data;

/** Stand-in for KNIME's DataTable: a spec and its rows. */
public interface DataTable extends Iterable<DataRow> {

    DataTableSpec getDataTableSpec();
}
