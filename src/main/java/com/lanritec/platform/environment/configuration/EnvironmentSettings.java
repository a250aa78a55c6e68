/*
 * Builds EnvironmentSetting instances for common value types by pairing each with a string reader
 * and optional transforms, and supplies those readers and transforms. A setting's process passes
 * the raw string to the reader and then through the transforms in order. A reader or transform
 * rejects a value by throwing InvalidEnvironmentSettingValueException, which makes the setting
 * fall back to its default. Duration settings get a unit transform placed first, so results take
 * the default's unit. lookupDefaultReaderFor maps a target class to one of the shared readers.
 */
package com.lanritec.platform.environment.configuration;

import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.collect.ObjectArrays;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.environment.Duration;
import com.lanritec.platform.environment.configuration.EnvironmentSetting.Metadata;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A utility class for working with {@link EnvironmentSetting}s
 */
public class EnvironmentSettings {
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private EnvironmentSettings() {
  }

  public static final Function<String, Boolean> DEFAULT_BOOLEAN_READER = new Function<String, Boolean>() {
    @Override
    public Boolean apply(String input) {
      return StringUtils.interpretBoolean(input);
    }
  };

  public static final Function<String, Integer> DEFAULT_INT_READER = new Function<String, Integer>() {
    @Override
    public Integer apply(String input) {
      try {
        // Edge case, will handle blanks/null strings by returning key's default value
        return Integer.valueOf(input);
      } catch (NumberFormatException e) {
        // Wrapping the NumberFormatException from non-numeric, blank or out-of-range text such as
        // "3000000000" lets EnvironmentSetting.process log the value and use the default instead.
        throw new InvalidEnvironmentSettingValueException(input, "Could not convert to integer", e);
      }
    }
  };

  /**
   * Strings pass through unchanged, blanks included, so an empty configured string replaces a
   * non-empty default.
   */
  public static final Function<String, String> DEFAULT_STRING_READER = Functions.identity();

  /**
   * toLowerCase here uses the JVM default locale, so results can differ under locales with special
   * casing rules.
   */
  public static class LowerCaseReader implements Function<String, String> {
    public String apply(String input) {
      return input.toLowerCase();
    }
  }

  public static final Function<String, String> TO_LOWERCASE = new LowerCaseReader();

  //CHECKSTYLE:OFF
  public static class UpperCaseReader implements Function<String, String> {
    public String apply(String input) {
      return input.toUpperCase();
    }
  }

  public static final Function<String, Long> DEFAULT_LONG_READER = new Function<String, Long>() {
    @Override
    public Long apply(String input) {
      try {
        // Edge case, will handle blanks/null strings by returning key's default value
        return Long.valueOf(input);
      } catch (NumberFormatException e) {
        // Same handling as the integer reader, but with the range of a long.
        throw new InvalidEnvironmentSettingValueException(input, "Could not convert to Long", e);
      }
    }
  };

  public static final Function<String, String> TO_UPPERCASE = new UpperCaseReader();
  //CHECKSTYLE:ON

  public static final Function<String, Duration> DEFAULT_TIMEUNIT_READER =
      new TimeUnitReader();

  public static class TimeUnitReader implements Function<String, Duration> {
    public Duration apply(String input) {
      try {
        // Edge case, will handle blanks/null strings by returning key's default value

        String setting = input.replaceAll("\\s+", "").toLowerCase();
        // Whitespace is removed and the text lower-cased before matching, so " 5 Min " reads as 5
        // minutes.
        Pattern pattern =
            Pattern.compile("^([0-9]+)(ms|msec|sec|s|second|seconds|min|minute|minutes|hr|hour|hrs|hours)$");
        Matcher matcher = pattern.matcher(setting);

        // The number must be plain digits with no sign or decimal point: "1.5hr" and "-5min" fail
        // to match and go to the unitless branch, where Long.valueOf rejects them.
        if (matcher.matches()) {
          TimeUnit timeUnit;
          switch (matcher.group(2)) {
            case "min":
            case "minute":
            case "minutes":
              timeUnit = TimeUnit.MINUTES;
              break;
            case "sec":
            case "second":
            case "seconds":
            case "s":
              // NOTE: treat a single 's' as seconds
              timeUnit = TimeUnit.SECONDS;
              break;
            case "hr":
            case "hour":
            case "hrs":
            case "hours":
              timeUnit = TimeUnit.HOURS;
              break;
            // Only ms and msec reach this branch, since the pattern admits no other unit.
            default:
              timeUnit = TimeUnit.MILLISECONDS;
          }
          // A digit run beyond the long range still throws NumberFormatException, which is handled
          // below.
          return Duration.create(Long.valueOf(matcher.group(1)), timeUnit);
        } else {
          // no unit given; the value stays unitless
          return Duration.create(Long.valueOf(input), null);
        }
      } catch (NumberFormatException e) {
        // Also reached for an unknown unit such as "5days", which misses the pattern and then
        // fails to parse as a plain number.
        throw new InvalidEnvironmentSettingValueException(input, "Could not convert to Long", e);
      }
    }
  }

  public static class TimeUnitTransform implements Function<Duration, Duration> {
    final TimeUnit timeUnit;

    public TimeUnitTransform(TimeUnit unit) {
      this.timeUnit = unit;
    }

    public Duration apply(Duration input) {
      // A unitless value takes the target unit as it stands; a value with a unit is converted with
      // truncation, so 90 seconds converted to MINUTES gives 1 minute.
      return (input.isUnitless() ? Duration.create((long) input.getTime(), timeUnit) : input.convert(timeUnit));
    }
  }

  /**
   * Returns a transform that accepts only values within the bounds specified (inclusively)
   *
   * @return A Function that will return given value if it is between min and max (inclusively).
   * Throws {@link InvalidEnvironmentSettingValueException} if the result is out of bounds.
   */
  public static <T extends Comparable<T>> Function<T, T> bounded(final T min, final T max) {
    return new Function<T, T>() {
      public T apply(T input) {
        // Both ends are inclusive: bounded(1, 10) accepts 1 and 10 and rejects 11, and the thrown
        // exception makes process use the default.
        if (input.compareTo(min) >= 0 && input.compareTo(max) <= 0) {
          return input;
        } else {
          throw new InvalidEnvironmentSettingValueException(input, "Value was not between " + min + " and " + max);
        }
      }
    };
  }

  /**
   * A convenience method for building EnvironmentSetting.Metadata
   */
  public static EnvironmentSetting.Metadata describe(String description) {
    return new EnvironmentSetting.Metadata(description);
  }

  /**
   * A factory method for building Duration
   *
   * @param unit Optional param to specify time unit. null leaves the instance without a set time unit
   */
  public static Duration createDuration(long time, TimeUnit unit) {
    // A null unit yields a unitless Duration, which TimeUnitTransform later gives the setting's
    // unit.
    return Duration.create(time, unit);
  }

  private static final <T extends Enum<T>> Function<String, T> enumReaderFor(final Class<T> enumType) {
    return new Function<String, T>() {
      public T apply(String input) {
        try {
          // Enum.valueOf matches only the exact, case-sensitive constant name; any other text is
          // rethrown as the setting exception, so the default is used.
          return Enum.valueOf(enumType, input);
        } catch (IllegalArgumentException e) {
          throw new InvalidEnvironmentSettingValueException(input, "Could not convert to enum of type " + enumType, e);
        }
      }
    };
  }

  private static Function<String, List<String>> listReader() {
    return (Function) new EnvironmentSettingsClosure6();
  }


  /*
   * Convenience defaults EnvironmentSetting factory methods
   */
  public static EnvironmentSetting<Boolean> env(String name, boolean defaultValue,
      Metadata description, Function<Boolean, Boolean>... transforms) {
    // Each overload fixes the reader from the default's type; the caller's transforms run after it
    // in the order given.
    return new EnvironmentSetting<Boolean>(name, defaultValue, description, DEFAULT_BOOLEAN_READER, transforms);
  }

  public static EnvironmentSetting<Integer> env(String name, int defaultValue, Metadata description,
      Function<Integer, Integer>... transforms) {
    return new EnvironmentSetting<Integer>(name, defaultValue, description, DEFAULT_INT_READER, transforms);
  }

  public static EnvironmentSetting<String> env(String name, String defaultValue,
      Metadata description, Function<String, String>... transforms) {
    return new EnvironmentSetting<String>(name, defaultValue, description, DEFAULT_STRING_READER, transforms);
  }

  public static EnvironmentSetting<List<String>> env(String name, List<String> defaultValue,
      Metadata description, Function<List<String>, List<String>>... transforms) {
    return new EnvironmentSetting<List<String>>(name, defaultValue, description, listReader(), transforms);
  }

  /**
   * This overload takes an explicit reader for types that have no default one.
   */
  public static <T> EnvironmentSetting<T> env(String name, T defaultValue,
      Function<String, T> reader, Metadata description, Function<T, T>... transforms) {
    return new EnvironmentSetting<T>(name, defaultValue, description, reader, transforms);
  }

  public static <T extends Enum<T>> EnvironmentSetting<T> env(String name, T defaultValue,
      Metadata description, Function<T, T>... transforms) {
    // The enum type comes from the default's declaring class, so constants with their own bodies
    // still resolve to their enum; a null default throws NullPointerException here.
    return new EnvironmentSetting<T>(name, defaultValue, description, enumReaderFor(defaultValue.getDeclaringClass()), transforms);
  }

  public static EnvironmentSetting<Duration> env(String name, Duration defaultValue,
      Metadata description, Function<Duration, Duration>... transforms) {
    // The unit transform goes first so that caller transforms such as bounded see the value in the
    // default's unit: with a 15-minute default, "2hr" becomes 120 minutes before any bound check.
    transforms = ObjectArrays.concat(new TimeUnitTransform(defaultValue.getTimeUnit()), transforms);
    return new EnvironmentSetting<Duration>(name, defaultValue, description, DEFAULT_TIMEUNIT_READER, transforms);
  }


  /**
   * Finds an environmental setting reader by a given type.
   */
  public static <T> Function<String, T> lookupDefaultReaderFor(final Class<T> type) {
    // Checks run in order, and primitive classes are covered only for boolean and int; Long, List
    // and any other type end in IllegalArgumentException.
    if (Boolean.class.isAssignableFrom(type) || boolean.class.isAssignableFrom(type)) {
      return (Function<String, T>) DEFAULT_BOOLEAN_READER;

    } else if (String.class.isAssignableFrom(type)) {
      return (Function<String, T>) DEFAULT_STRING_READER;

    } else if (Integer.class.isAssignableFrom(type) || int.class.isAssignableFrom(type)) {
      return (Function<String, T>) DEFAULT_INT_READER;

    } else if (Enum.class.isAssignableFrom(type)) {
      return (Function<String, T>) enumReaderFor((Class) type);
    } else if (Duration.class.isAssignableFrom(type)) {
      return (Function<String, T>) DEFAULT_TIMEUNIT_READER;

    } else {
      throw new IllegalArgumentException("Unsupported environmental setting type: " + type);
    }
  }
}
