package com.bratavan.licensing.ui;

import com.bratavan.licensing.LicensableProduct;

import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.swt.widgets.Composite;

/** Stand-in for the licensing library's LicenseFileFieldEditor: picks a licence file and stores its path. */
public class LicenseFileFieldEditor extends FileFieldEditor {

    public LicenseFileFieldEditor(final LicensableProduct product, final Composite parent) {
        super(product.getId() + ".licenseFile", "License file:", parent);
    }
}
