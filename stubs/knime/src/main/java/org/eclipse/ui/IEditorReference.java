package org.eclipse.ui;

/** Stand-in for Eclipse's IEditorReference: an open editor; the stand-in workbench opens none. */
public interface IEditorReference extends IWorkbenchPartReference {

    boolean isDirty();
}
