/*
 * Resolves report queries for the relational store. resolve copies the incoming definition,
 * refreshes class information on its ReportContent and sets validation mode from the parameters.
 * It then hands that content to a logical executor picked by the provider. A non-null result is
 * wrapped, with that executor, in an RDBMSResolvedQuery, and a null result becomes a
 * FailedResolvedQuery with an empty list. checkGuardrails never looks at the query or thread.
 */
package com.lanritec.belvarex.data.internal.rd.query;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.lanritec.belvarex.data.external.query.ReportQueryDefinition;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.internal.PRDataProviderImpl;
import com.lanritec.belvarex.data.internal.rd.query.resolution.rdbms.DefaultContentExecutorProvider;
import com.lanritec.belvarex.data.internal.rd.query.resolution.rdbms.LogicalContentExecutorProvider;
import com.lanritec.belvarex.data.internal.rd.query.resolution.rdbms.RDBMSResolvedQuery;
import com.lanritec.belvarex.data.internal.rd.resolve.DistinctsExecutionSuccess;
import com.lanritec.belvarex.data.internal.rd.service.ClassInformationService;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.platform.datastore.alert.QueryAlertSource;
import com.lanritec.platform.datastore.query.PhysicalQueryExecutor;
import com.lanritec.platform.datastore.query.QueryDefinition;
import com.lanritec.platform.datastore.query.def.ResolvedQuery;

import java.util.Collections;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * RDBMS implementation of query execution.
 */
public class RDBMSExecutor implements PhysicalQueryExecutor {

  @SuppressWarnings("unused")
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private final LogicalContentExecutorProvider logicalContentExecutorProvider;

  private final Supplier<ClassInformationService> commonsServiceSupplier;

  public RDBMSExecutor(PRDataProviderImpl prDataProvider) {
    // The supplier creates a new ClassInformationService on each get, so every resolve call uses
    // its own service instance.
    this(new DefaultContentExecutorProvider(prDataProvider), ClassInformationService::new);
  }

  @VisibleForTesting
  RDBMSExecutor(LogicalContentExecutorProvider logicalContentExecutorProvider, Supplier<ClassInformationService> commonsServiceSupplier) {
    this.logicalContentExecutorProvider = logicalContentExecutorProvider;
    this.commonsServiceSupplier =
        Objects.requireNonNull(commonsServiceSupplier);
  }

  @Override
  public QueryAlertSource checkGuardrails(QueryDefinition query, PRThread thread) {
    // The alert source is only a method reference to ImmutableList.of, built without reading the
    // query, thread or guardrail settings.
    return ImmutableList::of;
  }


  @Override
  public ResolvedQuery resolve(QueryDefinition query, ParameterPage parameters, PRThread thread) {
    // For a ReportQueryDefinitionImpl, clone re-runs the page-to-content conversion on the same
    // input page, so the changes below land on a fresh ReportContent and not on the caller's
    // definition; a clone of any other type fails this cast.
    ReportQueryDefinition reportQuery = (ReportQueryDefinition) query.clone(thread);

    //update class information with current data
    commonsServiceSupplier.get()
        .updateClassInformation(
            reportQuery.getLegacyStructure(ReportContent.class),
            thread);
    // getLegacyStructure returns the same content instance each time, so the class update above,
    // this flag and the resolveQuery call below all act on one object.
    reportQuery.getLegacyStructure(ReportContent.class).setValidationMode(parameters.getAsBoolean("pyValidationMode"));

    LogicalContentExecutor<ReportContent, ClipboardPage> logicalExecutor = logicalContentExecutorProvider.getLogicalExecutor(reportQuery);

    try {
      // A null resolution is turned into DistinctsExecutionSuccess, and the catch below maps it to
      // a failed query; the same catch also handles that exception if resolveQuery throws it
      // itself.
      ReportContent resolvedContent = Optional.ofNullable(logicalExecutor.resolveQuery(reportQuery.getLegacyStructure(ReportContent.class), parameters, thread)).orElseThrow(DistinctsExecutionSuccess::new);
      return new RDBMSResolvedQuery(logicalExecutor, resolvedContent, reportQuery, parameters, thread);
    } catch (DistinctsExecutionSuccess dse) {
      return new FailedResolvedQuery(reportQuery.getClassName(), reportQuery, Collections.emptyList());
    }
  }

  @Override
  public DataStoreID getDataStoreID() {
    return DataStoreID.RDBMS;
  }

}
