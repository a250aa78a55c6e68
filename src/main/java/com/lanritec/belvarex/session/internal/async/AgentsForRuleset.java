package com.lanritec.belvarex.session.internal.async;

import com.lanritec.belvarex.cluster.internal.NodeClassificationImpl;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.PegaNode;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.async.IAgentsForRuleset;
import com.lanritec.belvarex.session.internal.async.agent.PRTimer;
import com.lanritec.belvarex.session.internal.mgmt.PRNodeImpl;

import java.util.Iterator;
import java.util.Set;

/**
 * 
 * Instantiates the AgentQueue(s) for a Ruleset
 * 
 * 
 */
public class AgentsForRuleset implements IAgentsForRuleset {
	private static final String VERSION = ModuleVersion
			.register("$Id: AgentsForRuleset.java 162120 2015-11-06 11:23:18Z DevUserA $");
	private static final LogHelper oLog = new LogHelper(AgentsForRuleset.class);

	// back reference to agent module
	private final Agent mAgent;

	// ruleset name
	String mRuleSetName = null;

	// the queue definition -- copy of the rule as a Data-Agent-Queue page
	ClipboardPage mQueueDef = null;

	// the queue instances (that do the real work)
	// - one per real queue
	AgentQueue[] mQueues = null;

	// whether the queue database exists
	boolean mDBExists = false;

	boolean isServerStartedWithIncludeExclude;

	boolean areAgentsDisabledExceptStartupOnes;

	private String mStateHash ="";

	AgentsForRuleset(Agent aAgent) {
		mAgent = aAgent;
		areAgentsDisabledExceptStartupOnes=false;
	}

	@Override
    public AgentQueue[] getQueues() {
		return mQueues;
	}
	@Override
    public String getRuleSetName() {
		return mRuleSetName;
	}

	// check if any of the agent queues has any errors
	boolean hasErrors() {
		for (int i = 0; i < mQueues.length; i++) {
			if (mQueues[i] != null && mQueues[i].hasError())
				return true;
		}
		return false;
	}

	AgentsForRuleset(Agent aAgent, ClipboardPage aRule, PRTimer aTimer,AgentStartupConfig aStarupConfig, boolean areAgentsDisabledExceptStartupOnes) {
		mAgent = aAgent;
		this.areAgentsDisabledExceptStartupOnes = areAgentsDisabledExceptStartupOnes;

		// copy the rule
		mQueueDef = ClipboardPageFactory.acquireSynchronized((ClipboardObject) aRule);
		mQueueDef.putString("pxObjClass", "Data-Agent-Queue");
		mQueueDef.replace(aRule);
		if (mQueueDef == null)
			return;
		
		//get the pyEnable flag
		boolean isTopLevelFlagEnabled = mQueueDef.getBoolean("pyEnable");

		// rule-set name
		mRuleSetName = mQueueDef.getString(".pyRuleSet");

		mStateHash  = mQueueDef.getString("pzHash");

		// take care of the additional config info for the rule
		long useWakeup = getWakeupInterval();

		// the individual agent queues, maybe 0-N
		ClipboardProperty queueList = mQueueDef
				.getProperty("pyFutureQueues");
		
		String tenantId= ((ClipboardPageAPI)aRule).getTenantId();
		//filter the queues (if needed) based on the startup config from cl arguments
		AgentStartupConfig.MODE startupMode = aStarupConfig.getMode();
		// With include/exclude startup config, Kernel-category agents are always kept and
		// force-enabled, whatever the lists say.
		if (startupMode != AgentStartupConfig.MODE.NONE ) {
			isServerStartedWithIncludeExclude = true;
			Set agentsListForRuleset = aStarupConfig.getAgentsListForRuleset(mRuleSetName);
			for (Iterator itr = queueList.iterator(); itr.hasNext();) {
				ClipboardProperty current = (ClipboardProperty)itr.next();
				ClipboardPage item = current.getPageValue();
				String category = item.getString("pyAgentCategory");
				String agentName = item.getString("pyAgentName");
				if("Kernel".equals(category)) {
					item.putString("pyEnable", "true");
					continue;
				}
				// Include mode keeps only the listed agents (or all of them with "*") and enables
				// them even when the rule disables them.
				if(startupMode == AgentStartupConfig.MODE.INCLUDE_AGENTS) {
					if(agentsListForRuleset.contains(agentName.toUpperCase()) || agentsListForRuleset.contains("*")) {
						item.putString("pyEnable", "true");
					}
					else {				
						current.removeFromClipboard();
					}
				} else {
					// Exclude mode keeps an agent only if the rule's top-level pyEnable is on and
					// the agent is neither listed nor covered by "*"; if pyEnable is off, every
					// non-Kernel agent is removed.
					if(isTopLevelFlagEnabled && !(agentsListForRuleset.contains(agentName.toUpperCase()) || agentsListForRuleset.contains("*"))) {
						//do nothing
					} else {
						current.removeFromClipboard();
					}			
				}
			}
		}
		// construct the lower level agent queues
		int numQueues = queueList.isList() ? queueList.size() : 0;

		// build the queue instances
		if (numQueues > 0) {
			mQueues = new AgentQueue[numQueues];

			// init the objects into the array, by going through the queue
			// property in rule
			int queueCount = 0;
			ClipboardPage item = null;
			for (Iterator itr = queueList.iterator(); itr.hasNext();) {
				item = ((ClipboardProperty) itr.next()).getPageValue();
				
				//override the access group if needed
				overrideAccessGroupIfNeeded(aStarupConfig, item);
				
				AgentQueue oneQueue = new AgentQueue(
						mAgent.mMasterForNewAgentsReq, (aTimer != null) ? aTimer
								: mAgent.mAgentQueue);

				((ClipboardPageAPI) item).setTenantId(tenantId);
				// One failing queue is logged and leaves a null slot; the other queues in the
				// ruleset still initialize.
				boolean initializedSuccessfully = false;
				try {
					initializedSuccessfully = oneQueue.initialize(this, item, queueCount,useWakeup);
				} catch (Exception e) {
				    //hide the exception from the Agent queue so that other queues in the ruleset can proceed
				    Agent.oLog.error("Agent Queue " + item.getStringIfPresent(".pyAgentName")+" initialization failed due to " + e.getMessage(),e.fillInStackTrace());
				    if(Agent.oLog.isDebugEnabled()){
				        Agent.oLog.debug("Agent Queue definition : \n"+item.getXML());
				    }
				}
					
				if (initializedSuccessfully) {
					// Slots stay aligned with the queue's list position (queueCount), so the array
					// can hold null gaps; callers must null-check.
					mQueues[queueCount] = oneQueue;
				} else {
					oneQueue = null;
				}
				queueCount++;
			}
		} else {
			mQueues = new AgentQueue[0];
		}
	}

	private void overrideAccessGroupIfNeeded(AgentStartupConfig aStarupConfig, ClipboardPage item) {
	    // override access group only if node classification is not enabled and aStarupConfig is not null
	    if (!NodeClassificationImpl.getInstance().isNodeClassificationEnabled() && aStarupConfig != null) {
			String accessGroupFromParam = aStarupConfig.getAccessGroupForRuleset(mRuleSetName);
			if (!StringUtils.isBlank(accessGroupFromParam)) {
				item.putString("pyAccessGroup", accessGroupFromParam);
			}
		}

	}

	// check if the Agent is "enabled"
	boolean isEnabled() {
		if (mQueueDef == null)
			return false;
		return mQueueDef.getBoolean("pyEnable");
	}

	// get the update date time
	@Override
    public String getUpdateDateTime() {
		if (mQueueDef == null)
			return "";
		return mQueueDef.getString("pxUpdateDateTime");
	}

	// interval to wake up, normalized by the agent module
	long getWakeupInterval() {
		if (mQueueDef == null)
			return 0;
		int wakeup = mQueueDef.getInteger("pyTriggerInterval");
		return mAgent.normalizeWakeup(wakeup);
	}

	// cancel all of the agent queues
	synchronized void cancel(boolean aShutdown) {
		if (mQueueDef == null)
			return;
		for (int idx = 0; idx < mQueues.length; idx++) {
		    AgentQueue oneQueue = mQueues[idx];
		    if (oneQueue  != null) {
		    	// While processing is disabled except for startup agents, queues and the
		    	// definition stay in place so they can resume; only a full cancel clears them.
		    	if(!areAgentsDisabledExceptStartupOnes) {
		    		mQueues[idx] = null;
		    		oneQueue.mParent =null;
		    	}
		       
		    	if (oneQueue.mIsEnabled) {
		    		if(!areAgentsDisabledExceptStartupOnes) 
		    			oneQueue.mIsEnabled =false;
		    		
		    		if (aShutdown)
		    			oneQueue.shutdown();
		    		else
		    			oneQueue.cancel();
		    	} else {
		    		// Disabled queues only have their agent info removed; they were never
		    		// scheduled.
		    		oneQueue.removeAgentInfo();
		    	}
		    }
		}
		
		if(!areAgentsDisabledExceptStartupOnes) {
			mQueueDef = null;
			mQueues = null;
		}
	}

	// schedule the agent queues
	public synchronized void start() {
		if (mQueueDef == null)
			return;

		// stagger the agents by a small amount (seconds)
		int count = 0;
		for (int idx = 0; idx < mQueues.length; idx++) {
		    AgentQueue oneQueue = mQueues[idx];
		    if (oneQueue != null) {
		    	if(oneQueue.mIsStartup){
		    		// Startup agents run immediately, and only while the node is still starting up
		    		// and startup agents are enabled.
		    		if (mAgent.isStartupAgentsEnabled() && PegaNode.RunState.startingUp.equals(PRNodeImpl.getInstance().getRunState())) {
						try {
							oneQueue.enqueue(0);
						} catch (Exception e) {
						    // log and continue with the remaining queues
						    Agent.oLog.error("Agent queue " + oneQueue+" failed during enqueue due to "+e.getMessage(),e.fillInStackTrace());
						}
					}
		    		if(oLog.isDebugEnabled()){
		    			oLog.debug("Scheduling startup agent with no delay"+ oneQueue.mAgentName);
		    		}
		    	} else if(!areAgentsDisabledExceptStartupOnes) { // non-startup agents are scheduled only while processing is not disabled
		    		try {
						// Stagger delay: the first non-startup queue waits 10 s, the next 11 s,
						// and so on (milliseconds passed: 10000, 11000, ...).
						oneQueue.enqueue((10 + count++) * 1000);
					} catch (Exception e) {
					    Agent.oLog.error("Agent queue " + oneQueue+" failed during enqueue due to "+e.getMessage(),e.fillInStackTrace());
					}
		    		if(oLog.isDebugEnabled()){
		    			oLog.debug("Not a StartupAgent"+ oneQueue.mAgentName);
		    		}
		    	}
		    }
		}
	}

	public ClipboardPage getmQueueDef() {
		return mQueueDef;
	}

	/**
	 * @return the mStateHash
	 */
	public String getStateHash() {
		return mStateHash;
	}

	void setAreAgentsDisabledExceptStartupOnes(
			boolean areAgentsDisabledExceptStartupOnes) {
		this.areAgentsDisabledExceptStartupOnes = areAgentsDisabledExceptStartupOnes;
	}
	
	boolean areAgentsDisabledExceptStartupOnes() {
		return this.areAgentsDisabledExceptStartupOnes;
	}
}
