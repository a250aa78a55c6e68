/*
 * Keeps this node's cache of REST service URL templates in step with pulse messages from other
 * nodes. Each message is handled at once in preprocessMessage: its parameters hold an operation
 * and an encoded rule separated by an ampersand, and the operation decides whether the decoded
 * rule is put into or removed from the cache. execute does nothing, so no state is kept between
 * calls.
 */
package com.lanritec.belvarex.cluster.internal.pulseprocessor;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.integration.service.ServiceRuleInfo;
import com.lanritec.belvarex.pub.context.PRPulseMessage;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;

public class PRPulseRESTServiceProcessor implements IPulseProcessor
{
        
 	public static final LogHelper oSystemPulseLog = new LogHelper("SystemPulse"); 

	private static final int OPERATION_INDEX = 0;
	private static final int RULE_INFO_INDEX = 1;
	
	private static final String ADD_OPERATION = "ADD";
	private static final String DELIMITER = "&";

    PRPulseRESTServiceProcessor()
    {
    	
    }
    
    /**
     * @see com.lanritec.belvarex.cluster.internal.pulseprocessor.IPulseProcessor#execute(com.lanritec.belvarex.session.external.mgmt.IExecutable)
     */
    @Override
    public void execute(IExecutable tools)
    {
    	
    	
    }
    
	/**
	 * @see com.lanritec.belvarex.cluster.internal.pulseprocessor.IPulseProcessor#getPulseType()
	 */
	@Override
	public String getPulseType()
	{
		return "SREST";
	}


    /**
     * @see com.lanritec.belvarex.cluster.internal.pulseprocessor.IPulseProcessor#preprocessMessage(com.lanritec.belvarex.pub.context.PRPulseMessage, com.lanritec.belvarex.session.external.mgmt.IExecutable)
     */
    @Override
    public void preprocessMessage(PRPulseMessage aPulseMessage, IExecutable tools)
    {

		String params = aPulseMessage.getParameters();
		// The parameters must contain the delimiter. For "ADD&rule", split yields ["ADD", "rule"],
		// and only those first two fields are read.
		String[] data = params.split(DELIMITER);
		String operation=data[OPERATION_INDEX];
		oSystemPulseLog.debug("Received a Pulse Message for REST Service Rule from Node:'"+aPulseMessage.getSourceNode()
				+ "'., Operation::" + operation + " , value=" + data[RULE_INFO_INDEX]);
		// Any operation other than ADD, including an unknown one, removes the rule's template from
		// the cache.
		if(ADD_OPERATION.equals(operation))
		{
			tools.getServiceUtilsPriv().putURLTemplateToCache(ServiceRuleInfo.fromString(data[1]));
		}
		else
		{
			tools.getServiceUtilsPriv().removeURLTemplateFromCache(ServiceRuleInfo.fromString(data[1]));
		}
    }

}
