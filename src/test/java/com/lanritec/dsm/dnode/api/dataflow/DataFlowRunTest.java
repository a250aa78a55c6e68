/*
 * Runs data flows over clipboard pages held in memory and checks what comes out, the counts each
 * stage keeps, and the registry of active threads for a run id. A flow is built from an abstract
 * source, its stages and an abstract destination, with each part naming the part it reads from. It
 * is executed on an observable of pages under a run config and awaited with mocked tools. The
 * second test hangs two branches off the same source to show that when one branch stops early the
 * other still gets every record.
 */
package com.lanritec.dsm.dnode.api.dataflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.mockito.Mockito.mock;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.decision.dsm.strategy.clipboard.DSMClipboardPageInternalFactory;
import com.lanritec.decision.dsm.strategy.clipboard.DSMPropertyInfoProvider;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRunConfig;
import com.lanritec.dsm.dnode.api.stream.DataObservables;
import com.lanritec.dsm.dnode.api.stream.DataOperator;
import com.lanritec.dsm.dnode.impl.dataflow.DataFlowThreadContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class DataFlowRunTest {

    /**
     * Knows no property and marks none as transient, so the pages simply hold the strings put into
     * them.
     */
    private static final DSMPropertyInfoProvider NO_INFO = new DSMPropertyInfoProvider() {
        @Override
        public ImmutablePropertyInfo getPropertyInfo(String className, String propertyName) {
            return null;
        }

        @Override
        public boolean isTransient(String className, String propertyName) {
            return false;
        }
    };

    private static ClipboardPage page(String name, String age) {
        ClipboardPage page = new DSMClipboardPageInternalFactory().createClipboardPage("Data-Customer", "", NO_INFO);
        page.putString("Name", name);
        page.putString("Age", age);
        return page;
    }

    @Test
    public void aRunOverRecordsInMemoryPassesThemThroughItsStagesCountsThemAndIsKnownByItsRunIdOnlyWhileItRuns() {
        PublicAPI tools = mock(PublicAPI.class);
        // The options page reuses the customer helper and only serves as a page to build the
        // config for run id "DF-7".
        DataFlowRunConfig runConfig = DataFlowRunConfig.from("DF-7", page("options", "0"));
        // Filled from inside the filter, so each entry is the number of active threads registered
        // for DF-7 at the moment a record passes through.
        List<Integer> runningThreads = new ArrayList<>();
        DataFlow dataFlow = DataFlow.newBuilder("Adults", "Data-Customer")
                .withContextSupplier(() -> tools)
                .withAbstractSource("Input")
                .withStage("Filter", "Input", DataOperator.<ClipboardPage>create().filter(customer -> {
                    runningThreads.add(DataFlowThreadContext.getNumberOfActiveThreadsForRun("DF-7"));
                    // Parses Age on every record; Bob at "12" is dropped, and a value that is not
                    // a number would throw NumberFormatException.
                    return Integer.parseInt(customer.getString("Age")) >= 18;
                }))
                .withAbstractDestination("Output", "Filter", DataOperator.<ClipboardPage>create())
                .build();

        List<ClipboardPage> adults = dataFlow.executeOnPages(
                DataObservables.create(page("Ann", "30"), page("Bob", "12"), page("Cy", "45")), runConfig).await(tools);

        // The adults come out in their input order, Ann and then Cy.
        assertEquals(Arrays.asList("Ann", "Cy"), Arrays.asList(adults.get(0).getString("Name"), adults.get(1).getString("Name")));
        assertEquals(2, adults.size());
        // Three records go into Filter and two come out, because Bob is removed.
        assertEquals(3, dataFlow.getMetrics().getStageMetrics("Filter").getRecordsIn());
        assertEquals(2, dataFlow.getMetrics().getStageMetrics("Filter").getRecordsOut());
        assertEquals(2, dataFlow.getMetrics().getStageMetrics("Output").getRecordsOut());
        // There are three entries of 1, one per record, so the run had exactly one registered
        // thread the whole time.
        assertEquals(Arrays.asList(1, 1, 1), runningThreads);
        // Once the run has been awaited, DF-7 has no active threads left, so the registration does
        // not outlive the run.
        assertFalse(DataFlowThreadContext.activeThreadsForRunExist("DF-7"));
    }

    @Test
    public void aBranchThatStopsAtItsLimitLeavesTheOtherBranchOfTheSameStageRunning() {
        PublicAPI tools = mock(PublicAPI.class);
        // Both FirstOnly and Output read from Input, so each one gets its own branch of the same
        // source.
        DataFlow dataFlow = DataFlow.newBuilder("Customers", "Data-Customer")
                .withContextSupplier(() -> tools)
                .withAbstractSource("Input")
                .withStage("FirstOnly", "Input", DataOperator.<ClipboardPage>create().limit(1))
                .withAbstractDestination("Output", "Input", DataOperator.<ClipboardPage>create())
                .build();

        List<ClipboardPage> customers = dataFlow.executeOnPages(
                DataObservables.create(page("Ann", "30"), page("Bob", "12"), page("Cy", "45")),
                DataFlowRunConfig.from("DF-8", page("options", "0"))).await(tools);

        // Output still gets all three records even though FirstOnly stopped after one.
        assertEquals(3, customers.size());
        assertEquals(1, dataFlow.getMetrics().getStageMetrics("FirstOnly").getRecordsOut());
    }
}
