/*
 * Loads a data page asynchronously on a worker thread. It looks up the definition for the rule
 * named in the execution state, builds the instance name and loads the page through the
 * declarative page directory. It then marks the page as async-loaded and hands the result to the
 * async services manager. New-gen page creation is switched on for the requestor under the input's
 * cache key before the load, and the original flag is restored in a finally block.
 * performMiscTasks records a usage snapshot labelled with the ruleset and rule name.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine.pages;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.async.ADPInputData;
import com.lanritec.belvarex.exec.external.async.AsyncServiceInputData;
import com.lanritec.belvarex.exec.external.async.AsyncServiceResultData;
import com.lanritec.belvarex.exec.external.async.ExecutionStateData;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageInstance;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageUtilsAPI;
import com.lanritec.belvarex.exec.internal.async.AsyncDeclarePageServiceResultData;
import com.lanritec.belvarex.exec.internal.async.AsyncServiceBatchTask;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.clipboard.PegaClipboardPage;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

public class DeclarePageLoadBatchTask extends AsyncServiceBatchTask
{
  public static final String VERSION = ModuleVersion.register("$Id: DeclarePageLoadBatchTask.java 0 2019-10-10 14:59:01Z - $");
  private static final LogHelper oLog = new LogHelper(DeclarePageLoadBatchTask.class);
  private static final LogHelper olifecycleLog = new LogHelper("com.lanritec.TRACE.adp_lifecycle");
  public DeclarePageLoadBatchTask(AsyncServiceInputData aInputData, ExecutionStateData aExecStateData,
                                          IPRThread aThread) {
    super(aInputData, aExecStateData, aThread);
  }

  public boolean getStatus() {
    return false;
  }

  public void setErrorStatus(boolean success, String errorMessage, Throwable errorObject) {

  }

  public Throwable getErrorObject() {
    return null;
  }

  public String getErrorMessage() {
    return null;
  }

  @Override
  public boolean performTaskHook(IPRThread aThread) {
    // Stays false when the thread or execution state is null, when no definition is found, when
    // the load returns null, or when anything is thrown; only a non-null instance sets it true.
    boolean pageLoadedSuccessfully = false;
    if(aThread != null){
      String threadName = aThread.getName();
      String requestorId = aThread.getRequestor().getId();
      IPRRequestor requestor = aThread.getRequestor();

      // A null execution state sends control to the else branch, which logs the page as already
      // loaded by the user thread and returns false.
      if(mExecStateData != null){

        // Read before enableNewGenPages changes it so the finally block can put back the
        // requestor's original setting.
        boolean initialNewGenPageFlagOnRequestor = requestor.shouldCreateReduxPage();

        DeclarativePageUtilsAPI utils = (DeclarativePageUtilsAPI) aThread.getDeclarativePageUtils();
        DeclarativePageInstance dpi = null;

        try {
          DeclarativePageDefinitionImpl def = null;

          def = DeclarativePageDefinitionCacheImpl.getCache().getDefinitionIfPresent(aThread, aThread.getRequestor(), mExecStateData.getRuleName());
          /**
           * If the definition is not found, the user thread may have removed it;
           * then dont do anything .
           */

          if(def != null){
           DeclarativePageDirectoryImpl dpDirImpl = (DeclarativePageDirectoryImpl) PREngineProvider.getExec().getDeclarativePageDirectory();
            boolean isTraceEnabled = utils.isTraceEnabled(aThread, "Data Pages", def);
            String dpDisplayName = null;
            // The display name is only computed for tracing; otherwise null is passed to
            // runLoadActivity.
            if(isTraceEnabled)
              dpDisplayName = utils.getDataPageDisplayName(def, ((ADPInputData)mInputData).getParameterPage());

            // The name combines definition, rule name and parameter page, so each parameter set
            // gets its own instance name.
            String dpName = utils.buildDPIName(def, mExecStateData.getRuleName(), ((ADPInputData)mInputData).getParameterPage());
            utils.enableNewGenPages(def.isNewGenEditablePage(), requestor, ((ADPInputData)mInputData).getCacheKey());
            dpi = dpDirImpl.runLoadActivity(aThread, def.getScope(), mExecStateData.getRuleName(), ((ADPInputData)mInputData). getParameterPage(), dpName,
                    dpDisplayName, def, null, isTraceEnabled);

            // A null instance means the load produced no page; pageLoadedSuccessfully stays false
            // but the finally block still reports.
            if(dpi != null)
            {
              ((PegaClipboardPage)dpi.getPage()).setIsThisAnAsyncLoadedDeclarePage(true);
              pageLoadedSuccessfully = true;
            }
          }
        }catch(Throwable t){
          olifecycleLog.error("Requestor:"+requestorId+",thread:"+threadName+": Some unknown error occured while loading async declare page - "+t.getLocalizedMessage(), t);
          // The throwable is kept in mError rather than rethrown, so the finally block still
          // restores the flag and reports a result.
          mError = t;
        }finally{

          /**
           * Whatever is initial flag status we switch it back.
           */
          utils.disableNewGenPages(initialNewGenPageFlagOnRequestor,requestor, ((ADPInputData)mInputData).getCacheKey());
          // dpi may be null here after a failure or a missing definition; the result is built and
          // delivered in every case that reaches this block.
          AsyncServiceResultData asyncServiceResultData =  new AsyncDeclarePageServiceResultData(dpi);
          PREngineProvider.getExec().getAsyncServicesManager().onServiceExecutionFinish(mInputData ,asyncServiceResultData);
          String successOrFailure = pageLoadedSuccessfully ? ". DP Load Successful." : ". DP Load failed.";
          if(olifecycleLog.isInfoEnabled()){
                       olifecycleLog.info("Requestor:"+requestorId+",thread:"+threadName+": Asynchronously loaded a DP - " + ((ADPInputData)mInputData).getCacheKey() + " in thread " +
                    "- " + Thread.currentThread().getName()+successOrFailure);
           }
        }
      }else{
        if(olifecycleLog.isInfoEnabled()){
                       olifecycleLog.info("Requestor:"+requestorId+",thread:"+threadName+": Avoided loading  DP - " + ((ADPInputData)mInputData).getCacheKey() +
                                              " in thread " +
                                              "- " + Thread.currentThread().getName() + " as it was loaded synchronously by " +
                    "user thread.");
         }
       }
    }
    return pageLoadedSuccessfully;
  }

  // Setup appropriate monitor information
  @Override
  protected void performMiscTasks(IPRThread currentThread)
  {
    // For example, ruleset R and rule D_X give the label "R:D_X".
    String procLabel = StringUtils.concat(0, new String[] { mExecStateData.getRulesetName(), ":",
      mExecStateData.getRuleName()
    });
    currentThread.getRequestor().getMonRequestorState().takeUsageSnapshot("MERGED_ADP", procLabel);
  }
}
