/*
 * Wraps a service operation so that it runs on one chosen member of the service. create builds an
 * instance with no node, and withNode returns a copy aimed at a node. execute posts a message that
 * carries only the operation name. The receiving side looks the operation up by that name on its
 * own service, runs it in a platform context and returns its first result. The observable returned
 * by execute comes from the deployment's postMessage.
 */
package com.lanritec.dsm.dnode.impl.prpc.service;

import com.lanritec.dsm.dnode.api.prpc.service.CallableMessage;
import com.lanritec.dsm.dnode.api.prpc.service.DsmService;
import com.lanritec.dsm.dnode.api.prpc.service.MemberInfo;
import com.lanritec.dsm.dnode.api.prpc.service.operation.NodeAwareServiceOperation;
import com.lanritec.dsm.dnode.api.prpc.service.operation.ServiceOperation;
import com.lanritec.dsm.dnode.api.stream.DataObservable;
import com.lanritec.dsm.dnode.util.PrpcRunnable;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.io.Serializable;

/**
 * Runs a {@link ServiceOperation} on another Pega node of the service: the operation's name is posted to the node
 * through the service deployment, the node looks the operation up on its own instance of the service, runs it there
 * and sends back its first result.
 */
public class RemoteServiceOperation<T> extends NodeAwareServiceOperation<T> {

  private final DsmService service;
  private final ServiceOperation<T> operation;
  /**
   * Null for instances made by create; withNode supplies it.
   */
  private final MemberInfo node;

  private RemoteServiceOperation(DsmService service, ServiceOperation<T> operation, MemberInfo node) {
    super(operation.getName(), service);
    this.service = service;
    this.operation = operation;
    this.node = node;
  }

  public static <T> RemoteServiceOperation<T> create(DsmService service, ServiceOperation<T> operation) {
    return new RemoteServiceOperation<>(service, operation, null);
  }

  /**
   * The remote operation targets the given node whatever its state; reachability was decided by the caller.
   */
  @Override
  public NodeAwareServiceOperation<T> withNode(MemberInfo node) {
    return new RemoteServiceOperation<>(service, operation, node);
  }

  @Override
  protected NodeAwareServiceOperation<T> newUnreachableInstance(MemberInfo node) {
    // The same instance is returned, so a node that the base class treats as unreachable still
    // gets the remote operation unchanged.
    return this;
  }

  @Override
  public boolean isAvailable(MemberInfo.MemberState state) {
    // Availability is that of the wrapped operation, judged from the state the caller passes.
    return operation.isAvailable(state);
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  @Override
  public DataObservable<T> execute(PublicAPI tools, ClipboardPage stepPage, ClipboardPage param) {
    // Pages stay on this node: the remote node runs the operation without a step or parameter page.
    return (DataObservable<T>) service.getDeployment().postMessage((CallableMessage) new RemoteOperationMessage(getName()), node);
  }

  /**
   * Runs the named operation on the receiving node's service and answers with its first result.
   */
  static class RemoteOperationMessage implements CallableMessage<Serializable> {
    /**
     * The message is serialized between nodes; the fixed UID keeps both sides' class versions
     * compatible.
     */
    private static final long serialVersionUID = 1L;
    private final String operationName;

    RemoteOperationMessage(String operationName) {
      this.operationName = operationName;
    }

    @Override
    public Serializable call(DsmService service) {
      // This lookup runs on the receiving node's service, not on the sender's.
      final ServiceOperation<?> localOperation = service.getOperationByName(operationName);
      if (localOperation == null) {
        // Thrown when the receiving service has no operation of that name.
        throw new IllegalStateException("Operation [" + operationName + "] is not supported by " + service);
      }
      return ServiceHelper.executeInPrpcContext(new PrpcRunnable<Serializable>() {
        @Override
        public Serializable run(PublicAPI tools) {
          // Only the first emitted item is returned, or null if there is none; an item that is not
          // Serializable fails with a ClassCastException.
          return (Serializable) localOperation.execute(tools, null, null).firstOrNull(tools);
        }
      });
    }
  }
}
