/*
 * Builds the WebDAV configuration from BrataVanConnector settings, which are read anew on every
 * call. Each getSardine call therefore checks user, password and URL again and creates a new
 * client. It throws IllegalArgumentException with the text shown to the user when a setting is
 * missing or malformed. The client gets fixed timeouts, compression, preemptive authentication for
 * the configured URL and a logging wrapper.
 */
package com.bratavan.knime.explorer;

import com.github.sardine.Sardine;
import com.github.sardine.impl.SardineImpl;
import com.bratavan.knime.explorer.utils.LoggingSardine;
import com.bratavan.knime.utils.BrataVanConnector;
import com.bratavan.knime.utils.StringUtils;

import java.net.MalformedURLException;
import java.net.ProxySelector;
import java.net.URL;
import java.util.Locale;

import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.HttpClientBuilder;

final class WebDavFileStoreConfigSource {

    /**
     * In milliseconds, used as both the connect and the socket timeout.
     */
    private static final int TIMEOUT_MS = 3000;

    public static WebDavFileStoreConfig getConfig() {
        return new WebDavFileStoreConfig() {
            @Override
            public String getUser() {
                return BrataVanConnector.getUserOptional()
                        .orElseThrow(() -> new IllegalArgumentException("BrataVan username is missing; check BrataVan preferences."));
            }

            @Override
            public Sardine getSardine() {
                // Lowercased for login only; getUser, and with it the base URL, keep the original
                // case.
                final String user = getUser().toLowerCase(Locale.ROOT);
                final String password = BrataVanConnector.getPasswordOptional()
                        .orElseThrow(() -> new IllegalArgumentException("BrataVan password is missing; check BrataVan preferences."));
                final String brataVanUrl = getBrataVanUrl();

                URL url = null;
                try {
                    // Parsed only to check it and to give preemptive authentication a target.
                    url = new URL(brataVanUrl);
                } catch (MalformedURLException e) {
                    throw new IllegalArgumentException(String.format("BrataVan URL '%s' is not valid; check BrataVan preferences.", brataVanUrl), e);
                }

                SardineImpl sardine = new SardineImpl(user, password) {
                    @Override
                    protected HttpClientBuilder configure(ProxySelector proxySelector, CredentialsProvider credentialsProvider) {
                        // Keeps Sardine's own proxy and credential setup and adds the timeouts and
                        // a fixed user agent on top.
                        return super.configure(proxySelector, credentialsProvider)
                                .setDefaultRequestConfig(RequestConfig.custom()
                                        .setConnectTimeout(TIMEOUT_MS)
                                        .setSocketTimeout(TIMEOUT_MS)
                                        .build())
                                .setUserAgent("com.bratavan.knime/2.13.0");
                    }
                };
                sardine.enableCompression();
                // Credentials go with the first request to this URL's host, instead of waiting for
                // a 401 challenge.
                sardine.enablePreemptiveAuthentication(url);

                // Callers always receive the client inside the LoggingSardine wrapper.
                return new LoggingSardine(sardine);
            }

            @Override
            public String getBrataVanUrl() {
                // Fails with this message when the stored URL is empty, which isValidConfig then
                // reports as false.
                return StringUtils.requireNonEmpty(BrataVanConnector.getUrl(), "BrataVan URL is missing; check BrataVan preferences.");
            }
        };
    }

    private WebDavFileStoreConfigSource() {
    }
}
