package org.knime.workbench.core.imports;

/** Stand-in for KNIME's NodeImport: a node to add to the workflow, installing its extension if needed. */
public interface NodeImport extends EntityImport {

    String getCanonicalNodeFactory();

    String getNodeName();

    boolean isDynamicNode();

    String getFeatureName();

    String getFeatureSymbolicName();

    UpdateSiteInfo getUpdateSiteInfo();
}
