/*
 * Runs a node's usage-tracking daemon. On a commit timer it drains usage snapshots queued in a
 * shared store and routes each one, by requestor and snapshot type, either to a deferred database
 * save or into a merger that aggregates statistics. On snapshot passes it also has each other
 * requestor on the node take an interval snapshot, then writes the merged aggregates. initialize
 * reads settings into static fields, borrows a dedicated BATCH requestor, and either starts a
 * daemon thread running run or schedules run through the RA client. Each pass goes processData
 * then processUsageData under that requestor's lock, with countdown fields deciding when a
 * snapshot pass is due.
 */
package com.lanritec.belvarex.monitor.internal;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import org.bushe.swing.event.EventBus;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.PRDataProvider;
import com.lanritec.belvarex.exec.external.PRExecProvider;
import com.lanritec.belvarex.internal.etier.AsyncResource;
import com.lanritec.belvarex.monitor.external.PRMonProvider;
import com.lanritec.belvarex.monitor.external.UsageDaemon;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.LUSnapShot;
import com.lanritec.belvarex.monitor.external.pal.LUStatName;
import com.lanritec.belvarex.monitor.external.pal.LUStatistic;
import com.lanritec.belvarex.monitor.external.pal.LUStatisticFactory;
import com.lanritec.belvarex.monitor.external.pal.PALDuration;
import com.lanritec.belvarex.monitor.external.pal.PALSnapshots;
import com.lanritec.belvarex.monitor.internal.pal.PALSnapshotsImpl;
import com.lanritec.belvarex.priv.LogContext;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.lifecycle.ShutdownEvent;
import com.lanritec.belvarex.priv.util.RequestorIdMasker;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.PRInterruptedException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.RequestorLockException;
import com.lanritec.belvarex.pub.context.StaleRequestorError;
import com.lanritec.belvarex.pub.context.StaleThreadError;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.resadap.RAClientContainer;
import com.lanritec.belvarex.session.external.PRSessionProvider;
import com.lanritec.belvarex.session.external.async.IBackgroundProcessingStatus;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.mgmt.EngineRunnable;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Mergers held in fields are swapped for fresh instances each time their content is taken, so each
 * aggregate is written once; the static settings are shared by every instance and are overwritten
 * by each first-time initialize.
 */
public class UsageDaemonImpl implements UsageDaemon {
	static final LogHelper oLog = new LogHelper(UsageDaemonImpl.class);
	private static final String VERSION = ModuleVersion
			.register("$Id: UsageDaemonImpl.java 183783 2016-03-25 16:46:19Z devuser $");

	/**
	 * Lazily created singleton; getInstance also subscribes it to shutdown events on the event
	 * bus.
	 */
	private static UsageDaemonImpl gUsageDaemon;

	//
	// Libre Usage Tracking non-system requestor related variables
	//

	private static final String SYSTEM = "System";
	/**
	 * Reflective handles to processUsageData and processSnapshotOnDemand, looked up once through
	 * the session provider and reused for every locked call.
	 */
	private Method gProcessMethod = null;
	private Method gSnapshotMethod = null;
	/**
	 * Shared one-element argument arrays passed to processUsageData, whose aInputs[0] tells it
	 * whether this pass is a snapshot pass.
	 */
	private static final Object[] gTrueParameter = { Boolean.TRUE };
	private static final Object[] gFalseParameter = { Boolean.FALSE };

	//
	// Usage Daemon related class variables
	//
	private boolean bInitialized = false;
	private boolean gUsageTrackingEnabled = false;
	/**
	 * Read in minutes by initialize, then converted in place to milliseconds; a default of 60
	 * minutes becomes 3,600,000 ms.
	 */
	private static long gSnapshotRequestorInterval = 60;
	private static long gSnapshotCommitInterval = 60;
	private static boolean gActiveSnapshotEnabled = false;
	private static String gAggregateAgentData = null;
	private static boolean gCollectAgentData = false;
	private static boolean gCollectADPData = false;
	private static String gADPDataAggregationPolicy = null;
	private static boolean gLoadTestingModeEnabled = false;
	/**
	 * Days written to the node's pxProcess page as pxLogUsageRetentionPeriod during initialize.
	 */
	private static int gUsageDataRetentionPeriod = 30;
	private IPRNode mNode = null;
	/**
	 * Milliseconds left until the next snapshot pass; it stays -1 when tracking is disabled and is
	 * reduced by the commit countdown on every pass.
	 */
	private long mSnapshotAllCountdown = -1;
	/**
	 * Milliseconds until the next commit pass; after each pass it is reset to the full commit
	 * interval.
	 */
	private long mCommitAllCountdown = 0;
	private IPRRequestor mUsageRequestor = null;
	/**
	 * Starts at -1 and is raised once when the usage requestor is created and once per snapshot
	 * pass; the value is stamped onto every requestor snapshotted in that pass.
	 */
	private AtomicInteger mSnapshotIndex = new AtomicInteger(-1);
	private LUSnapshotMerger agentMerger;
	private LUSnapshotMerger queueProcessorMerger;
	private LUSnapshotMerger adpMerger;

	/**
	 * Commit timing: start is stamped when a pass begins, stop when it ends, and mCommitTime is
	 * their difference, which is taken off the next sleep so passes keep to the interval.
	 */
	private long mCommitStopTime = 0;
	private long mCommitStartTime = 0;
	private long mCommitTime = 0;
	private Thread mThread = null;
	/**
	 * Volatile because it is set from the event-delivery thread in onEvent and read by the daemon
	 * thread in run.
	 */
	private volatile boolean mShutdown = false;
	/**
	 * Cached node start time copied onto every Log-Usage page; it is read from the node once,
	 * unless a test presets it.
	 */
	private Date mSystemStartDate = null;
	private static boolean gCollectJobSchedulerData = false;
	private static String gAggregateJobSchedulerData = null;
	private LUSnapshotMerger  jobSchedulersMerger;
	private IBackgroundProcessingStatus oAgentEnvStatus = null;
	@VisibleForTesting
	static final String BYJOBEACHHOUR = "byjobeachhour";
	@VisibleForTesting
	static final String ONEENTRYPERHOUR = "oneentryperhour";
	
	/**
	 * Source of the engine providers; production uses DefaultServices, while tests pass their own
	 * through the package-private constructor.
	 */
	private final Services services;

	private UsageDaemonImpl() {
		this(new DefaultServices());
	}
	
	@VisibleForTesting
	UsageDaemonImpl(final Services services) {
		this.services = services;
	}
	
	/**
	 * Only a ShutdownEvent whose reason is "prepare_to_stop" reacts; it flags shutdown, which also
	 * makes isUsageTrackingEnabled report false, and interrupts a sleeping web-tier thread so run
	 * can leave its loop.
	 */
	@Override
	public void onEvent(final Object event) {
		if(event instanceof ShutdownEvent) {
			final String reason = ((ShutdownEvent) event).getReason();
			if ("prepare_to_stop".equals(reason)) {
				mShutdown = true;
				if(mThread != null) {
					mThread.interrupt();
				}
			}
		}
	}

	/**
	 * Factory method - returns singleton
	 */
	public final static UsageDaemonImpl getInstance() {
		// The first caller creates the instance and registers it for ShutdownEvent; later callers
		// get the same object.
		if (gUsageDaemon == null) {
			gUsageDaemon = new UsageDaemonImpl();
			EventBus.subscribe(ShutdownEvent.class, gUsageDaemon);
		}
		return gUsageDaemon;
	}

	/**********************************************************************
	 * @return Returns whether or not Libre Usage Tracking is enabled.
	 **********************************************************************/
	@Override
	public boolean isUsageTrackingEnabled() {
		// Shutdown overrides the setting: once flagged, tracking reports disabled regardless of
		// configuration.
		return mShutdown ? false : gUsageTrackingEnabled;
	}

	/**********************************************************************
	 * @return Returns the current snapshot index (starting value is -1)
	 **********************************************************************/
	@Override
	public int getMasterIndex() {
		return mSnapshotIndex.intValue();
	}

	/**
	 * Gets list of all snapshots merged by AgentName and clears the global
	 * agent storage
	 * 
	 * @return list of Snapshots
	 */
	@Override
	public List<LUSnapShot> getAgentSnapshots() {
		// The current merger is taken as a closeable resource and a fresh one is installed before
		// merging, so snapshots added after this point land in the new merger; the result has zero
		// or one element.
		try (LUSnapshotMerger merger = this.agentMerger) {
			agentMerger = createAgentMerger();
			return merger.merge().map(ImmutableList::of).orElseGet(ImmutableList::of);
		}
	}
	
	/**
	 * Takes and resets the job scheduler merger, collapsing its whole content into at most one
	 * snapshot; used for the one-entry-per-hour job scheduler policy.
	 */
	public List<LUSnapShot> getJobSchedulerSnapshots() {
		try (LUSnapshotMerger merger = this.jobSchedulersMerger) {
			jobSchedulersMerger = createJobSchedulersMerger();
			return merger.merge().map(ImmutableList::of).orElseGet(ImmutableList::of);
		}
	}
	
	/**
	 * Gets all queue processor snapshots merged by grouping key and resets
	 * the queue processor storage.
	 * 
	 * @return map of Snapshots by grouping key
	 */
	public Map<String, LUSnapShot> getQueueProcessorSnapshots() {
		// Same swap-then-merge pattern as the agent merger, but the merged results are kept apart
		// per grouping key.
		try (LUSnapshotMerger merger = this.queueProcessorMerger) {
			this.queueProcessorMerger = createQueueProcessorsMerger();
			return merger.mergeToMap();
		}
	}
	/**
	 * Gets snapshots of Job Scheduler merged by grouping key. Resets the Job Scheduler storage.
	 * @return map of snapshot lists by grouping key
	 */
	public Map<String, List<LUSnapShot>> getJobSchedulersSnapshots() {
		// Each grouping key's merged snapshot is wrapped in a one-element list, the shape
		// mergeAndSaveSnapshotsByKey expects.
		try (LUSnapshotMerger merger = this.jobSchedulersMerger) {
			jobSchedulersMerger = createJobSchedulersMerger();
			final Map<String,LUSnapShot> snapshots = merger.mergeToMap();
			return snapshots.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> ImmutableList.of(entry.getValue())));
		}
	}

	/**********************************************************************
	 * Increments the master snapshot index for the next snapshot. It's used by
	 * the Usage Daemon before snapshotting all the requestors.
	 **********************************************************************/
	@Override
	public void incrementMasterIndex() {
		mSnapshotIndex.incrementAndGet();
	}

	/**********************************************************************
	 * Initializes the Usage Daemon by reading settings and starting a thread
	 * (web tier) or scheduling the work through the RA client (e-tier).
	 * 
	 * @param aNode
	 *            The node on which the Daemon needs to run.
	 **********************************************************************/
	@Override
	public void initialize(IPRNode aNode) {
		// Only the first call does the setup; later calls just log.
		if (!bInitialized) {
			if (oLog.isDebugEnabled()) {
				oLog.info("Usage daemon for the first time...");
			}
			bInitialized = true;
			mNode = aNode;
			// Stays empty if the product lookup below fails, so the configured setting then
			// decides.
			String databaseProduct = "";
			IPRThread aThread = null;

			try {
				// Get current thread and temporarily disable clipboard
				// declarative processing
				aThread = (IPRThread) ThreadContainer.get();
				// Declarative processing stays disabled for the whole setup and is restored in the
				// finally block even if setup throws.
				if (aThread != null) {
					aThread.disableClipboardDeclarativeProcessing();
				}
				try {
					String dBName = services.getData().ctorBaseDBConnInfo(2).getDatabaseConfiguration().getName();
					databaseProduct = services.getData().getConnectionManager().getDBMetaInfo(dBName).getProductName();

				} catch (Exception e) {
					// If unable to determine DB Product Name: fall back to the
					// usage/usagetrackingenabled setting (default true)
					oLog.info("Unable determine database product name - setting usage/usagetrackingenabled to true unless otherwise specified.");
				}

				// Default to false; with Apache Derby specified - otherwise, true
				if (databaseProduct.equals("Apache Derby")) {
					// For the one database product checked here, tracking is forced off and the
					// setting is ignored.
					gUsageTrackingEnabled = false;
				} else {
					gUsageTrackingEnabled = services.getExec().getSettings().getAsBoolean("usage/usagetrackingenabled", true);
				}
				// Publishes the effective flag as a dynamic system setting, so it reflects the
				// database check as well as the configured value.
				services.getExec().getSystemSettings().setDynamic("Pega-RULES", "usage/usagetrackingenabled", String.valueOf(gUsageTrackingEnabled));
				// Snapshot interval defaults to 60 minutes and commit interval to 5; both are
				// still minutes until converted further down.
				gSnapshotRequestorInterval = services.getExec().getSettings().getAsInt("usage/snapshotinterval", 60);
				gSnapshotCommitInterval = services.getExec().getSettings().getAsInt("usage/commitinterval", 5);
				gActiveSnapshotEnabled = services.getExec().getSettings().getAsBoolean("usage/activesnapshotenabled", true);
				gCollectAgentData = services.getExec().getSettings().getAsBoolean("usage/collectagentdata", true);
				gAggregateAgentData = services.getExec().getSettings().getSetting("usage/aggregateagentdata", "byagenteachhour");
				
				// intialise map of statistics to gather Queue Processor data in an aggregated manner.
				queueProcessorMerger = createQueueProcessorsMerger();
				// intialise map of statistics to gather Agent data in an aggregated manner.
				agentMerger = createAgentMerger();
				
				// Job scheduler settings are read before any snapshot can arrive, because
				// processUsageData consults them and the job scheduler merger.
				initialiseJobSchedulerData();
				
				// Any policy value other than the all-ADPs one becomes the each-ADP policy; an
				// unrecognized value is warned about first and then treated the same way.
				gCollectADPData = services.getExec().getSettings().getAsBoolean("usage/collectadpdata", false);
				if (gCollectADPData) {
					gADPDataAggregationPolicy = services.getExec().getSettings().getSetting("usage/adpdataaggregationpolicy", "oneentryforalladps");
					if (!gADPDataAggregationPolicy.equalsIgnoreCase("oneentryforalladps")) {
						if (!gADPDataAggregationPolicy.equalsIgnoreCase("oneentryforeachadp")) {
							oLog.warn(String.format(
									"Unidentified value '%s' entered for setting 'usage/adpdataaggregationpolicy'. "
											+ "Using default value 'oneentryforeachadp' instead.",
									gADPDataAggregationPolicy));
						}
						gADPDataAggregationPolicy = "oneentryforeachadp";
					}
					adpMerger = createADPMerger();
				}

				// The retention period only reaches the node page here; nothing else in this class
				// reads it.
				gUsageDataRetentionPeriod = services.getExec().getSettings().getAsInt("usage/retentionperiod", 30);
				ClipboardPage pxProcess = mNode.getPage("pxProcess");
				pxProcess.putString("pxLogUsageRetentionPeriod", Integer.toString(gUsageDataRetentionPeriod));
				gLoadTestingModeEnabled = services.getExec().getSettings().getAsBoolean("usage/loadtestingmode", false);
				// Load testing mode turns off interval snapshots of other requestors but leaves
				// queued snapshots and commits running.
				if (gLoadTestingModeEnabled) {
					gActiveSnapshotEnabled = false;
				}
				// Convert minutes to milliseconds for processing
				gSnapshotRequestorInterval = TimeUnit.MINUTES.toMillis(gSnapshotRequestorInterval);
				// From here on both intervals are milliseconds.
				gSnapshotCommitInterval = TimeUnit.MINUTES.toMillis(gSnapshotCommitInterval);

				// Timing of snapshots will align on interval boundaries
				// ex: a 60 minute interval will be set to the top of the hour,
				// 30 minute to :00 and :30
				// Requestor Snapshots are off by 1 minute
				long firstSnapshotInterval = System.currentTimeMillis();
				// Aligns to interval boundaries of the epoch clock, one minute early. With a 60
				// minute interval and 20 minutes past a boundary, the remainder is 2,400,000 ms,
				// cut to 2,340,000 (39 minutes). If only 30 s remain, 30,000 < 60,000, so the wait
				// becomes 30,000 + 3,600,000 - 60,000 = 3,570,000 ms, skipping to the following
				// boundary.
				firstSnapshotInterval = gSnapshotRequestorInterval - (firstSnapshotInterval % gSnapshotRequestorInterval);
				if (firstSnapshotInterval < TimeUnit.MINUTES.toMillis(1)) {
					firstSnapshotInterval += gSnapshotRequestorInterval - TimeUnit.MINUTES.toMillis(1);
				} else {
					firstSnapshotInterval -= TimeUnit.MINUTES.toMillis(1);
				}

				// Commits are aligned the same way
				mCommitStartTime = System.currentTimeMillis();
				// The commit timer is aligned the same way; with a 5 minute interval at 12 minutes
				// past a boundary, 300,000 - 120,000 = 180,000 ms, less one minute, is 120,000 ms.
				long firstCommitInterval = System.currentTimeMillis();
				firstCommitInterval = gSnapshotCommitInterval - (firstCommitInterval % gSnapshotCommitInterval);
				if (firstCommitInterval < TimeUnit.MINUTES.toMillis(1)) {
					firstCommitInterval += gSnapshotCommitInterval - TimeUnit.MINUTES.toMillis(1);
				} else {
					firstCommitInterval -= TimeUnit.MINUTES.toMillis(1);
				}

				// When tracking is off, no requestor is borrowed and no thread or schedule is
				// created, so run is never entered by this class.
				if (gUsageTrackingEnabled) {
					createUsageRequestor();

					// Initialize countdowns for Usage Daemon
					mSnapshotAllCountdown = firstSnapshotInterval;
					mCommitAllCountdown = firstCommitInterval;

					if (oLog.isDebugEnabled()) {
						oLog.debug("Usage Tracking Daemon Enabled");
					}
					// The web tier keeps one low-priority daemon thread looping in run; other
					// tiers get one run per RA client invocation, each scheduling the next.
					if (PRSessionProvider.bWebTier) {
						if (oLog.isInfoEnabled()) {
							oLog.info("BelvaRex UsageDaemon initialized in web-tier.");
						}
						mThread = new Thread(this);
						mThread.setDaemon(true);
						mThread.setPriority(3);
						mThread.setName("BelvaRex UsageDaemon");
						mThread.start();
					} else {
						if (oLog.isInfoEnabled()) {
							oLog.info("BelvaRex UsageDaemon initialized in e-tier.");
						}
						// Time spent in initialize since mCommitStartTime is taken off the first
						// delay, which is clamped at zero.
						mCommitStopTime = System.currentTimeMillis();
						mCommitTime = mCommitStopTime - mCommitStartTime;
						long usageDaemonSleep = mCommitAllCountdown - mCommitTime;
						//ensures usageDaemon doesn't wait longer than the count down
						if (usageDaemonSleep < 0) {
							usageDaemonSleep = 0;
						}

						try {
							// A checked failure to schedule the first run is rethrown unchecked,
							// which aborts initialize after bInitialized is already set.
							services.getSession().static_BatchUtils().callRAClient(AsyncResource.USAGE_DAEMON, "Execute",
									createParams(usageDaemonSleep));
						} catch (PRException ex) {
							throw new PRRuntimeException(ex);
						}
					}
				} else {
					oLog.infoForced(">>> Usage Tracking is NOT enabled on this system!");
					// Keeps on-demand logic consistent with the disabled state by also turning off
					// interval snapshots.
					gActiveSnapshotEnabled = false;
				}
			} finally {
				// Restore declarative processing of clipboard
				if (aThread != null) {
					// Runs whether setup succeeded or threw, undoing the disable done at the
					// start.
					aThread.restoreClipboardDeclarativeProcessing();
				}
			}
		} else {
			oLog.info("Usage Daemon: skipping duplicate initialization.");
		}
	}

	

	/********************************************************************
	 * Interrupts the Usage Daemon thread.
	 ******************************************************************/
	@Override
	public void interrupt() {
		// Has no effect before initialize has started a web-tier thread.
		if (mThread != null) {
			mThread.interrupt();
		}
	}

	/**********************************************************************
	 * Creates the requestor for the Usage Daemon.
	 **********************************************************************/
	private void createUsageRequestor() {
		// Borrowing a requestor can change the thread bound to ThreadContainer, so the caller's
		// binding is saved here and put back in the finally block.
		PRThread oldThread = ThreadContainer.get();
		try {
			// The borrow can return null; the method then leaves mUsageRequestor null and
			// processData retries on the next pass.
			mUsageRequestor = (IPRRequestor) services.getSession().borrowRequestor("BATCH");
			// When no requestor is available, the background processing status is told to take a
			// period break.
			if (mUsageRequestor == null) {
				if(getAgentEnvStatus() != null){
					getAgentEnvStatus().invokePeriodBreak();
				}
				return;
			}
			// The longest possible delete timeout and the fixed diagnostic labels keep this
			// long-lived requestor identifiable and prevent timeout-based deletion.
			mUsageRequestor.setDeleteTimeout(Integer.MAX_VALUE);
			mUsageRequestor.setClientIPAddress("(Usage Daemon)");
			mUsageRequestor.setLastInputForDiagnostic("(Usage Daemon)");

			PRThread prtDefault = mUsageRequestor.getOrCreateThread("STANDARD");
			mUsageRequestor.setProcessingThread(prtDefault);
			if (oLog.isDebugEnabled()) {
				oLog.debug("Usage Requestor ID: " + mUsageRequestor.getId());
			}
			// Public termination is turned off on this internal requestor.
			mUsageRequestor.setPublicTermination(false);

			if (oLog.isDebugEnabled()) {
				oLog.debug("Usage Daemon RuleSet List: "
						+ ((IAuthorization) prtDefault.getAuthorization()).getRuleSets().toString());
			}
			// Raises the master index and records it on the requestor's pxProcess page, so the
			// daemon's own page starts with a current index.
			incrementMasterIndex();
			ClipboardPage pxProcess = mUsageRequestor.getPage("pxProcess");
			pxProcess.putString("pxSnapshotIndex", Integer.toString(getMasterIndex()));
			return;
		} finally {
			try {
				// RA client cleanup failures are logged only, so they never mask the outcome of
				// the borrow.
				RAClientContainer.cleanup();
			} catch (Exception ex) {
				oLog.error("Error cleaning up RAClient while initializing Usage Daemon", ex);
			}
			// With no previous binding the container is cleared rather than left holding the
			// borrowed requestor's thread.
			if (oldThread == null) {
				ThreadContainer.clear();
			} else {
				ThreadContainer.put(oldThread);
			}
		}
	}
	/**
	 * Looked up lazily and cached; it may still be null, which processUsageData treats as a bad
	 * status and skips the pass.
	 */
	private IBackgroundProcessingStatus getAgentEnvStatus(){
		if(oAgentEnvStatus == null){
			oAgentEnvStatus = services.getSession().getBackgroundProcessingStatus();
		}
		return oAgentEnvStatus;
	}
	/**********************************************************************
	 * Runs the Usage Daemon.
	 **********************************************************************/
	@Override
	public void run() {
		// Any Throwable is logged; runtime exceptions are rethrown after logging, while errors and
		// checked exceptions end the run quietly.
		try {
			long mUsageDaemonSleep;
			boolean loop;

			if (oLog.isInfoEnabled()) {
				oLog.info("BelvaRex UsageDaemon running.");
			}
			// Tags log lines from this thread with the masked requestor ID; the tag is removed in
			// the inner finally block.
			if (mUsageRequestor != null) {
				LogContext.put("RequestorId", new RequestorIdMasker().mask(mUsageRequestor.getId()));
			}
			// On the web tier the first sleep is shortened by the time elapsed since initialize
			// stamped mCommitStartTime.
			if (PRSessionProvider.bWebTier) {
				mCommitStopTime = System.currentTimeMillis();
				mCommitTime = mCommitStopTime - mCommitStartTime;
			}

			// Guards against run being started while tracking is disabled.
			if (!gUsageTrackingEnabled) {
				if (oLog.isDebugEnabled()) {
					oLog.debug("Usage Tracking Daemon is Terminating");
				}
				return;
			}

			//
			// Run until being interrupted...
			//
			mUsageDaemonSleep = 0;
			try {
				// The web tier loops until shutdown; other tiers set loop to false after a single
				// pass.
				for (loop = true; loop;) {
					//
					// Sleep until the next commit is due... If interrupted, just wake up
					//
					try {
						// Sleep equals the commit countdown minus the last pass's duration. With a
						// 300,000 ms countdown and a 2,000 ms pass, it is 298,000 ms; a pass
						// longer than the countdown gives 0.
						mUsageDaemonSleep = mCommitAllCountdown - mCommitTime;
						if (mUsageDaemonSleep < 0) {
							mUsageDaemonSleep = 0;
						}
						//
						// Only the web tier sleeps here; the e-tier is scheduled through the RA client
						// 
						if (PRSessionProvider.bWebTier) {
							if (oLog.isInfoEnabled()) {
								oLog.info("BelvaRex UsageDaemon sleeping for " + mUsageDaemonSleep + " ms.");
							}
							// Interrupted sleeps fall through to the catch below; the pass then
							// runs early unless shutdown was flagged.
							Thread.sleep(mUsageDaemonSleep);

						}
					} catch (InterruptedException iEx) {
						// An interrupt without shutdown still processes data in this iteration.
						oLog.warn("Usage Daemon interrupted; waking up early: " + iEx.getMessage(), iEx);
						// On shutdown the loop ends without a final pass, so snapshots still
						// queued are not written by this thread.
						if (mShutdown) {
							loop = false;
							// If shutting down, then don't process data.
							break;
						}
					}
					// Performs one full pass, which updates the countdowns and mCommitTime used by
					// the next sleep calculation.
					processData();
					// Other tiers reschedule run through the RA client with the next delay, unless
					// shutdown has been flagged.
					if (!PRSessionProvider.bWebTier) {
						if (mShutdown) {
							loop = false;
						} else {
							mUsageDaemonSleep = mCommitAllCountdown - mCommitTime;
							if (mUsageDaemonSleep < 0) {
								mUsageDaemonSleep = 0;
							}
							if (oLog.isInfoEnabled()) {
								oLog.info("BelvaRex UsageDaemon sleeping for " + mUsageDaemonSleep + " ms.");
							}
							// The delay is converted to whole seconds by createParams.
							services.getSession().static_BatchUtils().callRAClient(AsyncResource.USAGE_DAEMON, "Execute",
									createParams(mUsageDaemonSleep));
						}
						// E-Tier : one pass per invocation; the next run is
						// scheduled through the RA client.
						loop = false;
					}
				}
			} finally {
				// Always unbinds the thread and cleans up the RA client, even when a pass throws,
				// so a pooled executor thread is not left holding daemon state.
				ThreadContainer.clear();
				try {
					RAClientContainer.cleanup();
				} catch (Exception ex) {
					oLog.error("Error cleaning up RAClient while terminating Usage Daemon", ex);
				}
				LogContext.remove("RequestorId");
			}
		} catch (Throwable t) {
			oLog.error("Usage Daemon exiting with exception: ", t);
			if(t instanceof RuntimeException){
				throw (RuntimeException)t;
			}
		}
	}

	/**********************************************************************
	 * Processes data associated with the Usage Daemon.
	 **********************************************************************/
	private void processData() {
		IPRRequestor reqUsage;
		// Decides whether this pass also snapshots other requestors and writes aggregates.
		boolean bSnapshotNow = false;

		// A requestor that could not be borrowed before is tried again; without one the pass is skipped.
		if (mUsageRequestor == null || mUsageRequestor.isDestroyed()) {
			// The requestor is recreated if it was never borrowed or has since been destroyed.
			createUsageRequestor();
		}
		if (mUsageRequestor == null) {
			return;
		}

		reqUsage = mUsageRequestor;
		// set start time and reset countdown
		// check if it's time to snapshot all requestors, add snapshot request
		// time to countdown (subtract the already elapsed request
		// time)

		IPRThread theThread = (IPRThread) mUsageRequestor.getThread("STANDARD");
		// Times the pass on the daemon requestor's own PAL total request time, started here and
		// stopped in the finally block.
		IPAL palData = (IPAL) reqUsage.getPAL();
		PALDuration palRequestTime = (PALDuration) palData.getStatVal(services.getMon().getPALStatFinder()
				.getTotalRequestTime());

		// Retrieve snapshot data and release
		LUStatistic luStat = mUsageRequestor.getMonRequestorState().getPalSnap();
		// The previous PAL snapshot statistic goes back to the factory before being replaced, so
		// each one is released once.
		if (luStat != null) {
			getLUStatisticFactory().release(mUsageRequestor.getMonRequestorState().getPalSnap());
		}

		mUsageRequestor.getMonRequestorState().setPalSnap(palData.getLUStatistic());
		// Starts a new interaction on the daemon requestor before any work is timed.
		palRequestTime.startTiming();
		((IPAL) mUsageRequestor.getPAL()).newInteraction();

		// Binds the daemon's STANDARD thread so database and page calls in processUsageData run on
		// it.
		ThreadContainer.put(theThread);
		// This timestamp becomes the snapshot time of INTERVAL and merged records written in this
		// pass.
		mCommitStartTime = System.currentTimeMillis();

		// Each pass consumes one commit countdown from the snapshot countdown. Starting at 39
		// minutes with 4 minute then 5 minute commits, it goes 35, 30 and so on down to 0; that
		// pass snapshots and the countdown resets to the full interval.
		mSnapshotAllCountdown = mSnapshotAllCountdown - mCommitAllCountdown;
		if (mSnapshotAllCountdown <= 0) {
			bSnapshotNow = true;
			mSnapshotAllCountdown = gSnapshotRequestorInterval;
		} else {
			bSnapshotNow = false;
		}
		try {
			// Runs processUsageData reflectively under the requestor lock, waiting up to 30,000
			// ms; a lock timeout skips this pass but still resets the countdowns below.
			services.getSession().doWithRequestorLocked(mUsageRequestor, 1, 30000L, this, null,
					bSnapshotNow ? gTrueParameter : gFalseParameter, null, getProcessMethod());
		} catch (StaleRequestorError e) {
			// ignore exception and do nothing
		} catch (RequestorLockException e) {
			oLog.error("Unable to lock on usage daemon requestor -- skipping processing!");
		} finally {
			// The countdown and pass duration are updated even when locking failed, so the next
			// sleep still follows the interval.
			mCommitAllCountdown = gSnapshotCommitInterval;
			mCommitStopTime = System.currentTimeMillis();
			mCommitTime = mCommitStopTime - mCommitStartTime;
			if (palRequestTime != null) {
				palRequestTime.stopTiming();
			}

		}

	}

	/**
	 * The same lazy cache is used for the on-demand snapshot method.
	 */
	private Method getProcessMethod() {
		if (gProcessMethod == null) {
			gProcessMethod = services.getSession().getRunnableMethod(UsageDaemonImpl.class, "processUsageData");
		}
		return gProcessMethod;
	}

	private Method getSnapshotMethod() {
		if (gSnapshotMethod == null) {
			gSnapshotMethod = services.getSession().getRunnableMethod(UsageDaemonImpl.class, "processSnapshotOnDemand");
		}
		return gSnapshotMethod;
	}

	/**
	 * Builds a one-line description of a Log-Usage page for log messages; a null page gives a
	 * fixed placeholder.
	 */
	private String createInstanceDescription(ClipboardPage aLUPage) {
		if (aLUPage == null) {
			return "{null page}";
		}
		// The pooled builder is handed back through exchangeForString, which returns the text.
		StringBuilder sb = StringBuilderFactory.acquire(256);
		sb.append("node [").append(aLUPage.getString("pxSystemNodeID"));
		sb.append("] req [").append(aLUPage.getString("pxRequestorID"));
		sb.append("] snapshot time [").append(
				services.getExec().getDateTimeUtils().formatDateTimeStamp(aLUPage.getProperty("pxSnapshotTime").toDate()));
		sb.append("] type [").append(aLUPage.getString("pxSnapshotType"));
		sb.append("] req start [").append(
				services.getExec().getDateTimeUtils().formatDateTimeStamp(aLUPage.getProperty("pxRequestorStart").toDate()));
		sb.append("] user [").append(aLUPage.getString("pyUserIdentifier"));
		sb.append("]");
		return StringBuilderFactory.exchangeForString(sb);
	}

	/**********************************************************************
	 * Collects Usage snapshots from various requestors, and commits data
	 * generated from those snapshots.
	 **********************************************************************/
	@Override
	public void processUsageData(IPRRequestor aRequestor, Object aBase1, Object aBase2, Object[] aInputs, Map aInfo) {
		// aInputs[0] is one of the shared Boolean arrays; true means this pass is a snapshot pass.
		boolean aPerformRegularProcessing = ((Boolean) aInputs[0]).booleanValue();
		boolean bDoCommit = false;
		boolean wasInferenceEngineEnabled = false;
		try {
			// The inference engine is turned off for the pass and its earlier state is restored in
			// the finally block, even after an early return.
			wasInferenceEngineEnabled = ((IPRThread) aRequestor.getThread()).getInferenceEngineEnabled();
			((IPRThread) aRequestor.getThread()).setInferenceEngineEnabled(false);

			// A missing or unhealthy background status skips the whole pass, including the
			// draining of queued snapshots.
			if (getAgentEnvStatus() == null || !getAgentEnvStatus().isStatusGood()) {
				oLog.debug("Usage Daemon skipping execution in this interval; environment status problem");
				return;
			}
			// Pages and database saves below use the daemon's STANDARD thread, which processData
			// bound as current.
			PRThread prtCurrent = (PRThread) mUsageRequestor.getThread("STANDARD");
			// Update the "last accessed" time for the Usage Thread
			// (pxSystemPulseTime)
			mUsageRequestor.updateLastAccess();
			if (oLog.isDebugEnabled()) {
				oLog.debug("Usage Daemon Starting");
			}
			// Requestors are snapshotted only on snapshot passes and only when active snapshots
			// are enabled.
			if (aPerformRegularProcessing) {
				// Regular snapshot processing is only processed if the snapshot
				// period is in effect

				if (gActiveSnapshotEnabled) {
					// take an interval snapshot of every requestor
					snapshotAllRequestors(prtCurrent, "INTERVAL");
				}
			}
			// Every merged queue processor entry is stamped as a system BATCH record with an empty
			// requestor ID, timed at the current commit start time mCommitStartTime.
			services.getSnapshots().getQueueProcessorSnapshotsAndClear().values().forEach(snapshots -> {
				// Queue processor snapshots are drained from the shared store into the merger each
				// pass, but are written only on snapshot passes.
				snapshots.forEach(snapshot -> {
					// Only a merged result the merger returns gets restamped.
					queueProcessorMerger.add(snapshot).ifPresent(merged -> {
						merged.setSnapshotType("QUEUEPROCESSOR");
						merged.setSnapshotTime(mCommitStartTime);
						merged.setRequestorType("BATCH");
						merged.setRequestorID("");
						merged.setUserIdentifier(SYSTEM);
					});
				});
			});
			// Takes ownership of all queued snapshots; the list is consumed from the front until
			// empty.
			List listData = services.getSnapshots().removeContent();
			// Commit the latest snapshots
			LUSnapShot currentSnapshot;
			ClipboardPage cpUsage;

			int nFailureReason;
			Throwable thrHandle;
			if (listData != null) {
				if (oLog.isDebugEnabled()) {
					oLog.debug("Processing " + listData.size() + " snapshots");
				}
				String passivateRequestorID = null;
				LUSnapShot passivateSnapshot = null;
				// Each snapshot takes one branch: ADP, job scheduler, other BATCH, passivated, or
				// default save; the first four continue without reaching the default save.
				while (listData.isEmpty() == false) {
					// Any snapshot taken from the list, even one that is only merged or dropped,
					// makes this pass commit.
					bDoCommit = true;
					currentSnapshot = (LUSnapShot) listData.remove(0);
					cpUsage = null;

					// ADP snapshots only feed the ADP merger; with ADP collection off they are
					// dropped. A merged result gets a key derived from its process label as
					// requestor ID.
					if ("MERGED_ADP".equals(currentSnapshot.getSnapshotType())) {
						if (gCollectADPData) {
							adpMerger.add(currentSnapshot).ifPresent(current -> {
								new GroupingKeyGenerator().apply(current.getProcLabel())
										.ifPresent(current::setRequestorID);
								current.setSnapshotTime(mCommitStartTime);
								current.setUserIdentifier(SYSTEM);
							});
						}
						continue;
					}
					if ("BATCH".equals(currentSnapshot.getRequestorType())
							&& "JOBSCHEDULER".equals(currentSnapshot.getSnapshotType())) {
						// With job scheduler collection off these snapshots are dropped; with an
						// aggregating policy they are merged, otherwise saved one by one.
						if (gCollectJobSchedulerData) {
							// if setting is anything else than no aggregation,
							// grouped and added to the map.
							if (BYJOBEACHHOUR.equalsIgnoreCase(gAggregateJobSchedulerData)
									|| ONEENTRYPERHOUR.equalsIgnoreCase(gAggregateJobSchedulerData)) {
								jobSchedulersMerger.add(currentSnapshot);
							} else {
								// if setting is no aggregation, saving deffered
								saveJobchedulerSnapShot(prtCurrent, currentSnapshot);
							}
						}
						continue;
					} else if ("BATCH".equals(currentSnapshot.getRequestorType())) {
						// Other BATCH snapshots are merged under the three aggregating agent
						// settings, saved individually under any other value, and dropped when
						// agent collection is off.
						if (gCollectAgentData) {
							if ("byagenteachhour".equalsIgnoreCase(gAggregateAgentData)
									|| "true".equalsIgnoreCase(gAggregateAgentData)
									|| ONEENTRYPERHOUR.equalsIgnoreCase(gAggregateAgentData)) {
								agentMerger.add(currentSnapshot);
								continue;
							} else {

								// Not Aggregated
								cpUsage = transformStats(currentSnapshot, prtCurrent);
								try {
									// The second and third arguments are passed as true and false
									// on every deferred save in this class.
									prtCurrent.getDatabase().saveDeferred(cpUsage, true, false);
									if (oLog.isDebugEnabled()) {
										oLog.debug("Save Deferred [Batch Not Merged] " + createInstanceDescription(cpUsage));
									}
								} catch (DatabaseException dbEx) {
									// Log the failure chain and discard the
									// remaining data; do not rethrow
									oLog.error("Unable to save usage data to the database; verify that the table for Log-Usage has the correct schema");
									oLog.error("Error occurred while performing a defered save for current snapshot on: "
											+ createInstanceDescription(cpUsage));
									// Walks the failure chain, numbering each message. A
									// DatabaseException caused by an SQLException with one next
									// exception logs reasons 1, 2 and 3. Clearing the list
									// discards every snapshot not yet handled.
									nFailureReason = 1;
									thrHandle = dbEx;
									while (thrHandle != null) {
										oLog.error("Usage Failure Reason " + nFailureReason + ": " + thrHandle.getMessage());

										if (thrHandle instanceof SQLException) {
											thrHandle = ((SQLException) thrHandle).getNextException();
										} else if (thrHandle instanceof DatabaseException) {
											thrHandle = ((DatabaseException) thrHandle).getCause();
										} else {
											thrHandle = null;
										}
										nFailureReason++;
										listData.clear();
									}
									oLog.error("Usage data discarded");
								}
								continue;
							}
						} else {
							continue;
						}
					} else if ("PASSIVATED".equals(currentSnapshot.getSnapshotType())) {
						// Only the most recent passivated snapshot is held; it is written only if
						// a terminated snapshot with the same requestor ID follows later in this
						// list.
						passivateRequestorID = currentSnapshot.getRequestorID();
						passivateSnapshot = currentSnapshot;
						continue;
					} else if ("TERMINATED".equals(currentSnapshot.getSnapshotType())
							&& currentSnapshot.getRequestorID().equals(passivateRequestorID)) {
						// combine stats and save those as the Termination
						// snapshot
						passivateSnapshot.getLUStatistics().add(currentSnapshot.getLUStatistics());
						// The held passivated snapshot object, now carrying both sets of
						// statistics, is what the default save below writes.
						currentSnapshot = passivateSnapshot;
						passivateRequestorID = null;
					}
					// Transforming releases the snapshot's statistics, so each snapshot reaches
					// this point once.
					cpUsage = transformStats(currentSnapshot, prtCurrent);
					try {
						prtCurrent.getDatabase().saveDeferred(cpUsage, true, false);
						if (oLog.isDebugEnabled()) {
							oLog.debug("Save Deferred [Not Batch] " + createInstanceDescription(cpUsage));
						}
					} catch (DatabaseException dbEx) {
						// A failed default save is logged and the loop moves on to the next
						// snapshot.
						oLog.error("Error saving page: " + dbEx.getMessage(), dbEx);
						oLog.error("Error occurred while performing a defered save on: " + createInstanceDescription(cpUsage));
					}
				}
			} else {
				if (oLog.isDebugEnabled()) {
					oLog.debug("committing nothing.");
				}
			}

			// process aggregated agent and queue processor data
			if (aPerformRegularProcessing) {
				// Regular snapshot processing is only processed if the snapshot
				// period is in effect
				deferredSaveLUSnapshotsForAllCategories(prtCurrent,listData);
			}

			// Deferred saves are committed only when the shared list supplied at least one
			// snapshot in this pass.
			if (bDoCommit) {
				commit(prtCurrent, listData);
			}
			if (oLog.isDebugEnabled()) {
				oLog.debug("Usage Daemon done with this iteration.");
			}
		} catch (Exception ex) {
			oLog.error("Received unhandled exception in Usage Daemon (" + ex.getClass().getName() + ") " + ex.getMessage(),
					ex);
		} finally {
			// Runs even after an early return or an exception, clearing the daemon requestor's
			// trace list.
			mUsageRequestor.clearTraceList();
			((IPRThread) aRequestor.getThread()).setInferenceEngineEnabled(wasInferenceEngineEnabled);
		}
	}

	/**
	 * On any failure the commit is abandoned and the given list is cleared; nothing is rethrown.
	 */
	private void commit(PRThread prtCurrent, List listData) {
		try {
			prtCurrent.getDatabase().commit();
		} catch (DatabaseException dbEx) {
			oLog.error("Unable to save usage data to the database; verify that the table for Log-Usage has the correct schema");
			oLog.error("Error occurred while attempting to commit");
			Throwable thrHandle = dbEx;
			int nFailureReason = 1;
			while (thrHandle != null) {
				oLog.error("Usage Failure Reason " + nFailureReason + ": " + thrHandle.getMessage());

				if (thrHandle instanceof SQLException) {
					thrHandle = ((SQLException) thrHandle).getNextException();
				} else if (thrHandle instanceof DatabaseException) {
					thrHandle = ((DatabaseException) thrHandle).getCause();
				} else {
					thrHandle = null;
				}
				nFailureReason++;
				listData.clear();
			}
			oLog.error("Usage data discarded");
		} catch (Throwable aThrowable) {
			// For non-database failures the full stack trace is logged only when debug logging is
			// on.
			listData.clear();
			if (oLog.isDebugEnabled()) {
				oLog.error("Usage data discarded.", aThrowable);
			} else {
				oLog.error("Usage data discarded. Reason : " + aThrowable.getMessage());
			}
		}
	}

	/**
	 * Writes the aggregates held by the mergers; called only on snapshot passes.
	 */
	private void deferredSaveLUSnapshotsForAllCategories(PRThread prtCurrent,List listData) {
		if (gCollectADPData) {
			// Under the each-ADP policy one record is written per grouping key; otherwise all ADP
			// data becomes a single record labelled with a fixed name.
			if (gADPDataAggregationPolicy.equalsIgnoreCase("oneentryforeachadp")) {
				try (LUSnapshotMerger merger = this.adpMerger) {
					adpMerger = createADPMerger();
					merger.mergeToMap().values()
							.forEach(snapshot -> saveMergedSnapshotToDB(snapshot, prtCurrent, listData));
				}
			} else {
				try (LUSnapshotMerger merger = this.adpMerger) {
					adpMerger = createADPMerger();
					merger.merge().ifPresent(snapshot -> {
						snapshot.setProcLabel("MergedSnapshotOfAllADPs");
						snapshot.setRequestorID("MergedSnapshotOfAllADPs");
						saveMergedSnapshotToDB(snapshot, prtCurrent, listData);
					});
				}
			}
		}
		//Process for queueprocessor type
		saveQPSnapshotsToDB(prtCurrent, getQueueProcessorSnapshots());
		
		//Process for agentstat Type
		if (gAggregateAgentData.equalsIgnoreCase("byagenteachhour")) {
			// byagenteachhour writes one record per grouping key; true or oneentryperhour writes
			// one record for all agents with requestor ID AGENTS; any other value writes none
			// here.
			mergeAndSaveSnapshotsByKey(prtCurrent, listData, getSnapshotsByAgentName(), "MERGED_AGENTS",
					mCommitStartTime, "BATCH", "", SYSTEM);
		} else if (gAggregateAgentData.equalsIgnoreCase("true")
				|| gAggregateAgentData.equalsIgnoreCase(ONEENTRYPERHOUR)) {
			mergeAndSaveSnapshots(prtCurrent, listData, "MERGED_AGENTS", mCommitStartTime, "BATCH",
					"AGENTS", SYSTEM, getAgentSnapshots());
		}
		// Unaggregated job scheduler records were already saved in the dispatch loop; this handles
		// only the aggregated policies.
		if (gCollectJobSchedulerData) {
			mergeAndSaveJobSchedulerSnapshot(prtCurrent, listData); 	
		}
	}
	
	
	/**
	 * Writes each merged queue processor snapshot; the result is that of the last save, false for
	 * an empty map.
	 */
	boolean saveQPSnapshotsToDB(PRThread prtCurrent, Map<String, LUSnapShot> qpSnapshots) {
		boolean doCommit = false;
		for (Map.Entry<String, LUSnapShot> entry : qpSnapshots.entrySet()) {
			if(oLog.isDebugEnabled()) {
				oLog.debug("Saving merged snapshot for  "+ entry.getKey());
			}
			// A null list means a failed save discards nothing else.
			doCommit = saveMergedSnapshotToDB(entry.getValue(), prtCurrent, null);
		}
		return doCommit;
	}

	/**
	 * Each key's list is merged into one record; the empty requestor ID given by callers makes
	 * mergeSnapshots derive the ID from the process label. The result is that of the last key.
	 */
	boolean mergeAndSaveSnapshotsByKey(PRThread prtCurrent, List listData,  Map<String, List<LUSnapShot>> snapshotsByKey,final String snapshotType, long snapshotTime,
			final String requestorType, final String requestorID, String userIdentifier) {
		boolean doCommit = false;
		if (oLog.isDebugEnabled()) {
			oLog.debug("Combining " + snapshotsByKey.size() + " snapshots into single entry per hour basis.");
		}
		for (final Map.Entry<String, List<LUSnapShot>> entry : snapshotsByKey.entrySet()) {
			doCommit = mergeAndSaveSnapshots(prtCurrent, listData, snapshotType, snapshotTime, requestorType, requestorID, userIdentifier, entry.getValue());
		}
		return doCommit;
	}

	private boolean mergeAndSaveSnapshots(PRThread prtCurrent, List listData, final String snapshotType, long snapshotTime,
			final String requestorType, final String requestorID, final String userIdentifier, List<LUSnapShot> snapshots) {
		// No existing merged snapshot is passed in, so the result is null when the list is empty
		// and nothing is saved.
		final LUSnapShot luMergedSnapshot = mergeSnapshots(snapshots, null, snapshotType, snapshotTime, requestorType, requestorID, userIdentifier);
		boolean doCommit = false;
		if (luMergedSnapshot != null) {
			
			doCommit = saveMergedSnapshotToDB(luMergedSnapshot, prtCurrent, listData);
		}
		snapshots = null;		
		return doCommit;
	}

	/**
	 * Returns the segment after the first colon when the label has one. For "a:b:c" this is "b"; a
	 * label with no colon stays whole. A key longer than 40 characters is shortened; a null label
	 * returns null.
	 */
	private String getJobkeyFromSnapshot(LUSnapShot currentSnapshot) {
		String jobKey= currentSnapshot.getProcLabel();
		if(jobKey != null) {
			String [] splitList=  jobKey.split(":");
			if(splitList.length >= 2) {
				jobKey = splitList[1];
			}
			jobKey = (jobKey.length() <= 40)? jobKey : jobKey.substring(0,39);
		}
		return jobKey;
	}
	
	/**
	 * Transforms, then saves deferred; a database failure logs the cause chain and clears the
	 * given list when one is passed. The result is true in every case.
	 */
	private boolean saveMergedSnapshotToDB(LUSnapShot luMergedSnapshot, PRThread aPrtCurrent, List aListData) {
		ClipboardPage cpLUMerged = transformStats(luMergedSnapshot, aPrtCurrent);
		try {
			aPrtCurrent.getDatabase().saveDeferred(cpLUMerged, true, false);
			if (oLog.isDebugEnabled()) {
				oLog.debug("Save Deferred [Batch Merged] " + createInstanceDescription(cpLUMerged));
			}
		} catch (DatabaseException dbEx) {
			// Log the failure chain and discard the data; do not rethrow
			oLog.error("Unable to save usage data to the database; verify that the table for Log-Usage has the correct schema");
			oLog.error("Error occurred while performing a defered save for merged snapshot on: "
					+ createInstanceDescription(cpLUMerged));
			Throwable thrHandle = dbEx;
			int nFailureReason = 1;
			while (thrHandle != null) {
				oLog.error("Usage Failure Reason " + nFailureReason + ": " + thrHandle.getMessage());

				if (thrHandle instanceof SQLException) {
					thrHandle = ((SQLException) thrHandle).getNextException();
				} else if (thrHandle instanceof DatabaseException) {
					thrHandle = ((DatabaseException) thrHandle).getCause();
				} else {
					thrHandle = null;
				}
				nFailureReason++;
				// A null list is skipped so queue processor saves can pass none.
				if(aListData != null){
					aListData.clear();
				}
			}
			oLog.error("Usage data discarded");
		}
		return true;
	}
	/**********************************************************************
	 * Takes a snapshot of each requestor on the system.
	 * 
	 * @param prtCurrent
	 * @param snapShotType
	 **********************************************************************/
	private void snapshotAllRequestors(PRThread prtCurrent, String snapShotType) {
		// Snapshots every requestor the node lists except the daemon's own, each under its own
		// lock, and records the new master index on the daemon's pxProcess page.
		if (oLog.isDebugEnabled()) {
			oLog.debug("Snapshotting all requestors");
		}
		// One index per pass, shared by all requestors snapshotted in it.
		incrementMasterIndex();
		int nNewIndex = getMasterIndex();

		String[] sRequestorNames = mNode.getRequestorNames();
		for (int i = 0; i < sRequestorNames.length; i++) {
			String sReqID = sRequestorNames[i];

			// The daemon skips itself so its own activity is not logged as usage.
			if (sReqID.equals(mUsageRequestor.getId())) {
				if (oLog.isDebugEnabled()) {
					oLog.debug("This requestor ID is the Usage Daemon itself; skipping snapshot");
				}
			} else {
				if (oLog.isDebugEnabled()) {
					oLog.debug("Attempting to snapshot " + sReqID);
				}
				// Snapshot type and index travel as strings; the index is parsed back inside the
				// runnable.
				String[] parameters = new String[2];
				parameters[0] = snapShotType;
				parameters[1] = String.valueOf(nNewIndex);
				try {
					// Each requestor is locked for up to 30,000 ms; the runnable sets its own
					// processing thread, which is why the caller asks for it not to be set.
					services.getSession().doWithRequestorLocked(sReqID, 1, 30000L,
							PRSessionProvider.SKIP_SET_PROCESSING_THREAD, null, parameters, null, new EngineRunnable() {
								@Override
								public Object run(IPRRequestor aRequestor, Object aBase1, Object aBase2, Object[] aInputs,
										Map aInfo) {
									IPRRequestor reqHandle = aRequestor;
									// Destroyed requestors are skipped rather than snapshotted.
									if (!reqHandle.isDestroyed()) {
										String[] parameters = (String[]) aInputs;
										// The daemon's current thread binding is cleared so the
										// target requestor's STANDARD thread can be bound, then
										// restored afterwards.
										PRThread prevThread = ThreadContainer.get();
										ThreadContainer.clear();
										try {
											// The snapshot and index are applied only if the
											// STANDARD thread could become the processing thread.
											boolean success = reqHandle
													.setProcessingThread(reqHandle.getOrCreateThread("STANDARD"));
											if (success) {
												reqHandle.getMonRequestorState().takeUsageSnapshot(parameters[0]);
												aRequestor.setSnapshotIndex(Integer.parseInt(parameters[1]));
											}
										} finally {
											// With no previous binding, the target requestor's
											// processing thread is cleared instead.
											if (prevThread == null) {
												reqHandle.clearProcessingThread();
											} else {
												ThreadContainer.put(prevThread);
											}
										}
									} else {
										if (oLog.isDebugEnabled()) {
											oLog.debug("Skipping destroyed requestor, requestor ID = " + reqHandle.getId());
										}
									}
									return null;
								}
							}, false);
				} catch (RequestorLockException e) {
					if (oLog.isDebugEnabled()) {
						oLog.debug("Requestor " + sReqID + " is busy");
					}
				} catch (StaleThreadError e) {
					if (oLog.isDebugEnabled()) {
						oLog.debug("STANDARD thread for Requestor " + sReqID + " was deleted");
					}
				} catch (StaleRequestorError e) {
					if (oLog.isDebugEnabled()) {
						oLog.debug("Requestor " + sReqID + " was deleted");
					}
				} catch (PRInterruptedException e) {
					// ignored; continue with the next requestor
				} catch (PRRuntimeException e) {
					// Any failure for one requestor is logged and the loop continues with the
					// next.
					oLog.warnForced("Exception while gathering usage data, ignoring requestor " + sReqID, e);
				} catch (Exception e) {
					oLog.warnForced("Exception while gathering usage data, ignoring requestor " + sReqID, e);
				}
			}
		}

		// Written after the loop, so the page shows the index of the last completed pass.
		ClipboardPage pxProcess = mUsageRequestor.getPage("pxProcess");
		pxProcess.putString("pxSnapshotIndex", Integer.toString(nNewIndex));
	}

	/**
	 * Merges an optional prior merged snapshot with the list, skipping nulls, then stamps the
	 * type, time and identity fields. A blank requestor ID is replaced by the grouping key of the
	 * process label when one can be made. With nothing to merge, the prior snapshot, possibly
	 * null, is returned unchanged.
	 */
	LUSnapShot mergeSnapshots(final List<LUSnapShot> snapshots, final LUSnapShot mergedSnapshot,
			final String snapshotType, long snapshotTime, final String requestorType, final String requestorID,
			final String userIdentifier) {

		// A fresh simple merger is used and closed within this call, so the long-lived mergers are
		// not touched.
		try (LUSnapshotMerger merger = new SimpleLUSnapshotMerger(this::getLUStatisticFactory)) {
			Stream.concat(Stream.of(mergedSnapshot), snapshots.stream()).filter(Objects::nonNull).forEach(merger::add);
			return merger.merge().map(merged -> {
				String reqID = StringUtils.isBlank(requestorID)
						? (String) new GroupingKeyGenerator().apply(merged.getProcLabel()).orElse(requestorID): requestorID;
				merged.setRequestorID(reqID);
							merged.setSnapshotType(snapshotType);
							merged.setSnapshotTime(snapshotTime);
							merged.setRequestorType(requestorType);
							merged.setUserIdentifier(userIdentifier);
							return merged;
						}).orElse(mergedSnapshot);
		}
	}

	/**
	 * Every merger and release in this class uses this factory, so statistics are returned to the
	 * pool they came from.
	 */
	private LUStatisticFactory getLUStatisticFactory() {
		return services.getMon().getLUStatisticFactory();
	}

	/**********************************************************************
	 * Copies the stats in LUSnapShot into the Usage page, skipping any stats
	 * that are effectively zero.
	 **********************************************************************/
	private ClipboardPage transformStats(LUSnapShot aUsageSnapshot, PRThread current) {
		// Builds a new Log-Usage page on the given thread from the snapshot's identity fields and
		// statistics.
		ClipboardPage cpLogUsagePage = current.createPage("Log-Usage", "");
		cpLogUsagePage.getProperty("pxSnapshotType").setValue(aUsageSnapshot.getSnapshotType());
		// INTERVAL snapshots are all dated to this pass's commit start; other types keep their own
		// snapshot time.
		if ("INTERVAL".equals(aUsageSnapshot.getSnapshotType())) {
			cpLogUsagePage.getProperty("pxSnapshotTime").setValue(new Date(mCommitStartTime));
		} else {
			cpLogUsagePage.getProperty("pxSnapshotTime").setValue(new Date(aUsageSnapshot.getSnapshotTime()));
		}
		cpLogUsagePage.getProperty("pxRequestorType").setValue(aUsageSnapshot.getRequestorType());
		cpLogUsagePage.getProperty("pxRequestorID").setValue(aUsageSnapshot.getRequestorID());
		cpLogUsagePage.getProperty("pxRequestorStart").setValue(aUsageSnapshot.getRequestorStart());
		cpLogUsagePage.getProperty("pyUserIdentifier").setValue(aUsageSnapshot.getUserIdentifier());
		cpLogUsagePage.getProperty("pxSystemName").setValue(aUsageSnapshot.getSystemName());
		cpLogUsagePage.getProperty("pxSystemNode").setValue(aUsageSnapshot.getSystemNode());
		cpLogUsagePage.getProperty("pxSystemNodeID").setValue(aUsageSnapshot.getSystemNodeID());
		cpLogUsagePage.getProperty("pxProcLabel").setValue(aUsageSnapshot.getProcLabel());
		cpLogUsagePage.getProperty("pxEncodedRuleSets").setValue(aUsageSnapshot.getEncodedRulesets());
		cpLogUsagePage.getProperty("pxCheckOut").setValue(aUsageSnapshot.getCheckOut());
		cpLogUsagePage.getProperty("pxApplication").setValue(aUsageSnapshot.getApplication());
		cpLogUsagePage.getProperty("pxUserAgent").setValue(aUsageSnapshot.getUserAgent());

		// The node start time is read from the node's pxProcess page on first use and cached for
		// later pages.
		if (mSystemStartDate == null) {
			IPRNode node = (IPRNode) mUsageRequestor.getNode();
			ClipboardPage nodePage = node.getPage("pxProcess");
			ClipboardProperty propProcessStartTime = nodePage.getProperty("pxProcessStartedWall");
			mSystemStartDate = propProcessStartTime.toDate();
		}
		cpLogUsagePage.getProperty("pxSystemStart").setValue(mSystemStartDate);

		LUStatistic mCurrentStatistics = aUsageSnapshot.getLUStatistics();
		for (LUStatName stat : LUStatName.values()) {
			// Statistics at or below 0.000001 are left unset on the page instead of being written
			// as zero.
			if (mCurrentStatistics.getLUStatistic(stat) > .000001) {
				cpLogUsagePage.getProperty(stat.toString()).setValue(mCurrentStatistics.getLUStatistic(stat));
			}
		}
		// The statistic is returned to the factory and cleared from the snapshot, so a snapshot
		// cannot be transformed a second time.
		getLUStatisticFactory().release(mCurrentStatistics);
		mCurrentStatistics = null;
		aUsageSnapshot.setLUStatistics(null);
		return cpLogUsagePage;
	}

	//
	// Takes a directed snapshot of all requestors
	//
	@Override
	public void Snapshot(String customSnapshotIdentifier) {
		// A directed snapshot from outside the daemon loop; it uses the same requestor lock and
		// the same 30,000 ms wait as a regular pass.
		try {
			// Recreates the usage requestor if it is missing or destroyed, as processData does.
			if (mUsageRequestor == null || mUsageRequestor.isDestroyed()) {
				createUsageRequestor();
			}
			// The custom identifier is the only input and becomes the snapshot type for every
			// requestor snapshotted.
			services.getSession().doWithRequestorLocked(mUsageRequestor, 1, 30000L, this, null,
					new Object[] { customSnapshotIdentifier }, null, getSnapshotMethod());
		} catch (StaleRequestorError e) {
			// ignore exception and do nothing
		} catch (RequestorLockException e) {
			oLog.error("Unable to lock requestor in 30s while performing directed snapshot");
			oLog.error("Your snapshot has *NOT* been taken; please try again");
		} catch (Exception ex) {
			oLog.error("Received unhandled exception in Usage Daemon (" + ex.getClass().getName() + ") " + ex.getMessage(),
					ex);
		}
	}

	//
	// Performs a snapshot
	//
	@Override
	public void processSnapshotOnDemand(IPRRequestor aRequestor, Object aBase1, Object aBase2, Object[] aInputs, Map aInfo) {
		// Unlike processUsageData, this leaves the inference engine setting unchanged and does not
		// drain the shared snapshot store.
		String customSnapshotIdentifier = (String) aInputs[0];
		try {

			// A missing or unhealthy background status skips the directed snapshot without telling
			// the caller.
			if (getAgentEnvStatus() == null || !getAgentEnvStatus().isStatusGood()) {
				oLog.debug("Usage Daemon skipping execution in this interval; environment status problem");
				return;
			}
			PRThread prtCurrent = (PRThread) mUsageRequestor.getThread("STANDARD");
			// Update the "last accessed" time for the Usage Thread
			// (pxSystemPulseTime)
			mUsageRequestor.updateLastAccess();
			if (oLog.isDebugEnabled()) {
				oLog.debug("Usage Daemon Starting");
			}
			// Force Snapshot
			snapshotAllRequestors(prtCurrent, customSnapshotIdentifier);
			// Save data
			try {
				// Commits the deferred saves pending on the daemon thread's database; a failure
				// logs the cause chain and nothing is retried.
				prtCurrent.getDatabase().commit();
			} catch (DatabaseException dbEx) {
				// Log the failure chain; do not rethrow
				oLog.error("Unable to save usage data to the database; verify that the table for Log-Usage has the correct schema");
				Throwable thrHandle = dbEx;
				int nFailureReason = 1;
				while (thrHandle != null) {
					oLog.error("Usage Failure Reason " + nFailureReason + ": " + thrHandle.getMessage());

					if (thrHandle instanceof SQLException) {
						thrHandle = ((SQLException) thrHandle).getNextException();
					} else if (thrHandle instanceof DatabaseException) {
						thrHandle = ((DatabaseException) thrHandle).getCause();
					} else {
						thrHandle = null;
					}
					nFailureReason++;
					oLog.error("Custom snapshot data discarded");
				}
			} // End catch DatabaseException

		} catch (Exception ex) {
			oLog.error("Received unhandled exception in Usage Daemon (" + ex.getClass().getName() + ") " + ex.getMessage(),
					ex);
		} // End catch Exception

	}

	/**
	 * Saves one job scheduler snapshot individually after rewriting its identity fields, used when
	 * job scheduler data is not aggregated.
	 */
	protected void saveJobchedulerSnapShot(PRThread thread, LUSnapShot currentSnapshot) {
		String jobKey = getJobkeyFromSnapshot(currentSnapshot);

		// The job key, possibly null, becomes the requestor ID and the user becomes the system
		// user before transformation.
		transformScheduleSnapShot(currentSnapshot, jobKey);
		ClipboardPage cpUsage = transformStats(currentSnapshot, thread);
		try {
			thread.getDatabase().saveDeferred(cpUsage, true, false);
			if (oLog.isDebugEnabled()) {
				oLog.debug("Save Deferred" + createInstanceDescription(cpUsage));
			}
		} catch (DatabaseException dbEx) {
			oLog.error("Error saving page: " + dbEx.getMessage(), dbEx);
			oLog.error("Error occurred while performing a defered save on: " + createInstanceDescription(cpUsage));
		}
	}

	/**
	 * Overwrites the snapshot in place; the caller's object is changed.
	 */
	private void transformScheduleSnapShot(LUSnapShot currentSnapshot, String jobKey) {
		currentSnapshot.setSnapshotType("JOBSCHEDULER");
		currentSnapshot.setRequestorType("BATCH");
		currentSnapshot.setRequestorID(jobKey);
		currentSnapshot.setUserIdentifier(SYSTEM);
	}

	/**
	 * Collection defaults to true and aggregation to byjobeachhour; the merger is created only
	 * when collection is on.
	 */
	protected void initialiseJobSchedulerData() {
		gCollectJobSchedulerData = services.getExec().getSettings().getAsBoolean("usage/collectjobschedulerdata", true);
		gAggregateJobSchedulerData = services.getExec().getSettings().getSetting("usage/aggregatejobschedulerdata", "byjobeachhour");
		// With collection off the merger stays null, which is consistent because every use of it
		// is guarded by the same flag.
		if (gCollectJobSchedulerData) {
			jobSchedulersMerger = createJobSchedulersMerger();
		}
	
	}

	/**
	 * byjobeachhour writes one record per job grouping key; oneentryperhour writes a single record
	 * with requestor ID JOBSCHEDULER; other values write nothing here.
	 */
	private boolean mergeAndSaveJobSchedulerSnapshot(PRThread prtCurrent, List listData) {
		boolean bDoCommit = false;
		if (gAggregateJobSchedulerData.equalsIgnoreCase("byjobeachhour")) {
			bDoCommit = mergeAndSaveSnapshotsByKey(prtCurrent, listData, getJobSchedulersSnapshots(),
					"MERGED_JOBSCHEDULER", mCommitStartTime, "BATCH", "", SYSTEM);
		} else if (gAggregateJobSchedulerData.equalsIgnoreCase(ONEENTRYPERHOUR)) {
			bDoCommit = mergeAndSaveSnapshots(prtCurrent, listData, "MERGED_JOBSCHEDULER", mCommitStartTime,
					"BATCH", "JOBSCHEDULER", SYSTEM, getJobSchedulerSnapshots());
		}
		return bDoCommit;
	}
	/**
	 * Takes and resets the agent merger, giving one merged snapshot per grouping key, each wrapped
	 * in a one-element list.
	 */
	@Override
	public Map<String,List<LUSnapShot> > getSnapshotsByAgentName(){
		try (LUSnapshotMerger  merger = this.agentMerger) {
			agentMerger = createAgentMerger();
			final Map<String, LUSnapShot> merged = merger.mergeToMap();
			return merged.entrySet().stream()
					.collect(Collectors.toMap(Map.Entry::getKey, entry -> ImmutableList.of(entry.getValue())));
		}
	}

	/**
	 * Lets tests preset the start date so transformStats does not read it from the node.
	 */
	void setSystemStartDate(Date startDate) {
		this.mSystemStartDate = startDate;
		
	}

	/**
	 * true and oneentryperhour collapse all agents into one snapshot; any other value, including
	 * the byagenteachhour default, groups by key.
	 */
	private LUSnapshotMerger createAgentMerger() {
		return "true".equalsIgnoreCase(gAggregateAgentData) || ONEENTRYPERHOUR.equalsIgnoreCase(gAggregateAgentData)
				? new SimpleLUSnapshotMerger(this::getLUStatisticFactory)
				: new GroupingLUSnapshotMerger(this::getLUStatisticFactory);
	}

	/**
	 * The all-ADPs policy uses a single merged snapshot; the each-ADP policy groups by key.
	 */
	private LUSnapshotMerger createADPMerger() {
		return "oneentryforalladps".equalsIgnoreCase(gADPDataAggregationPolicy)
				? new SimpleLUSnapshotMerger(this::getLUStatisticFactory)
				: new GroupingLUSnapshotMerger(this::getLUStatisticFactory);
	}

	/**
	 * oneentryperhour uses a single merged snapshot; otherwise snapshots are grouped by the job
	 * scheduler key generator.
	 */
	private LUSnapshotMerger createJobSchedulersMerger() {
		return ONEENTRYPERHOUR.equalsIgnoreCase(gAggregateJobSchedulerData)
				? new SimpleLUSnapshotMerger(this::getLUStatisticFactory)
				: new GroupingLUSnapshotMerger(this::getLUStatisticFactory, new JobSchedulerGroupingKeyGenerator());
	}
	/**
	 * Queue processors are always grouped by key, whatever the settings.
	 */
	private LUSnapshotMerger createQueueProcessorsMerger() {
		return new GroupingLUSnapshotMerger(this::getLUStatisticFactory);
	}

	/**
	 * Production implementation that delegates each service to the engine provider's static
	 * accessors.
	 */
	private static class DefaultServices implements Services {

		@Override
		public PALSnapshots getSnapshots() {
			return PALSnapshotsImpl.getInstance();
		}

		@Override
		public PRMonProvider getMon() {
			return PREngineProvider.getMon();
		}

		@Override
		public PRExecProvider getExec() {
			return PREngineProvider.getExec();
		}

		@Override
		public PRDataProvider getData() {
			return PREngineProvider.getData();
		}

		@Override
		public PRSessionProvider getSession() {
			return PREngineProvider.getSession();
		}

	}

	interface Services {
		PALSnapshots getSnapshots();

		PRMonProvider getMon();

		PRExecProvider getExec();

		PRDataProvider getData();

		PRSessionProvider getSession();

	}
	/**
	 * Milliseconds become whole seconds by integer division, so 298,500 ms gives 298 and anything
	 * under 1,000 ms gives 0.
	 */
	private Map<String, Object>  createParams(long usageDaemonSleep) {
		// ExecutionDelay is passed in seconds
		return Maps
				.newHashMap(ImmutableMap.of("ClientID", "UsageDaemon", "ExecutionDelay", new Long(usageDaemonSleep / 1000)));
	}

}
