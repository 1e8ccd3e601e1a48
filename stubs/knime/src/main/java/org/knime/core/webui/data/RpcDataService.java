package org.knime.core.webui.data;

/** Stand-in for KNIME's RpcDataService: calls a view page makes back to the node. */
public interface RpcDataService {
}
