/*
 * Declares the agent operations and an enum that gives each operation a name and privilege
 * strings. The operations stop, start and restart agents from a list of AgentDetails, read agent
 * info and mode, trace agents, and fill clipboard data with node-type associations and agent and
 * ruleset names. Each of the twelve methods has an enum constant of the same name. The constants
 * manageAgents, agentDetailsRest and saveAgentNotificationSettings have no method of that name
 * here.
 */
package com.lanritec.belvarex.priv.management.api;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.AgentDetails;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.platform.pegamanagement.systemoperation.SystemOperation;

import java.util.List;
import java.util.Map;

public interface IAgentManagementAPI
{

    /** Just a simple copyright and version statement */
    public final static String COPYRIGHT        = "Copyright (c) 2016  Pegasystems Inc.";
    public final static String VERSION          = ModuleVersion.register("$Id: IAgentManagementAPI.java 0 2019-10-10 14:59:46Z - $");

    /**
     * stopAgents, restartAgents and startAgents each take the whole list in one call and return a
     * single boolean for it.
     */
    public boolean stopAgents(List<AgentDetails> agentDetailsList);

    public boolean restartAgents(List<AgentDetails> agentDetailsList);

    public boolean startAgents(List<AgentDetails> agentDetailsList);

    public String getAllAgentsInfoForNode(String nodeId);

    public String getAgentMode(AgentDetails agentInfo);

    /**
     * Both single-node trace methods may block and throw InterruptedException. traceAgentNow also
     * takes an enable flag, while traceAgentNextRun has none.
     */
    public String traceAgentNow(String agentName, String ruleset, String nodeID, boolean enableTrace) throws InterruptedException;

    public String traceAgentNextRun(String agentName, String ruleset, String nodeID) throws InterruptedException;

    /**
     * Takes no node id and returns a Map of strings rather than the single String of the per-node
     * variant.
     */
    public Map<String, String> traceAgentNextRunAcrossCluster(String agentName, String ruleset) throws InterruptedException;

    public void addNodeTypeAssociationsForAgents(PRThread prThread, ClipboardProperty clipboardProperty)
            throws DatabaseException;

    public ClipboardPage createDaqForNodeType(PRThread prThread, ClipboardPage clipboardPage, String nodeType);

    public ClipboardPage associateAgentToNodeType(PRThread prThread, String nodeType, String agentName, ClipboardPage daqClipboardPage);

    public void populateAgentAndRulesetNames(PRThread prThread, ClipboardProperty clipboardProperty)
            throws DatabaseException;

    /**
     * Each constant passes its privilege name, and optionally a cluster privilege name, to a
     * constructor. The one-argument form leaves getClusterPrivilegeName returning null, which
     * holds for nine of the fifteen constants. The constants refer to AGENTS_ADMIN_PRIVILEGE and
     * AGENTS_OBSEVRER_PRIVILEGE before those fields are declared. Java permits this because the
     * qualified names are compile-time constants whose values are inlined; if either were made
     * non-constant, the constants would receive null.
     */
    public static enum AgentMgmt implements SystemOperation
    {
        manageAgents(AgentMgmt.AGENTS_OBSEVRER_PRIVILEGE),
        stopAgents(AgentMgmt.AGENTS_ADMIN_PRIVILEGE, "pzClusterAdministrator"),
        startAgents(AgentMgmt.AGENTS_ADMIN_PRIVILEGE, "pzClusterAdministrator"),
        restartAgents(AgentMgmt.AGENTS_ADMIN_PRIVILEGE, "pzClusterAdministrator"),
        getAllAgentsInfoForNode(AgentMgmt.AGENTS_OBSEVRER_PRIVILEGE, "pzClusterObserver"),
        getAgentMode(AgentMgmt.AGENTS_OBSEVRER_PRIVILEGE),
        traceAgentNextRunAcrossCluster(AgentMgmt.AGENTS_ADMIN_PRIVILEGE, "pzClusterAdministrator"),
        traceAgentNow(AgentMgmt.AGENTS_ADMIN_PRIVILEGE),
        traceAgentNextRun(AgentMgmt.AGENTS_ADMIN_PRIVILEGE),
        addNodeTypeAssociationsForAgents(AgentMgmt.AGENTS_OBSEVRER_PRIVILEGE),
        createDaqForNodeType(AgentMgmt.AGENTS_ADMIN_PRIVILEGE),
        associateAgentToNodeType(AgentMgmt.AGENTS_ADMIN_PRIVILEGE),
        populateAgentAndRulesetNames(AgentMgmt.AGENTS_OBSEVRER_PRIVILEGE),
        agentDetailsRest(AgentMgmt.AGENTS_OBSEVRER_PRIVILEGE, "pzClusterObserver"),
        saveAgentNotificationSettings(AgentMgmt.AGENTS_ADMIN_PRIVILEGE);

        String mPrivilegeName;

        String mClusterPrivilegeName;

        public static final String AGENTS_ADMIN_PRIVILEGE = "pzAgentAdministrator";

        public static final String AGENTS_OBSEVRER_PRIVILEGE = "pzAgentObserver";

        private AgentMgmt(String privilegeName)
        {
            mPrivilegeName = privilegeName;
            mClusterPrivilegeName = null;
        }

        private AgentMgmt(String permission, String clusterPermission)
        {
            mPrivilegeName = permission;
            mClusterPrivilegeName = clusterPermission;
        }

        @Override
        public String getPrivilegeName()
        {
            return mPrivilegeName;
        }

        @Override
        public String getClusterPrivilegeName()
        {
            return mClusterPrivilegeName;
        }

    }

}
