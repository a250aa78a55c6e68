/*
 * Holds data page instances under names built from a definition, its in-definition name and a
 * parameter page. It maps each instance name back to its parameter page. It can list, size, clear,
 * flush load-only entries of one definition, and passivate to a Map that activate restores.
 */
package com.lanritec.belvarex.exec.external.declare.infengine.pages;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract interface DeclarativePageInstanceContainer
{
  public static final String VERSION = ModuleVersion.register("$Id: DeclarativePageInstanceContainer.java 96379 2014-07-03 10:51:56Z DrewEllis $");
  /**
   * A settings-style key, "datapages/mrucapacity", exposed for sizing the container.
   */
  public static final String MRU_CAPACITY_KEY = "datapages/mrucapacity";

  public abstract String buildDPIName(DeclarativePageDefinition aDPDef, String aDPNameInDef, ParameterPage aParameterPage, IPRThread aIPRThread);

  public abstract DeclarativePageInstance getDPI(DeclarativePageDefinition aDPDef, String aDPNameInDef, ParameterPage aParameterPage);

  public abstract DeclarativePageInstance getDPI(String aDPInstanceName);

  public abstract String getDPIName(DeclarativePageDefinition aDPDef, String aDPNameInDef, ParameterPage aParameterPage);

  public abstract Set getAllDPInstanceNames();

  public abstract ParameterPage getDPIParameterPage(String aDPInstanceName);

  public abstract void setParamPageForDPName(String aDPInstanceName, ParameterPage aPPage);

  public abstract Set getAllDPInstances();

  public abstract Map getAllDPInstancesMap();

  public abstract Set getAllLODPInstanceNames();

  /**
   * The instance name is passed in, so a caller can build it once with buildDPIName and reuse it.
   */
  public abstract void putDPI(DeclarativePageDefinition aDPDef, String aDPNameInDef, ParameterPage aParameterPage, DeclarativePageInstance aDpi, String aDPIName);

  /**
   * The flag says whether the name lookup mapping goes too; both overloads return the removed
   * instance.
   */
  public abstract DeclarativePageInstance removeDPI(DeclarativePageDefinition aDPDef, String aDPNameInDef, ParameterPage aParameterPage, boolean removeNameLookupMapping);

  public abstract DeclarativePageInstance removeDPI(String aDPInstanceName, String aDPNameInDef, boolean removeNameLookupMapping);

  public abstract int estimateDataSize();

  public abstract int size();

  public abstract void clear();

  public abstract Map passivate();

  public abstract void activate(Map aPassivatedData);

  /**
   * Removes load-only instances of the given definition, skipping the name given, and returns the
   * flushed names.
   */
  public abstract List<String> flushAllLoadOnlyDPINames(DeclarativePageDefinition aDPDef, String aNewDPINameInDirToSkip);
}
