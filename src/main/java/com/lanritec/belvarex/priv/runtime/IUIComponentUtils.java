/*
 * Declares helpers for UI components: removing a page from the component-relative page list, a
 * template-rendering flag with query, enable and disable methods, and a list of non-template
 * scripts that can be appended to, read and cleared. Its ten key token and reference methods have
 * the same signatures as those in IUIComponentRuntime.
 */
package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;

/**
 * Utilities for UI components.
 * 
 * @see com.lanritec.belvarex.pub.runtime.IUIComponent
 */
public interface IUIComponentUtils
{
  public static final String     VERSION =  ModuleVersion.register(
    "$Id: IUIComponentUtils.java 0 2019-10-10 14:59:49Z - $");
  public static final String COPYRIGHT = "Copyright (c) 2014  Pegasystems Inc.";
  /**
   * Removes a page from the component relative pagelist.
   * @param pageName
   */
  public void removeComponentPage(String pageName);
  public boolean isTemplateRendering();
  public void enableTemplateRendering();
  public void disableTemplateRendering();
  /**
   * @param script
   */
  public void addNonTemplateScript(String script);
  /**
   * @return the nonTemplateScripts
   */
  public List<String> getNonTemplateScripts();
  /**
   * This is the only declared way to empty the list that addNonTemplateScript grows.
   */
  public void clearNonTemplateScripts();
  public String generateParentsKeyReference(String key);
  public String generateTopKeyReference(String key);
  public String generatePrimaryKeyReference(String key);
  public String generateParentsKeyToken(String key);
  public String generateTopKeyToken(String key);
  public String generatePrimaryKeyToken(String key);
  public String replaceParentsKeyToken(String key);
  public String resolveTokensInString(String key);
  public String getResolvedRefernce(String key);
  public String generateTokensForString(String key);
}
