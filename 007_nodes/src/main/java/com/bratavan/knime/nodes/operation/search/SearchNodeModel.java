/*
 * Sends a GET request to a search endpoint on the server named by a config spec and turns the
 * response into a KNIME table. configure validates the settings and returns the table spec from
 * the chosen response mapper. execute adds query parameters for each enabled setting, builds an
 * OkHttp client with the config's interceptors plus a debug logger, and fails on a non-success
 * status. When the node has an input port, its object is passed through as a second output after
 * the table.
 */
package com.bratavan.knime.nodes.operation.search;

import com.bratavan.knime.nodes.port.ConfigPortObjectSpec;

import java.io.IOException;
import java.util.Arrays;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.knime.core.node.ExecutionContext;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.port.PortType;
import org.knime.core.webui.node.impl.WebUINodeConfiguration;
import org.knime.core.webui.node.impl.WebUINodeModel;

class SearchNodeModel extends WebUINodeModel<SearchNodeSettings> {

	private static final NodeLogger LOGGER = NodeLogger.getLogger(SearchNodeModel.class);

	protected SearchNodeModel(WebUINodeConfiguration configuration) {
		super(configuration, SearchNodeSettings.class);
	}

	protected SearchNodeModel(PortType[] inPorts, PortType[] outPorts) {
		super(inPorts, outPorts, SearchNodeSettings.class);
	}

	@Override
	protected PortObject[] execute(PortObject[] inObjects, ExecutionContext exec, SearchNodeSettings modelSettings)
			throws Exception {
		// With no input port the default config supplies the URL and interceptors; otherwise input
		// 0 must carry a ConfigPortObjectSpec, or the cast fails.
		final var configPortObjectSpec = getNrInPorts() == 0? ConfigPortObjectSpec.DEFAULT : ((ConfigPortObjectSpec) inObjects[0].getSpec());

		final var serverUrl = configPortObjectSpec.getUrl();
		final var path = "/api/search";
		final var urlBuilder = HttpUrl.parse(serverUrl + path).newBuilder();
		//query parameter
		urlBuilder.addQueryParameter("query", String.valueOf(modelSettings.query));
		//knimeVersion query parameter
		if (modelSettings.knimeVersionEnabled){
			urlBuilder.addQueryParameter("knimeVersion", String.valueOf(modelSettings.knimeVersion));
		}
		//limit query parameter
		if (modelSettings.limitEnabled){
			urlBuilder.addQueryParameter("limit", String.valueOf(modelSettings.limit));
		}
		//kind query parameter
		if (modelSettings.kindEnabled){
			// Each selected kind adds its own repeated parameter, so choosing node and workflow
			// gives kind=node&kind=workflow.
			Arrays.stream(modelSettings.kind).forEach(value -> urlBuilder.addQueryParameter("kind", value.text));
		}

		final var url = urlBuilder.build();
		RequestBody requestBody = null;

		final var clientBuilder = new OkHttpClient().newBuilder();
		// The config's interceptors are registered before the logging interceptor is attached.
		configPortObjectSpec.addInterceptors(clientBuilder);
		final var loggingInterceptor = new HttpLoggingInterceptor(message -> LOGGER.debug(message));
		// BODY level writes headers and full request and response bodies to the debug log.
		loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
		clientBuilder.addNetworkInterceptor(loggingInterceptor);
		final var client = clientBuilder.build();
		final var requestBuilder = new Request.Builder();
		requestBuilder.url(url);
		exec.setProgress("Sending request");
		// A GET request must carry no body, so requestBody stays null.
		requestBuilder.method("GET", requestBody);
		requestBuilder.header("accept", getResponseType(modelSettings));

		final var request = requestBuilder.build();

		final var call = client.newCall(request);
		exec.setProgress("Receiving response");
		final var response = call.execute();
		// For a non-success status the body is read into the exception message, e.g. "Encountered
		// HTTP status 404: not found"; an empty body leaves only the status.
		if (!response.isSuccessful()) {
			String message = "Encountered HTTP status " + response.code();
			final var bodyString = response.body().string();
			if (bodyString != null && !bodyString.isEmpty()) {
				message += ": " + bodyString;
			}
			throw new IOException(message);
		}
		final var responseTable = modelSettings.getResponseMapper().getTable(exec, response, getResponseType(modelSettings));
		// Output order matches configure: the table first, then the passed-through input.
		if (getNrInPorts() == 0) {
			return new PortObject[] {responseTable};
		} else {
			return new PortObject[] {responseTable, inObjects[0]};
		}

	}

	@Override
	protected PortObjectSpec[] configure(PortObjectSpec[] inSpecs, SearchNodeSettings modelSettings)
			throws InvalidSettingsException {
		modelSettings.validateSettings();
		// The spec comes from the same mapper and response type that execute uses, so the
		// configured spec matches the produced table.
		final var responseSpec = modelSettings.getResponseMapper().getSpec(getResponseType(modelSettings));
		if (getNrInPorts() == 0) {
			return new PortObjectSpec[] {responseSpec};
		} else {
			return new PortObjectSpec[] {responseSpec, inSpecs[0]};
		}
	}

	/**
	 * The settings argument is ignored; both the Accept header and the mapper always get
	 * application/json.
	 */
	private String getResponseType(SearchNodeSettings modelSettings) {
		return "application/json";
	}

}
