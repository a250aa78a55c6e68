/*
 * Supplies the current time as the database reports it, and uses the injected Clock whenever that
 * time cannot be read. get builds a one-row native query selecting CurrentDateTime from the
 * service registry table, runs it through the data provider, and parses the returned text with
 * PRDateTimeUtils. Every failure path, including any Throwable, logs and returns
 * fallbackClock.instant(), so callers always receive an Instant.
 */
package com.lanritec.platform.serviceregistry.internal.database.persistence;

import com.lanritec.belvarex.data.external.PRDataProviderForModules;
import com.lanritec.belvarex.exec.external.util.PRDateTimeUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.INativeSQLBuilder;
import com.lanritec.belvarex.priv.database.sqlgen.NativeSQL;
import com.lanritec.belvarex.pub.util.StringMap;

import java.time.Clock;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.function.Supplier;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

public class DatabaseTimeProvider extends NativeSqlBasedApi implements Supplier<Instant> {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private static final LogHelper log = new LogHelper(DatabaseTimeProvider.class);

    private final PRDataProviderForModules dataProvider;
    private final PRDateTimeUtils dateTimeUtils;
    /**
     * Answers for every failed or empty lookup, so callers cannot tell database time from local
     * time.
     */
    private final Clock fallbackClock;

    @Inject
    public DatabaseTimeProvider(
            final PRDataProviderForModules dataProvider,
            final PRDateTimeUtils dateTimeUtils,
            final Clock fallbackClock
    ) {
        super(dataProvider);
        this.dataProvider = dataProvider;
        this.dateTimeUtils = dateTimeUtils;
        this.fallbackClock = fallbackClock;
    }

    @Override
    public Instant get() {
        try {
            // The function is read through a table row, so the query returns no rows when the
            // table is empty; the limit of 1 keeps it to one row however many services exist.
            final INativeSQLBuilder builder = this.getNativeSQLBuilder()
                    .select(NativeSQL.field(NativeSQL.function("CurrentDateTime")))
                    .from("System-Status-Registry-Services", "SSR")
                    .setLimitSize(1L);

            final List<StringMap> results = this.dataProvider.executeNativeSQL(builder);
            if (results == null) {
                log.error("Could not execute query to get the database time");
                return this.fallbackClock.instant();
            }

            // No rows means the registry table is empty rather than a failure, so this is logged
            // at info level.
            if (results.isEmpty()) {
                log.info("Skipping syncing with database time because there are no services present");
                return this.fallbackClock.instant();
            }

            final StringMap result = results.iterator().next();
            if (result.isEmpty()) {
                log.error("Querying the database time returned no results");
                return this.fallbackClock.instant();
            }

            final String timestamp = result.getString("CurrentDateTime");
            if (StringUtils.isBlank(timestamp)) {
                log.error("Result did not contain the database time");
                return this.fallbackClock.instant();
            }

            final Date dbTime = this.dateTimeUtils.parseDateTimeStamp(timestamp);
            return dbTime.toInstant();
        } catch (Throwable t) {
            log.error("Could not retrieve the database time", t);
            return this.fallbackClock.instant();
        }
    }
}
