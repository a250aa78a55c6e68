/*
 * Describes a data page definition: name, label, scope, type and class, parameters, page
 * structure, refresh and save options, and data-set query details. generatePageInstance combines a
 * loaded clipboard page with its load metadata into an instance. isStale and markStale let anyone
 * holding a definition flag it as outdated.
 */
package com.lanritec.belvarex.exec.external.declare.infengine.pages;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.util.RuleSet;

import java.util.List;
import java.util.Set;

public abstract interface DeclarativePageDefinition
{
  public static final String VERSION = ModuleVersion.register("$Id: DeclarativePageDefinition.java 116446 2014-12-12 06:36:46Z CaseyDunn $");

  public abstract String getPageName();

  public abstract String getLabel();

  public abstract DeclarativePageConstantsAPI.Scope getScope();

  /**
   * The arguments line up with getters on the instance interface: getRDPKey, getPage,
   * getLoadProblem and getLoadDateTime. A load failure is therefore passed in as a value.
   */
  public abstract DeclarativePageInstance generatePageInstance(String aRDPKey, ClipboardPage aPage, String aRsListHash, RuntimeException aLoadProblem, long aLoadTime);

  public abstract boolean hasParameters();

  /**
   * Returns a raw List, while getParameterDetails returns a String[][]; callers must know the
   * element types.
   */
  public abstract List getParameters();

  public abstract DeclarativePageConstantsAPI.Type getType();

  public abstract String getKey();

  public abstract String[][] getParameterDetails();

  public abstract boolean isSingleton();

  public abstract Set<String> getKeysToFilterList();

  public abstract boolean isDefAsAllowDuplicates();

  public abstract boolean isRetrievePageByKeyEnabled();

  public abstract char getPageStructure();

  public abstract RuleSet getRuleset();

  public abstract boolean allowIdle();

  public abstract boolean useNoFeaturePages();

  public abstract String getParamsAsString();

  public abstract boolean useOldGenClipboardPages();

  public abstract List getDataSaveOptionList();

  public abstract boolean isDataPageSavable();

  public abstract String getPageListPropClassName();

  public abstract String getClassName();

  public abstract boolean isDataSet();

  public abstract boolean isQueryable();

  public abstract ClipboardProperty getDataSetQueryInfo();

  public abstract ClipboardProperty getDataSetImplicitParameters();

  public abstract boolean isNewGenEditablePage();

  public abstract boolean isRefreshOncePerInteraction();

  public abstract boolean isRefreshDataPageAfterSaveEnabled();

  public abstract int getSampleSize();

  public abstract boolean isStale();

  public abstract void markStale();
}
