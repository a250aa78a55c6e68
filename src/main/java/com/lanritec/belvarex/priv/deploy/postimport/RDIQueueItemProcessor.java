/*
 * Schedules embedded-property population for the class an index rule applies to, once the base
 * class finds the related import finished or absent.
 */
package com.lanritec.belvarex.priv.deploy.postimport;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Class to process embedded population for class based on RDI
 * 
 * This also happens after an import.
 */
public class RDIQueueItemProcessor extends QueueItemProcessorThatWaitsForImport
{
  public static final String COPYRIGHT = "Copyright (c) 2018  Example Software Co.";
  public static final String VERSION = ModuleVersion.register( "$Id: RDIQueueItemProcessor.java 0 2019-10-10 14:59:43Z - $" );
  private static final LogHelper oLog = new LogHelper(RDIQueueItemProcessor.class );
  private final QueueItemProcessorDataModel dataModel;
  
  public RDIQueueItemProcessor(QueueItemProcessorDataModel dataModel) 
  {
    super(dataModel);
    this.dataModel = dataModel;
  }

  @Override
  protected void processNow(ClipboardPage queuePage)
  {
    // The index rule page is loaded first because both the applies-to class and the owning
    // application key are read from it; the key can be null when no application contains the
    // rule's ruleset version.
    ClipboardPage rdiPage = dataModel.getRuleDeclareIndex(queuePage);
    String classToPopulate = dataModel.getAppliesToClass(rdiPage);
    String appKey = dataModel.getApplicationKey(rdiPage);
    dataModel.queueEmbeddedPopulationJob(classToPopulate, appKey);
  }

}
