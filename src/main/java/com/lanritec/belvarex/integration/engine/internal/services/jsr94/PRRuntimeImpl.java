/*
 * Creates JSR 94 stateful and stateless rule sessions for a service named by a dotted URI, and
 * lists the registered service URIs. A single ServiceHelper, obtained once from the factory,
 * answers both the registration lookups and the service info lookups. Both session factories pad a
 * two-part URI with ".*", look up the ServiceInfo, and return null when none is found. Otherwise
 * they build metadata whose URI is forced to the padded form, and wrap it in a session of the
 * matching kind.
 */
package com.lanritec.belvarex.integration.engine.internal.services.jsr94;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.services.jsr94.ServiceInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.rules.RuleExecutionSetMetadata;
import javax.rules.StatefulRuleSession;
import javax.rules.StatelessRuleSession;

/**
 * Creates stateful and stateless rule sessions for a service identified by its URI,
 * and lists the registered services.
 */
public class PRRuntimeImpl
{
	static final long serialVersionUID = 1605070119251920000L;

    public static final String COPYRIGHT = "Copyright (c) 2003  Example Vendor Corp.";
    public static final String VERSION = ModuleVersion.
            register("$Id: PRRuntimeImpl.java,v 1.3 2006/05/01 20:46:35 bkent Exp $");
    private static final LogHelper oLog = new LogHelper(PRRuntimeImpl.class);
    /**
     * One helper is shared by all instances and all threads, because it is created once when the
     * class loads.
     */
    private static final ServiceHelper oServiceHelper = ServiceInterfaceFactory.
            getServiceHelper(1);

    /**
     * Returns the service registrations; unless returnQualifiedAltURI is set, a
     * parenthesized qualifier is stripped from each entry.
     */
    public List getRegistrations(boolean returnQualifiedAltURI)
    {
        if (oLog.isDebugEnabled())
        {
            oLog.debug("getRegistrations() - Start");
        }

        List reges = null;
        List resgistrations = null;
        try
        {
            // This is the only call that throws the caught exception, so after a failure no list
            // has been built and the method returns null.
            reges = oServiceHelper.getRegistrations(1);

            if (!returnQualifiedAltURI)
            {
            	resgistrations = new ArrayList();
                if (oLog.isDebugEnabled())
                {
                    oLog.debug("getRegistrations() - Cleaning list");
                }
                for (int i = 0, cnt = reges.size(); i < cnt; i++)
                {
                    String item = (String) reges.get(i);
                    // Only entries containing both '(' and ')' are cut at the first '(':
                    // "p.C.m(alt)" becomes "p.C.m", while "p.C.m(x" is kept whole.
                    if ((item.indexOf('(') != -1) && (item.indexOf(')') != -1))
                    {
                        resgistrations.add(item.substring(0, item.indexOf('(')));
                    }
                    else
                    {
                        resgistrations.add(item);
                    }
                }
            }
            else
            {
            	// Here the helper's own list is returned, not a copy.
            	resgistrations = reges;
        	}

            if (oLog.isDebugEnabled())
            {
                oLog.debug("getRegistrations() - End");
            }
        }
        catch (com.lanritec.belvarex.priv.services.jsr94.PRServiceException e)
        {
            oLog.error("getRegistrations() ; error retrieving registrations", e);
        }

        return resgistrations;
    }

    /**
     * Utility method used to obtain a StatelessRuleSession
     *  @param aURI describes the URI that this session will invoke
     *  @return - StatelessRuleSession is returned, or null if no service is found
     */
    public StatelessRuleSession createStatelessRuleSession(String aURI, Map aMapProperties) throws
            com.lanritec.belvarex.priv.services.jsr94.PRServiceException
    {
        if (oLog.isDebugEnabled())
        {
            oLog.debug("createStatelessRuleSession() - Start");
        }

        // check if there are only two tokens and then add .*
        StringTokenizer st = new StringTokenizer(aURI, ".");
        // "pkg.Cls" has two tokens and becomes "pkg.Cls.*". URIs with one token or with three or
        // more tokens are looked up unchanged.
        if (st.countTokens() == 2)
        {
            aURI = aURI + ".*";
        }

        ServiceInfo objServiceInfo = oServiceHelper.getServiceInfo(aURI);

        // A missing service is logged only at debug level and returned as null, not thrown.
        if (objServiceInfo == null)
        {
            if (oLog.isDebugEnabled())
            {
                oLog.debug("Unable to locate ruleset " + aURI);
            }
            return null;
        }
        // We need to get the ExecutionSetMetaData
        RuleExecutionSetMetadata objMetadata = new com.lanritec.belvarex.priv.services.jsr94.PRExecutionSetMetadata(objServiceInfo);
        ((com.lanritec.belvarex.priv.services.jsr94.PRExecutionSetMetadata)objMetadata).setURI(aURI);

        // The metadata carries the padded URI, for example "pkg.Cls.*", not the URI built from
        // ServiceInfo.
        PRStatelessSession ruleSession = new PRStatelessSession(objServiceInfo,
                objMetadata, aMapProperties);

        if (oLog.isDebugEnabled())
        {
            oLog.debug("createStatelessRuleSession() - End");
        }
        return ruleSession;
    }

    /**
     * Utility method used to obtain a StatefulRuleSession
     *  @param aUri describes the URI that this session will invoke
     *  @return - StatefulRuleSession is returned, or null if no service is found
     */

    public StatefulRuleSession createStatefulRuleSession(String aUri, Map aMapProperties) throws
            com.lanritec.belvarex.priv.services.jsr94.PRServiceException
    {
        if (oLog.isDebugEnabled())
        {
            oLog.debug("createStatefulRuleSession() - Start");
        }

        // check if there are only two tokens and then add .*
        StringTokenizer st = new StringTokenizer(aUri, ".");
        // Same padding rule as the stateless factory, so both kinds of session resolve a URI to
        // the same service.
        if (st.countTokens() == 2)
        {
            aUri = aUri + ".*";
        }

        ServiceInfo objServiceInfo = oServiceHelper.getServiceInfo(aUri);

        if (objServiceInfo == null)
        {
            if (oLog.isDebugEnabled())
            {
                oLog.debug("Unable to locate ruleset " + aUri);
            }
            return null;
        }
        // We need to get the ExecutionSetMetaData
        RuleExecutionSetMetadata objMetadata = new com.lanritec.belvarex.priv.services.jsr94.PRExecutionSetMetadata(objServiceInfo);
        ((com.lanritec.belvarex.priv.services.jsr94.PRExecutionSetMetadata)objMetadata).setURI(aUri);

        // Only the session class differs from createStatelessRuleSession; the lookup, metadata and
        // null handling are identical.
        PRStatefulSession ruleSession = new PRStatefulSession(objServiceInfo,
                objMetadata, aMapProperties);

        if (oLog.isDebugEnabled())
        {
            oLog.debug("createStatefulRuleSession() - End");
        }
        return ruleSession;
    }
}
