package org.eclipse.equinox.p2.operations;

import org.eclipse.equinox.p2.core.IProvisioningAgent;

/** Stand-in for p2's ProvisioningSession. */
public class ProvisioningSession {

    private final IProvisioningAgent agent;

    public ProvisioningSession(final IProvisioningAgent agent) {
        this.agent = agent;
    }

    public IProvisioningAgent getProvisioningAgent() {
        return agent;
    }
}
