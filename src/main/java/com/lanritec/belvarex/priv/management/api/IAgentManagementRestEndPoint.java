/*
 * Declares the agent endpoint operations. Stop, start and restart each take one AgentDetails and
 * return a PegaManagementResultBase of String, while the list and detail lookups return
 * PegaManagementStringResult.
 */
package com.lanritec.belvarex.priv.management.api;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.AgentDetails;
import com.lanritec.belvarex.priv.management.PegaManagementResultBase;
import com.lanritec.belvarex.priv.management.PegaManagementStringResult;

import java.util.Map;

public interface IAgentManagementRestEndPoint
{

    /** Just a simple copyright and version statement */
    public final static String COPYRIGHT  = "Copyright (c) 2018  Pegasystems Inc.";
    public final static String VERSION    = ModuleVersion.register("$Id: IAgentManagementRestEndPoint.java 0 2019-10-10 14:59:46Z - $");

    public PegaManagementResultBase<String> stopAgents(AgentDetails agentDetails);

    public PegaManagementResultBase<String> startAgents(AgentDetails agentDetails);

    public PegaManagementResultBase<String> restartAgents(AgentDetails agentDetails);

    public PegaManagementStringResult retrieveListOfAgents(String nodeId);

    /**
     * Overload of the node-only lookup that also takes a requestor and a map of query-string
     * parameters.
     */
    public PegaManagementStringResult retrieveListOfAgents(String nodeId, String requestor,
            Map<String, String> queryStringParams);

    public PegaManagementStringResult retrieveAgentDetail(AgentDetails agentDetails);

}
