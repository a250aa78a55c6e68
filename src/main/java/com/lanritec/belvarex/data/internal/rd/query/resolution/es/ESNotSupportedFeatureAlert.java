/*
 * Alert for a report feature that Elasticsearch resolution does not support, tied to a class name
 * and the report content. It can be thrown through checkState or passed to an alert observer. It
 * renders itself in three forms: a guardrail map with the message, a tracer line saying resolution
 * falls back to RDBMS, and an issue with code 250. The report name used by the tracer and the
 * issue is the stream name from the report statistics.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.google.common.collect.Lists;
import com.lanritec.belvarex.data.external.query.ReportQueryDefinition;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.datastore.alert.AlertAnnotations;

import java.util.List;

class ESNotSupportedFeatureAlert extends ESResolutionAlert {
  
  private static final long serialVersionUID = 1L;
  
  private static final String VERSION = ModuleVersion.register("$Id:$");
  /**
   * Declared transient, so Java serialization does not write the report content with the alert.
   */
  private final transient ReportContent reportContent;
  
  /**
   * When the condition is false, throws a new alert of this type built from the definition's
   * legacy content; when it is true, does nothing.
   */
  static void checkState(boolean condition, String message, String className, ReportQueryDefinition reportQueryDefinition) {
    if (!condition) {
      throw new ESNotSupportedFeatureAlert(message, className, reportQueryDefinition);
    }
  }
  
  ESNotSupportedFeatureAlert(String message, String className, ReportQueryDefinition reportQueryDefinition) {
    this(message, className, reportQueryDefinition.getLegacyStructure(ReportContent.class));
  }
  
  ESNotSupportedFeatureAlert(String message, String className, ReportContent reportContent) {
    // The base alert receives the query-only flag from the content's basic info.
    super(message, className, reportContent.getBasicInfo().isQueryOnlyMode());
    this.reportContent = reportContent;
  }
  
  @AlertAnnotations.Guardrail(code = "pxESNotSupportedFeature")
  public StringMap toGuardrail() {
    StringMap params = new HashStringMap(1);
    params.putString("message", getMessage());
    return params;
  }

  @AlertAnnotations.Tracer(highLevelOpMessageFormat = "report resolution of class {0} and name {1}", detailMessageFormat = "Falling back to RDBMS. Reason: {2}")
  public List<String> toTracer() {
    // The list order matches the placeholders: {0} class name, {1} report name, {2} message.
    return Lists.newArrayList(className, getReportName(), getMessage());
  }

  @AlertAnnotations.Issue(code = 250, displayMessageFormat = "Feature \"{2}\" is not supported for Elasticsearch.", messageFormat = "[QueryResolution:{0}]\tFeature \"{2}\" is not supported for Elasticsearch.")
  public List<Object> toIssue() {
    // This order differs from the tracer's: {0} report name, {1} class name, {2} message, so the
    // issue text names the message as the feature.
    return Lists.newArrayList(getReportName(), className, getMessage());
  }

  @Override
  public String toString() {
    return createStringHelper()
      .add("content", reportContent)
      .toString();
  }
  
  private String getReportName() {
    return reportContent.getReportStatistics().getStreamName();
  }
}
