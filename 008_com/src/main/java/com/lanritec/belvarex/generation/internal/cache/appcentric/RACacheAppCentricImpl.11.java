package com.lanritec.belvarex.generation.internal.cache.appcentric;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.generation.external.cache.AppCentricCacheSysMgmt;
import com.lanritec.belvarex.generation.external.cache.appcentric.AppCentricEntry;
import com.lanritec.belvarex.generation.internal.cache.AssemblyCacheBase;
import com.lanritec.belvarex.generation.internal.cache.AssemblyCacheInternal;
import com.lanritec.belvarex.generation.internal.cache.FUAEntryBaseImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class provides an implementation of the ACCache
 *
 * <p>
 * It wraps the central AppCentricAssemblyCache
 *
 */
@SuppressWarnings({ "JavadocReference"})
public class RACacheAppCentricImpl
    extends AssemblyCacheBase
    implements AssemblyCacheInternal, AppCentricCacheSysMgmt
{

    protected static final LogHelper oLog = new LogHelper(RACacheAppCentricImpl.class);
    private static final boolean isMTEnvironment = PREngineProvider.getData().isMultiTenantEnvironment();

    private final AppCentricAssemblyCacheImpl mAppCentricAssemblyCache;

    private static String oAsmIDValue;
    @Override
    public Map dumpEntriesFromDatabase(PrintWriter aWriter, String rulename) {
        ClipboardPage entriesPage = ClipboardPageFactory.acquire();
        int resultCount = listACEntriesInDatabase(entriesPage, rulename);
        aWriter.print("System Cache Version: ");
        aWriter.print(FUAEntryBaseImpl.getAssemblerCacheConfigID());
        aWriter.print("\n\n");
        aWriter.print("System-AppCache-Cache-Entry listing for rulename containing " + rulename + " (count: " + resultCount + ")\n");
        // The header gains a TenantID column only in a multi-tenant environment, matching the
        // extra value written per row below and the extra column selected in the query.
        if(isMTEnvironment) {
            aWriter.print("Primary Page, Cache Version, Rule Name, Rule Class, Application Hash, ContextPath Hash, Cache Key, Assembled Class Name, Create Date, Aspect,  Creation cost(elapse time in secs), " + "Expiration Date, Create Operator, TenantID\n");
        } else {
            aWriter.print("Primary Page, Cache Version, Rule Name, Rule Class, Application Hash, ContextPath Hash, Cache Key, Assembled Class Name, Create Date, Aspect,  Creation cost(elapse time in secs), " + "Expiration Date, Create Operator\n");
        }
        // The list call fills pxResults with one embedded page per matching row; when listing is
        // skipped the page stays empty, so only the headers and a count of 0 are written.
        Iterator listIter = entriesPage.getProperty("pxResults").iterator();
        while(listIter.hasNext()) {
            ClipboardPage entryPage = ((ClipboardProperty) listIter.next()).getPageValue();

            String pzPrimaryPageClassName = entryPage.getString("pzPrimaryPageClassName");
            String pzRuleType = entryPage.getString("pzRuleType");
            String pzRuleName = entryPage.getString("pzRuleName");
            String pzCacheConfigID = entryPage.getString("pzCacheConfigID");
            String pzImplementationKey = entryPage.getString("pzImplementationKey");
            String pzAppHash = entryPage.getString("pzAppHash");
            String pxCreateDateTime = entryPage.getString("pxCreateDateTime");
            String pzEntryKey = entryPage.getString("pzEntryKey");
            String pzAspect = entryPage.getString("pzAspect");
            String pzCreationElapseTime = entryPage.getString("pzCreationElapseTime");
            String pzExpirationTime = entryPage.getString("pzExpirationTime");
            String pxCreateOperator = entryPage.getString("pxCreateOperator");
            String pzContextPathHash = entryPage.getString("pzContextPathHash");
            // A null pzCacheConfigID in a row throws here; a stored version that differs from this
            // system's keeps its row but is tagged as incompatible rather than dropped.
            if(!pzCacheConfigID.equals(FUAEntryBaseImpl.getAssemblerCacheConfigID())) {
                pzCacheConfigID += " (Cache version not compatible with this system; requires " + FUAEntryBaseImpl.getAssemblerCacheConfigID() + ")";
            }

            // Column order must match the header above: the context path hash follows the
            // application hash, unlike the shortcut listing.
            aWriter.print(pzPrimaryPageClassName);
            aWriter.print(",");
            aWriter.print(pzCacheConfigID);
            aWriter.print(",");
            aWriter.print(pzRuleName);
            aWriter.print(",");
            aWriter.print(pzRuleType);
            aWriter.print(",");
            aWriter.print(pzAppHash);
            aWriter.print(",");
            aWriter.print(pzContextPathHash);
            aWriter.print(",");
            aWriter.print(pzEntryKey);
            aWriter.print(",");
            aWriter.print(pzImplementationKey);
            aWriter.print(",");
            aWriter.print(pxCreateDateTime);
            aWriter.print(",");
            aWriter.print(pzAspect);
            aWriter.print(",");
            aWriter.print(pzCreationElapseTime);
            aWriter.print(",");
            aWriter.print(pzExpirationTime);
            aWriter.print(",");
            aWriter.print(pxCreateOperator);
            if(isMTEnvironment) {
                aWriter.print(",");
                aWriter.print(entryPage.getString("pzSavedTenantID"));
            }
            aWriter.print("\n");
        }
        aWriter.print("\n");

        // The map carries only the row count under "Total", the same value printed in the listing
        // header.
        Map resultMap = new HashMap();
        resultMap.put("Total", resultCount);

        return resultMap;
    }

    // Returns 0 without querying when database-backed assembly caching is off or rulename is null;
    // any query failure is logged and the count stays 0.
    private int listACShortcutsInDatabase(ClipboardPage aEntryPage, String rulename) {
        // The flag is read under the instance lock so the check sees the value most recently set
        // by other threads.
        synchronized (this) {
            if (!mCacheAssemblyInDatabase.get()) {
                return 0;
            }
        }

        if (rulename == null) {
            return 0;
        }

        PRThread thread = ThreadContainer.get();
        ClipboardPage queryDataPage = null;

        int resultCount = 0;
        // The builder comes from a pool and is handed back by exchangeForString; if an exception
        // is thrown before that call, it is never returned to the pool.
        StringBuilder query = StringBuilderFactory.acquire(2200);
        String queryData = "AppShortcutPage";
        try {
            // The page name given here is what the query below refers to through its
            // {AppShortcutPage.property} placeholders, so the two names must stay equal.
            ClipboardPage queryDataPageName = thread.createPage("System-AppCentric-Cache-Shortcut", "AppShortcutPage");
            queryDataPageName.putString("pxObjClass", "System-AppCentric-Cache-Shortcut");
            // Only rows whose config ID equals oAsmIDValue are returned, so shortcuts stored under
            // another cache version are left out of this listing.
            queryDataPageName.putString("pzCacheConfigID", oAsmIDValue);
            // Wrapping the lowercased name in % makes the LIKE match any implementation key that
            // contains it, e.g. "MyRule" becomes "%myrule%".
            queryDataPageName.putString("pzImplementationKey", "%" + rulename.toLowerCase() + "%");

            query.append("select pzAppHash as \"pzAppHash\",").append(" pzCacheConfigID as \"pzCacheConfigID\",")
                    .append(" pzAspect as \"pzAspect\",")
                    .append(" pzEntryKey as \"pzEntryKey\",")
                    .append(" pzInsKey as \"pzInsKey\",")
                    .append(" pxCreateDateTime as \"pxCreateDateTime\",").append(" pxObjClass as \"pxObjClass\",")
                    .append(" pzImplementationKey as \"pzImplementationKey\",")
                    .append(" pzRuleType as \"pzRuleType\",")
                    .append(" pzRuleName as \"pzRuleName\",")
                    .append(" pzCreationElapseTime as \"pzCreationElapseTime\",")
                    .append(" pzExpirationTime as \"pzExpirationTime\",")
                    .append(" pzPrimaryPageClassName as \"pzPrimaryPageClassName\",")
                    .append(" pxCreateOperator as \"pxCreateOperator\",")
                    .append(" pzEntrySource as \"pzEntrySource\"");
            // The tenant column is aliased to pzSavedTenantID because the dump reads it by that
            // name.
            if (isMTEnvironment) {
                query.append(", pzTenantId as \"pzSavedTenantID\"");
            }
            query.append(" from {Class:").append("System-AppCentric-Cache-Shortcut").append("} s").append(" WHERE pzImplementationKey LIKE {" + queryData + ".pzImplementationKey}").append(" and s.pzCacheConfigID = {" + queryData + ".pzCacheConfigID} ").append(" and s.pxObjClass = {" + queryData + ".pxObjClass} ").append("ORDER BY pzInsKey");
            String newquery = StringBuilderFactory.exchangeForString(query);
            aEntryPage.putString("pxObjClass", "Code-Pega-List");
            aEntryPage.putString("pyObjClass", "System-AppCentric-Cache-Shortcut");
            // A pyMaxRecords value of "0" is passed with the list request; the rows come back in
            // pzInsKey order.
            aEntryPage.putString("pyMaxRecords", "0");
            aEntryPage.putString("pyListName", "pzSMAList");
            ((EngineDatabase)thread.getDatabase()).executeRDB(newquery, aEntryPage, false, true);
            // pxResultCount is read from the list page after the query fills it in.
            resultCount = aEntryPage.getInteger("pxResultCount");
        } catch(Exception exc) {
            oLog.error("\n Failed to load database report for sc in sma." , exc);
        } finally {
            // queryDataPage stays null in this method, so this branch never runs, and the page
            // created under AppShortcutPage is left on the thread.
            if(queryDataPage != null) {
                thread.removePage(queryDataPage);
            }

        }

        return resultCount;
    }

    // Same guards and error handling as the shortcut listing, but against
    // System-AppCentric-Cache-Entry, and it also selects pzContextPathHash.
    private int listACEntriesInDatabase(ClipboardPage aEntryPage, String rulename) {
        synchronized (this) {
            if (!mCacheAssemblyInDatabase.get()) {
                return 0;
            }
        }

        if (rulename == null) {
            return 0;
        }

        PRThread thread = ThreadContainer.get();
        ClipboardPage queryDataPage = null;

        int resultCount = 0;
        StringBuilder query = StringBuilderFactory.acquire(2200);
        try {
            // The placeholders in the query take this page's actual name from getName(), so they
            // follow the page name if it changes.
            ClipboardPage queryDataPageName = thread.createPage("System-AppCentric-Cache-Entry", "AppEntryPage");

            queryDataPageName.putString("pxObjClass", "System-AppCentric-Cache-Entry");
            queryDataPageName.putString("pzCacheConfigID", oAsmIDValue);
            queryDataPageName.putString("pzImplementationKey", "%" + rulename.toLowerCase() + "%");

            query.append("select pzAppHash as \"pzAppHash\",").append(" pzCacheConfigID as \"pzCacheConfigID\",")
                    .append(" pzAspect as \"pzAspect\",")
                    .append(" pzEntryKey as \"pzEntryKey\",")
                    .append(" pzInsKey as \"pzInsKey\",")
                    .append(" pxCreateDateTime as \"pxCreateDateTime\",").append(" pxObjClass as \"pxObjClass\",")
                    .append(" pzImplementationKey as \"pzImplementationKey\",")
                    .append(" pzRuleType as \"pzRuleType\",")
                    .append(" pzRuleName as \"pzRuleName\",")
                    .append(" pzCreationElapseTime as \"pzCreationElapseTime\",")
                    .append(" pzExpirationTime as \"pzExpirationTime\",")
                    .append(" pzContextPathHash as \"pzContextPathHash\",")
                    .append(" pzPrimaryPageClassName as \"pzPrimaryPageClassName\",")
                    .append(" pxCreateOperator as \"pxCreateOperator\"");

            if(isMTEnvironment) {
                query.append(", pzTenantId as \"pzSavedTenantID\"");

            }
            // The alias "e" qualifies pzCacheConfigID and pxObjClass; the pzImplementationKey
            // filter is left unqualified.
            query.append(" from {Class:").append("System-AppCentric-Cache-Entry").append("} e ").append(" WHERE pzImplementationKey LIKE {" + queryDataPageName.getName() + ".pzImplementationKey}").append(" and e.pzCacheConfigID = {" + queryDataPageName.getName() + ".pzCacheConfigID} ").append(" and e.pxObjClass = {" + queryDataPageName.getName() + ".pxObjClass} ").append("ORDER BY pzInsKey");
            String newquery = StringBuilderFactory.exchangeForString(query);
            aEntryPage.putString("pxObjClass", "Code-Pega-List");
            aEntryPage.putString("pyObjClass", "System-AppCentric-Cache-Entry");
            aEntryPage.putString("pyMaxRecords", "0");
            aEntryPage.putString("pyListName", "pzSMAList");
            ((EngineDatabase) thread.getDatabase()).executeRDB(newquery, aEntryPage, false, true);
            resultCount = aEntryPage.getInteger("pxResultCount");
        } catch(Exception exc) {
            oLog.error("\n Failed to load database report for entry in sma." , exc);
        } finally {
            // queryDataPage stays null in this method, so the AppEntryPage created above is not
            // removed here.
            if (queryDataPage != null) {
                thread.removePage(queryDataPage);
            }

        }

        return resultCount;
    }

    @Override
    public Map dumpShortcutsFromDatabase(PrintWriter aWriter, String rulename) {
        ClipboardPage entriesPage = ClipboardPageFactory.acquire();
        int resultCount = listACShortcutsInDatabase(entriesPage, rulename);
        aWriter.print("System Cache Version: ");
        aWriter.print(FUAEntryBaseImpl.getAssemblerCacheConfigID());
        aWriter.print("\n\n");
        // Shortcut rows carry an entry-source column but no context path hash, so the header
        // differs from the entry listing.
        aWriter.print("System-AppCache-Cache-Shortcut listing for rulename containing " + rulename + " (count: " + resultCount + ")\n");
        if (isMTEnvironment) {
            aWriter.print("Primary Page, Cache Version, Rule Source, Rule Name, " +
                "Rule Class, Application Hash, Cache Key, Assembled Class Name," +
                " Create Date, Aspect,  Creation cost(elapse time in secs), " +
                "Expiration Date, Create Operator, TenantID\n");
        } else {
            aWriter.print("Primary Page, Cache Version, Rule Source, Rule Name, " +
                "Rule Class, Application Hash, Cache Key, Assembled Class Name," +
                " Create Date, Aspect,  Creation cost(elapse time in secs), " +
                "Expiration Date, Create Operator\n");
        }
        Iterator listIter = entriesPage.getProperty("pxResults").iterator();
        while(listIter.hasNext()) {
            ClipboardPage entryPage = ((ClipboardProperty) listIter.next()).getPageValue();
            String pzPrimaryPageClassName = entryPage.getString("pzPrimaryPageClassName");
            String pzRuleType = entryPage.getString("pzRuleType");
            String pzRuleName = entryPage.getString("pzRuleName");
            String pzCacheConfigID = entryPage.getString("pzCacheConfigID");
            String pzEntrySource = entryPage.getString("pzEntrySource");
            // A missing or empty source is shown as "Assembled".
            if (pzEntrySource == null || pzEntrySource.length() == 0) {
                pzEntrySource = "Assembled";
            }
            String pzImplementationKey = entryPage.getString("pzImplementationKey");
            String pzAppHash = entryPage.getString("pzAppHash");
            String pxCreateDateTime = entryPage.getString("pxCreateDateTime");
            String pzEntryKey = entryPage.getString("pzEntryKey");
            String pzAspect = entryPage.getString("pzAspect");
            String pzCreationElapseTime = entryPage.getString("pzCreationElapseTime");
            String pzExpirationTime = entryPage.getString("pzExpirationTime");
            String pxCreateOperator = entryPage.getString("pxCreateOperator");
            // As in the entry dump, a null config ID throws here, and a config ID that does not
            // match is tagged as incompatible.
            if (!pzCacheConfigID.equals(FUAEntryBaseImpl.getAssemblerCacheConfigID())) {
                pzCacheConfigID += " (Cache version not compatible with this system; requires " + FUAEntryBaseImpl.getAssemblerCacheConfigID() + ")";
            }
            aWriter.print(pzPrimaryPageClassName);
            aWriter.print(",");
            aWriter.print(pzCacheConfigID);
            aWriter.print(",");
            aWriter.print(pzEntrySource);
            aWriter.print(",");
            aWriter.print(pzRuleName);
            aWriter.print(",");
            aWriter.print(pzRuleType);
            aWriter.print(",");
            aWriter.print(pzAppHash);
            aWriter.print(",");
            aWriter.print(pzEntryKey);
            aWriter.print(",");
            aWriter.print(pzImplementationKey);
            aWriter.print(",");
            aWriter.print(pxCreateDateTime);
            aWriter.print(",");
            aWriter.print(pzAspect);
            aWriter.print(",");
            aWriter.print(pzCreationElapseTime);
            aWriter.print(",");
            aWriter.print(pzExpirationTime);
            aWriter.print(",");
            aWriter.print(pxCreateOperator);
            if(isMTEnvironment) {
                aWriter.print(",");
                aWriter.print(entryPage.getString("pzSavedTenantID"));
            }
            aWriter.print("\n");
        }
        aWriter.print("\n");
        Map resultMap = new HashMap();
        resultMap.put("Total", resultCount);

        return resultMap;
    }

    // This uses the generic list API with a condition list instead of hand-written SQL, and unlike
    // the other two listings a database failure is rethrown as a PRRuntimeException.
    private int listACDependenciesInDatabase(ClipboardPage aEntryPage, String rulename) {
        synchronized (this) {
            if (!mCacheAssemblyInDatabase.get()) return 0;
        }

        if (rulename == null) {
            return 0;
        }

        aEntryPage.putString("pxObjClass", "Code-Pega-List");
        aEntryPage.putString("pyObjClass", "System-AppCentric-Cache-Dependency");
        aEntryPage.putString("pyMaxRecords", "0");
        aEntryPage.putString("pyListName", "pzSMAList");
        ClipboardProperty conditionListProperty = aEntryPage.getProperty("pyCondition");
        ClipboardPage nameConditionPage = ClipboardPageFactory.acquire();
        nameConditionPage.putString("pxObjClass", "Embed-WhenConditions");
        nameConditionPage.putString("pyConditionFieldName", "pzImplementationKey");
        nameConditionPage.putString("pyConditionOperation", "like");
        // The like condition uses the same %name% pattern as the other listings.
        nameConditionPage.putString("pyConditionValue1", "%" + rulename.toLowerCase() + "%");
        conditionListProperty.add(nameConditionPage);

        // Check the cache version
        nameConditionPage = ClipboardPageFactory.acquire();
        nameConditionPage.putString("pxObjClass", "Embed-WhenConditions");
        nameConditionPage.putString("pyConditionFieldName", "pzCacheConfigID");
        nameConditionPage.putString("pyConditionOperation", "=");
        // The version filter uses the assembler's config ID directly, so the incompatible-version
        // tag in the dump can only appear if the list returns rows that fail this condition.
        nameConditionPage.putString("pyConditionValue1", FUAEntryBaseImpl.getAssemblerCacheConfigID());
        conditionListProperty.add(nameConditionPage);

        try {
            int resultCount = getDatabase().list(aEntryPage, false);
            return resultCount;
        } catch(DatabaseException ex) {
            throw new PRRuntimeException("caught db exception while listing dependencies: " + ex.getMessage());
        }
    }

    @Override
    public Map dumpDependenciesFromDatabase(PrintWriter aWriter, String rulename) {
        ClipboardPage entriesPage = ClipboardPageFactory.acquire();
        int resultCount = listACDependenciesInDatabase(entriesPage, rulename);
        aWriter.print("System Cache Version: ");
        aWriter.print(FUAEntryBaseImpl.getAssemblerCacheConfigID());
        aWriter.print("\n\n");
        aWriter.print("System-AppCache-Cache-Dependency listing for rulename containing " + rulename + " (count: " + resultCount + ")\n");

        aWriter.print("Family Name, Cache Version, Assembled Class Name, Create Date, Owning Class, Requesting class, Unique Entry Key for Dependency, " +
            "Ruleset and Version, Explicit/Exclude, Create Operator\n");
        Iterator listIter = entriesPage.getProperty("pxResults").iterator();
        while(listIter.hasNext()) {
            ClipboardPage entryPage = ((ClipboardProperty) listIter.next()).getPageValue();
            String pzAppliesToClassName = entryPage.getString("pzAppliesToClassName");
            // The marker "+NA", in any case, is shown as an empty owning class.
            if (pzAppliesToClassName.compareToIgnoreCase("+NA") == 0) {
                pzAppliesToClassName = "";
            }
            String pzAssemblyTimeClass = entryPage.getString("pzAssemblyTimeClass");
            String pzDependencyKey = entryPage.getString("pzDependencyKey");
            String pzCacheConfigID = entryPage.getString("pzCacheConfigID");
            String pzImplementationKey = entryPage.getString("pzImplementationKey");
            String pxCreateDateTime = entryPage.getString("pxCreateDateTime");
            String pzDepRuleInsKey = entryPage.getString("pzDepRuleInsKey");
            String pzRuleSetName = entryPage.getString("pzRuleSetName");
            String pzRuleSetVersionMajor = entryPage.getString("pzRuleSetVersionMajor");
            String pzRuleSetVersionMinor = entryPage.getString("pzRuleSetVersionMinor");
            String pzRuleSetVersionPatch = entryPage.getString("pzRuleSetVersionPatch");
            String pzExplicitExcludeCombined = entryPage.getString("pzExplicitExcludeCombined");
            String pxCreateOperator = entryPage.getString("pxCreateOperator");
            if(!pzCacheConfigID.equals(FUAEntryBaseImpl.getAssemblerCacheConfigID())) {
                pzCacheConfigID += " (Cache version not compatible with this system; requires " + FUAEntryBaseImpl.getAssemblerCacheConfigID() + ")";
            }
            // Version parts are joined onto the ruleset name with one-digit parts zero-padded,
            // e.g. name "Base" with 7, 1, 15 becomes "Base:07-01-15". A part that is null, empty
            // or "-1" is left out, and a missing name empties the whole column.
            if (pzRuleSetName != null && pzRuleSetName.length() > 0) {
                if (pzRuleSetVersionMajor != null && pzRuleSetVersionMajor.length() > 0 && pzRuleSetVersionMajor.compareToIgnoreCase("-1") != 0) {
                    pzRuleSetName = pzRuleSetName.concat(":");
                    if (pzRuleSetVersionMajor.length() == 1) {
                        pzRuleSetName = pzRuleSetName.concat("0");
                    }
                    pzRuleSetName = pzRuleSetName.concat(pzRuleSetVersionMajor);
                }
                if (pzRuleSetVersionMinor != null && pzRuleSetVersionMinor.length() > 0 && pzRuleSetVersionMinor.compareToIgnoreCase("-1") != 0) {
                    pzRuleSetName = pzRuleSetName.concat("-");
                    if (pzRuleSetVersionMinor.length() == 1) {
                        pzRuleSetName = pzRuleSetName.concat("0");
                    }
                    pzRuleSetName = pzRuleSetName.concat(pzRuleSetVersionMinor);
                }
                if (pzRuleSetVersionPatch != null && pzRuleSetVersionPatch.length() > 0 && pzRuleSetVersionPatch.compareToIgnoreCase("-1") != 0) {
                    pzRuleSetName = pzRuleSetName.concat("-");
                    if (pzRuleSetVersionPatch.length() == 1) {
                        pzRuleSetName = pzRuleSetName.concat("0");
                    }
                    pzRuleSetName = pzRuleSetName.concat(pzRuleSetVersionPatch);
                }
            } else {
                pzRuleSetName = "";
            }

            aWriter.print(pzDependencyKey);
            aWriter.print(",");
            aWriter.print(pzCacheConfigID);
            aWriter.print(",");
            aWriter.print(pzImplementationKey);
            aWriter.print(",");
            aWriter.print(pxCreateDateTime);
            aWriter.print(",");
            aWriter.print(pzAppliesToClassName);
            aWriter.print(",");
            aWriter.print(pzAssemblyTimeClass);
            aWriter.print(",");
            aWriter.print(pzDepRuleInsKey);
            aWriter.print(",");
            aWriter.print(pzRuleSetName);
            aWriter.print(",");
            aWriter.print(pzExplicitExcludeCombined);
            aWriter.print(",");
            aWriter.print(pxCreateOperator);
            aWriter.print("\n");
        }
        aWriter.print("\n");

        Map resultMap = new HashMap();
        resultMap.put("Total", resultCount);
        return resultMap;
    }

    // The wrapped app-centric cache is drained first, and then the base cache; this cache's field
    // may be null.
    @Override
    public void drainAll() {
        if (mAppCentricAssemblyCache != null) {
            mAppCentricAssemblyCache.drainAll();
        }

        super.drainAll();
    }

    @Override
    public int entryCount() {
        // The count is the length of the entry array returned by getEntryList, taken at the moment
        // of the call.
        return getEntryList().length;
    }

    // A personal shortcut is invalidated only when check-in approvals are on and its owning app
    // hash contains "!Pers!"; a null owning app hash throws.
    private boolean shouldInvalidatePersonalShortcut(AppCentricEntry entry) {
        if (!checkinApprovalsEnabled) {
            return false;
        }
        String appHash = entry.getOwningAppHash();
        return appHash.contains("!Pers!");
    }
}
