package org.knime.core.node.workflow;

import java.io.File;

/** Stand-in for KNIME's WorkflowContext: where a workflow project lives on disk. */
public final class WorkflowContext {

    private final File currentLocation;

    private WorkflowContext(final File currentLocation) {
        this.currentLocation = currentLocation;
    }

    public File getCurrentLocation() {
        return currentLocation;
    }

    /** Makes the context of a workflow directory. */
    public static final class Factory {

        private final File location;

        public Factory(final File location) {
            this.location = location;
        }

        public WorkflowContext createContext() {
            return new WorkflowContext(location);
        }
    }
}
