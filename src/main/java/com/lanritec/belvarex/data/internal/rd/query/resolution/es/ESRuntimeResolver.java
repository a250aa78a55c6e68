/*
 * Resolves the runtime parts of an Elasticsearch query for one report execution. Each resolve call
 * creates a processing scope that holds a filters helper for that context. The scope sets the
 * query timeout, copies the report parameters onto the resolved query and then resolves late-bound
 * filters. Resolution alerts and any other exception are added as alerts, and resolve then returns
 * false.
 */
package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.google.inject.Inject;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.external.service.ResolutionServices;
import com.lanritec.belvarex.data.internal.rd.query.resolution.AbstractRuntimeResolver;
import com.lanritec.belvarex.data.internal.rd.query.resolution.ReportExecutionContext;
import com.lanritec.belvarex.data.internal.rd.utils.ValidationUtils;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Optional;

class ESRuntimeResolver extends AbstractRuntimeResolver<ESLegacyResolvedQuery> {


  private static final String VERSION = ModuleVersion.register("$Id:$");
  private final ResolutionServices services;
  private final ESRuntimeFiltersHelper.Factory runtimeFiltersHelperFactory;


  /**
   * Guice supplies only the services, and the filters helper factory is always the default one.
   */
  @Inject
  ESRuntimeResolver(
    ResolutionServices services) {
    this(
      services,
      new ESRuntimeFiltersHelper.Factory()
     );
  }

  private ESRuntimeResolver(
    ResolutionServices services,
    ESRuntimeFiltersHelper.Factory runtimeFiltersHelperFactory) {
    this.services=services;
    this.runtimeFiltersHelperFactory = runtimeFiltersHelperFactory;
  }

  @Override
  public boolean resolve(ReportExecutionContext<ESLegacyResolvedQuery> context) {
    return new ESRuntimeProcessingScope(context).resolve().isPresent();
  }

  private class ESRuntimeProcessingScope extends AbstractRuntimeResolver.AbstractRuntimeProcessingScope<ESLegacyResolvedQuery> {

    private final ESRuntimeFiltersHelper esRuntimeFiltersHelper;


    private ESRuntimeProcessingScope(ReportExecutionContext<ESLegacyResolvedQuery> context) {
      super(context);
      esRuntimeFiltersHelper = runtimeFiltersHelperFactory.create(services, context);
    }

    @Override public Optional<ESLegacyResolvedQuery> resolve() {
      // there are runtime parts of the query to resolve
      // which depend on runtime values, parameters, etc.
      // here we perform such a kind of resolution
      try {
        resolveQueryTimeout();
        // Parameters must be copied before filters are resolved, because parameter-referenced
        // filter values are resolved against the resolved query's parameter list.
        getResolvedQuery().getParameters().addAll(getContent().getParameters());
        resolveFilters();
        return Optional.of(getResolvedQuery());
      } catch (ESResolutionAlert e) {
        addAlert(e);
      } catch(Exception e) {
        addAlert(new ESUnexpectedResolutionFailureAlert("Unexpected runtime resolution failure",
                getDefinition(), getResolvedQuery(), e));
      }

      return Optional.empty();
    }

    private void resolveQueryTimeout() {
      long queryTimeoutInterval = getQueryTimeoutInterval();
      // The long interval is narrowed to an int for the resolved query.
      getResolvedQuery().setQueryTimeout((int) queryTimeoutInterval);
    }

    /**
     * Only right operands marked for late resolution are processed here, and an invalid-reference
     * exception thrown for any of them is caught in resolve and added as an unexpected-failure
     * alert.
     */
    private void resolveFilters() {

      // late-resolved filters get their runtime values here; a failed resolution is reported as an invalid reference
      getResolvedQuery().getFilters().stream()
        .filter(f -> f.getRightOperand().isLateResolve() && !esRuntimeFiltersHelper.resolveFilterValue(f))
        .forEach(f -> ValidationUtils.throwInvalidReferenceException(f.getRightOperand().getReference(),
                "Failed to resolve filter", null, getDefinition().getLegacyStructure(ReportContent.class)));
    }

  }



}
