/*
 * Turns one search filter into a query string clause. The field name is escaped once, the
 * operation type then decides how each value becomes a term, and the result is wrapped in
 * parentheses. Values are quoted as phrases for equality, comparisons and ranges. For prefix,
 * suffix and contains wildcards they stay unquoted, and are escaped only when the filter allows
 * it.
 */
package com.lanritec.platform.search.searcher.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.searcher.SearchFilter;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.lucene.queryparser.classic.QueryParser;

/**
 * Writes a search filter as a clause of the query string syntax the index understands, e.g.
 * {@code (pyStatusWork:"Open")}, {@code (pxCreateDateTime:[20200101 TO 20201231])},
 * {@code (*:* NOT _exists_:pyLabel)}. Each clause is enclosed in parentheses, so that clauses can be
 * joined by the filter logic's AND, OR and NOT. A filter with several values matches any of them
 * (all of them for ALLOF).
 */
public class ESFilterQueryStringConverter {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final String ALL_DOCUMENTS = "*:*";

    public String generateFilterQuery(SearchFilter filter) {
        final String name = escapeName(filter.getName());
        final List<String> values = filter.getValues();
        // Wildcard terms cannot be quoted, because the asterisks inside quotes would not act as
        // wildcards. These values are therefore escaped with the query parser's escaping instead,
        // and only when the filter allows it.
        final Function<String, String> value = v -> filter.isAllowValueEscaping() ? QueryParser.escape(v) : v;
        final String clause;
        switch (filter.getOperationType()) {
            // The existence tests ignore the values.
            case IS_NULL:
                clause = not("_exists_:" + name);
                break;
            case IS_NOTNULL:
                clause = "_exists_:" + name;
                break;
            case NOT_EQUALS:
                // For example, field f with values [A, B] gives (*:* NOT (f:"A" OR f:"B")), so
                // none of the values may match.
                clause = not(anyOf(values, v -> name + ":" + quote(v)));
                break;
            case STARTS_WITH:
                clause = anyOf(values, v -> name + ":" + value.apply(v) + "*");
                break;
            case NOT_STARTS_WITH:
                clause = not(anyOf(values, v -> name + ":" + value.apply(v) + "*"));
                break;
            case ENDS_WITH:
                clause = anyOf(values, v -> name + ":*" + value.apply(v));
                break;
            case NOT_ENDS_WITH:
                clause = not(anyOf(values, v -> name + ":*" + value.apply(v)));
                break;
            case CONTAINS:
                // For example, value ab gives f:*ab*; with escaping on, value a:b gives f:*a\:b*.
                clause = anyOf(values, v -> name + ":*" + value.apply(v) + "*");
                break;
            case NOT_CONTAINS:
                clause = not(anyOf(values, v -> name + ":*" + value.apply(v) + "*"));
                break;
            case GT:
                // A comparison uses only the first value and ignores any others; an empty list
                // fails on get(0).
                clause = name + ":>" + quote(values.get(0));
                break;
            case GTE:
                clause = name + ":>=" + quote(values.get(0));
                break;
            case LT:
                clause = name + ":<" + quote(values.get(0));
                break;
            case LTE:
                clause = name + ":<=" + quote(values.get(0));
                break;
            case BETWEEN:
                // The first and last values are the inclusive bounds, so a one-value list gives a
                // range from that value to itself.
                clause = range(name, values);
                break;
            case NOT_BETWEEN:
                clause = not(range(name, values));
                break;
            case ALLOF:
                // For example, values [A, B] give f:"A" AND f:"B", so every value must match.
                clause = values.stream().map(v -> name + ":" + quote(v)).collect(Collectors.joining(" AND "));
                break;
            case ONEOF:
            case EQUALS:
            // Any other operation type is treated as equality with any of the values.
            default:
                clause = anyOf(values, v -> name + ":" + quote(v));
                break;
        }
        return "(" + clause + ")";
    }

    private static String anyOf(List<String> values, Function<String, String> term) {
        return values.stream().map(term).collect(Collectors.joining(" OR "));
    }

    /**
     * A negated clause is written against all documents, so that it also stands as a query alone.
     */
    private static String not(String clause) {
        return ALL_DOCUMENTS + " NOT (" + clause + ")";
    }

    private static String range(String name, List<String> values) {
        return name + ":[" + quote(values.get(0)) + " TO " + quote(values.get(values.size() - 1)) + "]";
    }

    /**
     * A value is compared as one phrase: quotes and backslashes in it are escaped.
     */
    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * Field names of embedded properties keep their dots; characters the syntax reserves are
     * escaped.
     */
    private static String escapeName(String name) {
        return QueryParser.escape(name).replace("\\.", ".");
    }
}
