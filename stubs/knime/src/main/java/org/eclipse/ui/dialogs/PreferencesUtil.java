package org.eclipse.ui.dialogs;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferencePage;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

/** Stand-in for Eclipse's PreferencesUtil: a JFace preference dialog of the pages in org.eclipse.ui.preferencePages. */
public final class PreferencesUtil {

    private PreferencesUtil() {}

    /**
     * The data argument is ignored here; Eclipse applies it to the page the dialog opens on.
     */
    public static PreferenceDialog createPreferenceDialogOn(final Shell shell, final String preferencePageId,
        final String[] displayedIds, final Object data) {
        // A new manager for each dialog, where Eclipse builds the dialog on the workbench's shared
        // preference manager.
        final PreferenceManager manager = new PreferenceManager();
        final Map<String, PreferenceNode> nodes = new HashMap<>();
        final IConfigurationElement[] pages =
            Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.preferencePages");
        for (final IConfigurationElement page : pages) {
            final String id = page.getAttribute("id");
            if (displayedIds == null || Arrays.asList(displayedIds).contains(id)) {
                nodes.put(id, new PreferenceNode(id, page.getAttribute("name"), null, null) {
                    @Override
                    public void createPage() {
                        try {
                            final IPreferencePage created = (IPreferencePage)page.createExecutableExtension("class");
                            if (created instanceof IWorkbenchPreferencePage) {
                                ((IWorkbenchPreferencePage)created).init(PlatformUI.getWorkbench());
                            }
                            created.setTitle(getLabelText());
                            setPage(created);
                        } catch (final CoreException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                });
            }
        }
        for (final IConfigurationElement page : pages) {
            final PreferenceNode node = nodes.get(page.getAttribute("id"));
            final PreferenceNode parent = nodes.get(page.getAttribute("category"));
            if (node != null && parent != null) {
                parent.add(node);
            } else if (node != null) {
                manager.addToRoot(node);
            }
        }
        final PreferenceDialog dialog = new PreferenceDialog(shell, manager);
        if (preferencePageId != null) {
            dialog.setSelectedNode(preferencePageId);
        }
        return dialog;
    }
}
