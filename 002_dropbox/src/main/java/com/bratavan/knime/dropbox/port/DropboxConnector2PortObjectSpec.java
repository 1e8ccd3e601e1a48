/*
 * Describes a Dropbox connection that uses an access token, an optional expiry time and a refresh
 * token. Those three values are written to and read back from the spec's model content. The client
 * is built lazily on the first getClient call from a DbxCredential that also carries the app key
 * and secret. That same call fetches the current account to scope the client to its root
 * namespace. The built client is cached in a field and never saved, so a loaded spec rebuilds it
 * on first use.
 */
package com.bratavan.knime.dropbox.port;

import com.dropbox.core.DbxApiException;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.common.PathRoot;
import com.dropbox.core.v2.users.FullAccount;
import com.bratavan.knime.dropbox.Constants;

import java.util.Optional;

import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.ModelContentRO;
import org.knime.core.node.ModelContentWO;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.port.AbstractSimplePortObjectSpec;

/**
 * <code>PortObjectSpec</code> for the Dropbox connection object.
 * 
 */
public class DropboxConnector2PortObjectSpec extends AbstractDropboxConnectorPortObjectSpec {

    /**
     * Empty subclass of the generic serializer; it fixes the spec type for the port type registry.
     */
    public static class Serializer
            extends AbstractSimplePortObjectSpec.AbstractSimplePortObjectSpecSerializer<DropboxConnector2PortObjectSpec> {
    }

    private static final NodeLogger LOGGER = NodeLogger.getLogger(DropboxConnector2PortObjectSpec.class);

    private static final String KEY_ACCESS_TOKEN = "accessToken";
    private static final String KEY_EXPIRES_AT = "expiresAt";
    private static final String KEY_REFRESH_TOKEN = "refreshToken";

    private String accessToken;

    /**
     * Nullable; null means no expiry is known and is stored as -1.
     */
    private Long expiresAt;

    private String refreshToken;

    /**
     * Cache for the client; it is not part of the saved state, and a freshly loaded spec starts
     * with null here.
     */
    private DbxClientV2 client;

    public DropboxConnector2PortObjectSpec() {
    }

    public DropboxConnector2PortObjectSpec(final String accessToken, final Long expiresAt,
            final String refreshToken) {
        this.accessToken = accessToken;
        this.expiresAt = expiresAt;
        this.refreshToken = refreshToken;
    }

    @Override
    protected void save(final ModelContentWO model) {
        model.addString(KEY_ACCESS_TOKEN, accessToken);
        // A null expiry is written as -1, because model content stores a primitive long.
        model.addLong(KEY_EXPIRES_AT, Optional.ofNullable(expiresAt).orElse(-1L));
        model.addString(KEY_REFRESH_TOKEN, refreshToken);
    }

    @Override
    protected void load(final ModelContentRO model) throws InvalidSettingsException {
        accessToken = model.getString(KEY_ACCESS_TOKEN);
        // A missing key also yields -1, so older saved specs without an expiry load as null.
        final long expiresAtPrimitive = model.getLong(KEY_EXPIRES_AT, -1L);
        // Reverses the save mapping: -1 becomes null, so a stored value of exactly -1 cannot be
        // told apart from no expiry.
        this.expiresAt = expiresAtPrimitive != -1L ? expiresAtPrimitive : null;
        refreshToken = model.getString(KEY_REFRESH_TOKEN);
    }

    /**
     * @throws DbxException
     *             if connection fails
     * 
     * @return {@link DbxClientV2} using the token stored in this spec instance.
     */
    @Override
    public DbxClientV2 getClient() throws DbxException {
        // Lazy init: the first call pays for client setup and one account lookup, and later calls
        // return the same instance.
        if (client == null) {
            client = initClient();
        }
        return client;
    }

    private DbxClientV2 initClient() throws DbxApiException, DbxException {
        final DbxRequestConfig config = DbxRequestConfig.newBuilder(Constants.CLIENT_IDENTIFIER).build();
        // Passing the refresh token and app credentials lets the SDK credential renew the access
        // token after expiresAt.
        final DbxCredential credential =
                new DbxCredential(accessToken, expiresAt, refreshToken, Constants.APP_KEY, Constants.APP_SECRET);
        
        DbxClientV2 client = new DbxClientV2(config, credential);
        // Makes a network call; a failure here surfaces as a DbxException from getClient, and
        // nothing is cached.
        final FullAccount account = client.users().getCurrentAccount();
        final String rootNamespaceId = account.getRootInfo().getRootNamespaceId();
        LOGGER.debugWithFormat("Using path root %s", rootNamespaceId);
        // Returns a derived client whose paths resolve against the account's root namespace; the
        // unscoped client is only used for this lookup.
        return client.withPathRoot(PathRoot.namespaceId(rootNamespaceId));
    }

}
