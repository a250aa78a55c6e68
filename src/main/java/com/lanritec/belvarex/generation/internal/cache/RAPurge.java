/*
 * Deletes the database-saved app-centric cache rows of the current assembler version in one pass
 * over three cache classes. For each class it creates a query page holding the cache configuration
 * id and the tenant hash, then builds a DELETE that refers to those page values. It runs the
 * DELETE and removes both pages again. A failure for one class is logged and the next class is
 * still tried. The running row count decides whether the cache's purge flag is set.
 */
package com.lanritec.belvarex.generation.internal.cache;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.generation.internal.cache.appcentric.RACacheAppCentricImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;

/**
 * Purges the rule assembly cache that is saved in the database: the app-centric dependency,
 * entry and shortcut rows written by this assembler version (its cache configuration id), of the
 * current tenant in a multi-tenant system.
 */
public final class RAPurge
{
  static final String VERSION = ModuleVersion.register("$Id: RAPurge.java $");

  private static final LogHelper oLog = new LogHelper(RAPurge.class);

  /**
   * The array order is what makes dependency rows go before entry rows when a tenant is purged.
   */
  private static final String[] CACHE_CLASSES = {
    "System-AppCentric-Cache-Dependency",
    "System-AppCentric-Cache-Entry",
    "System-AppCentric-Cache-Shortcut" };

  private RAPurge()
  {
  }

  /**
   * The purge is allowable when the cache saves to the database and its tables exist; otherwise
   * there is nothing of this cache in the database and nothing is done. Once rows were deleted,
   * the cache notes that a purge happened since startup.
   */
  public static void purgeDatabaseCacheIfAllowable(AssemblyCacheInternal aCache, PRThread aThread)
  {
    if (!aCache.isCacheSerializationToDatabaseEnabled())
    {
      oLog.infoForced("Database cache purge skipped: the assembly cache is not saved to the database");
      return;
    }
    if (!RACacheAppCentricImpl.doesAcTablesExist())
    {
      oLog.infoForced("Database cache purge skipped: the assembly cache tables are not available");
      return;
    }

    // Rows are matched on this value, so rows carrying another configuration id stay in place.
    String cacheConfigId = PREngineProvider.getGen().getAssemblyInfo().getAssemblerVersionHash();
    String tenantHash = null;
    if (PREngineProvider.getData().isMultiTenantEnvironment())
    {
      String tenantName = ((IPRRequestor) aThread.getRequestor()).getTenantName();
      // The default shared tenant leaves tenantHash null, so its purge has no tenant condition and
      // removes the configuration's rows for every tenant.
      if (!TenantIdentifier.oDefaultShared.getTenantName().equalsIgnoreCase(tenantName))
      {
        tenantHash = ((IPRRequestor) aThread.getRequestor()).getTenantIDHash();
      }
    }

    long deleted = 0;
    for (String cacheClass : CACHE_CLASSES)
    {
      ClipboardPage queryDataPage = null;
      ClipboardPage resultListPage = null;
      try
      {
        queryDataPage = aThread.createPage(cacheClass, "PurgeCacheQueryPage");
        queryDataPage.putString("cacheConfigId", cacheConfigId);
        resultListPage = aThread.createPage("Code-Pega-List", "");
        resultListPage.putString(".pyObjClass", cacheClass);
        resultListPage.putString("pyMaxRecords", "0");

        StringBuilder query = new StringBuilder(256);
        query.append("DELETE FROM {Class:").append(cacheClass).append("} ");
        // The id is referenced through the query page's name and property, not written into the
        // query text itself.
        query.append("WHERE pzcacheconfigid = {").append(queryDataPage.getName()).append(".cacheConfigId}");
        if (tenantHash != null)
        {
          // Dependency rows carry no tenant: those of the tenant's entries go, and they go first,
          // while the entries still name them.
          queryDataPage.putString("tenantHash", tenantHash);
          if (cacheClass.endsWith("-Dependency"))
          {
            query.append(" AND pzimplementationkey IN (SELECT e.pzimplementationkey FROM {Class:System-AppCentric-Cache-Entry} e")
                 .append(" WHERE e.pzTenantId = {").append(queryDataPage.getName()).append(".tenantHash})");
          }
          else
          {
            query.append(" AND pzTenantId = {").append(queryDataPage.getName()).append(".tenantHash}");
          }
        }
        int count = ((EngineDatabase) aThread.getDatabase()).executeRDB(query.toString(), resultListPage, false, true);
        // Only positive counts add to the total, so a negative result from executeRDB cannot lower
        // it.
        if (count > 0)
        {
          deleted += count;
        }
        if (oLog.isDebugEnabled())
        {
          oLog.debug("Purged " + count + " rows of " + cacheClass + ": " + query);
        }
      }
      catch (Exception e)
      {
        // Exceptions are caught per class, so a failed delete for one class does not stop the
        // others; its rows are simply not counted.
        oLog.error("Failed to purge the database cache rows of " + cacheClass, e);
      }
      finally
      {
        // Both temporary pages are removed in every case, including when creating the second page
        // failed.
        if (queryDataPage != null)
        {
          aThread.removePage(queryDataPage);
        }
        if (resultListPage != null)
        {
          aThread.removePage(resultListPage);
        }
      }
    }

    // Example: 3 dependency rows, 1 entry row and 0 shortcut rows total 4 and set the flag. A
    // purge that deleted nothing leaves the flag as it was.
    if (deleted > 0)
    {
      aCache.getHasPurgeHappenedSinceStartup().set(true);
    }
    oLog.infoForced("Database cache purge deleted " + deleted + " rows for cache configuration " + cacheConfigId);
  }
}
