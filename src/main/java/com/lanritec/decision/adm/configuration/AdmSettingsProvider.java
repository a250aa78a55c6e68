package com.lanritec.decision.adm.configuration;

import java.util.Optional;

/**
 * ADM Settings provider to get/set administrative settings.
 */
public interface AdmSettingsProvider {
  /**
   * Whether to generate predictor snapshots during an update cycle.
   */
  boolean DEFAULT_UPDATE_ON_SNAPSHOT = false;
  
  /**
   * Whether to keep all snapshot data; instead of only the latest within a pxSnapshotTime interval.
   */
  boolean DEFAULT_KEEP_ALL_SNAPSHOT_PRED_DATA = false;

  /**
   * Are all predictor snapshots stored during an update cycle.
   *
   * @return Whether snapshots should be stored.
   */
  Optional<Boolean> snapshotOnUpdate();

  /**
   * Updates the snapshot setting.
   *
   * @param snapshotOnUpdate
   *     Whether to update snapshot setting.
   * @return true if the setting was successfully updated; false otherwise.
   */
  boolean setSnapshotOnUpdate(boolean snapshotOnUpdate);

  /**
   * Are all predictor snapshots kept.
   *
   * @return Whether we should keep only the latest snapshot per interval or all snapshots.
   */
  Optional<Boolean> keepAllPredictorSnapshots();

  /**
   * Gets the number of days to retain monitoring data, by default 180
   *
   * @return
   *     days to keep monitoring data
   */
  int getDaysToKeepMonitoringData();

  /**
   * Sets the number of days to retain monitoring data.
   *
   * @param daysToKeepMonitoringData
   *     Number of days
   *
   * @return true if the setting was successfully updated; false otherwise.
   */
  boolean setDaysToKeepMonitoringData(final int daysToKeepMonitoringData);

  /**
   * Returns the number of days to keep archived records.
   * 
   * @return the number of days
   */
  int getDaysToKeepArchivedRecords();

  /**
   * Updates the number of days to keep archived records.
   * 
   * @param daysToKeepArchivedRecords number of days to keep the archived records
   * @return true if the setting was successfully updated; false otherwise.
   */
  boolean setDaysToKeepArchivedRecords(final int daysToKeepArchivedRecords);

  /**
   * Returns the limit on the number of IH summary predictors.
   *
   * @return the predictor limit
   */
  int getIHPredictorsLimit();

  /**
   * Returns the capacity of the bounded buffer for archiving objects.
   *
   * @return capacity of the bounded buffer.
   */
  int getArchiveQueueCapacity();
  
  /**
   * Returns the max waiting time to flush writes to the database
   *
   * @return the wait time in minutes
   */
  int getArchiveMaxFlushWaitInMinutes();

  /**
   * Returns the environment setting for which environments data should be archived.
   * Based on the environment where the Prediction Studio is hosted.
   *
   * @return ArchiveEnvironmentSetting to use
   */
  ArchiveEnvironmentSetting getArchiveEnvironmentSetting();

  /**
   * Change the production level capture setting to 'setting'. This setting is used to determine for
   * which environments data is archived.
   *
   * @param setting
   *            The new production level setting.
   *
   * @return Whether the setting was update successfully.
   */
  boolean setArchiveEnvironmentSetting(String setting);

  /**
   * Returns the currently attached Repository Name or empty
   */
  Optional<String> getPredictionStudioRepository();

  /**
   * Sets the Prediction Studio repository to {@code repository}
   */
  void setPredictionStudioRepository(String repository);

  /**
   * Whether to use the new Model Executions (pz table) or not
   */
  boolean useModelExecutions();

  /**
   * Enables or disables the use of new data mart tables for model executions.
   *
   * @param useModelExecutions
   *     Whether to use new tables or not.
   * @return true if the setting was updated; false otherwise.
   */
  boolean setUseModelExecutions(boolean useModelExecutions);

  /**
   * Whether to use the multi-level Model Executions (pz table) or not
   */
  boolean isMultiLevelModelExecutions();

  /**
   * Returns the specific format for Model Executions (pz table)
   */
  String getModelExecutionsFormat();

  /**
   * Sets the specific format for Model Execution (pz table)
   * @param modelExecutionsFormat the new format
   * @return true if the setting was updated; false otherwise.
   */
  boolean setModelExecutionsFormat(String modelExecutionsFormat);

  /**
   * Returns if Gradient Boosting models can be created or kept
   */
  Optional<Boolean> isGradientBoostingEnabled();

  /**
   * Returns the legacy setting for full auditability setting.
   * (needed for migration)
   */
  Optional<Boolean> getLegacyFullAuditabilitySetting();

  /**
   * Returns the compaction interval, or {@link AdmService} memory compaction in minutes, with default 4 hours
   *
   * @return
   *     memory compaction interval in minutes
   */
  int getCompactionIntervalMinutes();

  /**
   * Set the memory compaction interval in minutes
   *
   * @return true if the setting was successfully updated for {@link com.lanritec.decision.adm.service.AdmService};
   *         false otherwise.
   */
  boolean setCompactionIntervalMinutes(int intervalMinutes);

  /**
   * Returns the {@link com.lanritec.decision.adm.service.AdmService} maximum number
   * of objects to place into a {@link com.lanritec.charlatan.messaging.api.response.read.ReadResponse}.
   * 
   * @return batch size that will be sent
   */
  int getReadResponseBatchSize();

}
