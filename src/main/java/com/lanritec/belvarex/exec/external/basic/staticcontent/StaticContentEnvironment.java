/*
 * Gives read-only access to the settings of the static content area. These include a scope name
 * and a store path for each of personal, shared, common and global content, and another pair for
 * data content. It also returns export root and path, default and lookup-list paths, a temporary
 * bundle path, a remote web server path, root and scope strings in slash and no-slash forms, a
 * flag for absolute URL enforcement, and the conclusion cache.
 */
package com.lanritec.belvarex.exec.external.basic.staticcontent;

import com.lanritec.belvarex.exec.external.basic.dictionary.ConclusionCache;
import com.lanritec.belvarex.priv.ModuleVersion;

public interface StaticContentEnvironment
{
  public static final String VERSION = ModuleVersion.register("$Id: StaticContentEnvironment.java 154216 2015-09-17 16:49:58Z AlexSmith $");

  public static final String DEFAULT_PATH = "file://default:/";
  public static final String LOOKUPLIST_PATH = "file://llc:/LLC/";

  public String getPersonalScope();
  public String getSharedScope();
  public String getCommonScope();
  public String getGlobalScope();
  public String getDataContentScope();
  public String getPersonalStorePath();
  public String getSharedStorePath();
  public String getCommonStorePath();
  public String getGlobalStorePath();
  public String getDataContentPath();
  public boolean isAbsoluteURLEnforced();
  public String getServiceExportRoot();
  public String getServiceExportPath();
  public String getDefaultPath();
  public String getDefaultPathWeb();
  public String getLookupListPath();
  public String getRootStoreTempBundlePath();
  public String getRemoteWebServerFilesPath();
  public String getRootStorePath();
  public String getPeronsalScopeSlash();
  public String getSharedScopeSlash();
  public String getCommonScopeSlash();
  public String getGlobalScopeSlash();
  public String getRootStorePathNoSlash();
  public ConclusionCache getConclusionCache();
}
