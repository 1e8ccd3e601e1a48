/*
 * Replaces the modern UI's web app with a generated HTML list of open projects, nodes and
 * connections, served by a loopback HTTP server on a free port that starts on first use; the page
 * reaches the gateway and the desktop functions by HTTP POST, unlike the KNIME modern UI, whose
 * page calls Java through functions bound into the embedded browser.
 */
package org.knime.ui.java.browser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.cef.CefApp;
import org.cef.CefClient;
import org.cef.browser.CefBrowser;
import org.knime.core.node.workflow.ConnectionContainer;
import org.knime.core.node.workflow.NodeContainer;
import org.knime.core.node.workflow.WorkflowManager;
import org.knime.gateway.impl.project.Project;
import org.knime.gateway.impl.project.ProjectManager;
import org.knime.gateway.impl.webui.jsonrpc.DefaultJsonRpcRequestHandler;
import org.knime.gateway.impl.webui.service.DefaultSpaceService;
import org.knime.stub.Host;
import org.knime.ui.java.api.DesktopAPI;
import org.knime.ui.java.util.PerspectiveUtil;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the modern UI's browser view: its page in the embedded Chromium, a plain HTML page made
 * from the engine's state (the open projects, their nodes and states), served on loopback together with
 * the gateway (POST /gateway), the desktop functions (POST /desktop/NAME, the arguments as a JSON array)
 * and node dialogs (/dialog, a form over the node's dialog data service).
 */
public final class KnimeBrowserView {

    private static CefBrowser browser;

    private static Runnable viewInitializer;

    private static CefClient client;

    private static HttpServer server;

    private static final DefaultJsonRpcRequestHandler GATEWAY = new DefaultJsonRpcRequestHandler();

    private KnimeBrowserView() {}

    /** Shows the modern UI: the open projects become its projects, its page opens. */
    public static synchronized void show() {
        for (final NodeContainer child : WorkflowManager.ROOT.getNodeContainers()) {
            if (child instanceof WorkflowManager wfm && wfm.getContext() != null
                && ProjectManager.getInstance().getProjectId(wfm) == null) {
                final File dir = wfm.getContext().getCurrentLocation();
                ProjectManager.getInstance().addProject(wfm, dir.toPath().toAbsolutePath().startsWith(Host.workspace())
                    ? new Project.Origin("local", "local", DefaultSpaceService.itemId(dir)) : null);
            }
        }
        PerspectiveUtil.setClassicPerspectiveActive(false);
        if (client == null) {
            client = CefApp.getInstance().createClient();
        }
        if (browser == null || browser.isClosedOrClosing()) {
            browser = client.createBrowser("about:blank");
        }
        initView(false, true);
    }

    /** Shows the classic UI again: the modern UI's pages close and its projects stay open in the classic UI. */
    public static synchronized void hide() {
        PerspectiveUtil.setClassicPerspectiveActive(true);
        DesktopAPI.injectDependencies(false);
        viewInitializer = null;
        if (client != null) {
            List.of(client.getAllBrowser()).forEach(b -> b.close(true));
        }
        browser = null;
        final ProjectManager projects = ProjectManager.getInstance();
        projects.getProjectIds().forEach(projects::removeProject);
    }

    /** Loads the page (or an empty one) into the browser; with dependencies, first injects the desktop's. */
    static synchronized void initView(final boolean loadEmptyPage, final boolean initializeDependencies) {
        if (browser == null) {
            return;
        }
        if (initializeDependencies && viewInitializer == null) {
            viewInitializer = () -> DesktopAPI.injectDependencies(true);
            viewInitializer.run();
        }
        browser.loadURL(loadEmptyPage ? "about:blank" : url() + "/org.knime.ui/index.html");
    }

    /** Opens the dialog of a node of a project as a page of its own. */
    public static synchronized void openDialog(final String projectId, final String nodeId) {
        client.createBrowser(url() + "/dialog?projectId=" + URLEncoder.encode(projectId, StandardCharsets.UTF_8)
            + "&nodeId=" + URLEncoder.encode(nodeId, StandardCharsets.UTF_8));
    }

    /** The project loaded from a folder, or null. */
    public static WorkflowManager loadedProject(final File dir) {
        for (final NodeContainer child : WorkflowManager.ROOT.getNodeContainers()) {
            if (child instanceof WorkflowManager wfm && wfm.getContext() != null
                && wfm.getContext().getCurrentLocation().getAbsoluteFile().equals(dir.getAbsoluteFile())) {
                return wfm;
            }
        }
        return null;
    }

    private static String url() {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            } catch (final IOException e) {
                throw new IllegalStateException(e);
            }
            server.createContext("/", KnimeBrowserView::serve);
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void serve(final HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        final byte[] body = exchange.getRequestBody().readAllBytes();
        int status = 200;
        String type = "text/html; charset=utf-8";
        byte[] answer;
        try {
            if (path.equals("/org.knime.ui/index.html")) {
                answer = resource("index.html").getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/org.knime.ui/state")) {
                answer = state().getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/dialog")) {
                final Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
                final WorkflowManager wfm = ProjectManager.getInstance().getProject(query.get("projectId"))
                    .orElseThrow().getWorkflowManagerIfLoaded().get();
                final NodeContainer node =
                    wfm.getNodeContainer(wfm.getID().createChild(Integer.parseInt(query.get("nodeId").substring(5))));
                answer = resource("dialog.html").replace("${title}", escape(node.getName() + " (" + query.get("nodeId")
                    + ")")).getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/gateway") && "POST".equals(exchange.getRequestMethod())) {
                type = "application/json";
                answer = GATEWAY.handle(body);
            } else if (path.startsWith("/desktop/") && "POST".equals(exchange.getRequestMethod())) {
                // Return values are dropped and a failure inside a function is only logged by
                // DesktopAPI, so the page gets done either way, unlike the KNIME desktop API,
                // which hands function results back to the page.
                desktop(path.substring("/desktop/".length()), body);
                answer = "done".getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/close-dialog") && "POST".equals(exchange.getRequestMethod())) {
                final String href = new String(body, StandardCharsets.UTF_8);
                for (final CefBrowser page : client.getAllBrowser()) {
                    if (page != browser && href.equals(page.getURL())) {
                        page.close(true);
                    }
                }
                answer = "closed".getBytes(StandardCharsets.UTF_8);
            } else {
                status = 404;
                answer = ("No page " + path).getBytes(StandardCharsets.UTF_8);
            }
        } catch (final RuntimeException e) {
            status = 500;
            type = "text/plain; charset=utf-8";
            answer = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, answer == null ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (answer != null) {
                out.write(answer);
            }
        }
    }

    private static void desktop(final String name, final byte[] body) throws IOException {
        final List<?> args = DesktopAPI.MAPPER.readValue(body, List.class);
        final AtomicReference<Consumer<Object[]>> function = new AtomicReference<>();
        DesktopAPI.forEachAPIFunction((n, f) -> {
            if (n.equals(name)) {
                function.set(f);
            }
        });
        if (function.get() == null) {
            throw new IllegalArgumentException("No desktop function " + name);
        }
        function.get().accept(args.toArray());
    }

    private static Map<String, String> query(final String raw) {
        final Map<String, String> query = new HashMap<>();
        for (final String pair : (raw == null ? "" : raw).split("&")) {
            final int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    /** The open projects with their nodes and connections, as the page shows them. */
    private static String state() {
        final StringBuilder html = new StringBuilder();
        final ProjectManager projects = ProjectManager.getInstance();
        if (projects.getProjectIds().isEmpty()) {
            html.append("<p>No workflow is open.</p>");
        }
        for (final String id : projects.getProjectIds()) {
            final WorkflowManager wfm = projects.getProject(id).orElseThrow().getWorkflowManagerIfLoaded().get();
            final String js = escape(DesktopAPI.MAPPER.valueToTree(id).toString());
            html.append("<section aria-label=\"").append(escape(id)).append("\"><h2>").append(escape(id))
                .append(projects.isActiveProject(id) ? " (active)" : "").append(wfm.isDirty() ? " *" : "")
                .append("</h2><button onclick=\"desktop('setProjectActiveAndEnsureItsLoaded', [").append(js)
                .append(", null, false])\">Show</button> <button onclick=\"desktop('saveProject', [").append(js)
                .append(", false])\">Save</button> <button onclick=\"desktop('closeProject', [").append(js)
                .append(", null])\">Close</button><table><tr><th>Node</th><th>Name</th><th>State</th><th>Message</th>"
                    + "<th></th></tr>");
            for (final NodeContainer node : wfm.getNodeContainers()) {
                final String nodeId = "root:" + node.getID().getIndex();
                html.append("<tr><td>").append(nodeId).append("</td><td>").append(escape(node.getName()))
                    .append("</td><td>").append(node.getNodeContainerState()).append("</td><td>")
                    .append(escape(String.valueOf(node.getNodeMessage().getMessage()))).append("</td><td>")
                    .append("<button onclick=\"desktop('openNodeDialog', [").append(js).append(", 'current-state', '")
                    .append(nodeId).append("'])\">Configure ").append(nodeId).append("</button></td></tr>");
            }
            html.append("</table><ul aria-label=\"connections\">");
            for (final ConnectionContainer c : wfm.getConnectionContainers()) {
                html.append("<li>root:").append(c.getSource().getIndex()).append(':').append(c.getSourcePort())
                    .append(" -&gt; root:").append(c.getDest().getIndex()).append(':').append(c.getDestPort())
                    .append("</li>");
            }
            html.append("</ul></section>");
        }
        return html.toString();
    }

    private static String escape(final String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String resource(final String name) throws IOException {
        try (InputStream in = KnimeBrowserView.class.getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
