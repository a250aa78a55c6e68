package com.lanritec.belvarex.data.external.recents;

import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.TableInformation;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.List;

/**
 * Contract for building and maintaining a report's recent entries in the database. Every method
 * may throw DatabaseException.
 */
public interface RecentsUtils {

    /**
     * The version string.
     */
    final static String VERSION = ModuleVersion.register("$Id: RecentsUtils.java 91231 2014-05-29 08:26:33Z DevUser $");

    /**
     * Builds the query used to retrieve recents.
     *
     * @param thread the current thread
     * @throws DatabaseException
     */
    public String getRecentsQuery(IPRThread thread) throws DatabaseException;

    /**
     * Returns the column list of the given table.
     *
     * @param thread the current thread
     * @param ti the table information
     * @throws DatabaseException
     */
    public List getColumnList(IPRThread thread,TableInformation ti) throws DatabaseException;

    /**
     * Applies an update to an already stored recent for the given report, using the caller's open
     * connection and table information.
     */
    public void updateExistingRecent(ClipboardPage recentPage, IPRThread thread, String parmValue, String reportName, List dbavn, DatabaseConnection dbConn, TableInformation ti) throws DatabaseException;

    /**
     * Removes recents for the report beyond the given count.
     */
    public void deleteExtraRecents(IPRThread thread, String reportName, int recentCount) throws DatabaseException;
}
