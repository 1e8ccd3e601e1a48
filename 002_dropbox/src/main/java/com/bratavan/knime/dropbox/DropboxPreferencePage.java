/*
 * An Eclipse preference page that edits the download cache size limit in megabytes, stored in the
 * plug-in's preference store under CACHE_SIZE_MB_KEY. When the user confirms, it schedules a
 * one-off prune of the download cache on a timer thread, then saves through the field-editor base
 * class.
 */
package com.bratavan.knime.dropbox;

import com.bratavan.knime.dropbox.download.DropboxDownloadCache;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionMonitor;

public class DropboxPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	public static final String CACHE_SIZE_MB_KEY = "cacheSize";
	
	/**
	 * Loaded once when the class initializes, from the dropbox.png file in the bundle's resources
	 * folder.
	 */
	private static final ImageDescriptor DROPBOX_ICON = ImageDescriptor 
	        .createFromURL(FileLocator.find(Activator.getDefault().getBundle(), new Path("resources/dropbox.png"),
	                null));
	
	public DropboxPreferencePage() {
		// GRID lays the field editors out in a grid under the explanatory label.
		super(null, DROPBOX_ICON, FieldEditorPreferencePage.GRID);
	}
	
	@Override
	public void init(IWorkbench workbench) {
		setPreferenceStore(Activator.getDefault().getPreferenceStore());
	}

	@Override
	protected void createFieldEditors() {
		Composite parent = getFieldEditorParent();
		Label label = new Label(parent, SWT.WRAP | SWT.LEFT);
		label.setText("The nodes keep a cache in a directory "
				+ ".dropboxKnimeNodesCache within your home directory which stores recent downloads. This way, " + 
				"repeatedly requested files will not need to be downloaded"
				+ " again if they have not changed. If the size of the cache exceeds the specified limit, old files will be removed.");
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.widthHint = 400;
		// Lets the wrapping label span the grid columns above the editor.
		gd.horizontalSpan = 3;
		label.setLayoutData(gd);
		addField(new IntegerFieldEditor(CACHE_SIZE_MB_KEY, "Cache size (MB)", parent));
	}
	
	@Override
	public boolean performOk() {
		final Timer timer = new Timer();
		// Scheduled before super.performOk stores the new value, and run one second later on the
		// timer's own thread, so the UI is not blocked.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					// A fresh monitor that nothing here cancels; I/O and cancellation errors are
					// silently ignored.
					DropboxDownloadCache.pruneCache(new ExecutionMonitor());
				} catch (IOException | CanceledExecutionException e) {
				} finally {
					// the timer's thread ends with its one task
					timer.cancel();
				}
			}
		}, 1000);
		return super.performOk();
	}

}
