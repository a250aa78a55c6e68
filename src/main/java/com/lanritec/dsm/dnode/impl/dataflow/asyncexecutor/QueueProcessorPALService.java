/*
 * Collects PAL performance data around each queue item, and does nothing when collectPALData is
 * false. startPAL releases the requestor's previous PAL snapshot, stores a fresh one from the
 * thread's PAL, starts the total request timer and opens a new PAL interaction. stopPAL stops that
 * timer and records a usage snapshot labelled with the queue processor name. Both calls go through
 * getPALDuration on the same thread, so the timer that is started is the one that is stopped. One
 * shared instance is created lazily by getInstance.
 */
package com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.LUStatistic;
import com.lanritec.belvarex.monitor.external.pal.LUStatisticFactory;
import com.lanritec.belvarex.monitor.external.pal.PALDuration;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticFinder;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.platform.environment.configuration.EnvironmentSettings;
import com.lanritec.platform.modules.PRModulesProvider;

public class QueueProcessorPALService {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final String QUEUEPROCESSOR = "QUEUEPROCESSOR";

  private static final LogHelper LOGGER = new LogHelper("QueueProcessorPALService");

  private final LUStatisticFactory luStatisticFactory;
  private final PALStatisticFinder palStatisticFinder;
  private final boolean collectPALData;

  private static QueueProcessorPALService gInstance;

  /**
   * The first call builds the shared instance from the engine's monitoring factory and statistic
   * finder and from the usage/collectqueueprocessordata setting, which defaults to true. The
   * setting is read only at that point, so later changes do not affect the instance.
   */
  public static QueueProcessorPALService getInstance() {
    if (gInstance == null) {
      synchronized (QueueProcessorPALService.class) {
        if (gInstance == null) {
          gInstance = new QueueProcessorPALService(
              PREngineProvider.getMonForModules().getLUStatisticFactory(),
              PREngineProvider.getMonForModules().getPALStatFinder(),
              PRModulesProvider.get().getEnvironment().getConfiguration().get(
                  EnvironmentSettings.env(
                      "usage/collectqueueprocessordata",
                      true /* default */,
                      EnvironmentSettings.describe(
                          "for queue processors ," + "this is a toggle to disable collection of PAL data"))));
        }
      }
    }
    return gInstance;
  }

  @VisibleForTesting
  QueueProcessorPALService(LUStatisticFactory aFactory, PALStatisticFinder aStatisticFinder, boolean aCollectPALData) {
    luStatisticFactory = aFactory;
    palStatisticFinder = aStatisticFinder;
    collectPALData = aCollectPALData;
  }

  public void startPAL(PRThread prThread) {
    if (collectPALData) {
      IPRRequestor requestor = ((IPRRequestor) prThread.getRequestor());
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Start PAL for requestor : %s ", requestor.getId());
      }
      // reset requestor last pal snap
      LUStatistic luStat = requestor.getMonRequestorState().getPalSnap();
      // The old snapshot goes back to the factory before it is replaced. When a requestor has no
      // snapshot yet, the release is skipped.
      if (luStat != null) {
        luStatisticFactory.release(requestor.getMonRequestorState().getPalSnap());
      }
      requestor.getMonRequestorState()
          .setPalSnap(getPalData(prThread).getLUStatistic());

      // start pal time
      getPALDuration(prThread).startTiming();
      // start a new PAL interaction
      ((IPAL) requestor.getPAL()).newInteraction();
    }
  }

  public void stopPAL(PRThread prThread, String qpName) {
    if (collectPALData) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Stop PAL for requestor : %s ", (prThread.getRequestor().getId()));
      }
      // stop pal time
      getPALDuration(prThread).stopTiming();
      save(prThread, qpName);
    }
  }

  protected void save(PRThread prThread, String qpName) {
    // Builds the label from the QUEUEPROCESSOR constant, a colon and the queue processor name. For
    // example, a processor named Orders gives QUEUEPROCESSOR:Orders, and the constant is also
    // passed as the snapshot type.
    String procLabel =
        StringUtils.concat(0, QueueProcessorPALService.QUEUEPROCESSOR, ":", qpName);
    ((IPRRequestor) prThread.getRequestor()).getMonRequestorState()
        .takeUsageSnapshot(QueueProcessorPALService.QUEUEPROCESSOR, procLabel);
  }

  private IPAL getPalData(PRThread prThread) {
    return (IPAL) prThread.getPAL();
  }

  protected PALDuration getPALDuration(PRThread prThread) {
    // Looks up the PALDuration under the total-request-time statistic of the thread's PAL.
    return (PALDuration) getPalData(prThread)
        .getStatVal(palStatisticFinder.getTotalRequestTime());
  }

}
