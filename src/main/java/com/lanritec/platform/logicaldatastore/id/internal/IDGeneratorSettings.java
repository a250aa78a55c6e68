package com.lanritec.platform.logicaldatastore.id.internal;

import com.lanritec.belvarex.exec.external.basic.SystemSettings;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Resolves the batch size for a prefix. It tries the prefix-specific dynamic setting first, then
 * the default setting, then the code default of 1000.
 */
public class IDGeneratorSettings {

  private static final String VERSION = ModuleVersion.register("$Id:$");

  private Provider<SystemSettings> systemSettingsProvider;
  /**
   * Used only when neither the prefix-specific setting nor the default dynamic setting is set.
   */
  private long batchSizeDefault = 1000l;

  protected static final String DYNAMIC_SETTING_OWNING_CORE_RULESET = "Pega-RULES";

  /**
   * Read under the owning ruleset "Pega-RULES" as the fallback for every prefix.
   */
  protected static final String IDGENERATOR_BATCH_SIZE =
      "idGenerator/defaultBatchSize";
  /**
   * The prefix fills the %s. For example, prefix "C-" gives "idGenerator/C-/batchSize".
   */
  protected static final String DYNAMIC_SETTING_BATCH_SIZE =
      "idGenerator/%s/batchSize";

  private static final LogHelper oLog = new LogHelper(IDGeneratorSettings.class);

  @Inject
  public IDGeneratorSettings(Provider<SystemSettings> settingsProvider) {
    systemSettingsProvider = settingsProvider;
  }

  /**
   *         This method attempts to find a batch size if it is specified, otherwise it uses the default.
   *         We should return  a value > 0.
   * @param prefix the case ID prefix
   * @return the batch size to be used for reservations
   */
  public long getBatchSize(String prefix) {
    if (StringUtils.isBlank(prefix)) {
      throw new IllegalArgumentException("Invalid prefix for ID generator batch size");
    }
    
    long batchSizeToReturn;
    long batchSizeFromDASS = getBatchSizeFromDASS(prefix);
    // getBatchSizeFromDASS returns -1 when neither setting is present. That -1 is what selects the
    // code default here.
    if (batchSizeFromDASS > 0) {
      batchSizeToReturn = batchSizeFromDASS;
      oLog.debug(
          "A valid DASS was found (either prefix specific or default) for prefix %s, using value %d",
          prefix, batchSizeToReturn);
    } else {
      batchSizeToReturn = batchSizeDefault;
      oLog.debug(
          "No default DASS or prefix specific DASS found for prefix %s, using code default value %d",
          prefix, batchSizeToReturn);
    }

    return batchSizeToReturn;
  }

  /**
   * Returns the prefix-specific value if it is set. Otherwise it returns the default setting's
   * value, or -1 when both are unset.
   */
  private long getBatchSizeFromDASS(String prefix) {
    long batchSizeToReturn;

    String dynamicSettingForPrefix =
        String.format(DYNAMIC_SETTING_BATCH_SIZE, prefix);
    long value = readFromDASS(dynamicSettingForPrefix);

    if (value > 0) {
      batchSizeToReturn = value;
      oLog.debug(
          "DASS %s has a value %d that is greater than 0, using this value",
          dynamicSettingForPrefix, value);
    } else {
      // See if the default batch size DASS has been set to a useful value, or use the hard-coded
      // default
      batchSizeToReturn = readFromDASS(IDGENERATOR_BATCH_SIZE);
      oLog.debug(
          "DASS %s is not greater than 0, using default DASS value %d",
          dynamicSettingForPrefix, batchSizeToReturn);
    }
    return batchSizeToReturn;
  }

  /**
   *
   * @param dynamicSettingForPrefix the name of the dynamic setting to read
   * @return -1 if the setting is not set, else the value; throws if it is set but not a positive long.
   */
  private long readFromDASS(String dynamicSettingForPrefix) {
    String valueAsString =
        systemSettingsProvider.get().getDynamic(DYNAMIC_SETTING_OWNING_CORE_RULESET, dynamicSettingForPrefix);

    oLog.debug("Value of %s DASS setting: %s", dynamicSettingForPrefix, valueAsString);

    Long value = Long.valueOf(-1);
    // Blank or missing values count as "not set" and return -1 without any error.
    if (!StringUtils.isBlank(valueAsString)) {
      try {
        value = Long.parseLong(valueAsString);
      } catch (NumberFormatException nfe) {
    	oLog.debug(String.format("Invalid ID batch size value specified for %s::%s", dynamicSettingForPrefix, valueAsString), nfe);
      }
      if (value < 1) {
        throw new IllegalArgumentException(String.format("Invalid ID batch size value, should be greater than 0 --  %s::%s ", dynamicSettingForPrefix, valueAsString));
      }

      return value;
    } else {
      return -1;
    }
  }
}
