/*
 * Contract that every rule-specific strategy implements: a candidate builder, a candidate group
 * wrapper and a query template. The table key maker and note-change handler are optional and
 * default to null. The static helpers turn an instance id into a table key by keeping only chosen
 * '!'-separated segments.
 */
package com.lanritec.platform.executionengine.vtable.rulespecific;

import com.lanritec.platform.executionengine.vtable.VirtualTableConfig;
import com.lanritec.platform.executionengine.vtable.VirtualTableDependencyTracker;
import com.lanritec.platform.executionengine.vtable.dao.VirtualTableDbTableLocator;
import com.lanritec.platform.executionengine.vtable.dao.query.RuleSpecificQueryTemplate;
import com.lanritec.platform.executionengine.vtable.internal.VirtualTableImpl;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKey;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidate;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidateRuleResolver;
import com.lanritec.platform.executionengine.vtable.value.CandidateBuilder;
import com.lanritec.platform.executionengine.vtable.value.internal.VirtualTableCandidatesGroup;

import java.util.Collection;
import java.util.Set;
import java.util.function.Function;

public interface RuleSpecificStrategy {
    String VERSION = "$Id:$";

    /**
     * Null or empty groupByKeys makes the whole instance id the table key.
     */
    static Function<String, String> getInsIdToTableKeyConverter(Set<Integer> groupByKeys) {
        if (groupByKeys == null || groupByKeys.isEmpty()) {
            return Function.identity();
        } else {
            return s -> RuleSpecificStrategy.insIdToTableKey(s, groupByKeys);
        }
    }

    default Function<String, String> getTableKeyMaker() {
        // Null means the strategy offers no key maker; RDESpecificStrategy overrides this.
        return null;
    }

    /**
     * Counts '!' characters and keeps each '!', plus the text after it up to the next '!', when
     * that count is in groupByKeys. Text before the first '!' is never kept, even if 0 is in the
     * set. Example: "A!B!C" with {2} skips "A" and "!B" and keeps "!C". An id without any '!'
     * yields an empty key.
     */
    static String insIdToTableKey(String pxInsId, Set<Integer> groupByKeys) {
        StringBuilder tableKey = new StringBuilder(256);

        boolean includedPart = false;
        int keyCounter = 0;

        for (int i = 0; i < pxInsId.length(); i++) {
            char c = pxInsId.charAt(i);

            if (c == '!') {
                keyCounter++;

                includedPart = groupByKeys.contains(keyCounter);
            }

            if (includedPart) {
                tableKey.append(pxInsId.charAt(i));
            }
        }
        return tableKey.toString();
    }

    CandidateBuilder candidateBuilder(VirtualTableConfig aConfig) throws Exception;

    VirtualTableCandidatesGroup getCandidatesGroupWrapper(VirtualRuleKey aTableKey,
                                                          Collection<VirtualTableCandidate> candidates,
                                                          VirtualTableCandidateRuleResolver resolver,
                                                          VirtualTableImpl virtualTable,
                                                          VirtualTableConfig config,
                                                          VirtualTableDependencyTracker dependencyTracker);

    RuleSpecificQueryTemplate query(boolean aCrossTenant, VirtualTableConfig aConfig, VirtualTableDbTableLocator aTableLocator);

    default RuleSpecificNoteChangeHandler noteChangeHandler() {
        // Null means no handler; RuleSpecificStrategyFactoryImpl filters nulls out when collecting
        // handlers.
        return null;
    }
}
