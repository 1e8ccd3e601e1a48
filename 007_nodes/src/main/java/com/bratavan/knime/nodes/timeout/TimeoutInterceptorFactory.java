/*
 * Builds OkHttp interceptors that override the connect, read and write timeouts of each request
 * from a TimeoutData value, and turns the same value into labelled rows for display. The
 * constructor registers the "timeout" identifier and the TimeoutData class with the superclass.
 * TimeoutNodeModel fills a TimeoutData from the node parameters and appends it under that
 * identifier.
 */
package com.bratavan.knime.nodes.timeout;

import com.bratavan.knime.nodes.InterceptorFactory;
import com.bratavan.knime.nodes.port.ConfigPortObjectSpec;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.Response;

import org.knime.core.node.NodeLogger;

/**
 * Factory for timeout HTTP interceptors
 */
public class TimeoutInterceptorFactory
    extends InterceptorFactory<TimeoutInterceptorFactory.TimeoutData> {

  /**
   * The suppression covers the warning that this field hides a LOGGER visible from the superclass,
   * so debug output is logged under this class.
   */
  @SuppressWarnings("hiding")
  private static final NodeLogger LOGGER = NodeLogger.getLogger(TimeoutInterceptorFactory.class);

  /**
   * Must match the identifier TimeoutNodeModel uses when appending its InterceptorConfig.
   */
  public static final String IDENTIFIER = "timeout";

  /**
   * All three values are whole seconds, and OkHttp treats zero as no timeout. The fields are
   * package-private so TimeoutNodeModel can set them directly.
   */
  public static final class TimeoutData {
    int connectTimeout;

    int readTimeout;

    int writeTimeout;
  }

  public TimeoutInterceptorFactory() {
    super(IDENTIFIER, TimeoutData.class);
  }

  @Override
  protected Interceptor createInterceptor(final TimeoutData data) {
    // The captured data is read again on every request.
    return new Interceptor() {
      @Override
      public Response intercept(final Chain chain) throws IOException {
        LOGGER.debugWithFormat("Timeout in seconds: connect=%s, read=%s, write=%s",
            data.connectTimeout, data.readTimeout, data.writeTimeout);

        // Each with call returns an adjusted chain for this call only, and proceed sends the
        // unchanged request through it.
        return chain
            .withConnectTimeout(data.connectTimeout, TimeUnit.SECONDS)
            .withReadTimeout(data.readTimeout, TimeUnit.SECONDS)
            .withWriteTimeout(data.writeTimeout, TimeUnit.SECONDS)
            .proceed(chain.request());
      }
    };
  }

  @Override
  protected List<ConfigPortObjectSpec.Description> describe(final TimeoutData data) {
    // A connect timeout of 10 becomes the row "Connect Timeout" / "10 s".
    return List.of(
        new ConfigPortObjectSpec.Description("Connect Timeout", String.format("%d s", data.connectTimeout)),
        new ConfigPortObjectSpec.Description("Read Timeout", String.format("%d s", data.readTimeout)),
        new ConfigPortObjectSpec.Description("Write Timeout", String.format("%d s", data.writeTimeout)));
  }
}
