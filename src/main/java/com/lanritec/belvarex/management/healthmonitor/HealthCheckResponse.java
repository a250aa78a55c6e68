/*
 * Result of one health check: status, check name, corrective action and message. The constructor
 * sets all four and nothing changes them afterwards.
 */
package com.lanritec.belvarex.management.healthmonitor;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Response object from the HealthCheck 
 */
public final class HealthCheckResponse {

	private static final String VERSION = ModuleVersion.register("$Id:$");
	
	public	enum	Status
	{
		SUCCESS,
		FAILURE
	}

	private	String	mCheckName;
	private	Status	mStatus;
	private String mCorrectiveAction;
	private String	mMessage;

	/**
	 * Constructor
	 */
	public	HealthCheckResponse(Status aStatus, String aCheckName, String aCorrectiveAction, String aMessage){
		this.mCheckName = aCheckName;
		this.mStatus	= aStatus;
		// A null corrective action or message becomes an empty string, so their getters never
		// return null. The check name and status are stored as given and may be null.
		this.mCorrectiveAction = (aCorrectiveAction != null) ? aCorrectiveAction : "";
		this.mMessage = (aMessage != null) ? aMessage : "";
	}

	/**
	 * Returns status - SUCCESS or FAILURE
	 */
	public	Status	getStatus(){
		return( mStatus );
	}

	/**
	 * Returns the HealthCheck name
	 */
	public	String	getTestType(){
		return( mCheckName );
	}

	/**
	 * Returns the message
	 */
	public String getMessage(){
		return( mMessage );
	}

	public	boolean isSuccess(){
		// Comparing from the constant side makes a null status yield false rather than throw.
		return (Status.SUCCESS.equals(mStatus));
	}

	/**
	 * Returns the corrective action message
	 */
	public String getCorrectiveAction(){
		return( mCorrectiveAction );
	}

	@Override
	public String toString()
	{
		StringBuilder sBuilder = new StringBuilder();
		// For a failure with no corrective action the output looks like HealthCheckResponse
		// [mCheckName=db, mStatus=FAILURE, mCorrectiveAction=, mMessage=timeout].
		sBuilder.append("HealthCheckResponse [mCheckName=");
		sBuilder.append(mCheckName);
		sBuilder.append(", mStatus=");
		sBuilder.append(mStatus);
		sBuilder.append(", mCorrectiveAction=");
		sBuilder.append(mCorrectiveAction);
		sBuilder.append(", mMessage=");
		sBuilder.append(mMessage);
		sBuilder.append("]");
		return sBuilder.toString();
	}
}
