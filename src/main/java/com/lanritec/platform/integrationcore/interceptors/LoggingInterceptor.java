/*
 * Wraps an intercepted method call with logging whose detail depends on the log level. At trace
 * level it logs the declaring class, method name and parameter types, each parameter's name and
 * argument value, and the returned value. At debug or trace level it also logs the call's elapsed
 * milliseconds. With neither level enabled, the call proceeds with no timing.
 */
package com.lanritec.platform.integrationcore.interceptors;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

/**
 * Interceptor for adding logging instrumanation.
 */
public class LoggingInterceptor implements MethodInterceptor {

  /**
   * Square Peg class version.
   */
  private static final String VERSION = ModuleVersion.register("$Id:$");

  /**
   * Our logger.
   */
  private static final LogHelper oLog = new LogHelper(LoggingInterceptor.class);

  @Override
  public Object invoke(final MethodInvocation invocation) throws Throwable {
    if (oLog.isTraceEnabled()) {
      final Method method = invocation.getMethod();

      final StringBuilder text = new StringBuilder();
      // @formatter:off
      text.append("started: " + method.getDeclaringClass() + "." + method.getName() )
            .append("(")
            .append(Arrays.stream(method.getParameters())
                        .map(Parameter::getType)
                        .collect(Collectors.toList())
                )
            .append(")");
      // @formatter:on
      oLog.trace(text);
      // NOTIFY PARAMETER VALUES
      IntStream.range(0, method.getParameterCount()).forEach(index -> {
        final Parameter param = method.getParameters()[index];

        // Arguments are indexed in the same order as the method's declared parameters, and values
        // are logged through string concatenation, so a null argument prints as null.
        oLog.trace("Params(" + param.getName() + "): " + invocation.getArguments()[index]);
      });
    }
    final Object resp;
    if (!oLog.isTraceEnabled() && !oLog.isDebugEnabled()) {
      // WHEN YOU DON'T NEED TO DO AIR-WORK
      return invocation.proceed();
    }
    else {
      final long start = System.currentTimeMillis();
      resp = invocation.proceed();
      if (oLog.isTraceEnabled()) {
        oLog.trace("returned: " + resp);
      }
      // Duration is wall-clock milliseconds measured around proceed. If proceed throws, the
      // exception propagates and neither the returned value nor the completion line is logged.
      final long duration = System.currentTimeMillis() - start;

      oLog.debug("completed " + invocation.getMethod().getDeclaringClass().getSimpleName() + "."
          + invocation.getMethod().getName() + "(" + duration + "ms)");

      return resp;
    }
  }

}
