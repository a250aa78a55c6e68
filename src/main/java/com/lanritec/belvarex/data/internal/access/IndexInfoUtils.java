package com.lanritec.belvarex.data.internal.access;

import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Sets;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;

import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * This utility class provides an external method for comparing lists of IndexInfos and hashing them
 * in order to find out if they match.
 *
 */
public class IndexInfoUtils implements Comparator {
    private static final String VERSION = ModuleVersion.register("$Id: IndexInfoUtils.java 135795 2015-05-11 19:03:07Z ChrisTaylor $");

    /**
     * Names are kept lower case so the lookups below match regardless of the case of the name
     * passed in.
     */
    private static final Set lowerCaseDBSpecificIndexes = Sets.newHashSet("pr_sys_class_ancestors_idx1", "pr_sys_appcache_shortcut_idx1", "pr_sys_appcache_entry_idx1");
    private static final Set lowerCasePostgresSpecificIndexes = Sets.newHashSet("pr4_rule_sysgen_idx1", "pr_sys_app_ruleset_index_idx1");

    /**
     * Generate the digest of a List of IndexInfo objects, built from the column names and orders
     * in list order.
     *
     * @param alInfo
     *            List of IndexInfo Objects
     * @return digest representation of the IndexInfo list
     */
    public static String generateIndexHash(List<IndexInfo> alInfo) {
        StringBuilder sb = StringBuilderFactory.acquire(256);
        if (alInfo != null) {
            for (int i = 0; i < alInfo.size(); i++) {
                IndexInfo ii = alInfo.get(i);
                // Each entry becomes NAME:ORDER|, for example pyID with ASC gives "PYID:ASC|"; a
                // null column name throws here.
                sb.append(ii.getColumnName().toUpperCase()).append(":").append(ii.getOrder()).append("|");
            }
        }
        return PREngineProvider.getExec().getPRCryptoUtils().digestString(StringBuilderFactory.exchangeForString(sb));
    }

    /**
     * Similar to {@link #generateIndexHash(List)}, ignoring the pzTenantID column.
     *
     * @param alInfo
     *            List of IndexInfo Objects
     * @return digest representation of the IndexInfo list
     *
     */
    public static String generateIndexHashIgnoringTenantID(List<IndexInfo> alInfo) {
        return generateIndexHash(alInfo == null ? null : FluentIterable.from(alInfo).filter(new Predicate<IndexInfo>() {
            @Override
            public boolean apply(IndexInfo aInput) {
                return !"pzTenantId".equalsIgnoreCase(aInput.getColumnName());
            }
        }).toList());
    }

    /**
     * Compares two {@link IndexInfo}s for sorting.
     *
     * @return A value less than, equal to, or greater than zero if the first argument is less than,
     *         equal to, or greater than the second
     */
    @Override
    public int compare(Object aIndexInfo1, Object aIndexInfo2) {
        IndexInfo ii1 = (IndexInfo) aIndexInfo1;
        IndexInfo ii2 = (IndexInfo) aIndexInfo2;

        int nameComparison = ii1.getIndexName().compareTo(ii2.getIndexName());
        if (nameComparison != 0) {
            return nameComparison;
        }

        // if index names are the same, compare ordinal positions
        int op1 = ii1.getOrdinalPosition();
        int op2 = ii2.getOrdinalPosition();

        // Subtraction cannot overflow for the small non-negative positions an index definition
        // has, but would for extreme int values.
        return (op1 - op2);
    }

    /**
     * Hard-coded to entire list of database-specific indexes.
     *
     */
    public static boolean isDBSpecificIndex(String indexName) {
        return lowerCaseDBSpecificIndexes.contains(indexName.toLowerCase());
    }

    /**
     * Hard-coded to entire list of DB-specific indexes known to Postgres.
     *
     */
    public static boolean isPostgresSpecificIndex(String indexName) {
        return lowerCasePostgresSpecificIndexes.contains(indexName.toLowerCase());
    }
}
