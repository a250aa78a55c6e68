package com.lanritec.belvarex.session.internal.mgmt;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.internal.bootstrap.PRBootstrapDataSource;
import com.lanritec.belvarex.monitor.eventlogger.MapSerializer;
import com.lanritec.belvarex.priv.IAccessManagerProvider;
import com.lanritec.belvarex.priv.IPropertySecurity;
import com.lanritec.belvarex.priv.LogContext;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.context.IPegaMultiTenantUtils;
import com.lanritec.belvarex.priv.context.PegaNode;
import com.lanritec.belvarex.priv.extract.ExtractInfo;
import com.lanritec.belvarex.priv.factory.ThreadLocalStringMapFactoryImpl;
import com.lanritec.belvarex.priv.sqlgeneration.IRDSqlGenerator;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.clipboard.PRStringFormat;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringMapFactory;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.internal.async.RecentsDaemon;
import com.lanritec.belvarex.session.internal.authorization.access.PropertySecurity;
import com.lanritec.belvarex.session.internal.mgmt.base.MultiThreadHelper;
import com.lanritec.belvarex.session.internal.mgmt.util.CSRFUtil;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class Executable
implements IExecutable,
MapSerializer,
com.lanritec.platform.executionengine.runtime.Runtime
{
	protected static final LogHelper oLogWhenExecution = new LogHelper("WhenBadStepLogger");

	protected static final LogHelper oLogAuditRules = new LogHelper("AuditRules");

	protected final IPRThread mThread;

	protected PRStackFrameImpl mTopOfStack;

	/** SECTION VIII - PROPERTY REFERENCE ACCESS *****************************
	 *   **************************************************************** */

	protected static final boolean gStreamOutputDuringAssembly;

	private static boolean gUseAssemblyTimeWhenClass;

	public void setViaPropRef(
		String aReference, String[] parsedReference, ClipboardPage aBasePage, BigDecimal aValue, String aEntryCode, boolean aIgnoreDeclaratives, boolean aValidate
	)
	{
		// With no entry code the value is stored as is; otherwise it is first converted to its
		// Pega string form and passed along with the original typed value.
		if (aEntryCode == null)
		{
			setViaPropRef(aReference, parsedReference, aBasePage, (Object)aValue, aEntryCode, aIgnoreDeclaratives, aValidate);
		}
		else
		{
			// The entry code's second character picks the target type for formatting, so a
			// non-null entry code must be at least two characters long or charAt(1) throws. A null
			// entry code skips formatting and passes the raw value through as an Object.
			char theType = Character.toUpperCase(aEntryCode.charAt(1));

			setViaPropRef(aReference, parsedReference, aBasePage, PRStringFormat.bigDecimalToPega(theType, aValue), aValue, aEntryCode, aIgnoreDeclaratives, aValidate);
		}
	}

	public void setViaPropRef(String aReference, String[] parsedReference, ClipboardPage aBasePage, boolean aValue, String aEntryCode, boolean aIgnoreDeclaratives, boolean aValidate)
	{
		// Same pattern as the BigDecimal overload: a null entry code boxes the boolean and stores
		// it unformatted.
		if (aEntryCode == null)
			setViaPropRef(aReference, parsedReference, aBasePage, (Object)Boolean.valueOf(aValue), aEntryCode, aIgnoreDeclaratives, aValidate);
		else
		{
			char theType = Character.toUpperCase(aEntryCode.charAt(1));

			setViaPropRef(aReference, parsedReference, aBasePage, PRStringFormat.booleanToPega(theType, aValue), Boolean.valueOf(aValue), aEntryCode, aIgnoreDeclaratives, aValidate);
		}
	}

	public void setViaPropRef(String aReference, String[] parsedReference, ClipboardPage aBasePage, Date aValue, String aEntryCode, boolean aIgnoreDeclaratives, boolean aValidate)
	{
		if (aEntryCode == null)
			setViaPropRef(aReference, parsedReference, aBasePage, (Object)aValue, aEntryCode, aIgnoreDeclaratives, aValidate);
		else
		{
			char theType = Character.toUpperCase(aEntryCode.charAt(1));

			setViaPropRef(aReference, parsedReference, aBasePage, PRStringFormat.dateToPega(theType, aValue), aValue, aEntryCode, aIgnoreDeclaratives, aValidate);
		}
	}

	public void setViaPropRef(String aReference, String[] parsedReference, ClipboardPage aBasePage, double aValue, String aEntryCode, boolean aIgnoreDeclaratives, boolean aValidate)
	{
		if (aEntryCode == null)
			setViaPropRef(aReference, parsedReference, aBasePage, (Object)Double.valueOf(aValue), aEntryCode, aIgnoreDeclaratives, aValidate);
		else
		{
			char theType = Character.toUpperCase(aEntryCode.charAt(1));

			setViaPropRef(aReference, parsedReference, aBasePage, PRStringFormat.doubleToPega(theType, aValue), Double.valueOf(aValue), aEntryCode, aIgnoreDeclaratives, aValidate);

		}
	}

	public void setViaPropRef(
		String aReference, String[] parsedReference, ClipboardPage aBasePage, Double aValue, String aEntryCode, boolean aIgnoreDeclaratives, boolean aValidate
	)
	{
		// Unboxes and delegates to the primitive overload, so a null Double throws
		// NullPointerException here.
		setViaPropRef(aReference, parsedReference, aBasePage, aValue.doubleValue(), aEntryCode, aIgnoreDeclaratives, aValidate);
	}

	public void setViaPropRef(
		String aReference, String[] parsedReference, ClipboardPage aBasePage, int aValue, String aEntryCode, boolean aIgnoreDeclaratives, boolean aValidate
	)
	{
		if (aEntryCode == null)
			setViaPropRef(aReference, parsedReference, aBasePage, (Object)Integer.valueOf(aValue), aEntryCode, aIgnoreDeclaratives, aValidate);
		else
		{
			char theType = Character.toUpperCase(aEntryCode.charAt(1));

			setViaPropRef(aReference, parsedReference, aBasePage, PRStringFormat.intToPega(theType, aValue), Integer.valueOf(aValue), aEntryCode, aIgnoreDeclaratives, aValidate);
		}
	}

	public void setViaPropRef(
		String aReference, String[] parsedReference, ClipboardPage aBasePage, Integer aValue, String aEntryCode, boolean aIgnoreDeclaratives, boolean aValidate
	)
	{
		// Unlike the Double overload, this skips the primitive int overload and goes straight to
		// the formatted form with the Integer as the typed value, so no entry-code check happens
		// and a null Integer throws NullPointerException.
		setViaPropRef(aReference, parsedReference, aBasePage, aValue.intValue(), aValue, aEntryCode, aIgnoreDeclaratives, aValidate);
	}


	/** SECTION XV - MISC *****************************************************
	 *   **************************************************************** */

	public String getCSRFSessionToken()
	{
		return ((IPRRequestor) this.getRequestor()).getToken(this.getRequestor().getId());
	}

	public boolean isCSRFMitigationEnabled()
	{
		return CSRFUtil.getInstance().isCSRFMitigationEnabled(this.getRequestor());
	}

	public boolean			isDirectStreamingAllowed ( )
	{
		return gStreamOutputDuringAssembly;
	}

	public IAccessManagerProvider getAccessManagerProvider ( )
	{
		return AccessManagerProvider.getInstance();
	}

	public IPropertySecurity getPropertySecurity()
	{
		return PropertySecurity.getInstance();
	}

	/**
	 *  Extracts the work object through the data engine, using the thread's database.
	 *  @param workObject - workObject to extract.
	 *  @param extractInfo - extractInfo for the work object.
	 */
	public void extractWorkObject(ClipboardPage workObject, ExtractInfo extractInfo)
	{
		PREngineProvider.getData().extractWorkObject(workObject, extractInfo, (EngineDatabase) this.mThread.getDatabase());
	}

	/**
	 * Executes the deferred SQL through the data engine, using the thread's database.
	 *
	 * @param pyExtractSQL
	 */
	public void executeDeferredSQL(ClipboardPage pyExtractSQL)
	{
		PREngineProvider.getData().executeDeferredSQL(pyExtractSQL, (EngineDatabase) this.mThread.getDatabase());
	}

	/**
	 * Returns the instance of IPegaMultiTenantUtils.
	 */
	public IPegaMultiTenantUtils getMultiTenantUtils()
	{
		return MultiTenantUtilsImpl.getInstance();
	}

	public IRDSqlGenerator getRDSqlGenerator(ClipboardPage primaryPage, ParameterPage paramPage)
	{
		return PREngineProvider.getData().getRDSqlGenerator(primaryPage, paramPage, this.getThread());
	}

	public void persistPendingRecents()
	{
		// Pending recents are persisted only while the daemon is enabled. Database errors are
		// logged and not rethrown.
		if (RecentsDaemon.getInstance().isEnabled())
		{
			try
			{
				RecentsDaemon.getInstance().persistPendingRecentsForOperator(this.mThread.getRequestor(), this.mThread);
			}
			catch (DatabaseException dbe)
			{
				oLog.error("Caught exception while trying to persist pending recents ", dbe);
			}
		}
	}

	/**
	 * Resolve the sort function name
	 * @param aProperty
	 * @return The name of the comparison function for the property type
	 */
	public String getSortComparisonFunction(ClipboardProperty aProperty)
	{
		String result = "defaultCompareStrings";

		// Only single-valued properties ('s' mode) get a type-specific comparator. Lists, groups,
		// null properties and unlisted type codes all fall back to string comparison.
		if (aProperty != null && aProperty.getMode() == 's') // single-valued
		{
			switch(aProperty.getType())
			{
			case 'C':
				result = "defaultCompareTimes";
				break;
			case 'D':
				result = "defaultCompareDates";
				break;
			case 'E':
				result = "defaultCompareDecimals";
				break;
			case 'M':
				result = "defaultCompareDates";
				break;
			case 'N':
				result = "defaultCompareNumbers";
				break;
			case 'R':
				result = "defaultCompareDecimals";
				break;
			case 'S':
				result = "defaultCompareBooleans";
				break;
			}
		}

		return result;
	}

	/**
	 *  Remove the datapage instance for the supplied datapage name.
	 *  @param aDataPageName - the name of the declarative datapage to remove
	 */
	public boolean removeDataPage(String aDataPageName)
	{
		return getDeclarativePageUtils().deleteDeclarativePageInstance(aDataPageName, null);
	}

	/**
	 *  Remove the datapage instance for the supplied datapage name.
	 *  @param aDataPageName - the name of the declarative datapage to remove
	 *  @param aParamPage - the parameters that are used to reference the datapage
	 */
	public boolean removeDataPage(String aDataPageName, ParameterPage aParamPage)
	{
		return getDeclarativePageUtils().deleteDeclarativePageInstance(aDataPageName, aParamPage);
	}

	/**
	 * Remove a datapage.
	 * @param aPageName - the page to be made dirty (removed)
	 * @param aIfPresent - used to accomplish signature differentiation
	 * @param aParams - pairs of required parameters
	 */
	public boolean removeDataPage(String aPageName, boolean aIfPresent, String... aParams)
	{
		// Parameters come as name/value pairs, so ("id", "7", "mode", "x") becomes two entries. An
		// odd count, such as three values, throws InvalidReferenceException, and an empty list
		// removes the unparameterised instance.
		if (aParams.length == 0)
		{
			return removeDataPage(aPageName, null);
		}
		else if (aParams.length % 2 == 0) // arguments should be in pairs
		{
			ParameterPage paramPage = new ParameterPage();
			for (int idx = 0; idx < aParams.length; idx += 2)
			{
				paramPage.putParamValue(aParams[idx], aParams[idx+1]);
			}
			return removeDataPage(aPageName, paramPage);
		}
		else
		{
			throw new InvalidReferenceException(aPageName, "Incorrect parameter collection passed to removeDataPage: <" + Arrays.toString(aParams) + ">");
		}
	}

	public String getWorkPoolOrImplClass(String propertyWithClassName, boolean useImplementationClass)
	{
		return PREngineProvider.getData().getWorkPoolOrImplClass(propertyWithClassName, useImplementationClass);
	}

	public void setStreamWithAlert(ClipboardPage aThreadPage, String aStreamContents, LogHelper aLogger)
	{
		setStreamOnThreadPageWithAlert ( aThreadPage, aStreamContents, aLogger );

	}

	public boolean isValidDataPage(String dataPageName)
	{
		boolean valid = PREngineProvider.getExec().getDeclarativePageDirectory().isDataPageName(dataPageName);
		// A name that is not a data page name returns false right away. Otherwise the result
		// depends on whether this thread has a definition for the page.
		if (valid)
		{
			return((IPRThread)getThread()).getDeclarativePageUtils().hasDeclarePageDefinition(dataPageName);
		}
		return valid;

	}

	/**
	 * This is methods is used to get the correct version of codeset based on
	 * the bootstrap.properties
	 *
	 * @param aCodeSetName
	 *            name of the codeset
	 * @return version of the codeset
	 */
	public String getActiveCodeSetVersion(String aCodeSetName)
	{
		// The version is read from the bootstrap property
		// "com.lanritec.belvarex.bootstrap.codeset.version." followed by the codeset name. Without
		// such a property the lookup returns null.
		String aCodeSetProperty = "com.lanritec.belvarex.bootstrap.codeset.version." + aCodeSetName;
		return PRBootstrapDataSource.getBootstrapProperties().getProperty(aCodeSetProperty);
	}

	/**
	 * This method adds the reference of the prThread to the stack frame
	 *
	 * @param prThread
	 */
	public void holdLockOfOtherThread(IPRThread prThread)
	{
		// When no stack frame has been pushed yet, the reference is not recorded and an error is
		// logged instead. A stack trace is attached only when gPrintStackTrace is set.
		if(this.mTopOfStack != null)
		{
			if(MultiThreadHelper.mtLog.isDebugEnabled())
				MultiThreadHelper.mtLog.debug("Adding the reference of thread "+prThread.getName()+" to the executable's stackframe"); //$NON-NLS-1$ //$NON-NLS-2$
			this.mTopOfStack.holdLockOfOtherThread(prThread);
		}
		else
		{
			MultiThreadHelper.mtLog.error("Failed to add the reference of thread"+prThread.getName()+" on a stackframe that is not initialized", MultiThreadHelper.gPrintStackTrace?new Exception():null);//$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	public void incrReqSharedPagesLockHeld ( )
	{
		// Unlike holdLockOfOtherThread, this does not check for a null mTopOfStack, so it must be
		// called only while a frame is on the stack. Increments and decrements are expected to be
		// balanced on the same frame.
		this.mTopOfStack.incrReqSharedPagesLockHeld();
	}

	public void decrReqSharedPagesLockHeld ( )
	{
		this.mTopOfStack.decrReqSharedPagesLockHeld();
	}

	/**
	 * Evaluate when rule with specified class and rule key.
	 * @param aBlockName
	 * @param aAssemblyTimeClass the exprs class used by the declare expression
	 * @param aAssemblyTimeWhenClass the Step Page class used by the declare expression
	 * @return
	 */
	public boolean invokeWhen(String aBlockName, String aAssemblyTimeClass, String aAssemblyTimeWhenClass)
	{
		return invokeWhen(aBlockName, aAssemblyTimeClass, aAssemblyTimeWhenClass, true);
	}

	/**
	 * Evaluate when rule with specified class and rule key.
	 * @param aBlockName
	 * @param aAssemblyTimeClass the expr's class used by the declare expression
	 * @param aAssemblyTimeWhenClass the Step Page class used by the declare expression
	 * @return
	 */
	public boolean invokeWhen(String aBlockName, String aAssemblyTimeClass, String aAssemblyTimeWhenClass, boolean aEnableLogging)
	{
		// The key map comes from a thread-local factory and must be released in the finally block,
		// even when evaluation throws, so the pooled map is returned.
		StringMapFactory smFactory = PREngineProvider.getExec().getThreadLocalStringMapFactory();
		StringMap keys = smFactory.acquire();
		try
		{
			// set up the key for the when rule
			keys.putString("pxObjClass", "Rule-Obj-When");
			keys.putString("pyBlockName", aBlockName);
			ClipboardPage stepPage = getStepPage();
			boolean usingClassFromStepPage = true;
			String className = null;
			if (stepPage != null)
				className = stepPage.getClassName();
			// Class resolution order is the step page's class first, then an assembly-time class,
			// then "@baseclass". A null or empty name at each stage falls through to the next.
			if (className == null || className.length() == 0)
			{
				usingClassFromStepPage = false;
				// The static switch gUseAssemblyTimeWhenClass chooses between the step page class
				// and the expression class captured at assembly time.
				className = gUseAssemblyTimeWhenClass ? aAssemblyTimeWhenClass : aAssemblyTimeClass;
			}
			if (className == null || className.length() == 0)
			{
				usingClassFromStepPage = false;
				className = "@baseclass";
			}
			// The debug message is logged only when a fallback class was used. A Throwable is
			// attached so the call site shows up in the log.
			if (!usingClassFromStepPage && oLogWhenExecution.isDebugEnabled())
			{
				oLogWhenExecution.debug("Executable.invokeWhen(String, String, String) using \"" + className + "\" as the pyClassName "
					+ ": aBlockName = " + aBlockName + " : aAssemblyTimeClass = " + aAssemblyTimeClass + " : aAssemblyTimeStepPageClass = " + aAssemblyTimeWhenClass, new Throwable());
			}
			keys.putString("pyClassName", className);
			// evaluate the when rule
			return evaluateWhen(keys, aEnableLogging);
		}
		finally
		{
			smFactory.release(keys);
		}
	}

	/**
	 * Actually execute a activity with the specified class
	 * @param aStepPage step page
	 * @param aParamPage parameter page
	 * @param aName activity name
	 * @param aAssemblyTimeClass class of the current assembly
	 * @param aExplicitClass class actually specified in the activity call
	 */
	public void invokeActivity(ClipboardPage aStepPage, ParameterPage aParamPage, String aName, String aAssemblyTimeClass, String aExplicitClass)
	{
		// get a keys object we can use to pass data
		StringMap keys = ThreadLocalStringMapFactoryImpl.getFactory().acquire();
		try
		{
			// set up the key for the activity
			keys.putString("pxObjClass", "Rule-Obj-Activity");
			keys.putString("pyActivityName", aName);

			ClipboardPage stepPage = aStepPage;
			// An explicit class wins. Otherwise the step page's class is used, and the
			// assembly-time class is the last resort, which may itself be null.
			String className = aExplicitClass == null ? "" : aExplicitClass;

			if (className.length() == 0  &&  stepPage != null)
				className = stepPage.getClassName();
			// finally try the assemblytime class
			if (className == null || className.length() == 0)
				className = aAssemblyTimeClass;

			keys.putString("pyClassName", className);
			// invoke the activity
			doActivity(keys, stepPage, aParamPage);
		}
		finally
		{
			// free up the keys object
			ThreadLocalStringMapFactoryImpl.getFactory().release(keys);
		}
	}

	public ParameterPage invokeAutomation(ParameterPage aParamPage, String aName, String resourceClass)
	{
		// get a keys object we can use to pass data
		StringMap keys = ThreadLocalStringMapFactoryImpl.getFactory().acquire();
		try
		{
			// set up the key for the activity
			keys.putString("pxObjClass", "Rule-Obj-Activity");
			keys.putString("pyActivityName", aName);
			keys.putString("pyClassName", resourceClass);

			return doAutomation(keys, aParamPage);
		}
		finally
		{
			// free up the keys object
			ThreadLocalStringMapFactoryImpl.getFactory().release(keys);
		}
	}


	/* (non-Javadoc)
	 * @see com.lanritec.platform.executionengine.runtime.Runtime#logCandidateList(java.util.Map, java.lang.String)
	 */
	public void logCandidateList(Map aParams, String aAspect)
	{
		// Aspects that do not use V-Tables return without doing anything. Assembler failures are
		// logged and not rethrown, so callers never see them.
		if(!PREngineProvider.getGen().useVTableFor(aAspect))
		{
			// Only done for aspects that use V-Tables.
			return;
		}

		try
		{
			PREngineProvider.getGen().logExecutionRuleCandidates(this, (StringMap)aParams, aAspect);
		}
		catch(FirstUseAssemblerException e)
		{
			Executable.oLog.error("Unable to log candidates", e);
		}
	}

	public void reloadCandidateList(Map aParams, String aAspect, boolean forceReassemblyOnFirstUse)
	{
		// Candidate reloading is refused in a multi-tenant environment before any other check is
		// made.
		if (((PegaNode) this.getRequestor().getNode()).isMultiTenantEnvironment())
		{
			throw new PRRuntimeException("reloadCandidateList() is unavailable in a MultiTenant Environment");
		}

		if (!PREngineProvider.getGen().useVTableFor(aAspect))
		{
			// Only done for aspects that use V-Tables.
			return;
		}

		try
		{
			PREngineProvider.getGen().reloadExecutionRuleCandidates(this, (StringMap)aParams, aAspect, forceReassemblyOnFirstUse);
		}
		catch(FirstUseAssemblerException e)
		{
			Executable.oLog.error("Unable to reload candidates", e);
		}
	}


	public void rebuildVTRulesForChangedPreprocessActivity(String pzInsKey, String preprocessActivityName, String appliesTo)
	{
	}


	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.session.external.mgmt.IExecutable#pushStackFrame(com.lanritec.belvarex.pub.runtime.ParameterPage, boolean, boolean, com.lanritec.belvarex.pub.context.PRStackFrame.Type, java.lang.String)
	 */
	public PRStackFrame pushStackFrame(ParameterPage aNewParam, boolean aSetPrimary, boolean aNewStatus, PRStackFrame.Type aType, String aLabel1)
	{
		return this.pushStackFrame(aNewParam, aSetPrimary, aNewStatus, aType, aLabel1, null, null);
	}

	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.session.external.mgmt.IExecutable#pushStackFrame(com.lanritec.belvarex.pub.runtime.ParameterPage, com.lanritec.belvarex.pub.clipboard.ClipboardPage, boolean, boolean, com.lanritec.belvarex.pub.context.PRStackFrame.Type, java.lang.String)
	 */
	public PRStackFrame pushStackFrame(ParameterPage aNewParam, ClipboardPage aStepPage, boolean aSetPrimary, boolean aNewStatus, PRStackFrame.Type aType, String aLabel1)
	{
		return this.pushStackFrame(aNewParam, aStepPage, aSetPrimary, aNewStatus, aType, aLabel1, null, null);
	}

	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.session.external.mgmt.IExecutable#pushStackFrame(com.lanritec.belvarex.pub.runtime.ParameterPage, com.lanritec.belvarex.pub.clipboard.ClipboardPage, boolean, boolean, com.lanritec.belvarex.pub.context.PRStackFrame.Type, java.lang.String, java.lang.String)
	 */
	public PRStackFrame pushStackFrame(ParameterPage aNewParam, ClipboardPage aStepPage, boolean aSetPrimary, boolean aNewStatus, PRStackFrame.Type aType, String aLabel1, String aLabel2)
	{
		return this.pushStackFrame(aNewParam, aStepPage, aSetPrimary, aNewStatus, aType, aLabel1, aLabel2, null);
	}

	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.session.external.mgmt.IExecutable#pushStackFrame(com.lanritec.belvarex.pub.runtime.ParameterPage, boolean, boolean, com.lanritec.belvarex.pub.context.PRStackFrame.Type, java.lang.String, java.lang.String)
	 */
	public PRStackFrame pushStackFrame(ParameterPage aNewParam, boolean aSetPrimary, boolean aNewStatus, PRStackFrame.Type aType, String aLabel1, String aLabel2)
	{
		return this.pushStackFrame(aNewParam, aSetPrimary, aNewStatus, aType, aLabel1, aLabel2, null);
	}

	
	public boolean notUseCachedCssSkins()
	{
		return PREngineProvider.getGen().useAnyVTable();
	}
	  
	public String generateSkinCssFileKey(List cssFiles, List postCssFiles) 
	{
		return PREngineProvider.getExec().getConclusionCache().generateSkinCssFileKey(((IAuthorization)this.getThread().getAuthorization()).getRuleSets(), 
				cssFiles, postCssFiles);  
	}
    
	private static List<String> gAuditWhitelist;
	
	private void outputAuditMSG(String aAuditEvent, String aAuditType, String aAuditName, String aAuditKey, String aRuleSet, String aRuleSetVersion)
	{
		try
		{
			// A null whitelist audits every rule name; otherwise only names in the list are
			// logged.
			if (gAuditWhitelist == null || (gAuditWhitelist.contains(aAuditName)))
			{
				LogContext.put("AuditEvent", aAuditEvent);
				LogContext.put("AuditType", aAuditType);
				LogContext.put("AuditName", aAuditName);
				LogContext.put("AuditKey", aAuditKey);
				LogContext.put("AuditRuleset", aRuleSet);
				LogContext.put("AuditRulesetVersion", aRuleSetVersion);
	
				// Correlation values are copied into the log context only when the thread page
				// exists and the property is present.
				if (this.mThread != null  &&  this.mThread.getThreadPage() != null)
				{
					ClipboardProperty ac = null;
					ac = this.mThread.getThreadPage().getIfPresent("AuditCorrelation1");
					if (ac != null)
						LogContext.put("AuditCorrelation1", ac.getStringValue());
	
					ac = this.mThread.getThreadPage().getIfPresent("AuditCorrelation2");
					if (ac != null)
						LogContext.put("AuditCorrelation2", ac.getStringValue());
				}
	
				// The message text is empty because the audit data is carried in the LogContext
				// entries set above.
				Executable.oLogAuditRules.info("");
			}
		}
		catch (Throwable t)
		{
			// Don't allow a problem with logging to cause functional problems
		}
	}
	
	protected static final LogHelper oLog = new LogHelper(Executable.class);

	public void queueRecentsForDelete(ClipboardPage aPage)
	{
		// In a multi-tenant environment the page is stamped with the tenant ID hash before it is
		// queued or deleted, so the record stays scoped to that tenant.
		if (((IPRNode)this.getRequestor().getNode()).isMultiTenantEnvironment())
		{
			aPage.putString("pzTenantId", ((IPRRequestor) this.getRequestor()).getTenantIDHash());
		}
		if (RecentsDaemon.getInstance().isEnabled())
		{

			// When the recents daemon is enabled, the delete is queued with a copy of the page,
			// and any pending save for the same pyRecordKey is dropped so the record is not saved
			// again afterwards.
			this.mThread.getRequestor().queueRecentsForDelete(aPage.copy());
			Map queuedRecents = this.mThread.getRequestor().getRecentsQueuedForSave();
			if(queuedRecents != null)
			{
				// The queued-save map is shared, so the removal is done while holding its monitor.
				synchronized (queuedRecents)
				{
					if(queuedRecents != null)
						queuedRecents.remove(aPage.getString("pyRecordKey"));
				}
			}
		}
		else
		{
			try
			{
				// When the daemon is disabled, the record is deleted right away. A database
				// failure is logged and not rethrown.
				RecentsDaemon.getInstance().deleteRecentRecord((IPRThread) this.getThread(),aPage);

			}
			catch (DatabaseException dbe)
			{
				oLog.error("Caught exception while trying to delete recent ", dbe);
			}
		}
	}
}
