package com.lanritec.platform.clipboard.metric;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.platform.clipboard.property.internal.ListInternal;
import com.lanritec.platform.clipboard.property.internal.PageInternal;
import com.lanritec.platform.clipboard.query.PageQuery;
import com.lanritec.platform.clipboard.query.PropertyQuery;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.apache.commons.lang3.ClassUtils;

/**
 * The generic utility to capture metrics.
 */
public class MetricCollector {

  /**
   * Lookup scans entries in HashMap order and takes the first key the object is assignable to, so
   * an object matching two keys may get either handler.
   */
  private static final Map<Class<?>, Function<Object, InvocationHandler>> registry =
      new HashMap<Class<?>, Function<Object, InvocationHandler>>() {
        {
          put(ScalarValueQuery.class, QueryMetricHandler::new);
          put(PropertyQuery.class, QueryMetricHandler::new);
          put(PageQuery.class, QueryMetricHandler::new);
          put(PageInternal.class, PageMetrics::new);
          put(ListInternal.class, ListMetrics::new);
          put(ClipboardPageAPI.class, AdapterMetrics::new);
          put(ClipboardProperty.class, AdapterMetrics::new);
        }
      };

  /** The logger to be used. */
  public static final LogHelper oLog = new LogHelper(MetricCollector.class);

  private static final String VERSION = ModuleVersion.register("$Id $");

  private MetricCollector() {
  }

  @SuppressWarnings("unchecked")
  private static <T> T createProxy(InvocationHandler invocationHandler, T obj) {
    // No registered type matched, so the object is returned as is.
    if (null == invocationHandler) {
      return obj;
    }
    try {
      // The proxy exposes only interfaces, so callers that cast the result to a concrete class
      // will fail.
      Class<?>[] interfaces = ClassUtils.getAllInterfaces(obj.getClass()).toArray(new Class[] {});
      return (T)Proxy.newProxyInstance(obj.getClass().getClassLoader(),
          interfaces, invocationHandler);
    } catch (Exception e) {
      // Reflection failures surface as an unchecked MetricCollectorException.
      throw new MetricCollectorException("Failed to create proxy for " + obj + " of type " +
          obj.getClass().getSimpleName(), e);
    }
  }

  private static <T> InvocationHandler getInvocationHandler(T obj) {
    Optional<Function<Object, InvocationHandler>> handler =
      registry.entrySet().stream()
          .filter(it -> it.getKey().isAssignableFrom(obj.getClass()))
          .findFirst()
          .map(it -> it.getValue());
    if (handler.isPresent()) {
      // A new handler is built on each call, so wrapping the same object twice creates two
      // handlers and counts it twice.
      return handler.get().apply(obj);
    }
    return null;
  }

  /**
   * Returns a proxy if debug level logging is enabled or return same instance.
   *
   * @param logger The local logger
   * @param obj The reference to the object
   * @return Instance wrapped into proxy.
   *
   */
  public static <T> T get(LogHelper logger, T obj) {
    // Wrapping happens only when debug logging is enabled on either the given logger or this
    // class's logger; otherwise the object is returned unchanged at no cost.
    if (!logger.isDebugEnabled() && !oLog.isDebugEnabled()) {
      return obj;
    }
    return createProxy(getInvocationHandler(obj), obj);
  }

  /**
   * Does same as {@link #get(LogHelper, Object)} using default logger.
   *
   * @param obj The reference to some instance
   * @return Instance wrapped into proxy.
   *
   */
  public static <T> T get(T obj) {
    return get(oLog, obj);
  }
}
