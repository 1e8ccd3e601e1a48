/*
 * Each query word must occur as a substring of name, factory class, category path and keywords;
 * any tag keeps no node, portTypeId, nodeRelation and allTagsMatch are ignored, and the result's
 * tags are always empty, unlike the KNIME gateway, which reports the tags of the found nodes.
 */
package org.knime.gateway.impl.webui.jsonrpc.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.knime.core.node.extension.NodeSpec;
import org.knime.core.node.extension.NodeSpecCollectionProvider;

import com.googlecode.jsonrpc4j.JsonRpcMethod;
import com.googlecode.jsonrpc4j.JsonRpcParam;

/**
 * Stand-in for the gateway's NodeRepositoryService as JSON-RPC: the installed nodes whose name, factory,
 * category or keywords hold every word of the query, by name. The stand-in's nodes carry no tags.
 */
public final class JsonRpcNodeRepositoryServiceWrapper {

    @JsonRpcMethod("searchNodes")
    public Map<String, Object> searchNodes(@JsonRpcParam("q") final String q,
        @JsonRpcParam("tags") final List<String> tags, @JsonRpcParam("allTagsMatch") final Boolean allTagsMatch,
        @JsonRpcParam("offset") final Integer offset, @JsonRpcParam("limit") final Integer limit,
        @JsonRpcParam("fullTemplateInfo") final Boolean fullTemplateInfo,
        @JsonRpcParam("portTypeId") final String portTypeId, @JsonRpcParam("nodeRelation") final String nodeRelation) {
        final String[] words = (q == null ? "" : q).toLowerCase(Locale.ROOT).trim().split("\\s+");
        final List<Map<String, Object>> found = new ArrayList<>();
        for (final NodeSpec spec : NodeSpecCollectionProvider.getInstance().getActiveNodes().values()) {
            final NodeSpec.Metadata metadata = spec.metadata();
            final String text = (metadata.nodeName() + " " + spec.factory().className() + " " + metadata.categoryPath()
                + " " + metadata.keywords()).toLowerCase(Locale.ROOT);
            if ((tags == null || tags.isEmpty()) && Arrays.stream(words).allMatch(text::contains)) {
                final Map<String, Object> node = new LinkedHashMap<>();
                node.put("id", spec.factory().className());
                node.put("name", metadata.nodeName());
                node.put("type", String.valueOf(spec.type()));
                node.put("extension", Map.of("name", metadata.vendor().feature().getName(), "vendor",
                    Map.of("name", metadata.vendor().feature().getVendor())));
                if (Boolean.TRUE.equals(fullTemplateInfo)) {
                    node.put("inPorts", spec.ports().inputPorts());
                    node.put("outPorts", spec.ports().outputPorts());
                }
                found.add(node);
            }
        }
        found.sort(Comparator.comparing(n -> String.valueOf(n.get("name"))));
        final int from = Math.min(offset == null ? 0 : offset, found.size());
        final Map<String, Object> result = new LinkedHashMap<>();
        result.put("nodes", found.subList(from, Math.min(found.size(), from + (limit == null ? found.size() : limit))));
        result.put("totalNumNodesFound", found.size());
        result.put("tags", List.of());
        return result;
    }
}
