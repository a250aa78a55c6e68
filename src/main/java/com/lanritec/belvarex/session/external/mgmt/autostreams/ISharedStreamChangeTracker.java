package com.lanritec.belvarex.session.external.mgmt.autostreams;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * Tracks watched scalars per requestor, keyed by method and class id.
 */
public interface ISharedStreamChangeTracker extends Serializable
{
	public static final String VERSION = "$Id:$";

	public abstract void addTrackerToRequestorWatchedScalars(String requestor, IWatchElement watchElem,String method,String strClassId);
	public abstract void removeRequestorWatchedScalars(String requestor, IWatchElement watchElem,String method,String strClassId);
	public abstract void removeRequestorWatchedScalars(String requestor, String method,String strClassId);	
	public abstract Set<IWatchElement>  retrieveListOfUniqueRequestorWatchElements(String requestor);
	/**
	 * The result is nested as a map of maps of watch-element sets.
	 */
	public abstract Map<String, Map<String, Set<IWatchElement>>> getMapOfRequestorWatchedScalars(String requestor);
	/**
	 * Returns the watch elements marked deleted for that requestor, method and class.
	 */
	public abstract Set<IWatchElement> getDeletedRequestorWatchedScalars(String requestor, String method,String strClassId);		
	public abstract void resetWatchElementStateOfTopPage(String methodName);
	public abstract Map getWatchedAddDelete();
}
