package org.eclipse.equinox.p2.core;

/** Stand-in for p2's IProvisioningAgent: hands out the p2 services by name. */
public interface IProvisioningAgent {

    Object getService(String serviceName);
}
