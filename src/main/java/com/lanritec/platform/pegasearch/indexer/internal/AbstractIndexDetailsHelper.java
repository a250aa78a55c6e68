/*
 * Decides whether a class should be indexed by running a fixed sequence of class-definition checks
 * against the database. It stops at the first check that rejects the class and traces the reason.
 * Subclasses supply the base class through getBaseClassName and can narrow the set with skipType.
 * The other defaults index every instance and never update shared entries, and isDedicatedIndex
 * reports false unless a subclass sets the field.
 */
package com.lanritec.platform.pegasearch.indexer.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.platform.pegasearch.indexer.IndexEntry;

abstract class AbstractIndexDetailsHelper implements IndexDetailsHelper {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper("PegaSearch.Indexer.DataIndexer");

    protected boolean isDedicatedIndex;

    @Override
    public boolean skipThisClass(String className, PRThread thread) {
        Database db = thread.getDatabase();
        ClassDefinition classDef = db.getClassDef(className);
        //class name of "" or class name does not exist in DB
        if (null == classDef) {
            if (oLog.isTraceEnabled()) {
                oLog.trace("Class '%s' skipped for indexing: class map returns NULL - class does not exist (typo?) or class name empty", className);
            }
            return true;
        }
        //not concrete or excluded from full text indexing
        if (!classDef.isConcrete() || classDef.isExcludedFromFTIndex()) {
            if (oLog.isTraceEnabled()) {
                oLog.trace("Class '%s' skipped for indexing: is concrete = %b, is excluded from FTS = %b", className, classDef.isConcrete(), classDef.isExcludedFromFTIndex());
            }
            return true;
        }
        //federated class
        if (className.endsWith("-Federated") && "Pega-FCM".equalsIgnoreCase(classDef.getRuleSetName())) {
            if (oLog.isTraceEnabled()) {
                oLog.trace("Class '%s' skipped for indexing: name ends with '-Federated' or belongs to 'Pega-FCM' ruleset", className);
            }
            return true;
        }

        // The base class is looked up on every call; if it is missing, every class is skipped.
        ClassDefinition parentDef = db.getClassDef(getBaseClassName());
        if (null == parentDef) {
            if (oLog.isTraceEnabled()) {
                oLog.trace("Class '%s' skipped for indexing: class map returns NULL for parent base class: '%s'", className, getBaseClassName());
            }
            return true;
        }

        //not derived from the base class or skipped by type
        if (!parentDef.isAncestorOf(className) || skipType(className, thread)) {
            if (oLog.isTraceEnabled()) {
                oLog.trace("Class '%s' skipped for indexing: not ancestor of '%s' or explicitly skipped by the index details helper", className, getBaseClassName());
            }
            return true;
        }

        return false;
    }

    /**
     * Subclass hook for excluding more classes, reached only after all other checks pass; the
     * default never skips.
     */
    protected boolean skipType(String className, PRThread thread) {
        return false;
    }

    @Override
    public boolean skipInstance(ClipboardPage instancePage, PRThread thread) {
        return false;
    }

    @Override
    public boolean shouldUpdateSharedEntry(IndexEntry entry) {
        return false;
    }

    @Override
    public boolean isDedicatedIndex() {
        return isDedicatedIndex;
    }


}
