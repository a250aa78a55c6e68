package com.lanritec.belvarex.engine.context;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.context.ThreadInEtier;
import com.lanritec.belvarex.resadap.RAClient;

import java.util.HashMap;

public class BatchUtils {
    public static final String COPYRIGHT;
    public static final boolean bWebTier;

    public BatchUtils() {
    }

    public static void callRAClient(String aType, String aCommand, HashMap aParameters) {
        if (bWebTier) {
            throw new PRRuntimeException("cannot run from web-tier");
        }
        String msg;
        if (oLog.isDebugEnabled()) {
            msg = "callRAClient: '" + aType + "' / '" + aCommand + "' : " + aParameters.toString();
            oLog.debug(msg);
        }
        RAClient cl = null;
        try {
            try {
                cl = new RAClient("java:comp/env/eis/PRAdapterConnectionFactory");
                cl.execute(aType, aCommand, aParameters);
            } catch (Exception e) {
                String msg1 = "Failed to use Resource Adapter Client: " + e.toString();
                throw new PRRuntimeException(msg1, e);
            }
        } finally {
            try {
                if (cl != null) {
                    cl.cleanup();
                }
            } catch (Exception e) {
                String msg1 = "Failed to cleanup Resource Adapter handle: " + e.toString();
                oLog.error(msg1);
                throw new PRRuntimeException(msg1, e);
            }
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
