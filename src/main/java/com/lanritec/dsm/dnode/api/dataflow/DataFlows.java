/*
 * Builds executable DataFlow instances from a data flow rule identified by a class name and
 * purpose, and exposes the run manager, REST service and deprecated service held by the component
 * registered as "DataFlow". instance() first builds a ParameterPage that carries the caller's
 * context supplier and a run config, then takes one of two routes. Without overwrite components it
 * runs the rule through doAction and reads the DataFlow back from the parameter page. With
 * overwrite components, or when that flow is not returned as-is, it opens the rule record from the
 * database, applies the overwrites, and hands the page to DataFlowGenerator.
 */
package com.lanritec.dsm.dnode.api.dataflow;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.lanritec.dsm.dnode.api.DNodeException;
import com.lanritec.dsm.dnode.api.dataflow.rest.DataFlowRestService;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRunConfig;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRunManager;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowService;
import com.lanritec.dsm.dnode.api.prpc.service.DsmService;
import com.lanritec.dsm.dnode.api.prpc.service.ServiceManager;
import com.lanritec.dsm.dnode.impl.dataflow.overwrites.DataFlowCustomizer;
import com.lanritec.dsm.dnode.impl.dataflow.overwrites.DataFlowGenerator;
import com.lanritec.dsm.dnode.impl.dataflow.service.DataFlowServiceManager;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.RuleNotFoundException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A utility class that wraps establishing new data flow instances.
 * Also contains Data Flow service.
 */

@SuppressWarnings("PMD.ExcessivePublicCount")
public final class DataFlows {

  private static final Logger log = LoggerFactory.getLogger(DataFlows.class);

  /**
   * Key under which a Supplier<PublicAPI> found on the caller's parameter page is copied onto the
   * parameter page of each new flow.
   */
  @VisibleForTesting
  public static final String SUPPLIER_PARAM = "TOOLS_SUPPLIER";
  /**
   * Parameter key the rule action is expected to fill with the built DataFlow; getDataFlow reads
   * it back from there.
   */
  @VisibleForTesting
  public static final String DATA_FLOW_PARAM = "DATA_FLOW";
  public final static String RUN_ID = "runId";

  /**
   * Used as pxObjClass in every rule lookup key built by keys().
   */
  private static final String DF_CLASS = "Rule-Decision-DDF";

  private DataFlows() {
    //utility class
  }

  @Deprecated
  public static DataFlowService getService() {
    // A null lookup result fails the instanceof test, so checkState throws IllegalStateException
    // both when nothing is registered and when the wrong type is registered; the two accessors
    // below follow the same pattern.
    DsmService service = ServiceManager.getInstance().getService("DataFlow");
    Preconditions.checkState(service instanceof DataFlowServiceManager, "Data flow service was not initialized correctly");
    return ((DataFlowServiceManager)service).getDataFlowService();
  }

  public static DataFlowRunManager getRunManager() {
    DsmService service = ServiceManager.getInstance().getService("DataFlow");
    Preconditions.checkState(service instanceof DataFlowServiceManager, "Data flow service was not initialized correctly");
    return ((DataFlowServiceManager)service).getDataFlowRunManager();
  }

  public static DataFlowRestService getDataFlowRestService() {
    DsmService service = ServiceManager.getInstance().getService("DataFlow");
    Preconditions.checkState(service instanceof DataFlowServiceManager, "Data flow service was not initialized correctly");
    return ((DataFlowServiceManager)service).getDataFlowRestService();
  }

  /**
   * Finds the dataFlow rule and creates an executable instance.
   * In case if nothing overridden will get just usual data flow otherwise start dataflow generation from source
   * @param tools PAL entry point
   * @param appliesTo rule's appliesTo
   * @param purpose rule's purpose
   * @return the executable data flow
   */
  public static DataFlow instance(PublicAPI tools, String appliesTo, String purpose) {
    // A null run config means there are no overwrite components, and the RunConfig is inherited
    // from the caller's parameter page if it has one.
    return instance(tools, appliesTo, purpose, null);
  }

  /**
   * Finds the dataFlow rule and creates an executable instance.
   * In case if nothing overridden will get just usual data flow otherwise start dataflow generation from source
   * @param tools PAL entry point
   * @param appliesTo rule's appliesTo
   * @param purpose rule's purpose
   * @param runConfig overrides
   * @return the executable data flow
   */
  public static DataFlow instance(PublicAPI tools, String appliesTo, String purpose, DataFlowRunConfig runConfig) {

    // Both the direct route and the generation route use this same parameter page.
    ParameterPage paramPage = paramPage(tools, runConfig);
    Map<String, ClipboardPage> overwriteComponents = runConfig != null ?
            runConfig.getOverwriteComponents(appliesTo, purpose) : new HashMap<>();

    // The run config may return null for this rule, so null becomes an empty map and the isEmpty
    // check below cannot throw.
    overwriteComponents = overwriteComponents == null ? new HashMap<>() : overwriteComponents;

    if (overwriteComponents.isEmpty()) {
      try {
        DataFlow originalFlow = getDataFlow(tools, appliesTo, purpose, tools.createPage(appliesTo, ""), paramPage);
        // The rule is returned as built only if it has an abstract source, if its keys name
        // exactly appliesTo, or if generation is switched off. Otherwise control falls through to
        // generation, even though no overwrites exist.
        if (originalFlow.hasAbstractSource()
                || originalFlow.getDataFlowKeys().getClassName().equals(appliesTo)
                || (runConfig != null && runConfig.isAvoidGeneration())) {
          //overridden dataflow or a class instance. We just return the source
          return originalFlow;
        }
      } catch (Exception e) {
        // This catch also wraps the RuleNotFoundException that getDataFlow rethrows, so callers
        // get a DNodeException naming the class and purpose.
        throw new DNodeException(e, "Can't open dataflow [%s.%s]", appliesTo, purpose);
      }
    }

    try {
      // The generation route works on the raw rule page from the database, not on the DataFlow
      // object built above.
      ClipboardPage originalDF = loadDataFlow(tools, appliesTo, purpose);
      // Replaces pyClassName on the loaded page with the requested class before customization, so
      // the generated flow carries appliesTo whatever value the record held.
      originalDF.putString("pyClassName", appliesTo);
      ClipboardPage modifiedDataFlow = DataFlowCustomizer.overwriteComponents(tools, originalDF, overwriteComponents);
      return DataFlowGenerator.getInstance().generate(tools, modifiedDataFlow, paramPage);

    } catch (Exception e) {
      throw new DNodeException(e, "Error trying to generate dataflow %s.%s", appliesTo, purpose);
    }
  }

  /**
   * tools must actually be a PegaAPI, or the cast throws ClassCastException. Returns null if the
   * rule action leaves nothing under DATA_FLOW_PARAM.
   */
  static DataFlow getDataFlow(PublicAPI tools, String dataFlowClass, String dataFlowName, ClipboardPage page, ParameterPage params) {
    PegaAPI pega = (PegaAPI)tools;
    // setInferenceEngineActive returns the previous setting. The finally block restores it whether
    // doAction succeeds or throws, so the caller's state is left unchanged.
    boolean oldInferenceEngineActive = pega.setInferenceEngineActive(true);
    try {
      tools.doAction(keys(dataFlowClass, dataFlowName), page, params);
      return (DataFlow) params.get(DATA_FLOW_PARAM);
    } catch (RuleNotFoundException e) {
      // Logs the missing rule and rethrows the same exception; it is not swallowed.
      log.error("Unable to find dataflow rule [{}.{}]", dataFlowClass, dataFlowName, e);
      throw e;
    } finally {
      pega.setInferenceEngineActive(oldInferenceEngineActive);
    }
  }

  private static ClipboardPage loadDataFlow(PublicAPI tools, String appliesTo, String purpose) {
    try {
      ClipboardPage dataFlow = tools.getDatabase().open(keys(appliesTo, purpose), true);
      if (dataFlow != null) {
        return dataFlow;
      } else {
        // This helper always throws; its ClipboardPage return type only lets the call sit in a
        // return statement.
        return dataFlowNotFoundException(appliesTo, purpose);
      }
    } catch (DatabaseException e) {
      throw new DNodeException(e, "Error when trying to open data flow %s.%s", appliesTo, purpose);
    }
  }

  /**
   * The stage of the DNodeException message is filled with appliesTo and purpose, as in "Can't
   * open dataflow MyClass.MyFlow - doesn't exist".
   */
  private static ClipboardPage dataFlowNotFoundException(String appliesTo, String purpose) {
    throw new DNodeException("Can't open dataflow %s.%s - doesn't exist", appliesTo, purpose);
  }

  private static ParameterPage paramPage(PublicAPI tools, DataFlowRunConfig runConfig) {
    ParameterPage params = new ParameterPage();
    setContextSupplier(tools, params);
    setRunConfig(tools, params, runConfig);
    return params;
  }

  private static void setContextSupplier(PublicAPI tools, ParameterPage params) {
    // The caller may have no parameter page at all, and in that case no supplier is carried over.
    if (tools.getParameterPage() != null) {
      @SuppressWarnings("unchecked") Supplier<PublicAPI> contextSupplier =
          (Supplier<PublicAPI>)tools.getParameterPage().get(SUPPLIER_PARAM);
      if (contextSupplier != null) {
        params.put(SUPPLIER_PARAM, contextSupplier);
      }
    }
  }

  private static void setRunConfig(PublicAPI tools, ParameterPage params, DataFlowRunConfig runConfig) {
    // An explicit run config takes precedence. Otherwise the caller's "RunConfig" entry is copied
    // as-is, and that entry may itself be null.
    if (runConfig != null) {
      params.put("RunConfig", runConfig);
    } else {
      // Copy the previous run config if set
      ParameterPage originalParam = tools.getParameterPage();
      if (originalParam != null) {
        params.put("RunConfig", originalParam.getObject("RunConfig"));
      }
    }
  }

  /**
   * Builds the three-part rule key: the fixed rule class, plus appliesTo as pyClassName and
   * purpose as pyPurpose.
   */
  private static StringMap keys(String appliesTo, String purpose) {
    StringMap keys = new HashStringMap();
    keys.putString("pxObjClass", DF_CLASS);
    keys.putString("pyClassName", appliesTo);
    keys.putString("pyPurpose", purpose);
    return keys;
  }

}
