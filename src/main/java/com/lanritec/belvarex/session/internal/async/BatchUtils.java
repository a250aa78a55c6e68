/*
 * Sends asynchronous resource commands, named by an AsyncResource constant and a command string,
 * to the resource adapter client obtained for the current thread, through one shared instance.
 * Calls are refused outright when the class was loaded outside the enterprise tier, and any
 * failure from the client is wrapped in PRException.
 */
package com.lanritec.belvarex.session.internal.async;

import com.lanritec.belvarex.internal.etier.AsyncResource;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.context.ThreadInEtier;
import com.lanritec.belvarex.resadap.RAClient;
import com.lanritec.belvarex.resadap.RAClientContainer;
import com.lanritec.belvarex.session.external.async.IBatchUtils;

import java.util.HashMap;
import java.util.Map;

public class BatchUtils implements IBatchUtils {
    public static final String COPYRIGHT;
    /**
     * Computed once at class initialization from ThreadInEtier on whichever thread loads the
     * class, then fixed for the life of the class.
     */
    public static final boolean bWebTier;

    private static final BatchUtils gInstance = new BatchUtils();

    public BatchUtils() {
    }

    public static BatchUtils getInstance() {
        return gInstance;
    }

    // The client is this thread's one from RAClientContainer, which the callers release after
    // the call.
    public void callRAClient(AsyncResource aType, String aCommand, Map aParameters) throws PRException {
        // Thrown before the try, so this refusal stays a PRRuntimeException rather than being
        // wrapped in PRException.
        if (bWebTier) {
            throw new PRRuntimeException("cannot run from web-tier");
        }
        String msg;
        if (oLog.isDebugEnabled()) {
            msg = "callRAClient: '" + aType + "' / '" + aCommand + "' : " + aParameters.toString();
            oLog.debug(msg);
        }
        try {
            RAClient cl = RAClientContainer.get();
            // The resource type reaches the client as its constant name.
            cl.execute(aType.name(), aCommand, aParameters);
        } catch (Exception e) {
            String msg1 = "Failed to use Resource Adapter Client: " + e.toString();
            throw new PRException(msg1, e);
        }

    }

    private static final LogHelper oLog;
    public static final String VERSION;

    static  {
        COPYRIGHT = "Copyright (c) 2005  Example Corp.";
        VERSION = ModuleVersion.register("$Id: BatchUtils.java,v 1.2 2006/04/26 21:10:54 rroe Exp $");
        oLog = new LogHelper(BatchUtils.class);
        bWebTier = !ThreadInEtier.get();
    }
}
