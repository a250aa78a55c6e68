package com.lanritec.platform.executor.queueprocessor.internal;

import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import com.lanritec.belvarex.session.external.authorization.RequestDescriptor;
import com.lanritec.platform.executor.internal.util.SafeApiSupplier;

/**
 * Runnable that tracks its own lifecycle state, so a poller in another thread can see when it
 * ends.
 */
public abstract class BatchTask implements Runnable {

  /**
   * Volatile because state is written by the pool thread and read by the polling thread in
   * CircuitBreaker.
   */
  private volatile STATE state;
  public enum STATE {
     /**
     * initial and only set once.
     */
     INIT,
     /**
     * request is queued in delegator and not yet picked up for execution.
     */
     QUEUED,
     /**
     * batch execution are on going.
     */
    RUNNING,
     /**
     * failure during initialization or execution.
     */
    FAILED,
     /**
     * terminal state and is final.
     */
    FINISHED;
  }

  private static final String VERSION = ModuleVersion.register("$Id:$");

  /*
   * Use to log messages.
   */
  private static final LogHelper oLog = new LogHelper(BatchTask.class);

  PRSessionProviderForModules sessionProvider;

  /**
   * Constructor of BatchTask with a session provider.
   * 
   * @param sessionProvider the session provider used to borrow a requestor
   */
  public BatchTask(final PRSessionProviderForModules sessionProvider) {
    this.sessionProvider = sessionProvider;
    state = STATE.INIT;
  }


  public STATE getState() {
      return state;
  }

  /**
   * Expected to be called by the submitter before the task is handed to an executor.
   */
  public void queued() {
      state = STATE.QUEUED;
  }

  @Override
  public void run() {
    //before executor initialization
    before();
    //execute the task
    Throwable exception = null;
    try {
      executeInBorrowedRequestor();
    } catch(Throwable t) {
      exception = t;
    } finally {
      //after execution
      after(exception);
    }
  }

  /**
   * Called right after the batch execution to set the final state.
   */
  void after(Throwable exception) {
    if(exception != null) {
      state = STATE.FAILED;
    } else {
      state = STATE.FINISHED;
    }
    if(oLog.isDebugEnabled() ) {
      oLog.debug("state of task is finally set to = %s", state == null ? "NA" :state.toString());
    }
  }

  /**
   * check if state is either finished or failed.
   * @return finished or failed
   */
  public boolean isFinished() {
    // Both FAILED and FINISHED count as terminal, so this cannot tell success from failure.
    return (this.state == STATE.FINISHED || this.state == STATE.FAILED);
  }

  /**
   * Called at the start of run, right before the batch execution.
   */
  public void before() {
    state = STATE.RUNNING;
  }

  /**
   * Abstract method to run a batch task.
   *
   * @param tools - the public API used for the task.
   */
  public abstract void execute(PublicAPI tools);

  /**
   * executes the batch in a borrowed requestor thread's context.
   */
  public void executeInBorrowedRequestor() {
    // The task body runs in a requestor borrowed under the default shared tenant; the lambda's
    // empty return value is not used.
    this.sessionProvider.doWithRequestorLocked(
                    new RequestDescriptor(PRRequestor.RequestorType.BATCH),
                    0,
                    -1L,
                    null,
                    null,
                    null,
                    null,
                    (aRequestor, aBase1, aBase2, aInputs, aInfo) -> {
                      // try-with-resources closes the SafeApi after execute returns or throws.
                      try (final SafeApiSupplier.SafeApi safeApi = new SafeApiSupplier(aRequestor::getThread, sessionProvider).get()) {
                        execute(safeApi.getTools());
                      }
                      return "";
                    },
                    false,
                    false,
                    TenantIdentifier.oDefaultShared);
  }
}
