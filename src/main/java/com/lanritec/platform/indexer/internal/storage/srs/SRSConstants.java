/*
 * Holds shared constants for search-service indexing. They cover the strategy and deployment group
 * names, the rule and data root prefixes with their entity names and labels, queue processor and
 * item class names, and format strings for log messages. The private constructor means only the
 * static members are used.
 */
package com.lanritec.platform.indexer.internal.storage.srs;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.dispatcher.ExternalStorageServiceImpl;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public class SRSConstants {

  @SuppressWarnings("unused")
  private static final String VERSION = ModuleVersion.register("$Id:$");

  public static final String SRS_INDEXING_STRATEGY_VAL = "srsIndexing";
  public static final String DEPLOYMENT_LEVEL_GROUP_SUFFIX = "Deployment";
  /**
   * Built at class initialization from the search service prefix, a literal '$' and the suffix, so
   * it reads as <prefix>$Deployment. SRSIndexingModule uses it as the deployment group name of the
   * storage definition.
   */
  public static final String SRS_DEPLOYMENT =
      ExternalStorageServiceImpl.SEARCH_SERVICE.getPrefix() + "$" + DEPLOYMENT_LEVEL_GROUP_SUFFIX;
  public static final String ALL_RULES_ROOT = "Rule-";
  public static final String ALL_RULES_ENTITY = "@AllRules";
  public static final String ALL_RULES_LABEL = "All Rules";
  public static final String OTHER_DATA_INSTANCES_ROOT = "Data-";
  public static final String OTHER_DATA_INSTANCES_ENTITY = "@OtherDataInstances";
  public static final String OTHER_DATA_INSTANCES_LABEL = "Other Data Instances";
  public static final String SPECIAL_IS_EXTERNAL_FIELD = "_isexternal";
  /**
   * The fixed GMT zone lets it format Instant values, which carry no zone of their own. Only the
   * GMT calendar day is kept, so a moment late in the evening west of GMT formats as the next day.
   */
  public static final DateTimeFormatter SRS_DATE_FORMATTER =
      DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneId.of("GMT"));
  public static final String MODEL_REMOVE_SEARCH_DELETE_REQUEST_MSG =
      "[Model reset] Sending SRS DataModel Delete Request";
  /**
   * String.format template with four %s slots, in order: the data model name, the class name, then
   * the two parts of the location where the class was found.
   */
  public static final String EMBEDDED_PAGE_NOT_PRESENT_AT_TOP_LEVEL_MSG =
      "[Indexer][Data model: '%s'] The class '%s' is used as a nested embedded class, but it is "
          + "lacking a top-level entity (found at '%s.%s').";
  public static final String CONTROL_QUEUE_PROCESSOR_NAME = "pySASBatchIndexClassesProcessor";
  public static final String CONTROL_QUEUE_ITEM_CLASS = "System-Queue-SASClassToBatchIndexer";
  public static final String BATCH_QUEUE_PROCESSOR_NAME = "pySASBatchIndexProcessor";
  public static final String BATCH_QUEUE_ITEM_CLASS = "System-Queue-SASBatchIndexer";
  public static final String INCREMENTAL_QUEUE_PROCESSOR_NAME = "pySASIncrementalIndexer";
  public static final String INCREMENTAL_QUEUE_ITEM_CLASS = "System-Queue-SASIncrementalIndexer";

  public static final String LANDING_PAGE_CLASS = "Pega-Landing-System-Search";

  /**
   * Four %s slots, in order: a bracketed tag, the track name, the entity being added, and the
   * class it inherits from.
   */
  public static final String ADD_VIRTUAL_ENTITY_MSG =
      "[Model publication][%s][Track: '%s'] Adding virtual entity '%s' inheriting from '%s'";

  private SRSConstants() {}
}
