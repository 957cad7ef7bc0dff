/*
 * Stand-in for ksoap2's PropertyInfo (the library is not served by any reachable registry).
 * A named value with a type and a namespace, as the app's WebService builds its request lists.
 */
package org.ksoap2.serialization;

/**
 * One property of a SoapObject. The type and namespace are kept but the stand-in transport writes
 * only the name and value.
 */
public class PropertyInfo {

    public static final Class<?> STRING_CLASS = String.class;
    public static final Class<?> INTEGER_CLASS = Integer.class;

    private String name;
    private String namespace;
    private Object type = STRING_CLASS;
    private Object value;

    public PropertyInfo() {
    }

    public PropertyInfo(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public void setType(Object type) {
        this.type = type;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
