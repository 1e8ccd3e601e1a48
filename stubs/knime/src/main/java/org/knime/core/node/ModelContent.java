package org.knime.core.node;

import org.knime.core.node.config.Config;

/** Stand-in for KNIME's ModelContent: a config tree that port objects and specs save themselves to. */
public class ModelContent extends Config implements ModelContentRO, ModelContentWO {

    public ModelContent(final String key) {
        super(key);
    }

    @Override
    protected Config newConfig(final String k) {
        return new ModelContent(k);
    }

    @Override
    public ModelContent getNodeSettings(final String key) throws InvalidSettingsException {
        return (ModelContent)getConfig(key);
    }

    @Override
    public ModelContent addNodeSettings(final String key) {
        return (ModelContent)addConfig(key);
    }
}
