package com.lanritec.belvarex.priv.deploy.postimport;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * This class handles queue items that are expected to be processed after an import is complete.
 */
abstract class QueueItemProcessorThatWaitsForImport implements QueueItemProcessor
{
  public static final String COPYRIGHT = "Copyright (c) 2018  Example Software Co.";
  public static final String VERSION = ModuleVersion.register( "$Id: QueueItemProcessorThatWaitsForImport.java 0 2019-10-10 14:59:43Z - $" );
  
  private QueueItemProcessorDataModel dataModel;
  
  /**
   * The data model does all interaction with the pega-system, so it's all split out into another object to avoid extra complication here.
   * 
   * @param dataModel
   */
  public QueueItemProcessorThatWaitsForImport(QueueItemProcessorDataModel dataModel) 
  {
    this.dataModel = dataModel;
  }

  @Override
  public void process(ClipboardPage queuePage) 
  {
    
    // Runs right away when there is no import to wait for or the import is finished; otherwise the
    // item is requeued to run about one minute later.
    if (!dataModel.hasImportSyncKey(queuePage) || dataModel.hasImportCompleted(queuePage))
    {
      processNow(queuePage);
    }
    else 
    {
      // An expired item is neither processed nor requeued, so its work is dropped without an
      // error.
      if (!dataModel.hasQueueItemExpired(queuePage))
      {
        dataModel.queueNewItem(queuePage);
      }
    }
    
  }

  /**
   * Handles processing a queue item immediately
   * 
   * @param queuePage
   */
  protected abstract void processNow(ClipboardPage queuePage);
}
