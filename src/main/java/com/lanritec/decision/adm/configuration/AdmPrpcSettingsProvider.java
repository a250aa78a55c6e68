/*
 * Reads and writes ADM administrative settings through Prpc system settings and through a DSM
 * config clipboard page, as a lazily created singleton. Most getters read their setting on every
 * call, passing a default and parsing the result. Four values are memoized for 60 seconds: the
 * repository name, the archive environment setting, the read response batch size and the model
 * executions format. The setters for the archive setting, the model executions format and the
 * repository expire their memo after writing, so the next read fetches the new value. The
 * repository name is read from the DSM config page inside a Prpc context, while its setter uses
 * the current thread's PublicAPI.
 */
package com.lanritec.decision.adm.configuration;

import com.lanritec.decision.adm.util.OurSuppliers;
import com.lanritec.decision.dsm.util.AlertUtils;
import com.lanritec.dsm.dnode.impl.prpc.PrpcSettingsProvider;
import com.lanritec.dsm.dnode.impl.prpc.service.ServiceHelper;
import com.lanritec.dsm.dnode.util.PrpcRunnable;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.core.util.Throwables;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prpc based {@link AdmSettingsProvider}.
 */
public final class AdmPrpcSettingsProvider implements AdmSettingsProvider {
  private static final Logger LOGGER = LoggerFactory.getLogger(AdmPrpcSettingsProvider.class);
  private static final String PROP_NAME_REPO_NAME = "pyRepositoryName";
  private static final String DAYS_TO_KEEP_MONITORING_DATA = "decision/monitoring/daysToKeepData";
  private static final String SETTING_ARCHIVE_PRODUCTION_LEVEL_CAPTURE = "decision/adm/archiving/captureProductionLevel";
  /**
   * Integer defaults are kept as strings because getDecisionEngineSystemSetting takes a String
   * default. The getters parse the result with Integer.parseInt, which throws
   * NumberFormatException when the stored value is not numeric.
   */
  private static final String DEFAULT_ARCHIVE_PRODUCTION_LEVEL_CAPTURE = String.valueOf(5);
  private static final String SETTING_ARCHIVE_QUEUE_CAPACITY = "decision/adm/archiving/queueCapacity";
  private static final String DEFAULT_ARCHIVE_QUEUE_CAPACITY = String.valueOf(20_000);
  private static final String SETTING_ARCHIVE_MAX_FLUSH_WAIT_IN_MINUTES = "decision/adm/archiving/maxFlushWaitInMinutes";
  private static final String DEFAULT_ARCHIVE_MAX_FLUSH_WAIT_IN_MINUTES = String.valueOf(15);
  private static final String SETTING_ARCHIVE_RECORD_TTL_DAYS = "decision/adm/archiving/daysToKeepData";
  private static final String DEFAULT_ARCHIVE_RECORD_TTL_DAYS = String.valueOf(30);
  
  /**
   * Read only by getLegacyFullAuditabilitySetting, and no setter writes it.
   */
  private static final String LEGACY_SETTING_NAME_FULL_AUDITABILITY = "admmart/snapshotAtEveryUpdate";
  // new style settings; legacy name was `admmart/snapshotAtEveryUpdate`
  private static final String SETTING_NAME_SNAPSHOT_ON_UPDATE = "decision/adm/datamart/snapshotOnUpdate";
  private static final String SETTING_NAME_KEEP_ALL_SNAPSHOT_PRED_DATA = "decision/adm/datamart/keepAllPredictorSnapshotData";

  // set to false to prevent the creation of GB models
  private static final String SETTING_NAME_ENABLE_GRADIENT_BOOSTING = "decision/adm/gradientBoost/modelCreationEnabled";

  // setting to disable the use of Model Executions (enabled by default)
  // set to false to turn off model executions and revert to former behavior
  private static final String SETTING_NAME_USE_MODEL_EXECUTIONS = "decision/adm/useModelExecutions";

  /**
   * isMultiLevelModelExecutions tests this value for the multi-level prefix, so the default
   * single-level-v1 yields false.
   */
  private static final String SETTING_NAME_MODEL_EXECUTIONS_FORMAT = "decision/adm/modelExecutions/format";
  private static final String DEFAULT_MODEL_EXECUTIONS_FORMAT = "single-level-v1";
  private static final String PREFIX_MULTILEVEL_MODEL_EXECUTIONS = "multi-level";

  // Prpc DSS to specify the service polling interval for memory compaction in minutes
  private static final String SETTING_SERVICE_COMPACTION_INTERVAL = "decision/adm/service/compactionIntervalMinutes";
  /**
   * TimeUnit.HOURS.toMinutes(4) is 240, so the default string is "240".
   */
  private static final String DEFAULT_SERVICE_COMPACTION_INTERVAL = String.valueOf(TimeUnit.HOURS.toMinutes(4));
  
  // Prpc DSS to specify the maximum service response size that Java will return to Prpc for each read action
  private static final String SETTING_SERVICE_READ_RESPONSE_BATCH_SIZE = "decision/adm/service/readResponseBatchSize";
  /**
   * Kept as an int because it goes to the int overload of getDynamicSystemSetting.
   */
  private static final int DEFAULT_SERVICE_READ_RESPONSE_BATCH_SIZE = 3_000;

  /**
   * Every setting read and write in this class delegates to this one instance.
   */
  private final PrpcSettingsProvider prpcSettingsProvider = new PrpcSettingsProvider();

  /**
   * Runs inside a Prpc context and caches the result for 60 seconds. A missing DSM config page
   * yields null, which getPredictionStudioRepository turns into Optional.empty.
   */
  private final OurSuppliers.MemoizedSupplier<String> cachedRepositoryNameSupplier =
      OurSuppliers.memoize(60, TimeUnit.SECONDS, () -> ServiceHelper.executeInPrpcContext(
          new PrpcRunnable<String>() {

            @Override
            public String run(PublicAPI tools) throws Exception {
              // Passes false, so a missing page is not created on read.
              ClipboardPage dsmConfig = openDsmConfigPage(tools, false);
              if (dsmConfig == null) {
                return null;
              }

              return dsmConfig.getStringIfPresent(PROP_NAME_REPO_NAME);
            }
          }));

  /**
   * Rebuilt at most once per 60 seconds, unless setArchiveEnvironmentSetting expires it earlier
   * after a successful write.
   */
  private final OurSuppliers.MemoizedSupplier<ArchiveEnvironmentSetting> cachedArchiveEnvironmentSetting =
          OurSuppliers.memoize(60, TimeUnit.SECONDS, () -> {
            final String settingString =
                    prpcSettingsProvider.getDecisionEngineSystemSetting(SETTING_ARCHIVE_PRODUCTION_LEVEL_CAPTURE,
                            DEFAULT_ARCHIVE_PRODUCTION_LEVEL_CAPTURE);

            return ArchiveEnvironmentSetting.createForPrpcWithSetting(settingString);
          });
  
  /**
   * Delegates to fetchReadResponseBatchSize, so the cached value has already been clamped to at
   * least 1.
   */
  private final OurSuppliers.MemoizedSupplier<Integer> cachedReadResponseBatchSizeSupplier =
          OurSuppliers.memoize(60, TimeUnit.SECONDS, this::fetchReadResponseBatchSize);

  private final OurSuppliers.MemoizedSupplier<String> cachedModelExecutionsFormat =
          OurSuppliers.memoize(60, TimeUnit.SECONDS, () ->
              prpcSettingsProvider.getDecisionEngineSystemSetting(SETTING_NAME_MODEL_EXECUTIONS_FORMAT,
                  DEFAULT_MODEL_EXECUTIONS_FORMAT));

  /**
   * Private so that the only instance is the one created in AdmSettingsProviderHolder.
   */
  private AdmPrpcSettingsProvider() {
  }

  /**
   * The holder class is initialized on the first call, and JVM class initialization creates
   * INSTANCE exactly once, even under concurrent callers.
   */
  public static AdmSettingsProvider getInstance() {
    return AdmSettingsProviderHolder.INSTANCE;
  }

  @Override
  public Optional<Boolean> snapshotOnUpdate() {
    // The null default makes an unset setting come back as Optional.empty. Boolean.valueOf maps
    // "true" in any case to true and every other string to false.
    return Optional.ofNullable(
        prpcSettingsProvider.getDecisionEngineSystemSetting(SETTING_NAME_SNAPSHOT_ON_UPDATE, null))
        .map(Boolean::valueOf);
  }

  @Override
  public boolean setSnapshotOnUpdate(boolean snapshotOnUpdate) {
    // No cache is expired here because snapshotOnUpdate reads the setting directly each time.
    return prpcSettingsProvider.saveDynamicSystemSetting(SETTING_NAME_SNAPSHOT_ON_UPDATE,
        String.valueOf(snapshotOnUpdate));
  }
  
  @Override
  public Optional<Boolean> keepAllPredictorSnapshots() {
    return Optional.ofNullable(prpcSettingsProvider.getDecisionEngineSystemSetting(SETTING_NAME_KEEP_ALL_SNAPSHOT_PRED_DATA, null))
        .map(Boolean::valueOf);
  }

  @Override
  public Optional<Boolean> isGradientBoostingEnabled() {
    return Optional.ofNullable(prpcSettingsProvider.getDecisionEngineSystemSetting(SETTING_NAME_ENABLE_GRADIENT_BOOSTING, null))
            .map(Boolean::valueOf);
  }

  @Override
  public Optional<Boolean> getLegacyFullAuditabilitySetting() {
      return Optional.ofNullable(prpcSettingsProvider.getDecisionEngineSystemSetting(LEGACY_SETTING_NAME_FULL_AUDITABILITY, null))
              .map(Boolean::valueOf);
  }

  @Override
  public int getDaysToKeepMonitoringData() {
    // Uses the int overload with 180 days as the default.
    return prpcSettingsProvider.getDynamicSystemSetting(DAYS_TO_KEEP_MONITORING_DATA, 180);
  }

  @Override
  public boolean setDaysToKeepMonitoringData(int daysToKeepMonitoringData) {
    return prpcSettingsProvider.saveDynamicSystemSetting(DAYS_TO_KEEP_MONITORING_DATA,
            String.valueOf(daysToKeepMonitoringData));
  }

  @Override
  public int getDaysToKeepArchivedRecords() {
    // Uncached, so a change is seen on the next call. The default is "30".
    return Integer.parseInt(
            prpcSettingsProvider.getDecisionEngineSystemSetting(SETTING_ARCHIVE_RECORD_TTL_DAYS, DEFAULT_ARCHIVE_RECORD_TTL_DAYS));
  }

  @Override
  public boolean setDaysToKeepArchivedRecords(final int daysToKeepArchivedRecords) {
    return prpcSettingsProvider.saveDynamicSystemSetting(SETTING_ARCHIVE_RECORD_TTL_DAYS,
        String.valueOf(daysToKeepArchivedRecords));
  }

  @Override
  public int getIHPredictorsLimit() {
    // Not stored as a setting: it is the threshold of the IH summary predictors KPI, cast to int.
    return (int) AlertUtils.KeyPerformanceIndicator.ADAPTIVE_IH_SUMMARY_PREDICTORS.getThreshold();
  }

  @Override
  public int getArchiveQueueCapacity() {
    return Integer.parseInt(
            prpcSettingsProvider.getDecisionEngineSystemSetting(SETTING_ARCHIVE_QUEUE_CAPACITY, DEFAULT_ARCHIVE_QUEUE_CAPACITY));
  }

  @Override
  public int getArchiveMaxFlushWaitInMinutes() {
    return Integer.parseInt(prpcSettingsProvider.getDecisionEngineSystemSetting(SETTING_ARCHIVE_MAX_FLUSH_WAIT_IN_MINUTES,
            DEFAULT_ARCHIVE_MAX_FLUSH_WAIT_IN_MINUTES));
  }

  @Override
  public ArchiveEnvironmentSetting getArchiveEnvironmentSetting() {
    // A change made elsewhere can take up to 60 seconds to appear here.
    return cachedArchiveEnvironmentSetting.get();
  }

  @Override
  public boolean setArchiveEnvironmentSetting(final String setting) {
    final boolean success = prpcSettingsProvider.saveDynamicSystemSetting(SETTING_ARCHIVE_PRODUCTION_LEVEL_CAPTURE, setting);
    // The memo is expired only after a successful save, so a failed write leaves the cached value
    // in place.
    if (success) {
      cachedArchiveEnvironmentSetting.expire();
    }
    return success;
  }

  @Override
  public Optional<String> getPredictionStudioRepository() {
    // A null from the supplier, meaning no page, becomes Optional.empty.
    return Optional.ofNullable(cachedRepositoryNameSupplier.get());
  }

  @Override
  public void setPredictionStudioRepository(String repository) {
    try {
      // Uses the current thread's PublicAPI directly, unlike the getter, which goes through
      // executeInPrpcContext.
      PublicAPI tools = ThreadContainer.get().getPublicAPI();
      // Passing true creates an unsaved page when none exists, and it is saved below only if the
      // value changes.
      ClipboardPage dsmConfig = openDsmConfigPage(tools, true);

      // A null repository removes the property when one is present.
      if (repository == null && dsmConfig.getIfPresent(PROP_NAME_REPO_NAME) != null) {
        dsmConfig.remove(PROP_NAME_REPO_NAME);
      }

      // The page is saved only when the stored string differs from the requested one. equals(null)
      // is false, so a null repository always reaches the put and the save.
      if (!dsmConfig.getString(PROP_NAME_REPO_NAME).equals(repository)) {
        dsmConfig.putString(PROP_NAME_REPO_NAME, repository);
        tools.getDatabase().save(dsmConfig, false, false, true);
      }
    } catch (DatabaseException e) {
      // Rethrows the DatabaseException, so the cache expiry below runs only when opening, and any
      // save, succeeded.
      Throwables.rethrow(e);
    }

    // Forces the next getPredictionStudioRepository call to re-read the page instead of serving
    // the old name.
    cachedRepositoryNameSupplier.expire();
  }

  @Override
  public boolean useModelExecutions() {
    // The default "true" leaves model executions on when the setting is unset. Any stored value
    // other than "true" in some case turns them off.
    return Boolean.valueOf(
            prpcSettingsProvider.getDecisionEngineSystemSetting(SETTING_NAME_USE_MODEL_EXECUTIONS, "true"));
  }

  @Override
  public boolean setUseModelExecutions(boolean useModelExecutions) {
    return prpcSettingsProvider.saveDynamicSystemSetting(SETTING_NAME_USE_MODEL_EXECUTIONS,
            String.valueOf(useModelExecutions));
  }

  @Override
  public boolean isMultiLevelModelExecutions() {
    // For example, a stored format beginning with multi-level returns true, while the default
    // single-level-v1 returns false.
    return getModelExecutionsFormat().startsWith(PREFIX_MULTILEVEL_MODEL_EXECUTIONS);
  }

  @Override
  public String getModelExecutionsFormat() {
    return cachedModelExecutionsFormat.get();
  }

  @Override
  public boolean setModelExecutionsFormat(String modelExecutionsFormat) {
    final boolean success = prpcSettingsProvider.saveDynamicSystemSetting(SETTING_NAME_MODEL_EXECUTIONS_FORMAT, modelExecutionsFormat);
    // The format memo is expired only after a successful save, so isMultiLevelModelExecutions
    // reflects the new value at once.
    if ( success ) {
      cachedModelExecutionsFormat.expire();
    }
    return success;
  }

  /**
   * Returns the Data-Admin-Connect-DSMConfig ClipboardPage. Optionally, it creates the page if not present.
   */
  private ClipboardPage openDsmConfigPage(PublicAPI tools, boolean createIfNotPresent) throws DatabaseException {
    // The class and name together identify the single DSM config page that openDefault looks up.
    final String CLASS = "Data-Admin-Connect-DSMConfig";
    final String NAME = "DEFAULT";

    HashStringMap propertyParams = new HashStringMap(2);
    propertyParams.putString("pxObjClass", CLASS);
    propertyParams.putString("pyName", NAME);

    Database db = tools.getDatabase();
    ClipboardPage dsmConfig = db.openDefault(propertyParams, true);

    // A newly created page is not saved here. setPredictionStudioRepository saves it only when the
    // repository value changes.
    if (createIfNotPresent && dsmConfig == null) {
      // page not found: create a new one but do not save it here
      dsmConfig = tools.createPage(CLASS, "");
      dsmConfig.getProperty("pyName").setValue(NAME);
    }

    return dsmConfig;
  }
  
  @Override
  public int getCompactionIntervalMinutes() {
    // Uses the string overload so that a non-numeric stored value can be caught below instead of
    // failing the read.
    final String value = prpcSettingsProvider.getDynamicSystemSetting(SETTING_SERVICE_COMPACTION_INTERVAL, DEFAULT_SERVICE_COMPACTION_INTERVAL);
    try {
      return Integer.parseInt(value);
    }
    catch(NumberFormatException nfe) {
      // Logs the bad value and falls back to the default, 240 minutes.
      LOGGER.error("Failed to parse [{}] to integer using default [{}] compaction interval", value, DEFAULT_SERVICE_COMPACTION_INTERVAL, nfe);
      return Integer.parseInt(DEFAULT_SERVICE_COMPACTION_INTERVAL);
    }
  }

  @Override
  public boolean setCompactionIntervalMinutes(int intervalMinutes) {
    return prpcSettingsProvider.saveDynamicSystemSetting(SETTING_SERVICE_COMPACTION_INTERVAL, String.valueOf(intervalMinutes));
  }

  @Override
  public int getReadResponseBatchSize() {
    // the value is memoized for 60 seconds, so changes to the setting are picked up with some lag
    final Integer batchSize = cachedReadResponseBatchSizeSupplier.get();
    LOGGER.trace("Returning setting [{}] value [{}]", SETTING_SERVICE_READ_RESPONSE_BATCH_SIZE, batchSize);
    return batchSize;
  }

  /**
   * Reads with a default of 3000. Values below 1 are clamped: for example, a stored 0 or -5 logs a
   * warning and returns 1.
   */
  private int fetchReadResponseBatchSize() {
    final int batchSize = prpcSettingsProvider.getDynamicSystemSetting(SETTING_SERVICE_READ_RESPONSE_BATCH_SIZE,
        DEFAULT_SERVICE_READ_RESPONSE_BATCH_SIZE);
    if ( batchSize < 1 ) {
      LOGGER.warn("Fetched setting [{}] value [{}] should be higher than [1] -- will default to 1", SETTING_SERVICE_READ_RESPONSE_BATCH_SIZE, batchSize);
      return 1;
    }
    else {
      LOGGER.debug("Fetched setting [{}] value [{}]", SETTING_SERVICE_READ_RESPONSE_BATCH_SIZE, batchSize);
      return batchSize;
    }
  }
  
  /**
   * Holder for the lazy singleton. INSTANCE is built only when getInstance first touches this
   * class.
   */
  private static class AdmSettingsProviderHolder {

    private static final AdmSettingsProvider INSTANCE = new AdmPrpcSettingsProvider();

  }
}
