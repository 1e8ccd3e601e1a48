/*
 * Registers the view shown for configuration ports and renders a spec as a small HTML table. The
 * spec view and the port-object view both go through createPortSpecView, with the object view
 * reading the object's spec, so both show the same page. The page lists the URL row followed by
 * each interceptor's description rows, with every key and value HTML-escaped.
 */
package com.bratavan.knime.nodes.port;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;

import org.knime.core.webui.data.InitialDataService;
import org.knime.core.webui.data.RpcDataService;
import org.knime.core.webui.node.port.PortSpecViewFactory;
import org.knime.core.webui.node.port.PortView;
import org.knime.core.webui.node.port.PortViewFactory;
import org.knime.core.webui.node.port.PortViewManager;
import org.knime.core.webui.page.Page;

public final class ConfigPortViewerFactory {

    public static void register() {
        final PortSpecViewFactory<ConfigPortObjectSpec> portSpecViewFactory = ConfigPortViewerFactory::createPortSpecView;
        final PortViewFactory<ConfigPortObject> portViewFactory = portObject -> createPortSpecView(portObject.getSpec());
        // The two index lists pick descriptors by position: index 0 is the spec view and index 1
        // the port-object view, both titled Config.
        PortViewManager.registerPortViews(
                ConfigPortObject.class,
                List.of(
                        new PortViewManager.PortViewDescriptor("Config", portSpecViewFactory),
                        new PortViewManager.PortViewDescriptor("Config", portViewFactory)
                ),
                List.of(0),
                List.of(1));
    }

    private static String createHtmlPage(ConfigPortObjectSpec pos) {
        StringBuilder sb = new StringBuilder();
        sb.append("<html><head><style>");
        // Loads the stylesheet from the class path; if reading fails, the style block stays empty
        // but the page is still returned.
        try (var in = ConfigPortViewerFactory.class.getClassLoader().getResourceAsStream("table.css")) {
            sb.append(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException ignored) {
            // the page is still usable without the stylesheet
        }
        sb.append("</style></head><body>");
        sb.append("<h4>BrataVan for KNIME Configuration</h4>");
        sb.append("<table>");
        sb.append("<tr><th>Property</th><th>Value</th></tr>");
        for (var d : pos.getDescription()) {
            sb.append("<tr><td>").append(escapeHtml(d.key())).append("</td><td>").append(escapeHtml(d.value()))
                    .append("</td></tr>");
        }
        sb.append("</table></body></html>");
        return sb.toString();
    }

    private static String escapeHtml(String text) {
        // String.valueOf turns a null value into the text null instead of failing. For example,
        // a<b & c becomes a&lt;b &amp; c.
        String s = String.valueOf(text);
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&' -> out.append("&amp;");
                case '<' -> out.append("&lt;");
                case '>' -> out.append("&gt;");
                case '"' -> out.append("&quot;");
                case '\'' -> out.append("&#39;");
                default -> out.append(c);
            }
        }
        return out.toString();
    }

    private static PortView createPortSpecView(ConfigPortObjectSpec pos) {
        // A static page with no initial or RPC data services, since the HTML already contains all
        // values.
        return new PortView() {

            @Override
            public Page getPage() {
                return Page.create()
                        .fromString(() -> createHtmlPage(pos))
                        .relativePath("index.html");
            }

            @Override
            public Optional<InitialDataService<?>> createInitialDataService() {
                return Optional.empty();
            }

            @Override
            public Optional<RpcDataService> createRpcDataService() {
                return Optional.empty();
            }
        };
    }

    /**
     * Holds only static methods, so no instance is created.
     */
    private ConfigPortViewerFactory() {
    }

}
