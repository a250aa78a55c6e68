/*
 * Visitor over the five concrete SearchFiltersCriteria kinds; each kind's accept calls its own
 * overload, so adding a kind needs a new method here.
 */
package com.lanritec.platform.search.saas.query;

public interface FiltersCriteriaConverterAPI<T> {

    T convert(RuleFindSearchFiltersCriteria filtersCriteria);

    T convert(DataFindSearchFiltersCriteria filtersCriteria);

    T convert(EmbedReportSearchFiltersCriteria filtersCriteria);

    T convert(V7DataSearchFiltersCriteria filtersCriteria);

    T convert(DSLSearchFiltersCriteria filtersCriteria);
}
