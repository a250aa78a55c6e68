/*
 * Extends a variable reference with its declarative flavor, its class, the lists of rules that
 * compute and use it, and its property mode and key.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine;

import com.lanritec.belvarex.exec.internal.util.collections.ListOfObjectImpl;
import com.lanritec.belvarex.priv.ModuleVersion;

public interface IVariableDesignation extends IVariableReference
{
  static final String VERSION = ModuleVersion.register("$Id: IVariableDesignation.java 28676 2012-06-04 11:23:43Z SamRivera $");
  
  public int getFlavor();
  public String getClassName();
  public ListOfObjectImpl getRulesThatCompute();
  public ListOfObjectImpl getRulesThatUse();
  public char getPropertyMode();
  public String getPropertyKey();
}
