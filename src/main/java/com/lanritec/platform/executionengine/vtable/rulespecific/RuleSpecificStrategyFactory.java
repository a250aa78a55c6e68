package com.lanritec.platform.executionengine.vtable.rulespecific;

import com.lanritec.platform.executionengine.vtable.dao.query.RuleSpecificQueryFactory;
import com.lanritec.platform.executionengine.vtable.value.RuleSpecificCandidateBuilderFactory;

import java.util.List;

/**
 * Provides the rule-specific strategy for an object class and the note-change handlers of all strategies.
 */
public interface RuleSpecificStrategyFactory extends RuleSpecificCandidateBuilderFactory, RuleSpecificQueryFactory {
    /**
     * Unknown or null object classes get the generic strategy.
     */
    RuleSpecificStrategy getRuleSpecificStrategy(final String aObjectClass);

    List<RuleSpecificNoteChangeHandler> getRuleSpecificNoteChangeHandlers();
}
