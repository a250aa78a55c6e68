/*
 * Declares boolean checks over property names, prefixes, SQL text, data store functions and
 * property types, plus one Optional conversion from a reference string to a SymbolicDate.
 * isSubReportPrefix is overloaded to accept either one SubReport or an Iterable of them. No method
 * declares a checked exception.
 */
package com.lanritec.belvarex.data.external.service;

import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.external.rd.model.SubReport;
import com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType;
import com.lanritec.platform.datastore.query.PhysicalQueryExecutor;
import com.lanritec.platform.datastore.query.model.SymbolicDate;

import java.util.Optional;

public interface ValidationsService {
    boolean isSubReportPrefix(String propName, Iterable<? extends SubReport> subRptList);

    boolean isSubReportPrefix(String propName, SubReport subReport);

    boolean isFunctionReference(String propName);

    boolean isFunctionSupported(PhysicalQueryExecutor.DataStoreID dataStoreId, String leftExpr);

    boolean isInternalProperty(String propName);

    boolean isTextProperty(PropertyType propType);

    Optional<SymbolicDate> toSymbolicReference(String reference);

    boolean isBasePrefix(ReportContent rule, String prefix);

    boolean isValidSQL(String sql);
}
