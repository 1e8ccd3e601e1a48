package org.knime.core.webui.page;

import java.util.function.Supplier;

/** Stand-in for KNIME's Page: the HTML content of a view. */
public final class Page {

    private final Supplier<String> content;

    private final String relativePath;

    private Page(final Supplier<String> content, final String relativePath) {
        this.content = content;
        this.relativePath = relativePath;
    }

    public static Builder create() {
        return new Builder();
    }

    public String getContent() {
        return content.get();
    }

    public String getRelativePath() {
        return relativePath;
    }

    /** Builds a page. */
    public static final class Builder {

        private Supplier<String> content;

        public Builder fromString(final Supplier<String> html) {
            content = html;
            return this;
        }

        public Page relativePath(final String path) {
            return new Page(content, path);
        }
    }
}
