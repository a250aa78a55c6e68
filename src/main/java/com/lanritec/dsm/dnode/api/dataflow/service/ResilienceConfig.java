/*
 * Wraps a clipboard page of resilience settings for a data flow run and reads typed values from
 * it, falling back to defaults. A blank or unparsable entry gives a constant, a dynamic system
 * setting or a global retry count instead. The builder either creates a new page or takes an
 * existing one, and its with* methods write values straight onto that page. It also records the
 * resumable and stream flags that decide which node failure options are allowed. Every getter
 * reads the page on each call and caches nothing, so the fail policy, node failure option and
 * error handler are rebuilt from its current contents each time.
 */
package com.lanritec.dsm.dnode.api.dataflow.service;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableTable;
import com.google.common.collect.Lists;
import com.google.inject.Injector;
import com.lanritec.dsm.dnode.api.dataflow.resilience.ErrorHandler;
import com.lanritec.dsm.dnode.api.dataflow.resilience.ErrorHandlerResult;
import com.lanritec.dsm.dnode.impl.dataflow.resilience.ErrorRecord;
import com.lanritec.dsm.dnode.impl.dataflow.resilience.policy.FailPolicies;
import com.lanritec.dsm.dnode.impl.dataflow.resilience.policy.FailPolicy;
import com.lanritec.dsm.dnode.impl.dataflow.resilience.policy.node.IgnoreTheFailedNodePolicy;
import com.lanritec.dsm.dnode.impl.dataflow.resilience.policy.node.NodeFailurePolicy;
import com.lanritec.dsm.dnode.impl.dataflow.resilience.policy.node.RestartPartitionsPolicy;
import com.lanritec.dsm.dnode.impl.dataflow.resilience.policy.run.DefaultDataFlowRunErrorHandler;
import com.lanritec.dsm.dnode.impl.dataflow.service.persistence.DataFlowRunPersistenceManager;
import com.lanritec.dsm.dnode.impl.prpc.PrpcSettingsProvider;
import com.lanritec.dsm.dnode.impl.prpc.service.ServiceHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encapsulates a clipboard page with resilience configuration
 */
public class ResilienceConfig {

    private static final Logger log = LoggerFactory.getLogger(ResilienceConfig.class);
    private static final String METRICS_FLUSH_TIME_DSS = "dataflow/run/metrics/interval";
    /**
     * Five minutes in seconds, i.e. 300. It is both the getter's default and the replacement for a
     * non-positive configured value.
     */
    public static final int DEFAULT_STALE_THREAD_TIMEOUT = (int) TimeUnit.MINUTES.toSeconds(5);
    /**
     * Fifteen minutes in seconds, i.e. 900. It is used the same way by getNodeHealthTimeout.
     */
    public static final int DEFAULT_NODE_HEALTH_TIMEOUT = (int) TimeUnit.MINUTES.toSeconds(15);
    public static final int DEFAULT_FLUSH_THRESHOLD = Integer.MAX_VALUE;
    public static final int DEFAULT_TIME_FLUSH_THRESHOLD = 5; // in seconds
    /**
     * Limit used for batch runs when the fail policy page sets none. Stream runs get
     * DEFAULT_MAX_FAILED_RECORDS_STREAM instead, as chosen in getDefaultMaxFailedRecords.
     */
    public static final int DEFAULT_MAX_FAILED_RECORDS = 0;
    public static final int DEFAULT_MAX_FAILED_RECORDS_STREAM = 1000;
    public static final int DEFAULT_BATCH_SOURCE_MAX_RETRIES = 5;
    public static final int DEFAULT_SHAPE_MAX_RETRIES = 6;
    public static final String FAIL_POLICY_PAGE = "pyFailPolicy";
    public static final String FAIL_POLICY_CLASS = "Data-Decision-DDF-Resilience";

    /**
     * Property keys on the resilience page. MAX_FAILED_RECORDS is read from and written to the
     * nested FAIL_POLICY_PAGE, not the top-level page.
     */
    private static final String MAX_FAILED_RECORDS       = ".pyMaxAllowedFailRecords";
    private static final String STALE_THREAD_TIMEOUT_KEY = ".pyStaleThreadTimeout";
    private static final String NODE_HEALTH_TIMEOUT_KEY  = ".pyNodeHealthTimeout";
    private static final String FLUSH_THRESHOLD          = ".pyFlushThreshold";
    private static final String METRICS_UPDATE_THRESHOLD = ".pyMetricsUpdateThreshold";
    private static final String TIME_FLUSH_THRESHOLD     = ".pyFlushTimeThreshold"; // in seconds
    private static final String TIME_METRICS_UPDATE_THRESHOLD = ".pyMetricsUpdateTimeThreshold";
    private static final String NODE_FAILURE_POLICY      = ".pyNodeFailurePolicy";
    private static final String FORCE_NON_RESUMABLE      = ".pyForceNonResumable";
    private static final String ERROR_HANDLER_KEY        = "pyErrorHandler";
    public static final String BATCH_SOURCE_MAX_RETRY_COUNT = "pyBatchSourceMaxRetries";
    public static final String SHAPE_MAX_RETRY_COUNT = "pyShapeMaxRetries";

    /**
     * Allowed node failure options keyed by (isResumable, isStream). For example, a non-resumable
     * batch run (false, false) may use RESTART_FAILED or SKIP_FAILED and defaults to
     * RESTART_FAILED, while a resumable run of either kind allows only RESUME_FAILED.
     */
    private static final ImmutableTable<Boolean, Boolean, ImmutableList<NodeFailOption>> VALID_POLICIES =
            ImmutableTable.<Boolean, Boolean, ImmutableList<NodeFailOption>>builder()
                    // order is important: the first element of each list is the default
                    .put(true, true, ImmutableList.of(NodeFailOption.RESUME_FAILED))
                    .put(true, false, ImmutableList.of(NodeFailOption.RESUME_FAILED))
                    .put(false, true, ImmutableList.of(NodeFailOption.RESTART_FAILED))
                    .put(false, false, ImmutableList.of(NodeFailOption.RESTART_FAILED, NodeFailOption.SKIP_FAILED))
                    .build();
    /**
     * Options hidden from getValidNodeFailOptions. The list is empty, so removeInternals removes
     * nothing and only produces an immutable copy.
     */
    private static final ImmutableList<NodeFailOption> INTERNAL_POLICIES = ImmutableList.of();
    private final ClipboardPage resilienceConfig;
    private final boolean isResumable;
    private final boolean isStream;
    private final int globalBatchSourceRetryCount;
    private final int globalShapeMaxRetryCount;
    /**
     * Taken from ServiceHelper when the instance is constructed. It is used only to read the
     * metrics interval dynamic system setting.
     */
    private final PrpcSettingsProvider settingsProvider = ServiceHelper.getSettingsProvider();

    /**
     * Copies the builder's flags and counts but shares its page object. A with* call on the same
     * builder after build() therefore also changes this config.
     */
    private ResilienceConfig(ResilienceConfigBuilder builder) {
        this.resilienceConfig = builder.resilienceConfig;
        this.isResumable = builder.isResumable;
        this.isStream = builder.isStream;
        this.globalBatchSourceRetryCount = builder.globalBatchSourceMaxRetryCount;
        this.globalShapeMaxRetryCount = builder.globalShapeMaxRetryCount;
    }

    /**
     * Creates a builder over a new empty page of FAIL_POLICY_CLASS.
     */
    public static ResilienceConfigBuilder builder(PublicAPI tools) {return new ResilienceConfigBuilder(tools);}
    /**
     * Creates a builder over an existing page; later with* calls modify that page in place.
     */
    public static ResilienceConfigBuilder from(ClipboardPage resiliencePage) {return new ResilienceConfigBuilder(resiliencePage);}

    /**
     * When ThreadContainer.get() is null the live page is returned, so callers can change this
     * config through it. Otherwise the result of copy() is returned.
     */
    public synchronized ClipboardPage getPage() {
        return ThreadContainer.get() == null
                ? resilienceConfig
                : resilienceConfig.copy();
    }

    /**
     * @return integer denoting the count for batch source retries
     */
    public synchronized int getBatchSourceMaxRetryCount() {
        // A value on the page wins. Otherwise the builder's global count is used, which is
        // DEFAULT_BATCH_SOURCE_MAX_RETRIES unless it was set on the builder.
        return getIntegerFromPage(BATCH_SOURCE_MAX_RETRY_COUNT, globalBatchSourceRetryCount);
    }

    /**
     * @return integer denoting the count for shape retries
     */
    public synchronized int getShapeMaxRetryCount() {
        // Falls back to the builder's global shape count when the page key is blank or not an
        // integer.
        return getIntegerFromPage(SHAPE_MAX_RETRY_COUNT, globalShapeMaxRetryCount);
    }

    /**
     * @return integer denoting records count after which records should be flushed
     */
    public synchronized int getFlushThreshold() {
        // With no value on the page the threshold is Integer.MAX_VALUE.
        return getIntegerFromPage(FLUSH_THRESHOLD, Integer.MAX_VALUE);
    }

    /**
     * @return integer denoting records count after which metrics should be updated
     * this value is by default same as flush threshold, unless it's explicitly defined
     */
    public synchronized int getMetricsUpdateThreshold() {
        // The default is whatever getFlushThreshold returns. If flush threshold is "100" and no
        // metrics key is set, the result is 100; with neither key set it is Integer.MAX_VALUE.
        return getIntegerFromPage(METRICS_UPDATE_THRESHOLD, getFlushThreshold());
    }

    /**
     * @return integer denoting time interval, in seconds, after which records should be flushed
     */
    public synchronized int getFlushTimeThreshold() {
        return getIntegerFromPage(TIME_FLUSH_THRESHOLD, DEFAULT_TIME_FLUSH_THRESHOLD);
    }

    /**
     * @return integer denoting time interval, in seconds, after which metrics should be updated.
     * By default taken from the dynamic system setting, unless explicitly set.
     */
    public synchronized long getMetricsUpdateTimeThreshold() {
        // Checks the page value first, then the dynamic system setting, then 5 seconds. The
        // setting is read on every call, even when the page has a value, because the default
        // argument is evaluated before the page lookup.
        return getIntegerFromPage(TIME_METRICS_UPDATE_THRESHOLD, getIntDss(METRICS_FLUSH_TIME_DSS, DEFAULT_TIME_FLUSH_THRESHOLD));
    }

    /**
     * @return maximum number of failed records allowed by the fail policy
     */
    public synchronized int getMaxFailedRecords() {
        // Reads the nested fail-policy page. An unset or unparsable limit becomes 0 for batch runs
        // and 1000 for stream runs.
        ClipboardPage failPolicyPage = resilienceConfig.getPage(FAIL_POLICY_PAGE);
        return getIntegerFromPage(failPolicyPage, MAX_FAILED_RECORDS, getDefaultMaxFailedRecords());
    }

    public synchronized FailPolicy getFailPolicy(DataFlowRunPersistenceManager persistenceManager) {
        // Builds a new FailPolicy on each call from the current max failed records.
        return FailPolicies.from(persistenceManager, getMaxFailedRecords());
    }

    public boolean isResumable() {
        return isResumable;
    }

    public boolean isStream() {
        return isStream;
    }

    public boolean isForceNonResumable() {
        // An absent property means false; a present one is converted with toBoolean.
        ClipboardProperty property = resilienceConfig.getIfPresent(FORCE_NON_RESUMABLE);
        if(property == null) {
            return false;
        }
        return property.toBoolean();
    }

    /**
     * @return positive number of seconds after which a thread can be considered stale
     */
    public synchronized int getStaleThreadTimeout() {
        // Both a non-positive value such as "-1" and unparsable text end up as 300. The text case
        // goes through getIntegerFromPage's fallback, the "-1" case through the check below.
        int timeout = getIntegerFromPage(STALE_THREAD_TIMEOUT_KEY, DEFAULT_STALE_THREAD_TIMEOUT);
        return timeout > 0 ? timeout : DEFAULT_STALE_THREAD_TIMEOUT;
    }

    /**
     * @return positive number of seconds after which node should be checked for being alive by other node in the cluster
     */
    public synchronized int getNodeHealthTimeout() {
        // Same handling as the stale thread timeout, with 900 seconds as both default and
        // replacement.
        int timeout = getIntegerFromPage(NODE_HEALTH_TIMEOUT_KEY, DEFAULT_NODE_HEALTH_TIMEOUT);
        return timeout > 0 ? timeout : DEFAULT_NODE_HEALTH_TIMEOUT;
    }

    /**
     * An unknown name such as "FOO" falls back to the default option for the flags, so a resumable
     * run gets RESUME_FAILED. A known but disallowed name throws: "SKIP_FAILED" on a resumable
     * batch run raises InvalidNodeFailurePolicyException.
     */
    public synchronized NodeFailOption getNodeFailOption() throws InvalidNodeFailurePolicyException {
        String nodeFailure = resilienceConfig.getString(NODE_FAILURE_POLICY);
        NodeFailOption nodeFailOption;
        try {
            nodeFailOption = NodeFailOption.valueOf(nodeFailure);
        } catch (IllegalArgumentException e) {
            log.warn("Unknown node failure policy {} will use the default one instead", nodeFailure);
            // The first element of the table row is the default, as the ordering rule in
            // VALID_POLICIES requires.
            nodeFailOption = VALID_POLICIES.get(isResumable, isStream).iterator().next();
        }

        // This check is needed because valueOf accepts every enum constant, including ones not
        // permitted for this flag combination.
        if (!VALID_POLICIES.get(isResumable, isStream).contains(nodeFailOption)) {
            throw new InvalidNodeFailurePolicyException("Chosen node failure policy is invalid", nodeFailOption, isResumable, isStream);
        }

        return nodeFailOption;
    }

    /**
     * Returns an immutable list of the options the flags permit. For resumable batch runs
     * RESTART_FAILED is taken out, since RESUME_FAILED stands in for it.
     */
    public List<NodeFailOption> getValidNodeFailOptions() {
        if(isResumable && !isStream) {
            // The table's list is an ImmutableList, whose remove throws
            // UnsupportedOperationException, so it is copied into a mutable list first.
            List<NodeFailOption> options = Lists.newArrayList(VALID_POLICIES.get(true, false));
            options.remove(NodeFailOption.RESTART_FAILED); // RESUME_FAILED is a substitute
            return removeInternals(options);
        } else {
            return removeInternals(VALID_POLICIES.get(isResumable, isStream));
        }
    }

    /**
     * Works on a mutable copy so the shared table lists are never changed, then returns an
     * immutable result.
     */
    private List<NodeFailOption> removeInternals(List<NodeFailOption> options) {
        List<NodeFailOption> copy = Lists.newArrayList(options);
        copy.removeAll(INTERNAL_POLICIES);
        return ImmutableList.copyOf(copy);
    }

    /**
     * A blank class name gives a bare DefaultDataFlowRunErrorHandler. Otherwise the named class is
     * loaded and instantiated, then wrapped in CustomErrorHandlerWrapper so its exceptions are
     * contained. Any reflective failure becomes an IllegalStateException naming the class, and a
     * new handler is built on every call.
     */
    public ErrorHandler getErrorHandler(PublicAPI tools) {

        String className = resilienceConfig.getString(ERROR_HANDLER_KEY);
        String errorHandlerClass = DefaultDataFlowRunErrorHandler.class.getName();
        ErrorHandler defaultErrorHandler = new DefaultDataFlowRunErrorHandler();

        try {
            if(StringUtils.isNotBlank(className)) {
                Class<?> runErrorHandlerClass = Class.forName(className);
                // This scan looks at all declared constructors, non-public ones included.
                // getConstructor below only finds public constructors, so a non-public
                // single-PublicAPI constructor ends in NoSuchMethodException and then
                // IllegalStateException.
                boolean hasPublicAPIConstructor = Arrays.stream(runErrorHandlerClass.getDeclaredConstructors())
                        .map(constructor -> Arrays.stream(constructor.getParameterTypes()).collect(Collectors.toList()))
                        .anyMatch(params -> params.size() == 1 && params.contains(PublicAPI.class));
                ErrorHandler customErrorHandler;
                if(!hasPublicAPIConstructor) {
                    log.debug("Did not find publicAPI constructor for class [{}]", className);
                    // Needs a public no-argument constructor. If the class does not implement
                    // ErrorHandler, the cast throws ClassCastException, which the catch below does
                    // not list, so it propagates as is.
                    customErrorHandler = (ErrorHandler) runErrorHandlerClass.getConstructor().newInstance();
                } else {
                    log.debug("Found publicAPI constructor for class [{}]", className);
                    customErrorHandler = (ErrorHandler) runErrorHandlerClass.getConstructor(PublicAPI.class).newInstance(tools);
                }
                errorHandlerClass = runErrorHandlerClass.getName();
                defaultErrorHandler = new CustomErrorHandlerWrapper(customErrorHandler);
            }

            log.info("Using error handler {}", errorHandlerClass);
            return defaultErrorHandler;

        } catch (NoSuchMethodException | InvocationTargetException | ClassNotFoundException  | InstantiationException | IllegalAccessException e) {
            // Exceptions thrown inside the handler's constructor arrive here wrapped in
            // InvocationTargetException and are kept as the cause.
            throw new IllegalStateException("Error handler could not be instantiated with class: " + className, e);
        }
    }

    private int getIntDss(String dssName, int defaultValue) {
        // Passes the fallback to the settings provider along with the setting name.
        return settingsProvider.getDynamicSystemSetting(dssName, defaultValue);
    }

    private synchronized int getIntegerFromPage(String key, int defaultValue) {
        return getIntegerFromPage(resilienceConfig, key, defaultValue);
    }

    /**
     * A blank value returns the default. Text that is not an int, such as "10s", " 5" or
     * "2147483648" (above Integer.MAX_VALUE), fails parseInt, logs a warning and also returns the
     * default.
     */
    private synchronized int getIntegerFromPage(ClipboardPage page, String key, int defaultValue) {
        String value = page.getStringIfPresent(key);

        if (StringUtils.isBlank(value)) {
            return defaultValue;
        }

        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            log.warn("Can't parse integer from value [" + value + "]", e);
            return defaultValue;
        }
    }

    private int getDefaultMaxFailedRecords() {
        return isStream() ? DEFAULT_MAX_FAILED_RECORDS_STREAM : DEFAULT_MAX_FAILED_RECORDS;
    }

    @Override
    public String toString() {
        // Calls the getters, so it reads the page and may log warnings about unknown or unparsable
        // values. An invalid node failure policy leaves this null, and omitNullValues then drops
        // the field.
        String nodeFailOption;
        try {
            nodeFailOption = this.getNodeFailOption().name();
        } catch (InvalidNodeFailurePolicyException e){
            nodeFailOption = null;
        }
        return MoreObjects.toStringHelper(this)
                .add("flushThreshold", this.getFlushThreshold())
                .add("flushTimeThreshold", this.getFlushTimeThreshold())
                .add("maxFailedRecords", this.getMaxFailedRecords())
                .add("nodeFailOption", nodeFailOption)
                .add("staleThreadTimeout", this.getStaleThreadTimeout())
                .add("isResumable", isResumable)
                .add("isStream", isStream)
                .omitNullValues()
                .toString();
    }

    /**
     * RESUME_FAILED and RESTART_FAILED map to the same policy class. asPolicy asks the Guice
     * injector for an instance on each call, and the binding's scope decides whether that instance
     * is new or shared.
     */
    public enum NodeFailOption {
        SKIP_FAILED(IgnoreTheFailedNodePolicy.class),
        RESUME_FAILED(RestartPartitionsPolicy.class),
        RESTART_FAILED(RestartPartitionsPolicy.class);

        private final Class<? extends NodeFailurePolicy> failPolicyClass;

        NodeFailOption(Class<? extends NodeFailurePolicy> failPolicyClass) {
            this.failPolicyClass = failPolicyClass;
        }

        public NodeFailurePolicy asPolicy(Injector injector) {
            return injector.getInstance(failPolicyClass);
        }
    }

    /**
     * Flags start false, and both global retry counts start at DEFAULT_BATCH_SOURCE_MAX_RETRIES.
     * The with* methods write to the page immediately, while the is* and global* methods only set
     * fields that build() copies.
     */
    public static class ResilienceConfigBuilder {

        private final ClipboardPage resilienceConfig;
        private boolean isResumable;
        private boolean isStream;
        private int globalBatchSourceMaxRetryCount;
        private int globalShapeMaxRetryCount;

        public ResilienceConfigBuilder(PublicAPI tools) {
            // Creates a page of FAIL_POLICY_CLASS with an empty second argument, then delegates to
            // the page constructor.
            this(tools.createPage(FAIL_POLICY_CLASS, ""));
        }

        public ResilienceConfigBuilder(ClipboardPage resiliencePage) {
            this.resilienceConfig = resiliencePage;
            this.isResumable = false;
            this.isStream = false;
            this.globalBatchSourceMaxRetryCount = DEFAULT_BATCH_SOURCE_MAX_RETRIES;
            this.globalShapeMaxRetryCount = DEFAULT_BATCH_SOURCE_MAX_RETRIES;
        }

        public ResilienceConfigBuilder isResumable(boolean isResumable){
            this.isResumable = isResumable;
            return this;
        }

        public ResilienceConfigBuilder isStream(boolean isStream){
            this.isStream = isStream;
            return this;
        }

        public ResilienceConfigBuilder globalBatchSourceMaxRetryCount(int globalBatchSourceMaxRetryCount){
            this.globalBatchSourceMaxRetryCount = globalBatchSourceMaxRetryCount;
            return this;
        }

        public ResilienceConfigBuilder withBatchSourceMaxRetryCount(int batchSourceMaxRetryCount) {
            resilienceConfig
                    .getProperty(BATCH_SOURCE_MAX_RETRY_COUNT)
                    .setValue(batchSourceMaxRetryCount);
            return this;
        }

        public ResilienceConfigBuilder globalShapeMaxRetryCount(int globalShapeMaxRetryCount){
            this.globalShapeMaxRetryCount = globalShapeMaxRetryCount;
            return this;
        }

        public ResilienceConfigBuilder withShapeMaxRetryCount(int shapeMaxRetryCount) {
            resilienceConfig
                    .getProperty(SHAPE_MAX_RETRY_COUNT)
                    .setValue(shapeMaxRetryCount);
            return this;
        }

        public ResilienceConfigBuilder withFlushThreshold(int flushThreshold) {
            resilienceConfig
                    .getProperty(FLUSH_THRESHOLD)
                    .setValue(flushThreshold);
            return this;
        }

        public ResilienceConfigBuilder withTimeFlushThreshold(int seconds) {
            resilienceConfig
                    .getProperty(TIME_FLUSH_THRESHOLD)
                    .setValue(seconds);
            return this;
        }

        /**
         * Writes into the nested FAIL_POLICY_PAGE, which is where getMaxFailedRecords reads the
         * limit.
         */
        public ResilienceConfigBuilder withMaxFailedRecords(int maxFailedRecords) {
            resilienceConfig
                    .getPage(FAIL_POLICY_PAGE)
                    .getProperty(MAX_FAILED_RECORDS)
                    .setValue(maxFailedRecords);
            return this;
        }

        public ResilienceConfigBuilder withNodeFailurePolicy(NodeFailOption policy) {
            // Stores the enum constant's name, which getNodeFailOption parses back with valueOf.
            resilienceConfig
                    .getProperty(NODE_FAILURE_POLICY)
                    .setValue(policy.toString());
            return this;
        }

        public ResilienceConfigBuilder withStaleThreadTimeout(int seconds) {
            resilienceConfig
                    .getProperty(STALE_THREAD_TIMEOUT_KEY)
                    .setValue(seconds);
            return this;
        }

        public ResilienceConfigBuilder withNodeHealthTimeout(int seconds) {
            resilienceConfig
                    .getProperty(NODE_HEALTH_TIMEOUT_KEY)
                    .setValue(seconds);
            return this;
        }

        public ResilienceConfigBuilder forceNonResumable() {
            resilienceConfig
                    .getProperty(FORCE_NON_RESUMABLE)
                    .setValue(true);
            return this;
        }

        public ResilienceConfigBuilder withMetricsUpdateThreshold(int metricsUpdateThreshold) {
            resilienceConfig
                    .getProperty(METRICS_UPDATE_THRESHOLD)
                    .setValue(metricsUpdateThreshold);
            return this;
        }

        public ResilienceConfigBuilder withMetricsUpdateTimeThreshold(int seconds) {
            resilienceConfig
                    .getProperty(TIME_METRICS_UPDATE_THRESHOLD)
                    .setValue(seconds);
            return this;
        }

        public ResilienceConfigBuilder withErrorHandler(Class<? extends ErrorHandler> errorHandler) {
            // Stores the fully qualified class name, which getErrorHandler later passes to
            // Class.forName.
            resilienceConfig.putString(ERROR_HANDLER_KEY, errorHandler.getName());
            return this;
        }

        public ResilienceConfig build(){
            // The page is handed over without copying, so the builder and the built config share
            // it.
            return new ResilienceConfig(this);
        }
    }

    /**
     * Wrapper of a custom error handler that handles failures when obtaining actual handler result.
     * Protects against custom error handler failing. All internal failures are caught and info about failure is passed.
     */
    public static class CustomErrorHandlerWrapper implements ErrorHandler {

        private static final Logger log = LoggerFactory.getLogger(CustomErrorHandlerWrapper.class);
        private final ErrorHandler customErrorHandler;

        /**
         * Package-private; instances are created by getErrorHandler for handlers named on the
         * page.
         */
        CustomErrorHandlerWrapper(ErrorHandler customErrorHandler) {
            this.customErrorHandler = customErrorHandler;
        }

        @Override
        public ErrorHandlerResult handle(PublicAPI tools, List<ErrorRecord> errors, String runId) {
            // Any Exception from the custom handler is logged and converted into a result that
            // saves every input error and fails with that exception. Errors that are not
            // Exceptions are not caught.
            try {
                return customErrorHandler.handle(tools, errors, runId);
            } catch (Exception e) {
                log.error("Custom error handler [{}] failed to handle errors for run [{}]", customErrorHandler, runId, e);
                return ErrorHandlerResult.builder()
                        .addErrorsToSave(errors)
                        .failWithException(e)
                        .build();
            }
        }

        @Override
        public void flush(PublicAPI tools, String runId) {
            // Flush failures are logged and swallowed, so the caller sees the flush complete
            // normally.
            try {
                customErrorHandler.flush(tools, runId);
            } catch (Exception e) {
                log.error("Could not flush default error handler for run [{}]", runId, e);
            }
        }

        @VisibleForTesting
        ErrorHandler getCustomErrorHandler() {
            return customErrorHandler;
        }
    }
}
