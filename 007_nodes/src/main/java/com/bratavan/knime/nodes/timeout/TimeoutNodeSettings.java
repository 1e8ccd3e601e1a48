/*
 * Holds the three timeout values, in seconds, that a KNIME node dialog shows and stores, one
 * integer field with its own widget per timeout. Each field starts at ten seconds, and the node
 * reads its timeouts from these fields.
 */
package com.bratavan.knime.nodes.timeout;

import org.knime.core.webui.node.dialog.defaultdialog.DefaultNodeSettings;
import org.knime.core.webui.node.dialog.defaultdialog.persistence.api.Migrate;
import org.knime.core.webui.node.dialog.defaultdialog.widget.Widget;

/**
 * Implementing DefaultNodeSettings lets the framework build the dialog and persist the fields from
 * their annotations.
 */
class TimeoutNodeSettings implements DefaultNodeSettings {

    /**
     * The three defaults are equal but kept separate, so changing one leaves the others untouched.
     */
    private static final int CONNECT_TIMEOUT_DEFAULT_VALUE = 10;
    private static final int READ_TIMEOUT_DEFAULT_VALUE = 10;
    private static final int WRITE_TIMEOUT_DEFAULT_VALUE = 10;

    /**
     * The initializer sets the value for a new node, while Migrate with loadDefaultIfAbsent makes
     * settings stored without this key load 10.
     */
    @Widget(title = "Connect Timeout", description = """
        The connect timeout in seconds. This timeout denotes the time period
        until which a connection with the API should be established. A value
        of zero means “no timeout”.
        """)
    @Migrate(loadDefaultIfAbsent = true)
    int connectTimeout = CONNECT_TIMEOUT_DEFAULT_VALUE;

    /**
     * Read and write timeouts follow the same default and migration rules as the connect timeout.
     */
    @Widget(title = "Read Timeout", description = """
        The read timeout in seconds. This timeout is the maximum time period
        of inactivity between two data packets when receiving the server response.
        A value of zero means “no timeout”.
        """)
    @Migrate(loadDefaultIfAbsent = true)
    int readTimeout = READ_TIMEOUT_DEFAULT_VALUE;

    @Widget(title = "Write Timeout", description = """
        The write timeout in seconds. This timeout is the maximum time period
        of inactivity between two data packets when sending the request to
        the server. A value of zero means “no timeout”.
        """)
    @Migrate(loadDefaultIfAbsent = true)
    int writeTimeout = WRITE_TIMEOUT_DEFAULT_VALUE;
}
