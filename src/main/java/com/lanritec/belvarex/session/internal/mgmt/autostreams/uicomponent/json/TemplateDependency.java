/*
 * Mutable bean of three values that plain setters fill and getters return unchanged. The lists are
 * kept by reference, and each field stays null until its setter is called, so readers must allow
 * for null.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.uicomponent.json;

import java.util.List;

/**
 * What a UI component's template needs loaded once in the page: script files, script bundles
 * and the name of an HTML fragment to render.
 */
public class TemplateDependency
{
  private List<String> mScripts;
  private List<String> mBundles;
  private String mHtmlFragment;

  public List<String> getScripts()
  {
    return mScripts;
  }

  public void setScripts(List<String> aScripts)
  {
    mScripts = aScripts;
  }

  public List<String> getBundles()
  {
    return mBundles;
  }

  public void setBundles(List<String> aBundles)
  {
    mBundles = aBundles;
  }

  public String getHtmlFragment()
  {
    return mHtmlFragment;
  }

  public void setHtmlFragment(String aHtmlFragment)
  {
    mHtmlFragment = aHtmlFragment;
  }
}
