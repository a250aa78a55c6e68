package com.lanritec.platform.clipboard.metric;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Dynamic proxy for page adapter to record the number of pages which implement {@link ClipboardPageAPI} and wrap the
 * pages and ClipboardProperty instances returned from these type of pages.
 */
public class AdapterMetrics implements InvocationHandler {

  private static final String VERSION = ModuleVersion.register("$Id $");

  /**
   * Shared by every instance, so the count is the number of adapters wrapped since class load, not
   * the number alive.
   */
  private static AtomicLong adapterCount = new AtomicLong(0L);

  public static final LogHelper adapterPageLogger = new LogHelper(AdapterMetrics.class);

  Object legacyPageAdapter;

  /**
   * Creates new instance of {@link AdapterMetrics}
   *
   * @param legacyPageAdapter ClipboardAdapter instance.
   */
  public AdapterMetrics(Object legacyPageAdapter) {
    this.legacyPageAdapter = legacyPageAdapter;
    // Only adapters that are pages are counted; property adapters are wrapped without incrementing
    // the count.
    if (legacyPageAdapter instanceof ClipboardPageAPI) {
      long count = adapterCount.incrementAndGet();
      adapterPageLogger.infoForced("LegacyPageAdapter: " + count);
    }
  }

  @Override
  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    // Exceptions thrown by the adapter are unwrapped from InvocationTargetException, so the
    // caller sees the original exception.
    Object obj;
    try {
      obj = method.invoke(legacyPageAdapter, args);
    } catch (InvocationTargetException e) {
      throw e.getCause();
    }
    // Returned pages and properties are wrapped again so calls made through them are also
    // measured.
    if ((obj instanceof ClipboardPageAPI) || (obj instanceof ClipboardProperty)) {
      obj = MetricCollector.get(obj);
    }
    return obj;
  }
}
