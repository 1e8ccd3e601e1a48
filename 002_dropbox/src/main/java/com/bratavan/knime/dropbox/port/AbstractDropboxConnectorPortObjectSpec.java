/*
 * Common base for Dropbox connector specs; subclasses decide how to build and return the API
 * client.
 */
package com.bratavan.knime.dropbox.port;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;

import org.knime.core.node.port.AbstractSimplePortObjectSpec;

public abstract class AbstractDropboxConnectorPortObjectSpec extends AbstractSimplePortObjectSpec {

    public abstract DbxClientV2 getClient() throws DbxException;

}
