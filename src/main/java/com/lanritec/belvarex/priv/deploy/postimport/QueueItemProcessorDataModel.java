package com.lanritec.belvarex.priv.deploy.postimport;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.ExposeFilter;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * All interaction of the queue item processors with the system, kept separate so it can be replaced in tests.
 */
public interface QueueItemProcessorDataModel
{
  
  public static final String COPYRIGHT = "Copyright (c) 2018  Example Software Co.";
  public static final String VERSION = ModuleVersion.register( "$Id: QueueItemProcessorDataModel.java 0 2019-10-10 14:59:43Z - $" );

  /**
   * @return true if the sync key exists and its value is not empty
   */
  boolean hasImportSyncKey(ClipboardPage queuePage);
  
  /**
   * @return true if the import has completed
   */
  boolean hasImportCompleted(ClipboardPage queuePage);
  
  /**
   * @return true if the queue item is older than the threshold
   */
  boolean hasQueueItemExpired(ClipboardPage queuePage);
  
  /**
   * Queues another queue item just like this one, but with a new date-time one minute in the future
   */
  String queueNewItem(ClipboardPage queuePage);  

  /**
   * returns the initial queue date of the item
   */
  Date getInitialQueueDate(ClipboardPage queuePage);

  /**
   * Returns the properties to populate
   */
  Set<String> getPropertiesToExpose(ClipboardPage queuePage);

  /**
   * Returns class that needs properties populated in its data table
   */
  String getClassToPopulate(ClipboardPage queuePage);

  /**
   * Creates scheduled column population jobs
   */
  void queueColumnPopulationJob(String classToPopulate, Set<String> properties, List<ExposeFilter> filters);
  
  /**
   * @return the corresponding Rule-Declare-Index page associated with a queue item
   */
  ClipboardPage getRuleDeclareIndex(ClipboardPage queuePage);
  
  /**
   * @return the key of the Rule-Application that can access this Rule-Declare-Index
   */
  String getApplicationKey(ClipboardPage ruleDeclareIndex);
  
  /**
   * @return the applies to class for this Rule-Declare-Index
   */
  String getAppliesToClass(ClipboardPage ruleDeclareIndex);

  /**
   * @return true if the given class has a column containing commit date time values
   */
  boolean hasCommitDateTimeColumn(String classToPopulate);
  
  /**
   * Creates a scheduled embedded population job
   */
  void queueEmbeddedPopulationJob(String classToPopulate, String appInsKey);
  
  /**
   * Starts instance migration to the schema for the corresponding class.
   * 
   * @param className The name of the class
   * @param origTable The name of the original table.
   * @param origSchema The name of the original schema, or null if none
   * @param origCatalog The name of the original catalog, or null if none
   * @param origDBName The name of the original database.
   * 
   * @throws PRException thrown if SQL or other failure occurs.
   */
  void migrateInstancesForClass(String className, String origTable, String origSchema, String origCatalog, String origDBName)
      throws PRException;

  /**
   * Checks if table exists for given class in DB
   * @param className the class to check the table for
   * @return true if table exists. false otherwise
   */
  boolean doesTargetTableExistForClass(String className);
}
