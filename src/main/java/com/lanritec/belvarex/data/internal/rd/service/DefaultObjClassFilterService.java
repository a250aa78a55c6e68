/*
 * Answers two questions about a report's pxObjClass filter. isObjClassORed maps every token to the
 * bounds of its innermost bracket group with two stack passes, then looks for an OR whose group
 * encloses the class label. applyFilter narrows a class-name list with removeIf. It matches each
 * name case-insensitively against the filter's runtime values through matches and, for LIKE,
 * through a regex built by likePattern.
 */
package com.lanritec.belvarex.data.internal.rd.service;

import com.lanritec.belvarex.data.external.service.ObjClassFilterService;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperationType;
import com.lanritec.belvarex.priv.database.sqlgen.model.Filter;
import com.lanritec.belvarex.priv.database.sqlgen.model.Value;
import com.lanritec.belvarex.pub.context.PRThread;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The pxObjClass filter of a report: whether it is ORed in the filter logic, and the class list it
 * leaves. The class list is narrowed in place (callers keep their own list) and also returned.
 * Class names compare without regard to case.
 */
class DefaultObjClassFilterService implements ObjClassFilterService {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * True when an OR stands in the label's own bracket group or in any group around it, so the
     * class filter need not hold for every row. The tokens are those of
     * LogicUtils.getTokenListFromLogic: "(", ")", AND, OR, NOT and filter labels.
     */
    @Override
    public boolean isObjClassORed(Iterable<String> rClass, String implClass) {
        // Copied into a list because the group passes need indexed access from both ends.
        List<String> tokens = new ArrayList<>();
        for (String t : rClass) {
            tokens.add(t);
        }
        int n = tokens.size();
        // groupStart[i]/groupEnd[i]: bracket positions of the innermost group holding token i
        // (-1 and n for the whole expression).
        int[] groupStart = new int[n];
        int[] groupEnd = new int[n];
        Deque<Integer> open = new ArrayDeque<>();
        // A "(" is recorded before it is pushed and a ")" after its partner is popped, so both
        // brackets belong to the group around them; an unmatched ")" leaves -1.
        for (int i = 0; i < n; i++) {
            String t = tokens.get(i);
            if (")".equals(t) && !open.isEmpty()) {
                open.pop();
            }
            groupStart[i] = open.isEmpty() ? -1 : open.peek();
            if ("(".equals(t)) {
                open.push(i);
            }
        }
        Deque<Integer> close = new ArrayDeque<>();
        // Mirror pass from the right: groupEnd gets the index of the innermost group's closing
        // bracket, or n at top level.
        for (int i = n - 1; i >= 0; i--) {
            String t = tokens.get(i);
            if ("(".equals(t) && !close.isEmpty()) {
                close.pop();
            }
            groupEnd[i] = close.isEmpty() ? n : close.peek();
            if (")".equals(t)) {
                close.push(i);
            }
        }
        for (int i = 0; i < n; i++) {
            // Labels compare exactly, case included, unlike the class names in applyFilter.
            if (implClass == null || !implClass.equals(tokens.get(i))) {
                continue;
            }
            for (int j = 0; j < n; j++) {
                // The OR's group must enclose the label. For A AND ( B OR C ), the OR at 4 has
                // bounds 2 and 6, so B at 3 is ORed and A at 0 is not; in A OR B the bounds are -1
                // and 3, so A is ORed.
                if ("OR".equals(tokens.get(j)) && groupStart[j] < i && i < groupEnd[j]) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public List<String> applyFilter(List<String> implClasses, Filter filter, PRThread requestor) {
        return applyFilter(implClasses, filter.getRuntimeValues(), filter.getOperationType(), requestor);
    }

    /**
     * Keeps the classes that satisfy the operation against the values: for the positive
     * operations a class is kept when it matches any value, for the negated ones when it matches
     * none.
     */
    @Override
    public List<String> applyFilter(List<String> implClasses, List<Value> filterValues, OperationType op, PRThread requestor) {
        // No operation, or one of the three below that needs no value, leaves the list as it is;
        // ISNULL empties it.
        if (op == null) {
            return implClasses;
        }
        switch (op) {
            case ISNULL:
                implClasses.clear();
                return implClasses;
            case ISNOTNULL:
            case ISTRUE:
            case ISFALSE:
                return implClasses;
            default:
                break;
        }
        // Any operation not listed here takes the positive path, and one that matches does not
        // handle gives false for every value, so every class is removed.
        boolean negated = op == OperationType.NEQ || op == OperationType.NOTLIKE || op == OperationType.NOTSTARTSWITH
                || op == OperationType.NOTENDSWITH || op == OperationType.NOTCONTAINS;
        // removeIf changes the caller's list. Null values are skipped. With no usable value a
        // positive operation removes every class and a negated one keeps them all. Example: EQ
        // with value Work-A on [work-a, Work-B] keeps only work-a.
        implClasses.removeIf(className -> {
            boolean any = false;
            for (Value v : filterValues) {
                if (v != null && v.get() != null && matches(className, v, op)) {
                    any = true;
                    break;
                }
            }
            return negated ? any : !any;
        });
        return implClasses;
    }

    private static boolean matches(String className, Value value, OperationType op) {
        // Both sides are lower-cased in the root locale, so GT, GTE, LT and LTE compare
        // lower-cased text in char order.
        String c = className.toLowerCase(Locale.ROOT);
        String v = value.get().toLowerCase(Locale.ROOT);
        switch (op) {
            case EQ:
            case NEQ:
                return c.equals(v);
            case GT:
                return c.compareTo(v) > 0;
            case GTE:
                return c.compareTo(v) >= 0;
            case LT:
                return c.compareTo(v) < 0;
            case LTE:
                return c.compareTo(v) <= 0;
            case LIKE:
            case NOTLIKE:
                return likePattern(v, value.getEscape()).matcher(c).matches();
            case STARTSWITH:
            case NOTSTARTSWITH:
                return c.startsWith(v);
            case ENDSWITH:
            case NOTENDSWITH:
                return c.endsWith(v);
            case CONTAINS:
            case NOTCONTAINS:
                return c.contains(v);
            default:
                return false;
        }
    }

    /** SQL LIKE: % any run, _ one character, the escape character takes the next one literally. */
    private static Pattern likePattern(String like, char escape) {
        // Example: with escape '\', the pattern a\%b_ gives a literal a, a literal %, a literal b,
        // then one any character. An escape of 0 means none, and an escape as the last character
        // is quoted as itself.
        StringBuilder re = new StringBuilder();
        for (int i = 0; i < like.length(); i++) {
            char ch = like.charAt(i);
            if (escape != 0 && ch == escape && i + 1 < like.length()) {
                re.append(Pattern.quote(String.valueOf(like.charAt(++i))));
            } else if (ch == '%') {
                re.append(".*");
            } else if (ch == '_') {
                re.append('.');
            } else {
                re.append(Pattern.quote(String.valueOf(ch)));
            }
        }
        // DOTALL lets % and _ match line breaks too.
        return Pattern.compile(re.toString(), Pattern.DOTALL);
    }
}
