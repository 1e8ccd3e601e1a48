/*
 * Wraps a Sardine WebDAV client and forwards every call to it unchanged. Before the listing, get,
 * put, delete, createDirectory, move, copy and exists calls it writes a debug line through the
 * KNIME NodeLogger. The remaining calls, such as credentials, properties, locks, access control,
 * version control and client configuration, pass through without a log line. Return values and
 * exceptions come straight from the wrapped client, so using the wrapper changes nothing except
 * log output.
 */
package com.bratavan.knime.explorer.utils;

import com.github.sardine.DavAce;
import com.github.sardine.DavAcl;
import com.github.sardine.DavPrincipal;
import com.github.sardine.DavQuota;
import com.github.sardine.DavResource;
import com.github.sardine.Sardine;
import com.github.sardine.report.SardineReport;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.xml.namespace.QName;

import org.knime.core.node.NodeLogger;
import org.w3c.dom.Element;

/** Dev utility to log the methods called on the interface. */
public class LoggingSardine implements Sardine {

	private static final NodeLogger LOGGER = NodeLogger.getLogger(LoggingSardine.class);

	/**
	 * The wrapped client does all the work; this class keeps no other instance state.
	 */
	private final Sardine sardine;

	public LoggingSardine(final Sardine sardine) {
		// A null client is rejected here, so no forwarding call can fail later on a missing
		// delegate.
		this.sardine = Objects.requireNonNull(sardine);
	}

	@Override
	public void setCredentials(final String username, final String password) {
		// Credentials are passed on without a log line, so user names and passwords never reach
		// the debug log from here.
		sardine.setCredentials(username, password);
	}

	@Override
	public void setCredentials(
			final String username,
			final String password,
			final String domain,
			final String workstation
	) {
		sardine.setCredentials(username, password, domain, workstation);
	}

	@Override
	public List<DavResource> getResources(final String url) throws IOException {
		// getResources is forwarded without logging, unlike the list overloads below it.
		return sardine.getResources(url);
	}

	@Override
	public List<DavResource> list(final String url) throws IOException {
		// Each list overload logs its own combination of arguments, so the log shows which
		// overload ran and with what depth and property selection.
		LOGGER.debugWithFormat("list(%s)", url);
		return sardine.list(url);
	}

	@Override
	public List<DavResource> list(final String url, final int depth) throws IOException {
		LOGGER.debugWithFormat("list(%s,%s)", url, depth);
		return sardine.list(url, depth);
	}

	@Override
	public List<DavResource> list(final String url, final int depth, final Set<QName> props) throws IOException {
		LOGGER.debugWithFormat("list(%s,%s,%s)", url, depth, props);
		return sardine.list(url, depth, props);
	}

	@Override
	public List<DavResource> list(final String url, final int depth, final boolean allProp) throws IOException {
		LOGGER.debugWithFormat("list(%s,%s,%s)", url, depth, allProp);
		return sardine.list(url, depth, allProp);
	}

	@Override
	public List<DavResource> propfind(final String url, final int depth, final Set<QName> props) throws IOException {
		// propfind, report and search are forwarded silently, so queries issued through them do
		// not appear in the log.
		return sardine.propfind(url, depth, props);
	}

	@Override
	public <T> T report(final String url, final int depth, final SardineReport<T> report) throws IOException {
		return sardine.report(url, depth, report);
	}

	@Override
	public List<DavResource> search(
			final String url,
			final String language,
			final String query
	) throws IOException {
		return sardine.search(url, language, query);
	}

	@Override
	public void setCustomProps(
			final String url,
			final Map<String, String> addProps,
			final List<String> removeProps
	) throws IOException {
		// Property changes through setCustomProps and the patch overloads are not logged.
		sardine.setCustomProps(url, addProps, removeProps);
	}

	@Override
	public List<DavResource> patch(final String url, final Map<QName, String> addProps) throws IOException {
		return sardine.patch(url, addProps);
	}

	@Override
	public List<DavResource> patch(
			final String url,
			final Map<QName, String> addProps,
			final List<QName> removeProps
	) throws IOException {
		return sardine.patch(url, addProps, removeProps);
	}

	@Override
	public List<DavResource> patch(
			final String url,
			final List<Element> addProps,
			final List<QName> removeProps
	) throws IOException {
		return sardine.patch(url, addProps, removeProps);
	}

	@Override
	public InputStream get(final String url) throws IOException {
		// Only the request is logged. The returned stream is handed back untouched, and the caller
		// remains responsible for closing it.
		LOGGER.debugWithFormat("get(%s)", url);
		return sardine.get(url);
	}

	@Override
	public InputStream get(final String url, final Map<String, String> headers) throws IOException {
		LOGGER.debugWithFormat("get(%s,%s)", url, headers);
		// The header map is formatted with its toString, so header names and values appear in the
		// debug line.
		return sardine.get(url, headers);
	}

	@Override
	public void put(final String url, final byte[] data) throws IOException {
		// The byte array is a single Object argument to the format, so %s prints its default
		// identity string rather than the data.
		LOGGER.debugWithFormat("put(%s,%s)", url, data);
		sardine.put(url, data);
	}

	@Override
	public void put(final String url, final InputStream dataStream) throws IOException {
		// Streams are also logged by their toString; the stream is not read or wrapped here, so
		// its position is untouched when the delegate consumes it.
		LOGGER.debugWithFormat("put(%s,%s)", url, dataStream);
		sardine.put(url, dataStream);
	}

	@Override
	public void put(final String url, final byte[] data, final String contentType) throws IOException {
		LOGGER.debugWithFormat("put(%s,%s,%s)", url, data, contentType);
		sardine.put(url, data, contentType);
	}

	@Override
	public void put(
			final String url,
			final InputStream dataStream,
			final String contentType
	) throws IOException {
		LOGGER.debugWithFormat("put(%s,%s,%s)", url, dataStream, contentType);
		sardine.put(url, dataStream, contentType);
	}

	@Override
	public void put(
			final String url,
			final InputStream dataStream,
			final String contentType,
			final boolean expectContinue
	) throws IOException {
		LOGGER.debugWithFormat("put(%s,%s,%s,%s)", url, dataStream, contentType, expectContinue);
		sardine.put(url, dataStream, contentType, expectContinue);
	}

	@Override
	public void put(
			final String url,
			final InputStream dataStream,
			final String contentType,
			final boolean expectContinue,
			final long contentLength
	) throws IOException {
		// UploadJob uses this overload. The logged content length is whatever the caller passed,
		// which there is the local file's length.
		LOGGER.debugWithFormat("put(%s,%s,%s,%s,%s)", url, dataStream, contentType, expectContinue, contentLength);
		sardine.put(url, dataStream, contentType, expectContinue, contentLength);
	}

	@Override
	public void put(
			final String url,
			final InputStream dataStream,
			final Map<String, String> headers
	) throws IOException {
		LOGGER.debugWithFormat("put(%s,%s,%s)", url, dataStream, headers);
		// The header map is logged in full, as in the get overload that takes headers.
		sardine.put(url, dataStream, headers);
	}

	@Override
	public void put(final String url, final File localFile, final String contentType) throws IOException {
		// File uploads log the File's toString, which is its path.
		LOGGER.debugWithFormat("put(%s,%s,%s)", url, localFile, contentType);
		sardine.put(url, localFile, contentType);
	}

	@Override
	public void put(
			final String url,
			final File localFile,
			final String contentType,
			final boolean expectContinue
	) throws IOException {
		LOGGER.debugWithFormat("put(%s,%s,%s,%s)", url, localFile, contentType, expectContinue);
		sardine.put(url, localFile, contentType, expectContinue);
	}

	@Override
	public void delete(final String url) throws IOException {
		// delete(url) logs, but the delete overload that takes headers further down does not.
		LOGGER.debugWithFormat("delete(%s)", url);
		sardine.delete(url);
	}

	@Override
	public void createDirectory(final String url) throws IOException {
		LOGGER.debugWithFormat("createDirectory(%s)", url);
		// When this wrapper is the client, each group in an UploadJob tree produces one
		// createDirectory line.
		sardine.createDirectory(url);
	}

	@Override
	public void move(final String sourceUrl, final String destinationUrl) throws IOException {
		LOGGER.debugWithFormat("move(%s,%s)", sourceUrl, destinationUrl);
		// The move and copy overloads without headers log both URLs, so the log shows the
		// destination after MoveOrCopyJob has adjusted its extension.
		sardine.move(sourceUrl, destinationUrl);
	}

	@Override
	public void move(
			final String sourceUrl,
			final String destinationUrl,
			final boolean overwrite
	) throws IOException {
		LOGGER.debugWithFormat("move(%s,%s,%s)", sourceUrl, destinationUrl, overwrite);
		sardine.move(sourceUrl, destinationUrl, overwrite);
	}

	@Override
	public void copy(final String sourceUrl, final String destinationUrl) throws IOException {
		LOGGER.debugWithFormat("copy(%s,%s)", sourceUrl, destinationUrl);
		sardine.copy(sourceUrl, destinationUrl);
	}

	@Override
	public void copy(
			final String sourceUrl,
			final String destinationUrl,
			final boolean overwrite
	) throws IOException {
		LOGGER.debugWithFormat("copy(%s,%s,%s)", sourceUrl, destinationUrl, overwrite);
		sardine.copy(sourceUrl, destinationUrl, overwrite);
	}

	@Override
	public boolean exists(final String url) throws IOException {
		LOGGER.debugWithFormat("exists(%s)", url);
		// The existence check logs its URL but not the boolean it returns.
		return sardine.exists(url);
	}

	@Override
	public String lock(final String url) throws IOException {
		// Lock tokens from lock and refreshLock are returned without logging, and unlock forwards
		// its token silently.
		return sardine.lock(url);
	}

	@Override
	public String refreshLock(final String url, final String token, final String file) throws IOException {
		return sardine.refreshLock(url, token, file);
	}

	@Override
	public void unlock(final String url, final String token) throws IOException {
		sardine.unlock(url, token);
	}

	@Override
	public DavAcl getAcl(final String url) throws IOException {
		// Access-control, quota and principal queries are forwarded without logging.
		return sardine.getAcl(url);
	}

	@Override
	public DavQuota getQuota(final String url) throws IOException {
		return sardine.getQuota(url);
	}

	@Override
	public void setAcl(final String url, final List<DavAce> aces) throws IOException {
		sardine.setAcl(url, aces);
	}

	@Override
	public List<DavPrincipal> getPrincipals(final String url) throws IOException {
		return sardine.getPrincipals(url);
	}

	@Override
	public List<String> getPrincipalCollectionSet(final String url) throws IOException {
		return sardine.getPrincipalCollectionSet(url);
	}

	@Override
	public void enableCompression() {
		// Configuration calls for compression, cookies and preemptive authentication change the
		// wrapped client's settings directly, since the wrapper keeps no settings of its own.
		sardine.enableCompression();
	}

	@Override
	public void disableCompression() {
		sardine.disableCompression();
	}

	@Override
	public void ignoreCookies() {
		sardine.ignoreCookies();
	}

	@Override
	public void enablePreemptiveAuthentication(final String hostname) {
		sardine.enablePreemptiveAuthentication(hostname);
	}

	@Override
	public void enablePreemptiveAuthentication(final URL url) {
		sardine.enablePreemptiveAuthentication(url);
	}

	@Override
	public void enablePreemptiveAuthentication(final String hostname, final int httpPort, final int httpsPort) {
		sardine.enablePreemptiveAuthentication(hostname, httpPort, httpsPort);
	}

	@Override
	public void disablePreemptiveAuthentication() {
		sardine.disablePreemptiveAuthentication();
	}

	@Override
	public void shutdown() throws IOException {
		// shutdown is forwarded as is; the wrapper has no resources of its own to release.
		sardine.shutdown();
	}

	@Override
	public void addToVersionControl(final String url) throws IOException {
		// Version-control operations are forwarded without logging.
		sardine.addToVersionControl(url);
	}

	@Override
	public void checkin(final String url) throws IOException {
		sardine.checkin(url);
	}

	@Override
	public void checkout(final String url) throws IOException {
		sardine.checkout(url);
	}

	@Override
	public void copy(
			final String sourceUrl,
			final String destinationUrl,
			final boolean overwrite,
			final Map<String, String> headers
	) throws IOException {
		// The copy, delete, move and patch overloads that take headers are not logged, unlike
		// their shorter overloads.
		sardine.copy(sourceUrl, destinationUrl, overwrite, headers);
	}

	@Override
	public void delete(final String url, final Map<String, String> headers) throws IOException {
		sardine.delete(url, headers);
	}

	@Override
	public InputStream get(final String url, final String version) throws IOException {
		// get with a version does not log, unlike the other get overloads.
		return sardine.get(url, version);
	}

	@Override
	public void move(
			final String sourceUrl,
			final String destinationUrl,
			final boolean overwrite,
			final Map<String, String> headers
	) throws IOException {
		sardine.move(sourceUrl, destinationUrl, overwrite, headers);
	}

	@Override
	public List<DavResource> patch(
			final String url,
			final List<Element> addProps,
			final List<QName> removeProps,
			final Map<String, String> headers
	) throws IOException {
		return sardine.patch(url, addProps, removeProps, headers);
	}

	@Override
	public List<DavResource> versionsList(final String url) throws IOException {
		// Version listings are forwarded silently.
		return sardine.versionsList(url);
	}

	@Override
	public List<DavResource> versionsList(final String url, final int depth) throws IOException {
		return sardine.versionsList(url, depth);
	}

	@Override
	public List<DavResource> versionsList(
			final String url,
			final int depth,
			final Set<QName> props
	) throws IOException {
		return sardine.versionsList(url, depth, props);
	}
}
