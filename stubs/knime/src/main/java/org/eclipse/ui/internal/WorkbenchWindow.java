/*
 * One object serves as both the window and its only page, so getPages and getActivePage return it;
 * in Eclipse the page is a separate object from the window.
 */
package org.eclipse.ui.internal;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.dialogs.PreferencesUtil;

/**
 * Stand-in for the Eclipse workbench window and its one page: a shell whose tabs hold the views of
 * org.eclipse.ui.views, with a menu to show views, open the preferences and exit.
 */
public final class WorkbenchWindow implements IWorkbenchWindow, IWorkbenchPage {

    private final Workbench workbench;

    private final Shell shell;

    private final CTabFolder folder;

    private final Map<String, IViewPart> views = new LinkedHashMap<>();

    private final List<ISelectionListener> selectionListeners = new CopyOnWriteArrayList<>();

    private final Map<String, Runnable> commands = new LinkedHashMap<>();

    WorkbenchWindow(final Workbench workbench) {
        this.workbench = workbench;
        shell = new Shell(workbench.getDisplay());
        shell.setText("KNIME Analytics Platform");
        shell.setLayout(new FillLayout());
        folder = new CTabFolder(shell, SWT.BORDER);
        // as in Eclipse, a drag that hovers over a tab brings its view to the front
        final DropTarget tabs = new DropTarget(folder, DND.DROP_MOVE | DND.DROP_COPY);
        tabs.setTransfer(LocalSelectionTransfer.getTransfer(), FileTransfer.getInstance());
        tabs.addDropListener(new DropTargetAdapter() {
            @Override
            public void dragOver(final DropTargetEvent event) {
                final CTabItem item = folder.getItem(folder.toControl(event.x, event.y));
                if (item != null) {
                    folder.setSelection(item);
                }
                event.detail = DND.DROP_NONE;
            }
        });

        final Menu bar = new Menu(shell, SWT.BAR);
        shell.setMenuBar(bar);
        commands.put("org.eclipse.ui.file.exit", shell::close);
        commands.put("org.eclipse.ui.window.preferences",
            () -> PreferencesUtil.createPreferenceDialogOn(shell, null, null, null).open());
        final Menu file = submenu(bar, "&File");
        item(file, "E&xit", commands.get("org.eclipse.ui.file.exit"));
        final Menu window = submenu(bar, "&Window");
        final Menu showView = submenu(window, "Show &View");
        showView.addListener(SWT.Show, e -> {
            for (final MenuItem old : showView.getItems()) {
                old.dispose();
            }
            for (final IConfigurationElement view : Platform.getExtensionRegistry()
                .getConfigurationElementsFor("org.eclipse.ui.views")) {
                if ("view".equals(view.getName())) {
                    item(showView, view.getAttribute("name"), () -> show(view.getAttribute("id")));
                }
            }
        });
        item(window, "&Preferences", commands.get("org.eclipse.ui.window.preferences"));
        // sized once the menu bar is in, so that the content is laid out for the space below it
        shell.setSize(1200, 800);
    }

    private static Menu submenu(final Menu parent, final String text) {
        final MenuItem item = new MenuItem(parent, SWT.CASCADE);
        item.setText(text);
        final Menu menu = new Menu(item);
        item.setMenu(menu);
        return menu;
    }

    private static void item(final Menu menu, final String text, final Runnable action) {
        final MenuItem item = new MenuItem(menu, SWT.PUSH);
        item.setText(text);
        item.addListener(SWT.Selection, e -> action.run());
    }

    private void show(final String id) {
        try {
            showView(id);
        } catch (final PartInitException e) {
            org.knime.core.node.NodeLogger.getLogger(WorkbenchWindow.class).error(e.getMessage(), e);
        }
    }

    @Override
    public IViewPart showView(final String viewId) throws PartInitException {
        return showView(viewId, null, VIEW_ACTIVATE);
    }

    /** A view with a secondary id is one more instance of it (the workflow editor, once per workflow). */
    @Override
    public IViewPart showView(final String viewId, final String secondaryId, final int mode)
        throws PartInitException {
        // The mode is ignored. The view's tab is always brought to the front, whereas Eclipse
        // leaves it in the background for VIEW_CREATE and does not activate it for VIEW_VISIBLE.
        final String key = secondaryId == null ? viewId : viewId + ':' + secondaryId;
        final IViewPart open = views.get(key);
        if (open != null) {
            for (final CTabItem item : folder.getItems()) {
                if (item.getData() == open) {
                    folder.setSelection(item);
                }
            }
            return open;
        }
        for (final IConfigurationElement element : Platform.getExtensionRegistry()
            .getConfigurationElementsFor("org.eclipse.ui.views")) {
            if ("view".equals(element.getName()) && viewId.equals(element.getAttribute("id"))) {
                final IViewPart part;
                try {
                    part = (IViewPart)element.createExecutableExtension("class");
                } catch (final CoreException e) {
                    throw new PartInitException("Could not create view " + viewId + ": " + e.getMessage());
                }
                part.init(site(viewId));
                final CTabItem item = new CTabItem(folder, SWT.CLOSE);
                item.setText(part instanceof IEditorPart editor ? editor.getTitle() : element.getAttribute("name"));
                item.setData(part);
                final Composite body = new Composite(folder, SWT.NONE);
                body.setLayout(new FillLayout());
                part.createPartControl(body);
                item.setControl(body);
                item.addDisposeListener(e -> {
                    views.remove(key);
                    part.dispose();
                });
                views.put(key, part);
                folder.setSelection(item);
                part.setFocus();
                return part;
            }
        }
        throw new PartInitException("No view with id " + viewId);
    }

    private IViewSite site(final String id) {
        return new IViewSite() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public IWorkbenchPage getPage() {
                return WorkbenchWindow.this;
            }

            @Override
            public IWorkbenchWindow getWorkbenchWindow() {
                return WorkbenchWindow.this;
            }

            @Override
            public Shell getShell() {
                return shell;
            }
        };
    }

    /** The window's commands by id, as its menu runs them, and those of the bundles' handlers. */
    Map<String, Runnable> commands() {
        for (final IConfigurationElement handler : Platform.getExtensionRegistry()
            .getConfigurationElementsFor("org.eclipse.ui.handlers")) {
            commands.putIfAbsent(handler.getAttribute("commandId"), () -> {
                try {
                    ((IHandler)handler.createExecutableExtension("class")).execute(null);
                } catch (final CoreException | ExecutionException e) {
                    throw new IllegalStateException(e.getMessage(), e);
                }
            });
        }
        return commands;
    }

    @Override
    public IViewReference[] getViewReferences() {
        return Arrays.stream(folder.getItems()).filter(item -> item.getData() instanceof IViewPart)
            .map(item -> new IViewReference() {
                @Override
                public String getId() {
                    return ((IViewPart)item.getData()).getViewSite().getId();
                }

                @Override
                public String getTitle() {
                    return item.getText();
                }
            }).toArray(IViewReference[]::new);
    }

    @Override
    public void hideView(final IViewReference view) {
        // Every open instance with that id is closed, whatever its secondary id, whereas Eclipse
        // hides only the one view the reference stands for.
        final String id = view.getId();
        for (final CTabItem item : folder.getItems()) {
            if (item.getData() instanceof IViewPart part && part.getViewSite().getId().equals(id)) {
                item.dispose();
            }
        }
    }

    /** The open parts that are editors (the workflow editor), titled by what they edit. */
    @Override
    public IEditorReference[] getEditorReferences() {
        return Arrays.stream(folder.getItems()).map(CTabItem::getData).filter(IEditorPart.class::isInstance)
            .map(IEditorPart.class::cast).map(part -> new IEditorReference() {
                @Override
                public String getId() {
                    return ((IViewPart)part).getViewSite().getId();
                }

                @Override
                public String getTitle() {
                    return part.getTitle();
                }

                @Override
                public boolean isDirty() {
                    return part.isDirty();
                }

                @Override
                public IEditorPart getEditor(final boolean restore) {
                    return part;
                }
            }).toArray(IEditorReference[]::new);
    }

    @Override
    public boolean closeAllEditors(final boolean save) {
        return closeEditors(getEditorReferences(), save);
    }

    /** Closes the editors without saving: their tabs go, and with them what they edit. */
    @Override
    public boolean closeEditors(final IEditorReference[] editors, final boolean save) {
        // The save flag is ignored and nothing prompts, so the result is always true; Eclipse
        // would save or ask first, and return false if the user cancels.
        for (final IEditorReference editor : editors) {
            for (final CTabItem item : folder.getItems()) {
                if (item.getData() == editor.getEditor(false)) {
                    item.dispose();
                }
            }
        }
        return true;
    }

    @Override
    public IWorkbenchPage[] getPages() {
        return new IWorkbenchPage[]{this};
    }

    /** Tells the page's listeners that a part's selection changed. */
    public void fireSelection(final IWorkbenchPart part, final ISelection selection) {
        selectionListeners.forEach(l -> l.selectionChanged(part, selection));
    }

    @Override
    public void addSelectionListener(final ISelectionListener listener) {
        selectionListeners.add(listener);
    }

    @Override
    public void removeSelectionListener(final ISelectionListener listener) {
        selectionListeners.remove(listener);
    }

    @Override
    public IWorkbenchPage getActivePage() {
        return this;
    }

    @Override
    public Shell getShell() {
        return shell;
    }

    @Override
    public IWorkbench getWorkbench() {
        return workbench;
    }
}
