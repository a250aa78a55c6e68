/*
 * Handles one sync pass: preProcess receives the set of data source names, case summaries arrive
 * as clipboard pages, records are packaged or retained by record class and record ID, and
 * postProcess takes no arguments.
 */
package com.lanritec.belvarex.priv.runtime.packaging;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Set;

public interface ISyncHandler
{
  public void preProcess(Set<String> dataSources);
  
  public void postProcess();
  
  public void processWorkItem(ClipboardPage caseSummary);
  
  public void packageItem(String recordClass, String recordID);
  
  /**
   * Add the item to be retained
   */
  public void retainItem(String recordClass, String recordID);
}
