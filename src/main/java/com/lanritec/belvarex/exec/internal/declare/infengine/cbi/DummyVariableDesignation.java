/*
 * Acts as a shared placeholder IVariableReference for cases that have no real variable. Every
 * object and string accessor returns null, and the numeric and char accessors return zero, so
 * callers must check for null before using a result.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine.cbi;

import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.exec.external.util.collections.ListOfObject;
import com.lanritec.belvarex.exec.internal.declare.infengine.IVariableReference;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Singleton placeholder variable reference whose accessors all return empty values.
 */
public class DummyVariableDesignation implements IVariableReference
{
  private static final String VERSION = ModuleVersion.register("$Id: DummyVariableDesignation.java 160502 2015-10-28 09:05:44Z VikrantChaudhary $");
  /**
   * Created once when the class loads; because the constructor is private, getInstance is the only
   * way to get it.
   */
  private static final DummyVariableDesignation gInstance = new DummyVariableDesignation();
  
  private DummyVariableDesignation(){
    
  }
  
  public static DummyVariableDesignation getInstance(){
    return gInstance;
  }

  public String getClassName()
  {
    return null;
  }

  public int getFlavor()
  {
    // Zero here and in getPropertyMode is the type's default value, not a real flavor or mode.
    return 0;
  }

  public String getPropertyKey()
  {
    return null;
  }
  
  public char getPropertyMode()
  {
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
