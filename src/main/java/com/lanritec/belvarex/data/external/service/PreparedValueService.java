/*
 * Declares three getPreparedExpression overloads that all take a ReportContent. The extra input is
 * none, a PropertyType or a ResolvedQuery. A formatter takes a list flag, a type, a count and a
 * name.
 */
package com.lanritec.belvarex.data.external.service;

import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType;
import com.lanritec.platform.datastore.query.def.ResolvedQuery;

public interface PreparedValueService {
    String getPreparedExpression(ReportContent rule);

    String getPreparedExpression(ReportContent rule, PropertyType propType);

    String getPrepValuesFormat(boolean isListExpr, PropertyType propType, int nPkValues, String propName);

    String getPreparedExpression(ReportContent rule, ResolvedQuery query);
}
