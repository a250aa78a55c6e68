/*
 * Declares the database-facing operations a column scanner relies on: finding the version an
 * upgrade starts from, listing classes whose population jobs are already complete for a given
 * version, walking a class's descendant classes, checking a class's mapped table for an
 * unpopulated column, and scheduling population of failed columns.
 */
package com.lanritec.belvarex.deploy.internal.schema.scanner;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.ColumnPopulationException;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.Iterator;
import java.util.Optional;
import java.util.Set;

public interface ColumnScannerDataModel {
    /**
     * Holds the string ModuleVersion.register returns for the $Id$ keyword; the call runs once,
     * when the interface is initialized.
     */
    static final String VERSION = ModuleVersion.register("$Id$");

    Optional<String> getUpgradeFromVersion() throws PRException;

    Set<String> getClassesWithCompletedPopulationJobs(String upgradeVersion) throws PRException;

    Iterator<String> getDescendantIterator(String pxObjClass) throws BadClassDefinitionException;

    void scheduleColumnPopulation(String className, Set<String> failedColumns) throws ColumnPopulationException, DatabaseException;

    boolean doesMappedTableHaveUnpopulatedColumn(String className, String propertyName) throws DatabaseException;
}
