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

/**
 * Caches data page definitions and notes rule changes so stale definitions can be reloaded.
 */
public abstract interface DeclarativePageDefinitionCache
{
  public static final String VERSION = ModuleVersion.register("$Id: DeclarativePageDefinitionCache.java 96379 2014-07-03 10:51:56Z DrewEllis $");

  public abstract StringMap getDefinitionCacheDescription();

  public abstract StringMap getDefinitionDetails(String paramString);

  public abstract String getHash(IPRThread paramIPRThread);

  public abstract StringMap getRSLEntryCacheDescription();

  /**
   * Three overloads check whether a name exists, optionally narrowed by type or a flag; the
   * overload with no extra argument is the broadest check.
   */
  public abstract boolean hasName(PRThread paramPRThread, IPRRequestor paramIPRRequestor, String paramString);

  public abstract boolean hasName(PRThread paramPRThread, IPRRequestor paramIPRRequestor, String paramString, DeclarativePageConstantsAPI.Type paramType);

  public abstract boolean hasName(PRThread paramPRThread, IPRRequestor paramIPRRequestor, String paramString, boolean paramBoolean);

  public abstract void initialize(PRThread paramPRThread);

  /**
   * Two entry points record a rule change: one from a clipboard page on a thread, one from a
   * database-level change.
   */
  public abstract void noteChange(ClipboardPage paramClipboardPage, String paramString1, String paramString2, PRThread paramPRThread, boolean paramBoolean);

  public abstract void noteChange(EngineDatabase paramEngineDatabase, String paramString1, String paramString2);

  /**
   * Loads the definition for a name under the given scope and may load it if absent, unlike
   * getDefinitionIfPresent, which returns only what is already cached.
   */
  public abstract DeclarativePageDefinition getDefinition(PRThread paramPRThread, DeclarativePageConstantsAPI.Scope paramScope, String paramString);

  public abstract DeclarativePageDefinition lookupDef(String paramString);

  public abstract DeclarativePageDefinition loadDefinitionByInsKey(PRThread paramPRThread, String paramString);

  public abstract String lookupInsKey(String paramString1, String paramString2);

  public abstract StringMap[] getDataSources(String paramString);

  public abstract DeclarativePageDefinition getDefinitionIfPresent(PRThread paramPRThread, IPRRequestor paramIPRRequestor, String paramString);

  public abstract DeclarativePageDefinition getDefinitionIfPresent(String paramString);

  /**
   * Sentinel definition standing for a name that was looked up and not found, so repeated misses
   * need not reload.
   */
  public abstract DeclarativePageDefinition getNotFoundDefinition();

  /**
   * Counter of definition changes; callers can compare snapshots to detect that something changed.
   */
  public abstract int getRuleDefChangedCount();

  public abstract List<DataPageDefinitionMetrics> getDataPageDefinitionMetrics();
}
