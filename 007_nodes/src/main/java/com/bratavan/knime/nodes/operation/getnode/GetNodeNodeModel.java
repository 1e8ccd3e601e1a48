/*
 * Fetches one node record by its BrataVan ID with an HTTP GET and maps the reply into a table. The
 * server URL and client interceptors come from the optional config input port, or from
 * ConfigPortObjectSpec.DEFAULT when there is none. configure and execute ask the same mapper,
 * chosen in the settings, with the same response type, so the declared spec matches the produced
 * table. Both also pass the config port through as a second output when it exists.
 */
package com.bratavan.knime.nodes.operation.getnode;

import com.bratavan.knime.nodes.Utils;
import com.bratavan.knime.nodes.port.ConfigPortObjectSpec;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.port.PortType;
import org.knime.core.webui.node.impl.WebUINodeConfiguration;
import org.knime.core.webui.node.impl.WebUINodeModel;

/**
 * Both constructors bind GetNodeNodeSettings, so the framework creates and loads the settings and
 * passes them to configure and execute.
 */
@SuppressWarnings("restriction")
class GetNodeNodeModel extends WebUINodeModel<GetNodeNodeSettings> {
	private static final NodeLogger LOGGER = NodeLogger.getLogger(GetNodeNodeModel.class);

	protected GetNodeNodeModel(final WebUINodeConfiguration configuration) {
		super(configuration, GetNodeNodeSettings.class);
	}

	protected GetNodeNodeModel(final PortType[] inPorts, final PortType[] outPorts) {
		super(inPorts, outPorts, GetNodeNodeSettings.class);
	}

	@Override
	protected PortObject[] execute(final PortObject[] inObjects, final ExecutionContext exec, final GetNodeNodeSettings modelSettings) throws Exception {
		final ConfigPortObjectSpec configPortObjectSpec;
		if (getNrInPorts() == 0) {
			configPortObjectSpec = ConfigPortObjectSpec.DEFAULT;
		} else {
			configPortObjectSpec = (ConfigPortObjectSpec) inObjects[0].getSpec();
		}
		final String serverUrl = configPortObjectSpec.getUrl();

		String path = "/api/nodes/{brataVanId}";
		path = path.replace("{brataVanId}", Utils.encodeUrlPathComponent(String.valueOf(modelSettings.brataVanId)));

		final HttpUrl.Builder urlBuilder = HttpUrl.parse(serverUrl + path).newBuilder();
		// The query parameter is added only when the flag is set; with version 5.5 the builder
		// appends ?knimeVersion=5.5 and encodes the value itself.
		if (modelSettings.knimeVersionEnabled) {
			urlBuilder.addQueryParameter("knimeVersion", String.valueOf(modelSettings.knimeVersion));
		}
		final HttpUrl url = urlBuilder.build();

		// OkHttp rejects a body on GET, so the request body stays null.
		RequestBody requestBody = null;

		final OkHttpClient.Builder clientBuilder = new OkHttpClient().newBuilder();
		// Interceptors from the config spec are added first; the logging interceptor then runs as
		// a network interceptor and writes headers and bodies to the debug log.
		configPortObjectSpec.addInterceptors(clientBuilder);
		final HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(msg -> LOGGER.debug(msg));
		loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
		clientBuilder.addNetworkInterceptor(loggingInterceptor);
		final OkHttpClient client = clientBuilder.build();
		final Request.Builder requestBuilder = new Request.Builder();

		requestBuilder.url(url);

		exec.setProgress("Sending request");
		requestBuilder.method("GET", requestBody);

		requestBuilder.header("accept", getResponseType(modelSettings));
		final Request request = requestBuilder.build();

		final Call call = client.newCall(request);

		exec.setProgress("Receiving response");
		final Response response = call.execute();
		// Any status outside the 2xx range becomes an IOException carrying the code, plus the body
		// when it is non-empty; e.g. 404 with body "not found" gives "Encountered HTTP status 404:
		// not found".
		if (!response.isSuccessful()) {
			String message = "Encountered HTTP status " + response.code();
			final String bodyString = response.body().string();
			if (bodyString != null && !bodyString.isEmpty()) {
				message += ": " + bodyString;
			}
			throw new IOException(message);
		}

		final BufferedDataTable responseTable = modelSettings.getResponseMapper().getTable(exec, response, getResponseType(modelSettings));

		// The port count decides the output shape, which must match the spec array built in
		// configure.
		if (getNrInPorts() == 0) {
			return new PortObject[] { responseTable };
		} else {
			return new PortObject[] { responseTable, inObjects[0] };
		}
	}

	@Override
	protected PortObjectSpec[] configure(final PortObjectSpec[] inSpecs, final GetNodeNodeSettings modelSettings) throws InvalidSettingsException {
		// Validation runs before the mapper lookup, so an empty format fails with a readable
		// InvalidSettingsException instead of a failed lookup.
		modelSettings.validateSettings();

		final DataTableSpec responseSpec = modelSettings.getResponseMapper().getSpec(getResponseType(modelSettings));

		if (getNrInPorts() == 0) {
			return new PortObjectSpec[] { responseSpec };
		} else {
			return new PortObjectSpec[] { responseSpec, inSpecs[0] };
		}
	}

	/**
	 * Returns application/json for every setting; the same value is sent as the accept header and
	 * handed to the mapper in both configure and execute.
	 */
	private String getResponseType(final GetNodeNodeSettings modelSettings) {
		return "application/json";
	}

}
