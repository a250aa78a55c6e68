/*
 * Checks that the Elasticsearch indices of the report's class hold mappings for every field the
 * resolved query needs. getRequiredMappings collects the field names. The injected function
 * fetches mappings for all of the class's unique indices. The inner IndexMappingsVerifier collects
 * alerts for indices absent from the result and for indices missing required fields. Each problem
 * yields a resolution alert plus a tracer alert describing a fall back to RDBMS. Any alert, thrown
 * ESResolutionAlert or other exception makes resolve return false after forwarding it to the
 * context's alert observer.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.lanritec.belvarex.data.external.query.ReportQueryDefinition;
import com.lanritec.belvarex.data.internal.rd.query.alert.PDCMessageFormatter;
import com.lanritec.belvarex.data.internal.rd.query.model.ESResolutionHelper;
import com.lanritec.belvarex.data.internal.rd.query.resolution.ReportExecutionContext;
import com.lanritec.belvarex.data.internal.rd.query.resolution.Resolver;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.alert.AlertAnnotations;
import com.lanritec.platform.datastore.alert.QueryAlertSource;
import com.lanritec.platform.datastore.alert.QueryExecutionAlert;
import com.lanritec.platform.datastore.query.PhysicalQueryExecutor;
import com.lanritec.platform.pegasearch.indexer.StorageDescription;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

class ESIndexMappingsResolver extends Resolver<ESLegacyResolvedQuery> {
  private static final String VERSION = ModuleVersion.register("$Id:$");//$NON-NLS-1$

  /**
   * Held through the Function interface; the constructor accepts an ESIndexMappingsService, which
   * implements that function.
   */
  private final Function<Set<String>, SetMultimap<String, StorageDescription>> mappingsService;

  @Inject
  ESIndexMappingsResolver(ESIndexMappingsService mappingsService) {
    this.mappingsService = Objects.requireNonNull(mappingsService);
  }

  @Override
  public boolean resolve(ReportExecutionContext<ESLegacyResolvedQuery> context) {

    final ReportQueryDefinition queryDefinition = context.getDefinition();
    final ESLegacyResolvedQuery resolvedQuery = context.getResolvedQuery();

    try {
      Set<String> requiredMappings = getRequiredMappings(resolvedQuery);
      // When the query needs no field names, no mapping lookup is made and resolution succeeds.
      if (requiredMappings.isEmpty()) {
        return true;
      }

      Set<String> indices = context.getClassIndexStructure().getUniqueIndicesNames();
      SetMultimap<String, StorageDescription> mappings = Objects.requireNonNull(mappingsService.apply(indices));
      // An index that was requested but has no key in the returned multimap counts as missing:
      // requesting {a, b} and getting keys {a} gives {b}.
      Set<String> missingIndices = Sets.difference(indices, mappings.keySet());

      // The report's query-only mode flag is carried into every alert the verifier creates.
      IndexMappingsVerifier indexMappingsVerifier = new IndexMappingsVerifier(context.getReportContent().getBasicInfo().isQueryOnlyMode());
      indexMappingsVerifier.checkIndices(resolvedQuery.getApplyingClass(), resolvedQuery.getReportName(), missingIndices);
      // Required names minus the index's mapping names: required {x, y} against index mappings {x,
      // z} leaves {y} missing for that index.
      mappings.asMap().forEach((key, value) -> {
        Set<String> missingMappings = Sets.difference(requiredMappings, extractMappingNames(value));
        indexMappingsVerifier.checkMappings(resolvedQuery.getApplyingClass(), resolvedQuery.getReportName(), key, missingMappings);
      });

      // Every collected alert is forwarded, in the order added, before returning false.
      if (!Iterables.isEmpty(indexMappingsVerifier.getAlerts())) {
        indexMappingsVerifier.getAlerts().forEach(context.getQueryAlertObserver()::onNext);
        return false;
      }
      return true;
    }
    catch (ESResolutionAlert e) {
      context.getQueryAlertObserver().onNext(e);
    }
    catch (Exception e) {
      context.getQueryAlertObserver().onNext(new ESUnexpectedResolutionFailureAlert("Index mappings failed.", queryDefinition, resolvedQuery, e));
    }

    return false;
  }

  /**
   * List fields count only when sorting is defined on them. Aggregate and group fields always
   * count. Filters contribute their left operand's Elasticsearch field name when both the property
   * reference and the name are non-null.
   */
  private Set<String> getRequiredMappings(ESLegacyResolvedQuery resolvedQuery) {
    Set<String> sortedListFields = extractFieldNames(resolvedQuery.getESListFields()
        .stream()
        .filter(p -> ESResolutionHelper.isSortingDefined(p.getField()))
        .collect(Collectors.toList()));

    Set<String> fields = Sets.newHashSet(sortedListFields);
    fields.addAll(extractFieldNames(resolvedQuery.getESAggregateFields()));
    fields.addAll(extractFieldNames(resolvedQuery.getESGroupFields()));
    resolvedQuery.getFilters().stream()
        .map(f -> f.getLeftOperand().getPropertyReference())
        .filter(p -> p != null)
        .map(ESPropertyReference::getEsFieldName)
        .filter(n -> n != null).forEach(fields::add);

    return Collections.unmodifiableSet(fields);
  }

  /**
   * Expects every field to have a property reference; a field without one throws here, and resolve
   * reports that as an unexpected failure.
   */
  private Set<String> extractFieldNames(Iterable<? extends ESField> fields) {
    return StreamSupport.stream(fields.spliterator(), false).map(p -> p.getPropertyReference().getEsFieldName()).collect(Collectors.toSet());
  }

  private Set<String> extractMappingNames(Collection<? extends StorageDescription> mappings) {
    return mappings.stream().map(StorageDescription::getName).collect(Collectors.toSet());
  }

  /**
   * Accumulates alerts across checkIndices and checkMappings calls for one resolve run.
   */
  private class IndexMappingsVerifier implements QueryAlertSource {
    private final List<QueryExecutionAlert> alerts = Lists.newArrayList();
    private final boolean isValidationOnlyMode;

    private IndexMappingsVerifier(boolean isValidationOnlyMode) {
      this.isValidationOnlyMode = isValidationOnlyMode;
    }

    @Override
    public Iterable<QueryExecutionAlert> getAlerts() {
      return alerts;
    }

    /**
     * An empty set adds nothing; otherwise the missing-index alert and a tracer alert carrying its
     * formatted message are added together.
     */
    void checkIndices(String className, String reportName, Set<String> missingIndicies) {
      if(!missingIndicies.isEmpty()) {
        MissingIndexAlert missingIndexAlert = new MissingIndexAlert(className, missingIndicies, isValidationOnlyMode);
        alerts.add(missingIndexAlert);
        alerts.add(createTracerAlert(className, reportName, missingIndexAlert.toPDC()));
      }
    }

    void checkMappings(String className, String reportName, String indexName, Set<String> missingMappings) {
      if(!missingMappings.isEmpty()) {
        MissingIndexMappingAlert missingIndexMappingAlert =
            new MissingIndexMappingAlert(className, indexName, missingMappings, isValidationOnlyMode);
        alerts.add(missingIndexMappingAlert);
        alerts.add(createTracerAlert(className, reportName, missingIndexMappingAlert.toPDC()));
      }
    }

    /**
     * The three values returned by toTracer fill placeholders {0}, {1} and {2} of the annotation's
     * formats: class name, report name and reason.
     */
    private QueryExecutionAlert createTracerAlert(String className, String reportName, String message) {
      return new QueryExecutionAlert() {
        @AlertAnnotations.Tracer(
            highLevelOpMessageFormat = "report resolution of class {0} and name {1}",
            detailMessageFormat = "Falling back to RDBMS. Reason: {2}")
        public List<String> toTracer() {
          return ImmutableList.of(className, reportName, message);
        }

        @Override
        public boolean isQueryOnlyMode() {
          return isValidationOnlyMode;
        }
      };
    }
  }

  private static class MissingIndexAlert extends ESResolutionAlert {
    private static final long serialVersionUID = 1L;
    private final Set<String> missingIndices;

    MissingIndexAlert(String className, Set<String> missingIndices, boolean validationOnlyMode) {
      super(className, validationOnlyMode);
      // The missing indices are kept as an immutable copy, so later changes to the caller's set,
      // such as a Sets.difference view, do not alter the alert.
      this.missingIndices = ImmutableSet.copyOf(missingIndices);
    }

    @AlertAnnotations.PDC(code = "PEGA0094")
    public String toPDC() {
      // Formats the missing-index set into the message passed to PDCMessageFormatter together with
      // the Elasticsearch data store id and class name.
      return new PDCMessageFormatter().format(PhysicalQueryExecutor.DataStoreID.ES, className, MessageFormat.format("Missing indices {0}.", missingIndices));
    }

    @Override
    public String toString() {
      return createStringHelper()
          .add("missing indices", missingIndices)
          .toString();
    }
  }

  private static class MissingIndexMappingAlert extends ESResolutionAlert {
    private static final long serialVersionUID = 1L;
    private final String indexName;
    private final Set<String> missingMappings;

    MissingIndexMappingAlert(String applyingClassName, String indexName, Set<String> missingIndices, boolean validationOnlyMode) {
      super(applyingClassName, validationOnlyMode);
      this.indexName = indexName;
      // Kept as an immutable copy for the same reason as in MissingIndexAlert.
      missingMappings = ImmutableSet.copyOf(missingIndices);
    }

    @AlertAnnotations.PDC(code = "PEGA0094")
    public String toPDC() {
      // Names the index and the set of property mappings it lacks.
      return new PDCMessageFormatter().format(PhysicalQueryExecutor.DataStoreID.ES, className, MessageFormat.format("{0} is missing property mappings {1}.", indexName, missingMappings));
    }

    @Override
    public String toString() {
      return createStringHelper()
          .add("index", indexName)
          .add("missing mappings", missingMappings)
          .toString();
    }
  }
}
