/*
 * Chooses between the synchronised and the plain implementations of requestors and authentication
 * objects. The synchronised ones are used only when gAllowMultiplePRThreads is true and the
 * requestor is of browser type. The static initialiser logs when the setting asks for multiple
 * threads, then sets the flag to false in every case. From then on every factory call returns the
 * plain implementation, unless something later assigns the public field.
 */
package com.lanritec.belvarex.session.internal.mgmt.base;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.session.external.authorization.RequestDescriptor;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.authentication.IAuthentication;
import com.lanritec.belvarex.session.internal.mgmt.PRRequestorImpl;
import com.lanritec.belvarex.session.internal.mgmt.SyncPRRequestorImpl;
import com.lanritec.belvarex.session.internal.mgmt.authentication.Authentication;
import com.lanritec.belvarex.session.internal.mgmt.authentication.SchemeRegistryFactory;
import com.lanritec.belvarex.session.internal.mgmt.authentication.SchemeRegistryFactoryImpl;
import com.lanritec.belvarex.session.internal.mgmt.authentication.SyncAuthentication;

import java.util.Map;

public class MultiThreadRequestorFactory
{
    private static final String VERSION = ModuleVersion
                    .register("$Id: MultiThreadRequestorFactory.java 189797 2016-04-28 09:32:40Z DevTwo $");
    private static final LogHelper oLog = new LogHelper(MultiThreadRequestorFactory.class);

    public static boolean gAllowMultiplePRThreads;

    private static SchemeRegistryFactory mAuthenticationSchemeFactory = new SchemeRegistryFactoryImpl();

    static
    {
        // The setting is read only to decide whether to log; the assignment after the if overrides
        // it.
        gAllowMultiplePRThreads = PREngineProvider.getExec().getSettings().getAsBoolean("initialization/allowMultiplePRThreads", false);
        if (gAllowMultiplePRThreads)
        {
            oLog.infoForced("Disabling Multi-threading, as it is still under experimental/construction phase !!");
        }
        gAllowMultiplePRThreads = false;
    }

    /**
     * Browser type is checked here against the RequestorType enum, while the ctorAuthentication
     * methods compare the type name string with "BROWSER".
     */
    public static final IPRRequestor acquire(RequestDescriptor requestDesc, String aSuggestedName, Map aPassivatedContext) throws DatabaseException
    {
        IPRRequestor requestor = null;
        Object o;
        if (gAllowMultiplePRThreads && (requestDesc.getReqType() == PRRequestor.RequestorType.BROWSER))
        {
            o = SyncPRRequestorImpl.acquire(requestDesc, aSuggestedName, aPassivatedContext);
        } else
        {
            o = PRRequestorImpl.acquire(requestDesc, aSuggestedName, aPassivatedContext);
        }
        return (IPRRequestor) o;
    }
    
    /**
     * Same choice as the three-argument acquire, passing on the flag that asks for a lightweight
     * requestor without a standard thread.
     */
    public static final IPRRequestor acquire(RequestDescriptor requestDesc, String aSuggestedName, Map aPassivatedContext, boolean aCreateLightWeightRequestorWithoutStandardThread) throws DatabaseException
    {
        IPRRequestor requestor = null;
        if (gAllowMultiplePRThreads && (requestDesc.getReqType() == PRRequestor.RequestorType.BROWSER))
        {
            requestor = SyncPRRequestorImpl.acquire(requestDesc, aSuggestedName, aPassivatedContext, aCreateLightWeightRequestorWithoutStandardThread);
        } else
        {
            requestor = PRRequestorImpl.acquire(requestDesc, aSuggestedName, aPassivatedContext, aCreateLightWeightRequestorWithoutStandardThread);
        }
        return requestor;
    }
    
    /**
     * Both branches receive the one shared SchemeRegistryFactoryImpl created when the class loads.
     */
    public static final IAuthentication ctorAuthentication(PRRequestor aRequestor, Map aParams)
    {
        IAuthentication authentication = null;
        Object o;
        if (gAllowMultiplePRThreads && "BROWSER".equals(aRequestor.getTypeName()))
        {
            o = new SyncAuthentication(aRequestor, aParams, mAuthenticationSchemeFactory);
        } else
        {
            o = new Authentication(aRequestor, aParams, mAuthenticationSchemeFactory);
        }
        return (IAuthentication) o;
    }

    public static final IAuthentication ctorAuthentication(Map aContext, IPRRequestor aRequestor)
    {
        IAuthentication authentication = null;
        Object o;
        if (gAllowMultiplePRThreads && "BROWSER".equals(aRequestor.getTypeName()))
        {
            o = new SyncAuthentication(aContext, aRequestor, mAuthenticationSchemeFactory);
        } else
        {
            o = new Authentication(aContext, aRequestor, mAuthenticationSchemeFactory);
        }
        return (IAuthentication) o;
    }
	
	   /**
	    * Applies the same test as ctorAuthentication, so a requestor counts as multi-threaded
	    * exactly when it would get a SyncAuthentication.
	    */
	   public static boolean isMultiThreadRequestor(IPRRequestor aRequestor) {
	       return gAllowMultiplePRThreads && "BROWSER".equals(aRequestor.getTypeName());
    }

}
