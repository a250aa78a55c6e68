package com.lanritec.belvarex.session.external.mgmt.autostreams;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * Tracks watched scalars per requestor, keyed by portal, thread name and tracker id.
 */
public interface ISharedStreamChangeTracker extends Serializable
{
	public static final String VERSION = "$Id:$";

	public abstract void addTrackerToRequestorWatchedScalars(String aPortalName, IWatchElement watchElem,String aThreadName,String aTrackerId);
	public abstract void removeRequestorWatchedScalars(String aPortalName, IWatchElement watchElem,String aThreadName,String aTrackerId);
	public abstract void removeRequestorWatchedScalars(String aPortalName, String aThreadName,String aTrackerId);	
	public abstract Set<IWatchElement>  retrieveListOfUniqueRequestorWatchElements(String aPortalName);
	/**
	 * The result is nested as a map of maps of watch-element sets.
	 */
	public abstract Map<String, Map<String, Set<IWatchElement>>> getMapOfRequestorWatchedScalars(String aPortalThreadName);
	/**
	 * Returns the watch elements marked deleted for that portal thread, thread name and tracker.
	 */
	public abstract Set<IWatchElement> getDeletedRequestorWatchedScalars(String aPortalThreadName, String aThreadName,String aTrackerID);		
	public abstract void resetWatchElementStateOfTopPage(String aPageName);
	public abstract Map getWatchedAddDelete();
}
