package com.lanritec.belvarex.session.external.async.agent;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRQueueManager;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Map;

public interface IQueueManager extends PRQueueManager
{
	public static final String	VERSION	= ModuleVersion.register("$Id: IQueueManager.java 168587 2015-12-21 15:00:58Z AlexMorgan $");
	
	@Override
	public String enqueue(ClipboardPage message, boolean create) throws DatabaseException;
	
	/**
	 * Overload of enqueue that also takes useRequestorPool; the two-argument form is the
	 * PRQueueManager contract and leaves that choice to the implementation.
	 */
	public String enqueue(ClipboardPage message, boolean create,boolean useRequestorPool) throws DatabaseException;
	
	/**
	 * Same parameters as the three-argument enqueue, kept as a separate entry point so callers can
	 * pick the lightweight path explicitly.
	 */
	public String enqueueLightWeight(ClipboardPage message, boolean create,boolean useRequestorPool) throws DatabaseException;

	@Override
	public ClipboardPage dequeue(String name, StringMap options);
	
	/**
	 * Extends the PRQueueManager dequeue with useRequestorPool and mayNotWaitForDB; the
	 * two-argument form leaves both to the implementation.
	 */
	public ClipboardPage dequeue(String name, StringMap options, boolean useRequestorPool, boolean mayNotWaitForDB);
	
	/**
	 * Lightweight counterpart of the four-argument dequeue, with the same parameters.
	 */
	public ClipboardPage dequeueLightWeight(String name, StringMap options, boolean useRequestorPool, boolean mayNotWaitForDB);

	/**
	 * Retrieves a summary of the task queue as a Map.
	 * 
	 * @throws DatabaseException
	 */
	public Map getQueueSummary() throws DatabaseException;

	/**
	 * Returns an item from the queue in the given status
	 * 
	 * @param	item	Status of the requested item
	 * @return	Page for the queue item
	 * @throws DatabaseException
	 */
	public ClipboardPage getByStatus(String item) throws DatabaseException;
	
	/**
	 * Releases queue item locked by this requestor. 
	 * @throws DatabaseException 
	 */
	public void abandonLock() throws DatabaseException;

}
