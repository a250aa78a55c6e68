package com.lanritec.belvarex.monitor.internal;

import com.lanritec.belvarex.common.SubsystemProviderImpl;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.monitor.external.PRMonProvider;
import com.lanritec.belvarex.monitor.external.PerfTimer;
import com.lanritec.belvarex.monitor.external.UsageDaemon;
import com.lanritec.belvarex.monitor.external.context.IAppServerUtil;
import com.lanritec.belvarex.monitor.external.context.ManagementDaemon;
import com.lanritec.belvarex.monitor.external.context.RuleUsage;
import com.lanritec.belvarex.monitor.external.database.GlobalDBTraceUtil;
import com.lanritec.belvarex.monitor.external.database.LogUsageSegmentHelper;
import com.lanritec.belvarex.monitor.external.database.Reporter;
import com.lanritec.belvarex.monitor.external.database.ReporterOperationFinder;
import com.lanritec.belvarex.monitor.external.database.ReporterOperationUtil;
import com.lanritec.belvarex.monitor.external.database.ReporterStack;
import com.lanritec.belvarex.monitor.external.license.InvocationTracker;
import com.lanritec.belvarex.monitor.external.license.LicenseDaemon;
import com.lanritec.belvarex.monitor.external.pal.LUStatisticFactory;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticFinder;
import com.lanritec.belvarex.monitor.external.runtime.IApplicationProfilerFactory;
import com.lanritec.belvarex.monitor.external.tracer.DistributedRuleWatch;
import com.lanritec.belvarex.monitor.external.tracer.TraceProfiler;
import com.lanritec.belvarex.monitor.external.tracer.TracerRuleWatchRack;
import com.lanritec.belvarex.monitor.external.tracer.TracerSession;
import com.lanritec.belvarex.monitor.external.tracer.TracerSessionRack;
import com.lanritec.belvarex.monitor.external.tracer.events.AlertEvent;
import com.lanritec.belvarex.monitor.external.tracer.events.DBEvent;
import com.lanritec.belvarex.monitor.external.tracer.events.InteractionEvent;
import com.lanritec.belvarex.monitor.external.tracer.events.ParseEvent;
import com.lanritec.belvarex.monitor.external.tracer.events.PushNotificationEvent;
import com.lanritec.belvarex.monitor.external.tracer.events.QueryResolutionEvent;
import com.lanritec.belvarex.monitor.external.tracer.events.ServiceEvent;
import com.lanritec.belvarex.monitor.external.tracer.events.StreamEvent;
import com.lanritec.belvarex.monitor.external.tracer.events.ThreadInteractionEvent;
import com.lanritec.belvarex.monitor.internal.context.AppServerUtil;
import com.lanritec.belvarex.monitor.internal.context.ManagementDaemonImpl;
import com.lanritec.belvarex.monitor.internal.context.RuleUsageImpl;
import com.lanritec.belvarex.monitor.internal.database.GlobalDBTraceUtilImpl;
import com.lanritec.belvarex.monitor.internal.database.LogUsageSegmentHelperImpl;
import com.lanritec.belvarex.monitor.internal.database.ReporterImpl;
import com.lanritec.belvarex.monitor.internal.database.ReporterOperationFinderImpl;
import com.lanritec.belvarex.monitor.internal.database.ReporterOperationUtilImpl;
import com.lanritec.belvarex.monitor.internal.database.ReporterStackImpl;
import com.lanritec.belvarex.monitor.internal.license.InvocationTrackerImpl;
import com.lanritec.belvarex.monitor.internal.license.LicenseDaemonImpl;
import com.lanritec.belvarex.monitor.internal.pal.LUStatisticFactoryImpl;
import com.lanritec.belvarex.monitor.internal.pal.PALStatisticFinderImpl;
import com.lanritec.belvarex.monitor.internal.runtime.ApplicationProfilerFactory;
import com.lanritec.belvarex.monitor.internal.state.SystemState;
import com.lanritec.belvarex.monitor.internal.tracer.DistributedRuleWatchImpl;
import com.lanritec.belvarex.monitor.internal.tracer.TraceProfilerImpl;
import com.lanritec.belvarex.monitor.internal.tracer.TracerAPI;
import com.lanritec.belvarex.monitor.internal.tracer.TracerQueueFactory;
import com.lanritec.belvarex.monitor.internal.tracer.TracerRuleWatchRackImpl;
import com.lanritec.belvarex.monitor.internal.tracer.TracerSessionRackImpl;
import com.lanritec.belvarex.monitor.internal.tracer.TracerUserWatchRack;
import com.lanritec.belvarex.monitor.internal.tracer.events.AlertEventImpl;
import com.lanritec.belvarex.monitor.internal.tracer.events.DBEventImpl;
import com.lanritec.belvarex.monitor.internal.tracer.events.InteractionEventImpl;
import com.lanritec.belvarex.monitor.internal.tracer.events.ParseEventImpl;
import com.lanritec.belvarex.monitor.internal.tracer.events.PushNotificationEventImpl;
import com.lanritec.belvarex.monitor.internal.tracer.events.QueryResolutionEventImpl;
import com.lanritec.belvarex.monitor.internal.tracer.events.ServiceEventImpl;
import com.lanritec.belvarex.monitor.internal.tracer.events.StreamEventImpl;
import com.lanritec.belvarex.monitor.internal.tracer.events.ThreadInteractionEventImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.api.ITracerAPI;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.state.ISystemState;
import com.lanritec.belvarex.pub.tracer.TracerUserWatchList;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.PRRequestorState;
import com.lanritec.belvarex.session.external.mgmt.PRThreadState;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

/**
 * Implements the PRMonProvider.
 */
public class PRMonProviderImpl extends SubsystemProviderImpl implements PRMonProvider
{

    /**
     * Registering at class load records this file's revision with ModuleVersion; the field is not
     * read elsewhere in this class.
     */
    private static final String VERSION = ModuleVersion.register("$Id: PRMonProviderImpl.java 154927 2015-09-23 09:38:32Z SampleDev $");  //$NON-NLS-1$

    private ReporterOperationFinder mOpFinder;

    /**
     * Obtains the ReporterOperationFinder singleton used by this provider.
     */
    public void initialize()
    {
        // opFinder() returns this field, so it yields null until initialize() has run; callers
        // must initialize first.
        mOpFinder = ReporterOperationFinderImpl.getInstance(); 
    }

    /**
     * call this to create a concrete PRRequestorState.
     * 
     * there are provider methods for both synchronous and asynchronous
     * PRRequestor Reporting.
     * 
     * @param aRequestor
     */
    public final PRRequestorState ctorPRRequestorState(IPRRequestor aRequestor, Map aPassivatedContext)
    {
        // Each call builds a new state object, so no requestor state is shared between requestors.
        return new PRMonRequestorStateImpl(aRequestor, aPassivatedContext);
    }

    /**
     * call this to create a synchronous PRRequestorState implementation.
     * 
     * @param aRequestor
     * @param aPassivatedContext
     */
    public final PRRequestorState ctorSyncPRRequestorState(IPRRequestor aRequestor, Map aPassivatedContext)
    {
        // Differs from ctorPRRequestorState only in the implementation chosen; both take the same
        // requestor and passivated context.
        return new SyncPRMonRequestorStateImpl(aRequestor, aPassivatedContext);
    }

    /**
     * call this to create a concrete PRThreadState.
     * 
     */
    public final PRThreadState ctorPRThreadState(IPRThread aThread)
    {
        final PRThreadState monState = new PRMonThreadStateImpl(aThread);
        return monState;
    }

    /**
     * @return a (static) helper object for coding against the different
     *         AppServer platforms.
     */
    public final IAppServerUtil getAppServerUtil()
    {
        return AppServerUtil.getInstance();
    }

    /**
     * @param aDB
     * @return a reporter stack object
     */
    public final ReporterStack ctorReporterStack(Database aDB)
    {
        return new ReporterStackImpl(aDB);
    }

    /**
     * @return a static utility class.
     */
    public final ReporterOperationUtil static_ReporterOperationUtil()
    {
        return ReporterOperationUtilImpl.getInstance();
    }

    public final InvocationTracker getInvocationTracker()
    {
        return InvocationTrackerImpl.getInstance();
    }

    /**
     * @return a factory object for creating LUStatistic objects.
     */
    public final LUStatisticFactory getLUStatisticFactory()
    {
        return LUStatisticFactoryImpl.getInstance();
    }

    
    // Runtime Instrumentation
    /**
     * <p>
     * Returns a reference to the factory for creating Application Profiler
     * objects.
     * </p>
     * 
     * @return the factory for creating Application Profiler objects.
     */
    public final IApplicationProfilerFactory getApplicationProfilerFactory()
    {
        return ApplicationProfilerFactory.getInstance();
    }

    /**
     * <p>
     * Flushes the Application Profiler for the given thread. Will do nothing if
     * profiling is turned off.
     * </p>
     * 
     * @param aThread
     *            the thread whose Application Profiler is to be flushed
     */
    public final void flushApplicationProfiler(IPRThread aThread)
    {
        // Checked first so unprofiled threads never reach the writer; aThread and its monitor
        // state must be non-null, or this throws NullPointerException.
        if ( !aThread.getMonThreadState().getProfileThisThread() )
            return;

        Writer profileWriter = aThread.getMonThreadState().getProfileWriter();
        try
        {
            // A profiled thread may still have no writer, in which case there is nothing to flush
            // and the method returns quietly.
            if ( profileWriter != null )
                profileWriter.flush();
        }
        catch (IOException ioEx)
        {
            // The IOException is rethrown unchecked because the method declares no checked
            // exceptions; only its message is kept, not the cause or its stack trace.
            throw new RuntimeException("problem flushing profile report, message: " + ioEx.getMessage());
        }

    }


    /**
     * <p>
     * Creates a new <code>TraceProfiler</code>.
     * </p>
     * 
     * 
     * @return A new <code>TraceProfiler</code>
     */

    public final TraceProfiler ctorTraceProfiler()
    {
        // Unlike most getters here, each call returns a fresh profiler rather than a shared
        // instance.
        return new TraceProfilerImpl();
    }
    
    
    // Tracer Queue methods
    /**
     * <p>
     * Destroys all queues in the factory.
     * </p>
     */
    public final void destroyAllTracerQueues()
    {
        // Goes through the static factory, so it affects queues for every session, not only those
        // tied to this provider.
        TracerQueueFactory.destroyAllQueues();
    }


    // Tracer RuleWatch methods
    /**
     * <p>
     * Ends the <code>TracerRuleWatch</code> for the given session and rule.
     * </p>
     * 
     * @param aTracerSession
     *            The session being unwatched
     * @param aRuleIns
     *            The instance key for the rule being unwatched
     */
    public final void endTracerRuleWatch(TracerSession aTracerSession, String aRuleIns)
    {
        // Goes through the rack singleton, so the watch ends for every caller that sees that rack.
        TracerRuleWatchRackImpl.getInstance().endRuleWatch(aTracerSession, aRuleIns);
    }
    
        /**
     * <p>
     * Returns the tracer <code>TracerRuleWatch</code> rack.
     * </p>
     * 
     * 
     * @return The tracer <code>TracerRuleWatch</code> rack
     */
    public final TracerRuleWatchRack getTracerRuleWatchRack()
    {
        return TracerRuleWatchRackImpl.getInstance();
    }

    /**
     * <p>
     * Returns the tracer <code>TracerSession</code> rack.
     * </p>
     * 
     * 
     * @return The tracer <code>TracerSession</code> rack
     */
    public final TracerSessionRack getTracerSessionRack()
    {
        return TracerSessionRackImpl.getInstance();
    }

    /**
     * <p>
     * Returns the <code>DistributedRuleWatch</code>
     * 
     * @return The <code>DistributedRuleWatch</code>
     */
    public final DistributedRuleWatch getDistributedRuleWatchMap()
    {
        return DistributedRuleWatchImpl.getInstance();
    }

    /**
     * <p>
     * Returns the list of tracer user watches
     * 
     * @return The <code>TracerUserWatchList</code>
     */
    public final TracerUserWatchList getTracerUserWatchList()
    {
        return TracerUserWatchRack.getInstance();
    }


    // Tracer Events methods
    /**
     * <p>
     * Returns a <code>ParseEvent</code> factory.
     * </p>
     * 
     * 
     * @return A <code>ParseEvent</code> factory
     */
    public final ParseEvent getParseEvent()
    {
        return ParseEventImpl.getInstance();
    }

    /**
     * <p>
     * Returns a <code>RuleUsage</code> factory.
     * </p>
     * 
     * 
     * @return A <code>RuleUsage</code> factory
     */
    public final RuleUsage getRuleUsage()
    {
        return RuleUsageImpl.getInstance();
    }

    /**
     * <p>
     * Returns a <code>ServiceEvent</code> factory.
     * </p>
     * 
     * 
     * @return A <code>ServiceEvent</code> facotry
     */
    public final ServiceEvent getServiceEvent()
    {
        return ServiceEventImpl.getInstance();
    }

    /**
     * <p>
     * Returns a <code>DBEvent</code> factory.
     * </p>
     * 
     * 
     * @return A <code>DBEvent</code> factory
     */
    public final DBEvent getDBEvent()
    {
        return DBEventImpl.getInstance();
    }

    /**
     * <p>
     * Returns a <code>QueryResolutionEvent</code> factory.
     * </p>
     * 
     * 
     * @return A <code>QueryResolutionEvent</code> factory
     */
    public final QueryResolutionEvent getQueryResolutionEvent()
    {
        return QueryResolutionEventImpl.getInstance();
    }

    /**
     * <p>
     * Returns a <code>InteractionEvent</code> factory.
     * </p>
     * 
     * 
     * @return A <code>InteractionEvent</code> factory
     */
    public final InteractionEvent getInteractionEvent()
    {
        return InteractionEventImpl.getInstance();
    }

    /**
     * <p>
     * Returns a <code>AlertEvent</code> factory.
     * </p>
     * 
     * 
     * @return A <code>AlertEvent</code> factory
     */
    public final AlertEvent getAlertEvent()
    {
        return AlertEventImpl.getInstance();
    }

    /**
     * <p>
     * Returns a <code>StreamEvent</code> factory.
     * </p>
     * 
     * 
     * @return A <code>StreamEvent</code> factory
     */
    public final StreamEvent getStreamEvent()
    {
        return StreamEventImpl.getInstance();
    }

    /**
     * <p>
     * Returns a <code>UsageDaemon</code> singelton.
     * </p>
     * 
     * 
     * @return The <code>UsageDaemon</code> singelton
     */
    public final UsageDaemon getUsageDaemon()
    {
        return UsageDaemonImpl.getInstance();
    }

    /**
     * <p>
     * Returns a <code>ManagementDaemon</code> singleton.
     * </p>
     * 
     * 
     * @return The <code>ManagementDaemon</code> singelton
     */
    public final ManagementDaemon getManagementDaemon()
    {
        return ManagementDaemonImpl.getInstance();
    }

    /**
     * <p>
     * Returns a <code>LicenseDaemon</code> singleton.
     * </p>
     * 
     * 
     * @return The <code>LicenseDaemon</code> singleton
     */
    public final LicenseDaemon getLicenseDaemon()
    {
        return LicenseDaemonImpl.getInstance();
    }

    /**
     * <p>
     * Returns the <code>LogUsageSegmentHelper</code> singleton.
     * </p>
     * 
     * 
     * @return The <code>LogUsageSegmentHelper</code> singleton
     */
    public final LogUsageSegmentHelper getLogUsageSegmentHelper()
    {
        return LogUsageSegmentHelperImpl.getInstance();
    }


    /**
     * @return the PALStatisticFinder singleton.
     */
    public final PALStatisticFinder getPALStatFinder()
    {
        return PALStatisticFinderImpl.getInstance();
    }    

    /**
     * aRoot is cast to ReporterImpl, so passing a Reporter of any other implementation throws
     * ClassCastException; a null aRoot passes the cast.
     */
    public final Reporter ctorReporter(String aHighLevelOp, Database aDB, Reporter aRoot)
    {
        return new ReporterImpl(aHighLevelOp, aDB, (ReporterImpl) aRoot);
    }

    /**
     * @return the ReporterOperationFinder singleton instance
     */
    public final ReporterOperationFinder opFinder()
    {
        // Returns whatever initialize() stored; null if initialize() has not been called.
        return mOpFinder;
    }

    /**
     * @param aDB the engine database connection.
     * @return true if reporter fwk is enabled.
     */
    public final boolean reporterEnabled(EngineDatabase aDB)
    {
        // Delegates to a static check on ReporterImpl, so the result depends only on aDB and not
        // on this provider's state.
        return ReporterImpl.reporterEnabled(aDB);
    }

    
    /**
     * @return - the PerfTimer instance.
     */
    public final PerfTimer ctorPerfTimer()
    {
        // Each call builds a new timer; the no-argument form leaves the start behaviour to
        // PerfTimerImpl's default constructor.
        return new PerfTimerImpl();
    }

    /**
     * @return - the PerfTimer instance.
     */
    public final PerfTimer ctorPerfTimer(boolean aStart)
    {
        // aStart is passed straight to the constructor, which decides whether timing begins at
        // once.
        return new PerfTimerImpl( aStart );
    }

    public GlobalDBTraceUtil getGlobalDBTraceUtil() {
    	return GlobalDBTraceUtilImpl.getInstance();
    }

	@Override
	public ThreadInteractionEvent getThreadInteractionEvent() {
		return ThreadInteractionEventImpl.getInstance();
	}	
	
	public ISystemState getSystemState() {
		return SystemState.getInstance();
	}

	@Override
	public PushNotificationEvent getPushNotificationEvent() {
		return PushNotificationEventImpl.getInstance();
	}

	@Override
	public ITracerAPI getTracerAPI() {
		// A new TracerAPI is built on every call, unlike the event getters that return shared
		// instances.
		return new TracerAPI();
	}
}
