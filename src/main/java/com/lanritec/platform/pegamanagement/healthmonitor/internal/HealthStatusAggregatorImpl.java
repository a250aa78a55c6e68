/*
 * Keeps the latest result of each health check in a concurrent map and turns them into an overall
 * health verdict for this node. recordStatus stamps each response with the current time and stores
 * it under its lowercased check type. getHealthStatus copies each entry, marks copies older than
 * the configured expiry interval as failed, and builds a JSON report with node details and a
 * HEALTHY, UNHEALTHY or UNKNOWN state. isHealthy gives a quick boolean from the same entries, and
 * getCurrentTime is the one clock that both recording and expiry checks read.
 */
package com.lanritec.platform.pegamanagement.healthmonitor.internal;

import com.google.inject.Inject;
import com.lanritec.belvarex.management.healthmonitor.HealthCheckResponse;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.pegamanagement.healthmonitor.HealthMonitorConfig;
import com.lanritec.platform.pegamanagement.healthmonitor.HealthStatus;
import com.lanritec.platform.pegamanagement.healthmonitor.HealthStatusAggregator;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class HealthStatusAggregatorImpl implements HealthStatusAggregator
{

  private static final String VERSION = ModuleVersion.register("$Id: HealthStatusService.java$");
  private static final LogHelper oLog = new LogHelper(HealthStatusAggregatorImpl.class);

  /**
   * Emits milliseconds followed by a literal Z, so it must be given a time already converted to
   * GMT, as formatDateTime does.
   */
  static DateTimeFormatter DATETIME_FORMATTER =
      new DateTimeFormatterBuilder().appendPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
          .toFormatter();

  HealthMonitorConfig mMonitorConfig;
  /**
   * Holds one entry per lowercased test type, so a newer response for a check replaces the older
   * one; the concurrent map lets recording and reporting run on different threads without extra
   * locking.
   */
  private Map<String, HealthCheckStatusInternal> mResponseMap;

  /**
   * @param aMonitorConfig Config object
   */
  @Inject
  public HealthStatusAggregatorImpl(HealthMonitorConfig aMonitorConfig)
  {
    mMonitorConfig = aMonitorConfig;
    mResponseMap = new ConcurrentHashMap<>();

  }

  @Override
  public void recordStatus(HealthCheckResponse aHealthCheckResponse, boolean doesExpire)
  {
    if (aHealthCheckResponse != null)
    {

      HealthCheckStatusInternal status = new HealthCheckStatusInternal(aHealthCheckResponse,
          doesExpire);

      // Names that differ only in case share one entry, and the previous result for that check is
      // replaced.
      mResponseMap.put(aHealthCheckResponse.getTestType().toLowerCase(), status);
      if (!aHealthCheckResponse.isSuccess())
      {
        oLog.error("Health check '%s' reported a failure. Response: '%s'",
            aHealthCheckResponse.getTestType().toLowerCase(), status.toJSONObject());
      }
      if (oLog.isDebugEnabled())
      {
        oLog.debug("Health check response status is being recorded. CheckName: '%s', Response: '%s'",
            aHealthCheckResponse.getTestType().toLowerCase(), status.toJSONObject());
      }
    }

  }

  @Override
  public void recordStatus(HealthCheckResponse aHealthCheckResponse)
  {
    if (aHealthCheckResponse != null)
    {
      // Responses recorded through this overload always expire if they are not refreshed within
      // the configured interval.
      recordStatus(aHealthCheckResponse, true);
    }
  }

  @Override
  public boolean isHealthy()
  {
    boolean isHealthy = true;
    for (Map.Entry<String, HealthCheckStatusInternal> responseEntry : mResponseMap.entrySet())
    {

      HealthCheckStatusInternal statusInternal = responseEntry.getValue();
      // The first entry that reported FAILURE or is older than the expiry interval ends the loop
      // with false; an empty map yields true.
      if (HealthCheckResponse.Status.FAILURE.equals(statusInternal.mStatus) ||
          isDateTimeOlderthanInterval(statusInternal.mTimeStamp))
      {
        return false;
      }
    }

    return isHealthy;
  }

  @Override
  public void removeMonitorResponse(String aTestName)
  {
    // Keys are stored lowercased, so the name must be lowercase to match; an unknown name leaves
    // the map unchanged.
    mResponseMap.remove(aTestName);
  }

  @Override
  public HealthStatus getHealthStatus()
  {
    HealthStatus.State state = HealthStatus.State.HEALTHY;
    JSONArray jsonArray = new JSONArray();
    // With no checks recorded the state is UNKNOWN and the health array stays empty.
    if (mResponseMap.isEmpty())
    {
      state = HealthStatus.State.UNKNOWN;
    }
    else
    {

      for (Map.Entry<String, HealthCheckStatusInternal> responseEntry : mResponseMap.entrySet())
      {

        // Works on a copy, so an expired entry is reported as failed without changing the stored
        // entry, and a fresh response for that check can still clear it.
        HealthCheckStatusInternal statusInternal = responseEntry.getValue().transformWithExpiryCheck();
        if (HealthCheckResponse.Status.FAILURE.equals(statusInternal.mStatus))
        {
          // One failed or expired check makes the whole node UNHEALTHY, and nothing later in the
          // loop sets the state back to HEALTHY.
          state = HealthStatus.State.UNHEALTHY;
        }


        jsonArray.add(statusInternal.toJSONObject());
      }

    }

    HealthStatus health =  new HealthStatus(state, getResponseJSON(jsonArray, state));

    if(HealthStatus.State.UNHEALTHY.equals(state))
    {
      oLog.error("Health check is reporting 'unhealthy'. Health checks status is : %s", health.getStatusJSON());
    }
    else if(oLog.isDebugEnabled())
    {
      oLog.debug("Health check is reporting '%s'. Health checks status is : %s", health.getState(), health.getStatusJSON());
    }

    return health;
  }

  private String getResponseJSON(JSONArray aJsonArray, HealthStatus.State aState)
  {
    // The report holds node_id, node_type, the state name in lower case, and the health array of
    // per-check objects.
    JSONObject outerJSON = new JSONObject();
    outerJSON.put("node_id", mMonitorConfig.getNodeId());
    outerJSON.put("node_type", mMonitorConfig.getNodeTypesEnabledOnCurrentNode());
    outerJSON.put("state", aState.toString().toLowerCase());
    outerJSON.put("health", aJsonArray);
    return outerJSON.toJSONString();

  }

  /**
   * Entity representing the health check response.
   *
   */
  class HealthCheckStatusInternal
  {
    private String mTestName;
    private String mCorrectiveAction;
    private String mMessage;
    private LocalDateTime mTimeStamp;
    private HealthCheckResponse.Status mStatus;
    private boolean mDoesExpire;

    /**
     * @param aStatus The health check response.
     * @param aDoesExpire  Whether this status expires or not.
     */
    @SuppressWarnings("unchecked")
    HealthCheckStatusInternal(HealthCheckResponse aStatus, boolean aDoesExpire)
    {
      mStatus = aStatus.getStatus();
      mTestName = aStatus.getTestType();
      mCorrectiveAction = aStatus.getCorrectiveAction();
      mMessage = aStatus.getMessage();
      // Expiry is measured from the moment of recording, taken from getCurrentTime.
      mTimeStamp = getCurrentTime();
      mDoesExpire = aDoesExpire;
    }


    /**
     * Used by transformWithExpiryCheck so that the entry kept in the map is never modified.
     */
    HealthCheckStatusInternal(HealthCheckStatusInternal aStatus)
    {
      mStatus = aStatus.mStatus;
      mTestName = aStatus.mTestName;
      mCorrectiveAction = aStatus.mCorrectiveAction;
      mMessage = aStatus.mMessage;
      mTimeStamp = aStatus.mTimeStamp;
      mDoesExpire = aStatus.mDoesExpire;
    }



    @SuppressWarnings("unchecked")
    JSONObject toJSONObject()
    {
      JSONObject jSONObject = new JSONObject();
      jSONObject.put("test_name", mTestName);
      jSONObject.put("status", mStatus.toString().toLowerCase());

      // Message and corrective action are left out of the JSON when null or empty.
      if (!StringUtils.isEmpty(mMessage))
      {
        jSONObject.put("message", mMessage);
      }

      if (!StringUtils.isEmpty(mCorrectiveAction))
      {
        jSONObject.put("corrective_action", mCorrectiveAction);
      }

      if (mTimeStamp != null)
      {
        jSONObject.put("last_reported_time", formatDateTime(mTimeStamp));
      }

      return jSONObject;
    }

    private String formatDateTime(LocalDateTime aTimeStamp)
    {
      // The timestamp is local wall-clock time with no zone. It is read in the JVM zone and
      // converted to GMT before formatting.
      return aTimeStamp.atZone(ZoneId.systemDefault()).withZoneSameInstant(ZoneId.of("GMT"))
          .format(DATETIME_FORMATTER);
    }

    /**
     * Transforms the object into a Failure if the interval between the recorded time stamp and now
     * is more than the threshold value.
     *
     * @return Entity object with state transformed to Failure if the expiry interval period is
     *         exceeded.
     */
    HealthCheckStatusInternal transformWithExpiryCheck()
    {
      // Example: with an interval of 60 seconds, an expiring entry recorded 65 seconds ago falls
      // before the cutoff of now minus 60, so the copy becomes FAILURE with the message Status is
      // not updated for 60 seconds and the corrective action restart; entries that do not expire
      // keep their status.
      HealthCheckStatusInternal transformedObject = new HealthCheckStatusInternal(this);

      if (transformedObject.mDoesExpire && isDateTimeOlderthanInterval(transformedObject.mTimeStamp))
      {
        transformedObject.mStatus = HealthCheckResponse.Status.FAILURE;
        transformedObject.mMessage =
            "Status is not updated for " + mMonitorConfig.getHealthStatusExpiryInterval() + " " + "seconds";
        transformedObject.mCorrectiveAction = "restart";
      }

      return transformedObject;
    }
  }

  boolean isDateTimeOlderthanInterval(LocalDateTime dateTime)
  {
    int delay = mMonitorConfig.getHealthStatusExpiryInterval();
    // The comparison is strict, so an entry exactly delay seconds old has not yet expired.
    return dateTime.isBefore(getCurrentTime().minusSeconds(delay));
  }

  /**
   * Recording and expiry checks both read the time here, so overriding this method moves every
   * timestamp and cutoff together.
   */
  public LocalDateTime getCurrentTime()
  {
    return LocalDateTime.now();
  }
}
