/*
 * Extends JavaGenerator with four setters; setDefinedPrimaryPageClass pairs with the inherited
 * getDefinedPrimaryPageClass, while the other three each take one name string with no matching
 * getter here.
 */
package com.lanritec.belvarex.pub.generator;

import com.lanritec.belvarex.priv.ModuleVersion;

public abstract interface JavaGeneratorExtended
  extends JavaGenerator
{
  public static final String VERSION = ModuleVersion.register("$Id: JavaGeneratorExtended.java 0 2019-10-10 14:59:55Z - $");
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Corp.";
  
  public abstract void setPagesAndClassesName(String aName);
  
  public abstract void setParametersName(String aName);
  
  public abstract void setLocalParametersName(String aName);
  
  public abstract void setDefinedPrimaryPageClass(String aClassName);
}
