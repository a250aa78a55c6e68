/*
 * Periodically measures clock skew across the cluster and alerts when this node is an outlier.
 * Each run sends a TimeTask to every member through the RemoteExecutor and subtracts each reply's
 * round trip from the reported clock. It then records the average, the earliest member and the
 * latest member in fields that the later checks of the same run read. Only a node holding the
 * earliest or latest clock compares its distance from the average with the threshold, so at most
 * two nodes alert per run. initialize or set must be called before run, because run needs
 * serviceDiscovery.
 */
package com.lanritec.platform.clocksync.internal;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.platform.clocksync.ClockSyncConfiguration;
import com.lanritec.platform.environment.Duration;
import com.lanritec.platform.remoteexecution.RemoteExecutor;
import com.lanritec.platform.remoteexecution.Task;
import com.lanritec.platform.servicediscovery.internal.Member;
import com.lanritec.platform.servicediscovery.internal.ServiceDiscovery;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.inject.Inject;

public class TimeChecker implements Runnable {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    public static final String COPYRIGHT = "Copyright (c) 2017  Example Systems Inc.";
    private static final LogHelper oLog = new LogHelper(TimeChecker.class);
    /**
     * Used only to print member clocks in the drift report.
     */
    private DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS z");

    private ServiceDiscovery<Member> serviceDiscovery;

    /**
     * Read once at construction; a configuration change needs a new checker.
     */
    private final Duration clockDriftThreshold;
    private final RemoteExecutor executor;
    private final ClockDriftAlert driftAlert;

    ClockSyncConfiguration config;

    /**
     * Results of the latest sampling, reset at the start of each collection and read by the checks
     * later in the same run; the Date objects are the adjusted ones stored in the returned map.
     */
    private Date earliestDate = null;
    private Date latestDate = null;
    private UUID memberWithLatestDate = null;
    private UUID memberWithEarliestDate = null;

    /**
     * Mean adjusted clock in epoch milliseconds; it keeps the previous run's value when no member
     * answered.
     */
    long averageTime;
    public static final String CLOCK_DRIFT = "This node's [%s] clock has drifted beyond configured threshold of %s, and has the %s time in the cluster; the actual delta is %s.";

    /**
     * One daemon thread, so runs never overlap and the JVM can exit without shutting this down.
     */
    private final ScheduledExecutorService timeCheckerService =
            Executors.newScheduledThreadPool(1,
                    new ThreadFactoryBuilder()
                            .setDaemon(true)
                            .setNameFormat("ClusterClockSynchDaemon-%d")
                            .build());

    @Inject
    public TimeChecker(RemoteExecutor executor, ClockSyncConfiguration config, ClockDriftAlert driftAlert) {
        this.executor = executor;
        this.config = config;
        clockDriftThreshold = config.getClockDriftThreshold();
        this.driftAlert = driftAlert;
    }

    /**
     * The first run comes after twice the sampling rate, then one runs every period; with the 10
     * minute default that is 20 minutes, then every 10.
     */
    public void initialize(ServiceDiscovery<Member> serviceDiscovery){
        this.serviceDiscovery = serviceDiscovery;
        Duration clockSamplingRate = config.getClockDriftSamplingRate();
        timeCheckerService.scheduleAtFixedRate(this,
                clockSamplingRate.getTime(TimeUnit.SECONDS) * 2,
                clockSamplingRate.getTime(TimeUnit.SECONDS),
                TimeUnit.SECONDS);
    }

    @VisibleForTesting
    public void set(ServiceDiscovery<Member> serviceDiscovery){
        this.serviceDiscovery = serviceDiscovery;
    }

    /**
     * A PRRuntimeException is rethrown, and under ScheduledExecutorService rules a thrown
     * exception stops all further scheduled runs; any other exception is only logged, so sampling
     * resumes next period.
     */
    @Override
    public void run() {
        if (oLog.isDebugEnabled())
            oLog.debug("daemon reporting on cluster clocks");
        try {

            Map<UUID, Date> dates = collectStatisticsOfAllClusterMemberClocks();

            // quick exit if we aren't one of the members with the earliest/latest clocks
            if (!weAreOneOfTheMembersWithTheEarliestOrLatestDate()) {
                return;
            }

            // On drift, every member's adjusted clock is logged under the error line written
            // inside the check.
            if (hasClockDriftedBeyondThreshold()) {
                for (Map.Entry e : dates.entrySet()) {
                    oLog.warnForced("\tclock '%s' reported by %s", df.format(e.getValue()), e.getKey());
                }
            }
        } catch (PRRuntimeException prException) {
            oLog.error("ClockSync: ", prException);
            throw new RuntimeException(prException);
        }
        catch (Exception e) {
            oLog.error("ClockSync: ", e);
        }
    }

    /**
     * Returns false when no member answered, because both recorded members are then null and
     * equals(null) is false.
     */
    public boolean weAreOneOfTheMembersWithTheEarliestOrLatestDate() {
        return (getLocalUuid().equals(memberWithLatestDate) ||
                getLocalUuid().equals(memberWithEarliestDate));
    }

    /**
     * One send time is taken before the tasks go out and is shared by every member. The returned
     * map holds only members whose future completed normally, so a failed or interrupted member is
     * left out of the average and out of the earliest and latest search.
     */
    private Map<UUID, Date> collectStatisticsOfAllClusterMemberClocks() {

        Task<String, Date> task = new TimeTask();
        long sendTime = System.currentTimeMillis();
        Collection<UUID> alUuids = getAllUuids();
        Map<UUID, ListenableFuture<Date>> clusterMemberFutureMap = executor.execute( task, alUuids );
        Map<UUID, Date> clusterMemberDateMap = new HashMap<>( clusterMemberFutureMap.size() );
        Map<UUID,Long> messageReceivedTimes = new HashMap<>( clusterMemberFutureMap.size());
        Map<UUID,CountDownLatch> latches = new HashMap<>( clusterMemberFutureMap.size());
        long totalTime = 0;
        latestDate = null;
        earliestDate = null;
        memberWithEarliestDate = null;
        memberWithLatestDate = null;

        // A single callback thread whose queue is sized to hold one callback per member.
        ExecutorService timeListener = new ThreadPoolExecutor(1, 1,
                120L, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(clusterMemberFutureMap.size()),
                new ThreadFactoryBuilder().setNameFormat("clock-sync-callback-thread-%d").setDaemon(true).build());

        // register a callback that counts down a latch upon completion.
        // the latch has a count of 1, meaning that after calling await()
        // the main thread can continue execution.
        for (UUID uuid : clusterMemberFutureMap.keySet()) {
            latches.put(uuid,new CountDownLatch(1));
            // The receive time is stamped when the future completes, on the callback thread. get
            // can return before the listener has run, so calculateDelta waits on this latch.
            // countDown before await also makes the map write visible to the main thread.
            clusterMemberFutureMap.get(uuid).addListener(() -> {
                messageReceivedTimes.put(uuid,System.currentTimeMillis());
                latches.get(uuid).countDown();
            }, timeListener);
        }

        for (UUID uuid : clusterMemberFutureMap.keySet()) {
            try {
                Date memberDateTime = clusterMemberFutureMap.get(uuid).get();

                // adjust the UUID clock time by the delta in RTT.
                // We do this because of the delay in return method execution due to the message being sent and
                // then return from the task
                long delta = calculateDelta(uuid,latches,messageReceivedTimes,sendTime);
                // For example, a send at 1000 ms, a callback at 1250 ms and a reported 5000 ms
                // give a stored clock of 4750 ms; the Date from the future is changed in place.
                memberDateTime.setTime(memberDateTime.getTime() - delta);

                clusterMemberDateMap.put(uuid, memberDateTime);

                long time = memberDateTime.getTime();
                totalTime += time;

                // Strict comparisons keep the first member seen when two clocks tie.
                if ((latestDate == null) || (latestDate.getTime() < time)) {
                    latestDate = memberDateTime;
                    memberWithLatestDate = uuid;
                }

                if ((earliestDate == null) || (earliestDate.getTime() > time)) {
                    earliestDate = memberDateTime;
                    memberWithEarliestDate = uuid;
                }

            } catch (InterruptedException e) {
                // if this happens, the daemon may generate false positives or not alert at all
                oLog.error("ClockSync: ", e);
            } catch (ExecutionException e) {
                oLog.error("ClockSync: ", e);
            }
        }

        // let the callback thread end once queued callbacks are done
        timeListener.shutdown();

        try {
            // Integer division over the members that answered; with none, the ArithmeticException
            // leaves averageTime at its previous value.
            averageTime = totalTime / clusterMemberDateMap.size();
        }
        catch(ArithmeticException e) {
            oLog.warn("Clock sync daemon did not receive response from all members, aborting calculation");
        }

        return clusterMemberDateMap;
    }

    /**
     * Blocks until the listener for uuid has recorded its receive time, then returns the full
     * round trip in milliseconds.
     */
    long calculateDelta(UUID uuid, Map<UUID, CountDownLatch> latches, Map<UUID, Long> receiveTimes, long sendTime) throws
            InterruptedException {
        // wait for the latch to count down to zero, which means the reply has arrived
        latches.get(uuid).await();

        // calculate the delta
        return receiveTimes.get(uuid) - sendTime;
    }

    /**
     * When this node holds the latest clock, delta is latest minus average and the message says
     * newer. Otherwise the node is taken as the earliest, delta is average minus earliest, and the
     * message says older. Example: adjusted clocks at 0, 2 and 30 s give an average of about 10.67
     * s. The latest node's delta is then about 19.33 s and the earliest node's about 10.67 s, and
     * both exceed the 10 s default.
     */
    private boolean hasClockDriftedBeyondThreshold() {
        boolean clockDrifted = false;
        Date averageDate = new Date(averageTime);
        Duration delta;
        boolean isOldestMember;

        if( getLocalUuid().equals( memberWithLatestDate ) ) {
            delta = Duration.create( latestDate.getTime() - averageDate.getTime(), TimeUnit.MILLISECONDS );
            isOldestMember = false ;
        } else {
            delta = Duration.create( averageDate.getTime() - earliestDate.getTime(), TimeUnit.MILLISECONDS );
            isOldestMember = true;
        }

        // Only a delta strictly greater than the threshold alerts; an equal delta passes.
        if( delta.compareTo( clockDriftThreshold ) > 0 ) {
            clockDrifted = true;

            // PEGA0055
            oLog.alert(driftAlert.PEGA0055(getLocalUuid(), TimeUnit.SECONDS,delta, clockDriftThreshold, isOldestMember ));

            String msg = String.format(CLOCK_DRIFT,
                    getLocalUuidAsString(),
                    clockDriftThreshold.convert(TimeUnit.SECONDS),
                    isOldestMember ? "older" : "newer" ,
                    delta.convert(TimeUnit.SECONDS));

            oLog.error("%s%n\tCurrent Member Clocks - be sure to check them all", msg);

        } else
            if (oLog.isDebugEnabled())
                oLog.trace("cluster clocks ok - delta = "+delta);

        return clockDrifted;
    }

    private String getLocalUuidAsString() {
        return getLocalUuid().toString();
    }

    private UUID getLocalUuid() {
        return serviceDiscovery.getLocalMemberByServiceName("pega").getUUID();
    }

    /**
     * The task goes to each member listed under the same service name that getLocalUuid uses.
     */
    private Collection<UUID> getAllUuids() {
        Collection<Member> allMembers = serviceDiscovery.getMembersByServiceName("pega");
        return allMembers.stream().map(m -> m.getUUID()).collect(Collectors.toList());
    }

}
