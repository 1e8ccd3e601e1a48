/*
 * Shows the user agent of the SWT embedded browser in a read-only preference row. Pressing the
 * button opens a shell with a Browser and loads the BrataVan URL. When loading completes,
 * navigator.userAgent is written into the text field. The empty load and store hooks keep this
 * value out of the preference store.
 */
package com.bratavan.knime.preference;

import com.bratavan.knime.utils.BrataVanConnector;

import org.eclipse.jface.preference.StringButtonFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class SwtUserAgentRetriever extends StringButtonFieldEditor {

    public SwtUserAgentRetriever(final Composite parent) {
        super("user_agent", "Browser info (read only)", parent);
        setStringValue("Click “Get …” to get SWT browser debugging info");
        setChangeButtonText("Get …");
        getTextControl(parent).setEditable(false);
    }

    @Override
    protected void doLoad() {
        // intentionally ignore
    }

    @Override
    protected void doStore() {
        // intentionally ignore
    }

    /**
     * Opens a hidden-to-user shell with a browser, loads the BrataVan URL and shows
     * navigator.userAgent once loading completes.
     */
    @Override
    protected String changePressed() {

        final Shell shell = new Shell(Display.getDefault());
        shell.setLayout(new FillLayout());
        final Browser browser = new Browser(shell, SWT.NONE);
        browser.addProgressListener(new ProgressListener() {

            @Override
            public void completed(final ProgressEvent event) {
                // evaluate runs the script as a function body, so the explicit return is what
                // hands the string back. Disposing the shell right afterwards also frees the
                // browser.
                String userAgent = (String) browser.evaluate("return navigator.userAgent");
                setStringValue(userAgent);
                shell.dispose();
            }

            @Override
            public void changed(ProgressEvent event) {
                // Fires for each progress step before completion, so the field shows this text
                // until completed replaces it.
                setStringValue("Loading, gimme a second or two …");
            }

        });

        browser.setUrl(BrataVanConnector.getUrl());
        shell.pack();
        shell.open();

        // Returning null leaves the field text to the listener above, which fills it once the page
        // has loaded.
        return null;
    }

}
