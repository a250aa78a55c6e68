/*
 * Builds three in-memory indexes when constructed, one each for rules rows, expression rows and
 * change rows read from database result-set iterators, and afterwards serves per-class iterators
 * over them. The constructor drains all three iterators through populate. Rules and expression
 * rows are grouped by their pyClassName column and change rows by pxChangeClass. A lookup for a
 * class with no rows returns null rather than an empty iterator.
 */
package com.lanritec.platform.declarativecache;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.ResultSetIterator;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class DeclarativeRulesProviderImpl implements DeclarativeRulesProvider {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    //format = className, set of StringMap rows for that class
    Map<String, Set<StringMap>> declarativeRulesData = new HashMap<>();
    Map<String, Set<StringMap>> declareExpressionsRulesData = new HashMap<>();
    Map<String, Set<StringMap>> declareChangesData = new HashMap<>();

    @Override
    public Iterator<StringMap> getRulesDataIterator(String className) {
        Set<StringMap> rulesData = declarativeRulesData.get(className);
        // Null, not an empty iterator, signals that no row named this class, so callers must check
        // before iterating.
        return rulesData == null ? null : rulesData.iterator();
    }

    @Override
    public Iterator<StringMap> getExpressionsDataIterator(String className) {
        Set<StringMap> expressionsRulesData = declareExpressionsRulesData.get(className);
        return expressionsRulesData == null ? null : expressionsRulesData.iterator();
    }

    @Override
    public Iterator<StringMap> getDeclareChangesDataIterator(String className) {
        Set<StringMap> declareChangesDataForClass = declareChangesData.get(className);
        return declareChangesDataForClass == null ? null : declareChangesDataForClass.iterator();
    }

    DeclarativeRulesProviderImpl(ResultSetIterator rulesDataIterator, ResultSetIterator expressionsDataIterator, ResultSetIterator declareChangesDataIterator) {
        populateDeclarativeData(rulesDataIterator, expressionsDataIterator, declareChangesDataIterator);
    }

    private void populateDeclarativeData(ResultSetIterator rulesDataIterator, ResultSetIterator expressionsDataIterator, ResultSetIterator declareChangesDataIterator) {
        // Each call reads its iterator to the end, so all database reads happen inside the
        // constructor.
        populate(declarativeRulesData, rulesDataIterator, "pyClassName");
        populate(declareExpressionsRulesData, expressionsDataIterator, "pyClassName");
        populate(declareChangesData, declareChangesDataIterator, "pxChangeClass");
    }

    /**
     * Rows land in a HashSet per class, so a row equal to one already stored is kept once. For
     * example, rows A and B with class X and row C with class Y give {X:{A,B}, Y:{C}}. A
     * DatabaseException from next is rethrown as PRRuntimeError, which aborts construction.
     */
    private void populate(Map<String, Set<StringMap>> declarativeRulesData, ResultSetIterator dataIterator, String objectClass) {
        while (dataIterator.hasNext()) {
            try {
                StringMap data = dataIterator.next();
                String className = data.getString(objectClass);
                if (declarativeRulesData.containsKey(className)) {
                    declarativeRulesData.get(className).add(data);
                } else {
                    Set<StringMap> entries = new HashSet<>();
                    entries.add(data);
                    declarativeRulesData.put(className, entries);
                }
            } catch (DatabaseException e) {
                throw new PRRuntimeError("Failed to retrieve declarative data during start up", e);
            }
        }
    }

    @Override
    public Set<String> classesToLoadForStartUp() {
        // Only the rules and expression keys are merged, so a class that appears only in change
        // data is not returned; a class found in both maps appears once.
        HashSet<String> classesToPreload = new HashSet<>();
        classesToPreload.addAll(declarativeRulesData.keySet());
        classesToPreload.addAll(declareExpressionsRulesData.keySet());
        return classesToPreload;
    }
}
