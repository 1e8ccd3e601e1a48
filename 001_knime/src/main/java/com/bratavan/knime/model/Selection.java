/*
 * Represents a chosen node or category by identifier, display name and type, and derives its
 * BrataVan page URL on demand through the type's connector lookup. Equality and hashing use
 * identifier and type only, while ordering uses the name, so two selections can compare as 0 yet
 * be unequal.
 */
package com.bratavan.knime.model;

import com.bratavan.knime.utils.BrataVanConnector;

import java.util.Objects;
import java.util.function.Function;

public class Selection implements Comparable<Selection> {

    private final String identifier;

    private final String name;

    private final Type type;

    public enum Type {
        /**
         * Each type maps an identifier to its BrataVan page URL through the connector.
         */
        NODE(BrataVanConnector::getNodeUrl),
        CATEGORY(BrataVanConnector::getCategoryUrl);

        private final Function<String, String> urlGetter;

        Type(final Function<String, String> urlGetter) {
            this.urlGetter = urlGetter;
        }

        String getUrl(final String identifier) {
            return urlGetter.apply(identifier);
        }
    }

    public Selection(final String identifier, final String name, final Type type) {
        this.identifier = identifier;
        this.name = name;
        // The type must be non-null because getUrl dispatches through it.
        this.type = Objects.requireNonNull(type);
    }

    public String getName() {
        return name;
    }

    /**
     * The URL is recomputed on every call and never stored.
     */
    public String getUrl() {
        return type.getUrl(identifier);
    }

    @Override
    public int hashCode() {
        return Objects.hash(identifier, type);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Selection other = (Selection)obj;
        // The name is ignored, so the same identifier and type with different names count as
        // equal.
        if (!Objects.equals(identifier, other.identifier) || type != other.type) {
            return false;
        }
        return true;
    }

    @Override
    public int compareTo(final Selection o) {
        // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha"; both names must be
        // non-null.
        return getName().compareTo(o.getName());
    }

    @Override
    public String toString() {
        return "Selection [name=" + getName() + ", url=" + getUrl() + "]";
    }

}
