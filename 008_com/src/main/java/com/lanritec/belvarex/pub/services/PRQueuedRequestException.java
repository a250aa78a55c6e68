/*
 * A checked application exception that also records the identifier of a queue item, read back
 * through getQueueItemID.
 */
package com.lanritec.belvarex.pub.services;

public class PRQueuedRequestException extends PRApplicationException {

	private static final String VERSION = "$Id: PRQueuedRequestException.java 91647 2014-06-02 13:07:03Z devuser3 $";

	/**
	 * Serial version UID
	 */
	static final long serialVersionUID = 1605070119251920000L;
	
	/**
	 * Set only by the constructor; it is null when the caller passes null.
	 */
	private String queueItemID;
	
	public PRQueuedRequestException(String message, String aQueueItemID) {
		super(message);
		this.queueItemID = aQueueItemID;
	}

	/**
	 * @return the queueItemID
	 */
	public String getQueueItemID() {
		return queueItemID;
	}
}
