/*
 * Builds the thread status report for the requestors on this node. It asks the node container for
 * every requestor name and fetches each requestor's Java thread. It then hands both the names and
 * the threads to the inherited getThreadStatus, which writes into a buffer from
 * StringBufferFactory that is turned into the returned string.
 */
package com.lanritec.belvarex.management;

import com.lanritec.belvarex.engine.context.PREnvironment;
import com.lanritec.belvarex.engine.context.PRNodeImpl;
import com.lanritec.belvarex.engine.context.PRRequestorImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.management.ThreadManagementAPI;

import java.util.ArrayList;
import java.util.List;

/**
 * e-tier implementation of the Thread Management Bean
 *
 */
public class ETierThreadManagementAPI
        extends ThreadManagementAPI {
    public static final java.lang.String COPYRIGHT = "Copyright (c) 2005 Example Software Ltd.";
    public static final java.lang.String VERSION = ModuleVersion.register("$Id: ETierThreadManagementAPI.java,v 1.4 2006/04/26 21:10:07 devuser3 Exp $");
    
    private static final LogHelper oLog = new LogHelper(com.lanritec.belvarex.management.ETierThreadManagementAPI.class);
    /**
     * Static, so every call overwrites the node seen by all callers of this class.
     */
    private static PRNodeImpl oNode;

    public static String ThreadStatus() {
        oNode = (PRNodeImpl) PREnvironment.getNodeContainer();
        String[] requestorSet = oNode.getRequestorNames();

        // Threads are added in the same order as the names, so index i of this list and of
        // requestorSet refer to the same requestor; an empty name array gives an empty list.
        List requestorThreadList = new ArrayList(requestorSet.length);
        for (int i = 0; i < requestorSet.length; i++) {
            PRRequestorImpl req = (PRRequestorImpl) PRNodeImpl.retrieveRequestor(
                    requestorSet[i], false);
            Thread jthread = req.getJavaThread();
            requestorThreadList.add(jthread);
        }

        StringBuffer sb = StringBufferFactory.acquire(3000);
        getThreadStatus(sb, requestorThreadList, requestorSet);
        return StringBufferFactory.exchangeForString(sb);
    }
    
}
