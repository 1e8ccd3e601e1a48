package org.knime.core.webui.node.port;

import java.util.Optional;

import org.knime.core.webui.data.InitialDataService;
import org.knime.core.webui.data.RpcDataService;
import org.knime.core.webui.page.Page;

/** Stand-in for KNIME's PortView: the page that shows a port's spec or object. */
public interface PortView {

    Page getPage();

    Optional<InitialDataService<?>> createInitialDataService();

    Optional<RpcDataService> createRpcDataService();
}
