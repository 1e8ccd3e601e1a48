/*
 * Builds BrataVan web URLs and fetches JSON from its REST API, all through static methods. Each
 * call rereads the base URL and the credentials from the plugin preference store through
 * getConfig, so changes saved on the preference page apply to the next request. The fetch methods
 * take the JSON body as text and map it with Gson onto model classes. isBrataVanReachable instead
 * sends a HEAD request and reports any failure as false.
 */
package com.bratavan.knime.utils;

import com.google.gson.Gson;
import com.bratavan.knime.Activator;
import com.bratavan.knime.model.ExtensionInfo;
import com.bratavan.knime.model.NodeInfo;
import com.bratavan.knime.model.PluginConfiguration;
import com.bratavan.knime.model.WorkflowInfo;

import java.net.URI;
import java.net.URL;
import java.util.Optional;

import kong.unirest.GetRequest;
import kong.unirest.HttpResponse;
import kong.unirest.JsonNode;
import kong.unirest.Unirest;
import kong.unirest.UnirestException;

import org.knime.core.node.KNIMEConstants;
import org.knime.core.node.NodeLogger;

/**
 * Static access to BrataVan URLs and REST API, driven by plugin preferences.
 */
public final class BrataVanConnector {

    private static final NodeLogger LOGGER = NodeLogger.getLogger(BrataVanConnector.class);

    /**
     * In milliseconds; used for both the connect timeout and the socket timeout of the
     * reachability check.
     */
    private static final int REACHABILITY_CHECK_TIMEOUT = 3000;

    /**
     * MAJOR and MINOR joined with a dot, placed in the node and feature API paths.
     */
    private static String KNIME_MAJOR_MINOR =
            KNIMEConstants.MAJOR + "." + KNIMEConstants.MINOR;

    private BrataVanConnector() {}

    public static String getUrl() {
        return getConfig("brataVanUrl", "https://bratavan.com").replaceAll("/$", "");
    }

    public static Optional<String> getUserOptional() {
        return Optional.ofNullable(getConfig("personalBrataVanUsername", null));
    }

    public static Optional<String> getPasswordOptional() {
        return Optional.ofNullable(getConfig("personalBrataVanPassword", null));
    }

    private static String getConfig(final String cfgKey, final String defaultValue) {
        // Without a running activator the default is returned. An empty stored value, which the
        // store gives for unset keys, is also replaced by the default, so the user and password
        // Optionals are empty when their fields are blank.
        if (Activator.getDefault() != null) {
            final String value = Activator.getDefault().getPreferenceStore().getString(cfgKey);
            if (value != null && !value.isEmpty()) {
                return value;
            }
        }
        return defaultValue;
    }

    public static String getNodeUrl(final String nodeId) {
        return getEncodedUrl(String.format(getUrl() + "/node/%s", nodeId));
    }

    public static String getCategoryUrl(final String categoryId) {
        return getEncodedUrl(String.format(getUrl() + "/category/%s", categoryId));
    }

    public static PluginConfiguration getPluginConfiguration()
            throws UnirestException {

        final String url = getUrl()
                + String.format("/api/plugin/configuration?knimeVersion=%s&os=%s&knimeId=%s&knimeNightly=%s&pluginVersion=%s",
                        KNIMEConstants.VERSION,
                        UrlUtils.urlEncode(KNIMEConstants.getOSVariant()),
                        KNIMEConstants.getKNIMEInstanceID(),
                        KNIMEConstants.isNightlyBuild(),
                        Activator.getBundleVersion());
        GetRequest request = Unirest.get(url);
        // Basic auth is added only when both username and password are set. With just one of them
        // set, the request is sent without credentials.
        if (getUserOptional().isPresent() && getPasswordOptional().isPresent()) {
            request = request.basicAuth(getUserOptional().get(), getPasswordOptional().get());
        }
        // Unirest parses the body as JSON, it is turned back into text, and Gson then maps that
        // text onto the model class.
        final String configuration = request
                .asJson()
                .getBody()
                .toString();
        return new Gson().fromJson(
                configuration, PluginConfiguration.class);
    }

    public static NodeInfo getNodeInfo(final String brataVanId)
            throws UnirestException {

        final String url = getUrl() + String.format("/api/%s/nodes/%s", KNIME_MAJOR_MINOR, brataVanId);
        final String nodeInfo = Unirest.get(url)
                .asJson()
                .getBody()
                .toString();
        return new Gson().fromJson(
                nodeInfo, NodeInfo.class);
    }

    public static ExtensionInfo getExtensionInfo(final String brataVanId)
            throws UnirestException {

        final String url = getUrl() + String.format("/api/%s/features/%s", KNIME_MAJOR_MINOR, brataVanId);
        final String extensionInfo = Unirest.get(url)
                .asJson()
                .getBody()
                .toString();
        return new Gson().fromJson(
                extensionInfo, ExtensionInfo.class);

    }

    public static WorkflowInfo getWorkflowInfo(final String brataVanId) {

        // Slashes in the id become %2F, so an id like "user/flow" stays one path segment:
        // /api/workflows/user%2Fflow.
        final String url = getUrl() + String.format("/api/workflows/%s", brataVanId.replace("/", "%2F"));
        final String workflowInfo = Unirest.get(url)
                .asJson()
                .getBody()
                .toString();
        return new Gson().fromJson(
                workflowInfo, WorkflowInfo.class);

    }

    public static boolean isBrataVanReachable() {
        try {
            @SuppressWarnings("rawtypes")
            final HttpResponse<?> head = Unirest.head(getUrl())
                    .connectTimeout(REACHABILITY_CHECK_TIMEOUT)
                    .socketTimeout(REACHABILITY_CHECK_TIMEOUT)
                    .asEmpty();
            // isSuccess covers 2xx statuses. Any other status, or any exception such as a timeout,
            // yields false, so the method never throws.
            if (head.isSuccess()) {
                LOGGER.debug("BrataVan reachability check success");
                return true;
            } else {
                LOGGER.debugWithFormat("Encountered HTTP status %s when checking BrataVan reachability", head.getStatus());
                return false;
            }
        } catch (Exception e) {
            LOGGER.debug(String.format("BrataVan doesn't seem to be reachable: %s", getUrl()), e);
            return false;
        }
    }

    private static String getEncodedUrl(final String urlToEncode) {
        try {
            final URL url = new URL(urlToEncode);
            // The multi-argument URI constructor quotes the characters that are illegal in each
            // part, so a node id "a b" gives .../node/a%20b.
            final URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
            return uri.toURL().toString().replaceAll("#", "%23");
        } catch (Exception e) {
            LOGGER.warnWithFormat("Error while encoding url: %s", urlToEncode);
            // If the URL can't be parsed, the unencoded string is returned after a warning, so
            // callers always get a string.
            return urlToEncode;
        }
    }

}
