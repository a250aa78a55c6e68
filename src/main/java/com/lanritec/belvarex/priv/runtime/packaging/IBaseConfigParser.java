/*
 * Declares what a configuration parser exposes: locale, font and image entries, white lists of
 * rules and data pages, black lists of data pages for delta and full sync, and two flags.
 */
package com.lanritec.belvarex.priv.runtime.packaging;

import java.util.Set;

public interface IBaseConfigParser
{
  public abstract String[] getLocaleWhitelist();

  public abstract String[] getFonts();

  public abstract String[] getImages();

  /**
   * Returns a Set, unlike the String arrays that most other methods here return, so its entries
   * hold no duplicates.
   */
  public abstract Set<String> getDataPageBlackListDeltaSync();

  public abstract String[] getFieldValueWhiteList();

  public abstract String[] getDecisionTreeWhiteList();

  public abstract Set<IDataPageConfig> getDataPageWhiteList();

  public abstract Set<ILargeDataPageDefinition> getWhiteListLargeDataPages();

  public abstract String[] getValidateRuleWhiteList();

  public abstract String[] getWhenRuleWhiteList();

  public abstract String[] getDecisionTablesWhiteList();

  public abstract String[] getDataTransformWhiteList();

  public abstract Set<String> getDataPageBlackListFullSync();

  public abstract boolean isDeltaSyncBlackListAvailable();
  
  public abstract boolean isAdvancedConfig();
}
