package com.lanritec.platform.datamgmt;

import com.lanritec.platform.datamanagement.dataapi.IDataAPI;
import com.lanritec.platform.datamgmt.document.DocumentAPI;

/**
 * This will act as an entry point to several Data Management Services
 */
public interface DataManager
{

  /**
   * gets the instance of the document api
   * 
   * @return
   *         the document api
   */
  public DocumentAPI getDocumentAPI();
  
  /**
   * Gives access to the data page, data object, result count and data view metadata automations.
   */
  public IDataAPI getDataAPI();

}
