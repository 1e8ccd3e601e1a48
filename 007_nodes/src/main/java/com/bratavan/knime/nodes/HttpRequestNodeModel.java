/*
 * Executes one configured HTTP call for a KNIME node and turns the response into a table.
 * configure validates the parameters and publishes the output spec from the chosen response
 * mapper. execute takes the URL and interceptors from the optional config port or the default
 * config, fills path placeholders and adds query parameters. It then builds a body by body type,
 * wires interceptors, logging and cookies into an OkHttp client, sends the request synchronously
 * and hands a successful response to that same mapper. Both methods forward the optional input
 * port to the second output.
 */
package com.bratavan.knime.nodes;

import static com.bratavan.knime.nodes.Utils.humanReadableByteCountSI;

import com.bratavan.knime.nodes.HttpRequestNodeParameters.BodyType;
import com.bratavan.knime.nodes.HttpRequestNodeParameters.File;
import com.bratavan.knime.nodes.HttpRequestNodeParameters.HttpRequestParams;
import com.bratavan.knime.nodes.HttpRequestNodeParameters.Param;
import com.bratavan.knime.nodes.HttpRequestNodeParameters.ParamType;
import com.bratavan.knime.nodes.port.ConfigPortObjectSpec;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;
import okhttp3.logging.HttpLoggingInterceptor.Level;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.KNIMEException;
import org.knime.core.node.NodeLogger;
import org.knime.node.DefaultModel;

public final class HttpRequestNodeModel {

	public static void execute(DefaultModel.ExecuteInput input,
			DefaultModel.ExecuteOutput output) throws KNIMEException {

		HttpRequestParams requestParams = ((HttpRequestNodeParameters) input.getParameters())
				.getRequestParams();

		ExecutionContext exec = input.getExecutionContext();

		// The logger name carries method and path, e.g. HttpRequestNodeModel[GET /items/{id}], so
		// each configured request logs under its own name.
		String loggerName = String.format("%s[%s %s]",
				HttpRequestNodeModel.class.getName(), requestParams.getMethod(),
				requestParams.getPath());
		NodeLogger logger = NodeLogger.getLogger(loggerName);
		try {
			final ConfigPortObjectSpec config;
			// Without a connected port the default config supplies URL and interceptors; otherwise
			// the spec of port 0 is expected to be a ConfigPortObjectSpec.
			if (input.getInPortObjects().length == 0) {
				config = ConfigPortObjectSpec.DEFAULT;
			} else {
				config = (ConfigPortObjectSpec) input.getInPortObject(0)
						.getSpec();
			}

			String assignedPath = requestParams.getPath();
			// Each {name} placeholder is replaced by the encoded formatted value, and
			// String.replace swaps every occurrence: path /items/{id} with id 42 becomes
			// /items/42. Placeholders with no matching parameter stay in the path.
			for (Param param : requestParams.getParams(ParamType.PATH)) {
				assignedPath = assignedPath.replace(
						String.format("{%s}", param.name()),
						Utils.encodeUrlPathComponent(format(param)));
			}

			String serverUrl = config.getUrl();
			// Server URL and path are joined as plain text, so the slash between them must come
			// from one of the two strings.
			HttpUrl.Builder urlBuilder = HttpUrl.parse(serverUrl + assignedPath)
					.newBuilder();
			for (Param param : requestParams.getParams(ParamType.QUERY)) {
				urlBuilder.addQueryParameter(param.name(), format(param));
			}
			HttpUrl url = urlBuilder.build();

			// Starts as an empty body with no media type and stays so for body type NONE with
			// methods other than GET or HEAD, since OkHttp rejects POST-like methods without a
			// body and GET or HEAD with one.
			RequestBody body = RequestBody.create(new byte[] {}, null);
			if (requestParams.getBodyType() == BodyType.NONE &&
				methodPermitsNoBody(requestParams.getMethod())) {
				body = null;
			} else if (requestParams.getBodyType() == BodyType.FORM) {
				FormBody.Builder bodyBuilder = new FormBody.Builder();
				for (Param param : requestParams.getParams(ParamType.BODY)) {
					bodyBuilder.add(param.name(), format(param));
				}
				body = bodyBuilder.build();
			} else if (requestParams.getBodyType() == BodyType.MULTIPART) {
				MultipartBody.Builder bodyBuilder = new MultipartBody.Builder();
				bodyBuilder.setType(MultipartBody.FORM);
				for (Param param : requestParams.getParams(ParamType.BODY)) {
					final Object value = param.value();
					// File values become upload parts with a filename and content from Utils;
					// every other value is sent as a text field.
					if (value instanceof File f) {
						bodyBuilder.addFormDataPart(param.name(),
								f.getFilename(),
								f.getRequestBody());
					} else {
						bodyBuilder.addFormDataPart(param.name(), format(param));
					}
				}
				body = bodyBuilder.build();
			} else if (requestParams.getBodyType() == BodyType.JSON) {
				body = RequestBody.create(requestParams.getJsonBody(),
						MediaType.parse("application/json"));
			}

			OkHttpClient.Builder clientBuilder = new OkHttpClient().newBuilder();
			config.addInterceptors(clientBuilder);
			HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(logger::debug);
			// Level.BODY logs full request and response bodies, which for multipart would include
			// uploaded file contents; multipart requests therefore log headers only.
			if (requestParams.getBodyType() == BodyType.MULTIPART) {
				loggingInterceptor.setLevel(Level.HEADERS);
			} else {
				loggingInterceptor.setLevel(Level.BODY);
			}
			clientBuilder.addNetworkInterceptor(loggingInterceptor);

			if (!requestParams.getParams(ParamType.COOKIE).isEmpty()) {
				// Cookie parameters reach the request through a jar that drops cookies set by the
				// server and, on each request, sends every cookie parameter bound to the request's
				// host.
				clientBuilder.cookieJar(new CookieJar() {

					@Override
					public void saveFromResponse(HttpUrl url,
							List<Cookie> cookies) {
						// ignore server-side cookies
					}

					@Override
					public List<Cookie> loadForRequest(HttpUrl url) {
						return requestParams.getParams(ParamType.COOKIE).stream()
								.map(p -> new Cookie.Builder().name(p.name())
										.value(format(p)).domain(url.host()).build())
								.toList();
					}
				});
			}

			Request.Builder requestBuilder = new Request.Builder();
			requestBuilder.method(requestParams.getMethod(), body);
			requestBuilder.url(url);

			exec.setProgress("Sending request");
			// A multipart body is sent through a wrapper that reports the upload progress.
			if (requestParams.getBodyType() == BodyType.MULTIPART) {
				// The upload takes half of the node's progress range, and the wrapper replaces the
				// body set above. Progress is bytes written over content length, e.g. 5 MB of 20
				// MB reports 0.25.
				ExecutionMonitor uploadProgress = exec.createSubProgress(0.5);
				requestBuilder.method(requestParams.getMethod(), new CountingRequestBody(body, (bytesWritten, contentLength) ->
						uploadProgress.setProgress((double) bytesWritten / contentLength, () ->
								humanReadableByteCountSI(bytesWritten) + " / " + humanReadableByteCountSI(contentLength))));
			}

			// The accept header is set only when a response type exists; header() replaces earlier
			// values case-insensitively, so a HEADER parameter named Accept overrides it.
			if (requestParams.getResponseType() != null) {
				requestBuilder.header("accept", requestParams.getResponseType());
			}
			for (Param param : requestParams.getParams(ParamType.HEADER)) {
				requestBuilder.header(param.name(), format(param));
			}
			Request request = requestBuilder.build();
			OkHttpClient client = clientBuilder.build();

			Call call = client.newCall(request);

			exec.setProgress("Receiving response");
			// The call blocks until the response arrives. A status outside 200–299 becomes an
			// IOException carrying the code and any body text, which the catch rethrows as
			// KNIMEException.
			Response response = call.execute(); // blocking
			if (!response.isSuccessful()) {
				String message = "Encountered HTTP status " + response.code();
				String bodyString = response.body().string();
				if (bodyString != null && !bodyString.isEmpty()) {
					message = message + ": " + bodyString;
				}
				throw new IOException(message);
			}

			// The mapper chosen in the parameters turns the response into the first output table.
			BufferedDataTable responseTable = requestParams.getResponseMapper()
					.getTable(exec, response, requestParams.getResponseType());

			output.setOutData(0, responseTable);

			// When connected, the config port object is forwarded unchanged to output 1, matching
			// the spec set in configure.
			if (input.getInPortObjects().length > 0) {
				output.setOutData(1, input.getInPortObject(0));
			}

		} catch (IOException e) {
			throw new KNIMEException(e.getMessage(), e);
		}
	}

	/**
	 * Validation runs first, so bad settings stop here with InvalidSettingsException; the spec
	 * comes from the same mapper and response type that execute uses.
	 */
	public static void configure(DefaultModel.ConfigureInput input, DefaultModel.ConfigureOutput output)
			throws InvalidSettingsException {

		HttpRequestNodeParameters params = input.getParameters();
		params.validate();

		HttpRequestParams requestParams = params.getRequestParams();
		
		DataTableSpec responseSpec = requestParams.getResponseMapper()
				.getSpec(requestParams.getResponseType());
		output.setOutSpec(0, responseSpec);

		if (input.getInPortSpecs().length > 0) {
			output.setOutSpec(1, input.getInPortSpec(0));
		}
	}

	/**
	 * Converts a parameter value to request text. ZonedDateTime uses ISO offset date-time format.
	 * Double uses US symbols with no grouping, no exponent and up to 16 fraction digits: 1.5E7
	 * gives 15000000 and 0.25 gives 0.25. Everything else goes through String.valueOf, so null
	 * becomes "null".
	 */
	private static String format(Param param) {
		Object value = param.value();
		if (value instanceof ZonedDateTime zonedDateTimeValue) {
			return zonedDateTimeValue.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
		} else if (value instanceof Double) {
			DecimalFormat formatter = new DecimalFormat("0.################",
					new DecimalFormatSymbols(Locale.US));
			return formatter.format(value);
		} else {
			return String.valueOf(value);
		}
	}

	/**
	 * Only for these two methods does body type NONE send no body at all.
	 */
	private static boolean methodPermitsNoBody(String method) {
		return ("GET".equals(method) || "HEAD".equals(method));
	}

	private HttpRequestNodeModel() {
		// utility
	}

}
