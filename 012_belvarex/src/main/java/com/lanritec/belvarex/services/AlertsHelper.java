package com.lanritec.belvarex.services;

import com.lanritec.belvarex.engine.pal.PALDuration;
import com.lanritec.belvarex.engine.pal.PALImpl;
import com.lanritec.belvarex.engine.pal.PALStatistic;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.LogMessage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.text.NumberFormat;

/**
 * Sends alerts when a service runs longer than a configured threshold.
 * <p/> 
 * A PAL statistic is used to determine how long the service has been running,
 * measured from the initial wall time recorded by setInitialWallTime.
 */
public class AlertsHelper
{
    public static final String COPYRIGHT = "Copyright (c) 2002  Example Software Inc.";

    public static final String VERSION = ModuleVersion.register("$Id: AlertsHelper.java,v 1.8 2006/05/25 20:57:42 jsmith Exp $");

    private static final LogHelper oLog = new LogHelper(ServiceAPI.class);
    
    /**
     * The service identifier to be used in the alert.
     */
    private String serviceId;
    private String ident;
    /**
     * True if alerts are enabled.
     */
    private boolean enabled;
    /**
     * The threshold for the service in milliseconds beyond which an alert should be sent. 
     */
    private int threshold;
    /** 
     * The id that is sent along with the Alert.
     */
    private String messageId;
    /**
     * The PALStatistic used to calculate service duration.  
     */
    private PALStatistic theStat;
    /**
     * The initial Wall time in milliseconds. 
     */
    private int initial;
    /**
     * True if the initial wall time has been set yet. 
     */
    private boolean init;
    
    /**
     * Constructor.
     * @param nm the identifier appended to the service id
     * @param mes the message id sent along with the alert
     * @param the the PAL statistic used to calculate service duration
     */
    public AlertsHelper(String nm, String mes, PALStatistic the)
    {
      ident = nm;
      messageId = mes;
      theStat = the;
      init = false;
    }
    
    /**
     * Determines if an alert needs to be sent.
     * @return true if an alert should sent (threshold exceeded)
     */
    private boolean shouldAlert(int elps)
    {
      // Strictly greater: an elapsed time equal to the threshold does not alert.
      if ( elps > threshold )
        return true;
      return false;
    }
    
    /**
     * Logs an "alert" if the service runs longer than the threshold.  
     * @param athread the thread on which the service runs
     * @param logger the logger that receives the alert
     * @throws IllegalStateException if initial duration has not been set prior to calling this method 
     */
    public void alert(PRThread athread, LogHelper logger ) throws IllegalStateException
    {
      if ( enabled )
      {
        // Only checked when enabled; a disabled helper returns without needing setInitialWallTime
        // to have run.
        if ( init == false ) throw new IllegalStateException("Initial wall time not set");
        PALDuration theTime = (PALDuration)((PALImpl)athread.getPAL()).getStatVal(theStat);
        // Wall seconds are scaled to milliseconds and truncated to int, so 1.2345 s becomes 1234
        // ms; the same scaling is used for the initial time, so the subtraction below is in
        // matching units.
        int wallSeconds = (int)(theTime.getTimes().getWallSeconds()*1000);
        // Elapsed time is the current PAL wall time minus the value captured at
        // setInitialWallTime, e.g. 5400 - 1200 = 4200 ms.
        int elps = wallSeconds - initial;
        //If we need to alert, then build the alert and send it.
        if ( shouldAlert(elps) )
        {
          NumberFormat nf = NumberFormat.getInstance();
          nf.setMaximumFractionDigits(3);
          nf.setGroupingUsed(false);
          // The message reports whole milliseconds from Integer.toString; the NumberFormat
          // configured above is not used in building it.
          String str = StringUtils.concat(0, serviceId, " has exceeded the threshold of ", Integer.toString(threshold), " ms: ", Integer.toString(elps), " ms");
          LogMessage lst = new LogMessage(messageId, str, elps, threshold);
          logger.alert(lst);
        }
      }
    }
   
    /**
     * Enables or disables alerts for this service.  Also sets the threshold.
     * By default alerts are disabled. 
     * @param is true if alerts are enabled
     * @param thrh the threshold for the service in milliseconds
     */
    public void setEnabled(boolean is, int thrh)
    {
      enabled = is;
      // The threshold is stored even when alerts are disabled, but it is only read when alerts are
      // enabled.
      threshold = thrh;
    }
    
    /**
     * Set the service identifier to be used in the ALERT. This string is constructed from
     * the service information. 
     * @param type the type of service
     * @param zPackage the package where the service is configured
     * @param zClass the class where the service is configured
     * @param zMethod the method that implements the service
     */
    public void setServiceID(String type, String zPackage, String zClass, String zMethod)
    {
      StringBuffer str = new StringBuffer();
      str.append(type);
      str.append("-");
      str.append(zPackage);
      str.append(".");
      str.append(zClass);
      str.append(".");
      str.append(zMethod);
      str.append(" : ");
      // ident comes from the constructor; if setServiceID is never called, serviceId stays null in
      // the alert text.
      str.append(ident);
      serviceId = str.toString();
    }
    
    /**
     * Records the service's starting wall time from the PAL statistic, so that
     * the elapsed time can be computed when alert is called.
     * @param athread the thread on which the service runs
     */
    public void setInitialWallTime(PRThread athread)
    {
      // When disabled, nothing is recorded and init stays false, so enabling later requires
      // calling this again before alert.
      if ( enabled )
      {
        // A null thread leaves init unchanged, so a following enabled alert call throws
        // IllegalStateException.
        if ( athread == null )
        {
          if (oLog.isDebugEnabled()) oLog.debug("Attempting to initialize but thread is null");
          return;
        }
        PALDuration theTime = (PALDuration)((PALImpl)athread.getPAL()).getStatVal(theStat);
        initial =(int)( theTime.getTimes().getWallSeconds()*1000);
        init = true;
      }
    }
        
}
