/*
 * Works on view definitions as plain text with regular expressions, without parsing the SQL.
 * Callers strip a stored definition to its select with filterToOnlySelectQuery, read its
 * references, and rewrite them with the replace methods. Lookup and replacement both use
 * findReferences, so they see the same spans. All members are static and the class keeps no state.
 */
package com.lanritec.platform.schemageneration.table;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads and rewrites the stored definition of a view. A database gives it either as the select
 * query alone or as the whole {@code CREATE [OR REPLACE] VIEW name [(aliases)] AS select}
 * statement. The table references are the names that follow FROM or JOIN, and the further names
 * of a comma separated FROM list; a reference may be schema qualified and quoted
 * ({@code "S"."T"}), and a parenthesis after FROM opens a subquery, not a reference.
 */
public final class ViewQueryManipulationUtils {

    /**
     * An identifier is either a double-quoted name of any characters but a quote, or a bare name
     * that may also hold _, #, $ and @ but cannot start with a digit.
     */
    private static final String IDENTIFIER = "(?:\"[^\"]+\"|[A-Za-z_#$@][A-Za-z0-9_#$@]*)";

    /**
     * At most one qualifier: S.T and "S" . "T" each match whole.
     */
    private static final String REFERENCE = IDENTIFIER + "(?:\\s*\\.\\s*" + IDENTIFIER + ")?";

    /** CREATE VIEW name [(aliases)] AS: group 1 the view name, group 2 the alias list. */
    private static final Pattern CREATE_VIEW_PREFIX = Pattern.compile(
            "^\\s*CREATE\\s+(?:OR\\s+REPLACE\\s+)?VIEW\\s+(" + REFERENCE + ")\\s*(\\([^)]*\\))?\\s*AS\\s+",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** A reference after FROM or JOIN. */
    private static final Pattern FROM_OR_JOIN_REFERENCE = Pattern.compile(
            "\\b(?:FROM|JOIN)\\s+(" + REFERENCE + ")", Pattern.CASE_INSENSITIVE);

    /** A further reference of a FROM list: after a comma, with an optional alias before it. */
    private static final Pattern LIST_REFERENCE = Pattern.compile(
            "\\G(?:\\s+(?:AS\\s+)?(?!(?:WHERE|GROUP|ORDER|HAVING|UNION|JOIN|INNER|LEFT|RIGHT|FULL|CROSS|ON|LIMIT|FETCH|WITH|EXCEPT|INTERSECT|MINUS)\\b)"
                    + IDENTIFIER + ")?\\s*,\\s*(" + REFERENCE + ")", Pattern.CASE_INSENSITIVE);

    /** A PostgreSQL cast such as {@code ::text} or {@code ::character varying(32)}. */
    private static final Pattern POSTGRES_CAST = Pattern.compile(
            "::\\s*(?:\"[^\"]+\"|[A-Za-z_][A-Za-z0-9_]*(?:\\s+(?:varying|precision|without\\s+time\\s+zone|with\\s+time\\s+zone))?)(?:\\s*\\(\\s*\\d+(?:\\s*,\\s*\\d+)?\\s*\\))?(?:\\[\\])?",
            Pattern.CASE_INSENSITIVE);

    private ViewQueryManipulationUtils() {
    }

    /**
     * @return the alias list of a stored CREATE VIEW statement, as written with its parentheses
     */
    public static Optional<String> getViewAliasList(String storedQuery) {
        // The prefix pattern is anchored at the start, so a select alone yields empty; so does a
        // CREATE VIEW without an alias list.
        Matcher matcher = CREATE_VIEW_PREFIX.matcher(storedQuery);
        if (matcher.find() && matcher.group(2) != null) {
            return Optional.of(matcher.group(2));
        }
        return Optional.empty();
    }

    /**
     * @return the select query of the stored definition, without a CREATE VIEW ... AS before it or
     *         a semicolon after it
     */
    public static String filterToOnlySelectQuery(String storedQuery) {
        String query = storedQuery;
        Matcher matcher = CREATE_VIEW_PREFIX.matcher(query);
        if (matcher.find()) {
            query = query.substring(matcher.end());
        }
        query = query.trim();
        // All trailing semicolons go, with the spaces between them: "SELECT 1 ; ;" becomes "SELECT
        // 1".
        while (query.endsWith(";")) {
            query = query.substring(0, query.length() - 1).trim();
        }
        return query;
    }

    /**
     * @return the table references of the query as written, in the order they appear (a table
     *         referenced twice is listed twice)
     */
    public static List<String> getViewSelectTableReferences(String query) {
        List<String> references = new ArrayList<>();
        for (int[] span : findReferences(query)) {
            references.add(query.substring(span[0], span[1]));
        }
        return references;
    }

    /**
     * @return each referenced table's unqualified name (quotes kept) with the reference as written
     */
    public static Map<String, String> getViewSelectTableReferenceMap(String query) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String reference : getViewSelectTableReferences(query)) {
            // The first reference of a name wins and keeps its place: for FROM S.T JOIN T, the key
            // T maps to S.T. Keys compare case-sensitively, with quotes kept.
            map.putIfAbsent(unqualified(reference), reference);
        }
        return map;
    }

    /**
     * Replaces the table references that the map names (as written) with their schema qualified
     * replacements.
     */
    public static String replaceViewSelectTableReferencesForSchema(String query, Map<String, String> replacements) {
        return replaceReferences(query, replacements);
    }

    /**
     * Replaces the table references that the map names (as written) with other table names.
     */
    public static String replaceViewSelectTableReferencesForTableNames(String query, Map<String, String> replacements) {
        return replaceReferences(query, replacements);
    }

    /**
     * @return the query without PostgreSQL's {@code ::type} casts, which other platforms reject
     */
    public static String removePostgresSpecificArtifacts(String query) {
        // For example, a::character varying(32) and b::numeric(10,2)[] lose their casts, leaving a
        // and b.
        return POSTGRES_CAST.matcher(query).replaceAll("");
    }

    /**
     * Renames the view in its stored CREATE VIEW statement; a stored select query has no view name
     * and is returned as it is.
     */
    public static String replaceViewName(String storedQuery, String oldName, String newName) {
        if (storedQuery == null) {
            return null;
        }
        Matcher matcher = CREATE_VIEW_PREFIX.matcher(storedQuery);
        if (!matcher.find()) {
            return storedQuery;
        }
        String writtenName = matcher.group(1);
        String unqualifiedName = unqualified(writtenName);
        // The written name is compared without its quotes and ignoring case, so oldName V1 matches
        // both "v1" and v1; any other name leaves the statement unchanged.
        if (!unqualifiedName.replace("\"", "").equalsIgnoreCase(oldName)) {
            return storedQuery;
        }
        // The qualifier is the written text before the last identifier, dot and spaces included,
        // so "S"."V1" renamed to V2 becomes "S"."V2", and a quoted name stays quoted.
        String qualifier = writtenName.substring(0, writtenName.length() - unqualifiedName.length());
        String renamed = unqualifiedName.startsWith("\"") ? '"' + newName + '"' : newName;
        return storedQuery.substring(0, matcher.start(1)) + qualifier + renamed + storedQuery.substring(matcher.end(1));
    }

    private static String unqualified(String reference) {
        // Takes the last identifier at the end of the reference, so S.T gives T; a reference that
        // ends otherwise is returned whole.
        Matcher matcher = Pattern.compile("(" + IDENTIFIER + ")\\s*$").matcher(reference);
        return matcher.find() ? matcher.group(1) : reference;
    }

    private static String replaceReferences(String query, Map<String, String> replacements) {
        if (replacements.isEmpty()) {
            return query;
        }
        StringBuilder result = new StringBuilder();
        int last = 0;
        for (int[] span : findReferences(query)) {
            // Only spans whose exact text, spacing and quotes included, is a key are replaced; the
            // text between spans is copied unchanged, which needs the spans in ascending order.
            String replacement = replacements.get(query.substring(span[0], span[1]));
            if (replacement != null) {
                result.append(query, last, span[0]).append(replacement);
                last = span[1];
            }
        }
        return result.append(query.substring(last)).toString();
    }

    /**
     * @return the start and end of each table reference, ordered by position
     */
    private static List<int[]> findReferences(String query) {
        List<int[]> spans = new ArrayList<>();
        Matcher matcher = FROM_OR_JOIN_REFERENCE.matcher(query);
        while (matcher.find()) {
            spans.add(new int[] {matcher.start(1), matcher.end(1)});
            // The \b before the keyword is zero-width, so the match starts at the keyword itself,
            // and its first four characters tell FROM from JOIN.
            boolean isFrom = query.regionMatches(true, matcher.start(), "FROM", 0, 4);
            if (isFrom) {
                // LIST_REFERENCE is anchored by \G at the region start, right after the last
                // reference. In FROM T1 t, S.T2 u WHERE it skips the alias t and takes S.T2, then
                // stops at u because no comma follows. A keyword such as WHERE is never taken for
                // an alias.
                Matcher list = LIST_REFERENCE.matcher(query);
                list.region(matcher.end(1), query.length());
                while (list.find()) {
                    spans.add(new int[] {list.start(1), list.end(1)});
                    list.region(list.end(1), query.length());
                }
            }
        }
        // Sorting by start keeps the spans in text order for replaceReferences.
        spans.sort((a, b) -> Integer.compare(a[0], b[0]));
        return spans;
    }
}
