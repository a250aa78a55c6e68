package com.lanritec.belvarex.integration.engine.internal.services;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.timers.CpuTimer;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.PALCount;
import com.lanritec.belvarex.monitor.external.pal.PALCountAverage;
import com.lanritec.belvarex.monitor.external.pal.PALDuration;
import com.lanritec.belvarex.monitor.external.pal.PALDurationStatistic;
import com.lanritec.belvarex.monitor.external.pal.PALElapsedDuration;
import com.lanritec.belvarex.monitor.external.pal.PALStatType;
import com.lanritec.belvarex.monitor.external.pal.PALStatistic;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticFinder;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;

/**
 * A helper class that logs PAL statistics of services as comma separated
 * lines, one log helper per service
 *
 */
public class StatisticsLogHelper {
	private static final String VERSION = ModuleVersion
			.register("$Id: StatisticsLogHelper.java 164512 2015-11-20 09:01:46Z jsmith $");

	private static final LogHelper oLog = new LogHelper(
			StatisticsLogHelper.class);

	// A map of all the log helpers in this class
	private static HashMap mLogHelpers = new HashMap();

	// True until the statistics header line has been written
	private static boolean mPrintedHeaders = true;

	/*
	 * Gets the statistics log helper for a service
	 * 
	 * @param servicePAL
	 *            : the service package
	 * @return : LogHelper object
	 */
	private static synchronized LogHelper getStatisticsLogHelper(
			String servicePAL) {
		if (oLog.isDebugEnabled()) {
			oLog
					.debug("getStatisticsLogHelper()");
		}

		// Synchronized so two threads asking for the same service cannot both create and store a
		// helper; one LogHelper per service name is kept for the life of the class and never
		// removed.
		LogHelper ServicePALObj = (LogHelper) mLogHelpers.get(servicePAL);

		if (ServicePALObj != null) {
			if (oLog.isDebugEnabled()) {
				oLog.debug("Found one for " + servicePAL);
			}
			// exists so return this one
			return ServicePALObj;
		}

		if (oLog.isDebugEnabled()) {
			oLog.debug("Creating a new log Helper for " + servicePAL);
		}
		// else create one, add it to the collection and return
		LogHelper hp = new LogHelper(servicePAL);
		mLogHelpers.put(servicePAL, hp);
		return hp;
	}

	/*
	 * Logs one line of PAL statistic values, preceded by a header line the
	 * first time.
	 * 
	 * @param th : the IPRThread
	 * @param lh : the log helper object
	 * @param servicePAL : The service Pal
	 * @param reqID : The requestor Identifier
	 * 
	 * @exception NoSuchMethodException : Method not Found
	 * @exception InvocationTargetException : Invoked method threw an exception
	 */

	private static void printStats(IPRThread th, LogHelper lh,
			String servicePAL, String reqID) throws NoSuchMethodException,
			ClassNotFoundException, IllegalAccessException,
			InvocationTargetException, IllegalArgumentException,
			InstantiationException {
		if (oLog.isDebugEnabled()) {
			oLog.debug("printStats()");
		}

		IPAL pals = (IPAL) th.getPAL();
		StringBuilder nameBuff = new StringBuilder();
		StringBuilder valBuff = new StringBuilder();
		Class stats = pals.getClass();
		Class[] parameterTypes = new Class[1];
		parameterTypes[0] = PALStatistic.class;
		// getStatVal is looked up on the runtime class of the PAL object and then invoked with
		// each statistic found below.
		Method methodGetStatVal = stats.getMethod("getStatVal", parameterTypes);

		Class types = PALStatistic.class;
		Method methodGetType = types.getMethod("getType", (Class[]) null);
		Method methodGetPropertyName1 = types.getMethod("getPropertyName",
				(Class[]) null);

		types = PALDurationStatistic.class;
		Method methodGetCPUPropertyName = types.getMethod("getCPUPropertyName",
				(Class[]) null);
		Method methodGetWallTimePropertyName = types.getMethod(
				"getWallTimePropertyName", (Class[]) null);

		// Every public method of PALStatisticFinder whose return type is a PALStatistic is treated
		// as a no-argument getter; a getter taking parameters would make invoke throw.
		Method[] methods = PALStatisticFinder.class.getMethods();
		Object[] palStat = new Object[1];
		PALStatType type = null;

		// Despite the name, true means the header has not been written yet. It is static, so one
		// header is written in total, to whichever service's log first gets a reading, not one per
		// service.
		if (mPrintedHeaders) { // IF WE HAVE NOT PRINTED STATISTIC HEADERS PRINT
			// THEM HERE
			if (oLog.isDebugEnabled()) {
				oLog.debug("Printing statitics headers");
			}
			nameBuff.append(",Time stamp,");
			nameBuff.append("Service,");
			nameBuff.append("Requestor ID");
		}

		// Print values
		valBuff.append(",");
		// The timestamp is prefixed with *
		valBuff.append("*" + new Date().getTime());
		valBuff.append(",");
		valBuff.append(servicePAL);
		valBuff.append(",");
		valBuff.append(reqID);
		for (int i = 0; i < methods.length; i++) {
			if (PALStatistic.class
					.isAssignableFrom(methods[i].getReturnType())) {
				palStat[0] = methods[i].invoke(PREngineProvider.getMon()
						.getPALStatFinder(), (Object[]) null);

				if (PALStatistic.class.isInstance(palStat[0])
						|| PALDurationStatistic.class.isInstance(palStat[0])) {
					type = (PALStatType) methodGetType.invoke(palStat[0],
							(Object[]) null);

					// Count, elapsed and averaged statistics each add one column; duration
					// statistics add up to two, wall seconds then CPU seconds, each only when its
					// property name is not null, so header and value columns stay aligned.
					if (type.equals(PALStatType.oCount)) {
						String pName = (String) methodGetPropertyName1.invoke(
								palStat[0], (Object[]) null);

						if (mPrintedHeaders) {
							nameBuff.append(",");
							nameBuff.append(pName);
						}

						valBuff.append(",");
						valBuff
								.append(((PALCount) methodGetStatVal.invoke(
										pals, palStat)).getCount());
					} else if (type.equals(PALStatType.oDuration)) {
						CpuTimer time = ((PALDuration) methodGetStatVal
								.invoke(pals, palStat)).getTimes();

						String wall = (String) methodGetWallTimePropertyName
								.invoke(palStat[0], (Object[]) null);
						String cpu = (String) methodGetCPUPropertyName.invoke(
								palStat[0], (Object[]) null);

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
						if (wall != null) {
							valBuff.append(",");
							valBuff.append(time.getWallSeconds());
						}
						if (cpu != null) {
							valBuff.append(",");
							valBuff.append(time.getThreadCPUSeconds());
						}

					} else if (type.equals(PALStatType.oElapsedDuration)) {
						String pName = (String) methodGetPropertyName1.invoke(
								palStat[0], (Object[]) null);

						if (mPrintedHeaders) {
							nameBuff.append(",");
							nameBuff.append(pName);
						}

						valBuff.append(",");
						valBuff
								.append(((PALElapsedDuration) methodGetStatVal
										.invoke(pals, palStat)).getSeconds());
					} else {
						// assume averaged value
						if (mPrintedHeaders) {
							nameBuff.append(",");
							nameBuff
									.append((String) methodGetPropertyName1
											.invoke(palStat[0], (Object[]) null));
						}
						valBuff.append(",");
						valBuff.append(((PALCountAverage) methodGetStatVal
								.invoke(pals, palStat)).getAverage());
					}
				}
			}
		}

		// The header is written and the flag cleared only after the whole row is built, so a
		// reflection failure leaves it to be printed on the next reading. The flag is read and
		// written without synchronization.
		if (mPrintedHeaders) {
			lh.info(nameBuff);
			mPrintedHeaders = false;
		}

		lh.info(valBuff);

		if (oLog.isDebugEnabled()) {
			oLog.debug("Done printStats()");
		}
	}

	/* Logs the current statistics for a service if info logging is enabled */
	public static void addReading(String servicePAL, IPRThread th, String reqID) {
		if (oLog.isDebugEnabled()) {
			oLog.debug("addReading()");
		}

		LogHelper lh = getStatisticsLogHelper(servicePAL);

		try {
			// Statistics are gathered only when info logging is on for that service's helper; any
			// failure is logged at info level and the reading is dropped.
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
	}
}
