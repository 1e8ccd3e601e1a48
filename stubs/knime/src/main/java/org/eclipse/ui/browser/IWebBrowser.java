package org.eclipse.ui.browser;

import java.net.URL;

import org.eclipse.ui.PartInitException;

/** Stand-in for Eclipse's IWebBrowser. */
public interface IWebBrowser {

    void openURL(URL url) throws PartInitException;
}
