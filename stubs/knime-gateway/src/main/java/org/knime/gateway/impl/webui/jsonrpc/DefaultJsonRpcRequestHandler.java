package org.knime.gateway.impl.webui.jsonrpc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

import org.knime.gateway.impl.webui.jsonrpc.service.JsonRpcNodeRepositoryServiceWrapper;
import org.knime.gateway.impl.webui.jsonrpc.service.JsonRpcNodeServiceWrapper;
import org.knime.gateway.impl.webui.jsonrpc.service.JsonRpcSpaceServiceWrapper;
import org.knime.gateway.impl.webui.jsonrpc.service.JsonRpcWorkflowServiceWrapper;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.googlecode.jsonrpc4j.JsonRpcBasicServer;

/** Stand-in for the gateway's JSON-RPC request handler: "Service.method" requests to the service wrappers. */
public final class DefaultJsonRpcRequestHandler {

    /**
     * Only these four services answer here. The gateway's handler also serves others, such as its
     * event and application services.
     */
    private static final Map<String, Object> SERVICES = Map.of("SpaceService", new JsonRpcSpaceServiceWrapper(),
        "WorkflowService", new JsonRpcWorkflowServiceWrapper(), "NodeService", new JsonRpcNodeServiceWrapper(),
        "NodeRepositoryService", new JsonRpcNodeRepositoryServiceWrapper());

    /** A server of the services, each named by the part of the method before its dot. */
    private final JsonRpcBasicServer server = new JsonRpcBasicServer(new ObjectMapper(), (Object)null) {
        @Override
        protected String getServiceName(final String methodName) {
            return methodName.contains(".") ? methodName.substring(0, methodName.indexOf('.')) : "";
        }

        @Override
        protected String getMethodName(final String methodName) {
            return methodName.substring(methodName.indexOf('.') + 1);
        }

        @Override
        protected Object getHandler(final String serviceName) {
            return SERVICES.get(serviceName);
        }

        @Override
        protected Class<?>[] getHandlerInterfaces(final String serviceName) {
            return SERVICES.containsKey(serviceName) ? new Class<?>[]{SERVICES.get(serviceName).getClass()}
                : new Class<?>[0];
        }
    };

    /** Answers one JSON-RPC request; null for a notification. */
    public byte[] handle(final byte[] request) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            server.handleRequest(new ByteArrayInputStream(request), out);
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.size() == 0 ? null : out.toByteArray();
    }
}
