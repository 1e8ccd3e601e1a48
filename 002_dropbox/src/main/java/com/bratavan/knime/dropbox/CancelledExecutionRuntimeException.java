/*
 * Wraps a KNIME CanceledExecutionException, kept as the cause, in an unchecked exception so
 * cancellation can propagate without checked-exception declarations.
 */
package com.bratavan.knime.dropbox;

import org.knime.core.node.CanceledExecutionException;

public class CancelledExecutionRuntimeException extends RuntimeException {

	public CancelledExecutionRuntimeException(CanceledExecutionException e) {
		super(e);
	}
	
}
