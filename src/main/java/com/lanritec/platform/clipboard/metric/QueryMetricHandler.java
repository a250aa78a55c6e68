/*
 * Proxies a query object to count its calls and logs the tallies on every call. Two static maps,
 * shared by all handlers, hold the counters. One is keyed by query class name and by per-method
 * label. The other is keyed by page class plus the Atomic or Complex suffix. The constructor fixes
 * the suffix and the label format once. invoke then records the call, logs both maps and forwards
 * the call to the query.
 */
package com.lanritec.platform.clipboard.metric;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.StorageStream;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiFunction;

/**
 * The proxy invocation handler for {@link Query}
 *
 *
 */
public class QueryMetricHandler<T> implements InvocationHandler {

  /** The logger for query metrics. */
  public static final LogHelper queryMetricLogger = new LogHelper(QueryMetricHandler.class);

  private static final String VERSION = ModuleVersion.register("$Id $");

  /**
   * Holds two kinds of keys: a query's simple class name, counted once per handler, and method
   * labels built by visited.
   */
  private static final Map<String, AtomicLong> queryApiInvocations = new ConcurrentHashMap<>();

  private static final Map<String, AtomicLong> pageTypes = new ConcurrentHashMap<>();

  private final T query;

  private final BiFunction<Method, Object[], String> methodNameFunc;

  /**
   * Set to "Atomic" when isAtomicQuery returns true, and to "Complex" otherwise.
   */
  private String methodSuffix;

  /**
   * Instantiates query metrics instance.
   *
   * @param query Reference to the query instance
   */
  QueryMetricHandler(T query) {
    this.query = query;

    String key = query.getClass().getSimpleName();
    // For example, wrapping two ScalarValueQuery objects leaves the "ScalarValueQuery" key at 2.
    getCounter(queryApiInvocations, key).incrementAndGet();

    try {
      // Any reflective failure is rethrown as MetricCollectorException, so no handler is built.
      methodSuffix = (boolean) query.getClass().getMethod("isAtomicQuery")
          .invoke(query) ? "Atomic" : "Complex";
    } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
      throw new MetricCollectorException("", e);
    }

    if (query instanceof ScalarValueQuery) {
      methodNameFunc = this::scalarQueryString;
    } else {
      methodNameFunc = this::queryString;
    }
  }

  private String scalarQueryString(Method method, Object[] args) {
    // Reads the third argument, so it relies on scalar query calls passing at least three
    // arguments.
    return String.format("%s#%s(%s), %s", query.getClass().getSimpleName(),
        method.getName(), args[2], methodSuffix);
  }

  private String queryString(Method method, Object[] args) {
    return String.format("%s#%s, %s", query.getClass().getSimpleName(), method.getName(),
        methodSuffix);
  }

  private void visited(Method method, Object[] args) {
    // Calls with no arguments (args is null) or with a single argument go uncounted, because the
    // page is taken from args[1].
    if (args == null || args.length < 2) {
      return;
    }
    String methodName = methodNameFunc.apply(method, args);
    getCounter(queryApiInvocations, methodName).incrementAndGet();
    getCounter(pageTypes, getPageIdentifer(args)).incrementAndGet();
  }

  private String getPageIdentifer(Object[] args) {
    // When args[1] is not a ClipboardPageAPI, the key starts with the text "null", as in "null,
    // Complex". All such calls therefore share one counter.
    String identifier = null;
    if (args[1] instanceof ClipboardPageAPI) {
      ClipboardPageAPI page = (ClipboardPageAPI) args[1];
      identifier = page.getClass().getSimpleName();
      identifier = isBlobBasedPage(page) ? identifier + "#BLOB" : identifier;
    }
    return identifier + ", " + methodSuffix;
  }

  private static boolean isBlobBasedPage(ClipboardPage page) {
    StorageStream stream = ((ClipboardPageAPI) page).getPropertyStream();
    // A page counts as blob-based only when its property stream exists and holds more than one
    // element.
    return (null != stream && stream.size() > 1);
  }

  private AtomicLong getCounter(Map<String, AtomicLong> map, String key) {
    // Double-checked lookup: the get on the concurrent map needs no lock. Only
    // insertion takes the map lock.
    AtomicLong methodCounter = map.get(key);
    if (null == methodCounter) {
      synchronized (map) {
        methodCounter = map.get(key);
        if (null == methodCounter) {
          methodCounter = new AtomicLong();
          map.put(key, methodCounter);
        }
      }
    }
    return methodCounter;
  }

  @Override
  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    visited(method, args);
    // The maps are logged after this call's counts are recorded, so the logged totals include the
    // current call.
    queryMetricLogger.infoForced("Query API metrics: " + queryApiInvocations.toString());
    queryMetricLogger.infoForced("Query page metrics: " + pageTypes.toString());
    try {
      return method.invoke(query, args);
    } catch (InvocationTargetException e) {
      // Rethrows the query's own exception instead of the reflection wrapper.
      throw e.getCause();
    }
  }
}
