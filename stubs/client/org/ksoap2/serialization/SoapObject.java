/*
 * Stand-in for ksoap2's SoapObject (the library is not served by any reachable registry).
 * An element with a namespace, a name and an ordered list of properties; a property value is a
 * String (leaf text), a nested SoapObject (element children) or null.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {

    private final String namespace;
    private final String name;
    private final List<PropertyInfo> properties = new ArrayList<PropertyInfo>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    /** Appends a property; names may repeat, lookups by name find the first. */
    public SoapObject addProperty(String name, Object value) {
        properties.add(new PropertyInfo(name, value));
        return this;
    }

    public int getPropertyCount() {
        return properties.size();
    }

    /** The property at index, for writers that need its name as well as its value. */
    public PropertyInfo getPropertyInfo(int index) {
        return properties.get(index);
    }

    public Object getProperty(int index) {
        return properties.get(index).getValue();
    }

    /** @throws RuntimeException when no property has that name */
    public Object getProperty(String name) {
        return find(name).getValue();
    }

    /** The value's text, or null for a null value. */
    public String getPropertyAsString(int index) {
        return asString(getProperty(index));
    }

    /** @throws RuntimeException when no property has that name */
    public String getPropertyAsString(String name) {
        return asString(getProperty(name));
    }

    public boolean hasProperty(String name) {
        for (PropertyInfo p : properties) {
            if (p.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    private PropertyInfo find(String name) {
        for (PropertyInfo p : properties) {
            if (p.getName().equals(name)) {
                return p;
            }
        }
        throw new RuntimeException("No property " + name + " in " + this.name);
    }

    private static String asString(Object value) {
        return value == null ? null : value.toString();
    }

    /** E.g. LocateActivationServerResult{StatusCode=0; StatusMessage=Activation server located; } */
    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(name).append('{');
        for (PropertyInfo p : properties) {
            s.append(p.getName()).append('=').append(p.getValue()).append("; ");
        }
        return s.append('}').toString();
    }
}
