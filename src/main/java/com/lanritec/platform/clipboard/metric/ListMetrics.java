/*
 * Wraps a ListInternal so that every call is forwarded to it. Any Page the list returns is passed
 * back through MetricCollector.get, which lets pages read from a wrapped list be proxied as well.
 */
package com.lanritec.platform.clipboard.metric;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.clipboard.property.Page;
import com.lanritec.platform.clipboard.property.internal.ListInternal;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The proxy invocation handler for {@link ListInternal}
 */
public class ListMetrics implements InvocationHandler {

  private static final String VERSION = ModuleVersion.register("$Id $");

  ListInternal list;

  /**
   * Instantiates instance
   * @param list Instance of {@link ListInternal}
   */
  public ListMetrics(Object list) {
    // The cast fails with ClassCastException when the argument is not a ListInternal.
    this.list = (ListInternal)list;
  }

  @Override
  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    Object obj;
    try {
      obj = method.invoke(list, args);
    } catch (InvocationTargetException e) {
      // Rethrows the list's own exception instead of the reflection wrapper.
      throw e.getCause();
    }
    if (obj instanceof Page) {
      obj = MetricCollector.get(obj);
    }
    return obj;
  }
}
