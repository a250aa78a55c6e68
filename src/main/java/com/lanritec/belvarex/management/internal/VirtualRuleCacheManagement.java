/*
 * Management bean for the virtual rule cache that holds no cache logic of its own. Each operation
 * packs its arguments into two parallel lists, parameter types and values in matching order, and
 * hands them with an operation name to the inherited invokeOperation against the API class named
 * by CLASSNAME. Operations without arguments pass null for both lists. Overloads with the same
 * name, such as Summary, differ only in how many String types they send, so the type list is what
 * tells those calls apart.
 */
package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.List;

public class VirtualRuleCacheManagement extends MBeanHelper {

  private static final LogHelper oLog = new LogHelper(VirtualRuleCacheManagement.class);
  private static final String CLASSNAME = "com.lanritec.belvarex.management.internal.VirtualRuleCacheManagementAPI";
  private static final String VERSION = ModuleVersion.register("$Id: VirtualRuleCacheManagement.java 128972 2015-03-23 12:50:34Z PaulBrown $");

  private static final String MBEANMAJORVERSION = "3";
  private static final String MBEANMINORVERSION = "0";
  private static final String MBEANNAME = "VirtualRuleCacheManagement";
  /**
   * Static and non-final: setCategory changes the category reported by every instance, not just
   * the receiver.
   */
  private static String Category = "Advanced";
  
  public String getCategory() {
    return Category;
  }

  public void setCategory(String aCategory) {
    Category = aCategory;
  }

  public String getName() {
    return MBEANNAME;
  }

  public String getMajorVersion() {
    return MBEANMAJORVERSION;
  }

  public String getMinorVersion() {
    return MBEANMINORVERSION;
  }

  public String Summary() {
    String result;

    result = invokeOperation(CLASSNAME, "Summary", null, null);

    return result;
  }

  /**
   * Sends one String type and the tenant ID. The types list must keep the same length and order as
   * obs, or the call describes a different signature.
   */
  public String Summary(String aTenantID) {
    String result;
    List<Class<?>> types = new ArrayList<Class<?>>();
    types.add(String.class);
    List<String> obs = new ArrayList<String>();
    obs.add(aTenantID);

    result = invokeOperation(CLASSNAME, "Summary", types, obs);
    return result;
  }

  /**
   * Three-argument form: object class, instance ID and tenant ID, in that order in both lists.
   */
  public String Summary(String aObjClass, String aInsId, String aTenantID) {
    String result;
    List<Class<?>> types = new ArrayList<Class<?>>();
    types.add(String.class);
    types.add(String.class);
    types.add(String.class);
    List<String> obs = new ArrayList<String>();
    obs.add(aObjClass);
    obs.add(aInsId);
    obs.add(aTenantID);
    result = invokeOperation(CLASSNAME, "Summary", types, obs);
    return result;
  }

  public String AssemblerInfo() {
    String result;

    result = invokeOperation(CLASSNAME, "AssemblerInfo", null, null);

    return result;
  }

  /**
   * Passes null as the tenant, so the call still uses the three-String Detail signature rather
   * than a two-argument one; the null travels in obs at the tenant position.
   */
  public String Detail(String aObjClass, String aInsId) {
    return Detail(aObjClass, aInsId, null);
  }
  
  /**
   * Same list layout as the three-argument Summary, but aimed at the Detail operation.
   */
  public String Detail(String aObjClass, String aInsId, String aTenantID) {
      String result;
      List<Class<?>> types = new ArrayList<Class<?>>();
      types.add(String.class);
      types.add(String.class);
      types.add(String.class);
      List<String> obs = new ArrayList<String>();
      obs.add(aObjClass);
      obs.add(aInsId);
      obs.add(aTenantID);
      result = invokeOperation(CLASSNAME, "Detail", types, obs);
      return result;
    }

  /**
   * Tenant-scoped report; the unscoped GenerateAssembledClassesReport below sends no argument
   * lists at all.
   */
  public String GenerateAssembledClassesReportForTenant(String aTenantID) {
    String result;
    List<Class<?>> types = new ArrayList<Class<?>>();
    types.add(String.class);
    List<String> obs = new ArrayList<String>();
    obs.add(aTenantID);

    result = invokeOperation(CLASSNAME, "GenerateAssembledClassesReportForTenant", types, obs);
    return result;
  }
  
  public String GenerateAssembledClassesReport() {
    String result = invokeOperation(CLASSNAME, "GenerateAssembledClassesReport", null, null);
    return result;
  }

  /**
   * ReloadCacheCandidates and ReassembleCacheCandidates send the same two Strings, object class
   * then instance ID. They differ only in operation name and take no tenant parameter.
   */
  public String ReloadCacheCandidates(String aObjClass, String aInsId) {
    String result;
    List<Class<?>> types = new ArrayList<Class<?>>();
    types.add(String.class);
    types.add(String.class);
    List<String> obs = new ArrayList<String>();
    obs.add(aObjClass);
    obs.add(aInsId);


    result = invokeOperation(CLASSNAME, "ReloadCacheCandidates", types, obs);
    return result;
  }
  public String ReassembleCacheCandidates(String aObjClass, String aInsId) {
    String result;
    List<Class<?>> types = new ArrayList<Class<?>>();
    types.add(String.class);
    types.add(String.class);
    List<String> obs = new ArrayList<String>();
    obs.add(aObjClass);
    obs.add(aInsId);


    result = invokeOperation(CLASSNAME, "ReassembleCacheCandidates", types, obs);
    return result;
  }

  public String ClearMemoryCache() {
    String result;
    result = invokeOperation(CLASSNAME, "ClearMemoryCache", null, null);
    return result;
  }

}
