package com.lanritec.belvarex.services;

import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.pal.PALCount;
import com.lanritec.belvarex.engine.pal.PALCountAverage;
import com.lanritec.belvarex.engine.pal.PALDuration;
import com.lanritec.belvarex.engine.pal.PALImpl;
import com.lanritec.belvarex.engine.pal.PALStatistic;
import com.lanritec.belvarex.nativeutil.CpuTimer;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;

/**
 * This class summarizes PAL statistics and writes them as comma-delimited lines
 * through a logger kept per service.
 */
public class StatisticsLogHelper {
	public static final String COPYRIGHT =
	        "Copyright (c) 2002  Example Software Inc.";
	public static final String VERSION = ModuleVersion.register("$Id: StatisticsLogHelper.java,v 1.2 2006/04/26 21:10:12 builder Exp $");

	// log position for logging static functions here
	private static final LogHelper oLog =
		new LogHelper(StatisticsLogHelper.statisticsLogHelperClass == null ? (StatisticsLogHelper.statisticsLogHelperClass = classForName("com.lanritec.belvarex.services.StatisticsLogHelper")) : StatisticsLogHelper.statisticsLogHelperClass);

	 // single map to hold all service based loggers
	private static HashMap mLogHelpers = new HashMap();
	// to handle printing headers
	private static boolean mPrintedHeaders = true;

	static Class statisticsLogHelperClass;
	static Class palStatisticClass;
	static Class palDurationStatisticClass;

	/**
	 * Creates or retrieves the LogHelper for the given service. One LogHelper is
	 * cached per service name.
	 *
	 * @param servicePAL name of the service
	 * @return the LogHelper for the service
	 */
	private static synchronized LogHelper getStatisticsLogHelper(
			String servicePAL) {
		if (oLog.isDebugEnabled()) {
			oLog.debug("getStatisticsLogHelper()");
		}
		// Synchronized so two threads cannot both miss the map and create separate loggers for one
		// service; a null name is a valid key.
		LogHelper ServicePALObj = (LogHelper) mLogHelpers.get(servicePAL);
		if (ServicePALObj != null) {
			if (oLog.isDebugEnabled()) {
				oLog.debug("Found one for " + servicePAL);
			}
			return ServicePALObj;
		}

		if (oLog.isDebugEnabled()) {
			oLog.debug("Creating a new log Helper for " + servicePAL);
		}

		LogHelper hp = new LogHelper(servicePAL);
		mLogHelpers.put(servicePAL, hp);
		return hp;

	} // getStatisticsLogHelper

	/*Helper Function to print stats stats*/
	private static void printStats(PRThreadImpl th, LogHelper lh,
			String servicePAL, String reqID) throws NoSuchMethodException,
			ClassNotFoundException, IllegalAccessException,
			InvocationTargetException {

		if (oLog.isDebugEnabled()) {
			oLog.debug("printStats()");
		}

		PALImpl pals = (PALImpl) th.getPAL();
		java.lang.StringBuffer nameBuff = new java.lang.StringBuffer();
		java.lang.StringBuffer valBuff = new java.lang.StringBuffer();
		/*for invoking the pal methods, you need to get the pal implemented object
		 * in order to call the getStatVal method. For each statistic you also need to get the
		 * PALStatistic object in order to call the getStatVal method.
		 */
		Class stats = pals.getClass();

		Class[] parameterTypes = new Class[1];
        // Each reflective class is looked up once and kept in a static field; a missing class
        // surfaces as NoClassDefFoundError from classForName.
        parameterTypes[0] = palStatisticClass == null ? (palStatisticClass = classForName("com.lanritec.belvarex.engine.pal.PALStatistic")) : palStatisticClass;
        Method methodGetStatVal = stats.getMethod("getStatVal", parameterTypes);	//gets the stats value for the PALStatistic class
		Class types = palStatisticClass == null ? (palStatisticClass = classForName("com.lanritec.belvarex.engine.pal.PALStatistic")) : palStatisticClass;
        Method methodGetType = types.getMethod("getType", null);
		Method methodGetPropertyName1 = types.getMethod("getPropertyName", null);
		types = palDurationStatisticClass == null ? (palDurationStatisticClass = classForName("com.lanritec.belvarex.engine.pal.PALDurationStatistic")) : palDurationStatisticClass;
		Method methodGetCPUPropertyName = types.getMethod("getCPUPropertyName", null);
		Method methodGetWallTimePropertyName = types
				.getMethod("getWallTimePropertyName", null);

		// Get all the PALStatistic objects and determine if it meets criteria to be output
		Class cls = palStatisticClass == null ? (palStatisticClass = classForName("com.lanritec.belvarex.engine.pal.PALStatistic")) : palStatisticClass;
		Field[] flds = cls.getFields();

		Object[] palStat = new Object[1];
		Object[] palDur = new Object[1];

		String nm = null;
		PALStatistic.Type type = null;

		// mPrintedHeaders starts true and is shared by every service, so the header line is
		// written once per class load, through whichever service logger reports first; later
		// services get data lines only.
		if (mPrintedHeaders) {
			if (oLog.isDebugEnabled()) {
				oLog.debug("Printing statitics headers");
			}
			nameBuff.append(",Time stamp,");
			nameBuff.append("Service,");
			nameBuff.append("Requestor ID");

		}

		// output time for record
		valBuff.append(",");
		// The leading asterisk marks the value as a raw epoch-millisecond count, e.g.
		// "*1146085812000", not a formatted date.
		valBuff.append("*" + (new Date()).getTime());

		// output servicepal name
		valBuff.append(",");
		valBuff.append(servicePAL);

		// output requestorID
		valBuff.append(",");
		valBuff.append(reqID);

		for (int i = 0; i < flds.length; i++) {
			nm = flds[i].getType().getName();
			if (nm.endsWith("PALStatistic")
					|| nm.endsWith("PALDurationStatistic")) {
				// The field is static, so the argument to Field.get is ignored; palStat[0] becomes
				// the statistic constant itself, and palStat doubles as the one-element argument
				// array for getStatVal.
				palStat[0] = flds[i].get(Class.forName("com.lanritec.belvarex.engine.pal.PALStatistic"));
				type = (PALStatistic.Type) methodGetType.invoke(palStat[0], null);

				// one column per statistic
				if (type.equals(PALStatistic.Type.oCount)) {
					String pName = ((String) methodGetPropertyName1.invoke(
							palStat[0], null));
					if (mPrintedHeaders) {
						nameBuff.append(",");
						nameBuff.append(pName);
					}
					valBuff.append(",");
					valBuff.append(((PALCount) methodGetStatVal.invoke(pals,
							palStat)).getCount());
				}

				// up to two columns for duration statistics
				else if (type.equals(PALStatistic.Type.oDuration)) {
					palDur[0] = flds[i].get(Class.forName("com.lanritec.belvarex.engine.pal.PALDurationStatistic"));
					CpuTimer time = ((PALDuration) methodGetStatVal.invoke(pals,
							palDur)).getTimes();
					String wall = (String) methodGetWallTimePropertyName
							.invoke(palDur[0], null);
					String cpu = (String) methodGetCPUPropertyName.invoke(
							palDur[0], null);

					if (mPrintedHeaders) {
						if (wall != null) {
							nameBuff.append(",");
							nameBuff.append(wall);
						}
						if (cpu != null) {
							nameBuff.append(",");
							nameBuff.append(cpu);
						}
					}

					// Header and value columns follow the same null tests on the property names,
					// so a duration statistic with only a CPU name adds exactly one column to each
					// line and the two lines stay aligned.
					if (wall != null) {
						valBuff.append(",");
						valBuff.append(time.getWallSeconds());

					}
					if (cpu != null) {
						valBuff.append(",");
						valBuff.append(time.getThreadCPUSeconds());
					}
				}

				// one column for all other statistics
				else {
					if (mPrintedHeaders) {
						nameBuff.append(",");
						nameBuff.append((String) methodGetPropertyName1.invoke(
								palStat[0], null));
					}

					valBuff.append(",");

					// Any statistic type other than count or duration is assumed to return a
					// PALCountAverage; another result type throws ClassCastException, which
					// addReading logs and swallows.
					valBuff.append(((PALCountAverage) methodGetStatVal.invoke(
							pals, palStat)).getAverage());
				}
			}
		} //for

		// The flag is cleared only after the header has been built and logged, so an exception
		// thrown above leaves it set and the next reading retries the header.
		if (mPrintedHeaders) {
			lh.info(nameBuff);
			mPrintedHeaders = false;
		}

		// print data to the service logger
		lh.info(valBuff);
		if (oLog.isDebugEnabled()) {

			oLog.debug("Done printStats()");
		}

	} //printStats

	/**
	 * entry point for adding a statistics reading for a given service PAL
	 */

	public static void addReading(String servicePAL, PRThreadImpl th,
			String reqID) {
		if (oLog.isDebugEnabled()) {
			oLog.debug("addReading()");
		}
		LogHelper lh = getStatisticsLogHelper(servicePAL);
		try {
			// Nothing is built when the service logger has info disabled; any failure while
			// printing is logged to the class logger and the reading is dropped, never rethrown to
			// the caller.
			if (lh.isInfoEnabled()) {
				printStats(th, lh, servicePAL, reqID);
			}
		} catch (Exception e) {
			oLog.info(e);
			return;
		}
		if (oLog.isDebugEnabled()) {
			oLog.debug("Done addReading()");
		}

	} //addReading

    // Loads the named class; a missing class becomes a NoClassDefFoundError.
    static Class classForName(String className)
    {
        try {
            return(Class.forName(className));
        }
        catch (ClassNotFoundException e) {
            throw(new NoClassDefFoundError(e.getMessage()));
        }
    }
}
