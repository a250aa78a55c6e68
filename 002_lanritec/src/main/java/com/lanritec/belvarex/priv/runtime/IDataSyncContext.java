package com.lanritec.belvarex.priv.runtime;

/**
 * Context of a data synchronization request.
 * 
 */
public interface IDataSyncContext {
	/** Constants: SERVER_DATASYNC_PROTOCOL_VERSION */
	Integer SERVER_DATASYNC_PROTOCOL_VERSION = 5;
	
	public IDataSyncRequest getRequest();
	
	public int getResponseStorageType();
	
	/**
	 * Subject (id).
	 * 
	 * @return
	 */
	public String getInstallationId();

	/**
	 * Unique synchronization checkpoint id, checked with checkpoint stored at server.
	 * 
	 * @return
	 */
	public String getSynchronizationId();

	/**
	 * Consecutive to synchronizationId.
	 * 
	 * @return
	 */
	public String getSynchronizationTimestamp();

	/**
	 * Response with sync actions only.
	 *  
	 * @return
	 */
	public boolean isActionsOnly();

	/**
	 * Should statistics be sent with the response.
	 * 
	 * @return
	 */
	public boolean isAfterBundle();

	/**
	 * Encoding of the response (gzip etc).
	 * 
	 * @return
	 */
	public String getContentEncoding();

	/**
	 * 	Browser hosting client.
	 */
	public String getNodeId();

	/**
	 * 	Client protocol version (after processing request could be different than server version: SERVER_DATASYNC_PROTOCOL_VERSION).
	 */
	public Integer getClientProtocolVersion();
}
