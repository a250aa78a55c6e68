/*
 * Starts a data flow service instance by tying its member state to its parent service. In server
 * mode the instance first moves to JOINING if its current state allows that. It then either forces
 * a bootstrap through the parent's Start operation, when the parent failed to join or is stopped,
 * or copies the parent's state, details, error message and stack trace. startServer wraps this in
 * an observable that completes on success and passes any throwable to onError. startClient does
 * none of this state handling.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service;

import com.lanritec.dsm.dnode.api.prpc.service.DsmService;
import com.lanritec.dsm.dnode.api.prpc.service.MemberInfo;
import com.lanritec.dsm.dnode.api.prpc.service.operation.StartOperation;
import com.lanritec.dsm.dnode.api.stream.DataEmitter;
import com.lanritec.dsm.dnode.api.stream.DataObservable;
import com.lanritec.dsm.dnode.api.stream.DataObservables;
import com.lanritec.dsm.dnode.api.stream.DataSubscriber;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * Start operation for a Data Flow service instance.
 */
public class DataFlowServiceInstanceStartOperation extends StartOperation {

  private final DsmService.StateSettableDsmService service;
  private final DsmService parent;

  DataFlowServiceInstanceStartOperation(DsmService.StateSettableDsmService service, DsmService parent) {
    super(service);
    this.service = service;
    this.parent = parent;
  }

  @Override
  protected void initializeServerMode(PublicAPI tools, String replacesNode) {
    // The transition check keeps the update from being attempted from a state that does not allow
    // JOINING. In that case the current state is left as it is.
    if (service.getMemberState().allowsTransitionTo(MemberInfo.MemberState.JOINING)) {
      service.updateStateTo(MemberInfo.MemberState.JOINING);
    }

    // The forced bootstrap also requires that the parent supports an operation named "Start",
    // since that operation is looked up by name and cast to StartOperation.
    if ((parent.getMemberState() == MemberInfo.MemberState.JOINING_FAILED
            || parent.getMemberState() == MemberInfo.MemberState.STOPPED)
        && parent.isSupported("Start")) {
      // parent failed to join or is stopped: force a bootstrap of the parent
      StartOperation instanceStartOperation = (StartOperation) parent.getOperationByName("Start");
      // await waits on the parent's bootstrap within tools. In this branch this code leaves the
      // instance's own state where the JOINING step put it.
      instanceStartOperation.bootstrap(StartOperation.BootstrapMode.FORCE, replacesNode).await(tools);
    } else {
      // otherwise take over the parent's state
      service.updateStateTo(
        parent.getMemberState(),
        parent.getStateDetails(),
        parent.getErrorMessage(),
        parent.getErrorStackTrace()
      );
    }
  }

  @Override
  public DataObservable<Void> startServer(String replacesNode) {
    return DataObservables.create(new DataEmitter<Void>() {
      @Override
      public void emit(PublicAPI tools, DataSubscriber<Void> subscriber) {
        try {
          initializeServerMode(tools, replacesNode);
          // onCompleted is reached only if initializeServerMode returned normally. Any throwable,
          // including one from the parent's bootstrap, goes to onError instead.
          subscriber.onCompleted(tools);
        } catch (Throwable t) {
          subscriber.onError(tools, t);
        }
      }
    });
  }

  @Override
  public DataObservable<Void> startClient() {
    // Client mode returns an observable built with no emitter, so no server-mode state handling or
    // parent bootstrap takes place.
    return DataObservables.create();
  }

}
