package com.lanritec.dsm.dnode.api.prpc.service.operation;

import com.google.common.collect.ImmutableSet;
import com.lanritec.dsm.dnode.api.dataset.operation.Operation;
import com.lanritec.dsm.dnode.api.prpc.service.MemberInfo;
import com.lanritec.dsm.dnode.api.stream.DataObservable;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Set;

/**
 * A Pega operation that can be invoked on a service
 */
public abstract class ServiceOperation<T> extends Operation<T> {
  public static final String SERVICE_OPERATION_CLASS = "Embed-Decision-Service-Operation";
  /**
   * An empty set, used as the marker for a cluster state that is not known.
   */
  public static final ImmutableSet<MemberInfo.MemberState> UNKNOWN_CLUSTER_STATE = ImmutableSet.of();

  public ServiceOperation(String name) {
    super(name);
  }

  @Override
  public DataObservable<T> execute(PublicAPI tools, ClipboardPage stepPage, ClipboardPage param) {
    // Subclasses that can run from a flow step must override this; the default always throws.
    throw new UnsupportedOperationException();
  }

  @Override
  public String getParamClass() {
    return SERVICE_OPERATION_CLASS;
  }


  /**
   * States that this operation is able to work with a node in a given state
   *
   * @param state state
   * @return true when the operation is able to process the node
   */
  public boolean isAvailable(MemberInfo.MemberState state) {
    return true;
  }

  /**
   * States that this operation is visible in the UI for a node in a given state
   *
   * @param pega  the Pega reflective API
   * @param state The state of the member
   * @return true if the operation should be visible
   */
  public boolean isVisible(PegaAPI pega, MemberInfo.MemberState state) {
    return true;
  }

  /**
   * States that this operation is able to work with a cluster in a given state
   *
   * @param clusterState state
   * @return true when the operation is able to process the node
   */
  public boolean isAvailable(Set<MemberInfo> clusterState) {
    return true;
  }

  /**
   * Marks the public operations of a service.
   */
  @Target({ElementType.METHOD})
  @Retention(RetentionPolicy.RUNTIME)
  @Documented
  public @interface ManagedOperation {
  }

}
