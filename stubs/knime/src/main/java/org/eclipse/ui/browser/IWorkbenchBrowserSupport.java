package org.eclipse.ui.browser;

import org.eclipse.ui.PartInitException;

/** Stand-in for Eclipse's IWorkbenchBrowserSupport. */
public interface IWorkbenchBrowserSupport {

    IWebBrowser getExternalBrowser() throws PartInitException;
}
