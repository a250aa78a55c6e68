/*
 * Times a request against a threshold using a PAL duration statistic. setInitialWallTime records
 * the statistic's wall time in milliseconds as a baseline. alert later subtracts that baseline
 * and, if the difference exceeds the threshold, sends one alert line to the caller's logger,
 * listing the extra data statistics' own elapsed times. setEnabled must switch the helper on
 * before setInitialWallTime, since a disabled helper records no baseline. setRuleKey supplies the
 * key that leads the alert text.
 */
package com.lanritec.belvarex.integration.engine.internal;

import com.lanritec.belvarex.integration.engine.external.AlertsHelper;
import com.lanritec.belvarex.integration.engine.internal.services.ServiceAPI;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.PALDuration;
import com.lanritec.belvarex.monitor.external.pal.PALDurationStatistic;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.context.PRThread;

import java.text.NumberFormat;

/**
 * This class provides helper functions for issuing alerts
 */

public class AlertsHelperImpl implements AlertsHelper
{
  private static final String VERSION = ModuleVersion.register("$Id: AlertsHelperImpl.java 54216 2013-05-07 05:51:47Z SamRivera $");

  /**
   * Debug output goes under ServiceAPI's logger, not this class's.
   */
  private static final LogHelper oLog = new LogHelper(ServiceAPI.class);

  private String ident;
  private boolean enabled;
  private int threshold;
  private String messageId;
  private PALDurationStatistic theStat;
  private PALDurationStatistic[] theDataStat;
  /**
   * Baselines in milliseconds; initialData[i] belongs to theDataStat[i].
   */
  private int initial;
  private int[] initialData;
  /**
   * Set only by setInitialWallTime while enabled and never cleared, so a later alert reuses the
   * last baseline unless it is taken again.
   */
  private boolean init;
  private String mInsKey;

  public AlertsHelperImpl(String name, String messageId, PALDurationStatistic stat, PALDurationStatistic[] dataStat)
  {
    this.ident = name;
    this.messageId = messageId;
    this.theStat = stat;
    this.theDataStat = dataStat;
    // A null dataStat array fails here with NullPointerException; null entries inside it are
    // allowed and skipped later.
    this.initialData = new int[this.theDataStat.length];
    init = false;
    if (oLog.isDebugEnabled())
      oLog.debug("Constructing alert for messageId " + this.messageId);
  }

  /**
   * Simple strategy that determines if we should alert
   */
  private boolean shouldAlert(int elps)
  {
    // Strictly greater: with threshold 500, 500 ms does not alert and 501 ms does.
    if (elps > threshold)
      return true;

    return false;
  }

  @Override
  public void alert(PRThread thread, LogHelper logger) throws IllegalStateException
  {
    if (this.enabled)
    {
      int elps;
      PALDuration theTime;
      if (oLog.isDebugEnabled())
        oLog.debug("Running alerts check - enabled : messageId " + this.messageId);
  
      if (init == false)
      {
        throw new IllegalStateException("Initial wall time for alerts not set");
      }
  
      theTime = (PALDuration) ((IPAL) thread.getPAL()).getStatVal(theStat);
      // Seconds to whole milliseconds, truncated: 1.2345 s gives 1234.
      int wallSeconds = (int) (theTime.getTimes().getWallSeconds() * 1000);
      int i;

      // E.g. baseline 1000 and now 2500 give 1500 ms elapsed.
      elps = wallSeconds - initial;
      if (shouldAlert(elps))
      {
        NumberFormat nf = NumberFormat.getInstance();
        // No decimals; the default locale decides grouping, so 1500 may print as 1,500.
        nf.setMaximumFractionDigits(0);
        StringBuilder builder = StringBuilderFactory.acquire();
        builder.append(mInsKey).append(" has exceeded the threshold of  ")
            .append(nf.format(threshold)).append(" ms: ").append(nf.format(elps))
            .append(" ms;");
        for (i = 0; i < theDataStat.length; i++)
        {
          if (theDataStat[i] != null)
          {
            theTime = (PALDuration) ((IPAL) thread.getPAL()).getStatVal(theDataStat[i]);
            // Each data statistic's own elapsed time since its baseline, appended as name=ms;.
            wallSeconds = ((int) (theTime.getTimes().getWallSeconds() * 1000)) - initialData[i];
            builder.append(new String(theDataStat[i].getWallTimePropertyName()))
                .append("=").append(wallSeconds).append(";");
          }
        }
        // The elapsed time and threshold also go over as numbers beside the text.
        logger.alert(this.messageId, StringBuilderFactory.exchangeForString(builder), elps,
            threshold, null, null);
      }
    }
    else
    {
      if (oLog.isDebugEnabled())
        oLog.debug("Running alerts check - disabled : messageId " + this.messageId);
    }
  }

  @Override
  public void setEnabled(boolean enabled, int threshold)
  {
    // Does not reset the baseline or the init flag.
    this.enabled = enabled;
    this.threshold = threshold;
    if (oLog.isDebugEnabled())
      oLog.debug("Enabling alert for messageId " + this.messageId);

  }

  @Override
  public void setRuleKey(String insKey)
  {
    this.mInsKey = insKey;
  }

  @Override
  public void setInitialWallTime(PRThread thread)
  {
    PALDuration theTime;
    if (enabled)
    {
      if (oLog.isDebugEnabled())
        oLog.debug("Setting initial time - enabled : messageId " + this.messageId);
      // Returning here keeps any earlier baseline and init flag as they were.
      if (thread == null)
      {
        if (oLog.isDebugEnabled())
          oLog.debug("Attempting to initialize but thread is null");
        return;
      }
      theTime = (PALDuration) ((IPAL) thread.getPAL()).getStatVal(theStat);
      initial = (int) (theTime.getTimes().getWallSeconds() * 1000);
      for (int i = 0; i < theDataStat.length; i++)
      {
        if (theDataStat[i] != null)
        {
          theTime = (PALDuration) ((IPAL) thread.getPAL()).getStatVal(theDataStat[i]);
          initialData[i] = (int) (theTime.getTimes().getWallSeconds() * 1000);
        }
      }
      init = true;
    }
    else
    {

      if (oLog.isDebugEnabled())
        oLog.debug("Setting initial time - disabled : messageId " + this.messageId);
    }

  }
}
