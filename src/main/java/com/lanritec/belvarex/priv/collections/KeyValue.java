/*
 * Minimal read-only pair contract: getKey and getValue return untyped Objects, with no setter and
 * no equality rules defined here.
 */
package com.lanritec.belvarex.priv.collections;

import com.lanritec.belvarex.priv.ModuleVersion;

public abstract interface KeyValue
{
  public static final String COPYRIGHT = "Copyright (c) 2006  Example Software Ltd.";
  public static final String VERSION = ModuleVersion.register("$Id: KeyValue.java 0 2019-10-10 14:59:41Z - $");

  public abstract Object getKey();

  public abstract Object getValue();
}
