/*
 * Holds the parts of a resolved property reference: property name, class name, property type,
 * reference kind and reference text, all read through getters only.
 */
package com.lanritec.belvarex.data.internal.rd.reference;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType;

public class BasePropertyReference {
    
    private static final String VERSION = ModuleVersion.register("$Id:$");
    
    /**
     * Kind of reference; GenericPropertyReferenceResolver sets LINK when a link resolver rewrote
     * the reference and STANDARD otherwise.
     */
    public enum Type {
            STANDARD,
            STREAM,
            LINK,
            SUBREPORT;
    }

    /**
     * These fields have no setters here, so only code in this package or in subclasses can assign
     * them.
     */
    protected String propertyName;
    protected String className;
    protected PropertyType propertyType;
    protected Type type;
    protected String reference;

    public String getPropertyName() {
        return propertyName;
    }

    public String getClassName() {
        return className;
    }

    public PropertyType getPropertyType() {
        return propertyType;
    }

    public Type getType() {
        return type;
    }

    public String getReference() {
        return reference;
    }
}
