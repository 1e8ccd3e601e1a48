/*
 * Serves only the dialog extension, only its model settings group and only the initial_data and
 * apply_data services, and it always returns empty flow variable settings, whereas the KNIME
 * gateway's node service also serves node views and dialogs' view settings.
 */
package org.knime.gateway.impl.webui.jsonrpc.service;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettings;
import org.knime.core.node.config.Config;
import org.knime.core.node.workflow.NativeNodeContainer;
import org.knime.core.node.workflow.NodeID;
import org.knime.core.node.workflow.WorkflowManager;
import org.knime.core.webui.node.dialog.NodeDialogManager;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.googlecode.jsonrpc4j.JsonRpcMethod;
import com.googlecode.jsonrpc4j.JsonRpcParam;

/**
 * Stand-in for the gateway's NodeService as JSON-RPC: the data service of a node's web dialog. Its
 * initial data is the node's "model" settings as JSON with a schema of their keys and types; applying data
 * writes such JSON back into the settings, each value as the type stored before.
 */
public final class JsonRpcNodeServiceWrapper {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @JsonRpcMethod("callNodeDataService")
    public String callNodeDataService(@JsonRpcParam("projectId") final String projectId,
        @JsonRpcParam("workflowId") final String workflowId, @JsonRpcParam("versionId") final String versionId,
        @JsonRpcParam("nodeId") final String nodeId, @JsonRpcParam("extensionType") final String extensionType,
        @JsonRpcParam("serviceType") final String serviceType,
        @JsonRpcParam("dataServiceRequest") final String dataServiceRequest)
        throws JsonProcessingException, InvalidSettingsException {
        final WorkflowManager wfm = JsonRpcWorkflowServiceWrapper.workflow(projectId, workflowId);
        final NodeID id = JsonRpcWorkflowServiceWrapper.node(wfm, nodeId);
        if (!"dialog".equals(extensionType) || !NodeDialogManager.hasNodeDialog(wfm.getNodeContainer(id))) {
            throw new IllegalArgumentException("Node " + nodeId + " has no " + extensionType + " data service");
        }
        final NodeSettings settings = ((NativeNodeContainer)wfm.getNodeContainer(id)).getNodeSettings();
        final Map<String, Object> result = new LinkedHashMap<>();
        switch (serviceType) {
            case "initial_data" -> {
                result.put("data", Map.of("model", json(settings.getNodeSettings("model"))));
                result.put("schema", Map.of("type", "object", "properties",
                    Map.of("model", schema(settings.getNodeSettings("model")))));
                result.put("flowVariableSettings", Map.of());
            }
            case "apply_data" -> {
                final Map<?, ?> data = (Map<?, ?>)MAPPER.readValue(dataServiceRequest, Map.class).get("data");
                apply(settings.getNodeSettings("model"), (Map<?, ?>)data.get("model"));
                try {
                    wfm.loadNodeSettings(id, settings);
                    result.put("isApplied", true);
                } catch (final InvalidSettingsException | RuntimeException e) {
                    result.put("isApplied", false);
                    result.put("error", String.valueOf(e.getMessage()));
                }
            }
            default -> throw new IllegalArgumentException("No data service " + serviceType);
        }
        return MAPPER.writeValueAsString(Map.of("result", result));
    }

    private static Map<String, Object> json(final Config config) {
        final Map<String, Object> out = new LinkedHashMap<>();
        for (final String key : config.keySet()) {
            final Object entry = config.getEntry(key);
            out.put(key, entry instanceof Config c ? json(c)
                : ((Config.Entry)entry).value() instanceof String[] a ? Arrays.asList(a) : ((Config.Entry)entry).value());
        }
        return out;
    }

    private static Map<String, Object> schema(final Config config) {
        final Map<String, Object> properties = new LinkedHashMap<>();
        for (final String key : config.keySet()) {
            final Object entry = config.getEntry(key);
            properties.put(key, entry instanceof Config c ? schema(c) : Map.of("title", key, "type",
                switch (((Config.Entry)entry).type()) {
                    case "xint", "xlong" -> "integer";
                    case "xdouble" -> "number";
                    case "xboolean" -> "boolean";
                    case "xstring[]" -> "array";
                    default -> "string";
                }));
        }
        return Map.of("type", "object", "properties", properties);
    }

    private static void apply(final Config config, final Map<?, ?> values) throws InvalidSettingsException {
        for (final Map.Entry<?, ?> value : values.entrySet()) {
            final String key = String.valueOf(value.getKey());
            final Object entry = config.getEntry(key);
            final Object v = value.getValue();
            if (entry instanceof Config c && v instanceof Map<?, ?> group) {
                apply(c, group);
            } else if (v instanceof List<?> list) {
                config.addStringArray(key, list.stream().map(String::valueOf).toArray(String[]::new));
            } else if (entry instanceof Config.Entry e && v != null) {
                switch (e.type()) {
                    case "xint" -> config.addInt(key, Integer.parseInt(String.valueOf(v)));
                    case "xlong" -> config.addLong(key, Long.parseLong(String.valueOf(v)));
                    case "xdouble" -> config.addDouble(key, Double.parseDouble(String.valueOf(v)));
                    case "xboolean" -> config.addBoolean(key, Boolean.parseBoolean(String.valueOf(v)));
                    default -> config.addString(key, String.valueOf(v));
                }
            } else if (entry == null || v == null) {
                config.addString(key, v == null ? null : String.valueOf(v));
            } else {
                throw new InvalidSettingsException(key + " is a group; set its entries instead");
            }
        }
    }
}
