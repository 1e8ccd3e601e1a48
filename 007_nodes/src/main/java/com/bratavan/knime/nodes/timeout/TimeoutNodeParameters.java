/*
 * Holds the three timeouts, in whole seconds, that the dialog edits and TimeoutNodeModel copies
 * field by field into TimeoutData. Each one defaults to 10 seconds. Because of
 * loadDefaultIfAbsent, saved settings that lack a field load its default.
 */
package com.bratavan.knime.nodes.timeout;

import org.knime.node.parameters.NodeParameters;
import org.knime.node.parameters.Widget;
import org.knime.node.parameters.migration.Migrate;

/**
 * Parameters for timeout nodes.
 */
class TimeoutNodeParameters implements NodeParameters {

  /**
   * Ten seconds means a slow handshake fails after 10 s, not after OkHttp's own default.
   */
  private static final int CONNECT_TIMEOUT_DEFAULT_VALUE = 10;

  private static final int READ_TIMEOUT_DEFAULT_VALUE = 10;

  private static final int WRITE_TIMEOUT_DEFAULT_VALUE = 10;

  /**
   * If a field is renamed, TimeoutNodeModel.createSpec, which copies each value by name, must
   * change too.
   */
  @Widget(title = "Connect Timeout", description = """
  The connect timeout in seconds. This timeout denotes the time period
  until which a connection with the API should be established. A value
  of zero means “no timeout”.
  """)
  @Migrate(loadDefaultIfAbsent = true)
  int connectTimeout = CONNECT_TIMEOUT_DEFAULT_VALUE;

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
