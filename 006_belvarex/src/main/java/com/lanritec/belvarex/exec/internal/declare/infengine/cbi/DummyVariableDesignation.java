/*
 * Stateless IVariableReference held as one shared instance. Every accessor returns null, or zero
 * for the int and char results, so it can be passed where a variable reference is required but
 * none exists. Callers that read from it must allow for these null or zero results.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine.cbi;

import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.exec.external.util.collections.ListOfObject;
import com.lanritec.belvarex.exec.internal.declare.infengine.IVariableReference;
import com.lanritec.belvarex.priv.ModuleVersion;

public class DummyVariableDesignation implements IVariableReference
{
  public static final String COPYRIGHT = "Copyright (c) 2006  Example Corp.";
  
  public static final String VERSION = ModuleVersion.register(
      "$Id: DummyVariableDesignation.java 0 2019-10-10 14:59:00Z - $");

  /**
   * Created eagerly when the class is loaded, so getInstance never returns null and needs no
   * locking.
   */
  private static final DummyVariableDesignation gInstance = new DummyVariableDesignation();
  
  /**
   * Private, so getInstance returns the only instance.
   */
  private DummyVariableDesignation()
  {
  }

  public static DummyVariableDesignation getInstance()
  {
    return gInstance;
  }

  public String getClassName()
  {
    return null;
  }

  public int getFlavor()
  {
    return 0;
  }
  
  public String getPropertyKey()
  {
    return null;
  }

  public char getPropertyMode()
  {
    // Returns the char with code 0, not the digit '0'.
    return 0;
  }

  public String getPropertyName()
  {
    return null;
  }

  public String getPropertyPath()
  {
    return null;
  }

  public PropertyReference.I getPropertyPathReference()
  {
    return null;
  }

  public ListOfObject getRulesThatCompute()
  {
    return null;
  }

  public ListOfObject getRulesThatUse()
  {
    return null;
  }

  public ITrackableReferenceAPI getTrackableReference()
  {
    return null;
  }
}
