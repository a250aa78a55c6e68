/*
 * Declares clipboard-property operations beyond the public ClipboardProperty contract: typed value
 * setters and add, each taking a boolean flag, plus list reordering and moving, lookup of list
 * elements by a StringMap of keys, and queries for special-Java status, encryption and raw
 * messages. No behaviour is defined here, and the meaning of every flag and of each setValue
 * overload's boolean result is left to implementers.
 */
package com.lanritec.belvarex.priv.clipboard;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.FilteredClipboardProperty;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Date;
import java.util.Set;

public abstract interface PegaClipboardProperty
extends ClipboardProperty
{
  /**
   * Registers the identifier string with ModuleVersion when the interface is initialised and keeps
   * whatever register returns.
   */
  public static final String VERSION = ModuleVersion.register("$Id: PegaClipboardProperty.java 0 2019-10-10 14:59:41Z - $");

  public abstract void add(Object aValue, boolean aFlag);

  public abstract boolean setValue(Object aValue, boolean aFlag);

  public abstract boolean setValue(boolean aValue, boolean aFlag);

  public abstract boolean setValue(Date aValue, boolean aFlag);

  public abstract boolean setValue(double aValue, boolean aFlag);

  public abstract boolean setValue(int aValue, boolean aFlag);

  public abstract boolean setValue(BigDecimal aValue, boolean aFlag);

  public abstract void reorder(int aFrom, int aTo);

  public abstract Set getPropertiesThatReference();

  public abstract void setMode(char aMode);

  public abstract boolean isSpecialJavaProperty();

  public abstract void setAsSpecialJavaProperty(boolean aIsSpecial);

  public abstract void setListKeys(Set<String> aKeys, boolean aFlag);

  public abstract FilteredClipboardProperty getFromListByKeys(StringMap aKeys);

  public abstract void moveToList(Object aValue);

  public abstract void moveToList(int aIndex, Object aValue);

  public abstract String getRawMessages();

  public abstract boolean isEncrypted();
}
