/*
 * Declares the monitoring subsystem's services as a SubsystemProvider. It has accessors for
 * utilities, daemons, tracer racks and sessions, tracer event objects, statistics helpers, system
 * state and the tracer API. Methods prefixed ctor return reporters, reporter stacks, trace
 * profilers and performance timers. Most members take no arguments; the rest take a database, a
 * thread, a tracer session and key, or a start flag.
 */
package com.lanritec.belvarex.monitor.external;

import com.lanritec.belvarex.common.SubsystemProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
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
import com.lanritec.belvarex.monitor.external.tracer.events.DBEvent;
import com.lanritec.belvarex.monitor.external.tracer.events.InteractionEvent;
import com.lanritec.belvarex.monitor.external.tracer.events.ParseEvent;
import com.lanritec.belvarex.monitor.external.tracer.events.PushNotificationEvent;
import com.lanritec.belvarex.monitor.external.tracer.events.QueryResolutionEvent;
import com.lanritec.belvarex.monitor.external.tracer.events.ServiceEvent;
import com.lanritec.belvarex.monitor.external.tracer.events.StreamEvent;
import com.lanritec.belvarex.monitor.external.tracer.events.ThreadInteractionEvent;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.api.ITracerAPI;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.state.ISystemState;
import com.lanritec.belvarex.pub.tracer.TracerUserWatchList;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

public interface PRMonProvider extends SubsystemProvider{
	
  static final String VERSION = ModuleVersion.register("$Id: PRMonProvider.java 154927 2015-09-23 09:38:32Z TaylorReed $");
	
    public IAppServerUtil getAppServerUtil();

    /**
     * Takes a Database, as does ctorReporter. reporterEnabled takes an EngineDatabase instead,
     * which is a separately imported type.
     */
    public ReporterStack ctorReporterStack(Database database);

    public ReporterOperationUtil static_ReporterOperationUtil();

    public InvocationTracker getInvocationTracker();

    public RuleUsage getRuleUsage();

    public LUStatisticFactory getLUStatisticFactory();

    public IApplicationProfilerFactory getApplicationProfilerFactory();

     /**
      * The IPRThread is passed in, so the caller chooses which thread is flushed.
      */
     public void flushApplicationProfiler(IPRThread aThread); 

    public TraceProfiler ctorTraceProfiler();

    public void destroyAllTracerQueues();
    
    /**
     * A session and a String key pick the watch to end. No matching start method is declared on
     * this interface.
     */
    public void endTracerRuleWatch(TracerSession aSession, String aKey);

    public TracerRuleWatchRack getTracerRuleWatchRack();

    /**
     * getTracerSessionRack, getLUStatisticFactory and getPALStatFinder repeat
     * PRMonProviderForModules' signatures. Neither interface extends the other, so a class must
     * implement both to serve as either.
     */
    public TracerSessionRack getTracerSessionRack();

    public DistributedRuleWatch getDistributedRuleWatchMap();

    public TracerUserWatchList getTracerUserWatchList();

    /**
     * These getters, together with getThreadInteractionEvent further down, give one argument-free
     * getter for each event type imported from the tracer events package.
     */
    public ParseEvent getParseEvent();

    public ServiceEvent getServiceEvent();

    public DBEvent getDBEvent();

    public QueryResolutionEvent getQueryResolutionEvent();

    public InteractionEvent getInteractionEvent();

    public StreamEvent getStreamEvent();

    public PushNotificationEvent getPushNotificationEvent();


    /**
     * UsageDaemon and PerfTimer are in this same package, so they need no import.
     */
    public UsageDaemon getUsageDaemon();

    public ManagementDaemon getManagementDaemon();

    public LicenseDaemon getLicenseDaemon();

    public LogUsageSegmentHelper getLogUsageSegmentHelper();

    public PALStatisticFinder getPALStatFinder();

    public ReporterOperationFinder opFinder();

    /**
     * Besides a String and a Database, this takes another Reporter. Whether that may be null
     * depends on the implementation.
     */
    public Reporter ctorReporter(String s, Database db, Reporter r);

    public boolean reporterEnabled(EngineDatabase engineDatabase);

    /**
     * Both overloads return this package's PerfTimer, which adds updateDelta and getDeltaTime to
     * IPerfTimer.
     */
    public PerfTimer ctorPerfTimer();

    public PerfTimer ctorPerfTimer(boolean aStart);

    public GlobalDBTraceUtil getGlobalDBTraceUtil();  

    public ThreadInteractionEvent getThreadInteractionEvent();

	public ISystemState getSystemState();
	
	public ITracerAPI getTracerAPI();
	
}
