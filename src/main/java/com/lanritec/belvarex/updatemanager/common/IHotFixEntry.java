/*
 * Declares the entry view implemented by HotFixEntry: name, type, target product and release, the
 * dependency list and its validity flag, the jar names to remove, and the FNIBUM flag setter.
 */
package com.lanritec.belvarex.updatemanager.common;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;

public interface IHotFixEntry
{
  
  public static final String VERSION = ModuleVersion.register("$Id: IHotFixEntry.java 164046 2015-11-18 11:49:19Z devuser $");

  public String getName();
  
  public List<String> getDependencies();
  
  public void setDependencies(List<String> dependencies);
  
  public boolean isValidForDependency();

  public String getTargetProduct();

  public String getTargetRelease();

  public void setFNIBUM(boolean fnibum);

  public void setJarsToRemove(List<String> jarNames);

  public List<String> getJarsToRemove();

  public String getType();

}
