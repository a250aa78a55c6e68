/*
 * Reads the history records written since a time across every concrete History- class and reduces
 * them to one record per instance. recordsSince queries each class for keys and creation times,
 * then opens each record. It keeps those that have a snapshot or are of action New and that the
 * filter accepts, ordered by creation time. firstChangesSince keeps each instance's earliest
 * record and lastChangesSince its latest; the rollbacks and the restore-point inventory use the
 * earliest.
 */
package com.lanritec.belvarex.deploy.internal.restorepoint;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.deploy.internal.util.PXResultsIterator;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.PRDateFormat;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

/**
 * The history records (instances of the History- classes) with a snapshot or of a new instance
 * (action New), written since a time: for each instance the first of them, whose snapshot
 * (pxRuleData) holds the instance as it stood before it was changed, or none when the change
 * created it; or the last of them, which tells what was done to it last.
 */
public final class HistoryRecords
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    static final String HISTORY_CLASS = "History-";

    private final Database mDB;

    public HistoryRecords(Database aDB)
    {
        mDB = aDB;
    }

    /** The first record of each instance since the time, among those the filter accepts (all when null), oldest first. */
    public List<ClipboardPage> firstChangesSince(Date aSince, Predicate<ClipboardPage> aFilter) throws DatabaseException
    {
        Map<String, ClipboardPage> first = new LinkedHashMap<String, ClipboardPage>();
        for (ClipboardPage record : recordsSince(aSince, aFilter).values())
            first.putIfAbsent(record.getString("pxHistoryForReference"), record);
        return new ArrayList<ClipboardPage>(first.values());
    }

    /** The records since the time, by creation time. */
    private TreeMap<String, ClipboardPage> recordsSince(Date aSince, Predicate<ClipboardPage> aFilter) throws DatabaseException
    {
        // Keyed by creation time plus record key: the time gives the order, and the key stops two
        // records with the same time from overwriting each other. The ordering is by text, so it
        // follows the string form of pxTimeCreated.
        TreeMap<String, ClipboardPage> byTime = new TreeMap<String, ClipboardPage>();
        for (String historyClass : historyClasses())
        {
            ClipboardPage query = ClipboardPageFactory.acquire();
            query.putString("pxObjClass", "Code-Pega-List");
            query.putString("pyMaxRecords", "0");
            query.putString("pyClassName", historyClass);
            query.getProperty("pySince").setValue(aSince);
            // Because of >=, a record written at exactly the given time counts as written since
            // it.
            mDB.executeRDB("SELECT pzInsKey AS \"pzInsKey\", pxTimeCreated AS \"pxTimeCreated\" FROM {Class:" + historyClass
                    + "} WHERE pxObjClass = {.pyClassName} AND pxTimeCreated >= {.pySince DATETIME}", query);
            PXResultsIterator results = new PXResultsIterator(query);
            while (results.hasNext())
            {
                ClipboardPage row = results.next();
                // Opened in full because the query returns only key and time, while the tests
                // below need the whole record. A record that opens as null is skipped.
                ClipboardPage record = mDB.open(row.getString("pzInsKey"), false);
                if (record != null && ("true".equalsIgnoreCase(record.getString("pyHasHistorySnapshot"))
                        || RestoreConstants.NEW_ACTION.equals(record.getString("pxRuleAction")))
                        && (aFilter == null || aFilter.test(record)))
                    byTime.put(record.getString("pxTimeCreated") + " " + row.getString("pzInsKey"), record);
            }
        }
        return byTime;
    }

    /** The last record of each instance since the time, among those the filter accepts (all when null), oldest first. */
    public List<ClipboardPage> lastChangesSince(Date aSince, Predicate<ClipboardPage> aFilter) throws DatabaseException
    {
        Map<String, ClipboardPage> last = new LinkedHashMap<String, ClipboardPage>();
        for (ClipboardPage record : recordsSince(aSince, aFilter).values())
        {
            // Removing before putting moves the instance to the end of the order. For records A1,
            // B1, A2 the result is [B1, A2], ordered by each instance's last change.
            last.remove(record.getString("pxHistoryForReference"));
            last.put(record.getString("pxHistoryForReference"), record);
        }
        return new ArrayList<ClipboardPage>(last.values());
    }

    private List<String> historyClasses()
    {
        List<String> classes = new ArrayList<String>();
        // Without a History- class definition the list is empty, and then no records are found at
        // all.
        ClassDefinition history = mDB.getClassDef(HISTORY_CLASS);
        if (history == null)
            return classes;
        Iterator descendants = history.getDescendantIter();
        while (descendants.hasNext())
        {
            ClassDefinition classDef = (ClassDefinition) descendants.next();
            // Only concrete classes are queried; abstract ones are skipped.
            if (classDef.isConcrete())
                classes.add(classDef.getName());
        }
        return classes;
    }
}
