package org.knime.core.node;

import org.knime.core.node.config.Config;

/** Stand-in for KNIME's NodeSettings: a config tree that nodes read and write their settings to. */
public class NodeSettings extends Config implements NodeSettingsRO, NodeSettingsWO {

    public NodeSettings(final String key) {
        super(key);
    }

    @Override
    protected Config newConfig(final String k) {
        return new NodeSettings(k);
    }

    @Override
    public NodeSettings getNodeSettings(final String key) throws InvalidSettingsException {
        return (NodeSettings)getConfig(key);
    }

    @Override
    public NodeSettings addNodeSettings(final String key) {
        return (NodeSettings)addConfig(key);
    }
}
