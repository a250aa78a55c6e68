/*
 * Copies a resolved query's list fields into a searcher request. For each field it adds the ES
 * field name, and adds the property name to the key fields when the field is the query's key
 * property. Sorted fields are gathered during that pass and then added as sort fields, ordered by
 * their sort order.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.lanritec.belvarex.data.internal.rd.query.model.ESResolutionHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.model.SortDescription;
import com.lanritec.platform.datastore.query.model.SortType;
import com.lanritec.platform.pegasearch.searcher.PegaSearcherRequest;
import com.lanritec.platform.search.searcher.SortField;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Translation of properties from Report Framework model to ES model.
 */
@SuppressWarnings({"PMD.CommentRequired", "java:S3776"})
class ReportFieldsTranslations {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    void addFields(ESLegacyResolvedQuery resolvedQuery, PegaSearcherRequest result) {
        // Sort fields are buffered here so they can be added in sort-order sequence rather than in
        // list-field sequence.
        List<ESListField> orderByFields = new ArrayList<>();
        resolvedQuery.getESListFields().forEach(
                field -> {
                    result.addField(field.getPropertyReference().getEsFieldName());
                    if (ESResolutionHelper.isSortingDefined(field.getField())) {
                        orderByFields.add(field);
                    }
                    // The key field match compares the field name, but the key field list receives
                    // the property reference's property name rather than the ES field name.
                    if (field.getField().getName().equals(resolvedQuery.getKeyProperty())) {
                        result.getKeyFields().add(field.getPropertyReference().getPropertyName());
                    }
                }
        );
        // List.sort is stable, so fields with equal order keep list order, and fields with no
        // order (99999) go last. Example: orders 2, none, 1 give sort fields in the order 1, 2,
        // none.
        orderByFields.sort(Comparator.comparing(field -> field.getField().getSortDescription().map(SortDescription::getSortOrder).orElse(99999)));
        orderByFields.forEach(ordered -> addSortField(result, ordered));
    }

    private void addSortField(PegaSearcherRequest result, ESListField field) {
        // A sorted field with no sort type is sorted ascending.
        SortType sortType = field.getField().getSortDescription().map(SortDescription::getSortType).orElse(SortType.ASC);
        result.addSortField(new SortField(field.getSortFieldName(), sortType));
    }
}
