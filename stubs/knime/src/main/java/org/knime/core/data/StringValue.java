package org.knime.core.data;

/** Stand-in for KNIME's StringValue: a cell that has a string value. */
public interface StringValue {

    String getStringValue();
}
