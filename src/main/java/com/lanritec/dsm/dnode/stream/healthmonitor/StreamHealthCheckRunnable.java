/*
 * Checks the stream service in three ordered steps. It confirms the service supports the Pulse
 * operation, fires a pulse and awaits it, then reads the member state. It returns
 * HealthCheckResponse.Status.SUCCESS only when that state is NORMAL, and a descriptive String
 * otherwise. Any throwable is reported to the health monitor service as a critical error and then
 * rethrown.
 */
package com.lanritec.dsm.dnode.stream.healthmonitor;

import com.lanritec.dsm.dnode.api.prpc.service.DsmService;
import com.lanritec.dsm.dnode.api.prpc.service.MemberInfo;
import com.lanritec.dsm.dnode.api.prpc.service.operation.PulseOperation;
import com.lanritec.belvarex.management.healthmonitor.HealthCheckResponse;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.session.external.mgmt.EngineRunnable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

import java.util.Map;

/**
 * The StreamHealthCheckRunnable checks if StreamService is running
 *
 */
public class StreamHealthCheckRunnable implements EngineRunnable {

  /**
   * the VERSION
   */
  private static final String VERSION = ModuleVersion.register("$Id:$");

  protected static final String OPERATIONAL_STREAM_SERVICE_NOT_FOUND = "Operational Stream service not found";
  protected static final String STREAM_SERVICE_STATE_IS = "StreamService state is ";

  DsmService streamService; 

  public StreamHealthCheckRunnable(final DsmService serv) {
    this.streamService = serv;
  }

  @Override
  public Object run(final IPRRequestor aRequestor, final Object aBase1, final Object aBase2, final Object[] aInputs, final Map aInfo) {
    try {
    	
        // This runs before triggerPulse, so the cast to PulseOperation and the pulse call happen
        // only when the service offers "Pulse"; otherwise the fixed not-found text becomes the
        // failure message.
        if(!streamService.isSupported("Pulse")) {
        	return OPERATIONAL_STREAM_SERVICE_NOT_FOUND;
        }
        
        // The pulse is awaited before the member state is read below.
        triggerPulse(aRequestor);
      
        final MemberInfo.MemberState state = streamService.getMemberState();
        if(MemberInfo.MemberState.NORMAL != state) {
        	// For example, a non-NORMAL state yields "StreamService state is " followed by the
        	// state's string form.
        	return STREAM_SERVICE_STATE_IS + state + "";
        }
        
        return HealthCheckResponse.Status.SUCCESS;
    } catch (Throwable th) {
      // The requestor's PublicAPI is cast to PegaAPI to reach the health monitor service; the same
      // throwable is rethrown after reporting.
      PublicAPI tools = getTools(aRequestor);
      PegaAPI api = (PegaAPI) tools;
      api.getHealthMonitorService().processCriticalError(th);
      throw th;
    }
  }

  protected void triggerPulse(final IPRRequestor aRequestor) {
	  final PulseOperation pulseOp = (PulseOperation) streamService.getOperationByName("Pulse");
      final PublicAPI tools = getTools(aRequestor);
      
      pulseOp.callPulse().await( tools );
      
  }

  /**
   * The tools come from the requestor's thread and serve both to await the pulse and to report
   * errors.
   */
  protected PublicAPI getTools(final IPRRequestor aRequestor) {
    return aRequestor.getThread().getPublicAPI();
  }
}
