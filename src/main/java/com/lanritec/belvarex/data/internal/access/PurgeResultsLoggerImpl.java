/*
 * Saves one purge result as a Log-PurgeResults record through the current thread's database. The
 * record's timestamp, task sequence, name, message, start time and end time are copied from the
 * PurgeResult, along with a label built from the sequence, name and message.
 */
package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.data.external.PurgeResultsLogger;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.platform.logicaldatastore.databroker.internal.PurgeResult;

public class PurgeResultsLoggerImpl implements  PurgeResultsLogger{

  private static final String VERSION = ModuleVersion.register("$Id: PurgeResultLogImpl.java  cbrown $");
  static final LogHelper oLog = new LogHelper(PurgeResultsLoggerImpl.class);


  /**
   * Persist the purge result record to Log-PurgeResults
   *
   */
  @Override
  public void savePurgeResults(Object purgeObject) throws DatabaseException {
    try {
      // The argument must be a PurgeResult; any other type throws ClassCastException, which this
      // method does not catch.
      PurgeResult purgeResult = (PurgeResult)purgeObject;
      PRThread gThread = ThreadContainer.get();
      ClipboardPage purgeResultPage = gThread.createPage("Log-PurgeResults", "");
      purgeResultPage.getProperty("pyCycleTimestamp").setValue(purgeResult.getPurgeTimestamp());
      purgeResultPage.getProperty("pyCycleTaskSequence").setValue(purgeResult.getPurgeTaskSequence());
      purgeResultPage.putString("pyTaskName", purgeResult.getPurgeTaskName());
      purgeResultPage.putString("pyTaskMessage", purgeResult.getPurgeTaskMessage());
      purgeResultPage.getProperty("pyTaskStartTime").setValue(purgeResult.getPurgeTaskStartTime());
      purgeResultPage.getProperty("pyTaskEndTime").setValue(purgeResult.getPurgeTaskEndTime());
      // The label joins sequence, name and message with spaces, so sequence 3, name Purge and
      // message Done give "3 Purge Done".
      purgeResultPage.putString("pyLabel",purgeResult.getPurgeTaskSequence()+" "+purgeResult.getPurgeTaskName()+" "+purgeResult.getPurgeTaskMessage());
      // The page is locked before the save, and the save is committed at once, one commit per
      // result.
      gThread.getDatabase().getLockManager().lock(purgeResultPage, true);
      gThread.getDatabase().save(purgeResultPage,false,false);
      gThread.getDatabase().commit();
   } catch ( DatabaseException Ex) {
       // Failures are logged and then rethrown unchanged to the caller.
       oLog.error("Exception saving Purge Result to Log-PurgeResults",Ex);
       throw(Ex);
     }
  }

}
