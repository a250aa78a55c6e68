/*
 * Holds two cached objects for one class, a ClassInfoImpl and a DeclarativeClass, in volatile
 * fields so a value set on one thread is visible to others. clear drops both together, and only
 * code in this package can install the class info through setClassInfo.
 */
package com.lanritec.belvarex.engine.dictionary;

import com.lanritec.belvarex.engine.infengine.DeclarativeClass;
import com.lanritec.belvarex.priv.ModuleVersion;

public class CacheBridge
{

  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";

  public static final String VERSION = ModuleVersion.register("$Id: CacheBridge.java,v 1.10 2006/09/12 14:44:31 devuser Exp $");

  private volatile ClassInfoImpl mClassInfo = null;
  private volatile DeclarativeClass mDeclarativeClass = null;

  void setClassInfo(ClassInfoImpl aClassInfo)
  {
    mClassInfo = aClassInfo;
  }

  public void clear()
  {
    mClassInfo = null;
    mDeclarativeClass = null;
  }

  public ClassInfoImpl getClassInfo()
  {
    return mClassInfo;
  }

  public void setDeclarativeClass(DeclarativeClass aDeclarativeClass)
  {
    mDeclarativeClass = aDeclarativeClass;
  }

  public DeclarativeClass getDeclarativeClass()
  {
    return mDeclarativeClass;
  }
}
