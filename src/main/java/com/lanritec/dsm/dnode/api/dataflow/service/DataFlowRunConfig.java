/*
 * Turns a run options page into typed settings for a data flow run, reading every value from that
 * one page each time it is asked. Numbers and flags are stored as text: numbers fall back to
 * defaults when blank or unparsable, and flags are true only for the text true. The nested builder
 * writes the same properties onto a page of its own, and build wraps a copy, so built configs do
 * not change afterwards. getDataFlow ties the settings together, creating the flow through a
 * factory class found by reflection or from the named rule, and the resilience settings follow the
 * run type.
 */
package com.lanritec.dsm.dnode.api.dataflow.service;

import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.lanritec.dsm.dnode.api.RuleKeys;
import com.lanritec.dsm.dnode.api.dataflow.DataFlow;
import com.lanritec.dsm.dnode.api.dataflow.DataFlows;
import com.lanritec.dsm.dnode.api.dataflow.resilience.ErrorHandler;
import com.lanritec.dsm.dnode.api.dataflow.state.KeyValueStoreType;
import com.lanritec.dsm.dnode.api.prpc.service.ServiceDeployment;
import com.lanritec.dsm.dnode.impl.dataflow.RunConfiguration;
import com.lanritec.dsm.dnode.impl.dataflow.model.RuntimeData;
import com.lanritec.dsm.dnode.impl.prpc.service.ServiceHelper;
import com.lanritec.dsm.dnode.util.PrpcRunnable;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * The configuration of one data flow run, kept on a run options page (class
 * Data-Decision-DDF-RunOptions) that is stored keyed by the run id (pyWorkObjectID). The page is
 * what is persisted; this class reads it and the builder writes it.
 */
public class DataFlowRunConfig implements RunConfiguration {

    /**
     * The class of the page that builder(tools) creates; from accepts a page of any class.
     */
    public static final String RUN_OPTIONS_CLASS = "Data-Decision-DDF-RunOptions";

    /**
     * Property names on the run options page; the getters and the builder must use the same names,
     * since the page is the only place a value lives.
     */
    public static final String RUN_ID = "pyWorkObjectID";
    public static final String RULE_NAME = "pyRuleName";
    public static final String APPLIES_TO = "pyAppliesTo";
    public static final String SERVICE_INSTANCE_NAME = "pyServiceInstanceName";
    public static final String RUN_TYPE = "pyRunType";
    public static final String IS_REAL_TIME_RUN = "pyIsRealTimeRun";
    public static final String IS_MANAGED = "pyIsManaged";
    public static final String OPERATOR = "pyOperator";
    public static final String ACCESS_GROUP = "pyAccessGroup";
    public static final String APPLICATION = "pxApplication";
    public static final String RESILIENCE = "pyResilience";
    public static final String IGNORE_UPDATE_HANDLER = "pzIgnoreUpdateHandler";
    public static final String DATA_FLOW_FACTORY = "pyDataFlowFactory";
    public static final String CACHE_SIZE = "pyCacheSize";
    public static final String BATCH_SIZE = "pyBatchSize";
    public static final String NUMBER_OF_REQUESTORS = "pyNumberOfRequestors";
    public static final String USE_DETAILED_METRICS = "pyUseDetailedMetrics";
    public static final String EVENT_STRATEGY_FORCE_EXPIRE = "pyEventStrategyForceExpire";
    public static final String EVENT_STRATEGY_TIME_TOLERANCE = "pyEventStrategyTimeTolerance";
    public static final String EVENT_STRATEGY_STORAGE_SCHEME = "pyEventStrategyStorageSchemeKey";
    public static final String EVENT_STRATEGY_PARTITION_SCHEME = "pyEventStrategyStorePartitionScheme";
    public static final String EVENT_STRATEGY_PARTITION_COUNT = "pyEventStrategyStorePartitionCount";
    public static final String KEY_VALUE_STORE_TYPE = "pyKeyValueStoreType";
    public static final String USE_LEVELED_COMPACTION = "pyUseLeveledCompaction";
    public static final String KVS_TRUNCATE_ON_START = "pyKVSTruncateOnStart";
    public static final String STARTUP_DELAY = "pyStartupDelay";
    public static final String IS_TEST_RUN = "pyIsTestRun";
    public static final String AVOID_GENERATION = "pyAvoidGeneration";
    public static final String DELETE_RUN_AFTER_EXECUTION = "pyDeleteRunAfterExecution";
    public static final String PRE_ACTIVITY = "pyPreActivity";
    public static final String POST_ACTIVITY = "pyPostActivity";
    public static final String DATA_FLOW_PARAMETERS = "pyDataFlowParameters";
    public static final String OVERWRITE_COMPONENTS = "pyOverwriteComponents";

    /** Default number of records a data flow processes in one batch. */
    public static final int DEFAULT_BATCH_SIZE = 250;
    /** Default number of entries an event strategy keeps in its cache. */
    public static final int DEFAULT_CACHE_SIZE = 1000;

    /**
     * Kept as from was given it, not copied, so changes the caller later makes to that page show
     * in every getter and in equals and hashCode.
     */
    private final ClipboardPage page;

    private DataFlowRunConfig(ClipboardPage page) {
        // A null page fails at once with NullPointerException carrying this message.
        this.page = Preconditions.checkNotNull(page, "Run options page cannot be null");
    }

    public static DataFlowRunConfig from(ClipboardPage runOptionsPage) {
        return new DataFlowRunConfig(runOptionsPage);
    }

    /**
     * The run options page of a stored run, given the run id it is stored under.
     */
    public static DataFlowRunConfig from(String runId, ClipboardPage runOptionsPage) {
        // The id is written onto the caller's page itself, replacing any id it held, before the
        // page is wrapped.
        runOptionsPage.putString(RUN_ID, runId);
        return new DataFlowRunConfig(runOptionsPage);
    }

    public static DataFlowRunConfigBuilder builder(PublicAPI tools) {
        return new DataFlowRunConfigBuilder(tools.createPage(RUN_OPTIONS_CLASS, ""));
    }

    /**
     * A builder for a run of a data flow that the given factory class builds instead of a rule.
     */
    public static DataFlowRunConfigBuilder builder(PublicAPI tools, String dataFlowFactoryClass) {
        // The factory class name is written onto this fresh factory page, whose properties are
        // then copied under pyDataFlowFactory.
        ClipboardPage factoryPage = tools.createPage("Embed-Decision-DataFlowFactory", "");
        return builder(tools).withDataFlowFactory(dataFlowFactoryClass, factoryPage);
    }

    public static DataFlowRunConfigBuilder builder(PublicAPI tools, RuleKeys keys) {
        return builder(tools).withRuleKeys(keys);
    }

    /**
     * A builder that starts from a copy of the given config, which stays unchanged.
     */
    public static DataFlowRunConfigBuilder builder(DataFlowRunConfig runConfig) {
        return new DataFlowRunConfigBuilder(runConfig.page.copy());
    }

    /**
     * The parameters held by a page property, one parameter per property of the page; none when
     * the property is absent.
     */
    public static ParameterPage paramsFromProperty(ClipboardProperty property) {
        ParameterPage params = new ParameterPage();
        // An absent, empty or non-page property gives an empty parameter page rather than null.
        if (property == null || property.isEmpty() || !property.isPage()) {
            return params;
        }
        ClipboardPage paramsPage = property.getPageValue();
        // Each property becomes a string parameter of the same name: a page with Region EU and
        // Limit 10 gives two parameters, with Limit as the text 10.
        for (Object key : paramsPage.keySet()) {
            String name = String.valueOf(key);
            params.putString(name, paramsPage.getString(name));
        }
        return params;
    }

    /**
     * @return a copy of the run options page
     */
    @Override
    public ClipboardPage getPage() {
        // A copy, so callers cannot change this config through what they get.
        return page.copy();
    }

    @Override
    public String getRunId() {
        // Read from the page on each call; from(runId, page) and withRunId set it.
        return page.getStringIfPresent(RUN_ID);
    }

    /**
     * The error handler the run's resilience settings name.
     */
    @Override
    public ErrorHandler getErrorHandler(PublicAPI tools) {
        // Built again on every call from the resilience settings, which depend on the stored run
        // type.
        return getResilienceConfig().getErrorHandler(tools);
    }

    public String getRuleName() {
        return page.getStringIfPresent(RULE_NAME);
    }

    public String getClassName() {
        return page.getStringIfPresent(APPLIES_TO);
    }

    public RuleKeys getRuleKeys() {
        // Built from the current class and rule name on each call, so it reflects whatever the
        // page holds now.
        return new RuleKeys(getClassName(), getRuleName());
    }

    public String getServiceInstanceName() {
        return page.getStringIfPresent(SERVICE_INSTANCE_NAME);
    }

    public String getApplicationName() {
        return page.getStringIfPresent(APPLICATION);
    }

    public String getUserId() {
        // An empty operator is turned into null, so getDataFlow runs with a null user rather than
        // an empty one.
        return StringUtils.defaultIfEmpty(page.getStringIfPresent(OPERATOR), null);
    }

    /**
     * Follows the same empty-to-null rule as the operator.
     */
    public String getAccessGroup() {
        return StringUtils.defaultIfEmpty(page.getStringIfPresent(ACCESS_GROUP), null);
    }

    /**
     * The stored run type; throws IllegalArgumentException when none or an unknown one is stored.
     */
    public DataFlowRun.DataFlowRunType getRunType() {
        return DataFlowRun.DataFlowRunType.valueOf(page.getStringIfPresent(RUN_TYPE));
    }

    /**
     * These flags use getBoolean: only the text true, in any letter case, counts, and an absent
     * value or any other text, such as yes, gives false.
     */
    public boolean isManaged() {
        return getBoolean(IS_MANAGED);
    }

    public boolean isTestRun() {
        return getBoolean(IS_TEST_RUN);
    }

    public boolean isAvoidGeneration() {
        return getBoolean(AVOID_GENERATION);
    }

    public boolean isDeleteRunAfterExecution() {
        return getBoolean(DELETE_RUN_AFTER_EXECUTION);
    }

    public boolean isIgnoreUpdateHandler() {
        return getBoolean(IGNORE_UPDATE_HANDLER);
    }

    public boolean isUseDetailedMetrics() {
        return getBoolean(USE_DETAILED_METRICS);
    }

    public int getBatchSize() {
        // Read through getInt: a stored 500 with surrounding spaces gives 500, while blank or
        // non-numeric text such as abc gives 250.
        return getInt(BATCH_SIZE, DEFAULT_BATCH_SIZE);
    }

    public int getCacheSize() {
        // Follows the same rules, with 1000 as the fallback.
        return getInt(CACHE_SIZE, DEFAULT_CACHE_SIZE);
    }

    /**
     * Seconds between the starts of two threads of the run; zero starts them all at once.
     */
    public int getStartupDelay() {
        // Read through getInt, so blank or unparsable text also gives zero.
        return getInt(STARTUP_DELAY, 0);
    }

    /**
     * Threads per node: the run's own number when set, otherwise the service's.
     */
    public int getNumberOfRequestors(DataFlowServiceConfig serviceConfig) {
        // Zero, negative, blank or unparsable values all defer to the service: a stored 4 gives 4,
        // while a stored 0 gives the service's thread count.
        int requestors = getInt(NUMBER_OF_REQUESTORS, 0);
        return requestors > 0 ? requestors : serviceConfig.getNumberOfThreads();
    }

    /**
     * Partitions that keep every thread of every functional server node busy, times the service's
     * scalability factor so a thread that finishes early finds more work.
     */
    public int calculateBestNumberOfPartitions(ServiceDeployment deployment, DataFlowServiceConfig serviceConfig) {
        // For 3 functional nodes, 4 requestors and a factor of 2 this gives 24; with no functional
        // nodes it still counts one node.
        int nodes = Math.max(1, deployment.getFunctionalServerNodes().size());
        return nodes * getNumberOfRequestors(serviceConfig) * serviceConfig.getBatchScalabilityFactor();
    }

    public boolean getEventStrategyForceExpire() {
        return getBoolean(EVENT_STRATEGY_FORCE_EXPIRE);
    }

    public Optional<Integer> getEventStrategyTolerance() {
        String value = page.getStringIfPresent(EVENT_STRATEGY_TIME_TOLERANCE);
        // The value is trimmed and parsed with Integer.valueOf, so text that is not a number
        // throws NumberFormatException here, unlike the getInt fallbacks.
        return StringUtils.isBlank(value) ? Optional.<Integer>absent() : Optional.of(Integer.valueOf(value.trim()));
    }

    public String getWindowStorageScheme() {
        return page.getStringIfPresent(EVENT_STRATEGY_STORAGE_SCHEME);
    }

    public String getKvsPartitionScheme() {
        return page.getStringIfPresent(EVENT_STRATEGY_PARTITION_SCHEME);
    }

    public int getKvsPartitionCount() {
        // Zero when unset or not a number.
        return getInt(EVENT_STRATEGY_PARTITION_COUNT, 0);
    }

    /**
     * The store of the run's event strategy state; NONE when no store is configured.
     */
    public KeyValueStoreType getKeyValueStoreType() {
        String value = page.getStringIfPresent(KEY_VALUE_STORE_TYPE);
        // Any other text must equal a constant's name exactly, or valueOf throws
        // IllegalArgumentException.
        return StringUtils.isBlank(value) ? KeyValueStoreType.NONE : KeyValueStoreType.valueOf(value);
    }

    public boolean getDataFlowStorageUseLeveledCompaction() {
        return getBoolean(USE_LEVELED_COMPACTION);
    }

    public boolean getKVSTruncateOnStart() {
        return getBoolean(KVS_TRUNCATE_ON_START);
    }

    public String getDataFlowFactoryClass() {
        ClipboardPage factoryPage = getPageIfPresent(DATA_FLOW_FACTORY);
        // Null when no non-empty factory page is stored; the class name is read from inside that
        // nested page.
        return factoryPage == null ? null : factoryPage.getStringIfPresent(DataFlowFactory.DATA_FLOW_FACTORY_CLASS);
    }

    public ClipboardPage getDataFlowFactoryPage() {
        return getPageIfPresent(DATA_FLOW_FACTORY);
    }

    /**
     * Parameters given to the data flow for this run, put on its parameter page.
     */
    public ParameterPage getDataFlowParameters() {
        // Values come through paramsFromProperty, so each one is a string.
        return paramsFromProperty(page.getIfPresent(DATA_FLOW_PARAMETERS));
    }

    public Optional<ActivityRunConfig> getPreActivity() {
        // The Optional here is Guava's, and it is absent when no activity is configured.
        return getActivity(PRE_ACTIVITY);
    }

    public Optional<ActivityRunConfig> getPostActivity() {
        return getActivity(POST_ACTIVITY);
    }

    /**
     * The components (shapes) of the data flow rule appliesTo.purpose that this run replaces, by
     * component name. Each entry of pyOverwriteComponents names its data flow with pyClassName and
     * pyPurpose and the component with pyName.
     */
    public Map<String, ClipboardPage> getOverwriteComponents(String appliesTo, String purpose) {
        // A HashMap, so the components keep no order.
        Map<String, ClipboardPage> components = new HashMap<>();
        ClipboardProperty property = page.getIfPresent(OVERWRITE_COMPONENTS);
        if (property == null || property.isEmpty()) {
            return components;
        }
        for (ClipboardProperty element : property) {
            ClipboardPage component = element.getPageValue();
            // Matching is exact and case sensitive; StringUtils.equals treats two nulls as equal,
            // so a null appliesTo matches entries without pyClassName.
            if (StringUtils.equals(appliesTo, component.getStringIfPresent("pyClassName"))
                    && StringUtils.equals(purpose, component.getStringIfPresent("pyPurpose"))) {
                // When two matching entries share a pyName, only the later one stays in the map.
                components.put(component.getStringIfPresent("pyName"), component);
            }
        }
        return components;
    }

    /**
     * Resilience settings of the run; a stream run is always resumable.
     */
    public ResilienceConfig getResilienceConfig() {
        // Both stream and resumable follow isRealTime, so a batch run is neither.
        boolean stream = isRealTime();
        return resilienceBuilder().isStream(stream).isResumable(stream).build();
    }

    public ResilienceConfig getResilienceConfig(RuntimeData.RunType runType) {
        // Takes both settings from the given run type instead of the stored one.
        return resilienceBuilder().isStream(runType.isStreamable()).isResumable(runType.isResumable()).build();
    }

    /**
     * The data flow this run executes: built by the configured factory, or else the data flow rule
     * pyAppliesTo.pyRuleName opened with this run's overrides, in the run's user and access group.
     */
    public DataFlow getDataFlow() {
        // The flow is created by a runnable that carries the run's user and access group, either
        // of which may be null when unset.
        return ServiceHelper.executeInPrpcContext(new PrpcRunnable<DataFlow>(getUserId(), getAccessGroup()) {
            @Override
            public DataFlow run(PublicAPI tools) throws Exception {
                return getDataFlow(tools);
            }
        });
    }

    public DataFlow getDataFlow(PublicAPI tools) throws ReflectiveOperationException {
        DataFlow dataFlow;
        String factoryClass = getDataFlowFactoryClass();
        // A non-blank factory class wins over the rule keys, which are then not read.
        if (StringUtils.isNotBlank(factoryClass)) {
            dataFlow = newFactory(factoryClass).newInstance(tools, this);
        } else {
            // This config is passed along with the rule's class and name.
            dataFlow = DataFlows.instance(tools, getClassName(), getRuleName(), this);
        }
        // Detailed metrics are switched on after creation, and only when a flow was returned.
        if (dataFlow != null && isUseDetailedMetrics()) {
            dataFlow.enableDetailedMetrics();
        }
        return dataFlow;
    }

    private DataFlowFactory newFactory(String factoryClass) throws ReflectiveOperationException {
        // Class.forName uses the class loader of this class, and a missing class surfaces as
        // ClassNotFoundException through the declared ReflectiveOperationException.
        Class<?> type = Class.forName(factoryClass);
        try {
            // A public constructor taking a ClipboardPage is preferred, and it receives the stored
            // factory page.
            Constructor<?> withConfiguration = type.getConstructor(ClipboardPage.class);
            return (DataFlowFactory) withConfiguration.newInstance(getDataFlowFactoryPage());
        } catch (NoSuchMethodException e) {
            // Only a missing page constructor leads here; other reflective failures propagate, and
            // a class that is not a DataFlowFactory fails the cast with ClassCastException.
            return (DataFlowFactory) type.getConstructor().newInstance();
        }
    }

    private boolean isRealTime() {
        // The stored run type decides when present: pyRunType BATCH_RUN with pyIsRealTimeRun true
        // counts as not real time, and the flag is read only when the run type is blank.
        String runType = page.getStringIfPresent(RUN_TYPE);
        if (StringUtils.isBlank(runType)) {
            return getBoolean(IS_REAL_TIME_RUN);
        }
        return DataFlowRun.DataFlowRunType.REAL_TIME.name().equals(runType);
    }

    private ResilienceConfig.ResilienceConfigBuilder resilienceBuilder() {
        ClipboardPage resiliencePage = getPageIfPresent(RESILIENCE);
        // Falls back to getPage, the same call through which the builder writes resilience
        // settings.
        if (resiliencePage == null) {
            resiliencePage = page.getPage(RESILIENCE);
        }
        return ResilienceConfig.from(resiliencePage);
    }

    private Optional<ActivityRunConfig> getActivity(String key) {
        ClipboardPage activityPage = getPageIfPresent(key);
        // No activity page, or one with a blank pyActivityName, means no activity.
        if (activityPage == null || StringUtils.isBlank(activityPage.getStringIfPresent("pyActivityName"))) {
            return Optional.absent();
        }
        // An empty activity class defaults to the run's pyAppliesTo class.
        String activityClass = StringUtils.defaultIfEmpty(activityPage.getStringIfPresent("pyClassName"), getClassName());
        return Optional.of(ActivityRunConfig.from(activityClass, activityPage));
    }

    private ClipboardPage getPageIfPresent(String key) {
        ClipboardProperty property = page.getIfPresent(key);
        // Absent and empty properties both count as no page.
        return property == null || property.isEmpty() ? null : property.getPageValue();
    }

    private boolean getBoolean(String key) {
        String value = page.getStringIfPresent(key);
        return "true".equalsIgnoreCase(value);
    }

    private int getInt(String key, int defaultValue) {
        String value = page.getStringIfPresent(key);
        // Blank text and text that Integer.parseInt rejects both give the default, so a bad value
        // never fails a getter; surrounding spaces are trimmed first.
        if (StringUtils.isBlank(value)) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DataFlowRunConfig)) {
            return false;
        }
        // Equality and hashCode rest wholly on the page's own equals and hashCode.
        return page.equals(((DataFlowRunConfig) o).page);
    }

    @Override
    public int hashCode() {
        return page.hashCode();
    }

    @Override
    public String toString() {
        // omitNullValues drops null fields, but dataFlow is a concatenation and so is always
        // present, and managed is always shown.
        return MoreObjects.toStringHelper(this)
                .add("runId", getRunId())
                .add("dataFlow", getClassName() + "." + getRuleName())
                .add("runType", page.getStringIfPresent(RUN_TYPE))
                .add("serviceInstance", getServiceInstanceName())
                .add("managed", isManaged())
                .omitNullValues()
                .toString();
    }

    /**
     * Writes a run options page; build() wraps it, and the same builder may go on writing a page
     * of its own for another config.
     */
    public static class DataFlowRunConfigBuilder {

        /**
         * Every with method writes straight onto this page; build copies it, so later writes do
         * not reach configs already built.
         */
        private final ClipboardPage page;

        protected DataFlowRunConfigBuilder(ClipboardPage page) {
            this.page = page;
        }

        /**
         * Copies every property of the given page in, over what is already set.
         */
        public DataFlowRunConfigBuilder putAll(ClipboardPage values) {
            page.putAll(values);
            return this;
        }

        public DataFlowRunConfigBuilder withRunId(String runId) {
            // Overwrites any id already on the page.
            page.putString(RUN_ID, runId);
            return this;
        }

        public DataFlowRunConfigBuilder withRuleKeys(RuleKeys keys) {
            return withRuleKeys(keys.getClassName(), keys.getName());
        }

        public DataFlowRunConfigBuilder withRuleKeys(String appliesTo, String ruleName) {
            // The class and the rule name are both written, replacing earlier values, and
            // getRuleKeys reads them back.
            page.putString(APPLIES_TO, appliesTo);
            page.putString(RULE_NAME, ruleName);
            return this;
        }

        public DataFlowRunConfigBuilder withRunType(DataFlowRun.DataFlowRunType runType) {
            page.putString(RUN_TYPE, runType.name());
            // Both the run type and the boolean flag are written, so isRealTime agrees whichever
            // of the two it reads.
            page.putString(IS_REAL_TIME_RUN, String.valueOf(runType == DataFlowRun.DataFlowRunType.REAL_TIME));
            return this;
        }

        /**
         * A real-time run or a batch run.
         */
        public DataFlowRunConfigBuilder isRealTimeRun(boolean realTime) {
            // False selects BATCH_RUN and no other run type.
            return withRunType(realTime ? DataFlowRun.DataFlowRunType.REAL_TIME : DataFlowRun.DataFlowRunType.BATCH_RUN);
        }

        public DataFlowRunConfigBuilder onServiceInstance(String serviceInstanceName) {
            page.putString(SERVICE_INSTANCE_NAME, serviceInstanceName);
            return this;
        }

        public DataFlowRunConfigBuilder withUserId(String userId) {
            page.putString(OPERATOR, userId);
            return this;
        }

        public DataFlowRunConfigBuilder withAccessGroup(String accessGroup) {
            page.putString(ACCESS_GROUP, accessGroup);
            return this;
        }

        public DataFlowRunConfigBuilder withIsManaged(boolean managed) {
            // Booleans are stored as the text true or false, which getBoolean reads back.
            page.putString(IS_MANAGED, String.valueOf(managed));
            return this;
        }

        public DataFlowRunConfigBuilder withBatchSize(int batchSize) {
            // Stored as decimal text with no range check; getInt reads it back, and for requestors
            // a value of 0 or less later defers to the service.
            page.putString(BATCH_SIZE, String.valueOf(batchSize));
            return this;
        }

        public DataFlowRunConfigBuilder withCacheSize(int cacheSize) {
            page.putString(CACHE_SIZE, String.valueOf(cacheSize));
            return this;
        }

        public DataFlowRunConfigBuilder withNumberOfRequestors(int requestors) {
            page.putString(NUMBER_OF_REQUESTORS, String.valueOf(requestors));
            return this;
        }

        public DataFlowRunConfigBuilder useDetailedMetrics(boolean detailed) {
            page.putString(USE_DETAILED_METRICS, String.valueOf(detailed));
            return this;
        }

        public DataFlowRunConfigBuilder withEventStrategyForceExpire(boolean forceExpire) {
            page.putString(EVENT_STRATEGY_FORCE_EXPIRE, String.valueOf(forceExpire));
            return this;
        }

        /**
         * Seconds an event strategy waits for late events; null clears it.
         */
        public DataFlowRunConfigBuilder withEventStrategyTolerance(Integer seconds) {
            if (seconds == null) {
                // Removing the value instead of writing an empty one leaves
                // getEventStrategyTolerance with a blank value, so it returns absent.
                page.remove(EVENT_STRATEGY_TIME_TOLERANCE);
            } else {
                page.putString(EVENT_STRATEGY_TIME_TOLERANCE, String.valueOf(seconds));
            }
            return this;
        }

        public DataFlowRunConfigBuilder withKeyValueStoreType(KeyValueStoreType type) {
            // The enum name is stored, and getKeyValueStoreType turns it back with valueOf.
            page.putString(KEY_VALUE_STORE_TYPE, type.name());
            return this;
        }

        public DataFlowRunConfigBuilder withResilienceConfig(ResilienceConfig resilienceConfig) {
            // Merges into the existing resilience page, so settings the new config lacks keep
            // their old values.
            page.getPage(RESILIENCE).putAll(resilienceConfig.getPage());
            return this;
        }

        /**
         * The data flow is built by the factory class the page names (pyDataFlowFactoryClass).
         */
        public DataFlowRunConfigBuilder withDataFlowFactoryPage(ClipboardPage factoryPage) {
            // Also a merge: properties of an earlier factory page that the new one lacks remain.
            page.getPage(DATA_FLOW_FACTORY).putAll(factoryPage);
            return this;
        }

        public DataFlowRunConfigBuilder withDataFlowFactory(String factoryClass, ClipboardPage factoryPage) {
            // The class name is written onto the caller's factory page itself before its
            // properties are copied in.
            factoryPage.putString(DataFlowFactory.DATA_FLOW_FACTORY_CLASS, factoryClass);
            return withDataFlowFactoryPage(factoryPage);
        }

        /**
         * Marks the page so that saving it does not trigger the run config update handler.
         */
        public DataFlowRunConfigBuilder ignoreUpdateHandler() {
            page.putString(IGNORE_UPDATE_HANDLER, Boolean.TRUE.toString());
            return this;
        }

        /**
         * Takes the operator of the requestor when the config has none.
         */
        public DataFlowRunConfigBuilder tryEnrichWithUserId(PublicAPI tools) {
            // Acts only when no operator is stored and a requestor exists; a blank
            // pyUserIdentifier leaves the operator unset.
            if (StringUtils.isBlank(page.getStringIfPresent(OPERATOR)) && tools.getRequestor() != null) {
                String userId = tools.getRequestor().getRequestorPage().getStringIfPresent("pyUserIdentifier");
                if (StringUtils.isNotBlank(userId)) {
                    page.putString(OPERATOR, userId);
                }
            }
            return this;
        }

        /**
         * Adds an empty resilience page, whose settings all take their defaults, when the config
         * has none.
         */
        public DataFlowRunConfigBuilder tryEnrichWithDefaultResiliencePage(PublicAPI tools) {
            ClipboardProperty resilience = page.getIfPresent(RESILIENCE);
            if (resilience == null || resilience.isEmpty()) {
                // Existing resilience settings are never overwritten; only an absent or empty
                // resilience property gets the empty page of the fail policy class.
                page.getPage(RESILIENCE).putAll(tools.createPage(ResilienceConfig.FAIL_POLICY_CLASS, ""));
            }
            return this;
        }

        public DataFlowRunConfig build() {
            // A copy is wrapped, so the builder can keep writing without changing this config.
            return new DataFlowRunConfig(page.copy());
        }
    }
}
