package com.lanritec.belvarex.session.internal.mgmt;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.basic.RuleSetSpecificationCache;
import com.lanritec.belvarex.exec.internal.declare.util.DeclarativeReporterLogger;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.generation.external.library.LibraryUtility;
import com.lanritec.belvarex.integration.engine.external.AlertsHelper;
import com.lanritec.belvarex.monitor.eventlogger.MapSerializer;
import com.lanritec.belvarex.monitor.external.runtime.ApplicationProfiler;
import com.lanritec.belvarex.monitor.external.tracer.TraceProfiler;
import com.lanritec.belvarex.monitor.external.tracer.TracerSession;
import com.lanritec.belvarex.priv.ClipboardAPI;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.SecurityAlertCode;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.runtime.IChannelInterface;
import com.lanritec.belvarex.priv.runtime.IHtmlParserUtility;
import com.lanritec.belvarex.priv.tracer.ActivityTraceInfo;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.priv.ui.inspector.IUIInspectorUtils;
import com.lanritec.belvarex.priv.util.RequestorIdMasker;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.IDesignTemplateUtils;
import com.lanritec.belvarex.pub.context.PRAbandonProcessingException;
import com.lanritec.belvarex.pub.context.PRAuthentication;
import com.lanritec.belvarex.pub.context.PRAuthorization;
import com.lanritec.belvarex.pub.context.PRSecurityException;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.database.RulesetContext;
import com.lanritec.belvarex.pub.runtime.ActivityTerminateException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.internal.engineinterface.service.ThreadSwitchHelper;
import com.lanritec.belvarex.session.internal.stats.StatsCollector;
import com.lanritec.belvarex.session.internal.stats.lookuplist.LookupListStats;
import com.lanritec.belvarex.session.internal.utils.ContentDispositionHeaderBuilder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.function.BiConsumer;

public class Executable implements IExecutable, MapSerializer, com.lanritec.platform.executionengine.runtime.Runtime
{
	private static final String NO_ACCESS_FIELDVALUE = "pyRuleExecutionNoAccess";
	public static final String ACTIVITY_EXEC_NOACCESS = "jAPIFlow-ActivityExecutionNoAccess";
	private static final String MAYSTART_FALSE = "pyInputMayStart_False";
	private static final String DENY_EXEC_DENIED     = "RuleSecurityModeDeny:RuleExecutionDenied";
	private static final String WARN_EXEC_PERMIT  = "RuleSecurityModeWarn:RuleExecutionPermitted";
	private static final String VERSION =
	  ModuleVersion
	    .register("$Id: Executable.java 207693 2016-08-11 23:17:59Z builduser $");

	protected static final LogHelper oLog = new LogHelper(Executable.class);

	protected static final LogHelper oLogAutomation = new LogHelper("doAutomation");
	
	protected static final LogHelper oLogWhenExecution = new LogHelper("WhenBadStepLogger");

	protected static final LogHelper oLogStackFrame =
		new LogHelper(StackFrameInformation.class);

	protected static final LogHelper oLogClipboardProperty =
		new LogHelper(ClipboardProperty.class);

	private static final LogHelper oLogRuleSetDependencyCheck =
		new LogHelper("RulesetDependencyCheck");
	
	private static final LogHelper oLogGRP10688 =
		new LogHelper("PersistCacheObjects");

	protected static final LogHelper oLogAuditRules = new LogHelper("AuditRules");

	private static final LogHelper oLogExecuteActivity =
		new LogHelper("LogActivityExecution");

	private static final LogHelper oLogAssemblyFallback =
		new LogHelper("AssemblyFallback");

	protected static final StatsCollector ollcStats = new LookupListStats();


	private static final String US_ASCII_ENCODING = "US-ASCII";


	private static final RequestorIdMasker mRequestorIdMasker = new RequestorIdMasker();

	public static final String DECISION_TREE_RESULT = "DecisionTreeResult";
	/**
	 * Stores a decision tree result as a parameter under DECISION_TREE_RESULT.
	 */
	public static final BiConsumer<Executable, String> DECISION_TREE_RESULT_CONSUMER  = (exec,
			result) -> exec.putParamValue(DECISION_TREE_RESULT, result);
	public static final String DECISION_TABLE_RESULT = "DecisionResult";
	/**
	 * Stores a decision table result as a parameter under DECISION_TABLE_RESULT.
	 */
	public static final BiConsumer<Executable, String> DECISION_TABLE_RESULT_CONSUMER  = (exec,
			result) -> exec.putParamValue(DECISION_TABLE_RESULT, result);

	protected final Executable mCaller;

	protected final IPRThread mThread;

	protected TracerSession mTracer;
	protected TracerSession mBackgroundTracer;


	protected final PRStackFrameImpl mFirstFrame;

	protected PRStackFrameImpl mTopOfStack;

	private Map<String, List<ClipboardPage>> mScopedContexts = null;

	private Assembler mFUAInstance = null;


	final private StackFrameInformation mStackFrameInfo =
		new StackFrameInformation();

	private String mActivityClassName = "";

	private String mActivityRuleSet = "";

	private RulesetContext mRulesetContext = null;

	private Set mChainingApprovedPropertySet = null;

	private boolean mIsBackwardChaining;

	private boolean mIsAutoChainAvoided;

	private boolean mIsPreventMissingPropertyException = false;

	private boolean mLastBooleanInterpretation = true;

	private TraceProfiler mTraceProfile = null;

	private Stack mApplicationProfilerStack;

	protected ApplicationProfiler mProfiler;

	private String mActivityType = "";

	private boolean mTimingConnect = false;

	private boolean mIsInputProcessing = false;

	private String mActivityStepDetails = "";

	private static boolean gPerfLabETagsEnabled;

	private static ActivityTerminateException gTerminateActivitySingleton;
	
	private static boolean gCreateMissingPages;

	private static final boolean gLegacyAllowed;

	private static boolean gReturnTracebacksToClients;

	public static final boolean gDisableFieldValueLookups;

	protected static final boolean gStreamOutputDuringAssembly;

	private static final boolean glookuplistStatsEnabled;

	private static boolean gPreventmissingpropertyexceptionforbackwardchaining;

	private static boolean gUseAssemblyTimeWhenClass;

	private LibraryUtility libUtility = null;

	private IDesignTemplateUtils mDesignTemplateUtils = null;

	private IUIInspectorUtils mUIInspectorUtils = null;

	private static final IHtmlParserUtility mHtmlParserUtils;

	private static final boolean gAuditLoggingAllowed;
	
	private static List<String> gAuditWhitelist;


	private AlertsHelper mConnectElapsed = null;

	private boolean mInBuilder = false;

	private static final String IP_DELIM = "\t";

	private static final String DISPATCH_ACTIVITY_PARAM = "pyDispatchActivity";

	private static final String PZASSEMBLEPREPROCESS = "pzAssemblePreprocess";
	private static final String DOFUASSEMBLY = "doFUAssembly";
	private static final ContentDispositionHeaderBuilder mContentDispositionHeaderBuilder;
	private static final IChannelInterface channelInterface;

	private boolean mTrackRuleForCollection = false;
	private RuleTraceInfo mRuleTraceInfoForCollection;
	
	private static final boolean useLocatePages;
	
	private static final ThreadSwitchHelper threadSwitchHelper;
	
	private static final Map<String, Boolean> RSMWarnedPrivileges;
	
	private ClipboardAPI clipboardAPI;

	private static RuleSetSpecificationCache rsSpec;

	/**
	 * Creates the top-level executable; it has no caller and owns the initial stack frame.
	 */
	private Executable(IPRThread aThread)
	{
		mCaller = null;
		mThread = aThread;

		if (oLog.isDebugEnabled())
		{
			oLog.debug(
				"Creating a top-level executable for thread: " + aThread.getName()
					+ " belonging to Requestor " + aThread.getRequestor().getId(),
				new Exception());
		}

		// The tracer session is looked up or created here; child executables inherit it from their
		// caller instead.
		mTracer = getOrCreateTracerSession(mThread);


		mFirstFrame =
			StackFrameFactoryImpl.getInstance().acquire(aThread,
				PRStackFrame.Type.INITIAL_EXECUTION, "initial Executable");
		mTopOfStack = mFirstFrame;

		mStackFrameInfo.recordCallerIfTop();
		// A method status left from an earlier request is cleared so it does not leak into this
		// one.
		mThread.getThreadPage().remove("pxMethodStatus");
		// Makes this executable the thread's current context; getInitial refuses to run once one
		// exists.
		mThread.updateContext(this);
		libUtility = PREngineProvider.getGen().createLibraryUtility(mThread);
	}

	public static IExecutable getInitial(IPRThread aThread)
	{
		// Only one top-level executable may exist per thread; a second request is logged and
		// throws.
		if (aThread.retrieveContext() != null)
		{
			PRRuntimeException ex = new PRRuntimeException("Executable-ExcessInitial");
			oLog.error(
				"Failed to get initial executable for thread: " + aThread.getName()
					+ " belonging to Requestor " + aThread.getRequestor().getId(),
				ex);
			throw ex;
		}

		return new Executable(aThread);
	}

	@Override
	public void setInBuilder(boolean builder)
	{
		mInBuilder = builder;
	}

	public boolean getInBuilder()
	{
		return mInBuilder;
	}

	/**
	 * The logger argument is not used; only the thread page stream is set.
	 */
	public static void setStreamOnThreadPageWithAlert(ClipboardPage aThreadPage,
		String aStreamContents, LogHelper aLogger)
	{
		aThreadPage.putString("pxHTMLStream", aStreamContents);
	}

	/**
	 * Creates a nested executable that shares the caller's thread, tracer, ruleset context and
	 * clipboard API and starts on the caller's top stack frame.
	 */
	public Executable(IExecutable aCaller)
	{
		mCaller = (Executable) aCaller;
		mThread = ((Executable) aCaller).mThread;

		if (oLog.isDebugEnabled())
		{
			oLog.debug("Creating another executable for thread: " + mThread.getName()
				+ " belonging to Requestor " + mThread.getRequestor().getId(),
				new Exception());
		}

		// Falls back to the caller's background tracer when no foreground tracer is set; both may
		// be null.
		if (((Executable) aCaller).mTracer != null)
		{
			mTracer = ((Executable) aCaller).mTracer;
		}
		else
		{
			mTracer = ((Executable) aCaller).mBackgroundTracer;
		}


		mFirstFrame = ((Executable) aCaller).mTopOfStack;
		mTopOfStack = ((Executable) aCaller).mTopOfStack;


		// The caller must be the thread's current context; a mismatch is logged as fatal but
		// construction continues.
		if (mThread.retrieveContext() != mCaller)
		{
			oLog.fatal("Usage error - next Executable not based on current");
		}

		mStackFrameInfo.recordCallerIfTop();


		// The new executable replaces the caller as the thread's context, so getInstance nests the
		// next one under it.
		mThread.updateContext(this);

		mRulesetContext = ((Executable) aCaller).mRulesetContext;
		mChainingApprovedPropertySet = ((Executable) aCaller).mChainingApprovedPropertySet;

		ClipboardPage declContextPage =
			mThread.getPageInThread("pyDeclarativeContext");
		// Chaining flags come from the declarative context page when present, defaulting to true;
		// otherwise they are inherited from the caller.
		if (declContextPage != null)
		{
			mIsBackwardChaining = declContextPage.getBoolean(
				"pzNeedsChainingValue", true);
			if (Executable.gPreventmissingpropertyexceptionforbackwardchaining)
            {
                mIsPreventMissingPropertyException = declContextPage.getBoolean(
                    "pzPreventMissingPropertyException", true);
            }
		}
		else
		{
			mIsBackwardChaining = mCaller.mIsBackwardChaining;
			mIsAutoChainAvoided = mCaller.mIsAutoChainAvoided;
		}
		mInBuilder = ((Executable) aCaller).getInBuilder();

		libUtility = PREngineProvider.getGen().createLibraryUtility(mThread);
		
		this.clipboardAPI = mCaller.clipboardAPI;
	}

	/**
	 * Returns a top-level executable for a thread without one, otherwise a child of the current
	 * context.
	 */
	public static IExecutable getInstance(IPRThread aThread)
	{
		IExecutable context = aThread.retrieveContext();

		if (context == null)
		{
			context = new Executable(aThread);
		}
		else
		{
			context = new Executable(context);
		}

		return context;
	}

	@Override
	public PRAuthentication getAuthenticationHandle()
	{
		IPRRequestor req = mThread.getRequestor();
		return req.getAuthentication();
	}

	@Override
	public boolean activityProlog(StringMap aLocalVars, ActivityTraceInfo aRuleInUse)
	{
		// A null rule is treated as the UNKNOWN placeholder so the getters below never see null.
		if (aRuleInUse == null)
		{
			aRuleInUse = ActivityTraceInfo.UNKNOWN;
		}

		// Builder mode lifts the authenticated-only requirement.
		boolean bAuthenticatedOnly = aRuleInUse.getAuthenticatedOnly() && !mInBuilder;

		// Stored so isInputProcessing checks below and later steps can tell ONCHANGE activities
		// apart.
		mActivityType = aRuleInUse.getActivityType();

		// Reset on every activity so connect timing from an earlier activity does not carry over.
		mTimingConnect = false;
		if (mTracer != null)
		{

			if ("Rule-Declare-Collection".equalsIgnoreCase(aRuleInUse.getRuleType()))
			{
				logTraceEvent("Declare Collection", "Collection Begin", null,
					aRuleInUse, aRuleInUse.getInsKey(), null, true, getPrimaryPage(),
					getParameterPage(), null);
			}
			else
			{
				mTraceProfile = PREngineProvider.getMon().ctorTraceProfiler();
				mTraceProfile.startActivity();
				mTracer.traceActivityBegin(this, aLocalVars, aRuleInUse);
			}
		}

		String aInsKey = aRuleInUse.getInsKey();
		mActivityClassName = aInsKey;
		mActivityRuleSet = aRuleInUse.getRuleSetName();

		if (gAuditLoggingAllowed && oLogAuditRules.isInfoEnabled())
		{
			outputAuditMSG("Activity Start", aRuleInUse.getActivityType(),
				aRuleInUse.getKeyName(), aRuleInUse.getInsKey(),
				aRuleInUse.getRuleSetName(), aRuleInUse.getRuleSetVersion());
		}

		boolean isDispatchedActivity = isDispatchedActivity() ;
		
		boolean isFirstActivity = isFirstActivity();
		// The may-start check applies only to the first activity started from input; nested calls
		// skip it.
		if (!aRuleInUse.getMayStart() && isFirstActivity)
		{
			// An ONCHANGE activity run during input processing is exempt from the may-start check.
			boolean isInputOnChange = (isInputProcessing() && mActivityType != null
				&& mActivityType.equals("ONCHANGE"));
			if (!isInputOnChange)
			{
				if (PREngineProvider.getSession().static_PRNodeImpl().getNodeTypeChar() == IPRNode.NodeType.WEB)
				{
					String error = StringUtils.concat(0, "Acitivity '",
						aRuleInUse.getKeyName(),
						"' was not allowed to run in WEB node because <" + "it is not in the allowed activities list/"
							+ "it's pyInputMayStart property is not set/" + "it requires authentication" + ">");
					oLog.alertSecurity(SecurityAlertCode.SECU0003, error);
				}
				else
				{
					ParameterPage parmPage = getParameterPage();
					String msgParm = aRuleInUse.getKeyName().replace(' ', '\t');
					String message =
						StringUtils.concat(0,
							"This activity may not be called directly from input: ",
								aInsKey);
					logTraceEvent("Activity Begin", "Activity Begin", "FAIL", aRuleInUse,
						message, "java", true, getPrimaryPage(), parmPage, null);
					oLog.error(message, new PRRuntimeException(ACTIVITY_EXEC_NOACCESS, msgParm));
				}
				return false;
			}
		}

		if (bAuthenticatedOnly)
		{
			IPRRequestor req = mThread.getRequestor();

			if (!req.getAuthentication().isAuthenticated())
			{

				// Always true, so an unauthenticated requestor is always rejected here.
				boolean mustAuthenticate = true;

				String message;

				if (mustAuthenticate)
				{
					if (PREngineProvider.getSession().static_PRNodeImpl()
						.getNodeTypeChar() == IPRNode.NodeType.WEB)
					{
						message = StringUtils.concat(0, "Acitivity '", aRuleInUse.getKeyName(),
							"' was not allowed to run in WEB node because <" + "it is not in the allowed activities list/"
								+ "it's pyInputMayStart property is not set/"
								+ "it requires authentication" + ">");
						oLog.alertSecurity(SecurityAlertCode.SECU0003, message);
					}
					else
					{
						message =
							StringUtils.concat(0,
								"Only authenticated client may start this activity: ",
									aInsKey, " ReqID=" + req.getId());

						updateStepStatusAndLog(message, ACTIVITY_EXEC_NOACCESS, aInsKey);
					}

					// Nested two or more levels deep, or on a non-APP requestor, the failure is
					// reported by returning false; only a first-level call on an APP requestor
					// throws.
					if ((mCaller != null && mCaller.mCaller != null)
						|| !"APP".equals(mThread.getRequestor().getTypeName()))
					{
						return false;
					}

					throw new PRSecurityException(message);
				}
			}

		}


		IAuthorization authorization = (IAuthorization) mThread.getAuthorization();

		// Holding any one listed role admits the activity at once, before privileges are checked.
		String[] roles = aRuleInUse.getRoles();
		for (int i = 0; i < roles.length; i++)
		{
			if (authorization.haveRole(roles[i]) == true)
			{
				startPalForConnector(aRuleInUse);
				return true;
			}
		}
		// Reached only when no listed role matched; a role match above returns true before any
		// privilege check runs.
		String[] privilegeNames = aRuleInUse.getPrivilegeNames();	
		boolean hasPrivilegeSpec = privilegeNames.length > 0;
		if (hasPrivilegeSpec)
		{
			if (havePrivilege(privilegeNames, aRuleInUse.getPrivilegeClasses()))
			{
				startPalForConnector(aRuleInUse);
				return true;
			}
			else
			{
				String ruleSecurityMode = getRuleSecurityMode();
				// In DENY mode the checks below decide; any other mode rejects here
				if (!RuleSecurityMode.DENY.toString().equalsIgnoreCase(ruleSecurityMode))
				{
					List<String> privilegeLists = new ArrayList<String>();
					String[] privilegeClasses = aRuleInUse.getPrivilegeClasses();
					// Assumes the privilege class array is at least as long as the names array,
					// index for index.
					for (int index = 0; index < privilegeNames.length; ++index)
					{
						privilegeLists.add(privilegeClasses[index] + ":" + privilegeNames[index]);
					}
					updateStepStatusAndLog(
						StringUtils.concat(0, "InsufficientPrivileges:RuleExecutionDenied: ",
							aInsKey, "Missing privileges:", privilegeLists.toString(), ", AccessGroup:",
							authorization.getCurrentAccessGroup()),
						NO_ACCESS_FIELDVALUE, aInsKey, privilegeLists.toString(),
						authorization.getCurrentAccessGroup());
					return false;
				}
			}
		}


		// A top-level or dispatched activity passes only on an implicit privilege, even if it
		// holds no explicit privilege spec; on failure the status is recorded and the method falls
		// through to return false.
		if (isFirstActivity || isDispatchedActivity)
		{
			boolean hasImplicitPrivilege = hasImplicitPrivilege(aRuleInUse);
			if (hasImplicitPrivilege)
			{
				startPalForConnector(aRuleInUse);
				return true;
			}
			else
			{
				updateStepStatusAndLog(StringUtils.concat(0, "InsufficientPrivileges:RuleExecutionDenied: ",
					aInsKey),
					NO_ACCESS_FIELDVALUE, aInsKey);
			}
		}
		else if (!hasPrivilegeSpec)
		{
			startPalForConnector(aRuleInUse);
			return true;
		}
		else
		{
			String message =
				StringUtils.concat(0, "Unable to authorize activity execution: ", aInsKey);
			updateStepStatusAndLog(message, ACTIVITY_EXEC_NOACCESS, aInsKey);
			return false;
		}
		return false;
	}

	@Override
	public void activityStepProlog(StringMap aLocalVars, ActivityTraceInfo aRuleInUse,
		String aStep, String aStepMethod)
	{
		if (oLogClipboardProperty.isDebugEnabled()
			|| DeclarativeReporterLogger.isDeclarativeReporterLoggingEnabled())
		{
			StringBuilder activityStepDetails = StringBuilderFactory.acquire(512);

			activityStepDetails.append(aRuleInUse.getInsKey()).append("; step ").append(aStep)
				.append(" (").append(aStepMethod).append(")");

			mActivityStepDetails = StringBuilderFactory.exchangeForString(activityStepDetails);
		}

		// Status -1 abandons processing before any tracing or profiling starts for the step.
		if (mThread.getRequestor().getRequestorStatus() == -1)
		{
			throw new PRAbandonProcessingException();
		}

		if (mTracer != null)
		{
			if ("Rule-Declare-Collection".equalsIgnoreCase(aRuleInUse.getRuleType()))
			{
				logTraceEvent("Declare Collection", "Step Begin", null, aRuleInUse,
					aRuleInUse.getInsKey(), aStepMethod, aStep, true, getPrimaryPage(),
					false, getParameterPage(), null);
			}
			else
			{
				// The trace profiler is created in activityProlog only for non-collection
				// activities with a tracer present, so this relies on that prolog having run
				// first.
				mTraceProfile.startStep();
				mTracer.traceActivityStepBegin(this, aLocalVars, aRuleInUse, aStep, aStepMethod);
			}
		}

		if (mThread.getMonThreadState().getProfileThisThread())
		{
			prologUpdateApplicationProfiler();
		}
	}

	@Override
	public PRAuthorization getAuthorizationHandle()
	{
		return mThread.getAuthorization();
	}

	@Override
	public void activityStepWhenProlog(RuleTraceInfo aRuleInUse)
	{
		if (mThread.getRequestor().getRequestorStatus() == -1)
		{
			throw new PRAbandonProcessingException();
		}

		if (mTracer != null)
		{
			// A when condition can run without an activity prolog on this executable, so the
			// profiler is created on demand here.
			if (mTraceProfile == null)
				mTraceProfile = PREngineProvider.getMon().ctorTraceProfiler();
			mTraceProfile.startWhen();
			mTracer.traceActivityWhenBegin(this, aRuleInUse);
		}
		if (mThread.getMonThreadState().getProfileThisThread())
		{
			prologUpdateApplicationProfiler();
		}
	}

	private void updateStepStatusAndLog(String message, String fieldValue, String aInsKey)
	{
		updateStepStatusAndLog(message, fieldValue, aInsKey, null, null);
	}

	private void updateStepStatusAndLog(String message, String fieldValue, String aInsKey,
		String privilege, String AccessGroup)
	{
		String msgParm = getMessageParam();
		// Privilege and access group are appended only for the no-access field value and only when
		// both are given; the tab delimiters keep them as separate message parameters.
		if (NO_ACCESS_FIELDVALUE.equals(fieldValue) && null != privilege && null != AccessGroup)
		{
			msgParm = StringUtils.concat(0, msgParm, "Missing Privileges:", privilege,
				IP_DELIM, ", AccessGroup:", AccessGroup, IP_DELIM);
		}
		// Step status is added before the error is logged, so the status is recorded even if
		// logging fails.
		getStepStatus().add(30, fieldValue, msgParm);
		oLog.error(message, new PRRuntimeException(fieldValue, msgParm));
	}

	private String getMessageParam()
	{
		// Message parameters start with the activity key and a tab so later values split into
		// their own fields.
		return StringUtils.concat(0, mActivityClassName, "\t ");
	}

	@Override
	public boolean isFirstActivity()
	{
		boolean isFirstActivity = false;
		ParameterPage parmPage = getParameterPage();
		if (parmPage != null && parmPage.getString("pyActivity") != null &&
			!parmPage.getAsBoolean("pzIsQueuedActivity") && mCaller != null)
		{
			// The top-level executable has no caller, so a null grandparent means this is the
			// first executable below it.
			IExecutable rootCaller = mCaller.mCaller;
			if (rootCaller == null)
			{
				isFirstActivity = true;
			}
		}
		return isFirstActivity;
	}

}
