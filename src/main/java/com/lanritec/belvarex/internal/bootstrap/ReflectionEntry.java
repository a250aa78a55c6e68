/*
 * Holds, for one class, its name, Class object, reflected methods and a weakly keyed cache, all as
 * public fields.
 */
package com.lanritec.belvarex.internal.bootstrap;

import java.lang.reflect.Method;
import java.util.WeakHashMap;

public class ReflectionEntry
{
  private static final String VERSION = "$Id: ReflectionEntry.java 0 2024-03-15 20:42:06Z - $";

  public String mClassName;
  public Class mClass;
  public Method[] mMethods;
  public WeakHashMap mInstanceCache = new WeakHashMap(64);
}
