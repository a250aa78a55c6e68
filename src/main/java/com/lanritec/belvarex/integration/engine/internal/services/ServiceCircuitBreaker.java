/*
 * Keeps circuit state for service-level agreements and runs service activities through it.
 * ServiceCircuitBreakerWrapper.execute asks the breaker of the call's HTTP method whether to run,
 * calls RuleExecutionUtils.runServiceActivity, and reports a thrown RuntimeException or a run
 * slower than the response time as a breach. Any other completed run is reported as a success.
 * Each breaker guards its state, consecutive breach count and opening time with its own lock, and
 * the wrapper creates breakers lazily, one per upper-cased method, under the wrapper's lock.
 */
package com.lanritec.belvarex.integration.engine.internal.services;

import com.lanritec.belvarex.integration.engine.internal.RuleExecutionUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

/**
 * Circuit breaker of a service whose rule enables the service level agreement
 * (pyEnableServiceSLA): the service activity runs through it, and a run that fails or takes longer
 * than the agreed response time counts as a breach. After the allowed number of consecutive
 * breaches the circuit opens and requests are refused at once until the open interval has passed;
 * the next request then runs as a trial, which closes the circuit again on success.
 * <p>
 * The settings are read from the service rule, per HTTP method page of pyRESTMethods for REST
 * services: pyServiceSLAResponseTime (milliseconds, 0 or empty: no time limit),
 * pyServiceSLAFailureThreshold (consecutive breaches that open the circuit, at least 1) and
 * pyServiceSLAOpenInterval (milliseconds the circuit stays open).
 */
public class ServiceCircuitBreaker
{
  private static final LogHelper oLog = new LogHelper(ServiceCircuitBreaker.class);

  static final int STATE_CLOSED = 0;
  static final int STATE_OPEN = 1;
  static final int STATE_HALF_OPEN = 2;

  private final String mServiceKey;
  /**
   * 0 means no time limit; see execute.
   */
  private final long mResponseTime;
  private final int mFailureThreshold;
  private final long mOpenInterval;

  /**
   * Counts breaches since the last success; opening the circuit does not reset it, so the log
   * reports the running total.
   */
  private int mState = STATE_CLOSED;
  private int mFailures = 0;
  private long mOpenedAt = 0L;

  ServiceCircuitBreaker(String aServiceKey, ClipboardPage aSettingsPage)
  {
    mServiceKey = aServiceKey;
    mResponseTime = readLong(aSettingsPage, "pyServiceSLAResponseTime");
    // Threshold values below 1, including a missing or empty setting, become 1, so one breach then
    // opens the circuit.
    mFailureThreshold = (int)Math.max(1L, readLong(aSettingsPage, "pyServiceSLAFailureThreshold"));
    mOpenInterval = readLong(aSettingsPage, "pyServiceSLAOpenInterval");
  }

  private static long readLong(ClipboardPage aPage, String aName)
  {
    // A missing page or property reads as 0; text that is not a whole number makes Long.parseLong
    // throw NumberFormatException out of the constructor.
    if (aPage == null || !aPage.containsKey(aName)) {
      return 0L;
    }
    String value = aPage.getString(aName).trim();
    return value.length() == 0 ? 0L : Long.parseLong(value);
  }

  /** Whether a request may run now; an open circuit whose interval has passed lets one trial through. */
  synchronized boolean allowRequest(long aNow)
  {
    if (mState == STATE_OPEN) {
      // Opened at 1000 with an interval of 5000, a request at 5999 is refused, and one at 6000
      // moves the circuit to half-open and runs.
      if (aNow - mOpenedAt < mOpenInterval) {
        return false;
      }
      // Half-open admits requests until a success closes the circuit or a breach reopens it.
      mState = STATE_HALF_OPEN;
    }
    return true;
  }

  synchronized void recordSuccess()
  {
    mFailures = 0;
    mState = STATE_CLOSED;
  }

  synchronized void recordBreach(long aNow)
  {
    mFailures++;
    // From half-open a single breach reopens the circuit; while closed, it takes mFailureThreshold
    // breaches in a row, so threshold 3 opens on the third consecutive breach. Each opening
    // restarts the interval.
    if (mState == STATE_HALF_OPEN || mFailures >= mFailureThreshold) {
      mState = STATE_OPEN;
      mOpenedAt = aNow;
      oLog.warn("Service " + mServiceKey + " breached its service level " + mFailures + " time(s); circuit open for " + mOpenInterval + " ms");
    }
  }

  synchronized int getState()
  {
    return mState;
  }

  long getResponseTime()
  {
    return mResponseTime;
  }

  /**
   * The breakers of one service rule version: one per HTTP method for REST services (the SLA
   * settings stand on each method page), one for the rule otherwise. It runs the service activity
   * that the rule names for the method.
   */
  public static class ServiceCircuitBreakerWrapper
  {
    private final String mServiceKey;
    private final String mLastUpdatedTime;
    private final ClipboardPage mServicePage;
    /**
     * Keyed by upper-cased HTTP method, with the empty key for calls without a method; only
     * touched inside the synchronized getBreaker.
     */
    private final java.util.Map<String, ServiceCircuitBreaker> mBreakers = new java.util.HashMap<String, ServiceCircuitBreaker>();

    ServiceCircuitBreakerWrapper(String aServiceKey, String aLastUpdatedTime, ClipboardPage aServicePage)
    {
      mServiceKey = aServiceKey;
      mLastUpdatedTime = aLastUpdatedTime;
      mServicePage = aServicePage;
    }

    String getLastUpdatedTime()
    {
      return mLastUpdatedTime;
    }

    private ClipboardPage getMethodPage(String aHttpMethod)
    {
      if (aHttpMethod == null || aHttpMethod.length() == 0) {
        return null;
      }
      ClipboardProperty methods = mServicePage.getProperty("pyRESTMethods");
      // Method pages are looked up by upper-cased name, so get finds the GET page; null when the
      // rule has no pyRESTMethods or no page for that method.
      return methods == null ? null : methods.getPageValue(aHttpMethod.toUpperCase());
    }

    synchronized ServiceCircuitBreaker getBreaker(String aHttpMethod)
    {
      String key = aHttpMethod == null ? "" : aHttpMethod.toUpperCase();
      ServiceCircuitBreaker breaker = mBreakers.get(key);
      if (breaker == null) {
        ClipboardPage methodPage = getMethodPage(aHttpMethod);
        // Settings come from the method page when there is one, else from the service page; the
        // log key gets the method appended, such as the service key followed by GET.
        breaker = new ServiceCircuitBreaker(mServiceKey + (key.length() > 0 ? " " + key : ""), methodPage != null ? methodPage : mServicePage);
        mBreakers.put(key, breaker);
      }
      return breaker;
    }

    /**
     * Runs the service activity of the method through the method's breaker; refuses with a
     * PRException while the circuit is open.
     */
    public void execute(IPRThread aThread, ClipboardPage aPrimaryPage, ParameterPage aParamPage, String aHttpMethod)
    {
      ServiceCircuitBreaker breaker = getBreaker(aHttpMethod);
      // The same start time serves both the open check and the response-time measure.
      long start = System.currentTimeMillis();
      if (!breaker.allowRequest(start)) {
        throw new PRRuntimeException("Service " + mServiceKey + " is not available: its circuit breaker is open after repeated service level breaches");
      }
      ClipboardPage methodPage = getMethodPage(aHttpMethod);
      // With a method page, the activity comes from the service page's per-method property, so
      // post reads pyPOSTServiceActivity; otherwise pyServiceActivity is used.
      String activity = methodPage != null ? mServicePage.getString("py" + aHttpMethod.toUpperCase() + "ServiceActivity") : mServicePage.getString("pyServiceActivity");
      String primaryPageClass = mServicePage.getString("pyPrimaryPageClass");
      try {
        RuleExecutionUtils.runServiceActivity(aThread, primaryPageClass, activity, aPrimaryPage, aParamPage);
      }
      catch (RuntimeException e) {
        // A failed run counts as a breach and the same exception is rethrown.
        breaker.recordBreach(System.currentTimeMillis());
        throw e;
      }
      long end = System.currentTimeMillis();
      // A run that returns but takes longer than the limit, for example 1200 ms against 1000, is a
      // breach; with a limit of 0 every completed run is a success.
      if (breaker.getResponseTime() > 0 && end - start > breaker.getResponseTime()) {
        breaker.recordBreach(end);
      }
      else {
        breaker.recordSuccess();
      }
    }
  }
}
