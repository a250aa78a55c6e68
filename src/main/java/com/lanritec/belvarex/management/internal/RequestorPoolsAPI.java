/*
 * Builds XML status reports on the requestor pools and the async services executor, and runs clear
 * and reset actions that each end by rendering that same report. Every public method takes a
 * buffer from StringBufferFactory, has _Status fill it, and swaps it back for the returned string.
 * _Status reads one row map per pool from the session's requestor pool manager and writes it as a
 * POOL element inside PoolList. It then adds an AsyncExecutorStatus element holding the executor's
 * longest queue wait and maximum load. A static NumberFormat is built on the first render and
 * reused by every later one.
 */
package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.async.IAsyncServicesExecutor;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.management.ManagementAPIHelper;
import com.lanritec.belvarex.pub.PRException;

import java.text.NumberFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Private API to manage requestors and requestor pools 
 *  
 */
public class RequestorPoolsAPI extends ManagementAPIHelper
    {

    private static final String VERSION = ModuleVersion.register("$Id: RequestorPoolsAPI.java 84120 2014-03-14 07:55:45Z SamTaylor $");
  private static final LogHelper oLog = new LogHelper(RequestorPoolsAPI.class);

    /*
     * tags
     */
    private static final String REQUESTOR_POOL_STATUS = "RequestorPoolStatus";
    private static final String CLEAR_REQUESTOR_POOL = "ClearRequestorPool";
    private static final String POOL_LIST = "PoolList";
    private static final String POOL = "POOL";
    private static final String ASYNC_EXECUTOR_STATUS = "AsyncExecutorStatus";


    /*
     * attribute names
     */
    private static final String MAX_QUEUE_WAIT_TIME = "MaxQueueWaitTime";
    private static final String MAX_QUEUE_LOAD = "MaxQueueLoad";
    private static final String SERVICE_PACKAGE = "ServicePackage";
    private static final String ACCESS_GROUP = "AccessGroup";
    private static final String LAST_ACCESS = "LastAccess";
    private static final String IDLE = "Idle";
    private static final String ACTIVE = "Active";
    private static final String MOST_IDLE = "MostIdle";
    private static final String MOST_ACTIVE = "MostActive";
    private static final String MAX_IDLE = "MaxIdle";
    private static final String MAX_ACTIVE = "MaxActive";
    private static final String MAX_WAIT = "MaxWait";
    private static final String LONGEST_WAIT = "LongestWait";
    private static final String TIMEOUTS = "Timeouts";
    private static final String APPLICATION = "Application";

    // cached format info
    private static NumberFormat oMaxWaitFormat = null;

    /**
     * Return the requestor pool information for all the pools
     * @return Status xml
     */
    public static String Status()
        {
        StringBuffer sb = StringBufferFactory.acquire(32 * 1024);
        _Status(sb);
        return StringBufferFactory.exchangeForString(sb);
        }

    /**
     * Render the status of all pools and of the async executor into the buffer
     * @param aSb buffer receiving the status xml
     */
    private static void _Status(StringBuffer aSb)
        {
        // initialize opens the RequestorPoolStatus root, and finish at the end closes it with the
        // same tag. PoolList and AsyncExecutorStatus must stay between the two calls.
        initialize(aSb, REQUESTOR_POOL_STATUS);
        
        appendElementStart(aSb, POOL_LIST);

        String vsPackage;
        String vsLastAccess;
        String vsIdle;
        String vsActive;
        String vsMostIdle;
        String vsMostActive;
        String vsMaxIdle;
        String vsMaxActive;
        String vsMaxWait;
        String vsLongestWait;
        String vsTimeouts;
        String vsAccessGroup;
        String vsApplication;
        
        // Builds the shared wait-time format once. It uses the default locale and exactly two
        // fraction digits, with at least one integer digit. So 0.5 renders as "0.50" and 3.14159
        // as "3.14", and in a US locale 1234.5 renders as "1,234.50".
        if (oMaxWaitFormat == null)
            {
            oMaxWaitFormat = NumberFormat.getNumberInstance();
            oMaxWaitFormat.setMinimumIntegerDigits(1);
            oMaxWaitFormat.setMinimumFractionDigits(2);
            oMaxWaitFormat.setMaximumFractionDigits(2);
            }

        // render the overall pool information
        List vData = PREngineProvider.getSession().static_RequestorPoolManager().getCurrentState();
        // Each row is a Map keyed by INFO_ names whose values are cast to String, so a value of
        // any other type throws ClassCastException. An empty list still yields an empty PoolList
        // element.
        Iterator vIter = vData.iterator();
        while (vIter.hasNext())
            {
            Map vRow = (Map)vIter.next();
            vsPackage = (String) vRow.get("INFO_PACKAGE_KEY");
            vsAccessGroup = (String) vRow.get("INFO_ACCESS_GROUP");
            vsLastAccess = (String) vRow.get("INFO_LAST_ACCESS");
            vsIdle = (String) vRow.get("INFO_IDLE_COUNT");
            vsActive = (String) vRow.get("INFO_ACTIVE_COUNT");
            vsMostIdle = (String) vRow.get("INFO_MOST_IDLE");
            vsMostActive = (String) vRow.get("INFO_MOST_ACTIVE");
            vsMaxIdle = (String) vRow.get("INFO_MAX_IDLE");
            vsMaxActive = (String) vRow.get("INFO_MAX_ACTIVE");
            vsMaxWait = (String) vRow.get("INFO_MAX_WAIT");
            vsLongestWait = (String) vRow.get("INFO_LONGEST_WAIT");
            vsTimeouts = (String) vRow.get("INFO_TIMEOUTS");
            vsApplication = (String) vRow.get("INFO_APPLICATION");
            appendElementWithAtts(aSb, POOL);
            // The package key is shortened here, as described at getQualifiedPackageName, before
            // it becomes the ServicePackage attribute.
            appendAttribute(aSb, SERVICE_PACKAGE, getQualifiedPackageName(vsPackage));
            appendAttribute(aSb, ACCESS_GROUP, vsAccessGroup);
            // The raw last-access string is parsed by the engine's date utilities and then
            // re-rendered by formatDate, so the attribute does not hold the stored text as it is.
            appendAttribute(aSb, LAST_ACCESS, formatDate(PREngineProvider.getExec().getDateTimeUtils().parseDateTimeString(vsLastAccess)));
            appendAttribute(aSb, IDLE, vsIdle);
            appendAttribute(aSb, ACTIVE, vsActive);
            appendAttribute(aSb, MOST_IDLE, vsMostIdle);
            appendAttribute(aSb, MOST_ACTIVE, vsMostActive);
            appendAttribute(aSb, MAX_IDLE, vsMaxIdle);
            appendAttribute(aSb, MAX_ACTIVE, vsMaxActive);
            appendAttribute(aSb, MAX_WAIT, vsMaxWait);
            appendAttribute(aSb, LONGEST_WAIT, vsLongestWait);
            appendAttribute(aSb, TIMEOUTS, vsTimeouts);
            appendAttribute(aSb, APPLICATION, vsApplication);
            appendElementWithAttsEnd(aSb);
            }
        appendElementEnd(aSb, POOL_LIST);

        IAsyncServicesExecutor asyncExecutor = PREngineProvider.getExec().getAsyncServiceExecutor();
        appendElementWithAtts(aSb, ASYNC_EXECUTOR_STATUS);
        // Only the wait time goes through the two-decimal format. The max load value is appended
        // as the executor returns it.
        appendAttribute(aSb, MAX_QUEUE_WAIT_TIME, oMaxWaitFormat.format(asyncExecutor.getLongestQueueWaitTime()));
        appendAttribute(aSb, MAX_QUEUE_LOAD, asyncExecutor.getMaxLoadOnPool());
        appendElementWithAttsEnd(aSb);
        
        finish(aSb, REQUESTOR_POOL_STATUS);
        }

    // outside a multi-tenant environment, drop the part of the package key from the first ':' on
    private static String getQualifiedPackageName(String aPackageName)
    {
      
      // Example: with no multi-tenant environment, "MyApp:TenantA" becomes "MyApp". In a
      // multi-tenant environment, or when there is no colon, the key is returned as it is.
      // aPackageName must be non-null, because contains is called on it.
      if(!PREngineProvider.getData().isMultiTenantEnvironment() && aPackageName.contains(":"))
      {
        return aPackageName.substring(0,aPackageName.indexOf(":"));
      }
      return aPackageName;
      
    }

    /**
     * Clear the requestor pools for the given package
     * @param aPackageName - application group for which reqestor pool is to be cleared.
     * @return XML status
     */
    public static String Clear(String aPackageName)
        {
        StringBuffer sb = StringBufferFactory.acquire(32 * 1024);
        try
            {
            // A null or empty name skips the clear but still returns the current status, so
            // callers always get a report.
            if (aPackageName != null && aPackageName.length() > 0)
                {
                // The pools are cleared before _Status runs, so the report reflects the state
                // after the clear.
                PREngineProvider.getSession().static_RequestorPoolManager().clearAllRequestorPools (aPackageName);
                }
            _Status(sb);
            }

        catch (PRException e)
            {
            String msg = "Exception occurred when clearing requestor pool for " + aPackageName + ", " + e.getMessage();
            // When clearAllRequestorPools throws PRException, the status render is skipped.
            // processException then writes an error under the ClearRequestorPool tag into the same
            // buffer, and that buffer is what gets returned.
            processException(sb, msg, CLEAR_REQUESTOR_POOL);
            }

        return StringBufferFactory.exchangeForString(sb);
        }

    /**
     * Reset the max load statistics in the corresponding component
     * @return XML status
     */
    public String resetAsyncMaxQueueLoad()
        {
            StringBuffer sb = StringBufferFactory.acquire(32 * 1024);
            // The reset comes before the render, so the returned report already shows the reset
            // max-load value.
            PREngineProvider.getExec().getAsyncServiceExecutor().resetMaxLoadOnPool();
            _Status(sb);
            return StringBufferFactory.exchangeForString(sb);
        }

    /**
     * Reset the longest wait statistic in the corresponding component
     * @return XML status
     */
    public String resetLongestQueueWaitTime()
        {
        StringBuffer sb = StringBufferFactory.acquire(32 * 1024);
        // As with the max-load reset, the longest-wait statistic is cleared first, so the
        // MaxQueueWaitTime attribute in the returned report reflects the reset.
        PREngineProvider.getExec().getAsyncServiceExecutor().resetLongestQueueWaitTime();
        _Status(sb);
        return StringBufferFactory.exchangeForString(sb);
        }
    }
