/*
 * Splits a comma separated string into its trimmed, non-empty entries, as a Guava Function.
 */
package com.lanritec.platform.environment.configuration;

import com.google.common.base.Function;

import java.util.ArrayList;
import java.util.List;

/**
 * The list reader of {@link EnvironmentSettings}: a comma separated setting value becomes the list
 * of its trimmed, non-empty entries.
 */
class EnvironmentSettingsClosure6 implements Function<String, List<String>> {

  @Override
  public List<String> apply(String input) {
    List<String> values = new ArrayList<>();
    // For example, " a, ,b " gives [a, b], and an empty or all-comma input gives an empty list. A
    // null input throws NullPointerException at split.
    for (String part : input.split(",")) {
      String value = part.trim();
      if (!value.isEmpty()) {
        values.add(value);
      }
    }
    return values;
  }
}
