/*
 * Rewrites a search filter in place before conversion and returns the same instance. The name is
 * split on spaces into non-blank tokens. A single token becomes the clean name. Two tokens are
 * accepted only as `NOT <name>` on an EQUALS filter, which turns it into NOT_EQUALS. Values can
 * optionally be unquoted and trimmed, with a stricter quote removal for DSL queries.
 */
package com.lanritec.platform.search.searcher.saas.internal.query.converter.filter;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.search.searcher.SearchFilter;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class SearchFilterNormalizer {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    public SearchFilter normalizeFilterName(SearchFilter searchFilter) {
        return normalizeSearchFilterName(searchFilter);
    }

    public SearchFilter normalizeFilterNameAndValues(SearchFilter searchFilter) {
        return normalizeSearchFilterValues(normalizeSearchFilterName(searchFilter));
    }

    public SearchFilter normalizeFilterNameAndValuesForDSLQuery(SearchFilter searchFilter) {
        return normalizeSearchFilterValuesForDSLQuery(normalizeSearchFilterName(searchFilter));
    }

    /**
     * Example: " status " gives one token, `status`, while "a b c" has three tokens and throws. An
     * empty or all-space name yields zero tokens and throws as well.
     */
    private SearchFilter normalizeSearchFilterName(SearchFilter searchFilter) {
        String name = searchFilter.getName();
        List<String> tokens = splitToTokens(name);

        switch (tokens.size()) {
            case 1:
                searchFilter.setName(tokens.get(0));
                return searchFilter;
            case 2:
                return normalizeFilterWithTwoTokensInName(searchFilter, tokens);
            default:
                throw new FilterHasIllegalValueInNameException();
        }
    }

    SearchFilter normalizeSearchFilterValues(SearchFilter searchFilter) {
        return normalizeSearchFilterValues(searchFilter, false);
    }

    SearchFilter normalizeSearchFilterValuesForDSLQuery(SearchFilter searchFilter) {
        return normalizeSearchFilterValues(searchFilter, true);
    }

    /**
     * Replaces the value list with a new list of normalized values, keeping their order.
     */
    private SearchFilter normalizeSearchFilterValues(SearchFilter searchFilter, boolean isDSLQuery) {
        List<String> filterValues = searchFilter.getValues().stream()
                .map(filterValue -> normalizeSearchFilterValue(filterValue, isDSLQuery))
                .collect(Collectors.toList());

        searchFilter.setValues(filterValues);
        return searchFilter;
    }

    private String normalizeSearchFilterValue(String filterValue, boolean isDSLQuery) {
        // Strips one pair of outer quotes, so `"foo bar"` becomes `foo bar`. The length check
        // keeps a lone `"` (length 1) from being cut.
        if (filterValue.startsWith("\"") && filterValue.endsWith("\"") && filterValue.length() >= 2) {
            filterValue = filterValue.substring(1, filterValue.length() - 1);
        }
        // In DSL mode every remaining quote becomes a space before trimming, so `a"b` becomes `a
        // b` and a lone `"` becomes an empty string. Otherwise inner quotes stay.
        return isDSLQuery ? filterValue.replace('\"', ' ').trim() : filterValue.trim();
    }

    /**
     * Splitting on single spaces leaves empty strings where spaces repeat, and the blank filter
     * drops them.
     */
    private List<String> splitToTokens(String name) {
        return Arrays.stream(name.split(" "))
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toList());
    }

    /**
     * Any two-token name whose first token is not exactly `NOT` (case-sensitive) is rejected.
     */
    private SearchFilter normalizeFilterWithTwoTokensInName(SearchFilter searchFilter, List<String> tokens) {
        if ("NOT".equals(tokens.get(0))) {
            return normalizeFilterWithNegation(searchFilter, tokens);
        }

        throw new FilterHasIllegalValueInNameException();
    }

    /**
     * Negation is allowed only on EQUALS. For example, "NOT status" with EQUALS becomes name
     * `status` with NOT_EQUALS, and any other operation type throws.
     */
    private SearchFilter normalizeFilterWithNegation(SearchFilter searchFilter, List<String> tokens) {
        if (SearchFilter.FilterType.EQUALS == searchFilter.getOperationType()) {
            return normalizeFilterToNotEquals(searchFilter, tokens.get(1));
        }

        throw new FilterWithNegationHasIllegalFilterTypeArgumentException();
    }

    private SearchFilter normalizeFilterToNotEquals(SearchFilter searchFilter, String secondToken) {
        searchFilter.setOperationType(SearchFilter.FilterType.NOT_EQUALS);
        searchFilter.setName(secondToken);
        return searchFilter;
    }

    class FilterWithNegationHasIllegalFilterTypeArgumentException extends PRRuntimeException {}
    class FilterHasIllegalValueInNameException extends PRRuntimeException {}
}
