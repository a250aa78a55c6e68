package com.lanritec.belvarex.session.internal.async;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.AgentUtils;
import com.lanritec.belvarex.pub.context.IAgentInfo;
import com.lanritec.belvarex.pub.context.IAgentsInfoInCluster;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.async.IAgentQueue;
import com.lanritec.belvarex.session.external.async.IAgentsForRuleset;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * AgentUtilsImpl is responsible for the implementation of the AgentUtils
 * interface.
 */
public class AgentUtilsImpl implements AgentUtils
{

    public static final String COPYRIGHT = "Copyright (c) 2005 Example Vendor Ltd.";

    public static final String VERSION =  ModuleVersion.register( "$Id: AgentUtilsImpl.java,v 1.4 2006/06/06 20:49:34 builduser Exp $" );

    /**
     * The instance is created eagerly when the class loads, and because the constructor is
     * private, getInstance always returns this one object within the JVM.
     */
    private static final AgentUtilsImpl gInstance = new AgentUtilsImpl( );

    /**
     * All calls are delegated to the Agent held here, and queue numbers are 1-based up to
     * getNumberOfQueues.
     */
    private static final Agent gAgent = Agent.getInstance( );

    private static final DateTimeUtils gDTU =
        PREngineProvider.getExec().getDateTimeUtils( );

    private AgentUtilsImpl( ) { }

    /**
     * This Singleton implementation does NOT guarantee a cluster wide single
     * instance.
     *
     * @return The Singleton AgentUtils instance.
     */
    public static AgentUtils getInstance( )
    {
        return gInstance;
    }

    /**
     * Starts (enables if necessary) a queue in the specified rule set.
     *
     * @param aRuleSetName The name of the rule set for which the given queue
     *        should be restarted.
     * @param aQueueNumber The number of the queue to restart.
     * @return true if the queue was resumed; false if otherwise.
     */
    public boolean startQueue( String aRuleSetName, int aQueueNumber )
    {
        // A single-queue start calls the agent's restartQueue, so starting an already running
        // queue restarts it.
        return gAgent.restartQueue( aRuleSetName, aQueueNumber );
    }

    /**
     * Starts (enables if necessary) all disabled queues in the specified rule
     * set.
     *
     * @param aRuleSetName The name of the rule set for which all the queues
     *        should be started.
     * @return true if the rule set has queues; false if otherwise.
     */
    public boolean startQueue( String aRuleSetName )
    {
        Agent a = gAgent;
        int numOfQueues = a.getNumberOfQueues( aRuleSetName );
        // Zero queues and a negative count, which getQueues treats as an unknown rule set, both
        // return false.
        if( numOfQueues <= 0 )
        {
            return false;
        }
        for( int i = 1; i <= numOfQueues; i++ )
        {
            // Only disabled queues are started, and the results for each queue are not collected,
            // so true means only that the rule set has queues.
            if( !a.isQueueEnabled( aRuleSetName, i ) )
            {
                startQueue( aRuleSetName, i );
            }
        }
        return true;
    }

    /**
     * Terminates a queue in the specified rule set.
     *
     * @param aRuleSetName The name of the rule set for which a queue should be
     *        terminated.
     * @param aQueueNumber The number of the queue to terminate.
     * @return true if the queue was terminated; false if otherwise.
     */
    public boolean terminateQueue( String aRuleSetName, int aQueueNumber )
    {
        return gAgent.terminateQueue( aRuleSetName, aQueueNumber );
    }

    /**
     * Terminates all enabled queues in the specified rule set.
     *
     * @param aRuleSetName The name of the rule set for which all the queues
     *        should be terminated.
     * @return true if the rule set has queues; false if otherwise.
     */
    public boolean terminateQueue( String aRuleSetName )
    {
        Agent a = gAgent;
        int numOfQueues = a.getNumberOfQueues( aRuleSetName );
        if( numOfQueues <= 0 )
        {
            return false;
        }
        for( int i = 1; i <= numOfQueues; i++ )
        {
            // Only enabled queues are terminated, and the results for each queue are ignored.
            if( a.isQueueEnabled( aRuleSetName, i ) )
            {
                terminateQueue( aRuleSetName, i );
            }
        }
        return true;
    }

    /**
     * Restart the specified queue in the given rule set.
     *
     * @param aRuleSetName The name of the rule set for which a queue should be
     *        restarted.
     * @param aQueueNumber The number of the queue to restart.
     * @return true if the queue was restarted or started; false otherwise.
     */
    public boolean restartQueue( String aRuleSetName, int aQueueNumber )
    {
        // The result of the termination is discarded, so the outcome depends only on the start,
        // which itself restarts through the agent.
        terminateQueue( aRuleSetName, aQueueNumber );
        return startQueue( aRuleSetName, aQueueNumber );
    }

    /**
     * Restarts all queues for the given rule set.
     *
     * @param aRuleSetName The name of the rule set for which the queues should
     *        be restarted.
     * @return true if the rule set has queues; false otherwise.
     */
    public boolean restartQueue( String aRuleSetName )
    {
        Agent a         = gAgent;
        int numOfQueues = a.getNumberOfQueues( aRuleSetName );
        if( numOfQueues <= 0 )
        {
            return false;
        }
        for( int i = 1; i <= numOfQueues; i++ )
        {
            // Every queue is restarted whether or not it is enabled, and failures for individual
            // queues do not change the result.
            restartQueue( aRuleSetName, i );
        }
        return true;
    }

    /**
     * Checks to see whether the given queue is enabled or disabled.
     *
     * @param aRuleSetName The name of the rule set for which the given queue
     *        should be tested.
     * @param aQueueNumber The queue number to check the enabled flag.
     * @return true if the queue's enabled flag is set to enabled; false if
     *         otherwise.
     */
    public boolean isQueueEnabled( String aRuleSetName, int aQueueNumber )
    {
        return gAgent.isQueueEnabled( aRuleSetName, aQueueNumber );
    }

    /**
     * Checks to see whether each of the queues in the given rule set are
     * enabled or disabled.
     *
     * @param aRuleSetName The name of the rule set name for which the queues
     *        should be tested.
     * @return List (in routing order) of all of the enabled status of each of
     *         the queues in the given rule set.
     */
    public List checkQueuesEnabled( String aRuleSetName )
    {
        List queueList = new ArrayList( );
        int numOfQueues = gAgent.getNumberOfQueues( aRuleSetName );
        // Only a negative count gives null, while zero gives an empty list, and the list entries
        // are in queue-number order starting at 1.
        if( numOfQueues < 0 )
        {
            return null;
        }
        for( int i = 1; i <= numOfQueues; i++ )
        {
            queueList.add( new Boolean( isQueueEnabled( aRuleSetName, i ) ) );
        }
        return queueList;
    }

    /**
     * Fetches a list of the agents in the current node.
     *
     * @return List of agent names running on the current node.
     */
    public List getAgentNames( )
    {
        List nameList = new ArrayList( );
        Map agentMap = gAgent.getAgentMap( );
        Set s = agentMap.keySet( );
        if( s == null || s.isEmpty( ) )
        {
            return nameList;
        }
        // toArray with a one-element array gives an array of the set's size, and null keys are
        // skipped.
        String strArray[] = (String[]) s.toArray( new String[1] );
        for( int idx = 0; idx < strArray.length; idx++ )
        {
            if( strArray[idx] != null )
            {
                nameList.add( strArray[idx] );
            }
        }
        return nameList;
    }

    /**
     * Returns a List (routing order) of all of the queue information stored as
     * StringMaps.
     *
     * @param aRuleSetName The rule set name to fetch the list of queues.
     * @return List of StringMaps containing the information for each of the
     *         queues in the given rule set.  Returns null if no such rule set
     *         exists. Returns an empty list if no queues exists.
     */
    public List getQueues( String aRuleSetName )
    {
        List queueList = new ArrayList( );
        int numQueues = gAgent.getNumberOfQueues( aRuleSetName );
        // Negative means the rule set is unknown and gives null, and zero queues gives an empty
        // list.
        if( numQueues < 0 )
        {
            return null;
        }
        else if( numQueues == 0 )
        {
            return queueList;
        }
        else
        {
            for( int i = 1; i <= numQueues; i++ )
            {
                StringMap upp = getQueue( aRuleSetName, i );
                // Queues for which getQueue returns null are left out, so list positions may not
                // match queue numbers.
                if( upp != null )
                {
                    queueList.add( upp );
                }
            }
            return queueList;
        }
    }

    /**
     * Returns a StringMap that contains the information for the indicated
     * queue, or null if no such queue exists.
     */
    public StringMap getQueue( String aRuleSetName, int aQueueNumber )
    {
        AgentQueue aq = gAgent.getQueue( aRuleSetName, aQueueNumber );
        if( aq == null )
        {
            return null;
        }
        // Every value is stored as a string, with the flags written as "true" or "false" and the
        // times formatted by DateTimeUtils.
        StringMap sm          = new HashStringMap( );
        sm.putString( "Description", aq.mQueueDescription );
        sm.putString( "QueueActivity", aq.mDequeueActivity );
        sm.putString( "IsPeriodic", aq.mUsePeriodic ? Boolean.TRUE.toString( ) : 
                                    Boolean.FALSE.toString( ) );
        sm.putString( "RescheduleInterval", aq.getRescheduleInterval( ) );
        sm.putString( "IsEnabled", aq.mIsEnabled ? Boolean.TRUE.toString( ) :
                      Boolean.FALSE.toString( ) );
        sm.putString( "LastRunStart",  gDTU.formatDateTimeStamp( aq.getLastRunStart( ) ) );
        sm.putString( "LastRunFinish", gDTU.formatDateTimeStamp( aq.getLastRunFinish( ) ) );
        // This entry is filled from getLastRunStart, the same value used for LastRunStart.
        sm.putString( "NextRunTarget", gDTU.formatDateTimeStamp( aq.getLastRunStart( ) ) );
        // A null exception text is stored as an empty string so that the map never holds null for
        // this key.
        sm.putString( "LastExceptionData", aq.mLastExceptionData != null ?
                                           aq.mLastExceptionData  : "" );
        return sm;
    }

    /**
     * The queue of the named agent in the rule set, or null when this node has none.
     */
    public IAgentQueue getAgentQueue( String aRuleSetName, String aAgentName )
    {
        return gAgent.getQueue( aRuleSetName, aAgentName );
    }

    /**
     * Starts the named agent of the rule set on this node; false when it is running already or
     * this node has no such agent.
     */
    public Boolean startQueue( String aRuleSetName, String aAgentName )
    {
        return Boolean.valueOf( gAgent.restartQueue( aRuleSetName, aAgentName ) );
    }

    /**
     * Stops the named agent of the rule set on this node; false when this node has no such agent.
     */
    public Boolean terminateQueue( String aRuleSetName, String aAgentName )
    {
        return Boolean.valueOf( gAgent.terminateQueue( aRuleSetName, aAgentName ) );
    }

    /**
     * Stops and starts again the named agent of the rule set on this node.
     */
    public Boolean restartQueue( String aRuleSetName, String aAgentName )
    {
        gAgent.terminateQueue( aRuleSetName, aAgentName );
        return Boolean.valueOf( gAgent.restartQueue( aRuleSetName, aAgentName ) );
    }

    /**
     * Starts the queues of each rule set named. Returns the rule sets started, each in single
     * quotes, separated by commas ('Pega-ProCom','Pega-RULES').
     */
    public String startQueue( Set<String> aRuleSetNames, String aNodeId, String aRequestor )
    {
        List<String> started = new ArrayList<String>( );
        for( String ruleSetName : aRuleSetNames )
        {
            if( startQueue( ruleSetName ) )
            {
                started.add( ruleSetName );
            }
        }
        Agent.oLog.info( "Queues started by " + aRequestor + ": " + started );
        return quotedList( started );
    }

    /**
     * Stops the queues of each rule set named. Returns the rule sets stopped, each in single
     * quotes, separated by commas.
     */
    public String terminateQueue( Set<String> aRuleSetNames, String aNodeId, String aRequestor )
    {
        List<String> stopped = new ArrayList<String>( );
        for( String ruleSetName : aRuleSetNames )
        {
            if( terminateQueue( ruleSetName ) )
            {
                stopped.add( ruleSetName );
            }
        }
        Agent.oLog.info( "Queues stopped by " + aRequestor + ": " + stopped );
        return quotedList( stopped );
    }

    private static String quotedList( List<String> aNames )
    {
        StringBuilder sb = new StringBuilder( );
        for( String name : aNames )
        {
            if( sb.length( ) > 0 )
            {
                sb.append( ',' );
            }
            sb.append( '\'' ).append( name ).append( '\'' );
        }
        return sb.toString( );
    }

    /**
     * The agent details of the agents rule (its pzInsKey) on the given node.
     */
    public Map<String, Object> getAgentDetails( String aAgentURI, String aNodeID )
    {
        return getAgentDetailsForNode( aAgentURI, null, aNodeID );
    }

    /**
     * The details of the agents rule on a node: its rule set and the agent entries the node
     * published for it (see getAgentInfoForNode). Null when the rule is not known here or the
     * node published nothing for it.
     */
    public Map<String, Object> getAgentDetailsForNode( String aAgentURI, String aNodeName, String aOnNodeID )
    {
        String ruleSetName = getRuleSetForAgentURI( aAgentURI );
        if( ruleSetName == null )
        {
            return null;
        }
        List<IAgentInfo> agents = getAgentInfosForNode( ruleSetName, aNodeName, aOnNodeID );
        if( agents.isEmpty( ) )
        {
            return null;
        }
        Map<String, Object> details = new HashMap<String, Object>( );
        details.put( "AgentURI", aAgentURI );
        details.put( "RuleSet", ruleSetName );
        details.put( "NodeID", aOnNodeID );
        details.put( "NodeName", aNodeName != null ? aNodeName : agents.get( 0 ).getNodeName( ) );
        details.put( "Agents", agents );
        return details;
    }

    /**
     * RUNNING when an agent of the rule runs on the node, STOPPED when they are all stopped,
     * NOT_ENABLED when the node has none of them and UNKNOWN for a rule not known here.
     */
    public String getAgentStatus( String aAgentURI, String aNodeID )
    {
        String ruleSetName = getRuleSetForAgentURI( aAgentURI );
        if( ruleSetName == null )
        {
            return "UNKNOWN";
        }
        List<IAgentInfo> agents = getAgentInfosForNode( ruleSetName, null, aNodeID );
        if( agents.isEmpty( ) )
        {
            return "NOT_ENABLED";
        }
        for( IAgentInfo agent : agents )
        {
            if( "Running".equalsIgnoreCase( agent.getAgentStatus( ) ) )
            {
                return "RUNNING";
            }
        }
        return "STOPPED";
    }

    /**
     * Periodic, Startup or the recurrence pattern type (DAILY..., WEEKLY..., MONTHLY..., ...) of
     * the agent schedule on the page; null when there is no page.
     */
    public String getScheduleExecutionPattern( String aAgentId, ClipboardPage aLatestUpdatePage )
    {
        if( aLatestUpdatePage == null )
        {
            return null;
        }
        String executionType = aLatestUpdatePage.getString( "pyExecutionType" );
        if( "RECURRING".equalsIgnoreCase( executionType ) )
        {
            return aLatestUpdatePage.getString( ".pyRecurrenceDetails.pyPattern.pyType" );
        }
        return "STARTUP".equalsIgnoreCase( executionType ) ? "Startup" : "Periodic";
    }

    public IAgentsInfoInCluster getAllAgentsDetails( )
    {
        return new AgentsInfoInCluster( AgentInfoManager.getAllAgentsInfo( ) );
    }

    /**
     * The entry the node published for the agent of the rule set (names are kept in lower case).
     */
    public IAgentInfo getAgentInfoForNode( String aRuleSetName, String aAgentName, String aOnNodeID )
    {
        return AgentInfoManager.getAgentInfo( aAgentName.toLowerCase( ), aRuleSetName.toLowerCase( ), aOnNodeID );
    }

    /**
     * The agents this node published as running.
     */
    public int getNumberOfRunningAgents( )
    {
        int count = 0;
        for( IAgentInfo agent : getAgentInfosOfThisNode( ) )
        {
            if( "Running".equalsIgnoreCase( agent.getAgentStatus( ) ) )
            {
                count++;
            }
        }
        return count;
    }

    /**
     * The agents of this node whose next run is still ahead.
     */
    public int getNumberOfAgentsWithNextRunStart( )
    {
        Date now = new Date( );
        int count = 0;
        for( IAgentInfo agent : getAgentInfosOfThisNode( ) )
        {
            if( agent.getNextRunStart( ) != null && agent.getNextRunStart( ).after( now ) )
            {
                count++;
            }
        }
        return count;
    }

    /**
     * The mode name (Legacy, Advanced or Standard) of the agent of the rule set on this node, or
     * null when this node has no such agent.
     */
    public String getAgentMode( String aRuleSetName, String aAgentName )
    {
        AgentQueue queue = gAgent.getQueue( aRuleSetName, aAgentName );
        return queue == null ? null : queue.getModeName( );
    }

    /**
     * Agent schedules of the older node-type form are not kept by this version, so there is
     * nothing it could upgrade.
     */
    public void upgradeDAQsWithOlderNodeType( PRThread aThread )
    {
        throw new UnsupportedOperationException( "Agent schedules of the older node-type form are not supported" );
    }

    /**
     * The rule set of the agents rule whose instance key is given, looked up in the rules this
     * node's agents were built from.
     */
    private String getRuleSetForAgentURI( String aAgentURI )
    {
        Map<String, IAgentsForRuleset> agentMap = gAgent.getAgentMap( );
        if( aAgentURI == null || agentMap == null )
        {
            return null;
        }
        for( IAgentsForRuleset agents : agentMap.values( ) )
        {
            ClipboardPage queueDef = ((AgentsForRuleset) agents).getmQueueDef( );
            if( queueDef != null && aAgentURI.equalsIgnoreCase( queueDef.getString( "pzInsKey" ) ) )
            {
                return agents.getRuleSetName( );
            }
        }
        return null;
    }

    private List<IAgentInfo> getAgentInfosForNode( String aRuleSetName, String aNodeName, String aNodeID )
    {
        List<IAgentInfo> result = new ArrayList<IAgentInfo>( );
        for( AgentInfo agent : AgentInfoManager.getAllAgentsInfo( ) )
        {
            if( aRuleSetName.equalsIgnoreCase( agent.getRuleset( ) )
                && ( aNodeID == null || aNodeID.equals( agent.getNode( ) ) )
                && ( aNodeName == null || aNodeName.equals( agent.getNodeName( ) ) ) )
            {
                result.add( agent );
            }
        }
        return result;
    }

    private List<IAgentInfo> getAgentInfosOfThisNode( )
    {
        String nodeId = gAgent.getNodeID( );
        List<IAgentInfo> result = new ArrayList<IAgentInfo>( );
        for( AgentInfo agent : AgentInfoManager.getAllAgentsInfo( ) )
        {
            if( nodeId != null && nodeId.equals( agent.getNode( ) ) )
            {
                result.add( agent );
            }
        }
        return result;
    }

    /**
     * The agent entries of all nodes of the cluster.
     */
    static class AgentsInfoInCluster implements IAgentsInfoInCluster
    {
        private final Collection<? extends IAgentInfo> mEntries;

        AgentsInfoInCluster( Collection<? extends IAgentInfo> aEntries )
        {
            mEntries = Collections.unmodifiableCollection( new ArrayList<IAgentInfo>( aEntries ) );
        }

        Collection<? extends IAgentInfo> getEntries( )
        {
            return mEntries;
        }
    }
}
