/*
 * Removes node-level declarative data pages named by pulse messages of type DELND. Unlike the
 * queueing processors, the work happens inside preprocessMessage, and execute does nothing. Each
 * message's parameters are parsed into a page name and a flushAll flag, and the requestor is
 * switched to the message's tenant. The page instances are then removed, and the original tenant
 * name is restored in a finally block.
 */
package com.lanritec.belvarex.cluster.internal.pulseprocessor;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageConstantsAPI;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageUtilsAPI;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRPulseMessage;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.util.ITenantInformation;

import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;

public class PRPulseDELNDProcessor implements IPulseProcessor {
	private static final String VERSION = ModuleVersion.register("$Id: PRPulseDELNDProcessor.java 140205 2015-06-15 19:03:02Z RobinGray $");
	public static final LogHelper oSystemPulseLog = new LogHelper("SystemPulse");

	PRPulseDELNDProcessor() {		
	}

	/**
	 * Does nothing, because each message is already handled in preprocessMessage.
	 */
	@Override
	public void execute(IExecutable aContext) {		
	}

	@Override
	public String getPulseType() {
		return "DELND";
	}

	@Override
	public void preprocessMessage(PRPulseMessage aPulseMessage,	IExecutable aContext) {
		String pulseParameters = aPulseMessage.getParameters();
		if(oSystemPulseLog.isDebugEnabled()){
			oSystemPulseLog.debug("[ Pulse - DELND Processor ] Executing with parameters: "+pulseParameters);
		}		
		String aPageName = "";
		boolean flushAll = false;
		// Parameters are either a bare page name or '&'-separated flushAll=<boolean> and pageName=<name> pairs
		if(pulseParameters.indexOf("&")>-1){
			StringTokenizer stk = new StringTokenizer(pulseParameters, "&");
			while (stk.hasMoreTokens()) {
				String aToken = stk.nextToken();
				// Boolean.parseBoolean returns true only for 'true' in any case, so any other
				// flushAll text leaves the flag false; for 'flushAll=true&pageName=D_Codes' the
				// flag is true and the page name is D_Codes.
				if (aToken.startsWith("flushAll=")) {
					flushAll = Boolean.parseBoolean(aToken.substring(9));					
				}else if(aToken.startsWith("pageName=")){
					aPageName = aToken.substring(9);
				}
			}
		}else{			
			aPageName = pulseParameters;
		}

		// A blank page name is logged with a stack trace, but processing continues and the flush
		// is still attempted.
		if(StringUtils.isBlank(aPageName)){
			oSystemPulseLog.error("[ Pulse - DELND Processor ] Page name from pulse parameters is empty", new Exception());
		}
		
		IPRRequestor requestor = (IPRRequestor) aContext.getRequestor();
		// The current tenant is read before the switch so that the finally block can switch back
		// to it from the message's tenant.
		String currentTenantName = getTenantNameFromRequestor(requestor);
		String tenantNameFromPulseMessage = getTenantNameFromPulseMessage(aPulseMessage);
		try {
			switchTenantNameOnRequestor(requestor, currentTenantName, tenantNameFromPulseMessage);
			flushDataPage(aPulseMessage.getPzInsKey(), aPageName, flushAll, (DeclarativePageUtilsAPI) aContext.getDeclarativePageUtils());
		} finally {
	    // Restoring in finally returns the requestor to its own tenant even if the flush throws.
	    switchTenantNameOnRequestor(requestor, tenantNameFromPulseMessage, currentTenantName);
		}
	}

	private String getTenantNameFromPulseMessage(PRPulseMessage pulseMessage) {
		// Outside a multi-tenant environment no lookup is made and the result is null, which makes
		// the later tenant switch a no-op.
		boolean isMultiTenantEnvironment = DeclarativePageConstantsAPI.isMTEnv;
		// get the tenant name from the tenant id
		ITenantInformation tenantInformation = isMultiTenantEnvironment ?
			PREngineProvider.getSession().getTenantInformationCache().getInfoFromHash(pulseMessage.getTenantID()) :
			null;
		return tenantInformation != null ? tenantInformation.getTenantName(): null;
	}

	@VisibleForTesting
	protected String getTenantNameFromRequestor(IPRRequestor requestor) {
		return requestor.getTenantName();
	}
	
	@VisibleForTesting
	protected void switchTenantNameOnRequestor(IPRRequestor requestor, String fromTenantName, String toTenantName) {
		// Only a change between two non-blank names that differ ignoring case touches the
		// requestor, so a null tenant from the message leaves the current tenant in place for both
		// switch calls.
		if(StringUtils.isNotBlank(fromTenantName) && StringUtils.isNotBlank(toTenantName) && 
				!StringUtils.equalsIgnoreCase(fromTenantName, toTenantName)) {
			if(oSystemPulseLog.isDebugEnabled()) {
				oSystemPulseLog.debug("Changed tenant id on requestor - "+requestor.getId()+", from - "+fromTenantName+" to "+toTenantName);
			}
			requestor.setTenantName(toTenantName);
		}		
	}
	
	
	private void flushDataPage(String pzInsKey, String pageName, boolean flushAll, DeclarativePageUtilsAPI declarativePageUtilsAPI) {
		// With flushAll every node-level instance of the page definition is removed; otherwise
		// only the node-level page with that name is removed, with false passed as the third
		// argument.
		if(flushAll){
			boolean isFlushed = declarativePageUtilsAPI.removeAllDPInstancesFromCurrentNode(pageName, pzInsKey);
			if(oSystemPulseLog.isDebugEnabled()){
				oSystemPulseLog.debug("[ Pulse - DELND Processor ] Processing complete. All Node level DeclarePage instances whose definition name is: "+pageName+" are successfully removed: "+isFlushed);
			}
		}else{
			boolean isFlushed = declarativePageUtilsAPI.removeNodeLevelDP(pageName, pzInsKey, false);
			if(oSystemPulseLog.isDebugEnabled()){
				oSystemPulseLog.debug("[ Pulse - DELND Processor ] Processing complete. Node level DeclarePage: "+pageName+" is successfully removed: "+isFlushed);
			}
		}
	}	
}
