package org.cef;

import java.util.ArrayList;
import java.util.List;

import org.cef.browser.CefBrowser;

/** Stand-in for JCEF's CefClient: the browsers it created, each a page target of chromium. */
public class CefClient {

    private final CefApp app;

    private final List<CefBrowser> browsers = new ArrayList<>();

    CefClient(final CefApp app) {
        this.app = app;
    }

    /** A new browser showing the URL. */
    public synchronized CefBrowser createBrowser(final String url) {
        final var target = app.devTools("PUT", "/json/new?about:blank");
        final CefBrowser browser = new CefBrowser(target.get("id").asText(),
            target.get("webSocketDebuggerUrl").asText(), app.http(),
            () -> app.devTools("GET", "/json/list"), () -> app.devTools("GET", "/json/close/" + target.get("id").asText()));
        browsers.add(browser);
        browser.loadURL(url);
        return browser;
    }

    public synchronized CefBrowser[] getAllBrowser() {
        browsers.removeIf(CefBrowser::isClosedOrClosing);
        return browsers.toArray(new CefBrowser[0]);
    }
}
