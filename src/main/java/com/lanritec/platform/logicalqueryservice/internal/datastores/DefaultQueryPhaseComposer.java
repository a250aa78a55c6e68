/*
 * Keeps, for each datastore executor type, its validation and execution phase providers ordered by
 * their integer keys, and composes them on request into one composite phase. The injected maps
 * from integer to provider are repacked once at construction into immutable maps of sorted lists.
 * Each compose call then asks every provider for a phase in that order and wraps the results in a
 * composite. Asking for a datastore type with no registered phases throws
 * IllegalArgumentException.
 */
package com.lanritec.platform.logicalqueryservice.internal.datastores;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.QueryDefinition;
import com.lanritec.platform.datastore.query.def.ResolvedQuery;
import com.lanritec.platform.logicalqueryservice.DatastoreQueryExecutor;
import com.lanritec.platform.logicalqueryservice.datastores.QueryExecutionPhase;
import com.lanritec.platform.logicalqueryservice.datastores.QueryPhaseComposer;
import com.lanritec.platform.logicalqueryservice.datastores.QueryResolutionContext;
import com.lanritec.platform.logicalqueryservice.datastores.QueryValidationPhase;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Provider;

public class DefaultQueryPhaseComposer implements QueryPhaseComposer {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Each list is in ascending key order; the outer map is an ImmutableMap built once at
     * construction.
     */
    private final Map<Class<? extends DatastoreQueryExecutor>, List<Provider<QueryValidationPhase<? extends QueryResolutionContext<? extends ResolvedQuery>, QueryDefinition>>>> validationPhasesByDatastore;
    private final Map<Class<? extends DatastoreQueryExecutor>, List<Provider<QueryExecutionPhase<? extends QueryResolutionContext<? extends ResolvedQuery>, QueryDefinition, ? extends ResolvedQuery>>>> executionPhasesByDatastore;

    @Inject
    public DefaultQueryPhaseComposer(
            Map<Class<? extends DatastoreQueryExecutor>, Map<Integer, Provider<QueryValidationPhase<? extends QueryResolutionContext<? extends ResolvedQuery>, QueryDefinition>>>> validationPhasesByDatastore,
            Map<Class<? extends DatastoreQueryExecutor>, Map<Integer, Provider<QueryExecutionPhase<? extends QueryResolutionContext<? extends ResolvedQuery>, QueryDefinition, ? extends ResolvedQuery>>>> executionPhasesByDatastore
    ) {
        // Repacking builds new lists, so later changes to the injected inner maps are not seen
        // here; the providers themselves are kept as given.
        this.validationPhasesByDatastore = repackAndSort(Objects.requireNonNull(validationPhasesByDatastore));
        this.executionPhasesByDatastore = repackAndSort(Objects.requireNonNull(executionPhasesByDatastore));
    }

    @Override
    public <
            Q extends ResolvedQuery,
            C extends QueryResolutionContext<Q>
            > QueryValidationPhase<C, QueryDefinition> composeValidationPhases(
            Class<? extends DatastoreQueryExecutor> datastoreId
    ) {
        // A datastore type without registered validation phases throws IllegalArgumentException
        // naming the class. The name is computed even when the check passes.
        Preconditions.checkArgument(validationPhasesByDatastore.containsKey(datastoreId), "Unknown datastore: %s", datastoreId.getName());

        // provider.get() runs on each compose call, in sorted order, and an unchecked cast narrows
        // each phase to the caller's context type C.
        return new CompositeValidationPhase<>(
                getDatastoreValidationPhases(datastoreId).stream()
                        .map(provider -> (QueryValidationPhase<C, QueryDefinition>) provider.get())
                        .collect(Collectors.toList())
        );
    }

    @Override
    public <
            Q extends ResolvedQuery,
            C extends QueryResolutionContext<Q>
            > QueryExecutionPhase<C, QueryDefinition, Q> composeExecutionPhases(
            Class<? extends DatastoreQueryExecutor> datastoreId
    ) {
        // Works like the validation check but against the execution map, so a datastore can be
        // known for one kind of phase and not the other.
        Preconditions.checkArgument(executionPhasesByDatastore.containsKey(datastoreId), "Unknown datastore: %s", datastoreId.getName());

        return new CompositeExecutionPhase<>(
                getDatastoreExecutionPhases(datastoreId).stream()
                        .map(provider -> (QueryExecutionPhase<C, QueryDefinition, Q>) provider.get())
                        .collect(Collectors.toList())
        );
    }

    @VisibleForTesting
    List<Provider<QueryExecutionPhase<? extends QueryResolutionContext<? extends ResolvedQuery>, QueryDefinition, ? extends ResolvedQuery>>> getDatastoreExecutionPhases(
            Class<? extends DatastoreQueryExecutor> datastoreId
    ) {
        // Returns null for an unknown type; the compose methods check the key first.
        return executionPhasesByDatastore.get(datastoreId);
    }

    @VisibleForTesting
    List<Provider<QueryValidationPhase<? extends QueryResolutionContext<? extends ResolvedQuery>, QueryDefinition>>> getDatastoreValidationPhases(
            Class<? extends DatastoreQueryExecutor> datastoreId
    ) {
        return validationPhasesByDatastore.get(datastoreId);
    }

    /**
     * Keeps every key and replaces its priority map with a sorted list. ImmutableMap rejects null
     * keys and values with an exception.
     */
    private <K, V> Map<K, List<V>> repackAndSort(Map<K, Map<Integer, V>> inputMap) {
        ImmutableMap.Builder<K, List<V>> outputMapBuilder = ImmutableMap.builder();

        for (Map.Entry<K, Map<Integer, V>> inputEntry : inputMap.entrySet()) {
            outputMapBuilder.put(inputEntry.getKey(),
                    sortByPriority(inputEntry.getValue()));
        }

        return outputMapBuilder.build();
    }

    /**
     * Sorts by ascending key: {20: B, 5: A, 10: C} becomes [A, C, B]. Keys come from a map, so
     * they are unique and there are no ties.
     */
    private <V> List<V> sortByPriority(Map<Integer, V> priorityMap) {
        List<Map.Entry<Integer, V>> mapEntries = new ArrayList<>(priorityMap.entrySet());
        mapEntries.sort(Comparator.comparing(Map.Entry::getKey));
        return mapEntries.stream()
                .map(Map.Entry::getValue)
                .collect(Collectors.toList());
    }
}
