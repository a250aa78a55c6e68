/*
 * Declares a cache of clipboard pages addressed by data page name, key, application name and
 * parameter string, with lookup, removal, insertion and bulk removal of entries whose key matches
 * a predicate.
 */
package com.lanritec.platform.pagestore;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.function.Predicate;

public interface DataPageGlobalCache {
  ClipboardPage getPage(String dataPageName, String key, String appName, String dataPageParameters);

  ClipboardPage removePage(String dataPageName, String key, String appName, String dataPageParameters);

  void putPage(String dataPageName, String key, String appName, String dataPageParameters, ClipboardPage dataPage);

  void removeIf(Predicate<String> predicate);
}
