/*
 * Wraps another OkHttp request body, passing its media type and length through unchanged. While it
 * writes, a forwarding sink adds up the bytes and tells the listener the running total after each
 * chunk. The length passed on may be -1 when the delegate does not know it.
 */
package com.bratavan.knime.nodes;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * Request body wrapper that reports the bytes written so far and the total length while the body is sent.
 */
public final class CountingRequestBody extends RequestBody {

	/**
	 * Told after each chunk written.
	 */
	@FunctionalInterface
	public interface Listener {
		void onProgress(long bytesWritten, long contentLength);
	}

	private final RequestBody delegate;

	private final Listener listener;

	public CountingRequestBody(RequestBody delegate, Listener listener) {
		this.delegate = delegate;
		this.listener = listener;
	}

	@Override
	public MediaType contentType() {
		return delegate.contentType();
	}

	@Override
	public long contentLength() throws IOException {
		return delegate.contentLength();
	}

	@Override
	public void writeTo(BufferedSink sink) throws IOException {
		// The length is read once, before writing, and the same value is reported with every
		// chunk.
		final long contentLength = contentLength();
		// The counter lives in a new sink on each call, so a body written twice counts from zero
		// both times.
		final BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
			private long bytesWritten;

			@Override
			public void write(Buffer source, long byteCount) throws IOException {
				super.write(source, byteCount);
				bytesWritten += byteCount;
				listener.onProgress(bytesWritten, contentLength);
			}
		});
		delegate.writeTo(counting);
		// Without this flush, the tail of the data could stay in the wrapping buffer, never
		// reaching the sink or being reported.
		counting.flush();
	}

}
