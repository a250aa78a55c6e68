package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.SearchCapability;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.session.external.async.agent.IQueueManager;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;

public class SearchConflictsHandlerNotifier
{
  private static final String VERSION                        = ModuleVersion.register("$Id:$");
  
  static final LogHelper oLog = new LogHelper(SearchConflictsHandlerNotifier.class);

  public SearchConflictsHandlerNotifier()
  {
  }

  
  /**
   * Adds an entry to queueprocessor with the class, key and update operation. This is checked for conflicts
   * 
   * @param aPage ClipboardPage
   * @param isDelete
   * @param thread
   */
  public void addToConflictsHandlerQueue(ClipboardPage aPage, boolean isDelete, PRThread thread)
  {
    // Does nothing unless ES_INDEX_DATA is active.
    if (isCapabilityActivated(SearchCapability.ES_INDEX_DATA))
    {
      // Also skipped in multitenant environments and when the settings say the conflicts agent is
      // not processing.
      if (isMultitenantEnvironment() || !isConflictsAgentProcessing())
      {
        return;
      }

      try
      {
        // The extra argument asks for pzInsKey to be returned as a String value.
        String workKey = aPage.getString("pzInsKey", true);
        String className = aPage.getString("pyClassName");
        queueToCheckConflicts(isDelete, workKey, className, thread);
      }
      catch (DatabaseException e)
      {
        // Enqueue failures are only logged, so the caller's save or delete still proceeds.
        oLog.error("Caught exception while adding an entry to Conflicts Handler queue", e);
      }
    }
  }

  /*
   * Function to be used for checking conflicts using queue
   */
  private void queueToCheckConflicts(boolean aIsDelete, String workKey, String className, PRThread thread) throws DatabaseException
  {
    oLog.debug("Using  queue to check for conflicts");
    final String queueCategory = "FTSConflictsHandler";
    // The page class and the agent name both come from the same category, so changing it moves
    // both the queue class and the agent.
    ClipboardPage queuePage = thread.createPage("System-Queue-" + queueCategory,"");
    queuePage.putString(".pxWorkClass", className);
    populateCommonQueueMetaData(queuePage, workKey, aIsDelete, "Pega-SearchEngine:" + queueCategory);
    ((IQueueManager) thread.getQueueManager()).enqueueLightWeight(queuePage, false, false);
  }
  
  private void populateCommonQueueMetaData(ClipboardPage queuePage, String aWorkKey, boolean aIsDelete, String agentName)
  {
    // Stored as the text "true" or "false".
    queuePage.putString(".pxIsDelete", Boolean.toString(aIsDelete));
    queuePage.putString(".pyItemStatus", "Scheduled");
    queuePage.putString(".pyAgentName", agentName);
    queuePage.putString(".pxWorkKey", aWorkKey);
  }
  
  /**
   * 
   * Helper method to check if capability is activated
   *
   */
  private boolean isCapabilityActivated(SearchCapability capability)
  {

    return PREngineProvider.getSearch().getSearchCapabilities().isActivated(capability);

  }

  /**
   * Helper method to check if Environment is Multi-Tenant.
   *
   */
  private boolean isMultitenantEnvironment()
  {
    return ((IPRNode) PREngineProvider.getSession().getNodeContainer()).isMultiTenantEnvironment();
  }

  /**
   * Helper method to check the search settings and determine if conflicts agent is processing
   * @return whether the search settings report the conflicts agent as processing
   * 
   */
  private boolean isConflictsAgentProcessing()
  {
    return PREngineProvider.getSearch().getSettings().isConflictsAgentProcessing();
  }
}
