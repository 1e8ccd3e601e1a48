package com.bratavan.knime.explorer.actions;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.knime.workbench.explorer.view.ExplorerView;

/** Opens the BrataVan preference page, where the URL, user and password of the mount point are set. */
public final class OpenPreferencesAction extends Action {

    private static final String PREFERENCE_PAGE_ID = "com.bratavan.knime.preferences";

    private final ExplorerView view;

    public OpenPreferencesAction(final ExplorerView view) {
        super("Open BrataVan Preferences...");
        this.view = view;
    }

    @Override
    public void run() {
        PreferencesUtil.createPreferenceDialogOn(view.getSite().getShell(), PREFERENCE_PAGE_ID,
                new String[] {PREFERENCE_PAGE_ID}, null).open();
    }
}
