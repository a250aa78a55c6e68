package com.lanritec.platform.environment.configuration;

import com.google.common.base.Function;
import com.lanritec.belvarex.priv.ModuleVersion;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Meant to be used to declare environment settings (essentially a key string and a default value)
 * with documentation metadata.
 *
 * @see EnvironmentSettings
 * @see Configuration
 */
public class EnvironmentSetting<T> {

  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final Logger slf4jLog = LoggerFactory.getLogger(EnvironmentSetting.class);

  // A key for the setting to be retrieved to check for its setting
  private final String key;

  // The value used when no value is found or the found value is invalid
  private final T defaultValue;
  private final Metadata metaData;
  /**
   * Applied in array order after the reader; a null intermediate result stops the chain.
   */
  private final Function<T, T>[] transforms;
  private final Function<String, T> reader;

  static public class Metadata {
    private final String description;
    /**
     * Mutable and optional; withTaskId returns this so it can be chained after construction.
     */
    private String taskId;

    public Metadata(String desc) {
      this.description = desc;
    }

    public Metadata withTaskId(String taskId) {
      this.taskId = taskId;
      return this;
    }

    public String getDescription() {
      return description;
    }

    public String getTaskId() {
      return taskId;
    }
  }

  /**
   * Constructs a EnvironmentSetting based a key and default value
   *
   * @param key          A key to look up the setting.
   * @param defaultValue The default value this setting will have if one is not found via look up
   * @param metaData     Describes the contents on the setting, used to document expectation
   * @param reader       A function for reading the string value from the settings store. A null
   *                     result falls back to the default value.
   * @param transforms   A series of functions to apply to the result of retrieved from
   *                     {@code @reader}
   */
  EnvironmentSetting(String key, T defaultValue, Metadata metaData, Function<String, T> reader,
      Function<T, T>... transforms) {
    this.key = key;
    this.defaultValue = defaultValue;
    this.metaData = metaData;
    this.reader = reader;
    this.transforms = transforms;
  }

  /**
   * Returns documentation data regarding a setting
   */
  public Metadata getMetaData() {
    return metaData;
  }

  /**
   * Returns the default value for this setting
   */
  public T getDefaultValue() {
    return defaultValue;
  }

  /**
   * Returns the key used to identify this setting in the System Settings datastore.
   */
  public String getKey() {
    return key;
  }

  /**
   * Runs an input value through the setting reader and all supplied setting transformers
   *
   * @param value The value to be passed through the reader
   * @return The result of running the transforms over the input
   */
  public T process(String value) {
    // A null input skips the reader entirely and returns the default.
    T result = null;
    if (value != null) {
      try {
        result = reader.apply(value);
        // Apply the transformations of the settings to the outcome of the input of the settings
        for (int i = 0; result != null && i < transforms.length; i++) {
          result = transforms[i].apply(result);
        }
      } catch (InvalidEnvironmentSettingValueException e) {
        slf4jLog.error(String.format(
            "Invalid value for the setting '%s' (%s); will use default value '%s' instead", key,
            value, defaultValue), e);
        result = defaultValue;
      }
    }
    // A missing value or a null result falls back to the default value
    return result == null ? defaultValue : result;
  }

}
