package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.List;

/**
 * A PRRequestProcessor is the main link between an executing agent and the
 * queue.
 * 
 */
public interface PRRequestProcessor {
	/**
	 * The VERSION constant is registered when the interface is initialized, so each implementing
	 * class sees this value unless it declares its own.
	 */
	@SuppressWarnings("hiding")
	static final String VERSION = ModuleVersion.register("$Id: PRRequestProcessor.java 31 2009-06-24 13:38:04Z quinnt $");

    /**
     * Processes the queue.
     * 
     * @param aParameterPageName
     *            will contain starting agent name
     * @param aPageReference
     *            the agent parameters
     * @return an agent completion status code
     * @throws PRException
     */
    public int processQueue(String aParameterPageName, StringMap aPageReference) throws PRException;

    /**
     * Queues a work request to be run by agents.
     * 
     * @param aOwnerId
     *            Id of owner, such as a workflow case number. this may be used
     *            to locate and delete all requests belonging to a particular
     *            owner.
     * @param aDataElement
     *            the data used by the starting agent.
     * @return the ID of the new agent request.
     */
    public String queueConnectRequest(String aOwnerId, String aConnectorName, ClipboardPage aDataElement,
            ParameterPage aParameterPage, List aChildAgents) throws PRException;

    /**
     * Queue a request to be dequeued
     * 
     * @param aRequestId
     *            the id of the request to be dequeued
     * @param aParameters
     *            the agent parameters
     */
    public void dequeueExecutionRequest(String aRequestId, StringMap aParameters) throws PRException;

    /**
     * Queue a request for a new service invocation.
     * 
     * @param aServiceId
     *            identifies the parameters to use for connecting to this
     *            service.
     * 
     */
    public void processServiceRequest(String aServiceId) throws PRException;

}
