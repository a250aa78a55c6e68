package com.lanritec.belvarex.exec.external.declare.infengine.pages;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds data page instances for one scope, keyed by instance name built from definition and
 * parameters.
 */
public abstract interface DeclarativePageInstanceContainer
{
  public static final String VERSION = ModuleVersion.register("$Id: DeclarativePageInstanceContainer.java 96379 2014-07-03 10:51:56Z DrewEllis $");
  /**
   * Settings key for the capacity of the most recently used list.
   */
  public static final String MRU_CAPACITY_KEY = "datapages/mrucapacity";

  /**
   * Instance names are derived from definition and parameters, so lookups must use the same
   * parameter page to find the same instance.
   */
  public abstract String buildDPIName(DeclarativePageDefinition paramDeclarativePageDefinition, String paramString, ParameterPage paramParameterPage, IPRThread paramIPRThread);

  public abstract DeclarativePageInstance getDPI(DeclarativePageDefinition paramDeclarativePageDefinition, String paramString, ParameterPage paramParameterPage);

  public abstract DeclarativePageInstance getDPI(String paramString);

  public abstract String getDPIName(DeclarativePageDefinition paramDeclarativePageDefinition, String paramString, ParameterPage paramParameterPage);

  public abstract Set getAllDPInstanceNames();

  public abstract ParameterPage getDPIParameterPage(String paramString);

  public abstract void setParamPageForDPName(String paramString, ParameterPage paramParameterPage);

  public abstract Set getAllDPInstances();

  public abstract Map getAllDPInstancesMap();

  public abstract Set getAllLODPInstanceNames();

  /**
   * The trailing string is stored with the instance alongside the computed name.
   */
  public abstract void putDPI(DeclarativePageDefinition paramDeclarativePageDefinition, String paramString1, ParameterPage paramParameterPage, DeclarativePageInstance paramDeclarativePageInstance, String paramString2);

  public abstract DeclarativePageInstance removeDPI(DeclarativePageDefinition paramDeclarativePageDefinition, String paramString, ParameterPage paramParameterPage, boolean paramBoolean);

  /**
   * Removes by name rather than by definition and parameters.
   */
  public abstract DeclarativePageInstance removeDPI(String paramString1, String paramString2, boolean paramBoolean);

  public abstract int estimateDataSize();

  public abstract int size();

  public abstract void clear();

  /**
   * passivate returns a map that activate accepts to restore the instances later.
   */
  public abstract Map passivate();

  public abstract void activate(Map paramMap);

  /**
   * Removes every load-only instance for the definition and returns their names.
   */
  public abstract List<String> flushAllLoadOnlyDPINames(DeclarativePageDefinition paramDeclarativePageDefinition, String paramString);
}
