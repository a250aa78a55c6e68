/*
 * Answers monitoring requests for data flow services. It builds a monitoring page of class
 * MONITORING_CLASS and implements DataFlowMonitoring by passing every query to the injected
 * monitoring object. The injected constructor leaves the member null, and only that local instance
 * writes the count of locally running runs into the page. Copies made for another, unreachable
 * node carry that node as member and return the page without pyActiveRuns.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service;

import com.google.inject.Inject;
import com.lanritec.dsm.dnode.api.prpc.service.DsmService;
import com.lanritec.dsm.dnode.api.prpc.service.MemberInfo;
import com.lanritec.dsm.dnode.api.prpc.service.monitoring.Monitoring;
import com.lanritec.dsm.dnode.api.prpc.service.operation.GetMonitoringOperation;
import com.lanritec.dsm.dnode.api.prpc.service.operation.NodeAwareServiceOperation;
import com.lanritec.dsm.dnode.api.stream.DataObservable;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class DataFlowRunObserver extends GetMonitoringOperation implements DataFlowMonitoring {
    private static final String MONITORING_CLASS = "Embed-Decision-Service-Monitoring-DataFlow";

    private final DsmService service;
    private final DataFlowMonitoring monitoring;

    @Inject
    DataFlowRunObserver(DsmService service, DataFlowMonitoring monitoring) {
        // A null member marks the instance created for the local node. getMonitoringPage relies on
        // this to decide whether to report local figures.
        this(service, monitoring, null);
    }

    private DataFlowRunObserver(DsmService service, DataFlowMonitoring monitoring, MemberInfo member) {
        super(service, member);
        this.service = service;
        this.monitoring = monitoring;
    }

    @Override
    protected ClipboardPage getMonitoringPage(PublicAPI tools) {
        // The empty second argument goes to createPage together with the page class.
        ClipboardPage monitoringPage = tools.createPage(MONITORING_CLASS, "");

        // The member field is inherited from GetMonitoringOperation. Only the local instance
        // reports pyActiveRuns, because the counts come from this node's monitoring and would be
        // wrong for another member.
        if (member == null) {
            monitoringPage.getProperty("pyActiveRuns").setValue(getNumberOfLocallyRunningRuns());
        }
        return monitoringPage;
    }

    @Override
    protected NodeAwareServiceOperation<Monitoring> newUnreachableInstance(MemberInfo node) {
        // The copy shares the same service and monitoring but records the unreachable node. Its
        // page therefore leaves out the local run count.
        return new DataFlowRunObserver(service, monitoring, node);
    }

    @Override
    public int getNumberOfLocallyRunningRuns() {
        return monitoring.getNumberOfLocallyRunningRuns();
    }

    @Override
    public int getNumberOfProcessingThreads(String runId) {
        return monitoring.getNumberOfProcessingThreads(runId);
    }

    @Override
    public boolean isRunning(String runId) {
        return monitoring.isRunning(runId);
    }

    @Override
    public DataObservable<String> getAllLocalRuns() {
        return monitoring.getAllLocalRuns();
    }

}
