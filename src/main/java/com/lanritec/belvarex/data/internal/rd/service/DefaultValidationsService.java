/*
 * Answers yes/no checks used when validating report definitions: sub-report and base-table
 * prefixes, function references and whether a data store supports them, internal and text
 * properties, symbolic date keywords, and a rough SELECT/FROM balance check on SQL text. The class
 * keeps no instance state; the only shared data is the static per-store function lookup read by
 * isFunctionSupported. isValidSQL scans tokens once, feeding each to parseAndFillValidToken, then
 * hands the filled stack to checkValidSQLTokenOrder, which empties it.
 */
package com.lanritec.belvarex.data.internal.rd.service;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Multimap;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.external.rd.model.SubReport;
import com.lanritec.belvarex.data.external.service.ValidationsService;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.datastore.query.PhysicalQueryExecutor;
import com.lanritec.platform.datastore.query.model.SymbolicDate;

import java.util.Deque;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Optional;
import java.util.StringTokenizer;

class DefaultValidationsService implements ValidationsService {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Built once at class load and only read for stores other than RDBMS; a store with no entries
     * gets an empty collection from get, so none of its function references match.
     */
    private static final Multimap<PhysicalQueryExecutor.DataStoreID, String> SUPPORTED_FUNCTIONS = createSupportedFunctionsLookup();

    DefaultValidationsService() {
    }

    @Override
    public boolean isSubReportPrefix(final String prefix, final Iterable<? extends SubReport> subReports) {
        // Both the raw prefix and the form returned by StringUtils.quote are compared, so a
        // sub-report whose stored prefix is either form matches.
        final String quotedPrefix = StringUtils.quote(prefix);
        for (SubReport sr : subReports) {
            if (Objects.equals(sr.getPrefix(), prefix) || Objects.equals(sr.getPrefix(), quotedPrefix)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isSubReportPrefix(final String prefix, final SubReport sr) {
        // A null sub-report yields false instead of being wrapped, since ImmutableList.of rejects
        // null elements.
        return (sr != null) && isSubReportPrefix(prefix, ImmutableList.of(sr));
    }

    @Override
    public boolean isFunctionReference(final String reference) {
        // Null is rejected with IllegalArgumentException rather than answered false.
        Preconditions.checkArgument(reference != null);
        return reference.startsWith("@@");
    }

    @Override
    public boolean isFunctionSupported(PhysicalQueryExecutor.DataStoreID dataStore, String reference) {
        if (isFunctionReference(reference)) {
            // RDBMS accepts every function reference; other stores need the reference to start
            // with a listed name, so "@@pyCheckAnyOfCodeWordMarkings(x)" passes for ES while any
            // other "@@" reference fails there.
            if (dataStore == PhysicalQueryExecutor.DataStoreID.RDBMS) {
                return true;
            } else {
                for (String supportedFunction : SUPPORTED_FUNCTIONS.get(dataStore)) {
                    if (reference.startsWith(supportedFunction)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public boolean isInternalProperty(final String reference) {
        Preconditions.checkArgument(reference != null);
        int indexOfDot = reference.indexOf('.');
        // Only the text after the first dot is compared, so "X.pzTenantId" is internal, but
        // "A.B.pzTenantId" leaves "B.pzTenantId" and is not.
        String propReference = (indexOfDot != -1) ? reference.substring(indexOfDot + 1) : reference;
        return "pzPVStream".equals(propReference) || "pzTenantId".equals(propReference);
    }

    @Override
    public boolean isTextProperty(final PropertyType propertyType) {
        // A null type counts as non-text instead of failing in the switch.
        if (propertyType != null) {
            switch (propertyType) {
                case TEXT:
                case STRING:
                case LITERAL:
                case IDENTIFIER:
                    return true;
                default:
                    return false;
            }
        }
        return false;
    }

    @Override
    public Optional<SymbolicDate> toSymbolicReference(String reference) {
        Preconditions.checkArgument(reference != null);
        // Every space is removed and the text lowercased before lookup, so spacing and case never
        // affect the keyword match; one pair of surrounding double quotes is then stripped.
        String symbolicDate = reference.replaceAll(" ", "").toLowerCase();
        if (symbolicDate.startsWith("\"") && symbolicDate.endsWith("\"")) {
            symbolicDate = symbolicDate.substring(1, symbolicDate.length() - 1);
        }
        return SymbolicDate.tryFromKeyword(symbolicDate);
    }

    @Override
    public boolean isBasePrefix(ReportContent content, String prefix) {
        Preconditions.checkArgument(content != null);
        // Objects.equals makes a null prefix match when the base table prefix is also null.
        return Objects.equals(content.getBasicInfo().getBaseTablePrefix(), prefix);
    }

    @Override
    public boolean isValidSQL(String sql) {
        // Tokens are split on spaces only, so a keyword joined to a tab, newline or bracket is not
        // recognised. Trace "SELECT a FROM t": SELECT opens a list, "a" makes noField 1, FROM
        // closes it, and the stack [FROM, SELECT] passes the order check, giving true.
        StringTokenizer strToken = new StringTokenizer(sql, " ");
        Deque<Integer> validTokenStack = new LinkedList<>();
        //Validating the SQL with regard to number of field retrieved from table。
        boolean isSelectFound = false;
        int noField = 0;
        while (strToken.hasMoreTokens()) {
            String token = strToken.nextToken();
            //Push 0 to stack when find out token 'SELECT' and push 1 token 'FROM'
            parseAndFillValidToken(validTokenStack, token);
            // A second SELECT while a select list is still open stops the scan; isSelectFound
            // stays true, so the result is false.
            if ("SELECT".equalsIgnoreCase(token)) {
                if (isSelectFound) {
                    break;
                } else {
                    isSelectFound = true;
                }
            } else if ("FROM".equalsIgnoreCase(token) && isSelectFound && noField > 0) {
                isSelectFound = false;
                noField = 0;
            } else if (isSelectFound) {
                noField++;
            }
        }
        // Both conditions must hold: the last SELECT was closed by a FROM, and the recorded
        // markers pair up.
        return !isSelectFound && checkValidSQLTokenOrder(validTokenStack);
    }

    //Push 0 to stack when find out token 'SELECT' and push 1 token 'FROM'
    private void parseAndFillValidToken(Deque<Integer> tokenStack, String token) {
        // Every SELECT and FROM is recorded wherever it appears, independent of the field counting
        // in isValidSQL.
        if ("SELECT".equalsIgnoreCase(token)) {
            tokenStack.push(0);
        } else if ("FROM".equalsIgnoreCase(token)) {
            tokenStack.push(1);
        }
    }

    //When pop 2 token from stack, should be the different one.
    private boolean checkValidSQLTokenOrder(Deque<Integer> parseSQLToken) {
        boolean isValid;
        // No markers at all, or an odd count, fails at once. Otherwise pairs are popped from the
        // most recent marker down, and any pair of two equal markers (two SELECTs or two FROMs)
        // fails.
        if (parseSQLToken.isEmpty()) {
            isValid = false;
        } else if (parseSQLToken.size() % 2 != 0) {
            isValid = false;
        } else {
            isValid = true;
            while (!parseSQLToken.isEmpty() && isValid) {
                int token1 = parseSQLToken.pop();
                int token2 = parseSQLToken.pop();
                if (token1 == token2) {
                   isValid = false;
                }
            }
        }
        return isValid;
    }

    private static ImmutableSetMultimap<PhysicalQueryExecutor.DataStoreID, String> createSupportedFunctionsLookup() {
        // Only ES has entries, two function names; every other store except RDBMS supports none.
        return ImmutableSetMultimap.of(
                PhysicalQueryExecutor.DataStoreID.ES, "@@pyCheckALLCodeWordMarkings",
                PhysicalQueryExecutor.DataStoreID.ES, "@@pyCheckAnyOfCodeWordMarkings"
        );
    }
}
