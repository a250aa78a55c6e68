/*
 * Declares a generator that converts between type names and wrapper names and produces wrapper
 * Class objects. It carries a design-time flag, a schema string and a compatibility level, and
 * generation can fail with PRObjectWrapperException.
 */
package com.lanritec.belvarex.pub.generator;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.PRObjectWrapperException;

import java.util.List;

/**
 * Implementors of this interface may create wrapper classes for java classes.
 */
public interface PRObjectWrapperGenerator
{
  public static final String VERSION = ModuleVersion.register("$Id: PRObjectWrapperGenerator.java 0 2019-10-10 14:59:55Z - $");
  public static final String COPYRIGHT = "Copyright (c) 2005  Example Software Corp.";

  /**
   * COMPAT_42SP2 is greater than COMPAT_42SP1, so either can be compared by value with
   * getCompatibility.
   */
  public static final double COMPAT_42SP2 = 4.0202D;
  public static final double COMPAT_42SP1 = 4.0201D;

  public static final String PRPC_WRAPPER_PACKAGE = "prpcwrapper";

  public double getCompatibility();

  public String wrapperNameFromTypeName(String aTypeName);
  
  public String typeNameFromWrapperName(String aWrapperName);

  public String wrapperNameFromType(Class aType);

  public void setDesignTime(boolean aDesignTime);

  public boolean getDesignTime();

  public String getSchema();

  public Class generateWrapper(String aTypeName)
    throws PRObjectWrapperException;

  /**
   * aTypeNames is a raw List, so its element types are not checked at compile time.
   */
  public Class generateWrapper(String aTypeName, List aTypeNames)
    throws PRObjectWrapperException;
}
