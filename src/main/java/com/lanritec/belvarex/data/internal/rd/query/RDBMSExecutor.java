/*
 * Resolves report query definitions for relational databases. resolve updates class information on
 * the legacy report content and sets its validation mode from the pyValidationMode parameter. It
 * then asks the provider for a LogicalContentExecutor. Non-null resolved content is wrapped
 * together with that executor in an RDBMSResolvedQuery, while a null result yields a
 * FailedResolvedQuery with no alerts. No guardrail alerts are produced for this store.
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
 * RDBMS Physical Query Executor. Delegates Logical Query Resolution and Execution to
 * {@link LogicalContentExecutor}.
 */
public class RDBMSExecutor implements PhysicalQueryExecutor {

  private static final String VERSION = ModuleVersion.register("$Id:$");


  private final LogicalContentExecutorProvider logicalContentExecutorProvider;
  private final Supplier<ClassInformationService> commonsServiceSupplier;

  /**
   * Uses the default executor provider. The constructor reference builds a new
   * ClassInformationService on each resolve call.
   */
  public RDBMSExecutor(PRDataProviderImpl prDataProvider) {
    this(new DefaultContentExecutorProvider(prDataProvider), ClassInformationService::new);
  }

  @VisibleForTesting
  RDBMSExecutor(LogicalContentExecutorProvider logicalContentExecutorProvider,
      Supplier<ClassInformationService> commonsServiceSupplier) {
    this.logicalContentExecutorProvider = logicalContentExecutorProvider;
    // Only the supplier is null-checked; the provider is stored as given.
    this.commonsServiceSupplier = Objects.requireNonNull(commonsServiceSupplier);
  }

  @Override
  public QueryAlertSource checkGuardrails(QueryDefinition query, PRThread thread) {
    // Returns an alert source built from ImmutableList::of, which reports no alerts.
    return ImmutableList::of;
  }

  @Override
  public ResolvedQuery resolve(QueryDefinition query, ParameterPage parameters, PRThread thread) {

    com.lanritec.belvarex.data.external.query.ReportQueryDefinition reportQuery =
        (ReportQueryDefinition) query.clone(thread);

    commonsServiceSupplier.get()
        .updateClassInformation(reportQuery.getLegacyStructure(ReportContent.class), thread);

    reportQuery.getLegacyStructure(ReportContent.class)
        .setValidationMode(parameters.getAsBoolean("pyValidationMode"));

    LogicalContentExecutor<ReportContent, ClipboardPage> logicalExecutor = logicalContentExecutorProvider
        .getLogicalExecutor(reportQuery);

    try {
      // A null result is turned into a DistinctsExecutionSuccess, which is caught below, so the
      // caller gets an alert-free FailedResolvedQuery. Any other exception is not caught here and
      // reaches the caller.
      ReportContent resolvedContent = Optional.ofNullable(
          logicalExecutor.resolveQuery(reportQuery.getLegacyStructure(ReportContent.class),
              parameters, thread))
          .orElseThrow(DistinctsExecutionSuccess::new);

      // Keeps the executor that resolved the content together with the result, the copied query,
      // the parameters and the thread.
      return new RDBMSResolvedQuery(logicalExecutor, resolvedContent, reportQuery, parameters,
          thread);
    } catch (DistinctsExecutionSuccess dse) {
      return new FailedResolvedQuery(reportQuery.getClassName(), reportQuery, Collections.emptyList());
    }
  }

  @Override
  public DataStoreID getDataStoreID() {
    return DataStoreID.RDBMS;
  }

}
