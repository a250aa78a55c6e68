/*
 * Returns a diagnostics string for one member. Both execute and the final managed monitoring
 * method delegate to the subclass's getAdvancedDiagnostics.
 */
package com.lanritec.dsm.dnode.api.prpc.service.operation;

import com.lanritec.dsm.dnode.api.prpc.service.DsmService;
import com.lanritec.dsm.dnode.api.prpc.service.MemberInfo;
import com.lanritec.dsm.dnode.api.stream.DataObservable;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * Gets advanced diagnostics information for the DecisionService.
 */
public abstract class GetAdvancedDiagnosticsOperation extends NodeAwareServiceOperation<String> {

  public static final String NAME = "AdvancedDiagnostics";

  protected final MemberInfo member;

  public GetAdvancedDiagnosticsOperation(DsmService service, MemberInfo member) {
    super(NAME, service);
    this.member = member;
  }

  @Override
  public DataObservable<String> execute(PublicAPI tools, ClipboardPage stepPage, ClipboardPage param) {
    return getAdvancedDiagnostics();
  }

  /**
   * Reports false, but the operation is still reachable through execute or the managed monitoring
   * method.
   */
  @Override
  public boolean isExposed() {
    return false;
  }


  /**
   * Final, so subclasses cannot alter this managed entry point and only supply
   * getAdvancedDiagnostics.
   */
  @ServiceOperation.ManagedOperation
  public final DataObservable<String> monitoring() {
    return getAdvancedDiagnostics();
  }

  abstract public DataObservable<String> getAdvancedDiagnostics();

}
