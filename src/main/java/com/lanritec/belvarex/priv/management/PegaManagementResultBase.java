package com.lanritec.belvarex.priv.management;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.io.Serializable;

/**
 * Base for management results with status, message and generic payload; NON_EMPTY leaves null and
 * empty fields out of the JSON.
 */
@SuppressWarnings("nls")
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class PegaManagementResultBase<T> implements Serializable
{
    private static final long serialVersionUID = 1L;
    
    public static final String COPYRIGHT = "Copyright (c) 2017  Pegasystems Inc.";
    public static final String VERSION = ModuleVersion.register("$Id: PegaManagementResultBase.java 0 2019-10-10 14:59:46Z - $");
    

    
    static final LogHelper oLog = new LogHelper(PegaManagementResultBase.class);

    /**
     * The message is JSON-escaped before it is inserted.
     */
    public static final String JSON_ERROR_STRING_FORMAT="{\"error\":\"%s\"}";

    private T t;
    /** State of the operation that generated this result
     * 
     */
    public enum Status implements Serializable
    {
         /**
          * Each status carries the HTTP code returned for it.
          */
         SUCCESS(200),
         FAIL(500),
         INVALIDINPUT(400),
         FORBIDDEN(403),
         PARTIAL(207),
         NOTMODIFIED(304),
    	 CREATED(201),
         NOTFOUND(404),
         GONE(410);
    	
    	int httpStatus;
    	
    	public int getHttpStatus()
    	{
    		return this.httpStatus;
    	}
    	Status(int httpStatus)
    	{
    		this.httpStatus=httpStatus;
    	}
    	/**
    	 * Returns the first status whose code matches, or null when none does.
    	 */
    	public static Status getStatus(int httpStatus)
    	{
    		for(Status status:values())
    		{
    			if(status.getHttpStatus()==httpStatus)
    			{
    				return status;
    			}
    		}
    		return null;
    	}
    }

    private Status status;
    
    /**
     * Message associated with the state of this result
     */
    private String errorMessage;

    public PegaManagementResultBase( )
    {
        super( );
    }

    
    
    public Status getStatus()
    {
        return this.status;
    }

    /**
     * Sets the state of the operation
     */
    public void setStatus( Status aState )
    {
        // Logged before assigning; setFailStatus and setSuccessStatus assign without logging.
        oLog.debug( "setStatus:%s", aState );
        this.status = aState;
    }

    /**
     * Gets a message associated with the state of this operation
     */
    public String getMessage()
    {
        return this.errorMessage;
    }

    /**
	 * Gets a message associated with the state of this operation and returns it in json i.e: {"error":"<message>"}
	 * @return the message in json, or null if there is no message
	 */
    public String getErrorMessageInJson() {
    	// With no message, this returns null instead of an error object.
    	if (this.errorMessage==null) {
    		return this.errorMessage;
    	}
    	String errorMessage=StringUtils.escapeIntoJSONString(this.errorMessage);
    	return String.format(JSON_ERROR_STRING_FORMAT, errorMessage);
    }
    
    /**
     * Sets a message associated with the state of this operation
     * This can be something like "success" or more usefully, a stack track
     * for an fail status
     */
    public void setMessage( String aMessage )
    {
        this.errorMessage = aMessage;
        oLog.debug( "setMesssage:%s", aMessage );
    }
    
    /**
     * Sets the message and FAIL together so they cannot disagree.
     */
    public void setFailStatus(String aMessage)
    {
    	this.errorMessage = aMessage;
        this.status = PegaManagementResultBase.Status.FAIL;
    }
    
    public void setSuccessStatus()
    {
    	this.status = PegaManagementResultBase.Status.SUCCESS;
    }
    
    public T getResult()
    {
    	return this.t;
    }
    
    public void setResult( T t )
    {
    	this.t = t;
    }
}
