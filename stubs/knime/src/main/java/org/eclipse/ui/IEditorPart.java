package org.eclipse.ui;

/** Stand-in for Eclipse's IEditorPart: a part that edits something with a title and unsaved changes. */
public interface IEditorPart extends IWorkbenchPart {

    String getTitle();

    boolean isDirty();
}
