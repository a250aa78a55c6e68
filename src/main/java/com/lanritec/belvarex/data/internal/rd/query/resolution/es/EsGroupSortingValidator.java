/*
 * Checks whether sorting on aggregates is consistent with sorting on groups when a query has two
 * or more group fields. It first finds whether every group is sorted and the highest sort order
 * among the sorted groups. It then rejects the query if any sorted aggregate appears while a group
 * is unsorted, or if an aggregate sorts before the last-sorted group.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.lanritec.belvarex.data.internal.rd.query.model.ESResolutionHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.model.AggregateField;
import com.lanritec.platform.datastore.query.model.ProjectionField;
import com.lanritec.platform.datastore.query.model.SortDescription;

import java.util.List;

/**
 * Validates if the query can be generated with ES based on whether its ordering would be handled correctly.
 */
@SuppressWarnings("PMD.CommentRequired")
class EsGroupSortingValidator {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    boolean sortingIsValid(List<ProjectionField> groups, List<AggregateField> aggregates) {
        // With zero or one group field there is no ordering between groups to protect, so any
        // aggregate sorting is accepted.
        if (groups.size() < 2) {
            return true;
        }
        boolean allGroupsSorted = true;
        int maxGroupOrder = 0;
        for (ProjectionField groupField : groups) {
            if (isSorted(groupField)) {
                maxGroupOrder = Math.max(maxGroupOrder, getOrder(groupField));
            } else {
                allGroupsSorted = false;
            }
        }

        for (ProjectionField aggregate : aggregates) {
            // Example: groups sorted at orders 1 and 3 give a maximum of 3. An aggregate sorted at
            // 2 returns false, while one at 3 or 4 passes. If any group is unsorted, any sorted
            // aggregate returns false.
            if (isSorted(aggregate) && (!allGroupsSorted || getOrder(aggregate) < maxGroupOrder)) {
                return false;
            }
        }
        return true;
    }

    private int getOrder(ProjectionField field) {
        // A field without a sort description gets 99999, which places it after every explicit
        // order.
        return field.getSortDescription().map(SortDescription::getSortOrder).orElse(99999);
    }

    private boolean isSorted(ProjectionField projectionField) {
        return ESResolutionHelper.isSortingDefined(projectionField);
    }
}
