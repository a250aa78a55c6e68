package com.lanritec.belvarex.priv.web;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.List;
import java.util.Map;

/**
 * Interface to manage caching and loading of CORS Policy.
 *  
 *
 */
public interface CORSPolicyCache
{
  /**
   * Loads and updates the CORS policy and answers header lookups and CORS-support checks for
   * request paths.
   */
  public static final String VERSION = ModuleVersion.register("$Id$");
  
  /**
   * Loads the CORS Policy to cache. 
   * @param pr
   * @param ownerId
   */
  public void initializeCache(PRThread pr, String ownerId);

  /**
   * Updates the CORS Policy contents.
   * @param aResPage
   * @param method
   * @param svcName
   * @param isDelete
   */
  public void updateCache(ClipboardPage aResPage, String method, String svcName, boolean isDelete);

  /**
   * Reloads CORS Policy.
   * @param pr
   * @param svcPckName
   * @param pckSettings
   */
  public void reloadCache(PRThread pr, String svcPckName, StringMap pckSettings);
  
  /**
   * Returns the CORS response header details from CORS policy.
   * @param origin
   * @param method
   * @param allowHeaders
   * @param verb
   * @param isPreflight
   * @param reqtedheaders
   * @return map of CORS attributes
   */
  public Map<String, String> getCorsResponseHeader(String origin, String method, String allowHeaders, String verb, boolean isPreflight, List<String> reqtedheaders);
  
  /**
   * @param aPathInfo
   * @return isCORS
   */
  public boolean isCorsSupported(String aPathInfo, String origin);
}
