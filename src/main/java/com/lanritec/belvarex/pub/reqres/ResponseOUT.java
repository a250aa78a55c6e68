package com.lanritec.belvarex.pub.reqres;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.EmptyUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The ResponseOUT class contains all common output fields for all Engine
 * responses
 * 
 * 
 * @see RequestIN
 */
public abstract class ResponseOUT implements Serializable
{
	/**
	 * The version tag
	 */
	public static final String VERSION = ModuleVersion.register("$Id: ResponseOUT.java 0 2019-10-10 14:59:55Z - $");

	private static final long serialVersionUID = 1L;
	
	/**
     * A map to store additional parameters
     */
	private final Map<String, Object> data = new ConcurrentHashMap<String, Object>();

	/**
	 * Null unless the handler chose to send the request back with the response.
	 */
	private RequestIN request;
	 // Holds all the information of error messages.
    private Map<String, ArrayList<String>> errorMap = new ConcurrentHashMap<String, ArrayList<String>>();
    
	private boolean success;
	private int rowsSkipped;
	protected int rowsError;
	protected int rowsUpdated;
    private double cpuTime;
    
    /**
     * Get a specific additional parameter
     * @param key
     */
    public final Object get(final String key)
    {
        return data.get(key);
    }

    /**
     * Set an additional parameter
     * @param key key to retrieve this additional parameter
     * @param value the value
     */
    public final void set(final String key, final Object value)
    {
        data.put(key, value);
    }
    /**
     * Remove an object from the map that was added
     * @param key
     */
    public final void remove(final String key)
    {
        data.remove(key);
    }
    
	/**
	 * The original request can be send back or omitted
	 * 
	 * @return null or the original request
	 */
	public final RequestIN getRequest()
	{
		return request;
	}

	/**
	 * Set the request
	 * 
	 * @param request
	 */
	public final void setRequest(final RequestIN request)
	{
		this.request = request;
	}

	/**
	 * Get the error Messages
	 * 
	 * @return ErrorMap
	 */
	public final Map<String, ArrayList<String>> getErrorMessages()
	{
		return errorMap;
	}
	
	/**
	 * returns List of message from the input key.
	 * @param key the key of the messages
	 * @return ErrorMessages
	 */
	public final ArrayList<String> getErrorList(final String key) {
	    // Returns the live list (or null for an unknown key); adding to it changes the response.
	    return errorMap.get(key);
	}
	
	/**
	 * Sets the ErrorHandler message
	 * @param key the key of the messages
	 * @param errorMessages list of Error messages.
	 */
	public final void setErrorMessages(final String key, final List<String> errorMessages)
	{
	    // For an existing key, new messages are appended only when both lists are non-null. For a
	    // new key, even an empty list creates an entry, but a null list creates nothing.
	    if (errorMap.containsKey(key)) {
	        List<String> errorsList = errorMap.get(key);
	        if (!(EmptyUtils.isNullOrEmpty(errorMessages)) && !(EmptyUtils.isNull(errorsList))) {
	            errorsList.addAll(errorMessages);
	        }
	    } else {
	        if (!(EmptyUtils.isNull(errorMessages))) {
	            ArrayList<String> errorsList = new ArrayList<String>();
	            // Copies into a fresh ArrayList so the caller's list is not stored and later
	            // changes to it are not seen here.
	            errorsList.addAll(errorMessages);
	            errorMap.put(key, errorsList);
	        }
	    }
	}
	/**
	 * Sets the ErrorHandler messages.
	 * @param errorMap
	 */
	public final void setErrorMessages(final Map<String, ArrayList<String>> errorMap) {
		// Replaces the whole map by reference; passing a non-concurrent map loses the thread-safe
		// behaviour of the default map.
		this.errorMap = errorMap;
	}
	
	/**
	 * Adds the ErrorHandler message.
	 * @param key
	 * @param message
	 */
	public void addErrorMessage(final String key, final String message)
	{
	    ArrayList<String> errorsList;
	    // containsKey followed by get or put is not atomic, so two threads adding the first
	    // message for one key can each create a list, and one list replaces the other.
	    if (errorMap.containsKey(key)) {
	        errorsList = errorMap.get(key);
	        errorsList.add(message);
	    } else {
	        errorsList = new ArrayList<String>();
	        errorsList.add(message);
	        errorMap.put(key, errorsList);
	    }
	    
	}

	/**
	 * Get total number of rows with error
	 * 
	 * @return total Rows Error
	 */
	public final int getRowsError()
	{
		return rowsError;
	}

	/**
	 * Set the number of total rows error
	 * 
	 * @param rowsError
	 */
	public void setRowsError(final int rowsError)
	{
		this.rowsError = rowsError;
	}
	
	/**
	 * Get the number of total rows skipped for indexing
	 * 
	 * @return Rows Skipped
	 */
	public final int getRowsSkipped()
	{
		return rowsSkipped;
	}
	
	/**
	 * Total number of rows skipped 
	 * 
	 * @param rowsSkipped
	 */
	public final void setRowsSkipped(final int rowsSkipped)
	{
		this.rowsSkipped = rowsSkipped;
	}
	
	/**
     * Get the number of total rows updated
     * 
     * @return Rows Updated
     */
    public final int getRowsUpdated()
    {
        return rowsUpdated;
    }
    
    /**
     * Set the number of total rows updated
     * 
     * @param rowsUpdated
     */
    public void setRowsUpdated(final int rowsUpdated)
    {
        this.rowsUpdated = rowsUpdated;
    }
	
	/**
	 * Get the total CPU time taken for the request in ms
	 * 
	 * @return CPU Time in ms
	 */
	public final double getCpuTime()
	{
		return cpuTime;
	}

	/**
	 * Total CPU time taken for the request in ms
	 * 
	 * @param cpuTime
	 */
	public final void setCpuTime(final double cpuTime)
	{
		this.cpuTime = cpuTime;
	}

	/**
	 * for the response it is set whether operation carried out was a success
	 * or not
	 * 
	 * @return true if the operation was sucessful
	 */
	public final boolean isSuccess()
	{
		return success;
	}

	/**
	 * Set the success or failure status for the response
	 * 
	 * @param success
	 *            true if the opreation was success.
	 */
	public final void setSuccess(final boolean success)
	{
		this.success = success;
	}

}
