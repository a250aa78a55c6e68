package com.lanritec.belvarex.monitor.internal.tracer;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.tracer.TracerUserWatchList;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An Implementation for TracerUserWatchList.
 * This list is managed as singleton class. Hence only 1 instance of this object will exist at runtime.
 */
public class TracerUserWatchRack implements TracerUserWatchList
{
	private static final String VERSION = ModuleVersion.register("$Id: TracerUserWatchRack.java 596 2009-10-05 15:57:42Z devuser $");
	private static final LogHelper oLog = new LogHelper( TracerUserWatchRack.class );

	// Singleton - make a thread safe set
	private static final Set users = ConcurrentHashMap.newKeySet();

	// This is a singleton class, create instance once and reuse it
	private static TracerUserWatchRack watchRack = new TracerUserWatchRack();

	private TracerUserWatchRack()
	{
	}

	/**
	 * This api returns the singleton instance.
	 *
	 * @return singleton instance of this object
	 */
	public static TracerUserWatchList getInstance()
	{
		return watchRack;
	}

	/**
	 * @param username name of the user.
	 */
	public void addUser( String username )
	{
		if( username != null )
		{
			users.add(username);
		}
		else
		{
			if( oLog.isDebugEnabled() )
			{
				oLog.debug("TracerUserWatchRack - username passed as null. Not adding to users list");
			}
		}
	}

	/**
	 * @param username name of the user to be removed.
	 * @return true if the user was present in the list and could be removed.
	 */
	public boolean removeUser( String username )
	{
		// A null name is ignored and reports false, since the concurrent set would reject null.
		return username == null ? false : users.remove(username);
	}

	/**
	 * @return Set containing all users currently watched by the tracer.
	 */
	public Set getUsers()
	{
		// Returns a copy so callers can iterate or change it without affecting the watched users.
		return new HashSet(users);
	}

	/**
	 * Remove all entries
	 */
	public void removeAllUsers()
	{
		users.clear();

	}
}
