// Stand-in for the ksoap2 SOAP client (see SoapEnvelope): a property's name and type.
package org.ksoap2.serialization;

public class PropertyInfo {
    public static final Class<?> OBJECT_CLASS = Object.class;
    public static final Class<?> STRING_CLASS = String.class;
    public static final Class<?> INTEGER_CLASS = Integer.class;

    public String name;
    public Object type = OBJECT_CLASS;
}
