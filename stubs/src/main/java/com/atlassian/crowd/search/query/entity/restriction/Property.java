// Stand-in for the Crowd API type com.atlassian.crowd.search.query.entity.restriction.Property: a named, typed entity property.
package com.atlassian.crowd.search.query.entity.restriction;

import java.util.Objects;

/**
 * Here a final class; in Crowd, Property is an interface implemented by PropertyImpl.
 */
public final class Property<V> {
    private final String propertyName;
    private final Class<V> propertyType;

    public Property(String propertyName, Class<V> propertyType) {
        this.propertyName = Objects.requireNonNull(propertyName, "propertyName");
        this.propertyType = Objects.requireNonNull(propertyType, "propertyType");
    }

    public String getPropertyName() {
        return propertyName;
    }

    public Class<V> getPropertyType() {
        return propertyType;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Property && propertyName.equals(((Property<?>) o).propertyName)
                && propertyType.equals(((Property<?>) o).propertyType);
    }

    @Override
    public int hashCode() {
        return propertyName.hashCode() * 31 + propertyType.hashCode();
    }

    @Override
    public String toString() {
        return propertyName;
    }
}
