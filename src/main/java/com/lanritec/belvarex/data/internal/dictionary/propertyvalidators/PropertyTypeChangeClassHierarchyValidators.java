/*
 * Groups property type change validators such as ViewValidator under one subtype; it adds no
 * methods and only registers a version string.
 */
package com.lanritec.belvarex.data.internal.dictionary.propertyvalidators;

import com.lanritec.belvarex.priv.ModuleVersion;

interface PropertyTypeChangeClassHierarchyValidators extends PropertyTypeChangeValidator
{
  String VERSION = ModuleVersion
    .register("$Id: PropertyTypeChangeClassHierarchyValidators.java 178899 2016-02-29 15:04:35Z DevUserA $");
}
