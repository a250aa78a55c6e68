/*
 * Caches data page definitions and answers lookups by page name for a thread and requestor, or by
 * instance key. The two noteChange overloads report rule changes, and getRuleDefChangedCount
 * exposes a change counter. StringMap description methods and a metrics list report on the cache.
 * A shared not-found definition lets callers get an object instead of a missing result.
 */
package com.lanritec.belvarex.exec.external.declare.infengine.pages;

import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.exec.internal.declare.infengine.pages.DataPageDefinitionMetrics;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.List;

public abstract interface DeclarativePageDefinitionCache
{
  public static final String VERSION = ModuleVersion.register("$Id: DeclarativePageDefinitionCache.java 96379 2014-07-03 10:51:56Z DrewEllis $");

  public abstract StringMap getDefinitionCacheDescription();

  public abstract StringMap getDefinitionDetails(String aInstanceKey);

  public abstract String getHash(IPRThread aThread);

  public abstract StringMap getRSLEntryCacheDescription();

  public abstract boolean hasName(PRThread aThread, IPRRequestor aRequestor, String aName);

  /**
   * The hasName overloads check a name plainly, narrowed to one Type, or with a read-only flag.
   */
  public abstract boolean hasName(PRThread aThread, IPRRequestor aRequestor, String aName, DeclarativePageConstantsAPI.Type aTypeSpecificCheck);

  public abstract boolean hasName(PRThread aThread, IPRRequestor aRequestor, String aName, boolean aForReadOnlyCheck);

  public abstract void initialize(PRThread aThread);

  /**
   * One overload reports a change from a clipboard instance on a thread, with a flag for deletes.
   * The other reports a change from a database with only the class and key.
   */
  public abstract void noteChange(ClipboardPage aInstance, String aObjClass, String aInsKey, PRThread aThread, boolean aIsDelete);

  public abstract void noteChange(EngineDatabase aDb, String aObjClass, String aInsKey);

  public abstract DeclarativePageDefinition getDefinition(PRThread aThread, DeclarativePageConstantsAPI.Scope aScope, String aPageName);

  public abstract DeclarativePageDefinition lookupDef(String aInstanceKey);

  public abstract DeclarativePageDefinition loadDefinitionByInsKey(PRThread aThread, String aHandle);

  /**
   * Maps a page name plus a ruleset-list hash to a String key of the kind the aInstanceKey
   * parameters here take.
   */
  public abstract String lookupInsKey(String aPageName, String aRsListHash);

  public abstract StringMap[] getDataSources(String aInstanceKey);

  /**
   * Unlike getDefinition, whose signature takes a Scope, this variant and its key-only overload
   * look up only what is already present.
   */
  public abstract DeclarativePageDefinition getDefinitionIfPresent(PRThread aThread, IPRRequestor aRequestor, String aName);

  public abstract DeclarativePageDefinition getDefinitionIfPresent(String aInsKey);

  public abstract DeclarativePageDefinition getNotFoundDefinition();

  public abstract int getRuleDefChangedCount();

  public abstract List<DataPageDefinitionMetrics> getDataPageDefinitionMetrics();
}
