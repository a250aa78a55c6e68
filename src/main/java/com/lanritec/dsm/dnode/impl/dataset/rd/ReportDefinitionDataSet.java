/*
 * Exposes a report definition, named by class and report name, as a data set that supports only
 * browsing. Each browse subscription runs the report activity in the subscriber's context with a
 * fresh results page. It then emits the result pages one by one and completes. Nothing is cached,
 * so every subscription runs the report again.
 */
package com.lanritec.dsm.dnode.impl.dataset.rd;

import com.google.common.collect.ImmutableMap;
import com.lanritec.dsm.dnode.api.dataset.AbstractDataSet;
import com.lanritec.dsm.dnode.api.dataset.operation.BrowseOperation;
import com.lanritec.dsm.dnode.api.dataset.operation.Operation;
import com.lanritec.dsm.dnode.api.stream.DataObservable;
import com.lanritec.dsm.dnode.api.stream.DataObservables;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;

/**
 * A report definition as the source of a data flow: browsing it runs the report (Rule-Obj-Report-Definition's
 * pxRetrieveReportData) in the context of the requestor that subscribes and gives the pages of its results.
 */
public class ReportDefinitionDataSet extends AbstractDataSet {

    private final String reportClass;
    private final String reportName;

    public ReportDefinitionDataSet(String reportClass, String reportName) {
        this.reportClass = reportClass;
        this.reportName = reportName;
        // Browse is the only operation registered, so other operation names find nothing in this
        // data set.
        this.supportedOperations = ImmutableMap.<String, Operation<?>>of(BrowseOperation.NAME,
                new ReportBrowseOperation(reportClass, reportName));
    }

    public String getReportClass() {
        return reportClass;
    }

    public String getReportName() {
        return reportName;
    }

    /**
     * This class holds its own copy of the class and report name, so the operation needs no
     * reference back to the data set.
     */
    static final class ReportBrowseOperation extends BrowseOperation<ClipboardPage> {
        /**
         * The same name is used both to create the page and as the activity's pyPageName, which
         * ties the activity's output to the page read below.
         */
        private static final String RESULTS_PAGE = "ReportDefinitionDataSetResults";
        private final String reportClass;
        private final String reportName;

        ReportBrowseOperation(String reportClass, String reportName) {
            super(NAME);
            this.reportClass = reportClass;
            this.reportName = reportName;
        }

        @Override
        public DataObservable<ClipboardPage> browse() {
            return DataObservables.create((tools, subscriber) -> {
                // These keys select the activity by class and activity name for doActivity.
                HashStringMap keys = new HashStringMap();
                keys.put("pyClassName", "Rule-Obj-Report-Definition");
                keys.put("pyActivityName", "pxRetrieveReportData");
                ParameterPage params = new ParameterPage();
                params.putString("pyReportClass", reportClass);
                params.putString("pyReportName", reportName);
                params.putString("pyPageName", RESULTS_PAGE);
                // The page is created before the activity runs so that the activity fills this
                // page and not another one.
                ClipboardPage resultPage = tools.createPage("Code-Pega-List", RESULTS_PAGE);
                tools.doActivity(keys, resultPage, params);
                // If the report returns no pxResults list, nothing is emitted and the subscriber
                // only completes.
                ClipboardProperty results = resultPage.getIfPresent("pxResults");
                if (results != null) {
                    // Clipboard lists are indexed from 1, so three results are read at indexes 1,
                    // 2 and 3. The loop stops early when the subscriber unsubscribes, and
                    // onCompleted still follows.
                    for (int i = 1; i <= results.size() && subscriber.isSubscribed(); i++) {
                        subscriber.onNext(tools, results.getPageValue(i));
                    }
                }
                subscriber.onCompleted(tools);
            });
        }
    }
}
