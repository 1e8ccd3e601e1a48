/*
 * Describes how nodes reach the BrataVan server: a base URL plus an ordered list of interceptor
 * configurations. Specs behave as values: append returns a new spec with a copied list and leaves
 * the original unchanged. addInterceptors turns a spec into OkHttp client settings. save and load
 * persist a spec as a URL string plus one JSON string per interceptor. getDescription supplies the
 * key-value rows shown in the port view.
 */
package com.bratavan.knime.nodes.port;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.bratavan.knime.nodes.InterceptorFactory;
import com.bratavan.knime.utils.BrataVanConnector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.ModelContentRO;
import org.knime.core.node.ModelContentWO;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.port.AbstractSimplePortObjectSpec;

public class ConfigPortObjectSpec extends AbstractSimplePortObjectSpec {

    public record Description(String key, String value) {
    }

    public static class InterceptorConfig {

        /**
         * Reads the JSON written by toJson. Gson names the fields identifier and config, so the
         * factory named by identifier can parse the config element back into an InterceptorConfig.
         */
        public static InterceptorConfig fromJson(String json) {
            JsonObject jsonObject = new Gson().fromJson(json, JsonObject.class);
            String identifier = jsonObject.get("identifier").getAsString();
            InterceptorFactory<?> interceptorFactory = InterceptorFactory.create(identifier);
            return interceptorFactory.parseConfig(jsonObject.get("config"));
        }

        private final String identifier;
        private final Object config;

        public InterceptorConfig(String identifier, Object config) {
            this.identifier = identifier;
            this.config = config;
        }

        /**
         * Adds the factory's interceptor for this config, then lets the factory adjust other
         * builder settings.
         */
        private void applyToBuilder(OkHttpClient.Builder builder) {
            var interceptorFactory = InterceptorFactory.create(identifier);
            builder.addInterceptor(interceptorFactory.createInterceptorCast(config));
            interceptorFactory.applyAdditionalConfig(builder);
        }

        public String toJson() {
            return new Gson().toJson(this);
        }

        /**
         * Rows come from the factory, which knows how to render its own config.
         */
        private List<Description> getDescription() {
            return InterceptorFactory.create(identifier).describeCast(config);
        }

    }

    public static class Serializer extends AbstractSimplePortObjectSpecSerializer<ConfigPortObjectSpec> {
    }

    private static final NodeLogger LOGGER = NodeLogger.getLogger(ConfigPortObjectSpec.class);

    public static final String DEFAULT_SERVER_URL = "https://bratavan.com";

    public static final int DEFAULT_NETWORK_TIMEOUT = 10;

    /**
     * Shared default pointing at the BrataVan URL preference with no interceptors.
     */
    public static final ConfigPortObjectSpec DEFAULT = new ConfigPortObjectSpec();

    private static final String USER_AGENT = "com.bratavan.knime/2.13.0";

    private String url;

    private List<InterceptorConfig> interceptors = new ArrayList<>();

    /**
     * Reads the URL preference when the spec is constructed, so a spec made later can differ from
     * DEFAULT if the preference has changed since.
     */
    public ConfigPortObjectSpec() {
        this(BrataVanConnector.getUrl());
    }

    private ConfigPortObjectSpec(String url, List<InterceptorConfig> interceptors) {
        this.url = url;
        this.interceptors = interceptors;
    }

    public ConfigPortObjectSpec(String url) {
        this(url, Collections.emptyList());
    }

    /**
     * A null spec becomes a fresh spec built from the current URL preference, not the DEFAULT
     * instance.
     */
    public static ConfigPortObjectSpec getOrDefault(ConfigPortObjectSpec specOrNull) {
        return Optional.ofNullable(specOrNull).orElseGet(ConfigPortObjectSpec::new);
    }

    /**
     * Copies the list before adding, so specs that share an earlier list, including DEFAULT, keep
     * their interceptors unchanged.
     */
    public ConfigPortObjectSpec append(InterceptorConfig config) {
        List<InterceptorConfig> newInterceptors = new ArrayList<>(interceptors);
        newInterceptors.add(config);
        return new ConfigPortObjectSpec(url, newInterceptors);
    }

    public String getUrl() {
        return url;
    }

    public OkHttpClient.Builder addInterceptors(OkHttpClient.Builder builder) {
        // Timeouts are set first so that an interceptor factory's applyAdditionalConfig, called in
        // the loop below, can change them.
        builder.connectTimeout(DEFAULT_NETWORK_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(DEFAULT_NETWORK_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(DEFAULT_NETWORK_TIMEOUT, TimeUnit.SECONDS);
        for (InterceptorConfig config : interceptors) {
            LOGGER.debugWithFormat("Adding interceptor %s", config.identifier);
            config.applyToBuilder(builder);
        }
        // Added last, so among the application interceptors it runs after the configured ones, and
        // its User-Agent header replaces any they set.
        builder.addInterceptor(chain -> {
            Request request = chain
                    .request()
                    .newBuilder()
                    .header("User-Agent", USER_AGENT).build();
            return chain.proceed(request);
        });
        return builder;
    }

    protected void save(ModelContentWO model) {
        model.addString("url", url);
        // Stores each interceptor as its own JSON string; load parses them back in the same order.
        model.addStringArray("interceptors", interceptors.stream().map(InterceptorConfig::toJson)
                .toArray(String[]::new));
    }

    protected void load(ModelContentRO model) throws InvalidSettingsException {
        url = model.getString("url");
        interceptors = Arrays.stream(model.getStringArray("interceptors"))
                .map(InterceptorConfig::fromJson)
                .collect(Collectors.toList());
    }

    List<Description> getDescription() {
        ArrayList<Description> description = new ArrayList<>();
        description.add(new Description("URL", url));
        for (InterceptorConfig interceptor : interceptors) {
            description.addAll(interceptor.getDescription());
        }
        return description;
    }

}
