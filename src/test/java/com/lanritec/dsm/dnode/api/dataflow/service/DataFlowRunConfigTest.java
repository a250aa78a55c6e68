/*
 * Checks how DataFlowRunConfig is built and copied, what run type and resilience follow from the
 * real-time flag, and how the number of requestors falls back to the service's thread count. Pages
 * are made through the tools of a mocked thread that is registered in ThreadContainer, and the
 * thread is cleared after each test. A batch config is built first, and a real-time config is then
 * built from it, with each change checked to stay in its own copy.
 */
package com.lanritec.dsm.dnode.api.dataflow.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.decision.dsm.strategy.clipboard.DSMClipboardPageInternalFactory;
import com.lanritec.decision.dsm.strategy.clipboard.DSMPropertyInfoProvider;
import com.lanritec.dsm.dnode.api.RuleKeys;

import org.junit.After;
import org.junit.Test;

public class DataFlowRunConfigTest {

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

    /**
     * Tools of a thread of the engine whose pages are strategy pages (they copy through the
     * thread's tools).
     */
    private static PublicAPI toolsMakingPages() {
        PublicAPI tools = mock(PublicAPI.class);
        // Each createPage call returns a real strategy page built from the class name and key it
        // was given, so any page this code copies through the tools is a working page.
        when(tools.createPage(anyString(), anyString())).thenAnswer(
                call -> new DSMClipboardPageInternalFactory().createClipboardPage(call.getArgument(0), call.getArgument(1), NO_INFO));
        PRThread thread = mock(PRThread.class);
        when(thread.getPublicAPI()).thenReturn(tools);
        // Makes the mocked thread the current one, so code that looks up the thread's tools finds
        // these.
        ThreadContainer.put(thread);
        return tools;
    }

    @After
    public void leaveTheThread() {
        // Clears the thread so that later tests do not see this mock.
        ThreadContainer.clear();
    }

    @Test
    public void aConfigBuiltFromAnotherChangesOnlyItsCopyAndARealTimeRunIsAResumableStream() {
        PublicAPI tools = toolsMakingPages();
        DataFlowRunConfig.DataFlowRunConfigBuilder builder = DataFlowRunConfig.builder(tools, new RuleKeys("Data-Customer", "Score"))
                .withRunId("DF-1").isRealTimeRun(false).withEventStrategyTolerance(30);
        // Built before withBatchSize(10) is called, and the default batch size is asserted further
        // down, so a built config does not follow later changes to its builder.
        DataFlowRunConfig batch = builder.build();
        builder.withBatchSize(10);
        // Starts from all of batch's values, and the changes made here reach only realTime.
        DataFlowRunConfig realTime = DataFlowRunConfig.builder(batch).isRealTimeRun(true)
                .withEventStrategyTolerance(null).withNumberOfRequestors(4).build();

        assertEquals(DataFlowRun.DataFlowRunType.BATCH_RUN, batch.getRunType());
        assertEquals(DataFlowRunConfig.DEFAULT_BATCH_SIZE, batch.getBatchSize());
        assertEquals(Integer.valueOf(30), batch.getEventStrategyTolerance().get());
        // A batch run is neither a stream nor resumable.
        assertFalse(batch.getResilienceConfig().isStream() || batch.getResilienceConfig().isResumable());

        // The run id and rule keys carry over from batch unchanged.
        assertEquals("DF-1", realTime.getRunId());
        assertEquals(new RuleKeys("Data-Customer", "Score"), realTime.getRuleKeys());
        assertEquals(DataFlowRun.DataFlowRunType.REAL_TIME, realTime.getRunType());
        // Setting the tolerance to null leaves it empty instead of keeping the 30 copied from
        // batch.
        assertFalse(realTime.getEventStrategyTolerance().isPresent());
        assertTrue(realTime.getResilienceConfig().isStream() && realTime.getResilienceConfig().isResumable());

        ClipboardPage servicePage = tools.createPage("Data-Decision-Service-DataFlow", "");
        servicePage.putString(DataFlowServiceConfig.THREAD_COUNT_KEY, "3");
        DataFlowServiceConfig service = new DataFlowServiceConfig(servicePage);
        // Batch never set a number of requestors, so it falls back to the service's thread count
        // of 3, while realTime's own 4 takes precedence.
        assertEquals(3, batch.getNumberOfRequestors(service));
        assertEquals(4, realTime.getNumberOfRequestors(service));
    }
}
