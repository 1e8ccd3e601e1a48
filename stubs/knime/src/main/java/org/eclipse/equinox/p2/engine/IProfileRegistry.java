package org.eclipse.equinox.p2.engine;

/** Stand-in for p2's IProfileRegistry. */
public interface IProfileRegistry {

    String SERVICE_NAME = IProfileRegistry.class.getName();

    String SELF = "_SELF_";

    IProfile getProfile(String id);
}
