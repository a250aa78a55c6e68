package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.lanritec.belvarex.data.internal.rd.query.model.ESResolutionHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.model.Field;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/**
 * This class is responsible for collecting property names referenced by a resolved query.
 * It takes:
 * - list, aggregate and group fields
 * - filters
 * It returns a set of property names it found.
 */
@SuppressWarnings("PMD.CommentRequired")
class PropertyCollector {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * @param resolvedQuery resolved ES legacy query
     * @return ES field names found based on list, aggregate, group fields and filters.
     */
    Set<String> getPropertiesReferences(ESLegacyResolvedQuery resolvedQuery) {
        return Stream.of(
                        resolvedQuery.getESListFields().stream().map(field -> field.getPropertyReference().getEsFieldName()),
                        resolvedQuery.getESAggregateFields().stream().map(field -> field.getPropertyReference().getEsFieldName()),
                        resolvedQuery.getESGroupFields().stream().map(field -> field.getPropertyReference().getEsFieldName()),
                        resolvedQuery.getFilters().stream().map(filter -> filter.getLeftOperand().getPropertyReference().getEsFieldName())
                )
                .flatMap(name -> name)
                .collect(Collectors.toSet());
    }

    /**
     * @param resolvedQuery resolved ES legacy query
     * @return normalized property names found based on list, aggregate, group fields and filters.
     */
    @Nullable
    Set<String> getProperties(ESLegacyResolvedQuery resolvedQuery) {
        return Stream.of(
                        resolvedQuery.getListFields().stream().map(Field::getName),
                        resolvedQuery.getAggregateFields().stream().map(Field::getName),
                        resolvedQuery.getGroupFields().stream().map(Field::getName),
                        resolvedQuery.getFilters().stream().map(filter -> filter.getLeftOperand().getField().getName())
                )
                .flatMap(name -> name)
                .map(ESResolutionHelper::normalizePropertyName)
                .collect(Collectors.toSet());
    }
}
