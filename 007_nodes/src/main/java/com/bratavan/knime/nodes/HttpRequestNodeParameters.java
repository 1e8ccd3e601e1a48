/*
 * Defines what the HTTP request node needs from its settings. An implementation exposes one
 * HttpRequestParams, built through its Builder, holding method, path, typed parameters, body
 * settings, response type and response mapper. Parameters are tagged by ParamType so the node
 * model can pull each group separately. A File value marks a multipart upload part rather than
 * text.
 */
package com.bratavan.knime.nodes;

import java.util.ArrayList;
import java.util.List;

import okhttp3.RequestBody;

import org.knime.node.parameters.NodeParameters;

public interface HttpRequestNodeParameters extends NodeParameters {

	HttpRequestParams getRequestParams();

	public enum ParamType {
		PATH,
		QUERY,
		HEADER,
		COOKIE,
		BODY
	}

	/**
	 * The node model formats value by its runtime type: ZonedDateTime and Double get special
	 * formats, File becomes an upload part, and anything else goes through String.valueOf.
	 */
	public static record Param(ParamType type, String name, Object value) {
		// POJO
	}

	public static record File(String value) {
		// POJO

		final String getFilename() {
			return Utils.getFilename(value);
		}

		final RequestBody getRequestBody() {
			return Utils.getRequestBody(value);
		}
	}

	public enum BodyType {
		NONE,
		JSON,
		FORM,
		MULTIPART
	}

	public final static class HttpRequestParams {
		private final String method;
		private final String path;
		private final List<Param> params;
		private final BodyType bodyType;
		private final String jsonBody;
		private final String responseType;
		private final ResponseMapper responseMapper;

		public static final class Builder {
			private String method;
			private String path;
			private List<Param> params = new ArrayList<>();
			private BodyType bodyType;
			private String jsonBody;
			private String responseType;
			private ResponseMapper responseMapper;

			public void setMethod(String method) {
				this.method = method;
			}

			public void setPath(String path) {
				this.path = path;
			}

			public void addParam(Param param) {
				params.add(param);
			}

			public void setBodyType(BodyType bodyType) {
				this.bodyType = bodyType;
			}

			public void setJsonBody(String jsonBody) {
				this.jsonBody = jsonBody;
			}

			public void setResponseType(String responseType) {
				this.responseType = responseType;
			}

			/**
			 * Selects the first mapper whose identifier equals resultFormat; when none matches,
			 * orElseThrow throws NoSuchElementException.
			 */
			public void pickResponseMapper(List<ResponseMapper> mappers, String resultFormat) {
				responseMapper = mappers.stream().filter(m -> m.identifier().equals(resultFormat))
					.findFirst().orElseThrow();
			}

			public HttpRequestParams build() {
				return new HttpRequestParams(this);
			}
		}

		HttpRequestParams(Builder builder) {
			this.method = builder.method;
			this.path = builder.path;
			// Params are copied, so later addParam calls on the builder leave a built instance
			// unchanged.
			this.params = new ArrayList<>(builder.params);
			this.bodyType = builder.bodyType;
			this.jsonBody = builder.jsonBody;
			this.responseType = builder.responseType;
			this.responseMapper = builder.responseMapper;
		}

		public String getMethod() {
			return method;
		}

		public String getPath() {
			return path;
		}

		public List<Param> getParams(ParamType type) {
			// Returns the parameters of one type in insertion order. The result from toList is
			// unmodifiable and empty when none match.
			return params.stream().filter(p -> p.type() == type).toList();
		}

		public BodyType getBodyType() {
			return bodyType;
		}

		public String getJsonBody() {
			return jsonBody;
		}

		public String getResponseType() {
			return responseType;
		}

		public ResponseMapper getResponseMapper() {
			return responseMapper;
		}
	}

}
