/*
 * Static helpers for the package. They cover ISO-8601 timestamps and the attribute separator used
 * to build JSON, fixed-width padding and truncation of labels, executor shutdown, a throughput
 * percentage, map remapping, and formatting numbers to one decimal place. Others build consumers
 * that pass each event, optionally with a previous event and extra arguments, to a service call by
 * URI. Failures in that call are logged and not rethrown.
 */
package com.lanritec.gcs.m3;

import com.lanritec.gcs.m3.jclient.StatelessServiceClient;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Utils {
  private static final Logger log = LogManager.getLogger(Utils.class);
  private static final long SHUTDOWN_WAIT_IN_SECONDS = 5L;
  private static final DateTimeFormatter TIMESTAMP_FORMATTER = DateTimeFormatter.ISO_INSTANT;

  /**
   * Closes a key's quote, writes the colon and opens the value's quote, so callers produce
   * "key":"value" pairs in which even numbers are quoted.
   */
  public static final String ATTR_COLUMN = "\":\"";

  private Utils() {
  }

  /**
   * Generates a UTC timestamp in <b>ISO 8601</b> format.
   * <p>
   * See {@link java.time.format.DateTimeFormatter#ISO_INSTANT ISO_INSTANT} for detail.
   *
   * @param instant the instant to format
   * @return timestamp string
   */
  static String generateTimestamp(Instant instant) {
    return TIMESTAMP_FORMATTER.format(instant);
  }

  static Function<Object, String> headpadcut(int nb) {
    return o -> padcut(o.toString(), nb, true);
  }

  static Function<Object, String> tailpadcut(int nb) {
    return o -> padcut(o.toString(), nb, false);
  }

  /**
   * Strings up to nb characters long are padded on the right with spaces. A longer string keeps
   * its first nb-3 characters plus "..." when head is true, and its last nb characters otherwise.
   * For example, "abcdefgh" with nb 5 gives "ab..." or "defgh". With head true, nb below 3 and a
   * longer string, the cut index goes negative and the append throws.
   */
  static String padcut(String str, int nb, boolean head) {
    StringBuilder result = new StringBuilder(nb);
    if (str.length() <= nb) {
      result.append(str);
      while (result.length() < nb) {
        result.append(' ');
      }
    } else {
      if (head) {
        result.append(str, 0, nb - 3);
        result.append("...");
      } else {
        result.append(str, str.length() - nb, str.length());
      }
    }
    return result.toString();
  }

  /**
   * The replacements are case-sensitive, and each applies to every occurrence.
   */
  static String geShorty(String label) {
    return label.replace("Space", "Sp.")
        .replace("Compressed", "Compr.")
        .replace("Survivor", "Surv.");
  }

  static String formatLabel(String label, int size) {
    String labelPattern = "%" + size + 's';
    // The format pads on the left to the size but never shortens, so tailpadcut does the cutting
    // and keeps the end of the label.
    return tailpadcut(size).apply(String.format(labelPattern, geShorty(label)));
  }


  static void shutdownAndAwaitTermination(ExecutorService pool) {
    try {
      // There is a fixed 500 ms pause before shutdown, during which new tasks are still accepted.
      // Including both 5-second waits, this can block for about 10.5 seconds.
      Thread.sleep(500);
      pool.shutdown(); // Disable new tasks from being submitted
      if (!pool.awaitTermination(SHUTDOWN_WAIT_IN_SECONDS, TimeUnit.SECONDS)) { // Wait a while for existing tasks to terminate
        log.info("Pool did not terminate within [{}] seconds, forcing shutdown...", SHUTDOWN_WAIT_IN_SECONDS);
        pool.shutdownNow(); // Cancel currently executing tasks
        // Wait a while for tasks to respond to being cancelled
        if (!pool.awaitTermination(SHUTDOWN_WAIT_IN_SECONDS, TimeUnit.SECONDS)) {
          log.info("Pool did not terminate within expected interval");
        }
      }
    } catch (InterruptedException ie) {
      // (Re-)Cancel if current thread also interrupted
      log.error(ie);
      // If the wait is interrupted, the pool is shut down by force and the thread's interrupt flag
      // is set again for callers.
      pool.shutdownNow();
      // Preserve interrupt status
      Thread.currentThread().interrupt();
    }
  }

  public static double getThroughput(long timeIntervalInMillis, long pauseTimeInMillis) {
    // Gives the share of the interval not spent paused. For example, an interval of 10,000 ms with
    // 500 ms paused gives 95.0. A pause equal to or longer than the interval gives 0, which also
    // prevents division by zero when both are 0.
    return pauseTimeInMillis >= timeIntervalInMillis ? 0d : 100d * (timeIntervalInMillis - pauseTimeInMillis) / timeIntervalInMillis;
  }

  /**
   * Returns the first element in the collection's iteration order that passes the test.
   */
  public static <T> Optional<T> firstMatch(Collection<T> references, Predicate<T> predicate) {
    for (T aRef : references) {
      if (predicate.test(aRef)) {
        return Optional.of(aRef);
      }
    }
    return Optional.empty();
  }

  // Map, projection/transformation implementation
  public static <SK, SV, TK, TV> Map<TK, TV> remap(Map<SK, SV> sourceMap, Map<TK, TV> targetMap, Function<Map.Entry<SK, SV>, ? extends TK> keyMapper, Function<Map.Entry<SK, SV>, ? extends TV> valueMapper) {
    // If the key mapper gives the same key twice, the later entry overwrites the earlier one. The
    // target map itself is returned.
    for (Map.Entry<SK, SV> e : sourceMap.entrySet()) {
      targetMap.put(keyMapper.apply(e), valueMapper.apply(e));
    }
    return targetMap;
  }

  public static void invokePegaJavaService(final String methodURI, Object... args) {
    final StatelessServiceClient client = new StatelessServiceClient();
    try {
      // The arguments are copied into a mutable list, and the second argument is always null. Any
      // exception is logged and swallowed, so consumers built on this method never throw from the
      // call.
      client.invoke(methodURI, null, new ArrayList<>(Arrays.asList(args)));
    } catch (Exception e) {
      log.error("Unable to call service rule with uri [{}]", methodURI, e);
    }
  }

  public static <T> Consumer<T> getPegaServiceConsumer(String serviceName) {
    return  event -> invokePegaJavaService(serviceName, event);
  }

  public static <T> Consumer<T> getPegaServiceConsumer(String serviceName, Object... args) {
    // The event is passed first, followed by the extra arguments.
    return  event -> invokePegaJavaService(serviceName, joinArgs(event, args));
  }

  public static <T> BiConsumer<T, T> getPegaServiceTrendConsumer(String serviceName) {
    return  (event, previousEvent) -> invokePegaJavaService(serviceName, event, previousEvent);
  }

  public static <T> BiConsumer<T, T> getPegaServiceTrendConsumer(String serviceName, Object... args) {
    // The event and the previous event are passed first, followed by the extra arguments.
    return  (event, previousEvent) -> invokePegaJavaService(serviceName, joinArgs(event, previousEvent, args));
  }

  /**
   * Works on Double.toString output and truncates rather than rounds to one fractional digit. A
   * zero digit is dropped and any exponent is kept. For example, 12.0 gives "12", 3.14159 gives
   * "3.1", 1.5E10 gives "1.5E10" and 1.0E-5 gives "1E-5", each followed by the suffix.
   */
  public static String format1Decimals(double value, String suffix) {
    String p = String.valueOf(value);
    int ix = p.indexOf('.') + 1;
    int ex = p.indexOf('E');
    char fraction = p.charAt(ix);
    if (fraction == '0') {
      if (ex != -1) {
        return p.substring(0, ix - 1) + p.substring(ex) + suffix;
      } else {
        return p.substring(0, ix - 1) + suffix;
      }
    } else {
      if (ex != -1) {
        return p.substring(0, ix) + fraction + p.substring(ex) + suffix;
      } else {
        return p.substring(0, ix) + fraction + suffix;
      }
    }
  }

  public static void checkArgument(boolean expression) {
    if (!expression) {
      // The exception carries no message.
      throw new IllegalArgumentException();
    }
  }

  private static <T> Object[] joinArgs(T event, Object[] args) {
    Object[] result = new Object[args.length + 1];
    // The extra arguments are shifted up one place to free index 0 for the event.
    System.arraycopy(args, 0, result, 1, args.length);
    result[0] = event;
    return result;
  }

  private static <T> Object[] joinArgs(T event, T previousEvent, Object[] args) {
    Object[] result = new Object[args.length + 2];
    // The extra arguments start at index 2, after the event and the previous event.
    System.arraycopy(args, 0, result, 2, args.length);
    result[0] = event;
    result[1] = previousEvent;
    return result;
  }

 }
