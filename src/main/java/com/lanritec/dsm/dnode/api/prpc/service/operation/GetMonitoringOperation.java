/*
 * Produces a Monitoring result for a service. getMonitoring returns an observable whose emitter
 * asks the subclass for a clipboard page, adds the service's state details, error message and
 * stack trace, and emits the page once, wrapped in Monitoring. Both execute and the final managed
 * monitoring method route to getMonitoring.
 */
package com.lanritec.dsm.dnode.api.prpc.service.operation;

import com.lanritec.dsm.dnode.api.prpc.service.DsmService;
import com.lanritec.dsm.dnode.api.prpc.service.MemberInfo;
import com.lanritec.dsm.dnode.api.prpc.service.monitoring.Monitoring;
import com.lanritec.dsm.dnode.api.stream.DataEmitter;
import com.lanritec.dsm.dnode.api.stream.DataObservable;
import com.lanritec.dsm.dnode.api.stream.DataObservables;
import com.lanritec.dsm.dnode.api.stream.DataSubscriber;
import com.lanritec.dsm.dnode.impl.prpc.service.util.UserContextUtils;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Get monitoring information for a service
 */
public abstract class GetMonitoringOperation extends NodeAwareServiceOperation<Monitoring> {
  private static final Logger log = LoggerFactory.getLogger(GetMonitoringOperation.class);

  public static final String NAME = "Monitoring";

  protected final MemberInfo member;
  /**
   * Held privately here because the parent's service field is not visible to this class.
   */
  private final DsmService service;

  public GetMonitoringOperation(DsmService service, MemberInfo member) {
    super(NAME, service);
    this.member = member;
    this.service = service;
  }

  @Override
  public DataObservable<Monitoring> execute(PublicAPI tools, ClipboardPage stepPage, ClipboardPage param) {
    return getMonitoring();
  }

  @Override
  public boolean isExposed() {
    return false;
  }


  @ServiceOperation.ManagedOperation
  public final DataObservable<Monitoring> monitoring() {
    return getMonitoring();
  }

  abstract protected ClipboardPage getMonitoringPage(PublicAPI tools) throws Exception;

  public DataObservable<Monitoring> getMonitoring() {
    // Nothing is fetched until the observable runs the emitter. The cast picks the DataEmitter
    // form for the method reference.
    return DataObservables.create((DataEmitter<Monitoring>) this::obtainMonitoringInformation);
  }

  /**
   * If getMonitoringPage or putStatusDetails throws, no value is emitted. onCompleted still runs
   * in the finally block before the exception propagates, so subscribers see completion either
   * way.
   */
  private void obtainMonitoringInformation(PublicAPI tools, DataSubscriber<Monitoring> subscriber) throws Exception {
    try {
      // The access group is logged as null when the current user has none.
      log.debug("Obtaining monitoring information for service [{}] with access group [{}]", service, UserContextUtils.getCurrentAccessGroup(tools).orElse(null));

      final ClipboardPage page = getMonitoringPage(tools);

      // Always include the service status details in the monitoring page
      putStatusDetails(page);

      subscriber.onNext(tools, new Monitoring(page));
    } finally {
      // Always complete the subscriber
      subscriber.onCompleted(tools);
    }
  }

  /**
   * Values are read from the service when the observable runs, so they reflect its state at that
   * moment, not when getMonitoring was called.
   */
  private void putStatusDetails(ClipboardPage page) {
    page.putString("pyStatusDetails", service.getStateDetails());

    // Add error messages
    page.putString("pyErrorMessage", service.getErrorMessage());
    page.putString("pyErrorStackTrace", service.getErrorStackTrace());
  }

}
