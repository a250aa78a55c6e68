/*
 * Reconciles a ParInventory with the database by querying instances class by class and setting a
 * save mode on each inventory entry. Both public entry points reset a shared query counter, then
 * query rule classes once per RuleSet within that RuleSet's version range, then query writable
 * non-rule classes, and finally look up the overriding RuleSet of inserted rules that are not
 * rule-resolved. processResults matches each returned row to the inventory by key and compares
 * update times; rows unknown to the inventory are added only during a full synchronization. Every
 * path that touches queryCount starts from a static synchronized entry point, so the count belongs
 * to one run at a time.
 */
package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.util.PRDateTimeUtils;

import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;

public final class ParSynchronizer
{
    public static final String COPYRIGHT="Copyright (c) 2007  Example Systems Inc.";

    public static final String VERSION=ModuleVersion.register("$Id: ParSynchronizer.java,v 1.5.2.6 2007/05/23 18:19:02 jdoe Exp $");

    private static final LogHelper oLog=new LogHelper(ParSynchronizer.class);

    /*=====================================================*/
    private static int queryCount = 0;

    /*=====================================================*/
    public static synchronized ParInventory synchronizeInventory(
            ParInventory inventory,
            final TreeSet bypassClasses,
            final Properties tempSubs,
            final Database db)
            throws PRException
    {

        // Full synchronization: every RuleSet must have a version set, every class defined in the
        // database is queried as well as those in the inventory, and database rows missing from
        // the inventory are added to it.
        queryCount = 0;

        final TreeSet ruleSets = inventory.getRuleSets();
        final Iterator rsIter = ruleSets.iterator();

        while (rsIter.hasNext()) {
            final String ruleSet = (String) rsIter.next();
            oLog.infoForced("Synchronizing on: " + ruleSet);

            // First make sure the inventory has versions of the RuleSet
            final TreeSet versionsOfRuleSet = inventory.getVersionsOfRuleSet(ruleSet);
            // A full sync needs a version set for each RuleSet, so a null set aborts the whole
            // run; an empty set is allowed and only leaves the bounds unset.
            if (versionsOfRuleSet == null) {
                throw new PRException("Inventory does not contain RuleSet Versions for: " + ruleSet);
            }

            String min = null;
            String max = null;
            // TreeSet keeps strings in natural order, so first and last are the lowest and highest
            // versions as strings; for example {"01-01-03","01-01-10","01-02-01"} gives min
            // "01-01-03" and max "01-02-01".
            if (versionsOfRuleSet.size() != 0) {
                min = (String) versionsOfRuleSet.first();
                max = (String) versionsOfRuleSet.last();
            }

            // Adds every class name defined in the database, so rule rows of classes the inventory
            // never listed are also found; the class list is queried again for each RuleSet and
            // each query is counted.
            final TreeSet allClasses = inventory.getClasses();
            allClasses.addAll(getDBClassList(db));

            inventory = ParSynchronizer.synchronizeInventoryForRuleSet(
                    inventory,
                    allClasses,
                    bypassClasses,
                    true,
                    ruleSet,
                    min,
                    max,
                    db);
        }
        // Non-rule classes have no RuleSet, so they are handled once after all RuleSets rather
        // than inside the loop.
        inventory = ParSynchronizer.synchronizeInventoryForNonRules(
                inventory,
                inventory.getClasses(),
                bypassClasses,
                true,
                tempSubs,
                db);
        // Runs last because it depends on the insert flags and rule flags left on each entry by
        // the passes above.
        inventory = ParSynchronizer.checkForOverrides(inventory, db);
        oLog.infoForced("Total Queries: " + queryCount);
        return inventory;
    }

    /*=====================================================*/
    public static synchronized ParInventory markInventoryForConsumption(
            ParInventory inventory,
            final TreeSet bypassClasses,
            final Properties tempSubs,
            final Database db)
            throws PRException
    {

        // Delta mode: only the inventory's own classes are queried and rows absent from the
        // inventory are ignored, so the inventory only gains save modes, never new entries.
        queryCount = 0;

        // Uses the RuleSets the inventory contains rather than getRuleSets, and a missing version
        // set is tolerated here instead of being an error.
        final TreeSet ruleSets = inventory.getRuleSetsContained();
        final Iterator rsIter = ruleSets.iterator();

        while (rsIter.hasNext()) {
            final String ruleSet = (String) rsIter.next();
            oLog.infoForced("Synchronizing on: " + ruleSet);

            final TreeSet versionsOfRuleSet = inventory.getVersionsOfRuleSet(ruleSet);

            String min = null;
            String max = null;
            if (versionsOfRuleSet != null) {
                if (versionsOfRuleSet.size() != 0) {
                    min = (String) versionsOfRuleSet.first();
                    max = (String) versionsOfRuleSet.last();
                }
            }

            inventory = ParSynchronizer.synchronizeInventoryForRuleSet(
                    inventory,
                    inventory.getClasses(),
                    bypassClasses,
                    false,
                    ruleSet,
                    min,
                    max,
                    db);
        }
        inventory = ParSynchronizer.synchronizeInventoryForNonRules(
                inventory,
                inventory.getClasses(),
                bypassClasses,
                false,
                tempSubs,
                db);
        inventory = ParSynchronizer.checkForOverrides(inventory, db);
        oLog.infoForced("Total Queries: " + queryCount);
        return inventory;
    }

    /*=====================================================*/
    /* Queries the rule instances of the given RuleSet for each included class */

    private static synchronized ParInventory synchronizeInventoryForRuleSet(
            ParInventory inventory,
            final TreeSet includeClasses,
            final TreeSet bypassClasses,
            final boolean fullSync,
            final String ruleSetName,
            final String minVersion,
            final String maxVersion,
            final Database db)
            throws PRException
    {

        // A RuleSet name is required because every query below filters on pyRuleSet.
        if (ruleSetName == null) throw new PRException("RuleSetName must be specified");

        final String label = fullSync ? "Synchronizing on: " : "Applying delta for: ";
        oLog.infoForced(label + ruleSetName + " (" + minVersion + " to " + maxVersion + ")");

        final Iterator classIter = includeClasses.iterator();
        while (classIter.hasNext()) {

            final String aClassStr = (String) classIter.next();

            // A class name with no definition cannot be checked for rule or storage traits, so it
            // is skipped.
            final ClassDefinitionImpl aClassDefn = ClassDefinitionImpl.getClass(aClassStr);
            // Can't process an empty ClassDefn
            if (aClassDefn == null) {
                // The warning is logged only when the name is absent from the inventory's own
                // class set.
                if (!inventory.getClasses().contains(aClassStr)) {
                    oLog.warnForced("Instances of (" + aClassStr + ") found in archive that lack class definition in the database or archive");
                }
                continue;
            }

            // These are the only ones we care about
            if (!aClassDefn.isConcrete() || !aClassDefn.canWriteInstances() || !aClassDefn.isRule()) {
                // Only concrete, writable rule classes are queried here; the non-rule pass applies
                // the opposite isRule test, so a class is queried by at most one of the two
                // passes.
                continue;
            }

            // Query
            String sqlStatement = "SELECT pxObjClass AS \"pxObjClass\",pxUpdateDateTime AS \"pxUpdateDateTime\",pzInsKey AS \"pzInsKey\",pyRuleSet AS \"pyRuleSet\",pyRuleSetVersion AS \"pyRuleSetVersion\",pyRuleAvailable AS \"pyRuleAvailable\" FROM {Class: " +
                    aClassStr +
                    "} WHERE pxObjClass = '" +
                    escapeSql(aClassStr) +
                    "' AND pyRuleSet = '" +
                    escapeSql(ruleSetName) +
                    "'";

            // Version bounds apply only to rule-resolved classes and compare as strings; with min
            // "01-01-01" and max "01-01-05" the query gains pyRuleSetVersion >= '01-01-01' AND
            // pyRuleSetVersion <= '01-01-05', while a null bound adds nothing.
            if (aClassDefn.usesRuleResolution()) {
                if (minVersion != null) sqlStatement += " AND pyRuleSetVersion >= '" + escapeSql(minVersion) + "'";

                if (maxVersion != null) sqlStatement += " AND pyRuleSetVersion <= '" + escapeSql(maxVersion) + "'";
            }

            ClipboardPage resultsPage = ClipboardPageFactory.acquire();

            try {
                resultsPage.putString("pyMaxRecords", "0");

                // Fills resultsPage with a pxResults list of row pages, which processResults
                // reads.
                db.executeRDB(sqlStatement, resultsPage);

                queryCount++;

                // A null bypass set means no class is bypassed; rule keys are looked up with no
                // substitutions passed.
                inventory = processResults(inventory,
                        fullSync,
                        resultsPage,
                        bypassClasses == null ? false : bypassClasses.contains(aClassStr),
                        null);

                resultsPage = null;

            } finally {
                resultsPage = null;
            }
        }
        return inventory;
    }

    /*=====================================================*/
    /* Queries the instances of each writable, non-rule class in the inventory */

    private static synchronized ParInventory synchronizeInventoryForNonRules(
            ParInventory inventory,
            final TreeSet includeClasses,
            final TreeSet bypassClasses,
            final boolean fullSync,
            final Properties tempSubs,
            final Database db)
            throws PRException
    {

        final String label = fullSync ? "Synchronizing on: " : "Applying delta for: ";
        oLog.infoForced(label + "Non Rules");

        // Walks the inventory's class set, so only classes already in the inventory are considered
        // in this pass.
        final Iterator classIter = inventory.getClasses().iterator();
        while (classIter.hasNext()) {

            final String aClassStr = (String) classIter.next();

            final ClassDefinitionImpl aClassDefn = ClassDefinitionImpl.getClass(aClassStr);
            // Can't process an empty ClassDefn
            if (aClassDefn == null) {
                if (!inventory.getClasses().contains(aClassStr)) {
                    oLog.warnForced("Instances of (" + aClassStr + ") found in archive that lack class definition in the database or archive");
                }
                continue;
            }

            // These are the only ones we care about
            if (!aClassDefn.isConcrete() || !aClassDefn.canWriteInstances() || aClassDefn.isRule()) {
                // Only concrete, writable classes that are not rules are handled in this pass.
                continue;
            }

            // Don't process views
            final DatabaseImpl dbi = (DatabaseImpl) db;
            // db must be a DatabaseImpl for this cast; classes stored in a database view are
            // skipped with a warning.
            if (aClassDefn.getDBStorage(dbi).isView()) {
                oLog.warnForced("Class Definition is writable but belongs to a view for class: " + aClassStr);
                continue;
            }

            // History and index classes are not queried; the inventory is forced to update instead
            if (ClassDefinitionImpl.getClass("History-").isAncestorOf(aClassDefn)
                    || ClassDefinitionImpl.getClass("Index-").isAncestorOf(aClassDefn)) {
                // History and index classes are never queried; every inventory entry whose class
                // name equals this class exactly gets save mode 2.
                oLog.warnForced("Forcing Update for instances of: " + aClassDefn.getName());
                final Iterator hiIter = inventory.iterator();
                while (hiIter.hasNext()) {
                    final ParInventory.InstanceInfo hiInfo = (ParInventory.InstanceInfo) hiIter.next();
                    if (aClassStr.equals(hiInfo.getClassName())) {
                        hiInfo.setSaveMode(2);
                    }
                }
                continue;
            }

            // Query
            String sqlStatement = "SELECT pxObjClass AS \"pxObjClass\",pxUpdateDateTime AS \"pxUpdateDateTime\",pzInsKey AS \"pzInsKey\" FROM {Class: " +
                    aClassStr +
                    "} WHERE pxObjClass = '" +
                    escapeSql(aClassStr) +
                    "'";

            ClipboardPage resultsPage = ClipboardPageFactory.acquire();

            try {
                resultsPage.putString("pyMaxRecords", "0");

                db.executeRDB(sqlStatement, resultsPage);

                queryCount++;

                // Unlike the rule pass, non-rule keys are looked up with tempSubs applied.
                inventory = processResults(inventory,
                        fullSync,
                        resultsPage,
                        bypassClasses == null ? false : bypassClasses.contains(aClassStr),
                        tempSubs);

                resultsPage = null;

            } finally {
                resultsPage = null;
            }
        }
        return inventory;
    }

    /*=====================================================*/
    /* This method processes returned results */

    private static synchronized ParInventory processResults(
            ParInventory inventory,
            final boolean fullSync,
            final ClipboardPage pxResultsPage,
            final boolean bypassInstances,
            final Properties tempSubs)
            throws PRException
    {

        // A query that produced no pxResults leaves the inventory unchanged.
        final ClipboardProperty pxResultsProperty = pxResultsPage.getIfPresent("pxResults");
        if (pxResultsProperty == null) return inventory;

        final Iterator resultIter = pxResultsProperty.iterator();
        while (resultIter.hasNext()) {
            final ClipboardPage aResultPage = ((ClipboardProperty) resultIter.next()).getPageValue();

            // Rows without pzInsKey cannot be matched to the inventory, so they are logged and
            // skipped.
            final ClipboardProperty keyProp = aResultPage.getIfPresent("pzInsKey");

            if (keyProp == null) {
                oLog.warnForced("Invalid key found in database");
                continue;
            }

            final String aKey = keyProp.getStringValue();

            // Keys are matched after applying tempSubs, so a row may match an entry whose stored
            // key differs by those substitutions.
            if (inventory.contains(aKey, tempSubs)) {
                final ParInventory.InstanceInfo aInfo = (ParInventory.InstanceInfo) inventory.get(aKey, tempSubs);

                // contains and get must agree; a mismatch aborts the run.
                if (aInfo == null)
                {
                    throw new PRException("Inventory contained but not found for: " + aKey);
                }

                // Bypassed classes get save mode 4 and skip the timestamp comparison.
                if (bypassInstances) {
                    aInfo.setSaveMode(4);
                    continue;
                }

                Date datePropValue = null;

                final ClipboardProperty dateProp = aResultPage.getIfPresent("pxUpdateDateTime");
                // A missing, empty or unparsable update time becomes the epoch, which will differ
                // from any inventory time more than a second after it.
                if (dateProp != null && !dateProp.getStringValue().equals("")) {
                    final PRDateTimeUtils dtu = (PRDateTimeUtils) PRDateTimeUtils.getInstance();
                    datePropValue = dtu.getDate(dateProp.getStringValue());
                    if (datePropValue == null)
                    {
                        oLog.warnForced("pxUpdateDateTime is null in: " + aKey);
                        datePropValue = new Date(0);
                    }
                } else {
                    datePropValue = new Date(0);
                }

                // Times within one second count as equal: inventory 10:00:00.000 against database
                // 10:00:00.800 differs by 800 ms and gets mode 0, while 10:00:01.500 differs by
                // 1500 ms and gets mode 2.
                if (Math.abs(aInfo.getDateTime().getTime() - datePropValue.getTime()) > 1000) {
                    aInfo.setSaveMode(2);
                } else {
                    aInfo.setSaveMode(0);
                }
            } else if (fullSync) {
                // Rows found only in the database are added during a full sync, built from the row
                // page: bypassed classes get mode 4, rules mode 3 and other instances mode 4.
                final ParInventory.InstanceInfo deleteInfo = new ParInventory.InstanceInfo(aResultPage);
                if (bypassInstances) {
                    deleteInfo.setSaveMode(4);
                } else if (deleteInfo.isRule()) {
                    deleteInfo.setSaveMode(3);
                } else {
                    deleteInfo.setSaveMode(4);
                }
                inventory.put(deleteInfo);
            }
        }
        return inventory;
    }

    /*=====================================================*/
    /* Records the overriding RuleSet of inserted rules that are not rule-resolved */

    private static synchronized ParInventory checkForOverrides(
            ParInventory inventory,
            final Database db)
            throws DatabaseException
    {
        ClipboardPage orInstances = null;

        try {
            final Iterator invIter = inventory.iterator();
            while (invIter.hasNext()) {
                final ParInventory.InstanceInfo info = (ParInventory.InstanceInfo) invIter.next();

                // Only inserted rules that are not rule-resolved are checked, one query per
                // matching entry.
                if (info.isInsert() && info.isRule() && !info.isRuleResolved()) {
                    orInstances = ClipboardPageFactory.acquire();

                    try {
                        orInstances.putString("pyMaxRecords", "0");

                        // Reads the RuleSet currently stored in the database under this instance's
                        // key.
                        final String sqlStatement = "SELECT pyRuleSet AS \"pyRuleSet\" FROM {Class: " +
                                info.getClassName() +
                                "} WHERE pzInsKey = '" +
                                escapeSql(info.getKey()) +
                                "'";

                        // Counted before the query runs, so a query that throws is still included
                        // in the total.
                        queryCount++;
                        // Results are read only when executeRDB returns nonzero, and only the page
                        // at index 1 is used, so at most one override RuleSet is recorded per
                        // entry.
                        if (db.executeRDB(sqlStatement, orInstances) != 0) {
                            final ClipboardProperty pxResults = orInstances.getIfPresent("pxResults");
                            if (pxResults != null) {
                                final ClipboardPage aResultPage = pxResults.getPageValue(1);
                                final ClipboardProperty ruleSetProp = aResultPage.getIfPresent("pyRuleSet");
                                if (ruleSetProp != null) {
                                    info.setOverride(ruleSetProp.getStringValue());
                                    oLog.warnForced(info.getKey() + " is overridden in " + info.getOverrideRuleSet());
                                }
                            }
                        }
                    } finally {
                        // Each page is cleared after its query whether it succeeded or threw.
                        orInstances.clear();
                    }
                }
            }
        } finally {
            orInstances = null;
        }

        return inventory;
    }

    /*=====================================================*/

    private static TreeSet getDBClassList(final Database db) throws DatabaseException
    {
        // A TreeSet keeps the class names sorted and without duplicates.
        final TreeSet classList = new TreeSet();
        ClipboardPage rocInstances = null;

        try {
            rocInstances = ClipboardPageFactory.acquire();
            rocInstances.putString("pyMaxRecords", "0");
            // Lists the class names of all Rule-Obj-Class instances, that is, every class defined
            // in the database.
            final String sqlStatement = "SELECT pyClassName AS \"pyClassName\" FROM {Class: Rule-Obj-Class} WHERE pxObjClass = 'Rule-Obj-Class'";
            db.executeRDB(sqlStatement, rocInstances);

            queryCount++;

            final ClipboardProperty pxResults = rocInstances.getIfPresent("pxResults");
            if (pxResults == null) {
                // No pxResults yields an empty set, so the caller only adds nothing to its class
                // set.
                return classList;
            }

            final Iterator resultIter = pxResults.iterator();
            while (resultIter.hasNext()) {
                final ClipboardPage aResultPage = ((ClipboardProperty) resultIter.next()).getPageValue();
                final ClipboardProperty classNameProp = aResultPage.getIfPresent("pyClassName");
                // Rows lacking pyClassName are logged at info level and skipped.
                if (classNameProp == null) {
                    oLog.infoForced("Invalid key found in database");
                    continue;
                }
                final String pageClass = classNameProp.getStringValue();
                // Null or empty names are dropped so they never reach the class set.
                if (pageClass != null && pageClass.length() != 0) {
                    if (!classList.contains(pageClass)) {
                        classList.add(pageClass);
                    }
                }
            }
        } finally {
            rocInstances = null;
        }
        return classList;
    }

    /*=====================================================*/
    /* Doubles single quotes so a value can be placed inside an SQL string literal */

    private static String escapeSql(final String value)
    {
        // Doubling quotes keeps the value inside its literal: O'Brien becomes O''Brien; null
        // passes through as null.
        return value == null ? null : value.replace("'", "''");
    }

}
