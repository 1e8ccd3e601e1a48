/*
 * Lets Eclipse-style code report progress and poll cancellation against a KNIME ExecutionMonitor.
 * beginTask records the total, worked accumulates ticks into a fraction, and isCanceled asks the
 * execution monitor. Naming, sub-task, internalWorked and done calls are ignored.
 */
package com.bratavan.knime.explorer.utils;

import java.util.Objects;

import org.eclipse.core.runtime.IProgressMonitor;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionMonitor;

/** Adapter class that feeds progress reported to an Eclipse progress monitor to a KNIME execution monitor. */
public final class ExecutorMonitorProgressAdapter implements IProgressMonitor {

	private static final Logger LOGGER = Logger.create(ExecutorMonitorProgressAdapter.class);

	private final ExecutionMonitor monitor;

	private int totalWork;
	private int worked;

	public ExecutorMonitorProgressAdapter(final ExecutionMonitor monitor) {
		this.monitor = Objects.requireNonNull(monitor, "monitor was null");
	}

	@Override
	public void worked(final int work) {
		this.worked += work;
		// The fraction is cumulative, so beginTask must set totalWork first; with totalWork 100,
		// worked(25) reports 0.25 and a second worked(25) reports 0.5.
		final double progress = (double)worked / totalWork;
		LOGGER.log("setProgress(%s)", progress);
		monitor.setProgress(progress);
	}

	@Override
	public void subTask(final String name) {
		// nothing
	}

	@Override
	public void setTaskName(final String name) {
		// nothing
	}

	@Override
	public void setCanceled(final boolean value) {
		// nothing
	}

	@Override
	public boolean isCanceled() {
		try {
			// checkCanceled signals cancellation by throwing, and the catch turns that into a
			// boolean.
			monitor.checkCanceled();
			return false;
		} catch (final CanceledExecutionException e) {
			return true;
		}
	}

	@Override
	public void internalWorked(final double work) {
		// nothing
	}

	@Override
	public void done() {
		// nothing
	}

	@Override
	public void beginTask(final String name, final int totalWork) {
		this.totalWork = totalWork;
	}
}
