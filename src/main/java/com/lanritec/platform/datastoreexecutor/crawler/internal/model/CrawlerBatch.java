/*
 * Pairs a group of instance keys with a resolved-date string so both can be passed along as one
 * unit of crawler work. The key array is stored as given, not copied, so later changes by the
 * caller show through getKeys().
 */
package com.lanritec.platform.datastoreexecutor.crawler.internal.model;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

public class CrawlerBatch {

  private static final String VERSION = ModuleVersion.register("$Id:$");
  public static final LogHelper oLog = new LogHelper("datastoreexecutor.crawler.CrawlerBatch");

  private String[] keys;
  private String resolvedDate;

  public CrawlerBatch(String[] keys, String resolvedDate) {
    this.keys = keys;
    this.resolvedDate = resolvedDate;
  }

  public String[] getKeys() {
    return keys;
  }

  public String getResolvedDate() {
    return resolvedDate;
  }
}
