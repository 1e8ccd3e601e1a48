/*
 * Finds response mappers contributed through the Eclipse extension registry and keeps those that
 * accept a given operation id. matchingOperationId instantiates the class named by each element's
 * factoryClass attribute, casts it to this type and asks matches. Matching instances are returned
 * in registry order. A missing extension point gives an empty list, but an element without the
 * attribute, or one that fails to instantiate, aborts the whole lookup.
 */
package com.bratavan.knime.nodes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

public abstract class ExtensionResponseMapper implements ResponseMapper {

	private static final String MAPPER_EXTENSION_POINT_ID = "com.bratavan.knime.nodes.plugin.mappers";
	private static final String MAPPER_FACTORY_CLASS_ATTRIBUTE = "factoryClass";

	public static List<ResponseMapper> matchingOperationId(String operationId) {
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IExtensionPoint point = registry.getExtensionPoint(MAPPER_EXTENSION_POINT_ID);
		if (point == null) {
			return Collections.emptyList();
		}

		ArrayList<ResponseMapper> result = new ArrayList<>();
		for (IConfigurationElement element : point.getConfigurationElements()) {
			final String name = element.getAttribute(MAPPER_FACTORY_CLASS_ATTRIBUTE);
			if (name == null || name.isEmpty()) {
				throw new IllegalStateException("Extension is missing attribute '" + MAPPER_FACTORY_CLASS_ATTRIBUTE + "'.");
			}
			try {
				// A new instance is created on every lookup, so each call returns fresh mapper
				// objects.
				ExtensionResponseMapper instance = (ExtensionResponseMapper) element.createExecutableExtension(MAPPER_FACTORY_CLASS_ATTRIBUTE);
				if (instance.matches(operationId)) {
					result.add(instance);
				}
			} catch (CoreException e) {
				throw new IllegalStateException("Could not instantiate '" + name + "'.", e);
			}
		}
		return result;
	}

	public abstract boolean matches(String operationId);
}
