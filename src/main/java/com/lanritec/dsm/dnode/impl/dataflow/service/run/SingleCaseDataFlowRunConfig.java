/*
 * Wraps a single case run options page, exposes the data flow identity stored on it, and prepares
 * the builder for a single case run. buildSingleCaseConfig starts from the caller's options, opens
 * the data flow rule from the database, and copies its ruleset, version and update time onto a new
 * page under the keys the constructor reads back. It also adds a default error handler when none
 * is set. The nested builder sets the run id and update time on an options page and wraps it.
 * Ruleset, version and update time are read once at construction; the other getters read the page
 * on each call.
 */
package com.lanritec.dsm.dnode.impl.dataflow.service.run;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.lanritec.dsm.dnode.api.RuleKeys;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRun;
import com.lanritec.dsm.dnode.api.dataflow.service.DataFlowRunConfig;
import com.lanritec.dsm.dnode.api.dataflow.service.ResilienceConfig;
import com.lanritec.dsm.dnode.impl.dataflow.resilience.policy.run.PersistToDbErrorHandler;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SingleCaseDataFlowRunConfig {

  public static final String DATA_FLOW_RULESET = "pyDataFlowRuleSetName";
  public static final String DATA_FLOW_RULESET_VERSION = "pyRuleSetVersionID";
  public static final String DATA_FLOW_UPDATE_DATETIME = "pyModificationDateTime";

  private static final Logger LOG = LoggerFactory.getLogger(SingleCaseDataFlowRunConfig.class);

  private final ClipboardPage runOptionsPage;

  private final String ruleset;
  private final String rulesetVersion;
  private final Date updateDateTime;

  private SingleCaseDataFlowRunConfig(ClipboardPage runConfig) {
    runOptionsPage = runConfig;
    ruleset = runOptionsPage.getStringIfPresent(DATA_FLOW_RULESET);
    rulesetVersion = runOptionsPage.getStringIfPresent(DATA_FLOW_RULESET_VERSION);
    updateDateTime = getDateNullable(runOptionsPage);
  }

  private static Date getDateNullable(ClipboardPage runOptionsPage) {
    // A missing property is logged and yields null instead of failing construction.
    if (!runOptionsPage.containsKey(DATA_FLOW_UPDATE_DATETIME)) {
      LOG.error("Update DateTime is null due to " + DATA_FLOW_UPDATE_DATETIME + " property is missing");
      return null;
    }
    try {
      return runOptionsPage.getDate(DATA_FLOW_UPDATE_DATETIME);
    } catch (Exception e) {
      // A value that cannot be read as a date is parsed as epoch milliseconds, so the string 1234
      // becomes the instant 1234 ms after the epoch.
      try {
        return new Date(Long.parseLong(runOptionsPage.getString(DATA_FLOW_UPDATE_DATETIME)));
      } catch (NumberFormatException ef) {
        // Also reached when the string is null, since Long.parseLong throws NumberFormatException
        // for null.
        LOG.error("Update DateTime is null due to " + DATA_FLOW_UPDATE_DATETIME + " property has wrong format", ef);
        return null;
      }
    }
  }

  String getDataFlowRuleset() {
    return ruleset;
  }

  String getDataFlowRulesetVersion() {
    return rulesetVersion;
  }

  Date getDataFlowUpdateDateTime() {
    return updateDateTime;
  }

  public DataFlowRunConfig getRunConfig() {
    return DataFlowRunConfig.from(runOptionsPage);
  }

  String getRuleName() {
    return runOptionsPage.getString("pyRuleName");
  }

  String getAppliesToClass() {
    return runOptionsPage.getString("pyAppliesTo");
  }

  Optional<String> getRunId() {
    return Optional.fromNullable(runOptionsPage.getStringIfPresent("pyWorkObjectID"));
  }

  String getApplicationName() {
    return runOptionsPage.getString("pxApplication");
  }

  public static DataFlowRunConfig.DataFlowRunConfigBuilder buildSingleCaseConfig(PublicAPI tools, RuleKeys keys,
      ClipboardPage runOptionsPage) {
    Preconditions.checkNotNull(runOptionsPage, "Options page cannot be null");
    // Only the class name prefix is checked, so subclasses of the run options class also pass; a
    // failing check throws IllegalArgumentException, and a null page throws NullPointerException.
    Preconditions.checkArgument(runOptionsPage.getClassName().startsWith("Data-Decision-DDF-RunOptions"));

    DataFlowRunConfig.DataFlowRunConfigBuilder builder = DataFlowRunConfig.builder(tools)
        .putAll(runOptionsPage)
        .withRuleKeys(keys)
        .withRunType(DataFlowRun.DataFlowRunType.SINGLE_CASE);

    // Opening the rule throws PRRuntimeException when it cannot be found or read; its ruleset,
    // version and update time are then added to the builder after the caller's options.
    ClipboardPage dataFlowPage = openDataFlowPage(tools, keys);
    ClipboardPage runConfigPage = prepareRunConfigPage(tools, dataFlowPage);
    builder.putAll(runConfigPage);

    return initializeErrorHandlerFactory(builder, runOptionsPage);
  }

  @VisibleForTesting
  static ClipboardPage prepareRunConfigPage(PublicAPI tools, ClipboardPage dataFlowPage) {
    String dataFlowRuleset = dataFlowPage.getString("pyRuleSet");
    String dataFlowRulesetVersion = dataFlowPage.getString("pyRuleSetVersion");
    Date dataFlowUpdateDateTime = dataFlowPage.getDate("pxUpdateDateTime");

    ClipboardPage runConfigPage = tools.createPage("Data-Decision-DDF-RunOptions", "");
    runConfigPage.putString(DATA_FLOW_RULESET, dataFlowRuleset);
    runConfigPage.putString(DATA_FLOW_RULESET_VERSION, dataFlowRulesetVersion);
    runConfigPage.getProperty(DATA_FLOW_UPDATE_DATETIME).setValue(dataFlowUpdateDateTime);
    return runConfigPage;
  }

  private static DataFlowRunConfig.DataFlowRunConfigBuilder initializeErrorHandlerFactory(
      DataFlowRunConfig.DataFlowRunConfigBuilder builder, ClipboardPage runOptions) {
    // setting default error handler
    ClipboardPage resiliencePage = runOptions.getPage("pyResilience");
    // A null, empty or whitespace-only handler name counts as unset. Then a non-stream,
    // non-resumable config with PersistToDbErrorHandler is built from the same resilience page;
    // otherwise the builder is returned unchanged.
    if (StringUtils.isBlank(resiliencePage.getStringIfPresent("pyErrorHandler"))) {
      ResilienceConfig resilienceConfig = ResilienceConfig.from(resiliencePage)
          .isStream(false)
          .isResumable(false)
          .withErrorHandler(PersistToDbErrorHandler.class)
          .build();
      builder.withResilienceConfig(resilienceConfig);
    }
    return builder;
  }

  private static ClipboardPage openDataFlowPage(PublicAPI tools, RuleKeys keys) {
    try {
      ClipboardPage dataFlow = tools.getDatabase().open(prepareDataFlowKeys(keys), true);
      // A rule that is not found and a database failure are reported separately, both as
      // PRRuntimeException with the keys in the message.
      if (dataFlow == null) {
        throw new PRRuntimeException("Could not find data flow for provided keys: " + keys);
      }
      return dataFlow;
    } catch (DatabaseException dbe) {
      throw new PRRuntimeException("Could not open data flow for provided keys: " + keys, dbe);
    }
  }

  private static StringMap prepareDataFlowKeys(RuleKeys keys) {
    StringMap keysMap = new HashStringMap(3);
    // The lookup keys are the rule class, the applies-to class from the keys, and the rule name
    // stored as pyPurpose.
    keysMap.putString("pxObjClass", "Rule-Decision-DDF");
    keysMap.putString("pyClassName", keys.getClassName());
    keysMap.putString("pyPurpose", keys.getName());
    return keysMap;
  }

  public static SingleCaseDataFlowRunConfigBuilder builder(SingleCaseDataFlowRunConfig singleCaseDataFlowRunConfig) {
    // The overloads chain from this config to its DataFlowRunConfig to that config's page, so
    // every path ends in a builder over a run options page.
    return builder(singleCaseDataFlowRunConfig.getRunConfig());
  }

  public static SingleCaseDataFlowRunConfigBuilder builder(DataFlowRunConfig runConfig) {
    return builder(runConfig.getPage());
  }

  static SingleCaseDataFlowRunConfigBuilder builder(ClipboardPage runOptionsPage) {
    return new SingleCaseDataFlowRunConfigBuilder(runOptionsPage);
  }

  @Override
  public String toString() {
    return "SingleCaseDataFlowRunConfig{" +
        "rulename='" + getRuleName() + '\'' +
        "class='" + getAppliesToClass() + '\'' +
        "ruleset='" + ruleset + '\'' +
        ", rulesetVersion='" + rulesetVersion + '\'' +
        ", updateDateTime=" + updateDateTime +
        '}';
  }

  /**
   * Builds a single case config from a copy of a run options page, with the run id and the data
   * flow's update time it is to have.
   */
  public static final class SingleCaseDataFlowRunConfigBuilder {

    private final ClipboardPage runOptionsPage;

    SingleCaseDataFlowRunConfigBuilder(ClipboardPage runOptionsPage) {
      this.runOptionsPage = runOptionsPage.copy();
    }

    public SingleCaseDataFlowRunConfigBuilder withRunId(String runId) {
      // Written under the key getRunId reads.
      runOptionsPage.putString("pyWorkObjectID", runId);
      return this;
    }

    public SingleCaseDataFlowRunConfigBuilder withDataFlowUpdateDateTime(Date updateDateTime) {
      // Stored under the key the constructor reads, so it takes effect at build.
      runOptionsPage.getProperty(DATA_FLOW_UPDATE_DATETIME).setValue(updateDateTime);
      return this;
    }

    public SingleCaseDataFlowRunConfig build() {
      // Each build wraps the builder's own page object. Later with calls on the same builder
      // change what an already built config's page-reading getters, such as getRunId, return,
      // while its ruleset, version and update time stay as read at construction.
      return new SingleCaseDataFlowRunConfig(runOptionsPage);
    }
  }
}
