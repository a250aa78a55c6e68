/*
 * Both notifyAlerts paths end in the same observer: an alert source is unpacked into its alerts,
 * and each alert goes to onNext in iteration order. The observer is created once, in the
 * constructor, and holds the PegaAPI that the warnings are added through. Alerts with no Guardrail
 * method yield no message and are dropped silently.
 */
package com.lanritec.platform.logicaldatastore.internal.query;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.datastore.alert.AbstractQueryAlertObserver;
import com.lanritec.platform.datastore.alert.AlertAnnotations;
import com.lanritec.platform.datastore.alert.QueryAlertService;
import com.lanritec.platform.datastore.alert.QueryAlertSource;
import com.lanritec.platform.datastore.alert.QueryExecutionAlert;

/**
 * Turns the alerts of a guardrail check into guardrail warnings of the rule being checked: each
 * alert with a {@link AlertAnnotations.Guardrail} method gives the warning of that code, with the
 * parameters the method returns, on the current step page of the requestor.
 */
class GuardrailsAlertService implements QueryAlertService
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final LogHelper LOGGER = new LogHelper(GuardrailsAlertService.class);

  /**
   * One observer per service, bound to the PegaAPI given at construction.
   */
  private final GuardrailObserver observer;

  GuardrailsAlertService(PegaAPI pegaAPI)
  {
    observer = new GuardrailObserver(pegaAPI);
  }

  @Override
  public void notifyAlerts(Iterable<? extends QueryExecutionAlert> queryExecutionAlerts)
  {
    queryExecutionAlerts.forEach(observer::onNext);
  }

  @Override
  public void notifyAlerts(QueryAlertSource queryAlertSource)
  {
    // Delegates so that a source and a plain collection of alerts are handled in exactly the same
    // way.
    notifyAlerts(queryAlertSource.getAlerts());
  }

  private static final class GuardrailObserver extends AbstractQueryAlertObserver<AlertAnnotations.Guardrail, StringMap>
  {
    private final PegaAPI pegaAPI;

    GuardrailObserver(PegaAPI pegaAPI)
    {
      // Names the annotation to look for and StringMap as the type of the parameters its method
      // supplies, which msg.getMessage() then returns.
      super(AlertAnnotations.Guardrail.class, StringMap.class, LOGGER);
      this.pegaAPI = pegaAPI;
    }

    /**
     * The code comes from the annotation and the parameters from the alert. An alert for which
     * getMessage is empty adds nothing.
     */
    @Override
    public void onNext(QueryExecutionAlert alert)
    {
      // No property is given, so the warning goes to the current step page, the rule checked.
      getMessage(alert).ifPresent(msg -> pegaAPI.addGuardrailMessage(null, msg.getAnnotation().code(), msg.getMessage()));
    }
  }
}
