package org.knime.core.node.workflow;

/** Stand-in for KNIME's NodeUIInformation: where a node sits on the canvas (x, y, width, height). */
public final class NodeUIInformation {

    private final int[] bounds;

    private NodeUIInformation(final int[] bounds) {
        this.bounds = bounds;
    }

    public static Builder builder() {
        return new Builder();
    }

    public int[] getBounds() {
        return bounds.clone();
    }

    /** Builds the information. */
    public static final class Builder {

        private int[] bounds = {0, 0, -1, -1};

        public Builder setNodeLocation(final int x, final int y, final int width, final int height) {
            bounds = new int[]{x, y, width, height};
            return this;
        }

        public NodeUIInformation build() {
            return new NodeUIInformation(bounds);
        }
    }
}
