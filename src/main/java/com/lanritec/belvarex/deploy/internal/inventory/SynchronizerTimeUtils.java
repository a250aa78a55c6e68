/*
 * Classifies an archive instance's update time against its database copy's as same, newer or
 * older, within a one-second tolerance. getTimeStatusForInstances reads the database time from the
 * current result set row and leaves the comparison to compare.
 */
package com.lanritec.belvarex.deploy.internal.inventory;

import com.lanritec.belvarex.data.external.access.DatabaseResultSetAPI;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.Inventory;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

/**
 * Compares the times of an archive instance and of its database copy. Stored times keep whole
 * seconds on some databases, so two times less than a second apart count as the same; a missing
 * time counts as the epoch, so it is older than any real one.
 */
public final class SynchronizerTimeUtils
{
    private static final String VERSION = ModuleVersion.register("$Id: SynchronizerTimeUtils.java $");

    /** Two times closer than this, in milliseconds, are the same. */
    static final long TOLERANCE_MILLIS = 1000;

    /** How the archive instance's time stands against the database copy's. */
    public enum SynchronizedTimeStatus
    {
        /** The same time: nothing changed. */
        SAME,
        /** The archive instance is more recent than the database copy. */
        NEWER,
        /** The archive instance is older than the database copy. */
        OLDER
    }

    private SynchronizerTimeUtils()
    {
    }

    /**
     * @return 0 when the times are less than a second apart, else negative or positive as the
     *         first is earlier or later
     */
    public static int compare(long aFirst, long aSecond)
    {
        // For example, 5400 against 5000 differs by 400, which is under the tolerance, so the
        // result is 0; 6000 against 5000 differs by exactly 1000 and gives 1.
        long difference = aFirst - aSecond;
        if (Math.abs(difference) < TOLERANCE_MILLIS)
        {
            return 0;
        }
        return difference < 0 ? -1 : 1;
    }

    /**
     * Compares the archive instance's update time with the pxUpdateDateTime of the database row
     * the result set stands on.
     */
    public static SynchronizedTimeStatus getTimeStatusForInstances(DatabaseResultSetAPI aResultSet,
            Inventory.InventoryInstance aInfo)
    {
        Date databaseTime = null;
        try
        {
            // Timestamp extends Date, so it is kept as is; a null timestamp leaves the time null,
            // and it then counts as the epoch.
            Timestamp stamp = aResultSet.getTimestamp("pxUpdateDateTime");
            databaseTime = stamp;
        }
        catch (SQLException e)
        {
            // The column is selected only where it is exposed.
        }
        Date archiveTime = aInfo.getDateTime();
        // A missing time becomes 0: a real archive time against a missing database time is NEWER,
        // a missing archive time against a real database time is OLDER, and two missing times are
        // SAME.
        int status = compare(archiveTime == null ? 0 : archiveTime.getTime(),
                databaseTime == null ? 0 : databaseTime.getTime());
        if (status == 0)
        {
            return SynchronizedTimeStatus.SAME;
        }
        return status > 0 ? SynchronizedTimeStatus.NEWER : SynchronizedTimeStatus.OLDER;
    }
}
