/*
 * Single way to create a HistoryPointCollector, whose constructor is package-private, from a data
 * model and a migration point.
 */
package com.lanritec.belvarex.deploy.internal.restorepoint;

import com.lanritec.belvarex.deploy.internal.util.MigrationCollectorDataModelImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.restorepoint.MigrationPoint;

/** Makes the collectors of the changes since a history point. */
public final class HistoryPointCollectorFactory
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private HistoryPointCollectorFactory()
    {
    }

    /**
     * Returns a new collector on each call; nothing is cached or shared between them.
     */
    public static HistoryPointCollector getMigrationPointCollector(MigrationCollectorDataModelImpl aModel, MigrationPoint aPoint)
    {
        return new HistoryPointCollector(aModel, aPoint);
    }
}
