/*
 * Shared diagnostic callback run when a requestor's hash information has no context for a
 * requested access group. It only writes debug log lines with the access group, the info object
 * and the current ContextMap contents, so it does nothing when debug logging is off.
 */
package com.lanritec.belvarex.session.internal.authorization;

import com.lanritec.belvarex.internal.priv.authorization.IReqHashInfoProblemCallback;
import com.lanritec.belvarex.internal.priv.authorization.RequestorHashInformation;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

/**
 * Diagnostic callback that logs hash context lookup failures.
 *
 */
public class ContextMapDiagCallback implements IReqHashInfoProblemCallback, Serializable {
    private static final long serialVersionUID = 1L;
    private static final String VERSION = ModuleVersion.register("$Id: ContextMapDiagCallback.java 31143 2012-07-13 20:40:00Z devuser $");

    private static final LogHelper oLog = new LogHelper(ContextMapDiagCallback.class);
    /**
     * Created eagerly when the class loads, so getInstance needs no locking and returns this one
     * object on every call.
     */
    private static final ContextMapDiagCallback gInstance = new ContextMapDiagCallback();

    /**
     * Returns the shared instance of this callback
     * @return
     */
    public static IReqHashInfoProblemCallback getInstance() {
        return gInstance;
    }
    
    /**
     * Implementation that writes to the application logs when there is a failure.
     * 
     * @see com.lanritec.belvarex.internal.priv.authorization.IReqHashInfoProblemCallback#onHashContextLookupFailure(com.lanritec.belvarex.internal.priv.authorization.RequestorHashInformation, java.lang.String)
     */
    @Override
    public void onHashContextLookupFailure(RequestorHashInformation aInfo, String aRequestedAccessGroup) {
        
        // The guard skips building the toString output of the info object and the whole ContextMap
        // unless debug logging is enabled.
        if (oLog.isDebugEnabled()) {
            oLog.debug("Failed to lookup Access Group \"" + aRequestedAccessGroup + "\" in the following info object: \n" + aInfo.toString());
            oLog.debug("ContextMap at this time contained:\n " + ContextMap.getInstance().toString());            
        }
    }

}
