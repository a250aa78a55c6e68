/*
 * Read-only snapshot of one managed database connection, the kind ConnectionManager.findConnection
 * returns, exposing its lease state, requestor IDs, usage times and history; extending raw
 * Comparable lets callers sort such snapshots.
 */
package com.lanritec.belvarex.data.external.access;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;

/**
 * A basic way to obtain connection information outside of the connection
 * manager.
 */
public interface ConnectionInformation extends Comparable
{
    public static final String VERSION = ModuleVersion.register("$Id: ConnectionInformation.java 69724 2013-09-24 19:19:02Z DevA $"); //$NON-NLS-1$

    public long getCreateDate();
    public boolean assignedToThread();
    public String getRequestorID();
    public String getLastRequestorID();
    public Long getID();
    public List getHistory();
    public long getLastUseDate();
    public String getUserName();
    /**
     * Counts distinct accesses to the connection, not executions of any one query.
     */
    public int getConnectionAccessCount();
}
