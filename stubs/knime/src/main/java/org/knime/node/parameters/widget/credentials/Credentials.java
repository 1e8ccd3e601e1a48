/*
 * The no-argument constructor gives an empty user name and password.
 */
package org.knime.node.parameters.widget.credentials;

/** Stand-in for KNIME's Credentials: a user name and a password. */
public final class Credentials {

    private final String username;

    private final String password;

    public Credentials() {
        this("", "");
    }

    public Credentials(final String username, final String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
