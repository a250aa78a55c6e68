/*
 * Indexes the entries reported by the database's system index. performIndexing reads the pxProcess
 * page and skips the run when the node status is Unknown or the incremental-indexing validation
 * fails. It then uses the pyLastSystemIndex property on the admin system page as a run marker. The
 * first run only sets that marker to the current time. Later runs reset it, fetch entries as a map
 * of row pages keyed 0 to size minus 1, filter them by type and required fields, and pass the
 * collected instance keys and parameters to the rule indexer in one updateIndex call. The
 * page-based and incremental-management entry points only log an error.
 */
package com.lanritec.belvarex.search.internal;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.PegaNode;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.belvarex.search.external.IndexerAgent;
import com.lanritec.belvarex.search.external.PRSearchProvider;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 *  This class performs system indexing of the entries returned by the database's system index.
 * 
 */
public class SystemIndexerAgent implements IndexerAgent {

  private static final String VERSION = ModuleVersion.register("$Id: SystemIndexerAgent.java 183889 2016-03-28 02:17:00Z SamTaylor $");
  private static final LogHelper oLog = new LogHelper(SystemIndexerAgent.class);

  /**
   * Returns a new agent on every call; the agent has no instance fields, so separate instances
   * behave alike.
   */
  public static IndexerAgent getInstance() {
    return new SystemIndexerAgent();
  }

  /**
   * {@inheritDoc}
   * 
   */
  @Override
  public void performIndexing() {

    // Fetch the system index entries and index the corresponding records.
    //  If fetching the entries fails, a PRRuntimeException is thrown.

    PublicAPI tools = ThreadContainer.get().getPublicAPI();
    PRSearchProvider search = PREngineProvider.getSearch();
    ClipboardPage pProcess = tools.findPage("pxProcess");
    
    // Don't index when the node status is Unknown.
    if (!"Unknown".equalsIgnoreCase(pProcess.getProperty("pxSystemNodeStatus").getStringValue())) {
     // When the check fails the method returns before pyLastSystemIndex is read or changed, so the
     // marker keeps its old value.
     if( !LuceneUtils.validateForIncrementalIndexing(tools, pProcess, oLog)){
       return;
     }
      ClipboardPage pAdminSystem = pProcess.getProperty("pxAdminSystem").getPageValue();
      ClipboardProperty cbpLastPulse = pAdminSystem.getProperty("pyLastSystemIndex");

      Map hshPulseData = null;
      int nPulseEntries = 0;

      DateTimeUtils dateUtil = PREngineProvider.getExec().getDateTimeUtils();
      String currentTimeStamp = dateUtil.getCurrentTimeStamp();
      Date dtCurrent = dateUtil.parseDateTimeStamp(currentTimeStamp);
      
      // An empty marker means no earlier run: it is set to the current time and no entries are
      // fetched, so the first call only arms the agent.
      if ( cbpLastPulse.isEmpty()) {        
        // First time, initialize pyLastSystemIndex to now and do not attempt indexing.
        cbpLastPulse.setValue( dtCurrent );
        oLog.info("[ Indexer ] System Indexer Initialized.");        
      }
      else {
        try {
          if (oLog.isDebugEnabled()) {
            oLog.debug("Performing system indexing...");
          }
          // The marker is advanced before the database call, so it moves forward even if
          // performSystemIndex throws.
          cbpLastPulse.setValue( dtCurrent );
          hshPulseData = tools.getDatabase().performSystemIndex();
          nPulseEntries = hshPulseData.size();
        }
        catch ( Exception ex ){
          // Anything thrown in the try block is rethrown as PRRuntimeException and ends this run,
          // including a NullPointerException from size() when the database call returns null.
          throw new PRRuntimeException(" [ Indexer ] The System Indexer encountered an error. Contact your BelvaRex and database administrators immediately.", ex);
        }

        if (oLog.isDebugEnabled()) {
          oLog.debug("Number of index entries found: " + nPulseEntries);
        }
        
        if ( nPulseEntries > 0 ) {
          
          // Keyed by instance key with the parameter string as value; a later row with the same
          // key overwrites an earlier one, e.g. rows K1→A then K1→B leave only K1→B.
          Map indexUpdates = new HashMap();

          for ( int i = 0; i < nPulseEntries; i++ ) {

            // Rows are looked up by Integer keys 0 to size minus 1; a missing key gives a null
            // row, which is logged and skipped.
            ClipboardPage cbpRow = (( ClipboardPage )hshPulseData.get( new Integer( i )));
            if ( cbpRow == null ) {
              oLog.error( "Encountered missing index entry at position " + i );
              continue;
            }
            String sClassName = cbpRow.getString( "PZOBJCLASS" );
            String sInsKey    = cbpRow.getString( "PZKEYSTRING" );
            String sCCType    = cbpRow.getString( "PZCLEARCACHETYPE" );
            String sParameters =cbpRow.getString("PZPARAMETERS"); 
            // The tenant ID may be absent and is only used on multi-tenant nodes below.
            String sTenantId = cbpRow.getStringIfPresent("PZTENANTID");
            try {
              // Only "Index", "Cache" or "RFDEL" requests are indexed, and only if they have parameters
              if ( "Index".equals( sCCType ) || "Cache".equals( sCCType ) || "RFDEL".equals(sCCType)) {
                // A row of an accepted type is used only when it has a non-empty class name other
                // than the one excluded class, a non-empty instance key and non-empty parameters;
                // otherwise a warning is logged. Rows of other types are skipped without any log.
                if ( sClassName != null && !"".equals( sClassName ) && !"PegaAccel-CEPSetup".equals(sClassName) && 
                     sInsKey != null && !"".equals( sInsKey ) && sParameters != null && !"".equals( sParameters ) ) {
                  if (oLog.isDebugEnabled()) {
                    oLog.debug("Indexed entry is " + sInsKey);
                    oLog.debug("Parameters are " + sParameters);
                  }
                  // On multi-tenant nodes the tenant is appended so the same instance in two
                  // tenants stays distinct: K1 with tenant t1 becomes K1;t1, and K1 with no tenant
                  // becomes K1;shared.
                  if (((PegaNode)tools.getRequestor().getNode()).isMultiTenantEnvironment()) {
                    if (sTenantId == null) {
                      sTenantId = "shared";
                    }
                    sInsKey = sInsKey + ";" + sTenantId;
                    indexUpdates.put(sInsKey, sParameters);
                  }
                  else {
                    indexUpdates.put(sInsKey, sParameters);
                  }
                }
                else {
                  if (oLog.isWarnEnabled()) {
                    oLog.warn("[ Indexer ] Bad data encountered in updates list. Contact your BelvaRex administrator to file a possible bug report.");
                  }
                }
              }
            }
            catch ( Exception e ) {
              // A failing row is logged with its fields and the loop moves to the next index, so
              // one bad row does not stop the batch.
              oLog.error( "Encountered unhandled error processing index entries(" + e.getClass().getName() + "): " + e.getMessage(), e );
              oLog.error( "Class Name = " + sClassName + ", InsKey = " + sInsKey + ", Type = " + sCCType + ", Params = " + sParameters );
            }
          }
          try {
            // The rule indexer is called once with all collected updates, and only when at least
            // one row passed the filters.
            if(!indexUpdates.isEmpty()){            
              search.getRuleIndexer().updateIndex(indexUpdates);
            }
            
          }
          catch ( Exception ex ) {
            // Failures in the index update are logged but not rethrown, unlike fetch failures
            // above, so the run ends normally.
            oLog.error( " [ Indexer ] The System Indexer encountered an error", ex );
          }
        }
      }
    }
  }

  /**
   * @see IndexerAgent#performIndexing(ClipboardPage)
   */
  @Override
  public void performIndexing(ClipboardPage aPage) {
    // Only logs an error; the page is ignored and nothing is indexed.
    oLog.error("Incremental Indexing using QueueProcessor is not supported for SystemIndexer Agent");
  }
  
  /**
   * @see IndexerAgent#manageIncrementalIndexer()
   */
  @Override
  public void manageIncrementalIndexer() {
    // Like the page overload, this only logs an error and starts or stops nothing.
    oLog.error("Incremental Indexing using QueueProcessor is not supported for SystemIndexer Agent");
  }  
  
}
