/*
 * Read-only view of one variable designation: the property it names by path, name, class, key and
 * mode, plus the lists of rules that compute and use it.
 */
package com.lanritec.belvarex.engine.infengine;

import com.lanritec.belvarex.engine.clipboard.PropertyReference;
import com.lanritec.belvarex.util.collections.ListOfObject;

/**
 * Common interface for variable designations.
 */
public interface IVariableDesignation {

  int getFlavor();

  String getPropertyPath();

  String getPropertyName();

  String getClassName();

  ListOfObject getRulesThatCompute();

  ListOfObject getRulesThatUse();

  char getPropertyMode();

  PropertyReference getPropertyPathReference();

  String getPropertyKey();
}
