/*
 * Static argument checks that return the value unchanged when it passes and throw
 * AsyncProcessorConfigException otherwise, so a check can sit inside an assignment. notNullOrEmpty
 * and notEmpty call notNull first, so a null value gets the null message rather than the empty
 * one.
 */
package com.lanritec.platform.executor.internal.util;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.executor.internal.config.AsyncProcessorConfigException;

import java.util.Collection;

/**
 * ValidationUtils.
 */
public final class ValidationUtils {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private ValidationUtils() {
    //Implemented to forbid instantiation of this class.
  }

  public static <T> T notNull(T argument, String argName) throws AsyncProcessorConfigException {
    if (argument == null) {
      throw new AsyncProcessorConfigException(String.format("Value of '%s' cannot  be null", argName));
    }
    return argument;
  }

  public static String notNullOrEmpty(String value, String name) throws AsyncProcessorConfigException {
    notNull(value, name);
    // Whitespace-only strings count as empty: "  " trims to length 0 and is rejected, while " a "
    // passes and is returned untrimmed.
    if (value.trim().length() == 0) {
      throw new AsyncProcessorConfigException("value is invalid: " + name + "must not be null or empty.");
    }
    return value;
  }

  public static <T extends Collection<?>> T notEmpty(T c, String name) throws AsyncProcessorConfigException {
    notNull(c, name);
    // Only emptiness is checked; a collection holding null elements still passes.
    if (c.isEmpty()) {
      throw new AsyncProcessorConfigException("value is invalid: " + name + "must not be null or empty.");
    }
    return c;
  }
}
