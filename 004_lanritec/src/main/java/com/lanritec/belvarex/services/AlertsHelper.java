/*
 * Measures wall time for one PAL duration statistic between a recorded baseline and a later check,
 * and logs an alert when the elapsed milliseconds exceed a threshold. setEnabled supplies the flag
 * and threshold, and setServiceID or setConnectorID builds the label used in the alert text.
 * setInitialWallTime records baselines for the main statistic and each non-null data statistic,
 * and alert subtracts them from the current values. alert throws IllegalStateException if it is
 * enabled but no baseline was recorded; when disabled, both methods only write debug logs.
 */
package com.lanritec.belvarex.services;

import com.lanritec.belvarex.engine.pal.PALDuration;
import com.lanritec.belvarex.engine.pal.PALDurationStatistic;
import com.lanritec.belvarex.engine.pal.PALImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.text.NumberFormat;
import java.util.StringTokenizer;

/**
 *  Helper class for alert generation.
 */ 
public class AlertsHelper
{
    public static final String      COPYRIGHT        =
    "Copyright (c) 2002  Example Corp.";
    
    public static final String      VERSION     = ModuleVersion.register("$Id: AlertsHelper.java,v 1.12.2.1 2007/05/22 16:32:36 devuser1 Exp $");

    /** The log helper object to track debug messages for this class. */
    private static final LogHelper  oLog        = 
                                        new LogHelper(ServiceAPI.class);

    /**
     * Stays null until setServiceID or setConnectorID runs, and alert concatenates it into the
     * message as is.
     */
    private String                  interfaceId;
    private String                  ident;

    private boolean                 enabled;
    private int                     threshold; 
    private String                  messageId; 
    
    private PALDurationStatistic    theStat;
    private PALDurationStatistic[]  theDataStat;
    /**
     * Baseline in whole milliseconds for theStat; initialData holds the matching baselines per
     * data statistic index.
     */
    private int                     initial;     
    private int[]                   initialData;
    /**
     * Set only by setInitialWallTime while enabled and given a non-null thread, and never reset
     * afterwards.
     */
    private boolean                 init;

    /**
     *  Constructor
     *
     *  @param nm             Ident used to identify the object
     */
    public AlertsHelper(String nm, String mes, PALDurationStatistic stat, 
			PALDurationStatistic [] dataStat) 
    {
	ident       = nm;
	messageId   = mes;
	theStat     = stat;
	theDataStat = dataStat;
	// A null dataStat array throws NullPointerException here, because its length is read.
	initialData = new int[theDataStat.length];
	init   = false;

	if (oLog.isDebugEnabled())
		oLog.debug("Constructing alert for messageId " + messageId);
    }

    /**
     * Strictly greater: with threshold 500, an elapsed 500 does not alert but 501 does.
     */
    private boolean shouldAlert(int elps) {
	if (elps > threshold)
	    return true;
	return false;
    }
	
    public void alert(PRThread athread, LogHelper logger) throws IllegalStateException
    {
	if (enabled) {
		
		if (oLog.isDebugEnabled())
			oLog.debug("Running alerts check - enabled : messageId " + messageId);
			
		if (init) {
			PALDuration   theTime = (PALDuration) (((PALImpl)athread.getPAL()).getStatVal(theStat));
			// Seconds are scaled to milliseconds and truncated to int, so 2.3456 s becomes 2345.
			int wallSeconds = (int) (theTime.getTimes().getWallSeconds() * 1000.0);
				
			// With a baseline of 1800 and a current 2345, elps is 545.
			int elps = wallSeconds - initial;
			if (shouldAlert(elps)) {
				NumberFormat nf = java.text.NumberFormat.getInstance();
				nf.setMaximumFractionDigits(0);
				String str = StringUtils.concat(0, this.interfaceId," has exceeded the threshold of ", 
						nf.format(threshold), " ms: ", nf.format(elps), " ms");
					
				// Slots for null data statistics stay null in the array passed to the logger.
				String[] aPalArray = new String[theDataStat.length];
				for (int i=0; i<theDataStat.length; i++) {
					if (theDataStat[i] != null) {
						theTime = (PALDuration) (((PALImpl)athread.getPAL()).getStatVal(theDataStat[i]));
						wallSeconds = (int) (theTime.getTimes().getWallSeconds() * 1000.0);
						// Each data statistic reports its own delta against its baseline, in the
						// form propertyName=ms.
						wallSeconds = wallSeconds - initialData[i];
						aPalArray[i] = new String(theDataStat[i].getWallTimePropertyName() + "=" + wallSeconds);
					}
				}
					logger.alert(messageId,str,elps,threshold,aPalArray,null);
			}
		}
		else  {
			// Reached when alert runs enabled but setInitialWallTime never completed.
			throw new IllegalStateException("Initial wall time for alerts not set");
		}
	}
	else {
		if (oLog.isDebugEnabled())
			oLog.debug("Running alerts check - disabled : messageId " + messageId);
	}

    }
    
    /**
     * Threshold is in milliseconds, the same unit as elps in alert.
     */
    public void setEnabled(boolean is, int thrh) {
	enabled = is;
	threshold = thrh;
	if (oLog.isDebugEnabled())
		oLog.debug("Enabling alert for messageId " + messageId);
    }

    public void setServiceID(String type, String zPackage, String zClass, String zMethod) {
	StringBuffer str = new StringBuffer();
	str.append("Service ");
	str.append(type);
	str.append("-");
	str.append(zPackage);
	str.append(".");
	str.append(zClass);
	str.append(".");
	str.append(zMethod);
	str.append(" : ");
	str.append(ident);
	
	interfaceId = str.toString();
	if (oLog.isDebugEnabled())
		oLog.debug("Setting service ID for messageId " + messageId + " " + interfaceId);
    }

    /**
     * Build the interface ID used in alerts from a connector activity class name.
     * <P>
     * @param activityClassName
     */
    public void setConnectorID(String activityClassName) {
	StringTokenizer stz = new StringTokenizer(activityClassName, " ");
	// Needs exactly five space-separated tokens; for "a b c d e" the result is "Connector b.c : "
	// plus ident, and the last two tokens are ignored.
	if (stz.countTokens() != 5) {
		// can't interpret pclass name - use activityClassName in alert
		oLog.warn("Unable to interpret connector ID, using activityClassName");
		interfaceId = activityClassName;        
	} else {
		StringBuffer str = new StringBuffer();
		str.append("Connector ");
		stz.nextToken(); // skip
		str.append(stz.nextToken()); // package
		str.append(".");
		str.append(stz.nextToken()); // name
		str.append(" : ");
		str.append(ident);
		interfaceId = str.toString();
	}

	if (oLog.isDebugEnabled())
		oLog.debug("Setting connector ID for messageId " + messageId + " " + interfaceId);
    }

    public void setInitialWallTime(PRThread athread) {

	if (enabled) {
		if (oLog.isDebugEnabled())
			oLog.debug("Setting initial time - enabled : messageId " + messageId);
			
		if (athread == null) {
		    if (oLog.isDebugEnabled())
			    oLog.debug("Attempting to initialize but thread is null");
		    // Returns without setting init, so a later alert throws unless an earlier call already
		    // recorded a baseline.
		    return;
		}

		PALDuration   theTime = (PALDuration) (((PALImpl)athread.getPAL()).getStatVal(theStat));
		initial = (int) (theTime.getTimes().getWallSeconds() * 1000.0);
		for (int i=0; i<theDataStat.length; i++) {
			if (theDataStat[i] != null) {
				theTime = (PALDuration) (((PALImpl)athread.getPAL()).getStatVal(theDataStat[i]));
				initialData[i] = (int) (theTime.getTimes().getWallSeconds() * 1000.0);
			}
		}		
		// Each later call overwrites the baselines, so elapsed time is measured from the most
		// recent call.
		init = true;
	}
	else {
		if (oLog.isDebugEnabled())
			oLog.debug("Setting initial time - disabled : messageId " + messageId);
	}
    }
}
