package com.lanritec.belvarex.session.internal.mgmt;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.internal.mgmt.base.NodeRequestorMgt;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Class to maintain the terminated Requestors information in a cache so that they can be retrieved later.
 *
 */
public class PRRequestorsTerminationCache
{
	private static final String VERSION = ModuleVersion.register("$Id:$");
	private static final LogHelper oLog = new LogHelper(PRRequestorsTerminationCache.class);
	
	/**
	 * The single instance is created lazily by getInstance under a class lock; the constructor
	 * refuses a second instance once it is set.
	 */
	private static volatile PRRequestorsTerminationCache prReqCache = null;
	/**
	 * Each terminated requestor is stored under two keys: "tenantID_requestorID" for the full
	 * info, and its message identifier for a clone made from that identifier.
	 */
	private Map<String, PRRequestorInfoForTermination> reqMap;
	
	// Creating the singleton instance
	private PRRequestorsTerminationCache() throws InstantiationException
	{
		if(prReqCache != null)
		{
			throw new InstantiationException("Instance already exists");
		}
		
		// Temp map that keeps the track of termination message identifier to store/fetch the termination message
		reqMap = Collections.synchronizedMap(new LinkedHashMap<String, PRRequestorInfoForTermination>()
		{
			private static final long serialVersionUID = -8110767926559244524L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<String, PRRequestorInfoForTermination> eldest)
			{
			  	boolean retval = false;
    			// Threshold is the content expiry threshold plus one hour, e.g. 600000 ms plus
    			// 3600000 ms gives 4200000 ms.
    			long passivationTime = NodeRequestorMgt.getContentExpiryThreshold() + 3600l * 1000l;
    			// Only the eldest entry in insertion order is checked, and only when a put
    			// happens; entries with a request life at or below the threshold are kept.
    			if(Long.compare(eldest.getValue().getRequestLife(), passivationTime) > 0)
    			{
    		      	// When the eldest entry is evicted, its message-identifier entry is also
    		      	// removed so the two keys do not drift apart.
    		      	remove(eldest.getValue().getMessageIdentifier());
    				retval = true;
    			}
      		    return retval;
    		 }
		});
	}
	
	public static PRRequestorsTerminationCache getInstance()
	{
		// Double-checked creation; the first check avoids taking the class lock once the instance
		// exists.
		if (prReqCache == null) 
		{
			 synchronized (PRRequestorsTerminationCache.class) 
			 {
				 if (prReqCache == null) 
				 {
					 try 
					 {
						 prReqCache = new PRRequestorsTerminationCache();
					 } 
					 catch (InstantiationException e) 
					 {
						 // On failure the error is logged and null may be returned, so callers can
						 // receive null.
						 oLog.error(e.getMessage(), e);
					 }
				 }
			 }
		}
		
		return prReqCache;
	}
	
	/**
	 * Add the terminated requestor information to the cache
	 * 
	 * @param reqInfo PRRequestorInfoForTermination
	 */
	public void addRequestor(PRRequestorInfoForTermination reqInfo)
	{
		final String reqID = getReqID(reqInfo.getPrRequestorID(), reqInfo.getTenantID());
		final String reqMsgId = reqInfo.getMessageIdentifier();
		PRRequestorInfoForTermination tempReqInfo = reqInfo.getCloneUsingMessageIdentifier();
		
		// Removing the old pair and adding the new pair under one lock keeps readers from seeing
		// only one of the two keys.
		synchronized(this)
		{
			// Remove the requestor information if one exists with the same ID
			removeRequestor(reqInfo.getPrRequestorID(), reqInfo.getTenantID());
			
			// adding the termination info for now
			reqMap.put(reqID, reqInfo);
			// The clone is stored under the message identifier, so getTerminationMessage can look
			// it up without knowing the requestor or tenant.
			reqMap.put(reqMsgId, tempReqInfo);
		}
	}

	/**
	 * Remove the terminated requestor information from the cache
	 * 
	 * @param requestorID requestor id
	 * @param tenantID tenant id of the requestor
	 */
	public void removeRequestor(final String requestorID, final String tenantID)
	{
		final String reqID = getReqID(requestorID, tenantID);
		
		synchronized(this)
		{
			// The message identifier is read from the stored entry before removal because the
			// caller passes only requestor and tenant.
			if(reqMap.containsKey(reqID))
			{
				String reqMsgId = reqMap.get(reqID).getMessageIdentifier();
				
				reqMap.remove(reqID);
				// Removing the message identifier as well
				reqMap.remove(reqMsgId);
			}
		}
	}
	
	/**
	 * Is the requestor exists in the cache
	 * 
	 * @param requestorID requestor id
	 * @param tenantID tenant id of the requestor
	 * @return true if exist, otherwise false
	 */
	public boolean isRequstorExists(final String requestorID, final String tenantID)
	{
		final String reqID = getReqID(requestorID, tenantID);
		
		boolean retval = false;
			
		// This check does not take the instance lock and relies only on the synchronized map.
		if(reqMap.containsKey(reqID))
		{
			retval = true;
		}			
		
		return retval;
	}
	
	/**
	 * gets the the terminated requstor info 
	 * @param requestorID requestorID	 
	 * @param tenantID tenantID
	 * @return A terminated Requstor Info, associated to the specified reqID.
	 */
	public PRRequestorInfoForTermination getRequestor(final String requestorID, final String tenantID)	
	{
		final String reqID = getReqID(requestorID, tenantID);
  
		PRRequestorInfoForTermination retval = null; 
		  
		synchronized(this)
		{
			if(reqMap.containsKey(reqID))
			{
				retval = reqMap.get(reqID);
			}
		}
    
		return retval; 
	}

	/**
	 * Gets the termination message stored for the given message identifier.
	 * 
	 * @param messageIdentifier termination message identifier
	 * @return the termination message, or an empty string if none is cached
	 */
	public String getTerminationMessage(final String messageIdentifier)
	{
		
		// An unknown identifier yields an empty string, not null.
		String terminationMessage = "";

		synchronized (this)
		{
			if (reqMap.containsKey(messageIdentifier))
                terminationMessage = reqMap.get(messageIdentifier).getTerminationMessage();
		}
		
		return terminationMessage;
	}
	

	/**
	* Remove the Termination Requestors Information stored for the given message identifier
	* @param messageIdentifier : termination message
	*/
	public void removeMessageIdentifier(String messageIdentifier)
	{
		synchronized(this)
		{
			 // Only the message-identifier key is removed; the matching "tenantID_requestorID"
			 // entry stays.
			 if(reqMap.containsKey(messageIdentifier))
			 {
			     reqMap.remove(messageIdentifier);
			 }
		}
	}
	
	public void clear()
	{
		// This clears the map without the instance lock, so it can interleave with addRequestor
		// between its two puts.
		reqMap.clear();
	}

	/**
	 * The iterator of a synchronized map is not synchronized; callers must lock the map while
	 * iterating.
	 */
	public Iterator<Map.Entry<String, PRRequestorInfoForTermination>> getIterator()
	{
		return reqMap.entrySet().iterator();
	}
	
	private String getReqID(final String requestorID, final String tenantID)
	{
		// A null tenant or requestor becomes the text "null" in the key, e.g. "null_ABC".
		return tenantID + "_" + requestorID; 
	}
}
