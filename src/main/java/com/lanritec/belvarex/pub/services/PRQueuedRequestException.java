package com.lanritec.belvarex.pub.services;

/**
 * Application exception that carries the ID of the queue item belonging to a queued request.
 */
public class PRQueuedRequestException extends PRApplicationException
{
    private static final String VERSION = "$Id: PRQueuedRequestException.java 0 2024-03-15 20:51:47Z - $";
    
	static final long serialVersionUID = 1605070119251920000L;
    
    /**
     * The queue item ID supplied at construction is stored unchanged and may be null.
     */
    private String queueItemID;
	public PRQueuedRequestException( String aMessage, String aQueueItemID ) 
    {
        super(aMessage);
        queueItemID = aQueueItemID;
    }
    
    public String getQueueItemID()
    {
        return queueItemID;
    }
}
