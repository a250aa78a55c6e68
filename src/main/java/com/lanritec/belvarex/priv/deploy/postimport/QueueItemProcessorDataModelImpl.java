/*
 * Implements each system interaction the post-import processors need on top of a PegaAPI handle.
 * It reads queue page properties, checks import status and item age, and requeues items. It also
 * schedules column and embedded population, finds the application owning an index rule and starts
 * instance migration. Database failures in lookups and scheduling are rethrown as
 * PRRuntimeException, except in hasImportCompleted, which treats them as a finished import.
 * hasQueueItemExpired and queueNewItem share the initial queue date, so requeued copies keep aging
 * from the first queueing.
 */
package com.lanritec.belvarex.priv.deploy.postimport;

import com.google.common.base.Strings;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.database.ExposeFilter;
import com.lanritec.belvarex.priv.database.IColPopulation;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.deploy.AppRulesetQueryUtil;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.ColumnPopulationException;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This provides the actual impl for interaction to the pega system. See the interface definition javadocs for documentation.
 */
public class QueueItemProcessorDataModelImpl implements QueueItemProcessorDataModel
{
  public static final String COPYRIGHT = "Copyright (c) 2018  Example Software Co.";
  public static final String VERSION = ModuleVersion.register( "$Id: QueueItemProcessorDataModelImpl.java 0 2019-10-10 14:59:43Z - $" );
  private static final LogHelper oLog = new LogHelper(QueueItemProcessorDataModelImpl.class );
  // Used to convert the queue item age into hours
  private static final long MILLIS_PER_HOUR = 60 * 60 * 1000;
  
  // After this many hours, the queue item is no longer requeued
  private static final int HOURS_UNTIL_EXPIRATION_DEFAULT = 24;
  
  /**
   * Setting read by getQueueItemExpirationInHours; a missing, empty or non-numeric value falls
   * back to 24 hours.
   */
  private static final String DASS_QUEUE_ITEM_EXPIRY_RS = "Pega-ImportExport";
  private static final String DASS_QUEUE_ITEM_EXPIRY_KEY = "pzPostImportQueueItemExpirationHours";
  
  // Property constants
  protected static final String SYNC_KEY = "pxImportSynchronizationKey";
  protected static final String SYNC_OPSTATUS = "pyOperationStatus";
  protected static final String QUEUE_ITEM_ID = "pyItemId";
  protected static final String INSTANCE_KEY = "pzInsKey";
  protected static final String CLASS_TO_POPULATE = "pxClassToPopulate";
  protected static final String PROPERTIES_TO_POPULATE = "pxPropertiesToPopulate";
  protected static final String INITIAL_QUEUE_DATE = "pxInitialQueueDateTime";
  protected static final String CREATE_DATE_TIME = "pxCreateDateTime";
  protected static final String QUEUE_ITEM_STATUS = "pyItemStatus";
  protected static final String QUEUE_ITEM_STATUS_SCHEDULED = "Scheduled";
  protected static final String MIN_PROCESSING_TIME = "pyMinimumDateTimeForProcessing";
  protected static final String INDEX_KEY = "pxIndexKey";
  protected static final String RULESET = "pyRuleSet";
  protected static final String RULESET_VERSION = "pyRuleSetVersion";
  protected static final String RDI_APPLIESTO = "pyClassName";
  
  /**
   * Each requeued copy becomes eligible for processing one minute after it is queued.
   */
  protected static final long REQUEUE_OFFSET_MILLISECONDS = 60 * 1000;

  protected PegaAPI pegaAPI;

  public QueueItemProcessorDataModelImpl(PegaAPI pegaAPI)
  {
    this.pegaAPI = pegaAPI;
  }

  /**
   * @return true if the sync key is present on the queue page
   */
  @Override
  public boolean hasImportSyncKey(ClipboardPage queuePage)
  {
    // The property's string form decides: a null or empty string means the item is not tied to an
    // import, so the base class processes it right away.
    return !Strings.isNullOrEmpty(queuePage.getProperty(SYNC_KEY).toString()); 
  }
  
  /**
   * @return true if the sync key operation status is "Done" or the handle is invalid
   */
  @Override
  public boolean hasImportCompleted(ClipboardPage queuePage)
  {
    try
    {
      // The sync key is opened as an instance key; a missing instance counts as completed, so the
      // item is processed instead of being requeued until it expires.
      ClipboardPage logPage = pegaAPI.getDatabase().open(queuePage.getString(SYNC_KEY), false);
      if (logPage == null)
      {
        return true;
      }
      // Only a case-insensitive Done status counts as finished; any other status, including an
      // empty one, keeps the item waiting.
      return "Done".equalsIgnoreCase(logPage.getString(SYNC_OPSTATUS));
    }
    catch (DatabaseException e)
    {
      // We couldn't open it, so assume it's done
      return true;
    }
  }

  /**
   * @return true if the # of hours since initial queue date is greater than the expiration configured in DASS
   */
  @Override
  public boolean hasQueueItemExpired(ClipboardPage queuePage)
  {
    // Without an initial queue date the item never expires here.
    ClipboardProperty initQueueDateProp = queuePage.getIfPresent(INITIAL_QUEUE_DATE);
    if (initQueueDateProp != null)
    {
      Date currentDate = new Date();
      Date initQueueDate = initQueueDateProp.toDate();
      
      // Integer division truncates the age to whole hours, and only an age strictly above the
      // limit expires: with the default 24, an item queued 24 h 59 min ago has age 24 and is not
      // expired, while one queued 25 h ago is.
      long queueItemAge = (currentDate.getTime() - initQueueDate.getTime()) / MILLIS_PER_HOUR;
      if (queueItemAge > getQueueItemExpirationInHours())
      {
        return true;
      }
    }
    return false;
  }
  
  /** 
   * @return the expiration age for the queue item in hours
   */
  private int getQueueItemExpirationInHours()
  {
    // The setting is read anew on every expiry check.
    String hours = pegaAPI.getSystemSettings().getDynamic(DASS_QUEUE_ITEM_EXPIRY_RS, DASS_QUEUE_ITEM_EXPIRY_KEY);
    
    if (Strings.isNullOrEmpty(hours))
    {
      return HOURS_UNTIL_EXPIRATION_DEFAULT;
    }
    
    try 
    {
      // Zero or negative values are used as parsed; with zero, any item at least one hour old
      // expires.
      return Integer.parseInt(hours);
    }
    catch (NumberFormatException nfe)
    {
      return HOURS_UNTIL_EXPIRATION_DEFAULT;
    }
  }
  
  /**
   * Queues a copy of the queue page, with a new minimum date-time that is 1 minute from now.
   * Also preserves the initial queue date.
   */
  @Override
  public String queueNewItem(ClipboardPage queuePage)
  {
    ClipboardPage newQueuePage = queuePage.copy();
    
    // The copy loses the original's item ID and instance key and is set to Scheduled before it is
    // enqueued.
    newQueuePage.remove(QUEUE_ITEM_ID);
    newQueuePage.remove(INSTANCE_KEY);
    newQueuePage.putString(QUEUE_ITEM_STATUS, QUEUE_ITEM_STATUS_SCHEDULED);
    // Add requeue offset to move the min processing time forward
    newQueuePage.getProperty(MIN_PROCESSING_TIME).setValue(new Date(new Date().getTime() + REQUEUE_OFFSET_MILLISECONDS));
    // Preserve the initial queue date - if there isn't one set on the page, get one from the create date time
    newQueuePage.getProperty(INITIAL_QUEUE_DATE).setValue(getInitialQueueDate(queuePage));

    
    // Both values come from the original page and only feed the log and error messages; the
    // instance key must come from there because the copy no longer has one.
    String importID = queuePage.getString(SYNC_KEY);
    String requestID = queuePage.getString(INSTANCE_KEY);
    try {
      oLog.infoForced("Requeuing post-import processing for import " + importID);
      // Returns the queue manager's result for the new item; a DatabaseException becomes a
      // PRRuntimeException naming the import.
      return pegaAPI.getThread().getQueueManager().enqueue(newQueuePage);
    } catch (DatabaseException de) {
      throw new PRRuntimeException("Unable to requeue post-import processing " + requestID + " for import " + importID, de);
    }
    
    }

  /**
   * @return the init queue date set on the page, otherwise the create date time
   */
  @Override
  public Date getInitialQueueDate(ClipboardPage queuePage)
  {
    // Falls back to pxCreateDateTime, so the first requeue writes the creation time as the initial
    // date that all later copies then carry.
    ClipboardProperty prop = queuePage.getIfPresent(INITIAL_QUEUE_DATE);
    if (prop != null)
    {
      return prop.toDate();
    }
    
    return queuePage.getProperty(CREATE_DATE_TIME).toDate();
  }

  /**
   * @return the properties to populate
   */
  @Override
  public Set<String> getPropertiesToExpose(ClipboardPage queuePage)
  {
    Set<String> props = new HashSet<String>();
    ClipboardProperty properties = queuePage.getProperty(PROPERTIES_TO_POPULATE);
    // Values are indexed from 1 to size inclusive; duplicates collapse in the set, and an empty
    // list yields an empty set.
    for (int i = 1; i <= properties.size(); i++)
    {
      props.add(properties.getPropertyValue(i).toString());
    }
    
    return props;
  }

  @Override
  public String getClassToPopulate(ClipboardPage queuePage)
  {
    return queuePage.getString(CLASS_TO_POPULATE);
  }

  @Override
  public void queueColumnPopulationJob(String classToPopulate, Set<String> properties, List<ExposeFilter> filters)
  {
    try
    {
      IColPopulation colPop = pegaAPI.getColumnPopulationAPI();
      // A ColumnPopulationException skips the success log and is rethrown unchecked.
      colPop.schedulePopulationForProperties(classToPopulate, properties, null, null, null, null, filters, true);
      oLog.infoForced("Column population for class " + classToPopulate +  " scheduled successfully.");
    }
    catch (ColumnPopulationException e)
    {
      throw new PRRuntimeException("Unable to schedule scalar property optimization.", e);
    }
  }

  @Override
  public ClipboardPage getRuleDeclareIndex(ClipboardPage queuePage)
  {
    // The index key from the queue page is opened as an instance key; a DatabaseException is
    // rethrown unchecked with the key in its message.
    String rdiKey = queuePage.getString(INDEX_KEY);
    try 
    {
      return pegaAPI.getDatabase().open(rdiKey, false);
    }
    catch (DatabaseException ex)
    {
      throw new PRRuntimeException("Failed to open Rule-Declare-Index with key '" + rdiKey + "'", ex);
    }
  }

  @Override
  public String getApplicationKey(ClipboardPage ruleDeclareIndex)
  {
    String ruleSet = ruleDeclareIndex.getString(RULESET);
    String version = ruleDeclareIndex.getString(RULESET_VERSION);
    
    // Set up the list page holding the prepared value for the query
    ClipboardPage listPage = pegaAPI.createPage("Code-Pega-List", "listPage");
    listPage.putString("pyMaxRecords", "0");
    // The ruleset name becomes the first prepared value, which the query from constructSQLQuery
    // references as pyPreparedValues(1), so it must be added before executeRDB runs.
    listPage.getProperty("pyPreparedValues").add(ruleSet);
    
    try 
    {
      pegaAPI.getDatabase().executeRDB(constructSQLQuery(), listPage);
      // The query fills listPage.pxResults, which findContainingApp then walks.
      return findContainingApp(listPage, ruleSet, version);
    } 
    catch (DatabaseException e)
    {
      throw new PRRuntimeException("Failed to determine associated application for Rule-Declare-Index.", e);
    }
  }
  
  private String constructSQLQuery()
  {
    StringBuilder sqlBuilder = new StringBuilder();
    
    // Selects the application keys that index references record for the given ruleset name, in
    // descending key order; the quoted alias keeps the column readable as pxInsIndexedKey.
    sqlBuilder.append("select pxInsIndexedKey as \"pxInsIndexedKey\" from ");
    sqlBuilder.append("{CLASS:Index-Reference}");
    sqlBuilder.append(" where pxObjClass = 'Index-Reference'");
    sqlBuilder.append(" and pxIndexPurpose = 'RuleReference'");
    sqlBuilder.append(" and pxInsIndexedClass = 'Rule-Application'");
    sqlBuilder.append(" and pxRuleObjClass = 'Rule-RuleSet-Name'");
    sqlBuilder.append(" and pyRuleName = ");
    // Refers to the first prepared value on listPage instead of embedding the ruleset name in the
    // query text.
    sqlBuilder.append("{listPage.pyPreparedValues(1)}");
    sqlBuilder.append(" order by pxInsIndexedKey desc");
    
    return sqlBuilder.toString();
  }
  
  private String findContainingApp(ClipboardPage listPage, String ruleset, String version) throws DatabaseException
  {
    AppRulesetQueryUtil util = pegaAPI.getRuleMgmtUtils().getAppRulesetQueryUtil();
    // Look at pxResults
    Iterator<ClipboardProperty> results = listPage.getProperty("pxResults").iterator();
    // The first application in query order whose page opens and contains ruleset:version wins. For
    // ruleset MyRS and version 01-01-01 the spec string is MyRS:01-01-01. Keys that open to null
    // are skipped, and null is returned when none match.
    while (results.hasNext()) 
    {
      String appInsKey = results.next().getPageValue().getString("pxInsIndexedKey");
      // Open the application page and see if the ruleset/version combo is there...
      ClipboardPage appPage = pegaAPI.getDatabase().open(appInsKey, false);
      if (appPage != null) 
      {
        if (util.containsRuleSetVersion(appPage, pegaAPI.getRuleSetSpec(ruleset + ":" + version))) 
        {
          return appInsKey;
        }
      }
    }
    
    // No application found.
    return null;
  }

  @Override
  public String getAppliesToClass(ClipboardPage ruleDeclareIndex)
  {
    return ruleDeclareIndex.getString(RDI_APPLIESTO);
  }

  @Override
  public boolean hasCommitDateTimeColumn(String classToPopulate)
  {
    try
    {
      // Any non-empty column name for pxCommitDateTime counts as present; a lookup failure is
      // rethrown unchecked.
      String column = pegaAPI.getDatabase().getColumnForProperty(classToPopulate, "pxCommitDateTime");
      return !Strings.isNullOrEmpty(column);
    }
    catch (DatabaseException de)
    {
      throw new PRRuntimeException("Unable to determine column name for property.", de);
    }
  }

  @Override
  public void queueEmbeddedPopulationJob(String classToPopulate, String appInsKey)
  {
    try
    {
      IColPopulation colPop = pegaAPI.getColumnPopulationAPI();
      // appInsKey may be null when getApplicationKey found no application; it is passed on
      // unchanged.
      colPop.schedulePopulation(classToPopulate, null, appInsKey, null, true, true);
      oLog.infoForced("Embedded population for class " + classToPopulate + " scheduled successfully.");
    }
    catch (ColumnPopulationException ex)
    {
      throw new PRRuntimeException("Unable to schedule embedded property optimization.", ex);
    }
  }

  @Override
  public void migrateInstancesForClass(String className, String origTable, String origSchema, String origCatalog,
      String origDBName) throws PRException 
  {
    // Delegates directly; a PRException reaches the migration processor, which wraps it.
    pegaAPI.getRuleMgmtUtils().migrateInstancesForClass(className, origTable, origSchema, origCatalog, origDBName);
  }

  @Override
  public boolean doesTargetTableExistForClass(String className)
  {
    // Uses the current thread's database, cast to PegaDatabase, rather than the pegaAPI handle
    // used by the other methods here.
    PegaDatabase db = (PegaDatabase) ThreadContainer.get().getDatabase();
    return db.doesTableExistForClass(className);
  }

}
