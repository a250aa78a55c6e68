/*
 * Names the conversion of a query definition plus runtime context into a ReportContent, so any
 * implementation can be used as a BiFunction.
 */
package com.lanritec.platform.logicalqueryservice.internal.datastores.utils;

import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.platform.datastore.query.QueryDefinition;
import com.lanritec.platform.logicalqueryservice.QueryRuntimeContext;

import java.util.function.BiFunction;

public interface QueryDefinitionConverter
    extends BiFunction<QueryDefinition, QueryRuntimeContext, ReportContent> {

  String VERSION = "$Id:$";
}
