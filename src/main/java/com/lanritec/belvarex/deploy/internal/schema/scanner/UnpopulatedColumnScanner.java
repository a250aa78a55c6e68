/*
 * Runs one scan for the class and property given at construction, using only the
 * ColumnScannerDataModel for both data and scheduling. The scan first gathers the classes whose
 * jobs completed, then lists the class and its descendants, and checks each one in that order. It
 * schedules at most once per class.
 */
package com.lanritec.belvarex.deploy.internal.schema.scanner;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Scans a class and its descendants for a property whose column (added by an upgrade) is not yet
 * populated in the class's table, and schedules the column population of each such class; classes
 * whose population job already completed are left out.
 */
public class UnpopulatedColumnScanner
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(UnpopulatedColumnScanner.class);

    private final ColumnScannerDataModel mModel;
    private final String mClassName;
    private final String mPropertyName;

    public UnpopulatedColumnScanner(ColumnScannerDataModel aModel, String aClassName, String aPropertyName)
    {
        mModel = aModel;
        mClassName = aClassName;
        mPropertyName = aPropertyName;
    }

    /** @return the classes whose population was scheduled */
    public List<String> scan() throws PRException
    {
        Optional<String> upgradeFrom = mModel.getUpgradeFromVersion();
        // Without an upgrade-from version, no job is treated as completed, so every class with an
        // unpopulated column gets scheduled.
        Set<String> completed = upgradeFrom.isPresent() ? mModel.getClassesWithCompletedPopulationJobs(upgradeFrom.get())
                : Collections.<String>emptySet();
        List<String> classes = new ArrayList<String>();
        // The root class is checked before its descendants, so it also comes first in the returned
        // list.
        classes.add(mClassName);
        Iterator<String> descendants = mModel.getDescendantIterator(mClassName);
        while (descendants.hasNext())
            classes.add(descendants.next());
        List<String> scheduled = new ArrayList<String>();
        for (String className : classes)
        {
            // The completed check runs first, which skips the change-log lookup for classes
            // already done.
            if (completed.contains(className) || !mModel.doesMappedTableHaveUnpopulatedColumn(className, mPropertyName))
                continue;
            // Each class is scheduled separately with the single property. A root and two
            // descendants with pending columns give three schedules and a count of 3 in the log.
            mModel.scheduleColumnPopulation(className, Collections.singleton(mPropertyName));
            scheduled.add(className);
        }
        oLog.infoForced("Scheduled the population of " + mPropertyName + " for " + scheduled.size() + " classes of " + mClassName);
        return scheduled;
    }
}
