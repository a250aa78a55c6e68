/*
 * Drives the ruleset-choosing state machine against a mocked record, stack and constraints, and
 * checks the pair it settles on. The run helper wires a real RecordContainer to mocks in which the
 * record's own ruleset, Orders, has no valid version while the other rulesets on the stack do. It
 * then steps TransitionState from START until a transition returns null. The container is returned
 * because it gathers the outcome: the final pair and the states visited. The status and helpers
 * mocks are fields, so both runs in the test share them and the final verify sees calls from
 * either run.
 */
package com.lanritec.platform.recordmgmt.recordapi.internal.transitions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.context.ProcessingStatus;
import com.lanritec.platform.recordmgmt.recordapi.internal.RecordAPIStatus;
import com.lanritec.platform.recordmgmt.recordapi.internal.constraints.IRecordConstraints;
import com.lanritec.platform.recordmgmt.recordapi.internal.containers.CandidateRulesets;
import com.lanritec.platform.recordmgmt.recordapi.internal.containers.ChooseBestRulesetParameters;
import com.lanritec.platform.recordmgmt.recordapi.internal.containers.DeveloperPreferences;
import com.lanritec.platform.recordmgmt.recordapi.internal.containers.IRecordContainer;
import com.lanritec.platform.recordmgmt.recordapi.internal.containers.IRecordInformation;
import com.lanritec.platform.recordmgmt.recordapi.internal.containers.IUserRulesetInfo;
import com.lanritec.platform.recordmgmt.recordapi.internal.containers.RecordContainer;
import com.lanritec.platform.recordmgmt.recordapi.internal.containers.RulesetVersionPair;
import com.lanritec.platform.recordmgmt.recordapi.internal.utils.ChooseBestRulesetHelpers;

import java.util.Arrays;

import org.junit.Test;

/**
 * Choosing the ruleset of a record: the record's own ruleset when it is still valid, otherwise the
 * requestor's stack from the top; an existing rule that cannot change its ruleset fails instead.
 */
public class TransitionStateTest {

    private final ChooseBestRulesetHelpers helpers = mock(ChooseBestRulesetHelpers.class);
    private final ProcessingStatus status = mock(ProcessingStatus.class);

    /**
     * Builds one scenario: exists sets whether the record already exists and canChange whether the
     * constraints let its ruleset change. Everything else is the same on every call.
     */
    private IRecordContainer run(boolean exists, boolean canChange) {
        IRecordInformation record = mock(IRecordInformation.class);
        when(record.doesClassHaveKeys()).thenReturn(true);
        when(record.getRuleset()).thenReturn("Orders");
        when(record.isVersioned()).thenReturn(false);
        when(record.doesObjectExist()).thenReturn(exists);
        IUserRulesetInfo stack = mock(IUserRulesetInfo.class);
        // The stack is ordered top first, so falling back to the top of the stack means OrdersDev.
        when(stack.getUserRulesets(any())).thenReturn(Arrays.asList("OrdersDev", "Orders", "Base"));
        IRecordContainer container = new RecordContainer(record, stack,
                new ChooseBestRulesetParameters("", false, true, false, false),
                new DeveloperPreferences("", "", "", false), new CandidateRulesets(3));

        PegaAPI tools = mock(PegaAPI.class);
        when(tools.getActivityStatus()).thenReturn(status);
        IRecordConstraints constraints = mock(IRecordConstraints.class);
        when(constraints.getTools()).thenReturn(tools);
        when(constraints.getContainer()).thenReturn(container);
        when(constraints.canRulesetBeChanged()).thenReturn(canChange);
        // Every ruleset passes the allowed check, so only the validity from
        // checkRulesetOrBranchValid separates the candidates.
        when(constraints.isRulesetAllowed(anyString())).thenReturn(true);
        // Orders has no unlocked version; OrdersDev and Base have.
        when(helpers.checkRulesetOrBranchValid(anyString(), eq(""), eq(constraints))).thenAnswer(
                inv -> new RulesetVersionPair(inv.getArgument(0), "01-01-02", !"Orders".equals(inv.getArgument(0))));

        // Each transition returns the next state, which is fed into the next call. The loop has no
        // body because every effect of a step lands in the container or the mocks.
        for (TransitionState state = TransitionState.START; state != null; state = TransitionState.runTransition(helpers, constraints, state));
        return container;
    }

    @Test
    public void lockedOwnRulesetFallsBackToTheTopOfTheStackUnlessTheRecordCannotMove() {
        // A new record that may move: Orders is invalid under the stub, so the choice falls to
        // OrdersDev with the stubbed version and a validity of true.
        IRecordContainer moved = run(false, true);
        assertEquals(new RulesetVersionPair("OrdersDev", "01-01-02", true), moved.getFinalPair());
        // The last state visited is FOUND, so the run ended by finding a pair rather than by
        // failing.
        assertEquals(TransitionState.FOUND, moved.getVisitedStates().get(moved.getVisitedStates().size() - 1));

        // An existing record that may not change its ruleset: with Orders invalid there is no pair
        // to take. The final pair is therefore invalid, and the NON_VERSIONED_DIFFERENT status is
        // added with an empty third argument.
        IRecordContainer stuck = run(true, false);
        assertFalse(stuck.getFinalPair().isValid());
        verify(status).add(RecordAPIStatus.NON_VERSIONED_DIFFERENT.getStatus(), RecordAPIStatus.NON_VERSIONED_DIFFERENT.getMessage(), "");
    }
}
