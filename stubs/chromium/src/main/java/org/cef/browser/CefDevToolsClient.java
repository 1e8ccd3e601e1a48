package org.cef.browser;

import java.util.concurrent.CompletableFuture;

/** Stand-in for JCEF's CefDevToolsClient: DevTools calls of one browser, answered with their result as JSON. */
public interface CefDevToolsClient {

    CompletableFuture<String> executeDevToolsMethod(String method, String parametersAsJson);
}
