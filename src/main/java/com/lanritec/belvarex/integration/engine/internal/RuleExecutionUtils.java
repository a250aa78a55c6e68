package com.lanritec.belvarex.integration.engine.internal;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.integration.engine.internal.mapping.ParseRuleUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ProcessingStatus;
import com.lanritec.belvarex.pub.runtime.ActivityTerminateException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.services.ServiceException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.io.Reader;

import org.w3c.dom.Element;

/**
 * This class provides utility methods that are used in the application integration layer to execute the rules.
 */
@SuppressWarnings("deprecation")
public class RuleExecutionUtils
{
    private static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: RuleExecutionUtils.java 157533 2015-10-08 08:40:48Z devuser $");

    private static final LogHelper oLog = new LogHelper(RuleExecutionUtils.class);
    
    private RuleExecutionUtils()
    {
    }

    /**
     * This method is used to call applyModel in Executable interface
     * 
     * @param aThread
     *            Thread instance to pick up stack context
     * @param aPage
     *            Input page sent to the model
     * @param aModelName
     *            Fully qualified name of the model
     */
    public static void applyModel(IPRThread aThread, ClipboardPage aPage, String aModelName)
    {
        // This is the only method that reuses the thread's current executable. It pops one only
        // when it had to create a temporary one, so an existing caller context stays on the stack.
        IExecutable oContextPtr = aThread.retrieveContext();
        boolean bPopTempExecutable = false;

        if (oContextPtr == null)
        {
            // no context, so make a temp one and pop it afterwards!
            bPopTempExecutable = true;
            oContextPtr = PREngineProvider.getSession().getExecutableInstance(aThread);
        }

        // we have context now always, so do work...
        try
        {
            com.lanritec.belvarex.pub.runtime.ParameterPage oApplyParams = PREngineProvider.getSession().ctorParameterPage();
            oContextPtr.applyModel(aPage, oApplyParams, aModelName);
        }
        finally
        {
            // Popping only the temporary executable keeps the stack depth the same as on entry,
            // even when applyModel throws.
            if (bPopTempExecutable)
            {
                oContextPtr.pop();
            }
        }
    } // applyModel

    /**
     * This method is used to call getStream in Executable interface
     * 
     * @param aThread
     *            Thread instance to pick up stack context
     * @param aStreamName
     *            Fully qualified stream name
     * @param aPage
     *            Input page
     * @param aParamPage
     *            The parameter page
     * @return the resulting xml
     */
    public static String getXMLStream(IPRThread aThread, String aStreamName, ClipboardPage aPage, ParameterPage aParamPage)
    {
        // A fresh executable is taken here and always popped in finally. The caller's parameter
        // page is used only when the new executable has none of its own.
        IExecutable oContextPtr = PREngineProvider.getSession().getExecutableInstance(aThread);
        ParameterPage pp = oContextPtr.getParameterPage();
        if (pp == null)
        {
            oContextPtr.setParameterPage(aParamPage);
        }

        // we have context now always, so do work...
        try
        {
            StringMap hsmParams = new HashStringMap();
            // These three keys select the XML stream of type MapFrom with the given name;
            // getHTMLStream sends no type key.
            hsmParams.putString("pxObjClass", "Rule-Obj-XML");
            hsmParams.putString("pyXMLType", "MapFrom");
            hsmParams.putString("pyStreamName", aStreamName);
            return oContextPtr.getStream(hsmParams, aPage);
        }
        finally
        {
            oContextPtr.pop();
        }
    } // getXMLStream

    /**
     * This method is used to call getStream in Executable interface
     * 
     * @param aThread
     *            Thread instance to pick up stack context
     * @param aStreamName
     *            Fully qualified stream name
     * @param aPage
     *            Input page
     * @param aParamPage
     *            The parameter page
     * @return the resulting html
     */
    public static String getHTMLStream(IPRThread aThread, String aStreamName, ClipboardPage aPage, ParameterPage aParamPage)
    {
        // Same rule as getXMLStream: a fresh executable, always popped, with the caller's
        // parameter page used only as a fallback.
        IExecutable oContextPtr = PREngineProvider.getSession().getExecutableInstance(aThread);
        ParameterPage pp = oContextPtr.getParameterPage();
        if (pp == null)
        {
            oContextPtr.setParameterPage(aParamPage);
        }

        // we have context now always, so do work...
        try
        {
            StringMap hsmParams = new HashStringMap();
            hsmParams.putString("pxObjClass", "Rule-Obj-HTML");
            hsmParams.putString("pyStreamName", aStreamName);
            return oContextPtr.getStream(hsmParams, aPage);
        }
        finally
        {
            oContextPtr.pop();
        }
    } // getHTMLStream

    /**
     * This method is used to apply an XML parse rule through ParseRuleUtils
     * 
     * @param aThread
     *            Thread instance to pick up stack context
     * @param aXMLData
     *            Input string xml data
     * @param aMapToKey
     *            The fully-qualified non-wildcard pattern (class or clipboard)
     * @param aTargetPage
     *            Page structure to be used with the parse rule (if mapTo is a relative pattern)
     * @throws PRException
     *             An error occurred parsing the XML data
     */
    public static void applyXMLParseRule(IPRThread aThread, String aXMLData, String aMapToKey, ClipboardPage aTargetPage)
            throws PRException
    {
        // Each applyXMLParseRule overload takes a fresh executable and pops it in finally, so the
        // stack is balanced even when parsing throws PRException.
        IExecutable oContextPtr = PREngineProvider.getSession().getExecutableInstance(aThread);

        try
        {
            ParseRuleUtils.invokeXMLParseRule(aThread, oContextPtr, aXMLData, aMapToKey, aTargetPage);
        }
        finally
        {
            oContextPtr.pop();
        }
    } // applyXMLParseRule

    /**
     * This method is used to apply an XML parse rule through ParseRuleUtils
     * 
     * @param aThread
     *            Thread instance to pick up stack context
     * @param aReader
     *            Input reader with xml data
     * @param aMapToKey
     *            The fully-qualified non-wildcard pattern (class or clipboard)
     * @param aTargetPage
     *            Page structure to be used with the parse rule (if mapTo is a relative pattern)
     * @throws PRException
     *             An error occurred parsing the XML data
     */
    public static void applyXMLParseRule(IPRThread aThread, Reader aReader, String aMapToKey, ClipboardPage aTargetPage)
            throws PRException
    {
        IExecutable oContextPtr = PREngineProvider.getSession().getExecutableInstance(aThread);

        try
        {
            ParseRuleUtils.invokeXMLParseRule(aThread, oContextPtr, aReader, aMapToKey, aTargetPage);
        }
        finally
        {
            oContextPtr.pop();
        }
    } // applyXMLParseRule

    /**
     * This method is used to apply an XML parse rule through ParseRuleUtils
     * 
     * @param aThread
     *            Thread instance to pick up stack context
     * @param aNode
     *            input Node to parse rule on
     * @param aMapToKey
     *            the fully-qualified non-wildcard pattern (class or clipboard)
     * @param aTargetPage
     *            Page structure to be used with the parse rule (if mapTo is a relative pattern)
     * @throws PRException
     *             An error occurred parsing the XML data
     */
    public static void applyXMLParseRule(IPRThread aThread, Element aNode, String aMapToKey, ClipboardPage aTargetPage)
            throws PRException
    {
        IExecutable oContextPtr = PREngineProvider.getSession().getExecutableInstance(aThread);
        try
        {
            ParseRuleUtils.invokeXMLParseRule(aThread, oContextPtr, aNode, aMapToKey, aTargetPage);
        }
        finally
        {
            oContextPtr.pop();
        }
    } // applyXMLParseRule
    
    
    /**
     * This method is used to apply an XML parse rule through ParseRuleUtils with ParameterPage
     * 
     * @param aThread
     *            Thread instance to pick up stack context
     * @param aNode
     *            Input Node to parse rule on
     * @param aMapToKey
     *            fully-qualified non-wildcard pattern (class or clipboard)
     * @param aTargetPage
     *            Page structure to be used with the parse rule (if mapTo is a relative pattern)
     * @param param
     *            the parameter page
     * @throws PRException
     *             An error occurred parsing the XML data
     */
    public static void applyXMLParseRule(IPRThread aThread, Element aNode, String aMapToKey, ClipboardPage aTargetPage, ParameterPage param)
            throws PRException
    {
        IExecutable oContextPtr = PREngineProvider.getSession().getExecutableInstance(aThread);

        try
        {
            ParseRuleUtils.invokeXMLParseRuleWithParam(aThread, oContextPtr, aNode, aMapToKey, aTargetPage, param);
        }
        finally
        {
            oContextPtr.pop();
        }
    } // applyXMLParseRule
    
    /**
     * This method is used to apply an XML parse rule through ParseRuleUtils with ParameterPage
     *
     * @param aThread
     *            Thread instance to pick up stack context
     * @param aReader
     *            Input reader with xml data
     * @param aMapToKey
     *            the fully-qualified non-wildcard pattern (class or clipboard)
     * @param aTargetPage
     *            Page structure to be used with the parse rule (if mapTo is a relative pattern)
     * @param param
     *            the parameter page
     * @throws PRException
     *             An error occurred parsing the XML data
     */
    public static void applyXMLParseRule(IPRThread aThread, Reader aReader, String aMapToKey, ClipboardPage aTargetPage, ParameterPage param)
            throws PRException
    {
        IExecutable oContextPtr = PREngineProvider.getSession().getExecutableInstance(aThread);

        try
        {
            ParseRuleUtils.invokeXMLParseRuleWithParam(aThread, oContextPtr, aReader, aMapToKey, aTargetPage, param);
        }
        finally
        {
            oContextPtr.pop();
        }
    } // applyXMLParseRule
    
    /**
     * This method is used to apply an XML parse rule through ParseRuleUtils with ParameterPage
     *
     * @param aThread
     *            Thread instance to pick up stack context
     * @param aXmlData
     *            Input XML data
     * @param aMapToKey
     *            the fully-qualified non-wildcard pattern (class or clipboard)
     * @param aTargetPage
     *            Page structure to be used with the parse rule (if mapTo is a relative pattern)
     * @param param
     *            the parameter page
     * @throws PRException
     *             An error occurred parsing the XML data
     */
    public static void applyXMLParseRule(IPRThread aThread, String aXmlData, String aMapToKey, ClipboardPage aTargetPage, ParameterPage param)
            throws PRException
    {
        IExecutable oContextPtr = PREngineProvider.getSession().getExecutableInstance(aThread);

        try
        {
            ParseRuleUtils.invokeXMLParseRuleWithParam(aThread, oContextPtr, aXmlData, aMapToKey, aTargetPage, param);
        }
        finally
        {
            oContextPtr.pop();
        }
    } // applyXMLParseRule    

    /**
     * Runs parse rule activity
     * 
     * @param aThread
     *            The thread instance.
     * @param aPrimaryPage
     *            The primary page; must hold the 'pyParseState' object.
     * @param aParamPage
     *            The parameter page.
     * @param aName
     *            The name of the parse rule
     * @return status of activity execution
     */
    public static ProcessingStatus runParseStructuredActivity(IPRThread aThread, ClipboardPage aPrimaryPage, ParameterPage aParamPage,
            String aName)
    {
        ProcessingStatus oStatus = null;
        if (oLog.isDebugEnabled())
        {
            oLog.debug("Running parse activity: " + aName);
        }

        // This check fails fast, before any executable is created, so nothing needs popping when
        // the parse state is missing.
        Object ps = aPrimaryPage.getObject("pyParseState");
        if (ps == null)
        {
            throw new PRRuntimeException("Must set the 'pyParseState' object on primary page.");
        }

        IExecutable oExecutablePtr = PREngineProvider.getSession().getExecutableInstance(aThread);
        try
        {
            StringMap hsmParams = new HashStringMap();
            // This uses put rather than putString, unlike the name key below; both store a String
            // value.
            hsmParams.put("pxObjClass", "Rule-Parse-Structured");
            hsmParams.putString("pyActivityName", aName);
            // The activity runs through doAction with the Rule-Parse-Structured class, not through
            // doActivity as in runActivity.
            oExecutablePtr.doAction(hsmParams, aPrimaryPage, aParamPage);
        }
        catch (ActivityTerminateException ate)
        {
            // Termination is not an error; the thread status is read below anyway.
            if (oLog.isDebugEnabled())
            {
                oLog.debug("Execution of activity " + aName + " was terminated.", ate);
            }
        }
        finally
        {
            // The status is read in finally, so it is returned after normal completion or
            // termination. Any other exception propagates after the pop and nothing is returned.
            oStatus = aThread.getStepStatus();
            if (oLog.isDebugEnabled())
            {
                if (oStatus == null)
                {
                    oLog.debug("Completed parse activity: " + aName + " *** status NOT available ***.");
                }
                else
                {
                    oLog.debug("Completed parse activity: " + aName + " with status " + oStatus.getLatestSeverityText());
                }
            }
            oExecutablePtr.pop();
        }
        
        // This may be null when the thread has no step status.
        return oStatus;
    }

    /**
     * Runs activity
     * 
     * @param aThread
     *            The thread instance.
     * @param aPrimaryPage
     *            The primary page. May be <code>null</code> if name of activity includes a class name.
     * @param aParamPage
     *            The parameter page. If <code>null</code>, the thread's parameter page or a new one is used.
     * @param aName
     *            The name of the activity - this can be a simple name, or a class dotted name.
     * @return the status after doing the work.
     */
    public static ProcessingStatus runActivity(IPRThread aThread, ClipboardPage aPrimaryPage, ParameterPage aParamPage, String aName)
    {
        // A null or empty name skips all work and returns null without creating an executable.
        if ((aName != null) && (aName.length() > 0))
        {
            // allow for dotted name
            String className = null;
            String name = aName;
            // The name is split only at the first dot. For example, "A.B.c" gives class "A" and
            // activity "B.c", and ".x" gives an empty class name.
            int pos = aName.indexOf(".");
            if (pos != -1)
            {
                className = aName.substring(0, pos);
                name = aName.substring(pos + 1);
            }

            ProcessingStatus oStatus = null;
            if (oLog.isDebugEnabled())
            {
                oLog.debug("Running activity: " + name);
            }

            IExecutable oExecutablePtr = PREngineProvider.getSession().getExecutableInstance(aThread);
            try
            {
                StringMap hsmParams = new HashStringMap();
                hsmParams.putString("pyActivityName", name);
                if (className != null)
                {
                    hsmParams.putString("pyClassName", className);
                    // When a class name is given and no page is passed, a new page of that class
                    // is created so the activity has a primary page. With no class name, a null
                    // page is passed through as is.
                    if (aPrimaryPage == null)
                    {
                        aPrimaryPage = oExecutablePtr.createPage(className, "");
                    }
                }
                // The parameter page falls back first to the thread's own page and then to a new
                // empty page, so doActivity never gets a null parameter page.
                if (aParamPage == null)
                {
                    aParamPage = aThread.getPublicAPI().getParameterPage();
                    if (aParamPage == null)
                    {
                        aParamPage = new ParameterPage();
                    }
                }
                oExecutablePtr.doActivity(hsmParams, aPrimaryPage, aParamPage);
            }
            catch (ActivityTerminateException ate)
            {
                // Termination is not an error; the thread status is read below anyway.
                if (oLog.isDebugEnabled())
                {
                    oLog.debug("Execution of activity " + name + " was terminated.", ate);
                }
            }
            finally
            {
                // The step status is taken before the pop, whether the activity completed or was
                // terminated.
                oStatus = aThread.getStepStatus();
                if (oLog.isDebugEnabled())
                {
                    if (oStatus == null)
                    {
                        oLog.debug("Completed activity: " + name + " *** status NOT available ***.");
                    }
                    else
                    {
                        oLog.debug("Completed activity: " + name + " with status " + oStatus.getLatestSeverityText());
                    }
                }
                // The pop runs last in finally, so the stack stays balanced on every path out of
                // the try.
                oExecutablePtr.pop();
            }

            return oStatus;
        }

        // This message is not guarded by isDebugEnabled, unlike the other debug calls here.
        oLog.debug("No activity specified, no activity performed.");
        return null;
    }

    /**
     * Runs activity on thread
     * 
     * @param aThread
     *            <code>IPRThread</code> instance
     * @param aPrimaryPageClass
     *            primary page class
     * @param aActivity
     *            activity name
     * @param aPrimaryPage
     *            primary page
     * @param aParamPage
     *            parameters page
     */
    public static void runServiceActivity(IPRThread aThread, String aPrimaryPageClass, String aActivity, ClipboardPage aPrimaryPage,
            ParameterPage aParamPage)
    {

        if (oLog.isDebugEnabled())
        {
            // StringUtils.concat is called only when debug is enabled, so the string is not built
            // otherwise.
            oLog.debug(StringUtils.concat(0, "Invoking activity '", aPrimaryPageClass, ".", aActivity, "'"));
        }
        // The appended activity is run by runActivitiesAlt below, so it must be appended first.
        aThread.appendActivity(1, aPrimaryPageClass, aActivity, aPrimaryPage, aParamPage);

        // The activity is appended even when its name is empty, but it is only run, and its status
        // only checked, when the name is non-empty.
        if (!"".equals(aActivity))
        {
            try
            {
                aThread.runActivitiesAlt();
            }
            catch (Throwable e)
            {
            	// Only an exception whose cause message holds both phrases is turned into a
            	// privilege ServiceException. Every other Throwable, including one with no cause
            	// or no message, is rethrown unchanged.
            	Throwable cause =  e.getCause();
            	String ERROR_MSG = "rules with this name in the rulebase, but none matched this request";
            	String ERROR_MSG2 =  "were defined in rulesets which are not in your rulesetlist";
            	if ( cause != null && 
            			cause.getMessage() != null && 
            			cause.getMessage().contains(ERROR_MSG) && 
            			cause.getMessage().contains(ERROR_MSG2) ) {
            		// The caught exception goes to the log, but the thrown ServiceException
            		// carries only this fixed text and the "privilege" error type, so callers
            		// never see the rulebase message.
            		String errorMsg = "Authorization failed, please contact system administrator.";
            		oLog.error(errorMsg, e);
            		ServiceException se = new ServiceException(errorMsg);
                    se.setErrorType("privilege");
                    throw se;
            	} else {
            		throw e;
            	}
            }
            // Insufficient privileges are reported through the thread page's `pxMethodStatus`.
            String activityExecutionStatus = aThread.getThreadPage().getStringIfPresent("pxMethodStatus", true);
            // Running the activity can end without throwing even when access was refused, so the
            // thread page status is checked as well. This case also sets the usage layer, which
            // the exception-based path does not.
            if ( activityExecutionStatus != null && activityExecutionStatus.contains("Fail: pyRuleExecutionNoAccess")) {
            	String errorMsg = "Authorization failed due to insufficient privileges, please contact system administrator.";
                ServiceException se = new ServiceException(errorMsg);
                se.setErrorType("privilege");
                se.setUsageLayer("Pega-API");
                throw se;
            }
        }
    }
}
