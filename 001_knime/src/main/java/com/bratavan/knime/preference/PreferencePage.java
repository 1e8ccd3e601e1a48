/*
 * Builds the plugin's preference page: descriptive labels, an account sign-up link, text fields
 * for the BrataVan URL and credentials, and a browser-info row. init points the page at the
 * plugin's preference store, where every field editor loads and saves its key and where
 * BrataVanConnector reads the same keys. Configuration.PROFILES decides whether the account text,
 * the link and the credential fields appear. Configuration.EXTENDED_CONFIGURATION decides whether
 * the URL can be edited.
 */
package com.bratavan.knime.preference;

import com.bratavan.knime.Activator;
import com.bratavan.knime.Configuration;
import com.bratavan.knime.utils.Images;
import com.bratavan.knime.utils.BrataVanConnector;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * Preference page for the BrataVan URL, optional account credentials and a read-only browser
 * diagnostics field.
 */
public class PreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

    /**
     * Holds the same address that BrataVanConnector.getUrl falls back to when the brataVanUrl
     * preference is empty.
     */
    public static final String BRATAVAN_URL_CFG_KEY_DEFAULT = "https://bratavan.com";

    public PreferencePage() {
        // No title is passed. GRID lays the field editors out in a grid whose column count is the
        // largest number of columns any editor needs.
        super(null, Images.BRATAVAN_IMAGE_DESCRIPTOR_24PX, GRID);
    }

    @Override
    public void init(final IWorkbench workbench) {
        // The field editors read and write this store, and BrataVanConnector.getConfig reads it
        // too, so saved values reach the REST calls on their next lookup.
        setPreferenceStore(Activator.getDefault().getPreferenceStore());
    }

    @Override
    protected void createFieldEditors() {

        final Composite parent = getFieldEditorParent();

        Label userLabel = new Label(parent, SWT.LEFT | SWT.WRAP);
        userLabel.setText("BrataVan is the world’s first search engine that allows you to easily search, find and install KNIME nodes and workflows. Explore the KNIME community’s variety. Start mining!");
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        // The width hint makes the SWT.WRAP label break its lines at about 400 pixels instead of
        // widening the page. Span 3 lets the label fill a whole row, matching the three columns of
        // the button editor added last.
        gd.widthHint = 400;
        gd.horizontalSpan = 3;
        userLabel.setLayoutData(gd);

        if (Configuration.PROFILES.isActive()) {

            userLabel = new Label(parent, SWT.LEFT | SWT.WRAP);
            userLabel.setText("BrataVan for KNIME is a free extension. We recommend you to create a BrataVan account to gather the best possible user experience. This allows you to use features such as bookmarking and uploading of workflows.");
            gd = new GridData(GridData.FILL_HORIZONTAL);
            gd.widthHint = 400;
            gd.horizontalSpan = 3;
            userLabel.setLayoutData(gd);

        }

        // The sign-up link uses the configured URL, so it follows a changed BrataVan URL once the
        // page is reopened.
        if (Configuration.PROFILES.isActive()) {

            final String signUpUrl = BrataVanConnector.getUrl() + "/signup";
            final Link link = new Link(parent, SWT.LEFT | SWT.WRAP);
            link.setText("Get your free BrataVan account <a href=\"" + signUpUrl + "\">here</a> and enter your credentials below:\n");
            gd = new GridData(GridData.FILL_HORIZONTAL);
            gd.widthHint = 400;
            gd.horizontalSpan = 3;
            link.setLayoutData(gd);

            link.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    try {
                        // e.text carries the href of the clicked anchor, here the sign-up URL.
                        // Failures to open the browser or to parse the URL are swallowed, so the
                        // click just does nothing.
                        PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser().openURL(new URL(e.text));
                    } catch (PartInitException ex) {
                        // nothing to do here
                    } catch (MalformedURLException ex) {
                        // nothing to do here
                    }
                }
            });

        }

        final StringFieldEditor urlFieldEditor = new StringFieldEditor("brataVanUrl", "BrataVan URL", parent);
        final boolean brataVanConfigEnabled = Configuration.EXTENDED_CONFIGURATION.isActive();
        // When extended configuration is off, the URL field stays visible but read-only. It is
        // still added, so its stored value keeps being loaded and saved.
        urlFieldEditor.setEnabled(brataVanConfigEnabled, parent);
        addField(urlFieldEditor);

        if (Configuration.PROFILES.isActive()) {

            // These keys match the ones BrataVanConnector reads. An empty field counts as unset
            // there, and then no basic auth is sent.
            addField(new StringFieldEditor("personalBrataVanUsername", "BrataVan username", parent));
            addField(new PasswordFieldEditor("personalBrataVanPassword", "BrataVan password", parent));

        }

        addField(new SwtUserAgentRetriever(parent));

    }

    private static final class PasswordFieldEditor extends StringFieldEditor {

        private PasswordFieldEditor(final String name, final String labelText, final Composite parent) {
            super(name, labelText, parent);
        }

        @Override
        protected void doFillIntoGrid(final Composite parent, final int numColumns) {
            super.doFillIntoGrid(parent, numColumns);
            // Masks only what the text box shows; the value stored is the typed text.
            getTextControl().setEchoChar('•');
        }
    }

}
