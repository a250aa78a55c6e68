/*
 * A read-only view of one indexed property: its name and type in the class, how the index stores
 * it, and a lookup of the properties nested under it by name. PropertyDescriptionFactory supplies
 * the value implementation.
 */
package com.lanritec.platform.pegasearch.indexer;

import com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType;

import java.util.Optional;

/**
 * A property of a class as its search index holds it: the property's name and type in the class,
 * and how the index stores it. A page property's own properties are nested in it.
 */
public interface PropertyDescription {

    String getPropertyName();

    PropertyType getPropertyType();

    /**
     * The storage side: the stored name and type, and whether the value is returnable, analyzed
     * and case sensitive.
     */
    StorageDescription getStorageDescription();

    /**
     * @param name the name of a property of the embedded page this property holds
     * @return its description, empty when the index holds no such nested property
     */
    Optional<PropertyDescription> getNestedProperty(String name);
}
