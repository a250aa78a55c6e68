/*
 * Forwards calls to a PageInternal. Any Page or List it returns is wrapped through
 * MetricCollector.get, so nested pages and lists reached from a wrapped page are proxied in turn.
 * Each handler that is built increments a shared counter and logs the running total.
 */
package com.lanritec.platform.clipboard.metric;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.clipboard.property.List;
import com.lanritec.platform.clipboard.property.Page;
import com.lanritec.platform.clipboard.property.internal.PageInternal;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The proxy invocation handler for {@link PageInternal}
 */
public class PageMetrics implements InvocationHandler {

  private static final String VERSION = ModuleVersion.register("$Id $");

  private static AtomicLong pageCount = new AtomicLong(0L);

  public static final LogHelper pageMetricLogger = new LogHelper(PageMetrics.class);

  PageInternal page;

  /**
   * Instantiates instance of {@link PageMetrics}
   *
   * @param page Instance of {@link PageInternal}
   */
  PageMetrics(Object page) {
    this.page = (PageInternal) page;
    // The counter is static and atomic, so it spans all instances and threads. It counts handlers
    // built, not distinct pages: wrapping the same page twice counts 2.
    long count = pageCount.incrementAndGet();

    pageMetricLogger.infoForced("Redux Pages: " + count);

  }

  @Override
  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    Object obj;
    try {
      obj = method.invoke(page, args);
    } catch (InvocationTargetException e) {
      // Rethrows the page's own exception instead of the reflection wrapper.
      throw e.getCause();
    }
    // MetricCollector.get returns the result unwrapped when debug logging is off.
    if ((obj instanceof Page) || (obj instanceof List<?>)) {
      obj = MetricCollector.get(obj);
    }
    return obj;
  }


}
