/*
 * Loads access-info conclusions for one production level. loadConclusions first runs a lightweight
 * query that returns only the pxInsName of matching rows and strips each one down to its key. It
 * then drops keys whose class belongs to a rule set that isTypePega rejects. The remaining keys
 * are loaded in batches through the inherited name-list loader. The production level comes from
 * the constructor, or from the database when the constructor was given -1.
 */
package com.lanritec.belvarex.exec.internal.basic.dictionary;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.BasicListSpecification;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.ListCondition;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.exec.external.basic.RuleSetSpecificationCache;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.monitor.external.pal.PALCount;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.database.ResultIteratorResultPackager;
import com.lanritec.belvarex.priv.database.ResultPageIterator;
import com.lanritec.belvarex.priv.dictionary.Conclusion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

public class AccessInfoConclusionsLoader extends AbstractConclusionsLoader {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    static final LogHelper oLog = new LogHelper(AccessInfoConclusionsLoader.class);
    /**
     * -1 means the level is looked up from the fallback database on each load; any other value is
     * used as given.
     */
    private final int pyProductionLevel;

    public AccessInfoConclusionsLoader(Supplier<EngineDatabase> databaseSupplier, int pyProductionLevel) {
        super(databaseSupplier, oLog);
        this.pyProductionLevel = pyProductionLevel;
    }

    public List<Conclusion> loadConclusions(@Nullable IPRThread aThread) {
        int productionLevel = pyProductionLevel;
        if (productionLevel == -1) {
            productionLevel = PREngineProvider.getData().getProductionLevel(getDatabaseFromSupplier(), null);
        }
        // The filter %level:% selects keys that contain the level followed by a colon; for level 5
        // the listing pattern becomes TYPE!%5:%!version.
        List<String> conclusionNamesToLoad = listConclusionsWithFilter(aThread, StringUtils.concat(0, "%", Integer.valueOf(productionLevel), ":%"));
        RuleSetSpecificationCache rssCache = PREngineProvider.getExec().getRuleSetSpecificationCache();
        Iterator<String> iterator = conclusionNamesToLoad.iterator();
        // The class map must be initialized before the getDef lookups below.
        waitForClassMapToGetInitialized();
        ClassMap classMap = PREngineProvider.getData().getClassMap();

        Database db = aThread != null ? aThread.getDatabase() : getDatabaseFromSupplier();

        while (iterator.hasNext()) {
            String conclusionKey = iterator.next();
            // The class name is the text before the first space of the key; a key without a space
            // is used whole.
            String className = conclusionKey.split(" ", 2)[0];
            try {
                ClassDefinition def = classMap.getDef(className);
                String ruleSet = def.getRuleSetName();
                try {
                    RuleSetSpecification rss = rssCache.getInstance(db, ruleSet, null, false);
                    // A key is dropped only when its rule set resolves and is not of that type. A
                    // bad rule set or class definition is logged at debug level, and the key stays
                    // in the list and is still loaded.
                    if (!rss.isTypePega()) {
                        iterator.remove();
                    }
                } catch (BadRulesetException e) {
                    if (oLog.isDebugEnabled()) {
                        oLog.debug("Skipping load of conclusion " + conclusionKey + " due to bad rule set name " + ruleSet, e);
                    }
                }
            } catch (BadClassDefinitionException e) {
                if (oLog.isDebugEnabled()) {
                    oLog.debug("Skipping load of conclusion " + conclusionKey + " due to bad class definition " + className, e);
                }

            }
        }
        // The name-list loader upper-cases these keys and restricts its query to the default
        // shared tenant, unlike the listing query.
        return batchLoadConclusionsWithNameList(aThread, getTypeID(), conclusionNamesToLoad);
    }

    @Override
    public int getTypeID() {
        return AccessInfoConclusion.sTypeID;
    }

    /**
     * Returns the stripped keys of matching rows as a LinkedList, whose iterator supports the
     * removals in loadConclusions. On a DatabaseException the error is logged, the thread's step
     * status is backed out when a thread is given, and an empty list is returned, so nothing is
     * loaded.
     */
    private List<String> listConclusionsWithFilter(@Nullable PRThread aThread, String aNameFilter) {
        String typeName = "";
        ResultIteratorResultPackager rirpResultsPrep = null;
        try {
            aNameFilter = aNameFilter.toUpperCase();
            typeName = ConclusionsRegistry.getConclusionTypeByID(getTypeID());
            Database db = aThread != null ? aThread.getDatabase() : getDatabaseFromSupplier();

            BasicListSpecification blsChanges = getBasicListSpecification(aThread, aNameFilter, typeName, db);

            rirpResultsPrep = blsChanges.getResultIteratorPackager();

            ((PegaDatabase)db).list(blsChanges, rirpResultsPrep);

            return getConclusionNamesToLoad(rirpResultsPrep);

        } catch (DatabaseException ex) {
            oLog.error("Unable to read Conclusions for type " + typeName + " and key filter " + aNameFilter, ex);
            if (aThread != null)
                aThread.getStepStatus().backoutWorst();
        }
        finally{
            try {
                if(rirpResultsPrep != null){
                    rirpResultsPrep.close();
                }
            } catch (DatabaseException e) {
                if (oLog.isDebugEnabled()) {
                    oLog.debug("Error while closing list", e);
                }
            }
        }
        return Collections.emptyList();
    }

    /**
     * Builds a lightweight listing of pxInsName only, for rows matching TYPE!filter!version. The
     * automatic tenant qualifier is always off. In a multi-tenant environment a pzTenantID
     * equality on the caller's tenant hash is added, and a null thread means the default shared
     * tenant.
     */
    private BasicListSpecification getBasicListSpecification(@Nullable PRThread aThread, String aNameFilter, String typeName, Database db) throws BadClassDefinitionException{
        BasicListSpecification blsChanges = PREngineProvider.getData().ctorBasicListSpecification(
                "System-CachedConclusion", null, false, false,
                new PALCount[3], new PALCount[3], db);
        String version = ConclusionsRegistry.getConclusionVersionByID(getTypeID());
        if (oLog.isDebugEnabled()) {
            oLog.debug("looking for conclusions with pxInsName like " + typeName + "!" + aNameFilter + "!" + version);
        }
        blsChanges.setIsLightweightList(true);
        blsChanges.setListEntireClassGroup(false);
        // Fetch only required columns
        blsChanges.setOutputProperties(new String[]{"pxInsName"});
        blsChanges.addCondition("pxInsName", ListCondition.Operator.LIKE, StringUtils.concat(1, typeName , "!" , aNameFilter ,  "!" , version));
        // the tenant condition, if any, is added explicitly below
        blsChanges.disableTenantQualifier();
        if(PREngineProvider.getData().isMultiTenantEnvironment()) {
            TenantIdentifier tenantIdentifier = getTenantIdentifier(aThread);
            blsChanges.addCondition("pzTenantID", ListCondition.Operator.EQUALS, tenantIdentifier.getTenantHash());
        }
        return blsChanges;
    }

    /**
     * Keeps the text between the first and last '!' of each pxInsName; for TYPE!CLASS-A KEY!01
     * that is CLASS-A KEY, and any '!' inside the key is kept. Names with fewer than two '!' are
     * logged as errors and skipped.
     */
    private List<String> getConclusionNamesToLoad(ResultIteratorResultPackager rirpResultsPrep) throws DatabaseException {
        List<String> conclusionNamesToLoad = new LinkedList<String>();

        ResultPageIterator rpiResults = rirpResultsPrep.getResultIter();
        while (rpiResults.hasNext()) {
            StringMap cpDefinition = (StringMap) rpiResults.next();

            String insName = cpDefinition.getString("pxInsName");
            if (oLog.isDebugEnabled())
                oLog.debug("parsing matching conclusion " + "pxInsName" + " " + insName);

            // conclusion pxInsName will have format: CONCLUSIONTYPE!CONCLUSIONKEY!VERSION
            int firstBang = insName.indexOf('!');
            int lastBang = insName.lastIndexOf('!');
            if (firstBang >= 0 && lastBang >= 0 && firstBang != lastBang) {
                String conclusionNameWithTenantHash = insName.substring(firstBang + 1, lastBang);
                conclusionNamesToLoad.add(conclusionNameWithTenantHash);
            } else {
                oLog.error("encountered bad conclusion " + "pxInsName" + " " + insName);
            }
        }
        return conclusionNamesToLoad;
    }
}
