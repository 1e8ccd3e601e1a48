/*
 * Builds a preference page with a single license file editor for this product, stored in the
 * bundle activator's preference store. The page loads its icon from the bundle when the class is
 * initialised, and the editor is bound to the same product that LicenseChecker reads.
 */
package com.bratavan.knime.example;

import com.bratavan.licensing.LicensableProduct;
import com.bratavan.licensing.LicenseManager;
import com.bratavan.licensing.ui.LicenseFileFieldEditor;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class PreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

    /**
     * Resolved once, at class initialisation, from the bundle's resources folder.
     */
    private static final ImageDescriptor ICON =
            ImageDescriptor.createFromURL(FileLocator.find(Activator.getDefault().getBundle(),
                    new Path("resources/icon-24.png"), null));

    public PreferencePage() {
        // A null title and GRID layout, so field editors are laid out in a grid.
        super(null, ICON, FieldEditorPreferencePage.GRID);
    }

    @Override
    public void init(final IWorkbench workbench) {
        // Set in init, before the page contents are built, so the editor added in
        // createFieldEditors reads and writes this store.
        setPreferenceStore(Activator.getDefault().getPreferenceStore());
    }

    @Override
    protected void createFieldEditors() {
        // Uses LicenseChecker's product ID so that a license entered here is the one getLicense
        // reads.
        LicensableProduct product = LicenseManager.getProduct(LicenseChecker.PRODUCT_ID);
        addField(new LicenseFileFieldEditor(product, getFieldEditorParent()));
    }

}
