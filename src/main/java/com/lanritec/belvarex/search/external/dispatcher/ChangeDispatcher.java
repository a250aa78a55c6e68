/*
 * Contract for handing a local DispatchedChange to its destination, which may fail with a
 * DatabaseException.
 */
package com.lanritec.belvarex.search.external.dispatcher;

import com.lanritec.belvarex.pub.database.DatabaseException;

public interface ChangeDispatcher
{

	public static final String VERSION = "$Id:$";

	void dispatchChange(DispatchedChange dispatchedChange)
	    throws DatabaseException;

    /**
     * By default no change is passed on to remote nodes.
     */
    default boolean shouldNotifyRemote(DispatchedChange dispatchedChange)
    {
        return false;
    }
}
