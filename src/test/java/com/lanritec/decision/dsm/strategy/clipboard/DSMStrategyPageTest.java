/*
 * Builds clipboard pages for a proposition class without any property dictionary and checks two
 * things. First, how DSMPegaAPI resolves property references. Second, how the proposition validity
 * function sets pyIsActive from the activity setting and the StartDate and EndDate properties.
 */
package com.lanritec.decision.dsm.strategy.clipboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyZeroInteractions;
import static org.mockito.Mockito.when;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.decision.dsm.strategy.proposition.PropositionValidityUtil;

import java.util.Date;

import org.junit.Test;

public class DSMStrategyPageTest {

    /**
     * Knows no property and treats none as transient, so the pages hold only the values the tests
     * put in.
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

    /**
     * Each page is named through pyName, which the first test reads back.
     */
    private static ClipboardPage proposition(String name) {
        ClipboardPage page = new DSMClipboardPageInternalFactory().createClipboardPage("Data-MyCo-Offers", name, NO_INFO);
        page.putString("pyName", name);
        return page;
    }

    @Test
    public void singlePropertyReferenceIsReadFromTheStrategyPageAndOthersGoToTheEngine() {
        PegaAPI engine = mock(PegaAPI.class);
        DSMPegaAPI tools = new DSMPegaAPI(engine, NO_INFO);
        ClipboardPage page = proposition("Gold");
        String[] name = {"", "", "pyName", ""};
        String[] nested = {"", "", "Customer", "", "pyName", ""};
        // Only the nested reference with exactly these tokens is stubbed. Any other engine call
        // returns the mock's null.
        when(engine.getStringValueViaPropRef(eq(".Customer.pyName"), eq(nested), eq(page), anyBoolean(), anyBoolean(), anyBoolean()))
                .thenReturn("from engine");

        // Getting Gold rather than null shows that this single-level reference is answered from
        // the page without the engine.
        assertEquals("Gold", tools.getStringValueViaPropRef(".pyName", name, page, false, false, false));
        assertEquals("from engine", tools.getStringValueViaPropRef(".Customer.pyName", nested, page, false, false, false));
        // The engine is called exactly once, for the nested reference.
        verify(engine).getStringValueViaPropRef(any(), eq(nested), any(), anyBoolean(), anyBoolean(), anyBoolean());
    }

    @Test
    public void propositionValidityFollowsTheSettingOrElseTheDateRange() {
        // 86_400_000 ms is one day, so the dates below fall a day or two before or after now.
        long now = System.currentTimeMillis();
        ClipboardPage never = proposition("Never");
        // NEVER makes a proposition inactive without any dates set.
        never.putString("pyIsPropositionActive", "NEVER");
        ClipboardPage notYet = proposition("NotYet");
        notYet.putString("pyIsPropositionActive", "Date");
        notYet.getProperty("StartDate").setValue(new Date(now + 86_400_000L));
        // Started yesterday and has no EndDate, so it counts as active.
        ClipboardPage running = proposition("Running");
        running.putString("pyIsPropositionActive", "Date");
        running.getProperty("StartDate").setValue(new Date(now - 86_400_000L));
        ClipboardPage ended = proposition("Ended");
        ended.putString("pyIsPropositionActive", "Date");
        ended.getProperty("StartDate").setValue(new Date(now - 2 * 86_400_000L));
        // Ended yesterday, so it is inactive even though it has started.
        ended.getProperty("EndDate").setValue(new Date(now - 86_400_000L));

        for (ClipboardPage page : new ClipboardPage[]{never, notYet, running, ended}) {
            // The function writes pyIsActive onto each page; its return value is not needed here.
            PropositionValidityUtil.getPropositionValidityFunction().apply(page);
        }

        assertFalse(never.getBoolean("pyIsActive"));
        assertFalse(notYet.getBoolean("pyIsActive"));
        assertTrue(running.getBoolean("pyIsActive"));
        assertFalse(ended.getBoolean("pyIsActive"));
    }
}
