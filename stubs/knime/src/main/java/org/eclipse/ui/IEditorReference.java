package org.eclipse.ui;

/** Stand-in for Eclipse's IEditorReference: an open editor (a workflow editor's tab). */
public interface IEditorReference extends IWorkbenchPartReference {

    boolean isDirty();

    IEditorPart getEditor(boolean restore);
}
