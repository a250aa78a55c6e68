/*
 * Maps an object class name to one of the strategies held by the Strategy enum, then delegates
 * candidate-builder and query-template requests to that strategy. Names are compared
 * case-insensitively, and null or unknown names fall back to GENERIC, so a lookup never yields
 * null.
 */
package com.lanritec.platform.executionengine.vtable.rulespecific;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.executionengine.vtable.VirtualTableConfig;
import com.lanritec.platform.executionengine.vtable.dao.VirtualTableDbTableLocator;
import com.lanritec.platform.executionengine.vtable.dao.query.RuleSpecificQueryTemplate;
import com.lanritec.platform.executionengine.vtable.value.CandidateBuilder;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class RuleSpecificStrategyFactoryImpl implements RuleSpecificStrategyFactory {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    public RuleSpecificStrategyFactoryImpl() {
    }

    @Override
    public RuleSpecificStrategy getRuleSpecificStrategy(String aObjectClass) {
        if (aObjectClass == null) {
            return Strategy.GENERIC.getStrategy();
        } else {
            // Constants are checked in declaration order. GENERIC's name is null and
            // equalsIgnoreCase(null) is false, so GENERIC is reached only through the fallbacks.
            for (Strategy strategy : Strategy.values()) {
                if (aObjectClass.equalsIgnoreCase(strategy.getObjClassName())) {
                    return strategy.getStrategy();
                }
            }
            return Strategy.GENERIC.getStrategy();
        }
    }

    @Override
    public List<RuleSpecificNoteChangeHandler> getRuleSpecificNoteChangeHandlers() {
        // Collects the handler of each constant and drops nulls; with the current constants, only
        // RDESpecificStrategy contributes one.
        return Arrays.stream(Strategy.values())
                .map(strategy -> strategy.getStrategy().noteChangeHandler())
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    @Override
    public CandidateBuilder getCandidateBuilder(String aObjectClass, VirtualTableConfig aConfig) throws Exception {
        // An unknown class gets the generic builder, since the lookup always returns a strategy.
        return getRuleSpecificStrategy(aObjectClass).candidateBuilder(aConfig);
    }

    @Override
    public RuleSpecificQueryTemplate getConcreteQuery(String aObjectClass, boolean aCrossTenant, VirtualTableConfig aConfig, VirtualTableDbTableLocator aTableLocator) {

        return getRuleSpecificStrategy(aObjectClass).query(aCrossTenant, aConfig, aTableLocator);
    }


}
