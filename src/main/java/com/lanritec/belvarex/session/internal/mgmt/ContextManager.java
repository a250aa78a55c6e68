/*
 * Saves or restores the current requestor's context on request, taking its instructions from a map
 * and answering in the same map. The action key selects the work, useLabel and simulateTimeout
 * shape a save, selectContext names the stored instance for a restore, and the outcome text is
 * left under message.
 */
package com.lanritec.belvarex.session.internal.mgmt;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.Map;

public class ContextManager {
    public ContextManager() {
    }

    /**
     * Mutates and returns the map it was given. A null or unknown action is handled without an
     * exception: a null action, for example, yields the message Action 'null' is not recognized.
     */
    public static Map requestorContextManager(Map aInfo) {
        PRThread theThread = ThreadContainer.get();
        PRRequestorImpl theRequestor = (PRRequestorImpl) theThread.getRequestor();
        Object theContext = null;
        String message = null;
        String action = (String) aInfo.get("action");
        String useLabel = (String) aInfo.get("useLabel");
        String simulateTimeout = (String) aInfo.get("simulateTimeout");
        String selectContext = (String) aInfo.get("selectContext");
        // Clears any earlier message, so if a save produces no message the key is absent from the
        // result.
        aInfo.remove("message");
        if ("save".equals(action)) {
            message = PRNodeImpl.passivateRequestorToDBObsolete(theRequestor, useLabel, null);
            // Only the exact string true sets pxTimeoutPending.
            if ("true".equals(simulateTimeout)) {
                theRequestor.getRequestorPage().putString("pxTimeoutPending", "true");
            }
        } else if ("restore".equals(action)) {
            try {
                ClipboardPage instance = theThread.getDatabase().open(selectContext, false);
                if (instance == null) {
                    message = "Unable to locate context for: " + selectContext;
                } else {
                    theContext = instance.getObject("pxContextData");
                    // Live data is saved before activation and put back afterwards, so activating
                    // the stored context doesn't replace it.
                    Map savedLiveData = theRequestor.saveLiveData();
                    ((PRNodeImpl) PRNodeImpl.getInstance()).activateRequestor(theContext, theRequestor, null, null);
                    theRequestor.restoreLiveData(savedLiveData);
                    message = "Found context and 'attempted' to restore, try refreshing browser";
                }
            } catch (DatabaseException de) {
                message = "Error while restoring: " + de.getMessage();
            }
        } else {
            message = "Action '" + action + "' is not recognized";
        }

        if (message != null) {
            aInfo.put("message", message);
        }
        return aInfo;
    }

    private static final LogHelper oLog;
    public static final String COPYRIGHT;
    public static final String VERSION;
    private static final long MILLISECONDS_PER_DAY = 86400000L;

    static  {
        COPYRIGHT = "Copyright (c) 2005  Example Corp.";
        VERSION = ModuleVersion.register("$Id: ContextManager.java,v 1.12 2006/04/26 21:10:55 rroe Exp $");
        oLog = new LogHelper(ContextManager.class);
    }
}
