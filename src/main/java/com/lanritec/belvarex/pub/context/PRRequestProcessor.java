package com.lanritec.belvarex.pub.context;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.List;

/**
 * Handles processing various types of requests.
 *
 */
public interface PRRequestProcessor
{
    /**
     * process aQueueType of items in a queue. aOptions contains the details on how you want to read the items.
     *
     * @param aQueueType  The type of the Queue you want to process
     * @param aOptions    Various options to be set
     *
     * @return processed count
     *
     * Examples :
     *
     *      1. If you want to process the queue "RequestBroker" do as follows
     *          PRRequestProcessor.processQueue("RequestBroker",null) ;
     *      2. If you want to process an event strategy queue to process only ones that belong to the WCS interface
     *          PRRequestProcessor.processQueue("EventStrategy","rules=Organization-WCS") ;
     *
     * @throws  PRException
     */
    public int processQueue(String aQueueType, StringMap aOptions) throws PRException;


    /**
     * Similar to queueExecutionRequest, but this method will do a connect.
     *
     * @param aID the request identifier
     * @param aClassName the class name of the request
     * @param aParameters the page of parameters for the connect
     * @param aCallersParameterPage the caller's parameter page
     * @param aConnectNamesVector the names of the connects
     * @return the string representation of the GUID
     *
     * @throws  PRException
     */
    public String queueConnectRequest(String aID,
                                      String aClassName,
                                      ClipboardPage aParameters,
                                      ParameterPage aCallersParameterPage,
                                      List aConnectNamesVector) throws PRException;


    /**
     * Dequeue any completed or stuck execution requests.
     *
     * @param aID requestor id
     * @param aOptions timeout for UNKNOWN state
     *
     * @throws  PRException
     */
    public void dequeueExecutionRequest(String aID,StringMap aOptions) throws PRException;


    /**
     * Process the service request that corresponds to the given Service Name
     *
     * @param aServiceName
     *
     * @throws  PRException
     */
    public void processServiceRequest(String aServiceName) throws PRException;


    /**
     * Held as a constant so it is present in the compiled class.
     */
    public static final String COPYRIGHT = "Copyright (c) 2007  Example Corp.";
    /**
     * Registered when the interface is initialised, recording this module's version.
     */
    public static final String VERSION   = ModuleVersion.register("$Id: PRRequestProcessor.java 0 2019-10-10 14:59:54Z - $");
}
