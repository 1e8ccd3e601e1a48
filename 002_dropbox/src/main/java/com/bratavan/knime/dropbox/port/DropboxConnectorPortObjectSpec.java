/*
 * Describes a Dropbox connection that uses only an access token, with no expiry or refresh data.
 * Only the token is saved and loaded. Each getClient call builds a new client from the token. The
 * account's root namespace id is looked up once and cached, and every returned client is scoped to
 * that namespace.
 */
package com.bratavan.knime.dropbox.port;

import com.dropbox.core.DbxApiException;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.common.PathRoot;
import com.dropbox.core.v2.users.FullAccount;
import com.bratavan.knime.dropbox.Constants;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.ModelContentRO;
import org.knime.core.node.ModelContentWO;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.port.AbstractSimplePortObjectSpec;

/**
 * <code>PortObjectSpec</code> for the Dropbox connection object.
 * 
 */
@Deprecated
public class DropboxConnectorPortObjectSpec extends AbstractDropboxConnectorPortObjectSpec {

    public static class Serializer
            extends AbstractSimplePortObjectSpec.AbstractSimplePortObjectSpecSerializer<DropboxConnectorPortObjectSpec> {
    }

    private static final NodeLogger LOGGER = NodeLogger.getLogger(DropboxConnectorPortObjectSpec.class);

    private static final String KEY_ACCESS_TOKEN = "accessToken";

    private String accessToken;

    /**
     * Cached only in memory and not saved, so after loading, the first getClient call looks it up
     * again.
     */
    private String rootNamespaceId;

    /**
     * Just for defining the type. Use {@link #DropboxConnectorPortObjectSpec(String)} for creating an instance.
     */
    public DropboxConnectorPortObjectSpec() {
    }

    public DropboxConnectorPortObjectSpec(final String accessToken) {
        this.accessToken = accessToken;
    }

    @Override
    protected void save(final ModelContentWO model) {
        model.addString(KEY_ACCESS_TOKEN, accessToken);
    }

    @Override
    protected void load(final ModelContentRO model) throws InvalidSettingsException {
        accessToken = model.getString(KEY_ACCESS_TOKEN);
    }

    /**
     * @throws DbxException
     *             if connection fails
     * 
     * @return {@link DbxClientV2} using the token stored in this spec instance.
     */
    @Override
    public DbxClientV2 getClient() throws DbxException {
        // Unlike the token-and-refresh spec, a new client is built on every call; only the
        // namespace id is reused.
        DbxClientV2 client = getClient(accessToken);
        // The first call spends one extra API request to learn the root namespace; later calls
        // skip it.
        if (rootNamespaceId == null) {
            final String rootNamespaceId = getRootNamespaceId(client);
            LOGGER.debugWithFormat("Using path root %s", rootNamespaceId);
            this.rootNamespaceId = rootNamespaceId;
        }
        // Scopes the client so that paths resolve against the account's root namespace.
        return client.withPathRoot(PathRoot.namespaceId(rootNamespaceId));
    }

    private String getRootNamespaceId(final DbxClientV2 client) throws DbxApiException, DbxException {
        final FullAccount account = client.users().getCurrentAccount();
        return account.getRootInfo().getRootNamespaceId();
    }

    /**
     * Builds a client from the bare token, so the SDK has no refresh data and cannot renew the
     * token when it expires.
     */
    private static DbxClientV2 getClient(final String accessToken) {
        final DbxRequestConfig config = DbxRequestConfig.newBuilder(Constants.CLIENT_IDENTIFIER).build();
        return new DbxClientV2(config, accessToken);
    }

}
