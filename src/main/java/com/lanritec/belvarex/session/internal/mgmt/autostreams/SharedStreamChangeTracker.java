package com.lanritec.belvarex.session.internal.mgmt.autostreams;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.autostreams.ISharedStreamChangeTracker;
import com.lanritec.belvarex.session.external.mgmt.autostreams.IWatchElement;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Code to track changes to scalar properties both on requestor and in background threads
 * Scalar property changes on the page could be caused by a background tracker.
 */
public class SharedStreamChangeTracker implements ISharedStreamChangeTracker 
{

    private static final String VERSION = ModuleVersion.register("$Id: SharedStreamChangeTracker.java 122727 2015-02-02 08:47:22Z jdoe $");

    static final LogHelper oLog = new LogHelper(SharedStreamChangeTracker.class);
    
    private static final long serialVersionUID = 6529870466288215307L;
    private static final String gRESETMESSAGE = "WatchElement is being reset to deleted";
    private static final String gSETMESSAGE = "WatchElement is being added to portalThread %s for threadName %s associated with trackerId %s";
    
    private Map<IWatchElement,Object> mWatchedAddDelete  = new ConcurrentHashMap<IWatchElement,Object>();

	private RequestorWatchedScalars mRequestorWatchedScalars = new RequestorWatchedScalars();
    private Set<String> mRequestorWatchedPages = ConcurrentHashMap.newKeySet();

	/**
	 * This API takes the IWatchElement that need to be saved and additional fields and builds and
	 * tracks them in a tracking map.
	 */
	public void addTrackerToRequestorWatchedScalars(String aPortalName, IWatchElement aElement, String aThreadName, String aTrackerId) {
	    // Rejects null before the element's top page name is read and stored in
	    // mRequestorWatchedPages.
	    validateWatchElement(aElement);
        // Records the top page so resetWatchElementStateOfTopPage can skip the full scan for pages
        // that were never watched.
        mRequestorWatchedPages.add(aElement.getTopPageName());
		mRequestorWatchedScalars.addTrackerToRequestorWatchedScalars(aPortalName, aThreadName, aTrackerId, aElement);
		logWatchElementsMap(aTrackerId, "scalar", aElement, aPortalName);
	}

	void logWatchElementsMap(String aTrackerId, String aType, IWatchElement aElement, String aPortalName) {
		if(isDebugEnabled())
		{
			// System.identityHashCode tells apart distinct element instances that may print the
			// same reference.
			oLog.info("tracker " + aTrackerId + ", add to " + aType + " (" + System.identityHashCode(aElement) + "), " + aElement.getReferenceFull());
			
			Set<IWatchElement> setOfWatchElements = retrieveListOfUniqueRequestorWatchElements(aPortalName);
			if (setOfWatchElements == null) {
			    return;
			}
			for(IWatchElement element:setOfWatchElements)
			{
				oLog.info("Content " + aType + " requestor WatchElement (" + System.identityHashCode(element) + "), " + element.getReferenceFull());
			}
		}
	}
	
	boolean isDebugEnabled(){
	    return oLog.isDebugEnabled();
	}

    private void validateWatchElement(IWatchElement aElement) {

        if (null == aElement) {
            throw new IllegalArgumentException("WatchElement cannot be null");
        }
    }

	/**
	 * Returns properties that got added or deleted that require reconciliation between UI facing
	 * properties and existing properties on pages on threads.
	 */
	public Map getWatchedAddDelete() {
		// Returns the live concurrent map itself, so changes callers make to it are visible in
		// this tracker.
		return mWatchedAddDelete;
	}

    	/**
    	 * This API takes the IWatchElement that need to be saved and additional fields to build an identifying mechanism for deletion
    	 * Not removing a tracker will result in a dangling set of objects across threads
    	 * 
    	 */
    	public void removeRequestorWatchedScalars(String aPortalName, IWatchElement aElement, String aThreadName, String aTrackerId) {
    	    validateWatchElement(aElement);
    	    mRequestorWatchedScalars.removeRequestorWatchedScalars(aPortalName, aThreadName, aTrackerId, aElement);
    		logWatchElementsMap(aTrackerId, "scalar", aElement, aPortalName);
    	}

    	/**
    	 * This API removes all WatchElements that match the portal name, thread name and Tracker ID
    	 * 
    	 */
    	public void removeRequestorWatchedScalars(String aPortalName, String aThreadName, String aTrackerId) {
    	    mRequestorWatchedScalars.removeRequestorWatchedScalars(aPortalName, aThreadName, aTrackerId);
    	}
    	
    
	/**
	 * This API takes in a serialized portal thread name construct and retrieves the list of request thread watch elements.
	 */
	public Set<IWatchElement> retrieveListOfUniqueRequestorWatchElements(String aPortalName) {		
	    return mRequestorWatchedScalars.retrieveListOfUniqueRequestorWatchElements(aPortalName);
	}

	/**
	 * Returns the map of requestor watched scalars for the passed portal thread name
	 * 
	 */
	public Map<String, Map<String, Set<IWatchElement>>> getMapOfRequestorWatchedScalars(String aPortalThreadName) {
		return mRequestorWatchedScalars.getMapOfRequestorWatchedScalars(aPortalThreadName);
	}

	/**
	 * Aggregates and provides the details of the structured map with APIs to add & retrieve the data
	 * 
	 */
	class RequestorWatchedScalars implements Serializable {

		private static final long serialVersionUID = -8398143098143760381L;

		// Structure
		// portal name | requestor thread name | tracker ID | set of watch elements
		private Map<String,Map<String,Map<String,Set<IWatchElement>>>> mWatchedScalars = new ConcurrentHashMap<>();

		//APIs
		/**
		 * Retrieves map of requestor watchedscalars matching the portal name passed
		 * 
		 */
		Map<String,Map<String,Set<IWatchElement>>> getMapOfRequestorWatchedScalars(String aPortalName){
			return mWatchedScalars.get(aPortalName);
		}

		private List<IWatchElement> retrieveListOfRequestorWatchedScalarsByPageName(String aPageName){
		    return mWatchedScalars
		        .values()
		        .stream()
		        .flatMap(e-> e.values().stream())
		        .flatMap(e-> e.values().stream())
		        .flatMap(Set::stream)
		        .peek(this::logDebug)
		        .filter(e-> aPageName.equals(e.getTopPageName()))
		        .collect(Collectors.toList());
		}
		
        private void logDebug(IWatchElement aElement)
        {
            SharedStreamChangeTracker.this.logDebug(aElement);
        }
		
		/**
		 *  This API marks all watchElements within the mapOfRequestor structure that belong to a specific topPageName as deleted.
		 *  
		 */
		public void resetWatchElementState(String aPageName)
		{
            // Elements are flagged, not removed, so getDeletedRequestorWatchedScalars can still
            // find them under their tracker afterwards.
            retrieveListOfRequestorWatchedScalarsByPageName(aPageName).forEach(element-> {
                element.setIsDeleted();
                SharedStreamChangeTracker.this.logDebugWithMessage(element, ()->gRESETMESSAGE);
            });
		}
		
		/**
		 * Retrieves union set of all WatchElements across all requestor threads within the passed portal thread.
		 * 
         */
		Set<IWatchElement> retrieveListOfUniqueRequestorWatchElements(String aPortalName) {
			Map<String,Map<String,Set<IWatchElement>>> watchElementsMappedToThread = mWatchedScalars.get(aPortalName);
			if (null == watchElementsMappedToThread) {
			    // Returns null rather than an empty set when the portal is unknown;
			    // logWatchElementsMap checks for this.
			    return null;
			}
			// Set union is used because the same element may be registered under several threads
			// or trackers of one portal and should appear once.
			Set<IWatchElement> uniqueSetOfWatchElements = new HashSet<>();
			watchElementsMappedToThread.forEach((threadName, mappedToThreadName) -> {
				mappedToThreadName.forEach((trackerId, mappedToTrackerId) -> {
					mappedToTrackerId.forEach(watchElements -> uniqueSetOfWatchElements.add(watchElements));
				});
			});

			return uniqueSetOfWatchElements;
		}

		/**
		 * Adds passed parameters to the watch elements map.
		 * 
		 */
		void addTrackerToRequestorWatchedScalars(String aPortalName, String aThreadName, String aTrackerId, IWatchElement aWatchElement) {
			
		    // The outer map, the inner thread and tracker maps and the element sets are all
		    // concurrent, so adds to the same portal may run on several threads. Adding the same
		    // element twice under one tracker keeps a single entry.
		    mWatchedScalars
		        .computeIfAbsent(aPortalName, portalMapping -> new ConcurrentHashMap<>())
		        .computeIfAbsent(aThreadName, threadMapping -> new ConcurrentHashMap<>())
		        .computeIfAbsent(aTrackerId, trackerMapping -> ConcurrentHashMap.newKeySet())
		        .add(aWatchElement);
		    
		    // The message is built through a Supplier so String.format runs only when debug
		    // logging is enabled.
		    SharedStreamChangeTracker.this.logDebugWithMessage(aWatchElement, ()->String.format(gSETMESSAGE, aPortalName, aThreadName, aTrackerId));
		}

		/**
		 * Removes the passed IWatchElement matching portalname, threadname and trackerID
		 * 
		 */
		void removeRequestorWatchedScalars(String aPortalName, String aThreadName, String aTrackerId, IWatchElement aElement) {

			Map<String,Map<String,Set<IWatchElement>>> watchElementsMappedToThread = mWatchedScalars.get(aPortalName);
			if (null == watchElementsMappedToThread) {
			    return;
			}
			// Each level is pruned once it becomes empty, so a present portal never holds an empty
			// thread map and a present thread never holds an empty tracker map. Readers rely on
			// this to treat a null lookup as "nothing tracked".
			watchElementsMappedToThread.entrySet().removeIf(mappedToThread->{
				if(!mappedToThread.getKey().equals(aThreadName)){
				    return false;
				}
				mappedToThread.getValue().entrySet().removeIf(mappedToTrackerId->{
					if(!mappedToTrackerId.getKey().equals(aTrackerId)){
					    return false;
					}
					mappedToTrackerId.getValue().remove(aElement);
					return mappedToTrackerId.getValue().isEmpty();
				});
				return mappedToThread.getValue().isEmpty();
			});

			// Drops the portal key only after its last thread entry is gone, keeping the
			// no-empty-levels rule of the map.
			if(watchElementsMappedToThread.isEmpty()){
				mWatchedScalars.remove(aPortalName);
			}

		}

		/**
		 * Removes all IWatchElements matching portalthread, threadname and trackerID
		 * 
		 */
		void removeRequestorWatchedScalars(String aPortalName, String aThreadName, String aTrackerId) {
		
			Map<String,Map<String,Set<IWatchElement>>> watchElementsMappedToThread = mWatchedScalars.get(aPortalName);
			if (null == watchElementsMappedToThread) return;
			
			watchElementsMappedToThread.entrySet().removeIf(mappedWithThreadName->{
				if(!mappedWithThreadName.getKey().equals(aThreadName)){
				    return false;				    
				}
				// Removes the whole tracker set at once, whatever elements it holds, then prunes
				// the thread entry if that left it empty.
				mappedWithThreadName.getValue().entrySet().removeIf(mappedWithTrackerId->mappedWithTrackerId.getKey().equals(aTrackerId));			    
				return mappedWithThreadName.getValue().isEmpty();
			});
			
			if(watchElementsMappedToThread.isEmpty()){
				mWatchedScalars.remove(aPortalName);
			}
		}
	}
	
	@Override
	public void resetWatchElementStateOfTopPage(String aPageName)
	{
		//Performance Check : Return if blank or pageName not tracked.
		if(StringUtils.isBlank(aPageName) || !mRequestorWatchedPages.contains(aPageName)) {
			return;
		}
		// Marks every tracked element of this top page across all portals, threads and trackers,
		// then forgets the page so a repeated reset returns early until the page is added again.
		mRequestorWatchedScalars.resetWatchElementState(aPageName);
		mRequestorWatchedPages.remove(aPageName);
	}
	
	
	@Override
	public Set<IWatchElement> getDeletedRequestorWatchedScalars(String aPortalThreadName, String aThreadName, String aTrackerID){
		// Falls back to an empty immutable set when the portal, thread or tracker is unknown, so
		// callers never receive null here.
		Set<IWatchElement> resultSet = Collections.emptySet();		
		Map<String, Map<String,Set<IWatchElement>>> mapOfRequestorWatchedScalars = mRequestorWatchedScalars.getMapOfRequestorWatchedScalars(aPortalThreadName);
		if(mapOfRequestorWatchedScalars != null){
			Map<String, Set<IWatchElement>> mapGroupedByThreadName = mapOfRequestorWatchedScalars.get(aThreadName);
			if(mapGroupedByThreadName != null){
				Set<IWatchElement> setGroupedByTrackerID = mapGroupedByThreadName.get(aTrackerID);
				if(setGroupedByTrackerID != null){
				    resultSet = setGroupedByTrackerID
				        .stream()
				        .peek(this::logDebug)
				        .filter(e-> ! e.isWatchValid())
				        .collect(Collectors.toSet());				
				}
			}
		}
		return resultSet;
	}
	
    void logDebug(IWatchElement aElement)
    {
        logDebugWithMessage(aElement, ()->"");
    }
    void logDebugWithMessage(IWatchElement aElement, Supplier<String> aMessage)
    {
        if(isDebugEnabled())
        {
            // The message is logged at debug level, while logWatchElementsMap logs at info level
            // behind the same debug check.
            oLog.debug(aMessage.get()+
            "[WatchElementFor:" + aElement.getReferenceFull() + ",aTopPageName:" + aElement.getTopPageName() + ",isValid:" + aElement.isWatchValid() + "]");
        }
    }
    
}
