/*
 * Base class for persistence types that use native SQL, sharing one data provider and building
 * every query through getNativeSQLBuilder. Its helpers delete rows whose column matches any of
 * several values, delete all rows of a class, count rows, read pxResultCount from a modifying
 * statement's result, and detect integrity-constraint failures anywhere in an exception's cause
 * chain. truncate and getCount wrap query failures in PersistenceException, while deleteByColumn
 * lets them propagate.
 */
package com.lanritec.platform.serviceregistry.internal.database.persistence;

import com.google.common.base.Preconditions;
import com.google.common.primitives.Ints;
import com.lanritec.belvarex.data.external.PRDataProviderForModules;
import com.lanritec.belvarex.data.external.sqlapi.NativeSQLBuilder;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.INativeSQLBuilder;
import com.lanritec.belvarex.priv.database.sqlgen.NativeSQL;
import com.lanritec.belvarex.priv.database.sqlgen.constants.AggregateType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperatorType;
import com.lanritec.belvarex.pub.database.DuplicateKeyException;
import com.lanritec.belvarex.pub.database.IntegrityConstraintViolationException;
import com.lanritec.belvarex.pub.database.RuleSaveNotSupportedException;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.serviceregistry.internal.database.PersistenceException;

import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;

abstract class NativeSqlBasedApi {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final PRDataProviderForModules dataProvider;

    NativeSqlBasedApi(final PRDataProviderForModules dataProvider) {
        this.dataProvider = dataProvider;
    }

    INativeSQLBuilder getNativeSQLBuilder() {
        // Security is switched off only on NativeSQLBuilder instances; other builder types come
        // back unchanged.
        final INativeSQLBuilder builder = this.dataProvider.getNativeSQLBuilder();
        if (builder instanceof NativeSQLBuilder) {
            ((NativeSQLBuilder) builder).setSecurityEnabled(false);
        }
        return builder;
    }

    boolean isConstraintViolation(final Throwable t) {
        // Each lookup searches the whole cause chain, and later lookups run only while earlier
        // ones found nothing.
        int i = ExceptionUtils.indexOfType(t, DuplicateKeyException.class);
        i = i >= 0 ? i : ExceptionUtils.indexOfType(t, SQLIntegrityConstraintViolationException.class);
        i = i >= 0 ? i : ExceptionUtils.indexOfType(t, IntegrityConstraintViolationException.class);
        if (i >= 0) {
            return true;
        }
        // Fallback for plain SQLExceptions: SQLState class 23 is the SQL standard class for
        // integrity constraint violations, so a state such as 23505 matches.
        return Arrays.stream(ExceptionUtils.getThrowables(t))
                .filter(e -> e instanceof SQLException)
                .map(e -> (SQLException) e)
                .anyMatch(e -> StringUtils.startsWith(e.getSQLState(), "23"));
    }

    boolean wasModified(final List<StringMap> results) {
        if (results.isEmpty()) {
            return false;
        }

        // Only the first row is read; a missing or non-numeric pxResultCount parses to null and
        // counts as unmodified. For example "0" gives false and "3" gives true.
        final Integer resultCount = Ints.tryParse(results.iterator().next().getString("pxResultCount"));
        return resultCount != null && resultCount > 0;
    }

    void deleteByColumn(
            final String prpcClass,
            final String column,
            final String... values
    ) throws RuleSaveNotSupportedException {
        // When no values are given, no statement is sent.
        if (values.length > 0) {
            final INativeSQLBuilder builder = this.getNativeSQLBuilder()
                    .deleteFromClass(prpcClass)
                    .where(NativeSQL.filter(column, column, OperatorType.IN, values))
                    .filterLogic(column);

            final List<StringMap> results = this.dataProvider.executeNativeSQL(builder);
            // A null result from the provider becomes an unwrapped NullPointerException here.
            Preconditions.checkNotNull(results);
        }
    }

    void truncate(final String prpcClass, final String tableAlias) throws PersistenceException {
        try {
            final INativeSQLBuilder builder = this.getNativeSQLBuilder()
                    .deleteFromClass(prpcClass, tableAlias);
            final List<StringMap> results = this.dataProvider.executeNativeSQL(builder);
            // This check sits inside the try, so a null result is reported as
            // PersistenceException.
            Preconditions.checkNotNull(results);
        } catch (final Exception e) {
            throw new PersistenceException("Cannot truncate " + prpcClass, e);
        }
    }

    int getCount(final String prpcClass, final String tableAlias) throws PersistenceException {
        final List<StringMap> results;
        try {
            final INativeSQLBuilder builder = this.getNativeSQLBuilder()
                    .select(NativeSQL.aggregateField(AggregateType.COUNT, tableAlias, "*", "pyCount"))
                    .from(prpcClass, tableAlias);

            results = this.dataProvider.executeNativeSQL(builder);
            Preconditions.checkNotNull(results);
        } catch (final Exception e) {
            throw new PersistenceException("Cannot get " + prpcClass + " entry count", e);
        }

        // A count query that returns no rows is treated as a count of 0.
        if (results.isEmpty()) {
            return 0;
        }

        final String count = results.iterator().next().getString("pyCount");
        // Parsing sits outside the try, so a missing or non-numeric pyCount raises
        // NumberFormatException rather than PersistenceException.
        return Integer.parseInt(count);
    }
}
