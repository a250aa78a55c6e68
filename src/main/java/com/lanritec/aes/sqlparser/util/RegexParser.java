/*
 * Parses one SQL statement without a grammar. Literals are blanked first, and the leading word, or
 * for WITH the first DML verb outside its parentheses, is checked against the accepted verbs. The
 * tables, the DML verb count and the DISTINCT flag then go into a fresh SQLStatementData, with
 * every column and function list left empty. For CALL, EXEC and EXECUTE the procedure is matched
 * against the raw statement. All state is in immutable static patterns, so calls share nothing.
 */
package com.lanritec.aes.sqlparser.util;

import com.lanritec.aes.sqlparser.data.SQLFunction;
import com.lanritec.aes.sqlparser.data.SQLStatementData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fallback for statements the full parser rejects: finds the verb, the number of verbs, DISTINCT
 * and the tables named after FROM, JOIN, INTO, UPDATE, USING and TABLE (comma lists after FROM
 * included) with regular expressions, and for CALL or EXEC the procedure and its arguments.
 * Column lists stay empty, since they cannot be told apart reliably without a parser.
 */
public final class RegexParser {

    /**
     * Accepted leading verbs; exec and execute pass this check and are then stored as call.
     */
    private static final List<String> VERBS = Arrays.asList("select", "insert", "update", "delete", "merge",
            "call", "exec", "execute", "create", "drop", "alter", "truncate", "replace", "upsert");

    /**
     * Doubled quotes stay inside one literal: 'it''s from x' is a single match, replaced by '' so
     * its words cannot match keywords.
     */
    private static final Pattern STRING_LITERAL = Pattern.compile("'(?:[^']|'')*'");

    /**
     * Skips whitespace and opening parentheses, so "(select 1)" yields select.
     */
    private static final Pattern LEADING_WORD = Pattern.compile("^\\s*\\(*\\s*([A-Za-z]+)");

    /**
     * Counts every occurrence, subqueries included, and finds the main verb after a WITH clause.
     */
    private static final Pattern DML_VERB = Pattern.compile("(?i)\\b(select|insert|update|delete|merge)\\b");

    /**
     * A bare identifier of word characters and $#@, a double-quoted name, or a bracketed name.
     */
    private static final String NAME = "[\\w$#@]+|\"[^\"]+\"|\\[[^\\]]+\\]";

    /**
     * Dot-separated parts with optional spaces around each dot.
     */
    private static final String QUALIFIED_NAME = "(?:" + NAME + ")(?:\\s*\\.\\s*(?:" + NAME + "))*";

    private static final Pattern TABLE_AFTER_KEYWORD = Pattern.compile(
            "(?i)\\b(?:join|into|update|using|table)\\s+(" + QUALIFIED_NAME + ")");

    /**
     * A comma list of names, each with an optional alias (with or without AS); the lookahead keeps
     * a following keyword such as WHERE from being read as an alias, so "from a x, b as y where"
     * captures "a x, b as y".
     */
    private static final Pattern FROM_LIST = Pattern.compile(
            "(?i)\\bfrom\\s+(" + QUALIFIED_NAME + "(?:\\s+(?:as\\s+)?(?!(?:where|join|inner|left|right|full|cross|outer|group|order|having|union|on|set|with)\\b)[\\w$#@]+)?"
            + "(?:\\s*,\\s*" + QUALIFIED_NAME + "(?:\\s+(?:as\\s+)?(?!(?:where|join|inner|left|right|full|cross|outer|group|order|having|union|on|set|with)\\b)[\\w$#@]+)?)*)");

    /**
     * Group 2 takes everything from the first opening to the last closing parenthesis, across
     * lines; a trailing semicolon is allowed.
     */
    private static final Pattern PROCEDURE = Pattern.compile(
            "(?is)^\\s*(?:call|exec|execute)\\s+(" + QUALIFIED_NAME + ")\\s*(?:\\((.*)\\))?\\s*;?\\s*$");

    /**
     * Compared in lower case against the cleaned capture, so "from dual" adds no table.
     */
    private static final List<String> NOT_TABLES = Arrays.asList("select", "dual", "lateral", "table");

    private RegexParser() {
    }

    public static SQLStatementData parse(String sqlStatement) throws RegexParserException {
        if (sqlStatement == null || sqlStatement.trim().isEmpty()) {
            throw new RegexParserException("Empty SQL statement");
        }
        // Literals are blanked first so that words inside them are not taken for keywords.
        String sql = STRING_LITERAL.matcher(sqlStatement).replaceAll("''");

        // An empty verb, when no letters lead the statement, is rejected by the check below.
        Matcher leading = LEADING_WORD.matcher(sql);
        String verb = leading.find() ? leading.group(1).toLowerCase(Locale.ROOT) : "";
        if ("with".equals(verb)) {
            // A WITH clause precedes the main statement; its verb is the first DML verb outside
            // the parenthesised queries of the clause.
            verb = mainVerbAfterWith(sql);
        }
        if (!VERBS.contains(verb)) {
            throw new RegexParserException("Unrecognised SQL statement: " + sqlStatement);
        }
        if ("exec".equals(verb) || "execute".equals(verb)) {
            verb = "call";
        }

        SQLStatementData data = new SQLStatementData();
        data.setVerb(verb);
        data.setTableNames(findTables(sql));
        // At least 1, since verbs such as create are not DML verbs; "insert into t select * from
        // s" counts 2.
        data.setVerbCounter(Math.max(1, countMatches(DML_VERB, sql)));
        data.setDistinct(Pattern.compile("(?i)\\bselect\\s+distinct\\b").matcher(sql).find());
        // Lists are empty rather than null.
        data.setWhereColumns(new ArrayList<>());
        data.setLikeColumns(new ArrayList<>());
        data.setFunctions(new ArrayList<>());
        data.setSelectFunctions(new ArrayList<>());
        data.setWhereFunctions(new ArrayList<>());
        data.setWhereExpressions(new ArrayList<>());
        data.setJoinColumns(new ArrayList<>());
        data.setHavingColumns(new ArrayList<>());
        data.setHavingExpressions(new ArrayList<>());
        data.setOrderByColumns(new ArrayList<>());
        data.setGroupByColumns(new ArrayList<>());
        if ("call".equals(verb)) {
            // Uses the unblanked text so literal arguments keep their content; null when the
            // statement does not have the call shape.
            data.setStoredProcedureFunction(findProcedure(sqlStatement));
        }
        return data;
    }

    /**
     * Keeps only characters at depth zero: "with c as (select 1) delete from t" leaves "with c as
     * delete from t", giving delete.
     */
    private static String mainVerbAfterWith(String sql) {
        int depth = 0;
        StringBuilder topLevel = new StringBuilder();
        for (char c : sql.toCharArray()) {
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (depth == 0) {
                topLevel.append(c);
            }
        }
        Matcher m = DML_VERB.matcher(topLevel);
        return m.find() ? m.group(1).toLowerCase(Locale.ROOT) : "";
    }

    private static List<String> findTables(String sql) {
        // Deduplicates and sorts case-sensitively, so T and t are both kept.
        TreeSet<String> tables = new TreeSet<>();
        Matcher m = TABLE_AFTER_KEYWORD.matcher(sql);
        while (m.find()) {
            addTable(tables, m.group(1));
        }
        m = FROM_LIST.matcher(sql);
        while (m.find()) {
            // "a x, b as y" splits into "a x" and " b as y", adding a and b.
            for (String item : m.group(1).split(",")) {
                // The first token of each item is the table; what follows is its alias.
                addTable(tables, item.trim().split("\\s+")[0]);
            }
        }
        return new ArrayList<>(tables);
    }

    private static void addTable(TreeSet<String> tables, String name) {
        // "\"dbo\" . [Orders]" becomes dbo.Orders.
        String table = name.replaceAll("\\s+", "").replaceAll("[\"\\[\\]]", "");
        if (!table.isEmpty() && !NOT_TABLES.contains(table.toLowerCase(Locale.ROOT))) {
            tables.add(table);
        }
    }

    private static SQLFunction findProcedure(String sqlStatement) {
        Matcher m = PROCEDURE.matcher(sqlStatement);
        if (!m.matches()) {
            return null;
        }
        // Only whitespace is removed; quotes and brackets stay in the procedure name.
        String name = m.group(1).replaceAll("\\s+", "");
        List<String> arguments = m.group(2) == null || m.group(2).trim().isEmpty()
                ? new ArrayList<>() : splitArguments(m.group(2));
        return new SQLFunction(name, arguments);
    }

    /**
     * Splits on commas that are outside quotes and parentheses.
     */
    private static List<String> splitArguments(String text) {
        // Quote characters are kept in the argument; "1, f(2,3), 'a,b'" gives 1, f(2,3) and 'a,b'.
        List<String> arguments = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        StringBuilder current = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                arguments.add(current.toString().trim());
                current.setLength(0);
                continue;
            }
            current.append(c);
        }
        // The last piece is always added, so a trailing comma yields an empty final argument.
        arguments.add(current.toString().trim());
        return arguments;
    }

    private static int countMatches(Pattern pattern, String text) {
        int count = 0;
        Matcher m = pattern.matcher(text);
        while (m.find()) {
            count++;
        }
        return count;
    }
}
