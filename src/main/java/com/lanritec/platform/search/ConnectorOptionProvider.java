package com.lanritec.platform.search;

import java.time.Duration;

/**
 * Interface for a provider used to extract integer option setting values from PRPC.
 */

public interface ConnectorOptionProvider
{

  /**
   * Extracts the given configuration value from PRPC.
   *
   * @param intParameterOption the search option definition
   * @return the option value or its default value in case of exception on conversion
   */
  public int provideIntegerOption(IntegerOptionDefinition intParameterOption);

  /**
   * Extracts the given option value related to the given search option type and returns it as {@code Duration}.
   *
   * @param timeoutType the timeout type
   * @return the timeout value
   * @throws RuntimeException in case of not supported timeout type or an exception on conversion or extracting the timeout value
   */
  Duration provideTimeout(TimeoutDefinition timeoutType);

  /**
   * Extracts the given option value related to the given search option type and returns it as {@code Duration}.
   *
   * @param timeoutType the timeout type
   * @param multiplier  a multiplier applied to the original timeout value
   * @return the timeout value
   * @throws RuntimeException in case of not supported timeout type or an exception on conversion or extracting the timeout value
   */
  public default Duration provideTimeout(TimeoutDefinition timeoutType, double multiplier)
  {
    // Scales in milliseconds and rounds to the nearest one, e.g. 1500 ms times 1.5 gives 2250 ms;
    // anything below a millisecond is lost before scaling.
    Duration original = provideTimeout(timeoutType);
    return Duration.ofMillis(Math.round(original.toMillis() * multiplier));
  }

}
