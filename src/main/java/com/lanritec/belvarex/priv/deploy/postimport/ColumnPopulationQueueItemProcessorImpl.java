/*
 * Schedules column population for one class once the base class finds the related import finished
 * or absent. The queue page supplies the class, the property names and the initial queue date, and
 * every system call goes through the data model.
 */
package com.lanritec.belvarex.priv.deploy.postimport;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.ExposeFilter;
import com.lanritec.belvarex.priv.database.MaxCommitDateTimeFilter;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * This class handles Column Population queue items.
 */
public class ColumnPopulationQueueItemProcessorImpl extends QueueItemProcessorThatWaitsForImport
{
  public static final String COPYRIGHT = "Copyright (c) 2018  Example Software Co.";
  public static final String VERSION = ModuleVersion.register( "$Id: ColumnPopulationQueueItemProcessorImpl.java 0 2019-10-10 14:59:43Z - $" );
  
  /**
   * Kept here as well because the base class holds its own reference privately.
   */
  private QueueItemProcessorDataModel dataModel;
  
  /**
   * The data model does all interaction with the system, so it's all split out into another object to avoid extra complication here.
   * 
   * @param dataModel
   */
  public ColumnPopulationQueueItemProcessorImpl(QueueItemProcessorDataModel dataModel) 
  {
    super(dataModel);
    this.dataModel = dataModel;
  }

  @Override
  protected void processNow(ClipboardPage queuePage) 
  {
    Date initialQueueDate = dataModel.getInitialQueueDate(queuePage);
    Set<String> properties = dataModel.getPropertiesToExpose(queuePage);
    String classToPopulate = dataModel.getClassToPopulate(queuePage);
    
    List<ExposeFilter> filters = new ArrayList<ExposeFilter>();
    // A filter bounded by the initial queue date is added only when the class maps
    // pxCommitDateTime to a column; otherwise population is scheduled with an empty filter list.
    if (dataModel.hasCommitDateTimeColumn(classToPopulate))
    {
      filters.add(new MaxCommitDateTimeFilter(initialQueueDate));
    }    
    
    dataModel.queueColumnPopulationJob(classToPopulate, properties, filters);
  }

}
