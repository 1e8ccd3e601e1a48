/*
 * Carries a Dropbox connection between nodes as a port object: its spec supplies the API client,
 * and the account e-mail is kept as a summary. Only the e-mail is written by save. On load, the
 * spec the framework passes in is cast to the connector spec type and reused. forSpec builds an
 * instance by opening the spec's client and asking Dropbox for the current account's e-mail.
 */
package com.bratavan.knime.dropbox.port;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;

import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.ModelContentRO;
import org.knime.core.node.ModelContentWO;
import org.knime.core.node.port.AbstractSimplePortObject;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.port.PortType;
import org.knime.core.node.port.PortTypeRegistry;

/**
 * <code>PortObject</code> for Dropbox connection.
 * 
 */
public class DropboxConnectorPortObject extends AbstractSimplePortObject {

    /**
     * Empty subclass of the generic serializer; it fixes the object type for the port type
     * registry.
     */
    public static class Serializer extends AbstractSimplePortObjectSerializer<DropboxConnectorPortObject> {
    }

    /**
     * Looked up from the registry so that node models can declare ports of this type.
     */
    public static final PortType TYPE =
            PortTypeRegistry.getInstance().getPortType(DropboxConnectorPortObject.class);

    private static final String KEY_EMAIL = "email";

    /**
     * Not written by save; after loading it is the spec object handed to load, not a copy read
     * from the model.
     */
    private AbstractDropboxConnectorPortObjectSpec spec;

    private String email;

    /**
     * Default constructor: creates an empty PortObject
     */
    public DropboxConnectorPortObject() {
    }

    /**
     * @param spec
     *            spec of this PortObject
     * @param email
     *            e-mail address of the connected account, shown as summary
     */
    public DropboxConnectorPortObject(final AbstractDropboxConnectorPortObjectSpec spec, final String email) {
        this.spec = spec;
        this.email = email;
    }

    @Override
    public String getSummary() {
        // The account e-mail is what the framework shows as this port's summary.
        return email;
    }

    @Override
    public AbstractDropboxConnectorPortObjectSpec getSpec() {
        return spec;
    }

    @Override
    protected void save(final ModelContentWO model, final ExecutionMonitor exec) throws CanceledExecutionException {
        // Only the e-mail is persisted here, because the spec is saved separately by its own
        // serializer.
        model.addString(KEY_EMAIL, email);
    }

    @Override
    protected void load(final ModelContentRO model, final PortObjectSpec spec, final ExecutionMonitor exec)
            throws InvalidSettingsException, CanceledExecutionException {
        // Fails with ClassCastException if the framework supplies a spec that is not a Dropbox
        // connector spec.
        this.spec = (AbstractDropboxConnectorPortObjectSpec) spec;
        email = model.getString(KEY_EMAIL);
    }

    /**
     * Needs a working connection: getClient may build the client, and getCurrentAccount makes one
     * more API call, so any DbxException stops creation.
     */
    public static DropboxConnectorPortObject forSpec(final AbstractDropboxConnectorPortObjectSpec spec) throws DbxException {
        final DbxClientV2 client = spec.getClient();
        final String email = client.users().getCurrentAccount().getEmail();
        return new DropboxConnectorPortObject(spec, email);
    }

}
