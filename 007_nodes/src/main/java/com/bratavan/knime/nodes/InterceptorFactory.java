/*
 * Base for pluggable OkHttp interceptors, each subclass tied to an identifier and a config data
 * class. create finds the registered factory with a given identifier through the Eclipse extension
 * registry. parseConfig deserialises JSON into the config class with Gson and pairs the result
 * with the identifier. The Cast methods take such untyped config back, cast it to the config class
 * and build an interceptor or its description. applyAdditionalConfig lets a subclass adjust the
 * client builder and does nothing by default.
 */
package com.bratavan.knime.nodes;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.bratavan.knime.nodes.port.ConfigPortObjectSpec;

import java.util.List;
import java.util.Objects;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

public abstract class InterceptorFactory<ConfigData> {
	private static final String INTERCEPTOR_EXTENSION_POINT_ID = "com.bratavan.knime.nodes.plugin.interceptors";
	private static final String INTERCEPTOR_FACTORY_CLASS_ATTRIBUTE = "factoryClass";

	private final String identifier;
	private final Class<ConfigData> configDataType;

	protected InterceptorFactory(final String identifier, final Class<ConfigData> configDataType) {
		this.identifier = Objects.requireNonNull(identifier, "identifier was null");
		this.configDataType = Objects.requireNonNull(configDataType, "configDataType was null");
	}

	public final String getIdentifier() {
		return identifier;
	}

	protected abstract Interceptor createInterceptor(ConfigData config);

	public void applyAdditionalConfig(OkHttpClient.Builder builder) {

	}

	public final Interceptor createInterceptorCast(Object interceptorConfig) {
		return createInterceptor(castConfigData(interceptorConfig));
	}

	public final ConfigPortObjectSpec.InterceptorConfig parseConfig(JsonElement json) {
		var config = new Gson().fromJson(json, configDataType);
		return new ConfigPortObjectSpec.InterceptorConfig(getIdentifier(), config);
	}

	public static InterceptorFactory<?> create(String identifier) {
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IExtensionPoint point = registry.getExtensionPoint(INTERCEPTOR_EXTENSION_POINT_ID);
		if (point == null) {
			throw new IllegalStateException("No extension for '" + INTERCEPTOR_EXTENSION_POINT_ID + "'.");
		}

		// Elements are instantiated in turn until one reports the wanted identifier, so earlier
		// factories are created and discarded. The first match wins, and no match ends in
		// IllegalArgumentException.
		for (IConfigurationElement element : point.getConfigurationElements()) {
			final String name = element.getAttribute(INTERCEPTOR_FACTORY_CLASS_ATTRIBUTE);
			if (name == null || name.isEmpty()) {
				throw new IllegalStateException("Extension is missing attribute '" + INTERCEPTOR_FACTORY_CLASS_ATTRIBUTE + "'.");
			}
			try {
				InterceptorFactory<?> instance = (InterceptorFactory<?>) element.createExecutableExtension(INTERCEPTOR_FACTORY_CLASS_ATTRIBUTE);
				if (!instance.getIdentifier().equals(identifier)) continue;
				return instance;
			} catch (CoreException e) {
				throw new IllegalStateException("Could not instantiate '" + name + "'.", e);
			}
		}
		throw new IllegalArgumentException("No interceptor for "+identifier);

	}

	protected abstract List<ConfigPortObjectSpec.Description> describe(ConfigData config);

	public List<ConfigPortObjectSpec.Description> describeCast(Object interceptorConfig) {
		return describe(castConfigData(interceptorConfig));
	}

	/**
	 * Class.cast throws ClassCastException when the object is not of the config type, and passes
	 * null through unchanged.
	 */
	private ConfigData castConfigData(Object interceptorConfig) {
		return configDataType.cast(interceptorConfig);
	}

}
