package com.bratavan.knime.nodes;

import java.io.IOException;

import okhttp3.Response;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;

/**
 * Turns an HTTP response into the node's output table; the identifier is stored as the Result Format and
 * the label is shown for it.
 */
public interface ResponseMapper {

	String identifier();

	String label();

	boolean supportsResponseType(String responseType);

	DataTableSpec getSpec(String responseType);

	BufferedDataTable getTable(ExecutionContext exec, Response response, String responseType) throws IOException;

	/**
	 * Mappers are offered in ascending priority; the first one is the default Result Format.
	 */
	default int priority() {
		return 0;
	}

}
