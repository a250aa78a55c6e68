package com.lanritec.belvarex.engine.runtime;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.authorization.Authorization;
import com.lanritec.belvarex.authorization.AuthorizationUtils;
import com.lanritec.belvarex.authorization.context.ContextUtils;
import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.crypto.PRCryptoImpl;
import com.lanritec.belvarex.engine.clipboard.ChangedPropertyLists;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.engine.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.engine.clipboard.DeclarativeSupport;
import com.lanritec.belvarex.engine.clipboard.PropertyReference;
import com.lanritec.belvarex.engine.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.engine.clipboard.Sorter;
import com.lanritec.belvarex.engine.clipboard.compare.ComparePagesAPIImpl;
import com.lanritec.belvarex.engine.context.Agent;
import com.lanritec.belvarex.engine.context.AgentQueue;
import com.lanritec.belvarex.engine.context.AgentRuleUtils;
import com.lanritec.belvarex.engine.context.AgentUtilsImpl;
import com.lanritec.belvarex.engine.context.ContextManager;
import com.lanritec.belvarex.engine.context.PRNodeImpl;
import com.lanritec.belvarex.engine.context.PRRequestorImpl;
import com.lanritec.belvarex.engine.context.PRStackFrameImpl;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.context.ProcessingStatusImpl;
import com.lanritec.belvarex.engine.context.RuleUsage;
import com.lanritec.belvarex.engine.database.CacheContainer;
import com.lanritec.belvarex.engine.database.ClassDefinitionImpl;
import com.lanritec.belvarex.engine.database.DatabaseConfiguration;
import com.lanritec.belvarex.engine.database.DatabaseImpl;
import com.lanritec.belvarex.engine.database.InstanceName;
import com.lanritec.belvarex.engine.dictionary.DictionaryImpl;
import com.lanritec.belvarex.engine.dictionary.PropertyInfoPublic;
import com.lanritec.belvarex.engine.factory.NonInteractiveStreamRequestFactory;
import com.lanritec.belvarex.engine.factory.PRObjectWrapperFactoryImpl;
import com.lanritec.belvarex.engine.factory.StackFrameFactory;
import com.lanritec.belvarex.engine.generator.FUAInstance;
import com.lanritec.belvarex.engine.generator.FUAManager;
import com.lanritec.belvarex.engine.generator.JavaGenerationUtilImpl;
import com.lanritec.belvarex.engine.generator.RuleAssemblyUtilsImpl;
import com.lanritec.belvarex.engine.generator.RuleDependencyInformation;
import com.lanritec.belvarex.engine.generator.StreamBuilderAssembler;
import com.lanritec.belvarex.engine.generator.jsp.JSPTagProcessor;
import com.lanritec.belvarex.engine.infengine.ChainingEngine;
import com.lanritec.belvarex.engine.infengine.ChainingRuleDesignation;
import com.lanritec.belvarex.engine.infengine.DeclarativeCommon;
import com.lanritec.belvarex.engine.infengine.DependencyNetwork;
import com.lanritec.belvarex.engine.infengine.IVariableDesignation;
import com.lanritec.belvarex.engine.infengine.InfEngUtilsImpl;
import com.lanritec.belvarex.engine.infengine.InferenceEngine;
import com.lanritec.belvarex.engine.infengine.cbi.AtomicChangeReference;
import com.lanritec.belvarex.engine.pal.PALCount;
import com.lanritec.belvarex.engine.pal.PALDuration;
import com.lanritec.belvarex.engine.pal.PALDurationStatistic;
import com.lanritec.belvarex.engine.pal.PALImpl;
import com.lanritec.belvarex.engine.pal.PALStatistic;
import com.lanritec.belvarex.engine.pmd.PRJavaAnalyzer;
import com.lanritec.belvarex.engine.runtime.jsp.InternalJSPFactory;
import com.lanritec.belvarex.engine.runtime.jsp.NonInteractiveStreamRequest;
import com.lanritec.belvarex.engine.runtime.jsp.StreamServlet;
import com.lanritec.belvarex.engine.search.RuleIndexer;
import com.lanritec.belvarex.engine.search.RuleSearch;
import com.lanritec.belvarex.engine.tracer.TraceProfiler;
import com.lanritec.belvarex.engine.tracer.TracerSession;
import com.lanritec.belvarex.engine.tracer.TracerSessionRack;
import com.lanritec.belvarex.engine.tracer.TracerUserWatchRack;
import com.lanritec.belvarex.nativeutil.ProfileAgent;
import com.lanritec.belvarex.priv.DeclarativePageUtils;
import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.InfEngUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.priv.factory.PRObjectWrapperFactory;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.generator.PegaRuleAssemblyUtils;
import com.lanritec.belvarex.priv.rulemgmt.RuleMgmtUtils;
import com.lanritec.belvarex.priv.search.IndexerAPI;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.priv.util.ServiceUtilsPriv;
import com.lanritec.belvarex.priv.util.StackTrace;
import com.lanritec.belvarex.priv.web.StaticContentUtils;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.ClipboardPropertyCollection;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.clipboard.PRStringFormat;
import com.lanritec.belvarex.pub.clipboard.WrongModeException;
import com.lanritec.belvarex.pub.context.AgentUtils;
import com.lanritec.belvarex.pub.context.InvalidLocaleException;
import com.lanritec.belvarex.pub.context.PRAbandonProcessingException;
import com.lanritec.belvarex.pub.context.PRAuthentication;
import com.lanritec.belvarex.pub.context.PRAuthorization;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.context.PRStackFrameNotTopException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ProcessingStatus;
import com.lanritec.belvarex.pub.crypto.IPRCrypto;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.RulesetContext;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyAliasInfo;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.generator.RuleNotFoundException;
import com.lanritec.belvarex.pub.infengine.ChainingException;
import com.lanritec.belvarex.pub.infengine.MissingPropertyException;
import com.lanritec.belvarex.pub.pal.PAL;
import com.lanritec.belvarex.pub.runtime.Activity;
import com.lanritec.belvarex.pub.runtime.ActivityTerminateException;
import com.lanritec.belvarex.pub.runtime.EditInput;
import com.lanritec.belvarex.pub.runtime.EditValidate;
import com.lanritec.belvarex.pub.runtime.GeneratedJava;
import com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException;
import com.lanritec.belvarex.pub.runtime.MetadataAvail;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.ParseState;
import com.lanritec.belvarex.pub.runtime.PropertyAlias;
import com.lanritec.belvarex.pub.runtime.RuleGenerationException;
import com.lanritec.belvarex.pub.runtime.StreamBuilder;
import com.lanritec.belvarex.pub.runtime.WhenBlock;
import com.lanritec.belvarex.pub.tracer.TracerUserWatchList;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.belvarex.pub.util.EFormUtils;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.PRSystemSettings;
import com.lanritec.belvarex.pub.util.ParseUtils;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.pub.util.ServiceUtils;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.pub.util.XMLUtils;
import com.lanritec.belvarex.services.AlertsHelper;
import com.lanritec.belvarex.staticcontent.StaticContentUtilsImpl;
import com.lanritec.belvarex.storage.fs.resadaptor.RAFile;
import com.lanritec.belvarex.util.BasicLocale;
import com.lanritec.belvarex.util.DeclarativeConversionUtility;
import com.lanritec.belvarex.util.JspStreamConverter;
import com.lanritec.belvarex.util.LibraryUtil;
import com.lanritec.belvarex.util.PRCryptoUtils;
import com.lanritec.belvarex.util.PRDateTimeUtils;
import com.lanritec.belvarex.util.PREFormUtils;
import com.lanritec.belvarex.util.PRParseUtils;
import com.lanritec.belvarex.util.PRRuleMgmtUtils;
import com.lanritec.belvarex.util.PRServiceUtils;
import com.lanritec.belvarex.util.PRServiceUtilsPriv;
import com.lanritec.belvarex.util.RuleCollection;
import com.lanritec.belvarex.util.RuleSetSpecificationImpl;
import com.lanritec.belvarex.util.RulesetList;
import com.lanritec.belvarex.util.StringBufferWriter;
import com.lanritec.belvarex.util.SystemSettings;
import com.lanritec.belvarex.util.collections.ListOfObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.jsp.JspFactory;

public class Executable implements PegaAPI {

    /** Copyright notice */
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";

    public static final String VERSION = ModuleVersion
            .register("$Id: Executable.java,v 1.310 2007/03/23 21:16:00 devuser Exp $");

    // Private log object
    protected static final LogHelper oLog = new LogHelper(Executable.class);

    /** Helper log instance specific to logging stack frame data. */
    protected static final LogHelper oLogStackFrame = new LogHelper(StackFrameInformation.class);

    /** Helper log instance specific to logging retrieval of properties. */
    protected static final LogHelper oLogClipboardProperty = new LogHelper(ClipboardProperty.class);

    protected final Executable mCaller;

    // Current thread
    protected final PRThreadImpl mThread;

    // Current tracer (captured at construction)
    protected final TracerSession mTracer;

    protected TracerSession mBackgroundTracer;

    // Base stack frame:
    protected final PRStackFrameImpl mFirstFrame;
    // Current stack frame:
    protected PRStackFrameImpl mTopOfStack;

    /** Current FUAManager. */
    private FUAManager mManager = null;

    /** Current FUAInstance. */
    private FUAInstance mFUAInstance = null;

    /** StackFrameInformation instance for this Executable. */
    private final StackFrameInformation mStackFrameInfo = new StackFrameInformation();

    // The name of the most recently executing activity or action
    private String mActivityClassName = "";

    // The ruleset of the currently executing activity
    private String mActivityRuleSet = "";

    // The rulesets for rule references
    private RulesetContext mRulesetContext = null;

    // The list of properties that have been requested thus far as inputs
    private Set mChainingApprovedPropertySet = null;

    // Indicates whether this executable is used in the context of
    // backward chaining
    private boolean mIsBackwardChaining;

    // Used to store success of last call to interpretBoolean
    private boolean mLastBooleanInterpretation = true;

    private TraceProfiler mTraceProfile = null;

    // Application Profiler:
    protected ApplicationProfiler mProfiler;

    private String mActivityType = "";

    private boolean mTimingConnect = false; // track connector timing

    /**
     * Whether this code is executing as a result of interactive client input.
     */
    private boolean mIsInputProcessing = false;

    /** Save details of current activity/step (only when debug logging is enabled). */
    private String mActivityStepDetails = "";

    /**
     * Whether, for performance testing only, any eTag is considered valid.
     *
     * This value is initialized at class loading time, so changes to this
     * system setting would not take effect until the Java engine is restarted.
     */
    private static boolean gPerfLabETagsEnabled = false;

    static {
        gPerfLabETagsEnabled = Settings.getAsBoolean("http/engineanyetagvalid", false);

        if (gPerfLabETagsEnabled) {
            oLog.warnForced("Testing Support Mode: Any ETag is valid - FOR PERFORMANCE TESTING ONLY!");
        }
    }

    // Shared terminate exception, unless unique exceptions are configured
    private static ActivityTerminateException gTerminateActivitySingleton;

    static {
        boolean bUniqueTerminateActivityExceptions = Settings.getAsBoolean("initialization/uniqueactivityterminateexceptions", false);
        if (bUniqueTerminateActivityExceptions) {
            gTerminateActivitySingleton = null;
        } else {
            gTerminateActivitySingleton = new ActivityTerminateException(
                    "Singleton: Set Initialization/UniqueActivityTerminateExceptions for unique exceptions");
        }
    }

    /**
     * Whether to auto-create unknown top level pages.
     *
     * Read at class loading time, so changes take effect only after the JVM
     * is restarted.
     */
    private static boolean gCreateMissingPages = false;

    static {
        gCreateMissingPages = Settings.getAsBoolean("compatibility/createmissingpages", true);
    }

    // Single JSPFactory per engine. This can use our enhanced page context
    // implementations.
    private static final JspFactory gJSPFactory = new InternalJSPFactory();

    /**
     * Whether the compatibility API definitions for use with legacy definitions
     * are allowed. By default these aren't allowed.
     */
    private static final boolean gLegacyAllowed;

    static {
        if (System.getSecurityManager() != null) {
            String basePackage = "com.lanritec.jasper.";
            ClassLoader clJSPFactory = gJSPFactory.getClass().getClassLoader();

            try {
                // Preload PegaJasper JspFactory dependencies when a security
                // manager is installed.
                clJSPFactory.loadClass(basePackage + "runtime.JspFactoryImpl$PrivilegedGetPageContext");
                clJSPFactory.loadClass(basePackage + "runtime.JspFactoryImpl$PrivilegedReleasePageContext");

                clJSPFactory.loadClass(basePackage + "runtime.JspRuntimeLibrary");
                clJSPFactory.loadClass(basePackage + "runtime.JspRuntimeLibrary$PrivilegedIntrospectHelper");

                clJSPFactory.loadClass(basePackage + "runtime.ServletResponseWrapperInclude");

                clJSPFactory.loadClass(basePackage + "servlet.JspServletWrapper");
            } catch (ClassNotFoundException ex) {
                oLog.error("PegaJasper JspRuntimeContext preload of class failed", ex);
            }
        }

        gLegacyAllowed = Settings.getAsBoolean("initialization/allowlegacydefinitions", false);
    }

    private boolean connectAlertsInitialized = false;

    private AlertsHelper mConnectElapsed = null;

    /**
     * Constructor for following frames (activities, child actions).
     *
     * @param aCaller
     *            previous Executable
     */
    public Executable(Executable aCaller) {
        // Capture our caller
        mCaller = aCaller;

        // Current thread
        mThread = aCaller.mThread;

        // Capture our tracer (precedence first to a tracer we received,
        // then the background tracer which is potentially null too)
        if (aCaller.mTracer != null) {
            mTracer = aCaller.mTracer;
        } else {
            mTracer = aCaller.mBackgroundTracer;
        }

        // Base stack frame:
        mFirstFrame = aCaller.mTopOfStack;

        // Current stack frame:
        mTopOfStack = aCaller.mTopOfStack;

        // The caller should be the current context:
        if (mThread.retrieveContext() != mCaller) {
            oLog.fatal("Usage error - next Executable not based on current");
        }

        // For debug purposes only (no expense when not debugging)
        mStackFrameInfo.recordCallerIfTop();

        // Set in thread
        mThread.updateContext(this);

        // Ruleset context and the approved-property set are shared by reference with the caller,
        // not copied.
        mRulesetContext = aCaller.mRulesetContext;
        mChainingApprovedPropertySet = aCaller.mChainingApprovedPropertySet;
        // If a page called pyDeclarativeContext exists, its contents
        // override the mIsBackwardChaining attribute
        ClipboardPage declContextPage = findPage("pyDeclarativeContext");
        if (declContextPage != null) {
            mIsBackwardChaining = declContextPage.getProperty("pzNeedsChainingValue").toBoolean();
        } else {
            // Inherit BC setting
            mIsBackwardChaining = mCaller.mIsBackwardChaining;
        }
    }

    // Private constructor used only by the following static methods
    private Executable(PRThreadImpl aThread) {
        // Capture our caller
        mCaller = null;

        // Current thread
        mThread = aThread;

        // Capture our tracer
        mTracer = TracerSessionRack.getSessionWithWatch((PRRequestorImpl) mThread.getRequestor());

        // Base stack frame:
        mFirstFrame = StackFrameFactory.acquire(aThread, "initial Executable");

        // Current stack frame:
        mTopOfStack = mFirstFrame;

        // For debug purposes only (no expense when not debugging)
        mStackFrameInfo.recordCallerIfTop();

        // Clear any previous method status
        mThread.getThreadPage().remove("pxMethodStatus");

        // Set us as the current context
        mThread.updateContext(this);
    }

    public PRAuthentication getAuthenticationHandle() {
        PRRequestorImpl req = (PRRequestorImpl) mThread.getRequestor();
        return req.getAuthentication();
    }

    public PRAuthorization getAuthorizationHandle() {
        PRRequestorImpl req = (PRRequestorImpl) mThread.getRequestor();
        return req.getAuthorization();
    }

    // Factory-style methods for starting up Executables.

    /**
     * Creates a new Executable for the current thread
     *
     * @param aThread
     *            The current thread
     * @return The initial Executable
     */
    public static Executable getInitial(PRThreadImpl aThread) {
        // Only one root per thread is allowed; a second one while a context exists is an error.
        if (aThread.retrieveContext() != null) {
            throw new PRRuntimeException("Executable-ExcessInitial");
        }
        return new Executable(aThread);
    }

    /**
     * Returns an Executable for the current thread
     *
     * @param aThread
     *            The current thread
     * @return An Executable based on the current one, or an initial Executable
     */
    public static Executable getInstance(PRThreadImpl aThread) {
        // Chains onto the existing context when there is one, so each call nests one level deeper.
        Executable context = aThread.retrieveContext();

        if (context == null) {
            context = new Executable(aThread);
        } else {
            context = new Executable(context);
        }

        return context;
    }

    /**
     * Before running a new activity to perform prolog functions such as
     * authorization checks and tracing.
     */
    public boolean activityProlog(List aParamList) {
        return activityProlog(aParamList.toArray());
    }

    /**
     * Before running a new activity to perform prolog functions such as
     * authorization checks and tracing.
     */
    public boolean activityProlog(Object[] aParamList) {
        String ruleset = (String) aParamList[0];
        String aJavaClassName = (String) aParamList[1];
        boolean aInputMayStart = (Boolean) aParamList[2];
        boolean aAuthenticatedOnly = (Boolean) aParamList[3];
        String aRolesAndPrivileges = (String) aParamList[4];
        mActivityType = (String) aParamList[5];

        mTimingConnect = false;

        // allow the tracer to decide whether it needs this information
        if (mTracer != null) {
            mTraceProfile = new TraceProfiler();
            mTraceProfile.startActivity();
            mTracer.traceActivityBegin(this, ruleset, aJavaClassName);
        }

        mActivityClassName = aJavaClassName;
        mActivityRuleSet = ruleset;

        // Check for unauthorized execution started directly from input
        if (!aInputMayStart) {
            ParameterPage parmPage = getParameterPage();
            if (parmPage != null && parmPage.getString("pyActivity") != null) {
                // The direct-input check applies only when the caller's caller is null, that is,
                // when this activity is two levels from the root. ONCHANGE activities running
                // during input processing are let through.
                if (mCaller != null) {
                    Executable rootCaller = mCaller.mCaller;
                    if (rootCaller == null) {
                        // This could be a client onChange.
                        // Try to detect and allow here.
                        boolean isInputOnChange = isInputProcessing() && mActivityType != null && mActivityType.equals("ONCHANGE");
                        if (!isInputOnChange) {
                            String msgParm = StringUtils.concat(0, mActivityClassName, "\t ");
                            String message = StringUtils.concat(0, "This activity may not be called directly from input: ",
                                    aJavaClassName);
                            oLog.error(message, new PRRuntimeException("jAPIFlow-ActivityExecutionNoAccess", msgParm));
                            return false;
                        }
                    }
                }
            }
        }

        // Check for unauthorized authenticated-only execution
        if (aAuthenticatedOnly) {
            PRRequestorImpl req = (PRRequestorImpl) mThread.getRequestor();
            if (!req.getAuthentication().isAuthenticated()) {
                String msgParm = StringUtils.concat(0, mActivityClassName, "\t ");
                getStepStatus().add(30, "jAPIFlow-ActivityExecutionNoAccess",
                        msgParm);
                String message = StringUtils.concat(0, "Only authenticated client may start this activity: ",
                        aJavaClassName);
                oLog.error(message, new PRRuntimeException("jAPIFlow-ActivityExecutionNoAccess", msgParm));
                return false;
            }
        }

        // Authorize activity execution

        // Common case... no restrictions
        if (aRolesAndPrivileges.equals("")) {
            return startPalForConnector();
        }

        // Parse roles and privileges, separated by ';'
        int pos = aRolesAndPrivileges.indexOf(";");
        String roles, privs;
        if (pos < 0) {
            // no separator: treat as roles
            roles = aRolesAndPrivileges;
            privs = "";
        } else if (pos == 0) {
            roles = "";
            privs = aRolesAndPrivileges.substring(1);
        } else {
            roles = aRolesAndPrivileges.substring(0, pos);
            privs = aRolesAndPrivileges.substring(pos + 1);
        }

        // Degenerate case
        if (roles.equals("") && privs.equals("")) {
            return startPalForConnector();
        }

        PRRequestorImpl req = (PRRequestorImpl) mThread.getRequestor();

        // Check roles
        if (!roles.equals("")) {
            StringTokenizer tkz = new StringTokenizer(roles, ",");
            // Any single matching role authorizes the activity; privileges are then not checked.
            while (tkz.hasMoreTokens()) {
                if (req.getAuthorization().haveRole(tkz.nextToken().trim())) {
                    return startPalForConnector();
                }
            }
        }

        // Check privileges
        if (!privs.equals("")) {
            StringTokenizer tkz = new StringTokenizer(privs, ",");
            while (tkz.hasMoreTokens()) {
                String token = tkz.nextToken().trim();
                // A privilege token is "Class.Name". Without a '.', the class is empty and the
                // whole token is the privilege name.
                pos = token.indexOf(".");
                String privClass, privName;
                if (pos < 0) {
                    privClass = "";
                    privName = token;
                } else {
                    privClass = token.substring(0, pos);
                    privName = token.substring(pos + 1);
                }
                if (req.getAuthorization().havePrivilege(this, privName, privClass, getPrimaryPage())) {
                    return startPalForConnector();
                }
            }
        }

        // Overall failure
        String msgParm = StringUtils.concat(0, mActivityClassName, "\t ");
        getStepStatus().add(30, "jAPIFlow-ActivityExecutionNoAccess",
                msgParm);
        String message = StringUtils.concat(0, "Unable to authorize activity execution: ", aJavaClassName);
        oLog.error(message, new PRRuntimeException("jAPIFlow-ActivityExecutionNoAccess", msgParm));
        return false;
    }

    // Check Activity type set, bump Connector counters, begin time
    private boolean startPalForConnector() {
        if (mActivityType.equalsIgnoreCase("RULECONNECT")) {
            // Stats for interaction with Connectors
            if (!connectAlertsInitialized) {
                connectAlertsInitialized = true;
                mConnectElapsed = new AlertsHelper("Total time for interaction",
                        "PEGA0020", PALStatistic.oConnectElapsed,
                        new PALDurationStatistic[] { PALStatistic.oConnectOutMapReqTime,
                                PALStatistic.oConnectClientResponseElapsed, PALStatistic.oConnectInMapReqTime });
                mConnectElapsed.setEnabled(
                        Settings.getAsBoolean("alerts/connectors/totalRequestTime/enabled", true),
                        Settings.getAsInt("alerts/connectors/totalRequestTime/threshold", 1000));
            }

            mConnectElapsed.setConnectorID(mActivityClassName);

            mConnectElapsed.setInitialWallTime(mThread);

            // Track a connection
            PAL pal = getPAL();
            pal.incrementConnectCount();

            pal.startTimingConnect();
            mTimingConnect = true;
        }
        return true;
    }

    /**
     * After an activity completes in order to perform epilog functions such as
     * connector timing and tracing.
     */
    public void activityEpilog(String aJavaClassName) {
        mActivityClassName = "";

        // Stop connector timing and raise the elapsed time alert if needed
        if (mActivityType.equalsIgnoreCase("RULECONNECT") && mTimingConnect) {
            PAL pal = getPAL();
            pal.stopTimingConnect();
            mTimingConnect = false;

            try {
                mConnectElapsed.alert(mThread, oLog);
            } catch (IllegalStateException e) {
                oLog.error(e.getMessage());
            }
        }

        // allow the tracer to decide whether it needs this information
        if (mTracer != null) {
            // The trace profile was created in activityProlog when a tracer was present.
            mTraceProfile.stopActivity();
            mTracer.traceActivityEnd(this, aJavaClassName, mTraceProfile);
        }
        if (mThread.getProfileThisThread()) {
            ApplicationProfiler.flush(mThread);
        }

        mActivityType = "";
    }

    /**
     * Get details concerning current activity/step in string form. This is
     * set only when debug logging is enabled to avoid undesired overhead.
     */
    public String getActivityStepDetails() {
        return mActivityStepDetails;
    }

    /**
     * Before an activity step starts to perform prolog functions such as
     * cancel checks, tracing and profiling.
     */
    public void activityStepProlog(String aJavaClassName, int aStep, String aStepMethod) {
        // Step details are built only when debug logging is on, to avoid string work on every
        // step.
        if (oLogClipboardProperty.isDebugEnabled()) {
            StringBuffer activityStepDetails = StringBufferFactory.acquire(512);
            activityStepDetails.append(aJavaClassName).append("; step ").append(aStep).append(" (").append(aStepMethod).append(")");
            mActivityStepDetails = StringBufferFactory.exchangeForString(activityStepDetails);
        }

        // check for cancel request
        if (((PRRequestorImpl) mThread.getRequestor()).getRequestorStatus() == -1) {
            throw new PRAbandonProcessingException();
        }

        // allow the tracer to decide whether it needs this information
        if (mTracer != null) {
            mTraceProfile.startStep();
            mTracer.traceActivityStepBegin(this, aJavaClassName, aStep, aStepMethod);
        }

        if (mThread.getProfileThisThread()) {
            mProfiler = ApplicationProfilerFactory.acquire(this);
        }
    }

    /**
     * After an activity step finishes to perform epilog functions such as
     * tracing and profiling.
     */
    public void activityStepEpilog(String aJavaClassName, int aStep, String aStepMethod,
            boolean attemptedStep) {
        // allow the tracer to decide whether it needs this information
        if (mTracer != null) {
            mTraceProfile.stopStep();
            mTracer.traceActivityStepEnd(this, aJavaClassName, aStep, aStepMethod, mTraceProfile,
                    attemptedStep);
        }
        // The profiler is released and cleared after each step, so every prolog acquires a fresh
        // one.
        if (mProfiler != null) {
            mProfiler.reportStep(aJavaClassName, aStep, aStepMethod);
            ApplicationProfilerFactory.release(mProfiler);
            mProfiler = null;
        }
    }

    /**
     * Report step skipped by caller.
     */
    public void activityStepSkipped(String aSkippedStepReason) {
        if (mTracer != null) {
            mTracer.traceActivityStepSkip(aSkippedStepReason);
        }
    }

    /**
     * For Activities with Steps, allow the tracer to decide whether it needs
     * this information before WHEN processing begins
     */
    public void activityStepWhenProlog(String aJavaClassName) {
        // check for cancel request
        if (((PRRequestorImpl) mThread.getRequestor()).getRequestorStatus() == -1) {
            throw new PRAbandonProcessingException();
        }

        if (mTracer != null) {
            // A WHEN clause can be evaluated without a preceding activity prolog, so the profiler
            // is created on demand.
            if (mTraceProfile == null) {
                mTraceProfile = new TraceProfiler();
            }

            mTraceProfile.startWhen();
            mTracer.traceActivityWhenBegin(this, aJavaClassName);
        }
        if (mThread.getProfileThisThread()) {
            mProfiler = ApplicationProfilerFactory.acquire(this);
        }
    }

    /**
     * For Activities with Steps, allow the tracer to decide whether it needs
     * this information after WHEN processing ends
     */
    public void activityStepWhenEpilog(String aJavaClassName, boolean aStatus) {
        if (mTracer != null) {
            mTraceProfile.stopWhen();
            mTracer.traceActivityWhenEnd(this, aJavaClassName, aStatus, mTraceProfile);
        }
        if (mProfiler != null) {
            mProfiler.reportWhen(aJavaClassName, aStatus);
            ApplicationProfilerFactory.release(mProfiler);
            mProfiler = null;
        }
    }

    /**
     * For Activities with Steps, allow the tracer to decide whether it needs
     * this information before WHEN processing begins
     *
     * @param aActivityName
     *            is the optional name of the activity the activity step belongs
     *            to.
     * @param aExpression
     *            is the WHEN expression that is to be evaluated
     */
    public void activityStepWhenExpressionProlog(String aActivityName, String aExpression) {
        // check for cancel request
        if (((PRRequestorImpl) mThread.getRequestor()).getRequestorStatus() == -1) {
            throw new PRAbandonProcessingException();
        }

        if (mTracer != null) {
            if (mTraceProfile == null) {
                mTraceProfile = new TraceProfiler();
            }

            mTraceProfile.startWhen();
            mTracer.traceActivityWhenExpressionBegin(this, aActivityName, aExpression);
        }
        if (mThread.getProfileThisThread()) {
            mProfiler = ApplicationProfilerFactory.acquire(this);
        }
    }

    /**
     * For Activities with Steps, allow the tracer to decide whether it needs
     * this information after WHEN processing ends
     *
     * @param aActivityName
     *            is the optional name of the activity the activity step belongs
     *            to.
     * @param aExpression
     *            is the WHEN expression that was evaluated
     */
    public void activityStepWhenExpressionEpilog(String aActivityName, String aExpression, boolean aStatus) {
        if (mTracer != null) {
            mTraceProfile.stopWhen();
            mTracer.traceActivityWhenExpressionEnd(this, aActivityName, aExpression, aStatus, mTraceProfile);
        }
        if (mProfiler != null) {
            mProfiler.reportWhen(aActivityName, aStatus);
            ApplicationProfilerFactory.release(mProfiler);
            mProfiler = null;
        }
    }

    /**
     * For Activities with Steps: traces an exception raised by a step, unless
     * it is an ActivityTerminateException.
     */
    public void activityStepExceptionHandler(Throwable exception, String javaClassName, int step) {
        // Terminate exceptions are normal control flow and are not traced as errors.
        if (mTracer != null && !ActivityTerminateException.class.isInstance(exception)) {
            mTracer.traceException(this, exception, javaClassName, step);
        }
    }

    /**
     * Tells whether the given event type is traceable.
     *
     * @param aEventType
     *            Event Type is Connector, Activity, Step, Library, etc.
     * @param aRuleSet
     *            Ruleset of rule being traced
     */
    public boolean isTraceEnabled(String aEventType, String aRuleSet) {
        boolean status = false;
        if (mTracer != null) {
            status = mTracer.isEventTraceable(aEventType, aRuleSet);
        }
        return status;
    }

    /**
     * API for logging a call to a user-defined event type. All arguments are
     * optional except for aEventType -- in other words, it is acceptable to
     * provide null for any of these arguments.
     *
     * @param aEventType
     *            Event Type is Connector, Activity, Step, Library, etc.
     * @param aEventName
     *            Name of rule being traced
     * @param aStatus
     *            result status
     * @param aRuleSet
     *            Ruleset of rule being traced
     * @param aClassInstanceName
     *            Class Type generated from the database
     * @param aStepMethodName
     *            Label of step invoked
     * @param aStackTrace
     *            Set true for StackTrace
     * @param PrimaryPage
     *            Primary Page
     * @param ParameterPage
     *            hashtable used to capture the ParameterPage values.
     * @param OptionalProperties
     *            hashtable further describing trace, or a variable step return.
     */
    public void logTraceEvent(String aEventType, String aEventName, String aStatus, String aRuleSet,
            String aClassInstanceName, String aStepMethodName, boolean aStackTrace,
            ClipboardPage PrimaryPage, StringMap ParameterPage, StringMap OptionalProperties) {

        if (mTracer != null) {
            mTracer.logTraceEvent(this, aEventType, aEventName, -1, aStatus, aRuleSet,
                    aClassInstanceName, aStepMethodName, aStackTrace, PrimaryPage, ParameterPage,
                    OptionalProperties);
        }
    }

    /**
     * To log event calls to a user-defined event type, if turned on. All
     * arguments are optional except for aEventType.
     *
     * @param aEventType
     *            Event Type is Connector, Activity, Step, Library, etc.
     * @param aEventName
     *            Name of rule being traced
     * @param aStepNumber
     *            Step Number
     * @param aStatus
     *            result status
     * @param aRuleSet
     *            Ruleset of rule being traced
     * @param aClassInstanceName
     *            Class Type generated from the database
     * @param aStepMethodName
     *            Label of step invoked
     * @param aStackTrace
     *            Set true for StackTrace
     * @param PrimaryPage
     *            Primary Page
     * @param ParameterPage
     *            hashtable used to capture the ParameterPage values.
     * @param OptionalProperties
     *            hashtable further describing trace, or a variable step return.
     */
    public void logTraceEvent(String aEventType, String aEventName, int aStepNumber, String aStatus,
            String aRuleSet, String aClassInstanceName, String aStepMethodName, boolean aStackTrace,
            ClipboardPage PrimaryPage, StringMap ParameterPage, StringMap OptionalProperties) {

        if (mTracer != null) {
            mTracer.logTraceEvent(this, aEventType, aEventName, aStepNumber, aStatus, aRuleSet,
                    aClassInstanceName, aStepMethodName, aStackTrace, PrimaryPage, ParameterPage,
                    OptionalProperties);
        }
    }

    public void modelProlog(String aJavaClassName) {
        // allow the tracer to decide whether it needs this information
        if (mTracer != null) {
            if (mTraceProfile == null) {
                mTraceProfile = new TraceProfiler();
            }
            mTraceProfile.startModel();
            mTracer.traceModelBegin(this, aJavaClassName);
        }
        if (mThread.getProfileThisThread()) {
            mProfiler = ApplicationProfilerFactory.acquire(this);
        }
    }

    public void modelEpilog(String aJavaClassName) {
        // allow the tracer to decide whether it needs this information
        if (mTracer != null) {
            mTraceProfile.stopModel();
            mTracer.traceModelEnd(this, aJavaClassName, mTraceProfile);
        }
        if (mProfiler != null) {
            mProfiler.reportModel(aJavaClassName);
            ApplicationProfilerFactory.release(mProfiler);
            mProfiler = null;
        }
    }

    // *********************************************************************
    // PegaJava context methods
    // *********************************************************************

    /**
     * Pushes a new stack frame, with new pages.
     *
     * @param aLabel
     *            A string to distinguish the frame
     * @param aNewParam
     *            The parameter page (e.g., for an activity)
     * @param aStepPage
     *            The implicit page (optional)
     * @param aSetPrimary
     *            true to indicate that the step page is the new primary
     *            (otherwise, no change to previous primary)
     * @param aNewStatus
     *            true to push a new status page, false to use old status
     * @return A stack frame handle
     */
    public final PRStackFrame pushStackFrame(String aLabel, ParameterPage aNewParam, ClipboardPage aStepPage, boolean aSetPrimary, boolean aNewStatus) {
        try {
            mTopOfStack = StackFrameFactory.acquire(mTopOfStack, aLabel, aNewParam, aStepPage, aSetPrimary, aNewStatus);
        } catch (PRException aErr) {
            oLog.fatal("PRStackFrameImpl constructor threw PRException", aErr);
            throw new PRRuntimeError(aErr);
        }
        // record
        mThread.addTraceElement(aLabel);

        return mTopOfStack;
    }

    /**
     * Pushes a new stack frame, with new pages.
     *
     * @param aLabel
     *            A string to distinguish the frame
     * @param aNewParam
     *            The parameter page (e.g., for an activity)
     * @param aSetPrimary
     *            true to indicate that the step page is the new primary
     *            (otherwise, no change to previous primary)
     * @param aNewStatus
     *            true to push a new status page, false to use old status
     * @return A stack frame handle
     */
    public final PRStackFrame pushStackFrame(String aLabel, ParameterPage aNewParam, boolean aSetPrimary, boolean aNewStatus) {
        try {
            mTopOfStack = StackFrameFactory.acquire(mTopOfStack, aLabel, aNewParam, aSetPrimary, aNewStatus);
        } catch (PRException aErr) {
            oLog.fatal("PRStackFrameImpl constructor threw PRException", aErr);
            throw new PRRuntimeError(aErr);
        }
        // record
        mThread.addTraceElement(aLabel);

        return mTopOfStack;
    }

    /**
     * Pop the top stack frame. Deprecated; use
     * popStackFrame(PRStackFrame, boolean) instead.
     *
     * @param aEndOfMethod
     *            Is this pop at the end of a method or in the scope of an
     *            Activity
     * @return The new top of stack
     */
    public final PRStackFrame popStackFrame(boolean aEndOfMethod) {
        if (oLog.isWarnEnabled()) {
            oLog.warn("popStackFrame(): Deprecated method call discovered; use"
                    + " PegaAPI.popStackFrame(PRStackFrame aFrame, boolean aEndOfMethod) " + "instead.", new Exception());
        }

        return popStackFrame(mTopOfStack, aEndOfMethod);
    }

    /**
     * Pop a stack frame previously pushed.
     *
     * @param aStackFrame
     *            The stack frame to pop
     * @param aEndOfMethod
     *            Is this pop at the end of a method or in the scope of an
     *            Activity
     * @return the new top of stack
     */
    public final PRStackFrame popStackFrame(PRStackFrame aStackFrame, boolean aEndOfMethod) {
        // Ensure that the proper frame is popped and the stack is not exhausted
        if (mTopOfStack == null) {
            mStackFrameInfo.handleUnderflow();

            throw new PRStackFrameNotTopException("Stack is empty, cannot pop any more frames.");
        } else if (aStackFrame == null) {
            mStackFrameInfo.handleUnderflow();

            throw new PRStackFrameNotTopException("Specified stack frame is null; stack pop cannot be performed.");
        } else if (aStackFrame != mTopOfStack) {
            mStackFrameInfo.handleUnderflow();

            throw new PRStackFrameNotTopException(new StringBuffer().append("Specified stack frame '").append(aStackFrame.getLabel()).append(
                    "' does not match top of stack: '").append(mTopOfStack.getLabel()).append("'").toString());
        } else if (mTopOfStack == mFirstFrame) {
            mStackFrameInfo.handleUnderflow();

            throw new PRStackFrameNotTopException(new StringBuffer().append("Stack only contains one element: ").append(mTopOfStack.getLabel())
                    .toString());
        }

        // Take the status data out of the frame for the previous method/activity.
        if (aEndOfMethod) {
            ProcessingStatusImpl status = (ProcessingStatusImpl) mTopOfStack.getStatus();
            status.updateMethodStatus();
        }

        try {
            mTopOfStack = (PRStackFrameImpl) mTopOfStack.pop();
            // for debugging
            mStackFrameInfo.recordCallerIfTop();
        } catch (PRException aErr) {
            oLog.fatal("PRStackFrameImpl.pop threw PRException", aErr);
            throw new PRRuntimeError(aErr);
        }
        return mTopOfStack;
    }

    /**
     * Unwind to a stack frame previously pushed and pop it.
     *
     * @param aTargetFrame
     *            The stack frame to unwind to
     * @return the top of stack
     */
    public final PRStackFrame unwind(PRStackFrame aTargetFrame, boolean aEndOfMethod) {
        if (aTargetFrame == mTopOfStack) {
            return popStackFrame(aTargetFrame, aEndOfMethod);
        } else if (aTargetFrame == null) {
            throw new PRRuntimeError("Executable.unwind-NullFrame");
        } else if (!aTargetFrame.isActive()) {
            throw new PRRuntimeError("Executable.unwind-Inactive");
        }

        // Make sure the target frame lies above the base frame
        if (aTargetFrame != mFirstFrame) {
            // Walks down from the target. Reaching null before the base frame means the target
            // belongs to another stack.
            PRStackFrame prev = aTargetFrame.getPrevious();
            while (prev != mFirstFrame) {
                if (prev == null) {
                    mStackFrameInfo.handleUnderflow();
                    throw new PRRuntimeError("Executable-StackUnderflow");
                }
                prev = prev.getPrevious();
            }
        } else {
            mStackFrameInfo.handleUnderflow();
            throw new PRRuntimeError("Executable-StackUnderflow");
        }

        // Making the target the top and flushing discards every frame pushed after it.
        mTopOfStack = (PRStackFrameImpl) aTargetFrame;
        mTopOfStack.flush();
        return popStackFrame(aTargetFrame, aEndOfMethod);
    }

    /**
     * Pop this Executable, making its caller the current context.
     */
    public final void pop() {
        // Pop all frames:
        mFirstFrame.flush();

        // Clear all data
        mTopOfStack = null;

        if (mThread.retrieveContext() != this) {
            oLog.fatal("Usage error - popping Executable that is not current");
        }

        // Hands the thread back to the caller; for a root context this is null.
        mThread.updateContext(mCaller);
    }

    /**
     * Sets the step page of the current stack frame. If there is no step page
     * yet, the new page is adopted, copied into the named top-level page, or
     * stored into the referenced embedded property; otherwise the content of
     * the existing step page is replaced.
     *
     * @param aName
     *            Name or reference of the step page
     * @param aNewPage
     *            Page supplying the new content
     * @return the resulting step page
     */
    public final ClipboardPage setStepPage(String aName, ClipboardPage aNewPage) {
        ClipboardPage stepPage = mTopOfStack.getStepPage();

        if (aNewPage != null) {
            if (stepPage == null) {
                // A name without '.' is a top-level page; a name with '.' refers to an embedded
                // property.
                boolean simpleName = aName == null || aName.indexOf('.') < 0;
                boolean adoptNewPage = false;
                // don't support adoption of embedded pages
                if (simpleName && !aNewPage.isEmbedded()) {
                    String nameNew = aNewPage.getName();
                    // An unnamed top-level page, or one already carrying the given name, is
                    // adopted as is. Otherwise its content is copied.
                    if (nameNew.length() == 0 || nameNew.equals(aName)) {
                        adoptNewPage = true;
                    }
                }

                if (adoptNewPage) {
                    // Adopt aNewPage under the given name
                    stepPage = aNewPage;
                    ((ClipboardPageAPI) stepPage).rename(aName, true);

                } else if (simpleName) {
                    // Copy the content into the named top-level page
                    stepPage = mThread.getPage(aName);
                    stepPage.replace(aNewPage);

                } else {
                    // Store the page into the referenced embedded property
                    PropertyReference eval = PropertyReferencePool.get(aName);
                    ClipboardProperty embedded = eval.get(mTopOfStack.getPrimaryPage(), mThread);
                    if (embedded != null) {
                        // Only a single-page property, or one whose mode is still undetermined
                        // ('?'), accepts the page. Otherwise stepPage stays null.
                        if ((embedded.isPage() && !embedded.isGroup())
                                || ((ClipboardPropertyAPI) embedded).checkMode() == '?') {
                            embedded.setValue(aNewPage);
                            stepPage = embedded.getPageValue();
                        }
                    }
                }
                mTopOfStack.setStepPage(stepPage);
            } else {
                // Replace the content of the existing step page
                stepPage.replace(aNewPage);
                if (aName != null && aName.length() > 0) {
                }
            }
        }
        return stepPage;
    }

    /**
     * Tell if this Executable was started from interactive input.
     *
     * @return true if mode is interactive
     */
    public boolean startedInteractively() {
        ParameterPage parmPage = getParameterPage();
        if (parmPage != null && parmPage.getString("pyActivity") != null) {
            return true;
        }

        return false;
    }

    /**
     * Create a new page with the given name and class (no alias processing).
     *
     * @param aClassName
     *            Class type of the page
     * @param aPageName
     *            The name of the page: used to locate it later
     * @return A ClipboardPage object with the given class
     */
    public ClipboardPage createPage(String aClassName, String aPageName) {
        if (PropertyReference.reservedPageName(aPageName)) {
            throw new InvalidParameterException("aPageName", getClass().getName(),
                    "createPage(String, String)", new StringBuffer().append("reserved page name: ").append(aPageName)
                            .toString());
        }

        return mThread.createPage(aClassName, aPageName);
    }

    /**
     * Get the ClipboardPage pointed at by a page reference.
     *
     * @param aPageReference
     *            Non-null, non-empty string containing the property reference.
     * @return the ClipboardPage corresponding to the reference (if any)
     */
    public ClipboardPage findPage(String aPageReference) {
        return findPage(aPageReference, true);
    }

    /**
     * Get the ClipboardPage pointed at by a page reference.
     *
     * @param aPageReference
     *            the page reference string
     * @param aIfPresent
     *            true to only find existing pages
     * @return the ClipboardPage corresponding to the reference (if any), or
     *         null if non existent.
     */
    public ClipboardPage findPage(String aPageReference, boolean aIfPresent) {
        if (aPageReference == null || aPageReference.length() == 0) {
            return null;
        }

        // A reference without '.' is a top-level page name. Embedded references are resolved
        // against the step page.
        if (aPageReference.indexOf('.') < 0) {
            // simple top-level page name
            if (aIfPresent && mThread.pageExists(aPageReference) == false) {
                return null;
            } else {
                return mThread.getPage(aPageReference);
            }
        } else {
            // Embedded page reference
            PropertyReference eval = PropertyReferencePool.get(aPageReference);
            ClipboardProperty embedded;

            if (aIfPresent) {
                embedded = eval.getIfPresent(mTopOfStack.getStepPage(), mThread);
            } else {
                embedded = eval.get(mTopOfStack.getStepPage(), mThread);
            }

            if (embedded == null) {
                return null;
            }
            char mode = ((ClipboardPropertyAPI) embedded).checkMode();
            // Only a single page ('S') or an undetermined mode ('?') yields a page.
            if (mode == 'S' || mode == '?') {
                return embedded.getPageValue();
            } else {
                return null;
            }
        }
    }

    /**
     * Return the database of the current thread.
     *
     * @return the database
     */
    public final Database getDatabase() {
        return mThread.getDatabase();
    }

    /**
     * Returns the Java implementation of the Dictionary.
     *
     * @return Dictionary the Java dictionary implementation
     */
    public Dictionary getDictionary() {
        return mThread.getDictionary();
    }

    /**
     * Get Date and Time Utilities.
     *
     * @return DateTimeUtils
     */
    public DateTimeUtils getDateTimeUtils() {
        return PRDateTimeUtils.getInstance();
    }

    /**
     * Get InferenceEngine Utilities.
     *
     * @return InfEngUtils
     */
    public InfEngUtils getInfEngUtils() {
        return mThread.getInfEngUtils();
    }

    /**
     * Get a ServiceUtils object for this context.
     *
     * @return PRServiceUtils
     */
    public ServiceUtils getServiceUtils() {
        return new PRServiceUtils(getThread(), this);
    }

    /**
     * Get the ServiceUtilsPriv instance.
     *
     * @return PRServiceUtilsPriv
     */
    public ServiceUtilsPriv getServiceUtilsPriv() {
        return PRServiceUtilsPriv.getInstance();
    }

    /**
     * Get ParseUtils object.
     *
     * @return PRParseUtils
     */
    public ParseUtils getParseUtils() {
        return new PRParseUtils(getThread(), this);
    }

    /**
     * Get EFormUtils.
     *
     * @return EFormUtils
     */
    public EFormUtils getEFormUtils() {
        return new PREFormUtils(getThread(), this);
    }

    /**
     * XML utilities are not available; always returns null.
     *
     * @return null
     */
    public XMLUtils getXMLUtils() {
        XMLUtils xmlUtils = null;
        return xmlUtils;
    }

    /**
     * Obtain a handle to the current PAL structure from the thread.
     *
     * @return The current performance monitor structure for the thread (if any)
     */
    public PAL getPAL() {
        return (PALImpl) mThread.getPAL();
    }

    /**
     * Set the parameter page of the current stack frame.
     *
     * @param aNewPage
     *            The parameter page
     */
    public void setParameterPage(StringMap aNewPage) {
        mTopOfStack.setParameterPage(aNewPage);
    }

    /**
     * Get the local parameter page.
     *
     * @return the parameter page of the current stack frame
     */
    public final ParameterPage getParameterPage() {
        StringMap thePage = mTopOfStack.getParameterPage();
        // Frames may hold any StringMap, but this API requires a ParameterPage.
        if (thePage != null && !(thePage instanceof ParameterPage)) {
            throw new PRRuntimeError(new StringBuffer().append("Wrong class for ParameterPage: ").append(
                    thePage.getClass().getName()).toString());
        }
        return (ParameterPage) thePage;
    }

    /**
     * Get the primary page (may be same as step page).
     *
     * @return the primary page
     */
    public final ClipboardPage getPrimaryPage() {
        return mTopOfStack.getPrimaryPage();
    }

    /**
     * Get the step page of the current stack frame.
     *
     * @return the step page
     */
    public final ClipboardPage getStepPage() {
        return mTopOfStack.getStepPage();
    }

    /**
     * Get a property by reference. Relative references are resolved against
     * the current step page.
     *
     * @param aReference
     *            The property reference
     * @return The property
     */
    public ClipboardProperty getProperty(String aReference) {
        ClipboardPage stepPage = mTopOfStack.getStepPage();
        ClipboardProperty property;
        // Relative references read the step page directly; other references go through the
        // reference pool.
        if (stepPage != null && PropertyReference.isRelative(aReference)) {
            property = stepPage.getProperty(aReference);
        } else {
            PropertyReference eval = PropertyReferencePool.get(aReference);
            property = eval.get(stepPage, mThread);
        }

        return property;
    }

    /**
     * Get a property only if it exists (like getProperty(String), but returns
     * null if it does not exist).
     *
     * @param aReference
     *            The property reference
     * @return The property, or null
     */
    public ClipboardProperty getIfPresent(String aReference) {
        ClipboardPage stepPage = mTopOfStack.getStepPage();
        ClipboardProperty property;

        if (stepPage != null && PropertyReference.isRelative(aReference)) {
            property = stepPage.getIfPresent(aReference);
        } else {
            PropertyReference eval = PropertyReferencePool.get(aReference);
            // MAY RETURN NULL
            property = eval.getIfPresent(mTopOfStack.getStepPage(), mThread);
        }

        return property;
    }

    /**
     * Get a property from a basis page using entry codes (proprietary).
     *
     * @param aBasis
     *            The basis page (non-null)
     * @param aReference
     *            The property reference (non-null)
     * @param aEntryCodes
     *            the entry codes
     * @return the requested ClipboardProperty
     */
    public ClipboardProperty accessProperty(ClipboardPage aBasis, String aReference, String aEntryCodes) {
        return ((ClipboardPageAPI) aBasis).getProperty(aReference, aEntryCodes);
    }

    /**
     * Get the string value of the specified circumstance property on the
     * primary page.
     *
     * @param aCircumstanceProp
     *            The circumstance property reference
     * @return the value of the property or "" if not available
     */
    public String getCircumstanceValue(String aCircumstanceProp) {
        ClipboardProperty val = getCircumstanceProperty(aCircumstanceProp);

        return (val == null ? "" : val.getStringValue());
    }

    /**
     * Obtain the circumstance property for the current primary page for the
     * named circumstance, if any.
     *
     * @param aCircumstanceProp
     *            The name of the circumstance property on the primary page
     * @return the scalar property, or null
     */
    public ClipboardProperty getCircumstanceProperty(String aCircumstanceProp) {
        if (aCircumstanceProp == null || aCircumstanceProp.length() == 0) {
            return null;
        }

        // the circumstance property may not exist, and that's okay
        PropertyReference eval = PropertyReferencePool.get(aCircumstanceProp);
        ClipboardProperty circ = eval.getIfPresent(mTopOfStack.getPrimaryPage(), mThread);
        // Only single-value properties (mode 's') count as circumstances.
        if (circ == null || circ.getMode() != 's') {
            return null;
        }
        return circ;
    }

    /**
     * Gets the requestor.
     *
     * @return the requestor
     */
    public final PRRequestor getRequestor() {
        return mThread.getRequestor();
    }

    /**
     * Gets the thread object.
     *
     * @return The current Thread
     */
    public final PRThread getThread() {
        return mThread;
    }

    /*
     * Get the current stack frame
     * @return Current stack frame
     */
    public final PRStackFrame getStackFrame() {
        return mTopOfStack;
    }

    /**
     * Get the value of a parameter.
     *
     * @param aName
     *            The parameter name
     * @return The parameter's current value ("" if not a parameter)
     */
    public String getParamValue(String aName) {
        String value = mTopOfStack.getParameterPage().getString(aName);
        if (oLog.isDebugEnabled()) {
            oLog.debug(new StringBuffer().append("getParamValue(): ").append(aName).append("=").append(
                    value).toString());
        }

        return (value == null ? "" : value);
    }

    /**
     * Sets the specified parameter value.
     *
     * @param aName
     *            The name of the parameter
     * @param aValue
     *            The value to set
     */
    public void putParamValue(String aName, String aValue) {
        mTopOfStack.getParameterPage().putString(aName, aValue);
    }

    /**
     * Sets the specified parameter value as a string.
     *
     * @param aName
     *            The name of the parameter
     * @param aValue
     *            The value to set
     */
    public void putParamValue(String aName, int aValue) {
        mTopOfStack.getParameterPage().putString(aName, Integer.toString(aValue));
    }

    /**
     * Sets the specified parameter value as a string.
     *
     * @param aName
     *            The name of the parameter
     * @param aValue
     *            The value to set
     */
    public void putParamValue(String aName, boolean aValue) {
        mTopOfStack.getParameterPage().putString(aName, String.valueOf(aValue));
    }

    /**
     * Sets the specified parameter value as a string.
     *
     * @param aName
     *            The name of the parameter
     * @param aValue
     *            The value to set
     */
    public void putParamValue(String aName, double aValue) {
        mTopOfStack.getParameterPage().putString(aName, Double.toString(aValue));
    }

    /**
     * Sets the specified parameter value, as is (no stringification).
     *
     * @param aName
     *            The name of the parameter
     * @param aValue
     *            The value to set
     */
    public void putParamValue(String aName, Object aValue) {
        getParameterPage().putObject(aName, aValue);
    }

    /**
     * Sets the specified parameter to a property.
     *
     * @param aName
     *            The name of the parameter
     * @param aValue
     *            The property to set
     */
    public void putParamValue(String aName, ClipboardProperty aValue) {
        mTopOfStack.getParameterPage().put(aName, aValue);
    }

    /**
     * Gets the value of the specified parameter as a BigDecimal.
     *
     * @param aType
     *            the type of value
     * @param aName
     *            the name of the parameter
     * @return the converted BigDecimal value
     */
    public BigDecimal getParamAsBigDecimal(char aType, String aName) {
        BigDecimal value = BigDecimal.ZERO;
        StringMap sm = mTopOfStack.getParameterPage();
        Object parm = sm.get(aName);

        // Conversion follows the stored type. An unknown type, or a missing parameter, yields
        // zero.
        if (parm instanceof ClipboardProperty) {
            value = ((ClipboardProperty) parm).toBigDecimal();
        } else if (parm instanceof String) {
            value = PRStringFormat.pegaToBigDecimal(aType, (String) parm, StringUtils.concat(0, "param.",
                    aName));
        } else if (parm != null) {
            if (parm instanceof BigDecimal) {
                value = (BigDecimal) parm;
            } else if (parm instanceof Number) {
                if (parm instanceof BigInteger) {
                    value = new BigDecimal((BigInteger) parm);
                } else if (parm instanceof java.math.BigDecimal) {
                    value = new BigDecimal((java.math.BigDecimal) parm);
                } else if (parm instanceof Double || parm instanceof Float) {
                    // Floating values go through valueOf so that the decimal form is used, for
                    // example 0.1 rather than its exact binary expansion.
                    value = BigDecimal.valueOf(((Number) parm).doubleValue());
                } else {
                    value = BigDecimal.valueOf(((Number) parm).longValue());
                }
            } else if (parm instanceof char[]) {
                value = new BigDecimal((char[]) parm);
            }
        }
        return (value);
    }

    /**
     * Gets the value of the specified parameter as a boolean.
     *
     * @param aType
     *            the type of value
     * @param aName
     *            the name of the parameter
     * @return the converted boolean value
     */
    public boolean getParamAsBoolean(char aType, String aName) {
        boolean value = false;
        StringMap sm = mTopOfStack.getParameterPage();
        Object parm = sm.get(aName);

        if (parm instanceof ClipboardProperty) {
            value = ((ClipboardProperty) parm).toBoolean();
        } else if (parm instanceof String) {
            value = PRStringFormat.pegaToBoolean(aType, (String) parm, false, StringUtils.concat(0, "param.",
                    aName));
        } else if (parm != null && parm instanceof Boolean) {
            value = ((Boolean) parm).booleanValue();
        }

        return value;
    }

    /**
     * Gets the value of the specified parameter as a Date.
     *
     * @param aType
     *            the type of value
     * @param aName
     *            the name of the parameter
     * @return the converted Date
     */
    public Date getParamAsDate(char aType, String aName) {
        Date value = PRStringFormat.oFallbackDate;
        StringMap sm = mTopOfStack.getParameterPage();
        Object parm = sm.get(aName);

        if (parm instanceof ClipboardProperty) {
            value = ((ClipboardProperty) parm).toDate();
        } else if (parm instanceof String) {
            value = PRStringFormat.pegaToDate(aType, (String) parm, StringUtils.concat(0, "param.", aName));
        } else if (parm != null && parm instanceof Date) {
            value = (Date) parm;
        }

        return value;
    }

    /**
     * Gets the value of the specified parameter as a double.
     *
     * @param aType
     *            the type of value
     * @param aName
     *            the name of the parameter
     * @return the converted double value
     */
    public double getParamAsDouble(char aType, String aName) {
        double value = 0;
        StringMap sm = mTopOfStack.getParameterPage();
        Object parm = sm.get(aName);

        if (parm instanceof ClipboardProperty) {
            value = ((ClipboardProperty) parm).toDouble();
        } else if (parm instanceof String) {
            value = PRStringFormat.pegaToDouble(aType, (String) parm, StringUtils.concat(0, "param.",
                    aName));
        } else if (parm != null) {
            if (parm instanceof BigDecimal) {
                value = ((BigDecimal) parm).doubleValue();
            } else if (parm instanceof Number) {
                value = ((Number) parm).doubleValue();
            }
        }

        return value;
    }

    /**
     * Gets the value of the specified parameter as an integer value.
     *
     * @param aType
     *            the type of value
     * @param aName
     *            the name of the parameter
     * @return the converted int value
     */
    public int getParamAsInteger(char aType, String aName) {
        int value = 0;
        StringMap sm = mTopOfStack.getParameterPage();
        Object parm = sm.get(aName);

        if (parm instanceof ClipboardProperty) {
            value = ((ClipboardProperty) parm).toInteger();
        } else if (parm instanceof String) {
            value = PRStringFormat.pegaToInteger(aType, (String) parm, StringUtils.concat(0, "param.",
                    aName));
        } else if (parm != null) {
            if (parm instanceof BigDecimal) {
                value = FUAUtil.intValue((BigDecimal) parm);
            } else if (parm instanceof Number) {
                value = FUAUtil.intValue(((Number) parm).doubleValue());
            }
        }

        return value;
    }

    /**
     * Sets the the value of the specified parameter using the parameter type
     * provided.
     *
     * @param aName
     *            the Name of the parameter
     * @param aType
     *            the parameter type
     * @param aValue
     *            the Value to set
     */
    public void putParamValue(String aName, char aType, BigDecimal aValue) {
        StringMap sm = mTopOfStack.getParameterPage();
        Object parm = sm.get(aName);

        // The stored type is kept: a property is set in place, a string stays a formatted string,
        // and an object is replaced. An absent parameter is stored as a string.
        if (parm instanceof ClipboardProperty) {
            ((ClipboardProperty) parm).setValue(aValue);
        } else if (parm instanceof String) {
            sm.putString(aName, PRStringFormat.bigDecimalToPega(aType, aValue));
        } else if (parm != null) {
            sm.put(aName, aValue);
        } else {
            sm.putString(aName, PRStringFormat.bigDecimalToPega(aType, aValue));
        }
    }

    /**
     * Sets the the value of the specified parameter using the parameter type
     * provided.
     *
     * @param aName
     *            the Name of the parameter
     * @param aType
     *            the parameter type
     * @param aValue
     *            the Value to set
     */
    public void putParamValue(String aName, char aType, boolean aValue) {
        StringMap sm = mTopOfStack.getParameterPage();
        Object parm = sm.get(aName);

        if (parm instanceof ClipboardProperty) {
            ((ClipboardProperty) parm).setValue(aValue);
        } else if (parm instanceof String) {
            sm.putString(aName, PRStringFormat.booleanToPega(aType, aValue));
        } else if (parm != null) {
            sm.put(aName, (aValue ? Boolean.TRUE : Boolean.FALSE)); // Avoids allocating new objects
        } else {
            sm.putString(aName, PRStringFormat.booleanToPega(aType, aValue));
        }
    }

    /**
     * Sets the the value of the specified parameter using the parameter type
     * provided.
     *
     * @param aName
     *            the Name of the parameter
     * @param aType
     *            the parameter type
     * @param aValue
     *            the Value to set
     */
    public void putParamValue(String aName, char aType, Date aValue) {
        StringMap sm = mTopOfStack.getParameterPage();
        Object parm = sm.get(aName);

        if (parm instanceof ClipboardProperty) {
            ((ClipboardProperty) parm).setValue(aValue);
        } else if (parm instanceof String) {
            sm.putString(aName, PRStringFormat.dateToPega(aType, aValue));
        } else if (parm != null) {
            sm.put(aName, aValue);
        } else {
            sm.putString(aName, PRStringFormat.dateToPega(aType, aValue));
        }
    }

    /**
     * Sets the the value of the specified parameter using the parameter type
     * provided.
     *
     * @param aName
     *            the Name of the parameter
     * @param aType
     *            the parameter type
     * @param aValue
     *            the Value to set
     */
    public void putParamValue(String aName, char aType, double aValue) {
        StringMap sm = mTopOfStack.getParameterPage();
        Object parm = sm.get(aName);

        if (parm instanceof ClipboardProperty) {
            ((ClipboardProperty) parm).setValue(aValue);
        } else if (parm instanceof String) {
            sm.putString(aName, PRStringFormat.doubleToPega(aType, aValue));
        } else if (parm != null) {
            sm.put(aName, new Double(aValue));
        } else {
            sm.putString(aName, PRStringFormat.doubleToPega(aType, aValue));
        }
    }

    /**
     * Sets the the value of the specified parameter using the parameter type
     * provided.
     *
     * @param aName
     *            the Name of the parameter
     * @param aType
     *            the parameter type
     * @param aValue
     *            the Value to set
     */
    public void putParamValue(String aName, char aType, int aValue) {
        StringMap sm = mTopOfStack.getParameterPage();
        Object parm = sm.get(aName);

        if (parm instanceof ClipboardProperty) {
            ((ClipboardProperty) parm).setValue(aValue);
        } else if (parm instanceof String) {
            sm.putString(aName, PRStringFormat.intToPega(aType, aValue));
        } else if (parm != null) {
            sm.put(aName, IntegerPool.get(aValue));
        } else {
            sm.putString(aName, PRStringFormat.intToPega(aType, aValue));
        }
    }

    /**
     * Sets the the value of the specified parameter.
     *
     * @param aName
     *            the Name of the parameter
     * @param aType
     *            the parameter type (unused)
     * @param aValue
     *            the Value to set
     */
    public void putParamValue(String aName, char aType, Object aValue) {
        getParameterPage().putObject(aName, aValue);
    }

    /**
     * Sets the the value of the specified parameter.
     *
     * @param aName
     *            the Name of the parameter
     * @param aType
     *            the parameter type (unused)
     * @param aValue
     *            the Value to set
     */
    public void putParamValue(String aName, char aType, String aValue) {
        StringMap sm = mTopOfStack.getParameterPage();
        Object parm = sm.get(aName);

        if (parm instanceof ClipboardProperty) {
            ((ClipboardProperty) parm).setValue(aValue);
        } else {
            sm.putString(aName, aValue);
        }
    }

    /**
     * Get the status of the enclosing activity: the first status in a previous
     * frame that differs from the current step status.
     *
     * @return The status, or null
     */
    public ProcessingStatus getActivityStatus() {
        ProcessingStatus stepStatus = mTopOfStack.getStatus();

        // Returns the first older frame whose status object differs. Frames pushed without a new
        // status share the step's status object.
        for (PRStackFrame prev = mTopOfStack.getPrevious(); prev != null; prev = prev.getPrevious()) {
            if (prev.getStatus() != stepStatus) {
                return prev.getStatus();
            }
        }
        return null;
    }

    /**
     * Get the Status data in the local frame (for a method).
     *
     * @return The status
     */
    public ProcessingStatus getStepStatus() {
        return mTopOfStack.getStatus();
    }

    /**
     * Checks Java generation for every aspect of the class of the step page.
     */
    public void checkJavaGeneration() {
        ClipboardPage instance = getStepPage();

        if (instance == null) {
            throw new PRRuntimeError("Executable-NoPageForCheckJavaGen");
        }

        // Get the class of this instance:
        String objClass = instance.getString("pxObjClass");

        if (objClass.length() == 0) {
            throw new InvalidParameterException("Database-BadClassDef\t");
        }

        // Get the class definition:
        ClassDefinitionImpl objClassDef = (ClassDefinitionImpl) getDatabase().getClassDef(objClass);

        if (objClassDef == null) {
            throw new InvalidParameterException(StringUtils.concat(0, "Database-BadClassDef\t", objClass));
        }

        // Get list of aspects of the class:
        Set aspects = FUAManager.getAspectsForClass(objClassDef);

        Iterator aspectIter = aspects.iterator();

        while (aspectIter.hasNext()) {
            String aspect = (String) aspectIter.next();

            FUAManager.edit(aspect, this, true, false, false);
        }
    }

    public String getJavaSource() {
        ClipboardPage instance = getStepPage();

        if (instance == null) {
            throw new PRRuntimeError("Executable-NoPageForCheckJavaGen");
        }

        // Get the class of this instance:
        String objClass = instance.getString("pxObjClass");

        if (objClass.length() == 0) {
            throw new InvalidParameterException("Database-BadClassDef\t");
        }

        // Get the class definition:
        ClassDefinitionImpl objClassDef = (ClassDefinitionImpl) getDatabase().getClassDef(objClass);

        if (objClassDef == null) {
            throw new InvalidParameterException(StringUtils.concat(0, "Database-BadClassDef\t", objClass));
        }

        // Get list of aspects of the class:
        Set aspects = FUAManager.getAspectsForClass(objClassDef);

        StringBuffer code = StringBufferFactory.acquire();
        Iterator aspectIter = aspects.iterator();

        if (aspects.size() > 1) {
            code.append("// The class ").append(objClassDef.getName()).append(" has ").append(
                    aspects.size()).append(" aspects.\n");
            code.append("// This rule therefore has multiple implementation classes.  The code for each one is given below.\n\n");
        }

        while (aspectIter.hasNext()) {
            String aspect = (String) aspectIter.next();

            if (aspects.size() > 1) {
                code.append("\n// ********** Aspect ").append(aspect).append(" **********\n\n");
            }
            // One failing aspect does not stop the others; its error is written into the output as
            // a comment.
            try {
                code.append(FUAManager.edit(aspect, this, false, true, false));
            } catch (PRRuntimeException ex) {
                // Rather than abort the entire iteration, report the problem
                // in the generated text
                code.append("/*\n");
                code.append(" * There is a problem generating Java for aspect ").append(aspect)
                        .append(":\n");
                ex.printStackTrace(new PrintWriter(new StringBufferWriter(code)));
                code.append(StringUtils.replaceAll(ex.getMessage(), "*/", "*")).append("\n");
                code.append("*/\n");
            }
        }

        return StringBufferFactory.exchangeForString(code);
    }

    /**
     * Get (or assemble) the first use code for the specified keys.
     *
     * @param aKeys
     *            The keys for assembly
     * @return The first use assembled code
     * @throws FirstUseAssemblerException
     *             On error
     */
    public GeneratedJava getImplementation(StringMap aKeys) throws FirstUseAssemblerException {
        return getImplementation(aKeys, null);
    }

    /**
     * Get (or assemble) the first use code for the specified keys.
     *
     * @param aKeys
     *            The keys for assembly
     * @param aAspect
     *            The aspect to retrieve the code for
     * @return The first use assembled code
     * @throws FirstUseAssemblerException
     *             On error
     */
    public GeneratedJava getImplementation(StringMap aKeys, String aAspect)
            throws FirstUseAssemblerException {
        return FUAManager.get(this, aKeys, aAspect);
    }

    /**
     * Performs an arbitrary Action. Calls for Rule-Obj-Activity are routed to
     * doActivity().
     *
     * @param aKeys
     *            The keys describing the action
     * @param aNewStepPage
     *            A new step page (provide null for no change)
     * @param aNewParam
     *            A new parameter page (provide null for no change)
     */
    public void doAction(StringMap aKeys, ClipboardPage aNewStepPage, ParameterPage aNewParam) {
        mThread.serviceInterrupts();

        String actionClass = aKeys.getString("pxObjClass");

        // route activities to doActivity()
        if (actionClass.equals("Rule-Obj-Activity")) {
            if (oLog.isWarnEnabled()) {
                oLog.warn("doAction called for Rule-Obj-Activity", new Throwable());
            }
            doActivity(aKeys, aNewStepPage, aNewParam);
            return;
        }

        // Check for authorization of the action class and target class
        String actionName = "";
        if (actionClass.equals("Rule-Obj-Validate")
                || actionClass.equals("Rule-Parse-Structured")) {
            actionName = aKeys.getString("pyActivityName");

            if (actionName == null || actionName.length() == 0) {
                oLog.error("Action name not specified for execution.");
                return;
            }

            PRRequestorImpl req = (PRRequestorImpl) mThread.getRequestor();
            // Access is checked for both the rule class and the target class. A denial is logged
            // and returns without running, rather than throwing.
            if (!req.getAuthorization().haveAccess(this, actionClass,
                    4, aNewStepPage)) {
                oLog.error(new StringBuffer().append("Execution denied for class: ").append(
                        actionClass).append(" (action: ").append(actionName).append(")")
                        .toString());
                return;
            }

            // check for access to the specific class
            String forClass = aKeys.getString("pyClassName");
            if (forClass != null) {
                forClass = forClass.trim();
            }
            // When pyClassName is blank, the target class comes from the new step page or, failing
            // that, from the current step page.
            if (forClass == null || forClass.length() == 0) {
                if (aNewStepPage != null) {
                    forClass = aNewStepPage.getClassName();
                } else if (getStepPage() != null) {
                    forClass = getStepPage().getClassName();
                }
            }
            if (forClass == null) {
                oLog.error(new StringBuffer().append("Executable-ClassNameMissing\t").append(
                        actionName).toString());
                return;
            } else {
                // Complete specification
                aKeys.putString("pyClassName", forClass);
            }

            if (!req.getAuthorization().haveAccess(this, forClass,
                    4, aNewStepPage)) {
                oLog.error(new StringBuffer().append("Execution denied for class: ").append(
                        forClass).append(" (action: ").append(actionName).append(")")
                        .toString());
                return;
            }
        }

        Executable context = null;
        StringBuffer label = StringBufferFactory.acquire(128);
        label.append("doAction ").append(actionClass);
        if (actionName.length() > 0) {
            label.append(':').append(actionName);
        }
        PRStackFrame stackFrame = pushStackFrame(label
                .substring(0, label.length()), aNewParam, aNewStepPage, false, true);

        // The finally block pops the child context before the frame, the reverse of the push
        // order. Any other order breaks the top-of-stack checks.
        try {
            // The label buffer is released after its string has been copied.
            StringBufferFactory.release(label);
            label = null;
            context = new Executable(this);

            // Get (or assemble) the action:
            Activity thisAction = (Activity) FUAManager.get(context, aKeys, "Action");

            // Evaluate/run the action
            PALImpl pal = (PALImpl) mThread.getPAL();
            ((PALCount) pal.getStatVal(PALStatistic.oActivityCount)).increment();

            thisAction.perform();

            mThread.saveRuleImpl(aKeys, thisAction);
        } catch (FirstUseAssemblerException aErr) {
            oLog.error("FirstUseAssemblerException", aErr);
            throw new PRRuntimeError(aErr);
        } catch (ActivityTerminateException ate) {
            throw ate; // resend to enclosing activity
        } catch (RuleGenerationException rge) {
            throw rge; // resend to enclosing activity
        } catch (RuntimeException re) {
            throw re;
        } catch (Exception aErr) {
            oLog.error("Exception", aErr);
            throw new PRRuntimeError(aErr);
        } finally {
            if (context != null) {
                context.pop();
            }
            popStackFrame(stackFrame, false);
            mThread.serviceInterrupts();
        }
    }

    /**
     * Run another activity rule.
     *
     * @param aKeys
     *            The keys describing the activity
     * @param aNewPrimaryPage
     *            The activity primary page
     * @param aNewParam
     *            The parameter page
     */
    public void doActivity(StringMap aKeys, ClipboardPage aNewPrimaryPage, ParameterPage aNewParam) {
        mThread.serviceInterrupts();

        String activityClass = aKeys.getString("pxObjClass");

        if (activityClass == null || activityClass.length() == 0) {
            // not specified, force the key
            activityClass = "Rule-Obj-Activity";
            aKeys.putString("pxObjClass", activityClass);
        }

        // to support calls via doAction
        if (activityClass.equals("Rule-Obj-Validate")
                || activityClass.equals("Rule-Parse-Structured")) {
            oLog.error(new StringBuffer().append("doActivity called for ").append(activityClass)
                    .toString(), new Throwable());
            doAction(aKeys, aNewPrimaryPage, aNewParam);
            return;
        }

        boolean isRuleObjActivity = activityClass.equals("Rule-Obj-Activity")
                || activityClass.equals("Rule-Generated-Activity");

        String activityName = "";

        String forClass = null;

        if (isRuleObjActivity) {
            activityName = aKeys.getString("pyActivityName");

            if (activityName == null || activityName.length() == 0) {
                oLog.error("Activity name not specified for execution.");
                return;
            }

            forClass = aKeys.getString("pyClassName");
            if (forClass != null) {
                forClass = forClass.trim();
            }
            if (forClass == null || forClass.length() == 0) {
                if (aNewPrimaryPage != null) {
                    forClass = aNewPrimaryPage.getClassName();
                } else if (getStepPage() != null) {
                    forClass = getStepPage().getClassName();
                }
            }
            if (forClass == null) {
                oLog.error(new StringBuffer().append("Executable-ClassNameMissing\t").append(
                        activityName).toString());
                return;
            } else {
                // Complete specification
                aKeys.putString("pyClassName", forClass);
            }
        }

        ((DatabaseImpl) mThread.getDatabase()).recordActivity(true, activityClass, forClass, activityName);

        // The end of the activity is recorded even if execution fails
        try {
            if (isRuleObjActivity) {
                PRRequestorImpl req = (PRRequestorImpl) mThread.getRequestor();
                if (!req.getAuthorization().haveAccess(this, activityClass,
                        4, aNewPrimaryPage)) {
                    oLog.error(new StringBuffer().append("Execution denied for class: ").append(activityClass).append(" (activity: ") .append(
                            activityName).append(")").toString());
                    // A denial is also recorded on the step status with severity 30, so the
                    // calling activity can see it.
                    getStepStatus().add(30, "jAPIFlow-ActivityExecutionNoAccess",
                            StringUtils.concat(0, activityClass, "\t", activityName));
                    return;
                }
                if (!req.getAuthorization().haveAccess(this, forClass,
                        4, aNewPrimaryPage)) {
                    oLog.error(new StringBuffer().append("Execution denied for class: ").append(forClass).append(" (activity: ") .append(
                            activityName).append(")").toString());
                    getStepStatus().add(30, "jAPIFlow-ActivityExecutionNoAccess",
                            StringUtils.concat(0, activityClass, "\t", activityName));
                    return;
                }
            }

            Executable context = null;
            StringBuffer label = StringBufferFactory.acquire(128);
            label.append("doActivity ").append(activityClass);
            if (activityName.length() > 0) {
                label.append(':').append(activityName);
            }
            PRStackFrame stackFrame = pushStackFrame(label
                    .substring(0, label.length()), aNewParam, aNewPrimaryPage, true, true);

            try {
                StringBufferFactory.release(label);
                label = null;
                context = new Executable(this);

                // Get (or assemble) the activity:
                Activity thisActivity = (Activity) FUAManager.get(context, aKeys, "Action");

                // Evaluate/run the activity
                PALImpl pal = (PALImpl) mThread.getPAL();
                ((PALCount) pal.getStatVal(PALStatistic.oActivityCount)).increment();

                thisActivity.perform();

                mThread.saveRuleImpl(aKeys, thisActivity);
            } catch (FirstUseAssemblerException aErr) {
                oLog.error("FirstUseAssemblerException", aErr);
                throw new PRRuntimeError(aErr);
            } catch (ActivityTerminateException ate) {
                throw ate; // resend to enclosing activity
            } catch (RuleGenerationException rge) {
                throw rge; // resend to enclosing activity
            } catch (RuntimeException re) {
                throw re;
            } catch (Exception aErr) {
                oLog.error("Exception", aErr);
                throw new PRRuntimeError(aErr);
            } finally {
                if (context != null) {
                    context.pop();
                }
                popStackFrame(stackFrame, false);
                mThread.serviceInterrupts();
            }
        } finally {
            ((DatabaseImpl) mThread.getDatabase()).recordActivity(false, activityClass, forClass, activityName);
        }
    }

    /**
     * Runs the candidate streams in research mode and returns the ones that
     * match the given input properties. Each input property is matched by at
     * most one stream.
     *
     * @param aPrimaryPage
     *            Primary Page to run the streams against
     * @param aStreamClass
     *            The class of the stream names supplied in the List
     * @param aCandidateStreamNames
     *            List of Stream names eligible to pick from
     * @param aInputPropertyReferences
     *            Set of property references or entry handles to check
     *
     * @return List of Stream names that match the input property set
     */
    public List matchStreamsToInputProperties(ClipboardPage aPrimaryPage, String aStreamClass, List aCandidateStreamNames, Set aInputPropertyReferences) {

        if (aPrimaryPage == null) {
            throw new InvalidParameterException("Primary page null");
        }

        if (aCandidateStreamNames == null) {
            throw new InvalidParameterException("aCandidateStreamNames null");
        }

        if (aInputPropertyReferences == null) {
            throw new InvalidParameterException("aInputPropertyReferences null");
        }

        List matchingStreams = new ArrayList();

        // No point in doing this if there's no input!
        if (aInputPropertyReferences.size() == 0)
            return matchingStreams;

        // Convert entry handles to property references
        Object refArray[] = ObjectArrayFactory.acquire(aInputPropertyReferences.size());
        aInputPropertyReferences.toArray(refArray);
        boolean foundEntryHandle = false;
        for (int i = 0; i < refArray.length; i++) {
            String currentRef = (String) refArray[i];

            if (PropertyReference.isEntryHandle(currentRef)) {
                foundEntryHandle = true;
                refArray[i] = PropertyReference.entryHandle2Reference(currentRef);
            }

        }

        if (foundEntryHandle) {
            // Converted entry handles need a new set; the caller's set is not changed.
            aInputPropertyReferences = new HashSet(refArray.length);
            for (int i = 0; i < refArray.length; i++) {
                aInputPropertyReferences.add(refArray[i]);
            }
        }

        ObjectArrayFactory.release(refArray);

        int i = 0;
        Set inputReferences = aInputPropertyReferences;
        Set remainingReferences; // Set of inputs that are NOT encountered on
                                    // this stream

        while (inputReferences.size() > 0 && i < aCandidateStreamNames.size()) {
            remainingReferences = new HashSet();
            if (doesStreamMatchInputProperties(aPrimaryPage, aStreamClass, (String) aCandidateStreamNames.get(i), inputReferences, remainingReferences)) {
                matchingStreams.add(aCandidateStreamNames.get(i));
            }

            // On to our next run
            inputReferences = remainingReferences;

            i++;
        }
        return matchingStreams;
    }

    private boolean doesStreamMatchInputProperties(ClipboardPage aPrimaryPage, String aStreamClass, String aStreamName, Set aInputPropertyReferences, Set aRemainingPropertyReferences) {
        if (aStreamName == null || aStreamName.length() == 0) {
            throw new InvalidParameterException("Stream name missing");
        } else if (aPrimaryPage == null) {
            throw new InvalidParameterException("Primary page null");
        } else if (aInputPropertyReferences == null) {
            throw new InvalidParameterException("aInputPropertyReferences null");
        }

        // Make sure we're using a valid StreamClass
        if (aStreamClass == null || aStreamClass.length() == 0) {
            // HTML is the default stream class; XML and correspondence streams cannot be
            // researched.
            aStreamClass = "Rule-Obj-HTML";
        } else if (aStreamClass.equals("Rule-Obj-XML") || aStreamClass.equals("Rule-Obj-Corr")) {
            throw new InvalidParameterException("aStreamClass cannot be Rule-Obj-XML or Rule-Obj-Corr");
        }

        if (aInputPropertyReferences.size() == 0) {
            if (aRemainingPropertyReferences != null) {
                aRemainingPropertyReferences.clear();
            }
            return false;
        }

        // At least one input property to check against this stream
        StreamBuilderTools context = null;

        StringBuffer label = StringBufferFactory.acquire(128);
        label.append("getStream ").append(aStreamClass);
        label.append(':').append(aStreamName);
        PRStackFrame stackFrame = pushStackFrame(label.substring(0, label.length()), null, aPrimaryPage, true, false);
        try {
            StringBufferFactory.release(label);
            label = null;

            StringMap keys = new HashStringMap();
            keys.putString("pxObjClass", aStreamClass);
            keys.putString("pyStreamName", aStreamName);
            keys.putString("pyClassName", aPrimaryPage.getString("pxObjClass"));
            if (aStreamClass.equals("Rule-Obj-FlowAction")) {
                keys.putString("pyActionName", aStreamName);
            }
            // Input must be enabled for the research run to see input fields.
            keys.putString("pzInput", "InputEnabled");

            context = new StreamBuilderTools(this);
            context.initializeForResearch(aInputPropertyReferences);

            // Get (or assemble) the stream:
            StreamBuilder thisBuilder = (StreamBuilder) FUAManager.get(context, keys, "Stream");

            // Run the stream
            PALImpl pal = (PALImpl) mThread.getPAL();
            ((PALCount) pal.getStatVal(PALStatistic.oRunStreamCount)).increment();

            thisBuilder.execute();

            mThread.saveRuleImpl(keys, thisBuilder);

            // The stream output itself is not needed
            context.discardCurrentStream();

            return context.matchedInputProperty(aRemainingPropertyReferences);
        } catch (FirstUseAssemblerException fuae) {
            throw new PRRuntimeException(fuae.getMessage(), fuae);
        } catch (RuleNotFoundException fuae) {
            throw new PRRuntimeException(fuae.getMessage(), fuae);
        } finally {
            if (context != null) {
                context.pop();
            }
            popStackFrame(stackFrame, false);
            mThread.serviceInterrupts();
        }
    }

    /**
     * Runs a stream and returns its output as a String.
     *
     * @param aKeys
     *            The keys describing the stream
     * @param aNewPrimary
     *            The stream primary page
     * @see #getStream(StringMap, ClipboardPage, long)
     */
    public String getStream(StringMap aKeys, ClipboardPage aNewPrimary) {
        return getStream(aKeys, aNewPrimary, 0);
    }

    /**
     * Runs a stream and returns its output as a String.
     *
     * @param aKeys
     *            The keys describing the stream
     * @param aNewPrimary
     *            The stream primary page
     * @param aMode
     *            Bit mask controlling rendering (1: no input, 0x10: preview)
     * @return The stream output, or null if the stream name key is missing
     */
    public String getStream(StringMap aKeys, ClipboardPage aNewPrimary, long aMode) {
        String streamClass = aKeys.getString("pxObjClass");
        if (streamClass == null || streamClass.length() == 0) {
            streamClass = "Rule-Obj-HTML";
            aKeys.putString("pxObjClass", streamClass);
        }

        // Get the class of that stream:
        ClassDefinition streamClassDef = getDatabase().getClassDef(streamClass);

        if (streamClassDef == null) {
            String message = new StringBuffer().append("Stream keys have bad pxObjClass ").append(
                    streamClass).toString();
            PRRuntimeException ex = new PRRuntimeException(message);
            oLog.error(message, ex);
            throw ex;
        }

        StringBuffer streamName = StringBufferFactory.acquire();
        // Get the key property names.
        for (int keyIdx = streamClassDef.usesInheritance() ? 1 : 0; keyIdx < streamClassDef
                .getKeyPropertyList().size(); keyIdx++) {
            String key = (String) streamClassDef.getKeyPropertyList().get(keyIdx);
            String val = aKeys.getString(key);
            if (val != null && val.length() != 0) {
                if (streamName.length() > 0) {
                    streamName.append(".");
                }
                streamName.append(val);
            } else {
                // Missing key property value! If the key property is pyStreamName
                // then there is no stream to run.
                String message = new StringBuffer().append("Missing stream key property ").append(
                        key).toString();
                InvalidParameterException ex = new InvalidParameterException(message);
                oLog.error(message, ex);
                // A missing stream name is a soft failure that returns null; any other missing key
                // throws.
                if (key.equals("pyStreamName")) {
                    return null;
                } else {
                    throw ex;
                }
            }
        }

        // no primary page, use step
        if (aNewPrimary == null) {
            aNewPrimary = getStepPage();
        }

        StreamBuilderTools context = null;

        StringBuffer label = StringBufferFactory.acquire(128);
        label.append("getStream ").append(streamClass);
        label.append(':').append(StringBufferFactory.exchangeForString(streamName));
        PRStackFrame stackFrame = pushStackFrame(label.substring(0, label.length()), null, aNewPrimary, true, false);
        try {
            StringBufferFactory.release(label);
            label = null;
            context = new StreamBuilderTools(this);

            // Get (or assemble) the stream:
            StreamBuilder thisBuilder = (StreamBuilder) FUAManager.get(context, aKeys, "Stream");

            // Run the stream
            PALImpl pal = (PALImpl) mThread.getPAL();
            ((PALCount) pal.getStatVal(PALStatistic.oRunStreamCount)).increment();

            boolean disableInput = false;

            String inputKeyVal = aKeys.getString("pzInput");
            if (inputKeyVal != null && inputKeyVal.equals("NoInput")) {
                disableInput = true;
            } else if ((aMode & 1L) > 0L) {
                disableInput = true;
            }

            if (disableInput) {
                aKeys.putString("pzInput", "NoInput");
                context.disableInput();
            }

            context.setPreviewMode((aMode & 0x10L) > 0L);

            thisBuilder.execute();

            String result = context.getCurrentStream();

            mThread.saveRuleImpl(aKeys, thisBuilder);

            return result;
        } catch (FirstUseAssemblerException fuae) {
            throw new PRRuntimeException(fuae.getMessage(), fuae);
        } catch (RuleNotFoundException fuae) {
            throw new PRRuntimeException(fuae.getMessage(), fuae);
        } finally {
            if (context != null) {
                context.pop();
            }
            popStackFrame(stackFrame, false);
            mThread.serviceInterrupts();
        }
    }

    /**
     * Terminates the running activity by throwing an
     * ActivityTerminateException.
     */
    public void terminateActivity() {
        // A null singleton means unique exceptions were configured, so each throw gets its own
        // instance with its own stack trace.
        if (gTerminateActivitySingleton == null) {
            ActivityTerminateException atEx = new ActivityTerminateException();
            oLog.warn("ActivityTerminateException thrown", atEx);
            throw atEx;
        } else {
            throw gTerminateActivitySingleton;
        }
    }

    /**
     * Evaluate the Condition given keys.
     *
     * @param aKeys
     *            the When keys
     * @return True to pass or false to not.
     */
    public boolean evaluateWhen(StringMap aKeys) {
        String whenClass = aKeys.getString("pxObjClass");
        if (whenClass == null || whenClass.length() == 0) {
            whenClass = "Rule-Obj-When";
            aKeys.putString("pxObjClass", whenClass);
        }
        // Get the class of that when rule:
        ClassDefinition whenClassDef = getDatabase().getClassDef(whenClass);

        if (whenClassDef == null) {
            throw new IndeterminateConditionalException(StringUtils.concat(0, "Database-BadClassDef\t",
                    whenClass));
        }

        StringBuffer blockName = StringBufferFactory.acquire();
        // Get the key property names.
        for (int keyIdx = whenClassDef.usesInheritance() ? 1 : 0; keyIdx < whenClassDef.getKeyPropertyList().size(); keyIdx++) {
            String key = (String) whenClassDef.getKeyPropertyList().get(keyIdx);
            String val = aKeys.getString(key);
            if (val != null && val.length() != 0) {
                if (blockName.length() > 0) {
                    blockName.append(".");
                }
                blockName.append(val);
            } else {
                // Missing key property value
                oLog.error(new StringBuffer().append("Rule key property ")
                        .append(key).append(
                                " is missing when trying to evaluate a conditional of class ")
                        .append(whenClassDef.getName()).toString());
                throw new IndeterminateConditionalException(
                        "Executable.evaluateWhen-NameMissing");
            }
        }

        Executable context = null;
        StringBuffer label = StringBufferFactory.acquire(128);
        label.append("evaluateWhen ").append(whenClass);
        label.append(':').append(StringBufferFactory.exchangeForString(blockName));
        PRStackFrame stackFrame = pushStackFrame(label.substring(0, label.length()), null,false, false);
        try {
            StringBufferFactory.release(label);
            label = null;
            context = new Executable(this);

            // Get (or assemble) the when block:
            WhenBlock whenBlock = (WhenBlock) FUAManager.get(context, aKeys, "When");
            PALImpl pal = (PALImpl) mThread.getPAL();
            ((PALCount) pal.getStatVal(PALStatistic.oRunWhenCount)).increment();

            boolean result = whenBlock.evaluate();

            mThread.saveRuleImpl(aKeys, whenBlock);

            return result;
        } catch (FirstUseAssemblerException aErr) {
            oLog.error("FirstUseAssemblerException", aErr);
            throw new IndeterminateConditionalException("Executable.evaluateWhen-FUAFailed", aErr);
        } catch (RuleNotFoundException aErr) {
            oLog.error("RuleNotFoundException", aErr);
            throw new IndeterminateConditionalException("Executable.evaluateWhen-FUAFailed", aErr);
        } catch (ChainingException aErr) {
            throw aErr;
        } catch (Exception aErr) {
            oLog.error("Exception", aErr);
            String message;
            if (aErr.getMessage() == null) {
                message = StringUtils.concat(0, "Encountered a :", aErr.getClass().getName());
            } else {
                message = StringUtils.concat(0, aErr.getClass().getName(), ":", aErr.getMessage());
            }

            throw new IndeterminateConditionalException(StringUtils.concat(0,
                    "Executable.evaluateWhen-Exception", "\t", message), aErr);
        } finally {
            if (context != null) {
                context.pop();
            }
            popStackFrame(stackFrame, false);
        }
    }

    /**
     * Retrieves the value for an alias by running the generated code of the
     * Rule-Obj-Property-Alias rule.
     *
     * @param aPage
     *            ClipboardPage where the rule based property resides
     * @param aClassName
     *            fully qualified class name
     * @param aAliasName
     *            name of the alias
     * @return Object value of the alias
     */
    public Object getAliasValue(ClipboardPage aPage, String aClassName, String aAliasName) {
        Executable context = null;
        StringMap keys = new HashStringMap();
        keys.putString("pxObjClass", "Rule-Obj-Property-Alias");
        keys.putString("pyClassName", aClassName);
        keys.putString("pyPropertyName", aAliasName);

        StringBuffer label = StringBufferFactory.acquire(128);
        label.append("resolveAlias ").append(aClassName);
        label.append(':').append(aAliasName);
        PRStackFrame stackFrame = pushStackFrame(label.substring(0, label.length()), null, aPage, false,
                false);
        try {
            StringBufferFactory.release(label);
            label = null;
            context = new Executable(this);

            // Get the instance...
            PropertyAlias alias = (PropertyAlias) FUAManager.get(context, keys, "Alias");

            Object result = alias.getValue();

            mThread.saveRuleImpl(keys, alias);

            return result;
        } catch (FirstUseAssemblerException aErr) {
            oLog.error("FirstUseAssemblerException", aErr);
            throw new PRRuntimeException("Executable-PropertyAliasException", aErr);
        } finally {
            if (context != null) {
                context.pop();
            }
            popStackFrame(stackFrame, false);
        }
    }

    /**
     * Retrieves the value for an alias against the step page.
     *
     * @param aClassName
     *            fully qualified class name
     * @param aAliasName
     *            name of the alias
     * @return Object value of the alias
     */
    public Object getAliasValue(String aClassName, String aAliasName) {
        return getAliasValue(getStepPage(), aClassName, aAliasName);
    }

    /**
     * Retrieves the value for an alias described by pre-configured alias
     * information. Aliases that refer directly to a property are read from the
     * page; aliases using an expression run the generated alias code.
     *
     * @param aPage
     *            the page to evaluate against (null for the step page)
     * @param aPropertyAliasInfo
     *            information about the alias (class name, name, and whether it
     *            uses a reference or an expression)
     * @return Object value of the alias
     */
    public Object getAliasValue(ClipboardPage aPage, ImmutablePropertyAliasInfo aPropertyAliasInfo) {
        ClipboardPage pageToUse = aPage == null ? getStepPage() : aPage;

        if (!aPropertyAliasInfo.usesExpression()) {
            // Faster to grab it directly
            String propRef = aPropertyAliasInfo.getReference();
            Object returnObject = null;
            switch (pageToUse.getType(propRef)) {
            case 'D':
            case 'M':
            case 'R':
                returnObject = pageToUse.getBigDecimal(propRef);
                break;
            case 'E':
                returnObject = new Double(pageToUse.getDouble(propRef));
                break;
            case 'N':
                returnObject = IntegerPool.get(pageToUse.getInteger(propRef));
                break;
            case 'S':
                returnObject = Boolean.valueOf(pageToUse.getBoolean(propRef));
                break;
            default:
                returnObject = pageToUse.getString(propRef);
            }
            return returnObject;
        } else {
            return getAliasValue(aPage, aPropertyAliasInfo.getClassName(), aPropertyAliasInfo
                    .getName());
        }
    }

    /**
     * Execute the Model given the page and model name.
     *
     * @param aClipboardPage
     *            Primary Page for the context
     * @param aNewParamPage
     *            The parameter page
     * @param aModelName
     *            The name of the instance (model)
     */
    public void applyModel(ClipboardPage aClipboardPage, ParameterPage aNewParamPage, String aModelName) {
        // A null page is logged, and the step page is used instead.
        if (aClipboardPage == null) {
            oLog.error(new StringBuffer().append("Executable.applyModel-NoPage\t").append(aModelName).toString());
            aClipboardPage = getStepPage();
        }

        String modelClass = aClipboardPage == null ? null : aClipboardPage.getClassName();
        if (modelClass == null || modelClass.length() == 0) {
            modelClass = "@baseclass";
        }

        StringMap params = new HashStringMap();
        params.putString("pxObjClass", "Rule-Obj-Model");
        params.putString("pyClassName", modelClass);
        params.putString("pyModelName", aModelName);

        Executable context = null;
        StringBuffer label = StringBufferFactory.acquire(128);
        label.append("doModel ").append(modelClass);
        label.append(':').append(aModelName);

        // no primary page, use step
        ClipboardPage modelPage = aClipboardPage;
        if (modelPage == null) {
            modelPage = getStepPage();
        }

        PRStackFrame stackFrame = pushStackFrame(label.substring(0, label.length()), aNewParamPage, modelPage, true, false);
        try {
            StringBufferFactory.release(label);
            label = null;
            context = new Executable(this);

            // Get (or assemble) the model:
            Activity thisActivity = (Activity) FUAManager.get(context, params, "Model");

            // Run the model:
            PALImpl pal = (PALImpl) mThread.getPAL();
            ((PALCount) pal.getStatVal(PALStatistic.oRunModelCount)).increment();

            thisActivity.perform();

            mThread.saveRuleImpl(params, thisActivity);
        } catch (FirstUseAssemblerException aErr) {
            oLog.error("FirstUseAssemblerException", aErr);
            throw new PRRuntimeError(aErr);
        } catch (Exception aErr) {
            oLog.error("Exception", aErr);
            throw new PRRuntimeError(aErr);
        } finally {
            if (context != null) {
                context.pop();
            }
            popStackFrame(stackFrame, false);
        }
    }

    /**
     * Assigns a value to a scalar property through a Rule-Edit-Input rule. If
     * no edit name is given, the property definition's pyOnInput is used; if
     * none is found, the value is set directly.
     *
     * @param aTarget
     *            The scalar property to assign.
     * @param aValue
     *            The input value.
     * @param aEditName
     *            The name of the edit input rule, or empty for the default.
     */
    public void editInput(ClipboardProperty aTarget, String aValue, String aEditName) {
        if (aTarget == null) {
            throw new InvalidParameterException();
        }
        if (!(aTarget.isScalar())) {
            throw new WrongModeException();
        }

        // With no edit name, the property definition's pyOnInput is used. If that is also empty,
        // the value is set directly.
        if (aEditName == null || aEditName.length() == 0) {
            aEditName = mThread.getDictionary().fromDefinition(aTarget, "pyOnInput");
        }

        if (aEditName != null && aEditName.length() != 0) {
            PRStackFrame stackFrame = pushStackFrame(StringUtils.concat(0, "editInput ", aEditName), null,
                    false, false);
            Executable context = new Executable(this);
            try {
                StringMap keys = new HashStringMap();
                keys.putString("pxObjClass", "Rule-Edit-Input");
                keys.putString("pyEditInputName", aEditName);

                // Get the edit input rule
                EditInput thisCode = (EditInput) FUAManager.get(context, keys, "Input");

                // Run/assign
                PALImpl pal = (PALImpl) mThread.getPAL();
                ((PALCount) pal.getStatVal(PALStatistic.oRunOtherRuleCount)).increment();

                thisCode.assign(aTarget, aValue);

                mThread.saveRuleImpl(keys, thisCode);
            } catch (FirstUseAssemblerException aErr) {
                oLog.error("FirstUseAssemblerException", aErr);
                throw new PRRuntimeError(aErr);
            } finally {
                if (context != null) {
                    context.pop();
                }
                popStackFrame(stackFrame, false);
                mThread.serviceInterrupts();
            }
        } else {
            if (oLog.isDebugEnabled()) {
                oLog.debug(new StringBuffer().append("No Rule-Edit-Input named for ").append(aTarget.getReference()).toString());
            }
            aTarget.setValue(aValue);
        }
    }

    /**
     * Run a specific edit validate rule against the given property.
     *
     * @param aProperty
     *            The scalar property to validate.
     * @param aValidateName
     *            The name of the Rule-Edit-Validate rule to run.
     * @return true if success.
     */
    public boolean editValidate(ClipboardProperty aProperty, String aValidateName) {
        if (aProperty == null) {
            throw new InvalidParameterException();
        }
        if (aValidateName == null || aValidateName.length() == 0) {
            throw new InvalidParameterException();
        }
        if (!(aProperty.isScalar())) {
            throw new WrongModeException();
        }

        Executable context = null;
        PRStackFrame stackFrame = pushStackFrame(StringUtils.concat(0, "editValidate ", aValidateName),
                null, false, false);
        Throwable theError = null;
        try {
            context = new Executable(this);
            StringMap keys = new HashStringMap();
            keys.putString("pxObjClass", "Rule-Edit-Validate");
            keys.putString("pyValidateName", aValidateName);

            EditValidate thisCode = (EditValidate) FUAManager.get(context, keys, "Validate");

            PALImpl pal = (PALImpl) mThread.getPAL();
            ((PALCount) pal.getStatVal(PALStatistic.oRunOtherRuleCount)).increment();

            boolean result = thisCode.evaluate(aProperty);

            mThread.saveRuleImpl(keys, thisCode);

            return result;
        } catch (FirstUseAssemblerException aErr) {
            oLog.error("FirstUseAssemblerException", aErr);
            theError = aErr;
        } catch (RuleNotFoundException aErr) {
            oLog.error("RuleNotFoundException", aErr);
            theError = aErr;
        } finally {
            if (context != null) {
                context.pop();
            }
            popStackFrame(stackFrame, false);
            mThread.serviceInterrupts();
        }
        // Reached only when the rule could not be assembled or found, because success returns
        // inside the try block.
        throw new IndeterminateConditionalException(aValidateName, theError);
    }

    // Extract the Java code from the page and compile it for a syntax check
    public boolean compileJavaForSyntaxCheck(ClipboardPage aPage) {
        if (aPage == null) {
            throw new InvalidParameterException("aPage", getClass().getName(),
                    "compileJavaForSyntaxCheck(ClipboardPage)", "cannot be null");
        }

        String formattedSource = aPage.getString("pyJavaStream");

        StringBuffer logBuffer = StringBufferFactory.acquire(1024);
        String theClassKey = aPage.getString("pyJavaClassName");

        PALImpl palData = (PALImpl) mThread.getPAL();
        PALDuration palSyntaxTime = ((PALDuration) palData.getStatVal(PALStatistic.oJavaSyntaxTime));
        // Timing information
        ((PALCount) palData.getStatVal(PALStatistic.oJavaSyntaxCount)).increment();
        palSyntaxTime.startTiming();

        // Do the compile
        int compileStatus = JavaGenerationUtilImpl.tryJavaSyntaxCompilation(theClassKey,
                formattedSource, logBuffer);

        palSyntaxTime.stopTiming();

        String compileLog = logBuffer.substring(0, logBuffer.length());
        StringBufferFactory.release(logBuffer, false);

        boolean haveLog = compileLog != null && compileLog.length() > 0;
        // 0: success, 1: success with log output
        if (compileStatus != 0 && compileStatus != 1) {
            getDictionary().validate(aPage, false);

            // Generate an error message
            if (haveLog) {
                aPage.addMessage(StringUtils.concat(0, "CompilationError\t", compileLog), "pyJavaStream");
                oLog.warn(compileLog);
            }else {
                aPage.addMessage("Compilation error\tDetails not available", "pyJavaStream");
                oLog.error("Compilation error but no log found!");
            }
            return false;
        }

        if (haveLog) {
            if (compileStatus == 0) {
                oLog.warn("Compile succeeded with output to log file: ");
            }
            oLog.warn(compileLog);
        }
        return true;
    }

    /**
     * Format Java source for more readable viewing.
     *
     * @param aSource
     *            Some source to format into Java.
     * @return The formatted Java.
     */
    public final String formatJavaSource(String aSource) {
        return JavaGenerationUtilImpl.formatJavaSource(aSource);
    }

    /**
     * Extract all libraries.
     */
    public boolean extractAllLibraries() {
        return new LibraryUtil(mThread).extractAll(false);
    }

    /**
     * Regenerate the library locator.
     *
     * @param aExistingLibraries
     *            The existing libraries
     * @param aNewLibrary
     *            The new library to include
     * @return the result of the regeneration
     */
    public boolean generateMasterLibrary(List aExistingLibraries, ClipboardPage aNewLibrary) {
        return new LibraryUtil(mThread).regenerateLibraryLocator(aExistingLibraries, aNewLibrary);
    }

    /**
     * Extract a single library.
     *
     * @param aInstancePage
     *            The library instance page
     * @param aSubstituteFunction
     *            A substitute function
     * @param aLiveCopy
     *            Whether to do the library extract in live mode
     * @return the result of the extraction
     */
    public boolean extractLibrary(ClipboardPage aInstancePage, ClipboardPage aSubstituteFunction,
            boolean aLiveCopy) {
        return new LibraryUtil(mThread).extractOne(aInstancePage, aSubstituteFunction, aLiveCopy);
    }

    /**
     * Run the insertion sort algorithm against the array passed in.
     *
     * @param aSortAscending
     *            The sort direction
     * @param aStrData
     *            The two dimensional array to sort
     * @param aSortPos
     *            The column to sort on
     * @param aStrDataType
     *            Data type of the sort column
     * @return true
     */
    public boolean insertionSort(boolean aSortAscending, String aStrData[][], int aSortPos,
            String aStrDataType) {
        Sorter.insertionSort(aSortAscending, aStrData, aSortPos, aStrDataType);
        return true;
    }

    /**
     * Sort a page list.
     *
     * @param aPageList
     *            The page list to sort
     * @param aSortKeys
     *            List of fields to yield a sort key
     * @param aSortOrder
     *            List of sort order for each field
     * @param aSortDataType
     *            List of comparators for each field
     * @return the sort result
     */
    public boolean sortPageList(ClipboardProperty aPageList, String[] aSortKeys, boolean[] aSortOrder, String[] aSortDataType) {
        return Sorter.sortPageList(this, aPageList, aSortKeys, aSortOrder, aSortDataType);
    }

    /**
     * Sort a page list.
     *
     * @param aPageList
     *            The page list to sort
     * @param aSortKeys
     *            A string list property
     * @param aSortSpecs
     *            The sort specifications
     * @return the sort result
     */
    public boolean sortPageList(ClipboardProperty aPageList, ClipboardProperty aSortKeys, String[][] aSortSpecs) {
        return Sorter.sortPageList(aPageList, aSortKeys, aSortSpecs);
    }

    /**
     * Return the class name of the activity currently running.
     *
     * @return The Activity Class Name
     */
    public String getActivityClassName() {
        return mActivityClassName;
    }

    /**
     * Set the ruleset context.
     *
     * @param aRc
     *            Ruleset context
     */
    public void setRulesetContext(RulesetContext aRc) {
        mRulesetContext = aRc;

    }

    /**
     * Get the ruleset context.
     *
     * @return RuleSetContext
     */
    public RulesetContext getRulesetContext() {
        return mRulesetContext;
    }

    public boolean isRuleSetVisibleByAccessGroup(String aRuleSet, String aAccessGroup, ClipboardProperty aProperty) {
        // Both the ruleset and access group are required for a "true" result
        if (aRuleSet == null || aRuleSet.length() == 0 || aAccessGroup == null
                || aAccessGroup.length() == 0) {
            return false;
        }
        try {
            // Open the access group
            StringMap agKeys = new HashStringMap();
            agKeys.putString("pxObjClass", "Data-Admin-Operator-AccessGroup");
            agKeys.putString("pyAccessGroup", aAccessGroup);
            ClipboardPage agDef = mThread.getDatabase().open(agKeys, false);
            // A missing access group is reported only when there is a property to report it on;
            // otherwise the empty group is still looked up.
            if (agDef == null && aProperty != null) {
                aProperty.addMessage(new StringBuffer().append("AccessGroup-NotFound\t").append(aAccessGroup).toString());
                return false;
            }
            List agRSSList = ContextUtils.getRuleSetListForAccessGroup(mThread, agDef);
            RuleSetSpecificationImpl rsSpec = RuleSetSpecificationImpl.getInstance(aRuleSet);
            for (int i = 0; i < agRSSList.size(); i++) {
                if (((RuleSetSpecification) agRSSList.get(i)).isRulesetIncluded(rsSpec)) {
                    return true;
                }
            }
        } catch (DatabaseException dbe) {
            String errorMsg = StringUtils.concat(0, "Database-General\tException while opening access group ",
                            aAccessGroup, ": ", dbe.getMessage(), "\n", dbe.getStackTrace());
            oLog.error(errorMsg);
            if (aProperty != null) {
                aProperty.addMessage(errorMsg);
            }
        } catch (PRException pre) {
            String errorMsg = StringUtils.concat(0,
                    "Database-General\tException while reading ruleset list from access group ",
                            aAccessGroup, ": ", pre.getMessage(), "\n", pre.getStackTrace());
            oLog.error(errorMsg);
            if (aProperty != null) {
                aProperty.addMessage(errorMsg);
            }
        }
        return false;
    }

    /**
     * Sets whether instances are validated for the current thread's database.
     *
     * @param aValidateInstances
     *            true to validate instances
     */
    public void validateInstances(boolean aValidateInstances) {
        ((DatabaseImpl) mThread.getDatabase()).validateInstances(aValidateInstances);
    }

    /**
     * Tells whether instances are validated for the current thread's database.
     *
     * @return true if instances are validated
     */
    public boolean areInstancesValidated() {
        return ((DatabaseImpl) mThread.getDatabase()).areInstancesValidated();
    }

    /**
     * Fill the given page with the list of connections of the node.
     *
     * @return the result of the node call
     */
    public boolean getConnectionsList(ClipboardPage aListPage) {
        return ((PRNodeImpl) mThread.getRequestor().getNode()).getConnectionsList(aListPage);
    }

    /**
     * Generate the Agent Data page for the given agent queue rule.
     *
     * @return Generated page
     */
    public ClipboardPage generateAgentDataPage(ClipboardPage aRuleAgentQueue) {
        return AgentRuleUtils.generateDataRecord(mThread, aRuleAgentQueue);
    }

    /**
     * Validate the preferences for the database page.
     *
     * @param aDBPage
     *            The page
     */
    public void validatePreferencesForDBPage(ClipboardPage aDBPage) {
        DatabaseConfiguration.validateDBPage(aDBPage, getThread());
    }

    /**
     * Programmatic entry for ruleset prerequisites.
     *
     * @param aRuleSet
     *            The identifier.
     * @return The prerequisites for the ruleset.
     */
    public Collection getRuleSetPrerequisites(String aRuleSet) throws DatabaseException {
        return ((DatabaseImpl) mThread.getDatabase()).getRuleSetPrerequisites(aRuleSet);
    }

    /**
     * Retrieve the tracer user watch list.
     *
     * @return The Tracer Watch List
     */

    public TracerUserWatchList getTracerUserWatchList() {
        return TracerUserWatchRack.getInstance();
    }

    /**
     * Given an InputStream, get a rulefile "parse state" for that InputStream
     *
     * @param stream
     *            -- An input stream
     * @return ParseState
     */
    public ParseState getParseState(InputStream stream) {
        return new ParseStateImpl(stream);
    }

    /**
     * Given an Reader, get a rulefile "parse state" for that reader
     *
     * @param reader
     *            -- A Reader
     * @return ParseState
     */
    public ParseState getParseState(Reader reader) {
        return new ParseStateImpl(reader);
    }

    /**
     * @see PegaAPI#interpretBoolean(String)
     */
    public boolean interpretBoolean(String aBooleanString) {
        // Record whether a non-empty string was interpreted
        if (aBooleanString == null || aBooleanString.length() == 0) {
            mLastBooleanInterpretation = false;
        } else {
            mLastBooleanInterpretation = true;
        }

        return StringUtils.interpretBoolean(aBooleanString);
    }

    /**
     * @see PegaAPI#getLastBooleanInterpretation()
     */
    public boolean getLastBooleanInterpretation() {
        return mLastBooleanInterpretation;
    }

    /**
     * Alias a page to another page (possibly null).
     *
     * @param aPageName
     *            Name of simple page
     * @param aPageReference
     *            Page reference, or an empty string or null to clear the
     *            alias value for the page
     * @return an opaque previous object state for use with resetPageAlias
     */
    public Object setPageAlias(String aPageName, String aPageReference) {
        if (aPageName == null || aPageName.length() == 0) {
            throw new PRRuntimeError("Executable.setPageAlias-NameMissing");
        }
        // Leaving thePage null clears the alias.
        ClipboardPage thePage = null; // allows clearing
        if (aPageReference != null && aPageReference.length() > 0) {
            thePage = findPage(aPageReference);
            if (thePage == null) {
                throw new PRRuntimeError(new StringBuffer().append("Executable.setPageAlias-BadRef\t").append(aPageReference).toString());
            }
        }
        PageAlias result = new PageAlias();
        result.mName = aPageName;
        // The returned object holds the previous alias, so resetPageAlias can restore it.
        result.mPage = (ClipboardPage) mThread.changePageAlias(aPageName, thePage);
        return result;
    }

    /**
     * Restore page aliases to their prior values.
     *
     * @param aPrevious
     *            the return value from setPageAlias, an array or collection of
     *            such values, or null for no action
     */
    public void resetPageAlias(Object aPrevious) {
        // Accepts one saved alias, an array, or a collection. Null entries are skipped, and any
        // other type throws.
        if (aPrevious == null) {
            return;
        } else if (aPrevious instanceof PageAlias) {
            // a single change
            mThread.changePageAlias(((PageAlias) aPrevious).mName, ((PageAlias) aPrevious).mPage);
        } else if (aPrevious instanceof Object[]) {
            Object[] array = (Object[]) aPrevious;
            for (int idx = 0; idx < array.length; idx++) {
                Object alias = array[idx];
                if (alias instanceof PageAlias) {
                    mThread.changePageAlias(((PageAlias) alias).mName, ((PageAlias) alias).mPage);
                } else if (alias != null) {
                    throw new PRRuntimeError(new StringBuffer().append("Executable.resetPageAlias-BadArgument\t").append(alias.getClass().getName()).toString());
                }
            }
        } else if (aPrevious instanceof Collection) {
            Iterator iter = ((Collection) aPrevious).iterator();
            while (iter.hasNext()) {
                Object alias = iter.next();
                if (alias instanceof PageAlias) {
                    mThread.changePageAlias(((PageAlias) alias).mName, ((PageAlias) alias).mPage);
                } else if (alias != null) {
                    throw new PRRuntimeError(new StringBuffer().append("Executable.resetPageAlias-BadArgument\t").append(alias.getClass().getName()).toString());
                }
            }
        } else {
            throw new PRRuntimeError(new StringBuffer().append("Executable.resetPageAlias-BadArgument\t").append(aPrevious.getClass().getName()).toString());
        }
    }

    /**
     * Tests whether a String is a legal property identifier.
     *
     * @param aString
     *            An identifier to validate
     * @return <code>true</code> if it is a legal property identifier
     */
    public boolean isValidPropertyIdentifier(String aString) {
        return PropertyReference.isValidIdentifier(aString);
    }

    /**
     * Tests whether a String is a legal page name.
     *
     * @param aString
     *            An identifier to validate
     * @return <code>true</code> if it is a legal page name
     */
    public boolean isValidPageIdentifier(String aString) {
        return PropertyReference.validPageName(aString);
    }

    /**
     * Tests whether a String is a legal dictionary identifier.
     *
     * @param aString
     *            An identifier to validate
     * @return <code>true</code> if it is a legal dictionary identifier
     */
    public boolean isValidDictionaryIdentifier(String aString) {
        return PropertyInfoPublic.isValidDictionaryIdentifier(aString);
    }

    public final boolean isBackwardChaining() {
        return mIsBackwardChaining;
    }

    public String getStringValueForChaining(ClipboardProperty aProperty) {
        if (aProperty == null) {
            throw new MissingPropertyException(getStepPage(),null);
        }
        // Without backward chaining, an unset property reads as the type's empty value and never
        // triggers goal seeking.
        if (!isBackwardChaining()) {
            if (((ClipboardPropertyAPI) aProperty).hasValueBeenSet()) {
                return aProperty.getStringValue();
            } else {
                return "";
            }
        }
        // A property that is the current target of a collection expression is read raw, without
        // seeking a value.
        if (!onlyNeedRawValue(aProperty)) {
            isValidForChaining(aProperty);
        }
        return ((ClipboardPropertyAPI) aProperty).getRawStringValue();
    }

    public boolean getBooleanValueForChaining(ClipboardProperty aProperty) {
        if (aProperty == null) {
            throw new MissingPropertyException(getStepPage(),null);
        }
        if (!isBackwardChaining()) {
            if (((ClipboardPropertyAPI) aProperty).hasValueBeenSet()) {
                return aProperty.toBoolean();
            } else {
                return false;
            }
        }
        if (!onlyNeedRawValue(aProperty)) {
            isValidForChaining(aProperty);
        }
        String value = ((ClipboardPropertyAPI) aProperty).getRawStringValue();
        return PRStringFormat.pegaToBoolean(aProperty.getType(), value, false, null);
    }

    public Date getDateValueForChaining(ClipboardProperty aProperty) {
        if (aProperty == null) {
            throw new MissingPropertyException(getStepPage(),null);
        }
        if (!isBackwardChaining()) {
            if (((ClipboardPropertyAPI) aProperty).hasValueBeenSet()) {
                return aProperty.toDate();
            } else {
                return ClipboardPropertyAPI.oFallbackDate;
            }
        }
        if (!onlyNeedRawValue(aProperty)) {
            isValidForChaining(aProperty);
        }
        String value = ((ClipboardPropertyAPI) aProperty).getRawStringValue();
        return PRStringFormat.pegaToDate(aProperty.getType(), value, null);
    }

    public double getDoubleValueForChaining(ClipboardProperty aProperty) {
        if (aProperty == null) {
            throw new MissingPropertyException(getStepPage(),null);
        }
        if (!isBackwardChaining()) {
            if (((ClipboardPropertyAPI) aProperty).hasValueBeenSet()) {
                return aProperty.toDouble();
            } else {
                return 0.0;
            }
        }
        if (!onlyNeedRawValue(aProperty)) {
            isValidForChaining(aProperty);
        }
        String value = ((ClipboardPropertyAPI) aProperty).getRawStringValue();
        return PRStringFormat.pegaToDouble(aProperty.getType(), value, null);
    }

    public BigDecimal getBigDecimalValueForChaining(ClipboardProperty aProperty) {
        if (aProperty == null) {
            throw new MissingPropertyException(getStepPage(),null);
        }
        if (!isBackwardChaining()) {
            if (((ClipboardPropertyAPI) aProperty).hasValueBeenSet()) {
                return aProperty.toBigDecimal();
            } else {
                return BigDecimal.ZERO;
            }
        }
        if (!onlyNeedRawValue(aProperty)) {
            isValidForChaining(aProperty);
        }
        String value = ((ClipboardPropertyAPI) aProperty).getRawStringValue();
        return PRStringFormat.pegaToBigDecimal(aProperty.getType(), value, null);
    }

    public int getIntegerValueForChaining(ClipboardProperty aProperty) {
        if (aProperty == null) {
            throw new MissingPropertyException(getStepPage(),null);
        }
        if (!isBackwardChaining()) {
            if (((ClipboardPropertyAPI) aProperty).hasValueBeenSet()) {
                return aProperty.toInteger();
            } else {
                return 0;
            }
        }
        if (!onlyNeedRawValue(aProperty)) {
            isValidForChaining(aProperty);
        }
        String value = ((ClipboardPropertyAPI) aProperty).getRawStringValue();
        return PRStringFormat.pegaToInteger(aProperty.getType(), value, null);
    }

    public final boolean isValidForChaining(ClipboardProperty aProperty) {
        if (!isBackwardChaining()) {
            return true;
        }

        if (aProperty == null) {
            throw new MissingPropertyException("null property reference", null, null);
        }

        // Only scalar modes ('s', 'r') with an empty value trigger goal seeking. Other modes must
        // already hold a good, non-empty value.
        if (aProperty.getMode() == 's' || aProperty.getMode() == 'r') {
            if (aProperty.getStringValue().equals("")) {
                ClipboardPropertyAPI propImpl = (ClipboardPropertyAPI) aProperty;
                // Clears change tracking on the property and each parent, so values computed
                // during the seek are recorded again.
                for (ClipboardPropertyAPI currentProp = propImpl; currentProp != null; currentProp = ((ClipboardPropertyAPI) currentProp.getParentProperty())) {
                    if (currentProp.alreadyTracked(1)) {
                        ChangedPropertyLists.removeFromChangeList(currentProp);
                        currentProp.clearTracked(1);
                    }
                }

                ClipboardPage topLevelPage = ((ClipboardPropertyAPI) aProperty).getTopLevelPage("Code-");

                // Seek a value through the change-based implementation
                String reference = null;
                if (DeclarativeCommon.runChangeBasedImplementation()) {
                    List lstCandidates = DeclarativeSupport.getAutoChainCandidates(mThread, aProperty.getParentPage().getClassName(), aProperty
                            .getName());

                    if (lstCandidates != null) {
                        final int iLimit = lstCandidates.size();
                        for (int i = 0; i < iLimit; i++) {
                            AtomicChangeReference acrEntry = (AtomicChangeReference) lstCandidates.get(i);

                            if (DeclarativeSupport.isExpressionTarget(mThread, topLevelPage, aProperty, acrEntry)) {
                                InferenceEngine.seekGoalValue(this, aProperty);
                            }
                        }
                    }
                }

                // Run backward chaining rules of the top-level class
                if (DeclarativeCommon.runTopLevelClassImplementation()) {
                    String sClassName = InferenceEngine.getClassToUse(1, topLevelPage.getClassName(),
                            mThread);

                    DependencyNetwork dn = (DependencyNetwork) InferenceEngine.getDependencyNetwork(1,
                            1, sClassName, mThread);

                    if (dn != null) {
                        reference = aProperty.getReference();
                        IVariableDesignation vd = dn.getVariableDesignation(ChainingEngine.filterAbsolutePropertyReference(topLevelPage, reference));
                        if (vd != null) {
                            ListOfObject rulesThatCompute = vd.getRulesThatCompute();
                            if (rulesThatCompute != null) {
                                for (int i = 0; i < rulesThatCompute.elementSize; i++) {
                                    ChainingRuleDesignation crd = (ChainingRuleDesignation) rulesThatCompute.valueTable[i];
                                    ClipboardPage primaryPage = ChainingEngine.calculatePrimaryPageForGoalSeek(crd, topLevelPage, reference);
                                    ChainingEngine.executeBackwardChainingRule(this, crd, primaryPage);
                                }
                            }
                        }
                    }
                }

                // If no rule produced a value, the property counts as missing and the caller's
                // evaluation fails.
                if (aProperty.getStringValue().equals("")) {
                    if (reference == null) {
                        reference = aProperty.getReference();
                    }
                    // there still is nothing there
                    throw new MissingPropertyException(topLevelPage, reference);
                }
            }
            return true;
        } else {
            if (!aProperty.hasGoodValue() || aProperty.isEmpty()) {
                String reference = aProperty.getReference();
                ClipboardPage topLevelPage = ((ClipboardPropertyAPI) aProperty).getTopLevelPage("Code-");
                throw new MissingPropertyException(topLevelPage, reference);
            } else {
                return true;
            }
        }
    }

    /**
     * Method getClosestRulesetVersion
     *
     * @param aRulesetName
     *            This name should be equal to one of the entries in the
     *            authorization object
     * @param aVersionList
     *            The list of versions which is to be used to determine the
     *            closest version
     * @return The closest version from the version list (passed) that the user
     *         has access to
     */
    public String getClosestRulesetVersion(String aRulesetName, String[] aVersionList) {
        String closestVersion = null;
        String aRulesetVersion = null;

        RulesetList rslUserAvailable;
        rslUserAvailable = ((Authorization) getAuthorizationHandle()).getRuleSets();

        // Find the version of the named ruleset in the user's list
        oLog.debug("----- Start of iteration ------ ");
        for (int i = 0; i < rslUserAvailable.size(); i++) {
            RuleSetSpecification rssEntry = rslUserAvailable.get(i);
            if (aRulesetName.equals(rssEntry.getName())) {
                aRulesetVersion = rssEntry.getVersionString();
                oLog.debug(aRulesetVersion);
                break;
            }
        }
        oLog.debug("----- End of iteration ------  ");

        closestVersion = getClosestVersion(aRulesetVersion, 0, aVersionList);
        if (oLog.isDebugEnabled()) {
            oLog.debug(new StringBuffer().append("Closest version    ").append(closestVersion).toString());
        }
        return (closestVersion);
    }

    /**
     * Versions are compared two digits at a time at offsets 0, 3 and 6, so the layout is
     * "NN-NN-NN". For example, "05-01" has length 5 and carries a minor version; "05-01-03" has
     * length 8 and also carries a revision.
     */
    private String getClosestVersion(String aRuleSetVersion, int verOffset, String[] aStringArray) {
        if (aStringArray == null) {
            return ("");
        }
        int funcVerSize = aStringArray.length;

        // With no known ruleset version, the last candidate in the list is the answer.
        if (aRuleSetVersion == null || aRuleSetVersion.length() <= verOffset)
            return (aStringArray[funcVerSize - 1]);

        int ruleSetVerSize = aRuleSetVersion.length() - verOffset;
        boolean hasMinor = false;
        boolean hasRev = false;

        if (ruleSetVerSize >= 5) {
            hasMinor = true;
        }

        if (ruleSetVerSize == 8) {
            hasRev = true;
        }

        // Starts with a non-zero value so that a candidate whose major digits differ falls through
        // to the sign checks below.
        int compareVal = 1000;

        // Scans the candidates from last to first. The first candidate whose version is not higher
        // than the user's, at the first level that differs, is returned.
        for (int i = funcVerSize - 1; i >= 0; i--) {
            // If major versions are equal, then check for minor and if minor exists then check for revision
            if ((compareVal = compareVersionDigits(aRuleSetVersion, aStringArray[i], 0, verOffset)) == 0) {
                if (!hasMinor) {
                    return (aStringArray[i]);
                }

                if ((compareVal = compareVersionDigits(aRuleSetVersion, aStringArray[i], 3, verOffset)) == 0) {
                    if (!hasRev) {
                        return (aStringArray[i]);
                    }

                    if ((compareVal = compareVersionDigits(aRuleSetVersion, aStringArray[i], 6, verOffset)) == 0) {
                        return (aStringArray[i]);
                    }

                    // revisions are different: return if lower, else continue looking
                    if (compareVal < 0) {
                        continue;
                       }
                    if (compareVal > 0) {
                        return (aStringArray[i]);
                    }
                }

                if (compareVal < 0) {
                    continue;
                }
                if (compareVal > 0) {
                    return (aStringArray[i]);
                }
            }

            if ((compareVal < 0)) // major version higher, continue looking
            {
                continue;
            }
            if (compareVal > 0) // major version lower, so return
            {
                return (aStringArray[i]);
            }
        }

        return ("");
    }

    /**
     * Compares the two characters at the offset and then the next two. The result is the character
     * difference, for example '5' - '3' = 2, so it is positive when the user's version is higher.
     * The user's version is read from versionStart; the candidate is read from offset 0.
     */
    private int compareVersionDigits(String version, String candidate, int offset, int versionStart) {
        char c1 = version.charAt(offset + versionStart);
        char c2 = candidate.charAt(offset);
        if (c1 != c2) {
            return (c1 - c2);
        } else {
            offset++;
            c1 = version.charAt(offset + versionStart);
            c2 = candidate.charAt(offset);
            if (c1 != c2) {
                return (c1 - c2);
            } else {
                return (0);
            }
        }
    }

    /**
     * Get the first use assembled code for an expression rule.
     *
     * @param aRule
     *            The expression rule to generate code for
     * @param aRuntime
     *            whether generation is for runtime
     * @return A page containing the generated code
     */
    public ClipboardPage getExpressionFUA(ClipboardPage aRule, boolean aRuntime) {
        return FUAManager.getExpressionFUA(this, aRule, null, aRuntime);
    }

    /**
     * Get the first use assembled code for an expression rule and aspect.
     *
     * @param aRule
     *            The expression rule to generate code for
     * @param aAspect
     *            represents the aspect
     * @param aRuntime
     *            whether generation is for runtime
     * @return A page containing the generated code
     */
    public ClipboardPage getExpressionFUA(ClipboardPage aRule, String aAspect, boolean aRuntime) {
        return FUAManager.getExpressionFUA(this, aRule, aAspect, aRuntime);
    }

    public boolean validateRuleSetSpec(ClipboardProperty aRuleSetSpecProperty, RulesetContext aRuleSetContext) throws DatabaseException {
        boolean result = false;
        try {

            RuleSetSpecificationImpl ruleSetSpec = RuleSetSpecificationImpl.getInstance(aRuleSetSpecProperty.getStringValue());

            // Is the ruleset name known?
            StringMap dbNameKeys = new HashStringMap();
            dbNameKeys.putString("pxObjClass", "Rule-RuleSet-Name");
            dbNameKeys.putString("pyRuleSetName", ruleSetSpec.getName());
            ClipboardPage ruleSetName = null;
            if (aRuleSetContext == null) {
                ruleSetName = mThread.getDatabase().open(dbNameKeys, false);
            } else {
                ruleSetName = aRuleSetContext.open(dbNameKeys);
            }

            if (ruleSetName == null) {
                aRuleSetSpecProperty.addMessage("Validate-UnknownRuleSet");
            } else {
                // Now see if the given version is valid.

                ClipboardPage listPage = ClipboardPageFactory.acquire();
                listPage.putString("pxObjClass", "Code-Pega-List");
                listPage.putString("pyObjClass", "Rule-RuleSet-Version");
                listPage.putString("pyMaxRecords", "1");

                ClipboardPage listDefPage = listPage.getPage("pyListDef");
                listDefPage.putString("pxObjClass", "Rule-Obj-List");

                ClipboardPage outputPropertyPage = listDefPage.getProperty("pyLines").getPageValue(1);
                outputPropertyPage.putString("pyLinesFieldName", "pyRuleSetVersionID");

                ClipboardPage nameCondition = listPage.getProperty("pyCondition").getPageValue(1);
                nameCondition.putString("pyConditionFieldName", "pyRuleSetName");
                nameCondition.putString("pyConditionOperation", "=");
                nameCondition.putString("pyConditionValue1", ruleSetSpec.getName());

                ClipboardPage versionCondition = listPage.getProperty("pyCondition").getPageValue(2);
                String versionFilter = ruleSetSpec.getVersionString();

                // A negative revision means the version is partial, so a prefix 'like' match is
                // used. For example, "05-01" matches "05-01%".
                if ((ruleSetSpec.getRevision()) < 0) {
                    versionCondition.putString("pyConditionOperation", "like");
                    versionFilter = StringUtils.concat(0, versionFilter, "%");
                } else {
                    versionCondition.putString("pyConditionOperation", "=");
                }

                versionCondition.putString("pyConditionFieldName", "pyRuleSetVersionID");
                versionCondition.putString("pyConditionValue1", versionFilter);

                // Zero rows means the version is not defined for that ruleset.
                if (mThread.getDatabase().list(listPage, false) == 0)
                    aRuleSetSpecProperty.addMessage(StringUtils.concat(0,
                            "Validate-UndefinedVersionInRuleSet\t", ruleSetSpec.getVersionString(),
                            "\t", ruleSetSpec.getName()));
                else {
                    result = true;
                    // Full qualification
                    StringBuffer sbFormattedName = StringBufferFactory.acquire();
                    sbFormattedName.append(ruleSetName.getString("pyRuleSetName"));
                    sbFormattedName.append(':');
                    sbFormattedName.append(ruleSetSpec.getVersionString());
                    // On success, the property is rewritten as "Name:Version".
                    aRuleSetSpecProperty.setValue(StringBufferFactory.exchangeForString(sbFormattedName));
                }
            }// if name is valid.
        } catch (BadRulesetException ex) {
            aRuleSetSpecProperty.addMessage(ex.getMessage());
        }

        return (result);
    }

    public RuleSetSpecification getRuleSetSpec(String aSpec) throws BadRulesetException {
        return RuleSetSpecificationImpl.getInstance(aSpec);
    }

    // Creates a RuleSet list property from the application
    public ClipboardProperty createRuleSetListFromApplication(String aAppName, String aAppVersion) {
        return AuthorizationUtils.createRuleSetListFromApplication(mThread, aAppName, aAppVersion);
    }

    public String getFamilyName(StringMap aInstancePage) {
        ClassDefinition classDef = mThread.getDatabase().getClassDef(aInstancePage.getString("pxObjClass"));

        return (InstanceName.getFamilyName(classDef, aInstancePage));
    }

    /**
     * @param aLibraryList
     * @param aRuleSet
     * @param aLibraryName
     * @param aFunctionName
     * @param aParameterCount
     * @return
     */
    public List objectifyLibraryList(List aLibraryList, String aRuleSet, String aLibraryName, String aFunctionName, int aParameterCount) {
        return LibraryUtil.objectifyLibraryList(aLibraryList, aRuleSet, aLibraryName, aFunctionName, aParameterCount);
    }

    /**
     * Converts the Rule-Declare-Expression/Constraint instance(s)
     * corresponding to the passed page argument.
     * 
     * @param aInstancePage
     *            the instance page
     * @param aOnlyIfNew
     *            boolean flag specifying whether to create a new instance only
     *            if not conflicting with an existing one.
     * @return the created constraint/expression instance(s)
     */
    public List convertDeclarativeRuleInstance(ClipboardPage aInstancePage, boolean aOnlyIfNew) throws DatabaseException {
        ClipboardPage newInstance = null;
        List newInstanceList = new LinkedList();

        if (aInstancePage == null) {
            throw new InvalidParameterException("aInstancePage", "Executable", "convertDeclarativeRuleInstance", "cannot be null");
        }

        String className = aInstancePage.getClassName();

        DeclarativeConversionUtility dcu = new DeclarativeConversionUtility(this, false);

        if (className.equals("Rule-Declare-Expression")) {
            newInstanceList = dcu.convertExpressionInstance(aInstancePage, aOnlyIfNew);
        } else if (className.equals("Rule-Declare-Constraint")) {
            newInstance = dcu.convertConstraintInstance(aInstancePage, aOnlyIfNew);
            if (newInstance != null) {
                newInstanceList.add(newInstance);
            }
        } else {
            throw new InvalidParameterException("aInstancePage", "Executable", "convertDeclarativeRuleInstance", new StringBuffer().append(
                    "unrecognized class: ").append(className).toString());
        }

        return newInstanceList;
    }

    /*
     * Sets a property of the thread page (used to store error messages)
     */
    public void setThreadPropertyValue(String aProperty, String aMsg) {
        getThread().getThreadPage().getProperty(aProperty).setValue(aMsg);
    }

    public String getUniqueFunctionName(String aFuncName, ClipboardProperty aMethodParams) {
        StringBuffer functionName = StringBufferFactory.acquire(128);
        functionName.append(aFuncName).append("(");

        for (Iterator paramsItr = aMethodParams.iterator(); paramsItr.hasNext();) {
            ClipboardPage paramPage = ((ClipboardProperty) paramsItr.next()).getPageValue();
            functionName.append(paramPage.getString(".pyParameterType")).append(",");
        }
        int markerPos = aFuncName.indexOf("--");
        // With no parameters, the text is cut back from the "--" marker, if present, leaving the
        // final "(" in place.
        if (aMethodParams.size() == 0) {
            if (markerPos >= 0) {
                functionName.delete(markerPos, functionName.length() - 1);
            }
        } else {
            // Replaces the trailing comma with the closing parenthesis, for example
            // "f(String,int)".
            functionName.deleteCharAt(functionName.length() - 1);
            functionName.append(")");
        }

        // Digest the function name if it is too long
        int index = functionName.length();
        int limit = 64;
        if (index > limit) {
            int cutPoint = limit - 32; // Digest size
            // A "--" marker that would fall at or past the cut point is re-added after a shortened
            // 30-character prefix, so the marker survives in the digested name.
            boolean moveMarker = (markerPos >= cutPoint - 2);
            if (moveMarker) {
                cutPoint -= 2;
            }
            String prefix = functionName.toString().substring(0, cutPoint);
            if (moveMarker) {
                prefix = StringUtils.concat(0, prefix, "--");
            }
            String encoded = PRCryptoUtils.digestString(functionName.toString().substring(cutPoint));
            // Shrinking to length 1 and then to 0 empties the pooled buffer before it is reused.
            functionName.setLength(1);
            functionName.setLength(0);
            functionName.append(prefix).append(encoded);
        }

        String value = functionName.substring(0, functionName.length());
        StringBufferFactory.release(functionName);
        return (value);
    }

    /**
     * Generates the transaction id for the given frame ahead of time, so that
     * stale HTTP requests can be detected.
     *
     * @param aFrameName The name of the frame to be checked.
     */
    public final void preventStaleHTTPRequestProcessing(String aFrameName) {
        mThread.generateTransactionId(aFrameName, true);
    }

    public String getActivityRuleSet() {
        return mActivityRuleSet;
    }

    /**
     * For proprietary purposes only!! Do not call.
     */
    public ClipboardPropertyCollection propertyReferenceFilter(String aReference, ClipboardPage aSourcePage, char aMode) {
        return PropertyReferencePool.get(aReference, true).filter(aSourcePage, aMode);
    }

    public Executable getCaller() {
        return mCaller;
    }

    ApplicationProfiler getProfiler() {
        return mProfiler;
    }

    public boolean hasIfNoneMatch() {
        ClipboardProperty pIfNoneMatch = getIfPresent("pxRequestor.pxReqIfNoneMatch");
        return pIfNoneMatch != null && pIfNoneMatch.size() > 0;
    }

    /**
     * Checks whether the request's If-None-Match value equals the computed
     * eTag. If not, the eTag and last modified headers are set on the
     * response.
     *
     * @param aLastModifiedDate The last modified date. Used as part of the eTag formula:
     * EncodedRSL + Modified Time
     */
    public boolean eTagMatches(long aLastModifiedDate) {
        PRRequestorImpl req = (PRRequestorImpl) mThread.getRequestor();
        // The eTag is the requestor's encoded ruleset list followed by the modified time in
        // milliseconds, so a different ruleset list yields a different eTag.
        String etag = StringUtils.concat(0, req.getEncodedRuleSetList(), String
                .valueOf(aLastModifiedDate));

        ClipboardProperty pIfNoneMatch = getIfPresent("pxRequestor.pxReqIfNoneMatch");
        String ifNoneMatch = "";
        if (pIfNoneMatch != null) {
            ifNoneMatch = pIfNoneMatch.getStringValue();
        }

        boolean matches = etag.equals(ifNoneMatch);
        // Headers are set only on a mismatch, so the client receives a new eTag to send next time.
        if (!matches) {
            ClipboardPage responseHeaders = getProperty("pxRequestor.pyHTTPResponseHeaders").getPageValue();
            responseHeaders.putString("ETag", etag);
            responseHeaders.putString("LastModified", Long.toString(aLastModifiedDate));
        }
        return matches;
    }

    /**
     * Sets the caching headers and validates them against the client's
     * If-None-Match and If-Modified-Since request headers.
     *
     * <p>Returns false if neither header is present; otherwise returns true
     * only if each present header matches.</p>
     *
     * @param aLastModifiedDate The last modified date. Used as part of the eTag formula:
     * EncodedRSL + Modified Time
     * @param aFileLength the file length
     */
    public boolean checkCachingHeaders(long aLastModifiedDate, long aFileLength) {
        PRRequestorImpl req = (PRRequestorImpl) mThread.getRequestor();
        String sLastModifiedDate = Long.toString(aLastModifiedDate);
        String sCalculatedETag = StringUtils.concat(0, req.getEncodedRuleSetList(), sLastModifiedDate);

        ClipboardProperty propIfNoneMatch = getIfPresent("pxRequestor.pxReqIfNoneMatch");
        ClipboardProperty propIfModifiedSince = getIfPresent("pxRequestor.pxReqIfModifiedSince");

        boolean bETagMatches = true;
        boolean bFileMatches = true;

        // With neither conditional header present, the resource is treated as not cached by the
        // client.
        if ((propIfNoneMatch == null) && (propIfModifiedSince == null)) {
            return false;
        }

        String sETagValue = (propIfNoneMatch == null) ? "" : propIfNoneMatch.getStringValue();
        String sFileInfo = (propIfModifiedSince == null) ? "" : propIfModifiedSince.getStringValue();

        if (sETagValue.trim().equals("") && sFileInfo.trim().equals("")) {
            return false;
        }

        // Each header that is present and non-blank must match. A header that is absent leaves its
        // flag true.
        if ((propIfNoneMatch != null) && (sETagValue != null) && (sETagValue.trim().length() != 0)) {
            bETagMatches = sCalculatedETag.equals(sETagValue);
        }

        if ((propIfModifiedSince != null) && (sFileInfo != null) && !sFileInfo.trim().equals("")) {
            int nFileLength = -1;
            // The If-Modified-Since value may carry options after ';', such as "; length=1234".
            // The date part is cut out before parsing.
            int nOptionIndex = sFileInfo.indexOf(';');
            if (nOptionIndex != -1) {
                String sOptionString = sFileInfo.substring(nOptionIndex + 1);
                sFileInfo = sFileInfo.substring(0, nOptionIndex);

                int nLengthStart = sOptionString.indexOf("length=");
                if (nLengthStart != -1) {
                    // Skips past the 7 characters of "length=".
                    nLengthStart = nLengthStart + 7;
                    int nSemiSep = sOptionString.indexOf(';', nLengthStart);
                    int nCommaSep = sOptionString.indexOf(',', nLengthStart);
                    String sNumericalLength = null;
                    if ((nSemiSep == -1) && (nCommaSep == -1)) {
                        sNumericalLength = sOptionString.substring(nLengthStart);
                    } else {
                        int nEndingPoint = -1;
                        if ((nSemiSep != -1) && (nCommaSep != -1)) {
                            // The length value ends at whichever of ';' or ',' comes first.
                            nEndingPoint = (nSemiSep < nCommaSep) ? nSemiSep : nCommaSep;
                        } else {
                            nEndingPoint = (nSemiSep != -1) ? nSemiSep : nCommaSep;
                        }
                        sNumericalLength = sOptionString.substring(nLengthStart, nEndingPoint);
                    }
                    try {
                        nFileLength = Integer.parseInt(sNumericalLength);
                    } catch (NumberFormatException nfEx) {
                        oLog.error(new StringBuffer().append(
                                        "Internal Error: Problems encountered while parsing this: "
                                                + "If-Modified-Since: ").append(propIfModifiedSince.getStringValue()).toString());
                        // An unparseable length counts as a mismatch, so the cached copy is not
                        // reused.
                        bFileMatches = false;
                    }
                }
            }

            Date dateReqHeader = PRDateFormat.parseHTTPDateTime(sFileInfo);

            if (dateReqHeader != null) {
                // Compare with the milliseconds portion removed
                long lNormalizedFileTime = aLastModifiedDate;
                // HTTP dates carry whole seconds only, so milliseconds are dropped before
                // comparing. For example, 1234567 becomes 1234000.
                lNormalizedFileTime = lNormalizedFileTime - lNormalizedFileTime % 1000L;

                if (dateReqHeader.getTime() == lNormalizedFileTime) {
                    // A length of -1 means none was given; only a given length is compared with
                    // the file.
                    if ((nFileLength != -1) && (aFileLength != nFileLength)) {
                        bFileMatches = false;
                    }
                } else {
                    bFileMatches = false;
                }
            } else {
                oLog.error(new StringBuffer().append("Internal Error: Problems encountered while "
                        + "parsing date element of If-Modified-Since: ").append(
                        propIfModifiedSince.getStringValue()).toString());
                bFileMatches = false;
            }
        }

        // The eTag and last-modified headers are always written, whether or not the request
        // matched.
        ClipboardPage responseHeaders = getProperty("pxRequestor.pyHTTPResponseHeaders")
        .getPageValue();
        responseHeaders.putString("ETag", sCalculatedETag);
        responseHeaders.putString("LastModified", sLastModifiedDate);

        // In performance-test mode, any non-blank validator header counts as a match.
        if (gPerfLabETagsEnabled) {
            if (((sETagValue != null) && !sETagValue.trim().equals(""))
                    || ((sFileInfo != null) && !sFileInfo.trim().equals(""))) {
                return true;
            } else {
                return false;
            }
        }

        return (bETagMatches && bFileMatches);
    }

    /**
     * Sets the ETag and LastModified HTTP response headers.
     *
     * @param aLastModifiedDate the last modified date
     */
    @Override
    public void setETag(long aLastModifiedDate) {
        setCachingHeaders(aLastModifiedDate);
    }

    /**
     * Sets the ETag and LastModified HTTP response headers.
     *
     * @param aLastModifiedDate the last modified date
     */
    public void setCachingHeaders(long aLastModifiedDate) {
        PRRequestorImpl req = (PRRequestorImpl) mThread.getRequestor();
        String sLastModifiedDate = Long.toString(aLastModifiedDate);
        String etag = StringUtils.concat(0, req.getEncodedRuleSetList(), sLastModifiedDate);

        ClipboardPage responseHeaders = getProperty("pxRequestor.pyHTTPResponseHeaders").getPageValue();
        responseHeaders.putString("ETag", etag);
        responseHeaders.putString("LastModified", sLastModifiedDate);
    }

    /**
     * Sets the response status to 304 (Not Modified).
     *
     * @see #setNotModified(boolean)
     */
    public void setNotModified() {
        ClipboardPage responseHeaders = getProperty("pxRequestor.pyHTTPResponseHeaders").getPageValue();
        responseHeaders.putString("pxResultStatus", "304");
    }

    /**
     * Sets the response status to 304 (Not Modified) or 200.
     *
     * @param aNotModified true for 304, false for 200
     */
    @Override
    public void setNotModified(boolean aNotModified) {
        ClipboardPage responseHeaders = getProperty("pxRequestor.pyHTTPResponseHeaders").getPageValue();
        // Any value other than true gives "200".
        responseHeaders.putString("pxResultStatus", new StringBuffer().append("").append((aNotModified) ? "304" : "200").toString());
    }

    /**
     * @see PegaAPI#resetNotModified()
     */
    public void resetNotModified() {
        ClipboardPage responseHeaders = getProperty("pxRequestor.pyHTTPResponseHeaders").getPageValue();
        responseHeaders.putString("pxResultStatus", "200");
    }

    /**
     * Checks to see if the <code>pxResultStatus</code> value is set to 304 (Not Modified).
     *
     * @return true if the <code>pxResultStatus</code> is missing or set to 304; otherwise
     * false
     */
    public boolean isNotModifiedSet() {
        ClipboardPage responseHeaders = getProperty("pxRequestor.pyHTTPResponseHeaders").getPageValue();
        String result = responseHeaders.getString("pxResultStatus");
        // A missing status is reported as 304, just like an explicit 304.
        return (result == null || result.equals("304"));
    }

    public String formatMessage(String aKey, Database aDb) {
        return ((DatabaseImpl) aDb).getThread().getMessageEvaluator().getLocalizedText(aKey, aDb);
    }

    public void setBackwardChaining(boolean aIsBackwardChaining) {
        mIsBackwardChaining = aIsBackwardChaining;
    }

    /**
     * Tells whether aCandidate could be a locale-specific version of
     * aBaseRuleSet: its name must begin with the base name, followed by an
     * underscore and a valid locale string.
     */
    public boolean isLocalizedRuleSetName(String aBaseRuleSet, String aCandidate) {
        RuleSetSpecificationImpl rssiBase = null;
        RuleSetSpecificationImpl rssiCandidate = null;

        /*
         * If either string is null or not a valid ruleset specification, we
         * return false.
         */
        if (aBaseRuleSet == null || aCandidate == null) {
            return false;
        } else {
            try {
                rssiBase = RuleSetSpecificationImpl.getInstance(aBaseRuleSet);
                rssiCandidate = RuleSetSpecificationImpl.getInstance(aCandidate);
            } catch (BadRulesetException brEx) {
                oLog.debug("Unable to parse as a ruleset identifier", brEx);
                return false;
            }
        }

        /*
         * If the name of aCandidate does not begin with the name of the base,
         * it's not a locale version of aBaseRuleSet
         */
        String sBaseName = rssiBase.getName();
        String sCandidateName = rssiCandidate.getName();
        if (!sCandidateName.startsWith(sBaseName)) {
            return false;
        }

        /*
         * Finally, strip off the underscore; the remaining string must be a valid locale
         */
        int nUnderbarIndex = sBaseName.length();
        // The candidate must continue with '_' and at least one more character after the base
        // name. For example, base "App" and candidate "App_de" gives the locale string "de".
        if (sCandidateName.length() > nUnderbarIndex + 1 && sCandidateName.charAt(nUnderbarIndex) == '_') {
            String sLocaleString = sCandidateName.substring(nUnderbarIndex + 1);
            try {
                BasicLocale.createLocale(sLocaleString);
                return true;
            } catch (InvalidLocaleException ilEx) {
                if (oLog.isDebugEnabled()) {
                    oLog.debug(new StringBuffer().append("Unable to parse locale string ").append(sLocaleString).toString(), ilEx);
                }
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * <p>Given a ruleset name that may be locale-specific, returns the name with
     * the locale qualification removed (i.e. 'Sample_AppTrace_de_DE' gives
     * 'Sample_AppTrace').</p>
     *
     * @param aCandidate A ruleset name that may or may not be locale-qualified
     * @return the unlocalized name, or null if aCandidate is null, not a valid
     * ruleset identifier, or contains no locale suffix
     */
    public String guessUnlocalizedRuleSetName(String aCandidate) {
        if (aCandidate == null) {
            return null;
        }
        try {
            RuleSetSpecificationImpl.getInstance(aCandidate);
        } catch (BadRulesetException brEx) {
            oLog.debug("Unable to parse as a ruleset identifier", brEx);
            return null;
        }

        // Starts one past the end so that the first lastIndexOf call searches from the last
        // character.
        int nLastUnderscore = aCandidate.length() + 1;
        int nLastGoodMatch = -1;
        while (nLastUnderscore != -1) {
            // Walks every underscore from right to left and keeps overwriting the match, so the
            // leftmost underscore whose suffix parses as a locale wins. For
            // 'Sample_AppTrace_de_DE', if "de_DE" parses and "AppTrace_de_DE" does not, the result
            // is 'Sample_AppTrace'.
            nLastUnderscore = aCandidate.lastIndexOf('_', nLastUnderscore - 1);
            if (nLastUnderscore != -1) {
                String sCandidateLocale = aCandidate.substring(nLastUnderscore + 1);
                if (sCandidateLocale.length() > 0) {
                    try {
                        BasicLocale.createLocale(sCandidateLocale);
                        nLastGoodMatch = nLastUnderscore;
                    } catch (InvalidLocaleException ilEx) {
                        if (oLog.isDebugEnabled()) {
                            oLog.debug(new StringBuffer().append("No locale found in string: ").append(sCandidateLocale).toString(), ilEx);
                        }
                    }
                }
            }
        }
        // No underscore was followed by a parseable locale, so the name is treated as not
        // localized.
        if (nLastGoodMatch == -1) {
            return null;
        } else {
            return aCandidate.substring(0, nLastGoodMatch);
        }
    }

    /**
     * Returns a list of stringmaps that describe the current status of the agent queues on the system.
     * Each StringMap object will contain the information for a single queue.
     *
     * @return A list of stringmaps holding information on all queues currently on the system.
     */
    public List getAgentStatusData() {
        List queueStatusList = new ArrayList();
        Map agentMap = Agent.getInstance().getAgentMap();
        if (agentMap == null) {
            return queueStatusList;
        }

        String timeStamp = PRDateTimeUtils.getInstance().getCurrentTimeStamp();

        for (Iterator i = agentMap.values().iterator(); i.hasNext();) {
            Agent.AgentsForRuleset afrs = (Agent.AgentsForRuleset) i.next();
            AgentQueue[] aqArray = afrs.getQueues();
            for (int idx = 0; idx < aqArray.length; idx++) {
                AgentQueue aq = aqArray[idx];
                if (aq != null) {
                    StringMap statusData = new HashStringMap();
                    statusData.putString("timeStamp", timeStamp);
                    statusData.putString("ruleSetName", aq.getRuleSetName());
                    statusData.putString("queueDescription", aq.getQueueDescription());
                    statusData.putString("queueNumber", aq.getQueueNumber());
                    statusData.putString("queueClass", aq.getQueueClass());
                    statusData.putString("activityClass", aq.getActivityClass());
                    statusData.putString("activityName", aq.getActivityName());
                    statusData.putString("isEnabled", String.valueOf(aq.isEnabled()));
                    statusData.putString("rescheduleInterval", aq.getRescheduleInterval());
                    statusData.putString("lastRunStart", PRDateTimeUtils.getInstance().formatDateTimeStamp(aq.getLastRunStart()));
                    statusData.putString("lastRunFinish", PRDateTimeUtils.getInstance().formatDateTimeStamp(aq.getLastRunFinish()));

                    String lastExceptionData = aq.getLastExceptionData();
                    statusData.putString("lastExceptionData", (lastExceptionData != null) ? lastExceptionData : "");

                    queueStatusList.add(statusData);
                }
            }
        }
        return queueStatusList;
    }

    /**
     * Get the String for a rule message from the database given a message name.
     *
     * @param aMsgDescr
     *            The message name
     * @return The rule message string
     */
    @Override
    public String getRuleMessage(String aMsgDescr) {
        return ProcessingStatusImpl.getRuleMessage(aMsgDescr, getDatabase());
    }

    /**
     * Provides access to internal requestor context data.
     *
     * @param aInfo The map of directives and results.
     * @return The returned data.
     */
    @Override
    public Map requestorContextManager(Map aInfo) {
        return ContextManager.requestorContextManager(aInfo);
    }

    /**
     * Obtain the HTTP servlet stored on the requestor page, or the default
     * stream servlet if there is none.
     *
     * @return The servlet instance.
     */
    @Override
    public Object getHttpServlet() {
        Object oServlet = mThread.getRequestorPage().getObject(".pxHTTPServlet");

        if (oServlet == null) {
            // Fall back to the default implementation of the Servlet.
            oServlet = StreamServlet.getInstance();
        }

        return oServlet;
    }

    /**
     * Obtain a non-interactive servlet request from the pool, initialized for
     * this Executable.
     *
     * @return An HTTP servlet request object.
     * @see #getHttpServlet
     * @see #returnHTTPServletRequest
     */
    @Override
    public Object getHttpServletRequest() {
        NonInteractiveStreamRequest request = NonInteractiveStreamRequestFactory.acquire();
        request.initialize(this);
        return request;
    }

    /**
     * Return a servlet request obtained from <code>getHttpServletRequest</code>
     * to the pool.
     *
     * @param aRequest The Servlet Request object to be returned to the pool.
     * @see #getHttpServletRequest
     * @see #getHttpServlet
     */
    @Override
    public void returnHTTPServletRequest(Object aRequest) {
        if (aRequest == null) {
            return;
        }

        if (aRequest instanceof NonInteractiveStreamRequest) {
            NonInteractiveStreamRequestFactory.release((NonInteractiveStreamRequest) aRequest);
        }
    }

    /**
     * Compute a byte estimate for the data stored in the current requestor.
     *
     * @return Estimated number of bytes consumed by the requestor data
     */
    @Override
    public int estimateRequestorDataSize() {
        return ((PRRequestorImpl) mThread.getRequestor()).estimateDataSize();
    }

    /**
     * Compute a byte estimate for the clipboard data stored inside aPage and its embedded pages.
     *
     * @param aPage
     *            -- page that should be estimated
     * @return Estimated number of bytes consumed by its clipboard data
     */
    @Override
    public int estimatePageDataSize(ClipboardPage aPage) {
        return ((ClipboardPageAPI) aPage).estimateDataSize();
    }

    /**
     * Compute a byte estimate for the cache container.
     *
     * @return Estimated number of bytes consumed by the cache
     */
    @Override
    public int estimateCacheDataSize() {
        return CacheContainer.getInstance().estimateDataSize();
    }

    /**
     * Searches rules for a string.
     *
     * @param aSearchParams
     *            The search parameters
     * @return a list of search results.
     */
    @Override
    public List searchForString(StringMap aSearchParams) {
        return(RuleSearch.searchForString(aSearchParams));
    }

    /**
     * Interact directly with the profile agent. Returns negative values for
     * error conditions (-4: bad parameter, -7: unknown operation).
     *
     * @param aOperation
     *            The operation to perform.
     * @param aParameter
     *            A parameter to be passed to the operation.
     * @return A negative value, if an error has occurred
     */
    @Override
    public int profileAgent(String aOperation, Object aParameter) {
        int ret = -7;
        if ("agentAvailable".equals(aOperation)) {
            ret = (ProfileAgent.agentAvailable() ? 1 : 0);
        } else if ("initializeProfileAgent".equals(aOperation)) {
            // Error codes: -4 means the parameter type is wrong, and -7 means the operation is
            // unknown.
            if ((aParameter != null) && (aParameter instanceof Map)) {
                ret = ProfileAgent.initializeProfileAgent((Map) aParameter);
            } else {
                ret = -4;
            }
        } else if ("startProfiling".equals(aOperation)) {
            if ((aParameter != null) && (aParameter instanceof String)) {
                ret = ProfileAgent.startProfiling((String) aParameter);
            } else {
                ret = -4;
            }
        } else if ("stopProfiling".equals(aOperation)) {
            if ((aParameter != null) && (aParameter instanceof String)) {
                ret = ProfileAgent.stopProfiling((String) aParameter);
            } else {
                ret = -4;
            }
        } else if ("stopProfilingAll".equals(aOperation)) {
            if (aParameter == null) {
                ret = ProfileAgent.stopProfilingAll(null);
            } else if (aParameter instanceof String) {
                ret = ProfileAgent.stopProfilingAll((String) aParameter);
            } else {
                ret = -4;
            }

        }
        return ret;
    }

    /**
     * Acquire a StringBuffer from the factory.
     *
     * @return a StringBuffer.
     */
    @Override
    public StringBuffer acquireStringBuffer() {
        return StringBufferFactory.acquire();
    }

    /**
     * Acquire a StringBuffer from the factory.
     *
     * @param aCapacity
     *            to override the default size.
     * @return a StringBuffer.
     */
    @Override
    public StringBuffer acquireStringBuffer(int aCapacity) {
        return StringBufferFactory.acquire(aCapacity);
    }

    /**
     * Release a StringBuffer to the factory.
     *
     * @param aHandle
     * @return the result of the release
     */
    @Override
    public boolean releaseStringBuffer(StringBuffer aHandle) {
        return StringBufferFactory.release(aHandle);
    }

    /**
     * Exchange a StringBuffer for its String content.
     *
     * @param aRef
     * @return a String containing the buffer data.
     */
    @Override
    public String exchangeForString(StringBuffer aRef) {
        return StringBufferFactory.exchangeForString(aRef);
    }

    /**
     * Exchange a StringBuffer for its String content.
     *
     * @param aRef
     * @param aReport
     * @return a String containing the buffer data.
     */
    @Override
    public String exchangeForString(StringBuffer aRef, boolean aReport) {
        return StringBufferFactory.exchangeForString(aRef, aReport);
    }

    public int getLookupListDBFetchesPALCount() {
        return ((PALCount) ((PALImpl) this.getPAL()).getStatVal(PALStatistic.oLookupListDBFetches)).getCount();
    }

    public void incLookupListDBFetchesPALCount() {
        ((PALCount) ((PALImpl) this.getPAL()).getStatVal(PALStatistic.oLookupListDBFetches)).increment();
    }

    public void setBackgroundTracerSession(TracerSession value) {
        mBackgroundTracer = value;
    }

    public FUAInstance getCurrentFUAInstance() {
        return mFUAInstance;
    }

    public void setCurrentFUAInstance(FUAInstance aFUAInstance) {
        mFUAInstance = aFUAInstance;
    }

    public FUAManager getCurrentFUAManager() {
        return mManager;
    }

    public void setCurrentFUAManager(FUAManager aManager) {
        mManager = aManager;
    }

    /**
     * Find a page by reference, throwing an exception if it is not found.
     * Missing pages are only created when the compatibility setting allows it.
     *
     * @param aPageReference
     *            A reference to the page.
     */
    public ClipboardPage findPageWithException(String aPageReference) {
        // When missing pages may be created, the lookup is not limited to existing pages.
        ClipboardPage searchPage = findPage(aPageReference, !gCreateMissingPages);
        if (searchPage == null) {
            throw new InvalidReferenceException(aPageReference, "Named page does not exist in the clipboard.");
        } else {
            return searchPage;
        }
    }

    /**
     * Performs plain jsp stream to Java stream conversion.
     */
    public String convertStream(String aStream) {
        String stream = null;
        JspStreamConverter converter = new JspStreamConverter();
        try {
            stream = converter.execute(aStream);
        } catch(PRRuntimeException ex) {
            getStepPage().addMessage(ex.getMessage(), ".pyJavaStream");
            stream = null;
        }
        return stream;
    }


    public void noteLegacyAPIUse() {
        PALImpl pHandle = (PALImpl) getPAL();
        ((PALCount) pHandle.getStatVal(PALStatistic.oLegacyRuleAPIUsedCount)).increment();
    }

    public void incrementParseRuleCount() {
        PALImpl pHandle = (PALImpl) getPAL();
        ((PALCount) pHandle.getStatVal(PALStatistic.oParseRuleCount)).increment();
    }

    public void startParseRuleTimer() {
        PALImpl pHandle = (PALImpl) getPAL();
        ((PALDuration) pHandle.getStatVal(PALStatistic.oParseRuleTime)).startRecursiveTiming();
    }

    public void stopParseRuleTimer() {
        PALImpl pHandle = (PALImpl) getPAL();
        ((PALDuration) pHandle.getStatVal(PALStatistic.oParseRuleTime)).stopTiming();
    }

    /**
     * Get the JspFactory instance specifically for use by Java Pages.
     *
     * @return An internal JspFactory implementation.
     */
    public JspFactory getJSPFactory() {
        return gJSPFactory;
    }

    public PRObjectWrapperFactory getJavaPageWrapperFactory() {
        // singleton, no synchronization
        return PRObjectWrapperFactoryImpl.getInstance();
    }

    public String getLocalizedText(String aRef) {
        PropertyReference ref = PropertyReferencePool.get(aRef);
        ClipboardPage topLevelPage = ref.getTopLevelPageName().equals("") ? getStepPage() : findPage(ref.getTopLevelPageName());
        String property = topLevelPage.getString(aRef);
        return getLocalizedTextForString(aRef, property);
    }

    public String getLocalizedTextForString(String aRef, String aString) {
        return getLocalizedTextForString(aRef, aString, null);
    }

    public String getLocalizedTextForString(String aRef, String aString, RuleDependencyInformation aDepInfo) {
        PropertyReference ref = PropertyReferencePool.get(aRef);
        ClipboardPage topLevelPage = ref.getTopLevelPageName().equals("") ? getStepPage() : findPage(ref.getTopLevelPageName());
        String propName = PropertyReference.getLastProperty(aRef);

        ClipboardPageAPI parentPage = null;
        if (topLevelPage == null) {
            // no page found: use an empty @baseclass page
            parentPage = (ClipboardPageAPI) createPage("@baseclass", "");
        } else {
            parentPage = (ClipboardPageAPI) ref.getParentPage(topLevelPage);
        }
        String parentClassName = parentPage.getClassName();
        return ((DictionaryImpl)getDictionary()).getLocalizedText(aString, propName, parentClassName, parentPage,aDepInfo);
    }

    public boolean areLegacyDefinitionsAllowed() {
        return gLegacyAllowed;
    }

    public boolean setJavaPageObjectGenerationEnabled(boolean aValue) {
        return mThread.setJavaPageObjectGenerationEnabled(aValue);
    }

    public void updateIndex(Map aIndexChanges) {
        RuleIndexer.getInstance().updateIndex(aIndexChanges);
    }

    public void sendHTTPRedirect(String aLocation) {
        if (aLocation != null && !aLocation.equals("")) {
            ClipboardPage cpRequestor = mThread.getRequestor().getRequestorPage();
            ClipboardPage cpResponseHeaders = cpRequestor.getPage("pyHTTPResponseHeaders");
            // This builds the URL of the current request: the context URI followed by the request
            // URI with the context path removed. A redirect to that same URL only triggers
            // recalculating the HTTP context.
            String sURLBeginCheck = StringUtils.concat(0, cpRequestor.getString("pxReqContextURI"), cpRequestor.getString("pxReqURI").substring(cpRequestor.getString("pxReqContextPath").length()));
            if (sURLBeginCheck.equals(aLocation)) {
                ((PRRequestorImpl) mThread.getRequestor()).setRecalculateHTTPContext(true);
            } else {
                // 303 See Other
                cpResponseHeaders.putString("pxResultStatus", Integer.toString(303));
                // The 303 redirect sends the client back to the current URL with the location as
                // its query string.
                cpResponseHeaders.putString("Location", StringUtils.concat(0, sURLBeginCheck, "?", aLocation));
            }
        } else {
            ((PRRequestorImpl) mThread.getRequestor()).setRecalculateHTTPContext(true);
        }
    }

    public void sendHTTPRedirect(String aAccessGroup, String aThreadName, String aLocation) {
        sendHTTPRedirect(aAccessGroup, aThreadName, aLocation, (String[]) null);
    }

    public void sendHTTPRedirect(String aAccessGroup, String aThreadName, String aLocation, String[] aPageNamesToCopy) {
        if (aAccessGroup == null && aThreadName == null) {
            sendHTTPRedirect(aLocation);
        } else {
            String sUseAccessGroup = aAccessGroup;
            String sUseThreadName = aThreadName;
            String sUseLocation = aLocation;
            if (sUseAccessGroup == null || sUseAccessGroup.length() == 0) {
                sUseAccessGroup = ((Authorization)mThread.getRequestor().getAuthorizationHandle()).getCurrentAccessGroup();
            }
            if (sUseThreadName == null || sUseThreadName.length() == 0) {
                sUseThreadName = mThread.getName();
            }
            if (sUseLocation == null) {
                sUseLocation = "";
            }
            ClipboardPage cpRequestor = mThread.getRequestor().getRequestorPage();
            ClipboardPage cpResponseHeaders = cpRequestor.getPage("pyHTTPResponseHeaders");
            // 303 See Other
            cpResponseHeaders.putString("pxResultStatus", Integer.toString(303));
            cpResponseHeaders.putString("Location", AuthorizationUtils.calculateURL(mThread.getRequestor(), sUseAccessGroup, sUseThreadName, sUseLocation));
            if (aPageNamesToCopy != null) {
                // Nothing to copy when redirecting to the same thread
                if (sUseThreadName.equals(mThread.getName())) {
                } else {
                    PRRequestorImpl requestorImpl = (PRRequestorImpl)mThread.getRequestor();
                    PRThreadImpl prtiTarget = (PRThreadImpl)requestorImpl.getOrCreateThread(sUseThreadName, false);
                    if (prtiTarget == null) {
                        throw new IllegalArgumentException(new StringBuffer().append("Unable to create thread named \"").append(sUseThreadName).append("\"").toString());
                    }
                    for (int pageIdx = 0; pageIdx < aPageNamesToCopy.length; pageIdx++) {
                        String pageName = aPageNamesToCopy[pageIdx];
                        if (pageName == null) {
                        } else {
                            ClipboardPage cpToBeCopied = findPage(pageName);
                            if (cpToBeCopied != null) {
                                String sNameCheck = cpToBeCopied.getName();
                                // A page found under a different reserved name is an alias of a
                                // reserved page and cannot be copied.
                                if (!sNameCheck.equals(pageName) && (PropertyReference.reservedPageName(sNameCheck))) {
                                    throw new IllegalArgumentException("You may not copy a reserved page across threads");
                                }
                                Set pageNames = mThread.getPageNames();
                                if (pageNames == null || !pageNames.contains(sNameCheck)) {
                                    throw new IllegalArgumentException("You may only copy pages defined at the Thread level");
                                }
                                // Copies go to the target thread under the requested name; pages
                                // that cannot be found are skipped.
                                ClipboardPage cpCopy = cpToBeCopied.copy(false, true);
                                prtiTarget.putPage(pageName, cpCopy);
                            }
                        }
                    }
                }
            }
        }
    }

    public boolean setInferenceEngineActive(boolean aValue) {
        return mThread.setInferenceEngineActive(aValue);
    }

    public void resetIndexBuildStatus() {
        RuleIndexer.resetIndexBuildStatus();
    }

    public StaticContentUtils getStaticContentUtils() {
        return StaticContentUtilsImpl.getInstance();
    }

    public AgentUtils getAgentUtils() {
        return AgentUtilsImpl.getInstance();
    }

    public IPRCrypto getPRCrypto() {
        return PRCryptoImpl.getInstance();
    }

    /**
     * Checks a file location, reporting whether it exists and is a directory,
     * and replacing the location with its absolute path.
     *
     * @param aLocation A String array of size 1 holding the location; receives the absolute path.
     * @param aExists A boolean array of size 1 that receives whether the file exists (may be null)
     * @param aIsDirectory A boolean array of size 1 that receives whether it is a directory (may be null)
     */
    public void validateServiceFileLocation(String[] aLocation, boolean[] aExists, boolean[] aIsDirectory) {
        try {
            RAFile rafCheck = new RAFile(aLocation[0]);
            if (aExists != null)      aExists[0] = rafCheck.exists();
            if (aIsDirectory != null) aIsDirectory[0] = rafCheck.isDirectory();
            aLocation[0] = rafCheck.getAbsolutePath();
        } catch (IOException ioEx) {
            oLog.warn("Failed to check for existance of file; returning pessimistic results", ioEx);
            if (aExists != null)      aExists[0] = false;
            if (aIsDirectory != null) aIsDirectory[0] = false;
        }
    }

    public void setInputProcessing(boolean aNewValue) {
        mIsInputProcessing = aNewValue;
    }

    /**
     * Tells whether the immediate caller is processing client input.
     */
    public boolean isInputProcessing() {
        // This reads the caller's flag, not this object's own flag.
        if (mCaller != null) {
            return mCaller.mIsInputProcessing;
        }
        return false;
    }

    /**
     * Find and return metadata available for a given clipboard page, and given a set of keys. The keys identify
     * the rule that generates this metadata. The result maps clipboard property entry handles to the metadata.
     *
     * @param aKeys
     *            The keys describing the Metadata source (Rule-Obj-Validate by default).
     *
     * @param aPrimaryPage
     *            The associated clipboard page against which the metadata will be computed.
     *
     * @return The metadata map keyed by property entry handle, or null.
     */
    public Map getMetadata(StringMap aKeys, ClipboardPage aPrimaryPage) {
        if (aPrimaryPage == null) {
            oLog.error(new StringBuffer().append("Executable.getMetaData-NoPage\t").append(aKeys).toString());
            return null;
        }

        if (aKeys == null) {
            oLog.error(new StringBuffer().append("Executable.getMetaData-NoKeys\t").append(aKeys).toString());
            return null;
        }
        // Default to the Rule-Obj-Validate class
        String ruleClass = aKeys.getString("pxObjClass");
        if (ruleClass == null || ruleClass.length() == 0) {
            ruleClass = "Rule-Obj-Validate";
            aKeys.putString("pxObjClass", ruleClass);
        }


        String pageClass = aPrimaryPage.getClassName();
        if (pageClass == null || pageClass.length() == 0) {
            pageClass = "@baseclass";
        }

        String ruleInstanceName = aKeys.getString("pyActivityName");
        if (ruleInstanceName == null || ruleInstanceName.length() == 0) {
             oLog.error(new StringBuffer().append("Executable.getMetaData-NoRuleInstanceSpecified\t").append(aKeys).toString());
            return null;
        }

        Executable context = null;
        Map metadata = null;
        Map mapWithEntryHandles = null;

        StringBuffer label = StringBufferFactory.acquire(128);
        label.append("getMetaData ").append(pageClass);
        label.append(':').append(ruleInstanceName);

        // no primary page, use step
        ClipboardPage pageToExecute = aPrimaryPage;
        if (pageToExecute == null) {
            pageToExecute = getStepPage();
        }

        PRStackFrame stackFrame = pushStackFrame(label.substring(0, label.length()), null, pageToExecute, true, false);
        try {
            StringBufferFactory.release(label);
            label = null;
            context = new Executable(this);

            // Get (or assemble) the metadata providing rule:
            GeneratedJava thisActivity = FUAManager.get(context, aKeys, null);

            if (thisActivity instanceof MetadataAvail) {
                metadata = ((MetadataAvail)thisActivity).getMetadata();
            }

            // Ensure that entry handles are computed. This requires a valid page name.
            if (metadata != null && metadata.size() > 0) {
                String pageName = aPrimaryPage.getName();
                if (pageName == null || pageName.length() == 0) {
                    oLog.error(new StringBuffer().append("Executable.getMetaData-NoPageNameToComputeEntryHandle\t").append(aKeys).toString());
                    throw new PRRuntimeException(new StringBuffer().append("Cannot compute entry handles without a valid page name for page - ").append(aPrimaryPage).toString());
                }


                // First check whether this map has entry handles already computed.
                boolean convertedToEntryHandles = false;

                Set keys = metadata.keySet();
                Iterator keyIter = keys.iterator();
                while (keyIter.hasNext()) {
                    String propertyName = (String) keyIter.next();
                    if (propertyName == null || propertyName.length() == 0) {
                        continue;
                    } else if (propertyName.startsWith("$")) {
                        // Starting with $ implies it already is an entry handle,
                        // so return the map as is.
                        convertedToEntryHandles = true;
                        break;
                    } else {
                        // Convert to entry handle
                        StringBuffer fullyQualifiedReference = StringBufferFactory.acquire(128);
                        fullyQualifiedReference.append(pageName).append(propertyName);

                        String entryHandle = PropertyReferencePool.get(StringBufferFactory.exchangeForString(fullyQualifiedReference)).getEntryHandle();

                        if (mapWithEntryHandles == null)
                            mapWithEntryHandles = new HashMap(metadata.size());

                        mapWithEntryHandles.put(entryHandle, metadata.get(propertyName));
                    }
                }

                // The map is refilled in place, so holders of the map see the converted keys.
                if (!convertedToEntryHandles) {
                    // Replace the content of the metadata map
                    metadata.clear();
                    if (mapWithEntryHandles != null) {
                        metadata.putAll(mapWithEntryHandles);
                        mapWithEntryHandles.clear();
                        mapWithEntryHandles = null;
                    }
                }
            } else {
                oLog.info(new StringBuffer().append("Metadata is null or empty for keys ").append(aKeys).toString());
            }

            return metadata;
        } catch (FirstUseAssemblerException aErr) {
            oLog.error("FirstUseAssemblerException", aErr);
            throw new PRRuntimeError(aErr);
        } catch (Exception aErr) {
            oLog.error("Exception", aErr);
            throw new PRRuntimeError(aErr);
        } finally {
            if (context != null) {
                context.pop();
            }
            popStackFrame(stackFrame, false);
        }
    }

    public List analyzeCode(String aJavaCode, boolean isSnippet) {
        return PRJavaAnalyzer.analyzeCode(aJavaCode, isSnippet);
    }

    /**
     * Returns system settings.
     */
    public PRSystemSettings getSystemSettings() {
        return SystemSettings.getInstance();
    }

    /**
     * Collects the version conflicts of the streams used in the passed
     * stream rule.
     *
     * @param aStreamRule
     *            the page for the stream rule
     * @return the collection of entries
     */
    public Collection getStreamVersionConflicts(ClipboardPage aStreamRule) {
        return StreamBuilderAssembler.getStreamVersionConflicts(aStreamRule, this);
    }

    /**
     * Returns true in case the passed rule is a JSP rule, false
     * otherwise.
     *
     * @param aDefinition
     *            the page for the rule in question.
     * @return boolean
     */
    public boolean isJSPRule(ClipboardPage aDefinition) {
        return JSPTagProcessor.isJSPRule(aDefinition);
    }

    /**
     * Starts an HTML document: removes any pzOnlyOnceTag property from the
     * requestor page.
     */
    public void openHTMLDoc() {
        ClipboardProperty onlyOnce = mThread.getRequestorPage().getProperty("pzOnlyOnceTag");
        if (onlyOnce != null && onlyOnce.size() > 0) {
            onlyOnce.removeFromClipboard();
        }
    }

    /**
     * Ends an HTML document: removes any pzOnlyOnceTag property from the
     * requestor page.
     */
    public void closeHTMLDoc() {
        ClipboardProperty onlyOnce = mThread.getRequestorPage().getProperty("pzOnlyOnceTag");
        if (onlyOnce != null && onlyOnce.size() > 0) {
            onlyOnce.removeFromClipboard();
        }
    }

    /**
     * Applies the specified collection
     *
     * @param aKeys the keys to the collection
     * @param aPage the primary page
     * @param aParams the parameter page
     */
    public void applyCollection(StringMap aKeys, ClipboardPage aPage, ParameterPage aParams) {
        RuleCollection.apply(aPage, aKeys.getString("pyPurpose"), aParams, this);
    }

    /**
     * Marks the requestor so that no further invocations are allowed.
     */
    public void setNoInvocation() {
        if (mThread != null) {
            PRRequestorImpl req = (PRRequestorImpl)mThread.getRequestor();
            if (req != null) {
                req.setAssertNoInvocation(true);
            }
        }
    }

    // True when the property is the current target of a collection expression
    private boolean onlyNeedRawValue(ClipboardProperty aProperty) {
        InfEngUtilsImpl ieu = (InfEngUtilsImpl)getInfEngUtils();
        if (ieu.isEvaluatingCollectionExpression()) {
            String currentTarget = ieu.getCurrentTargetPropertyReference();
            if (currentTarget != null) {
                String thisRef = aProperty.getReference();
                if (currentTarget.equals(thisRef)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * <p>Update a snapshot of the RuleUsage data.</p>
     *
     * <p>Snapshots that are protected cannot be updated; attempting to do so
     * throws an exception.</p>
     *
     *  @param name The name of the RuleUsage snapshot to be updated.
     */

    public void updateRuleUsageSnapshot(String name)
    {
        if (RuleUsage.isSnapshotable(name)) {
            RuleUsage.updateSnapshot(getThread(), name);
        }
        else {
            throw new PRRuntimeException(StringUtils.concat(0, "Cannot write to RuleUsage snapshot '", name, "'. It is protected."));
        }
    }

    /**
     * Returns the Declarative utils.
     */
    public DeclarativePageUtils getDeclarativePageUtils()  {
        return mThread.getDeclarativePageUtils();
    }

    /**
     * Get the rule indexer.
     */
    public IndexerAPI getIndexerAPI() {
        return RuleIndexer.getInstance();
    }

    /**
     * Compares two pages.
     */
    public Object comparePages(ClipboardPage aPage1, ClipboardPage aPage2, Map aControl) {
        return ComparePagesAPIImpl.comparePagesStub(aPage1, aPage2, aControl);
    }

    /**
     * Get the RuleMgmtUtils instance.
     */
    public RuleMgmtUtils getRuleMgmtUtils() {
        return PRRuleMgmtUtils.getInstance();
    }

    /**
     * Handle library changes.
     */
    public void handleLibraryChanges(Map aLibraryUpdates) {
           new LibraryUtil(mThread).handleLibraryChanges(aLibraryUpdates);
    }

    public PegaRuleAssemblyUtils getRuleAssemblyUtils() {
        return RuleAssemblyUtilsImpl.getInstance();
    }


    private class StackFrameInformation {
        protected StackFrameInformation() {
        }

        // Set at construction time so that the stack trace is only collected
        // when debug logging is enabled.
        private boolean mCollectInfo = oLogStackFrame.isDebugEnabled();

        // Stack trace recorded when the top of stack returned to the first frame
        private String mStackTrace;

        /**
         * Records a stack trace when the top of stack is the first frame
         * (only when debug logging is enabled).
         */
        public void recordCallerIfTop() {
            // A stack trace is captured only when the top frame returns to the base frame with
            // debug logging on. That trace is reported if a later underflow occurs.
            if (mCollectInfo && mTopOfStack == mFirstFrame) {
                mStackTrace = StackTrace.getStackTrace();
            }
        }

        /**
         * Reports a stack underflow together with the recorded stack trace
         * (only when debug logging is enabled).
         */
        public void handleUnderflow() {
            if (mCollectInfo) {
                oLog.fatal(new StringBuffer().append(mThread.getRequestor().getDiagID()).append(" - Stack underflow when popping top frame '").append(
                        mTopOfStack.getLabel()).append("'.  Previous frame pop details:\n").append(mStackTrace).toString());
            }
        }

        /**
         * Clears the recorded stack trace.
         */
        public void clear() {
            mStackTrace = null;
        }
    }

    /**
     * Holds one page name and its previous alias page, as returned by setPageAlias.
     */
    private static final class PageAlias {
        protected String mName;
        protected ClipboardPage mPage;

        protected PageAlias() {}
    }

}
