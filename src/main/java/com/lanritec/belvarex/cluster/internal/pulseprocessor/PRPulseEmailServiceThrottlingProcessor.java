/*
 * Applies email client throttling updates broadcast by other nodes. Each message's parameters are
 * parsed into a throttling record and, for ADD actions, added to a cache through the executable's
 * service utilities while the message is being preprocessed.
 */
package com.lanritec.belvarex.cluster.internal.pulseprocessor;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRPulseMessage;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.platform.integrationengine.client.email.EmailClientThrottlingInfo;

public class PRPulseEmailServiceThrottlingProcessor implements IPulseProcessor{
    
    private static final LogHelper logger = new LogHelper(PRPulseEmailServiceThrottlingProcessor.class);
    
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final String ADD_OPERATION = "ADD";

    /**
     * All work happens per message in preprocessMessage, so the per-batch execute step has nothing
     * left to do.
     */
    @Override
    public void execute(IExecutable executable)
    {

    }

    @Override
    public void preprocessMessage(PRPulseMessage aPulseMessage, IExecutable tools)
    {
        String params = aPulseMessage.getParameters();
        
        EmailClientThrottlingInfo emailClientThrottlingInfo = EmailClientThrottlingInfo.fromString(params);
        logger.debug("Received a Pulse Message to update email client throttling info cache from Node:'"
                + aPulseMessage.getSourceNode() + "'., Operation::"+emailClientThrottlingInfo.getActionType()+" , value="+emailClientThrottlingInfo);
        
        Boolean cacheUpdateResult =  false;
        // Because the constant is compared first, a null action type just skips the update. Any
        // action other than ADD leaves the cache untouched and logs a result of false.
        if(ADD_OPERATION.equals(emailClientThrottlingInfo.getActionType()))
        {
            cacheUpdateResult = tools.getServiceUtilsPriv().addToEmailClientThrottlingInfoCache(emailClientThrottlingInfo);
        }
        
        logger.debug("Email client throttling info cache update result: "+cacheUpdateResult);
    }

    @Override
    public String getPulseType()
    {
        return "EMAIL";
    }

}
