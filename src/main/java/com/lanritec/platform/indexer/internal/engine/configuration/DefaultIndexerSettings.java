/*
 * Supplies the indexer's tuning values from two sources: fixed environment settings read through
 * the injected Configuration, and dynamic system settings read or written on each call through the
 * execution provider's SystemSettings, all under one owning ruleset name. Numeric dynamic values
 * pass through asInteger or asDouble, which fall back to a default on missing or unparsable text,
 * and the bulk size is also checked by validate. Two name sets are parsed from comma-separated
 * text and cached in volatile fields: the ignored unstructured properties for the life of the
 * instance, and the ignored rulesets until their stored text changes. Each setter writes a string
 * that the matching getter parses back.
 */
package com.lanritec.platform.indexer.internal.engine.configuration;

import static com.lanritec.platform.environment.configuration.EnvironmentSettings.describe;
import static com.lanritec.platform.environment.configuration.EnvironmentSettings.env;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.lanritec.belvarex.data.external.PRExecProviderForModules;
import com.lanritec.belvarex.exec.external.basic.SystemSettings;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.environment.configuration.Configuration;
import com.lanritec.platform.environment.configuration.EnvironmentSetting;
import com.lanritec.platform.indexer.engine.configuration.AttachmentsOverflowPolicy;
import com.lanritec.platform.indexer.engine.configuration.IndexerSettings;
import com.lanritec.platform.search.ConnectorOptionProvider;
import com.lanritec.platform.search.TimeoutDefinition;

import java.time.Duration;
import java.util.Objects;
import java.util.Set;

import javax.inject.Inject;

/**
 * Default implementation of engine configuration
 */
public class DefaultIndexerSettings implements IndexerSettings {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(DefaultIndexerSettings.class);
    /**
     * Every dynamic setting in this class, read or written, is looked up under this single owner
     * name together with one of the keys that follow.
     */
    private static final String DYNAMIC_SETTING_OWNING_SEARCH_RULESET = "Pega-SearchEngine";
    private static final String DYNAMIC_SETTING_MAX_BULK_SIZE = "indexer/engine/maxBulkSize";
    private static final String DYNAMIC_SETTING_MAX_BULK_DIVISION_STEPS = "indexer/engine/maxBulkDivisionSteps";
    private static final String DYNAMIC_SETTING_LONG_QUEUE_ITEM_ALERT_THRESHOLD_MULTIPLIER = "indexer/engine/longQueueItemAlertThresholdMultiplier";
    private static final String DYNAMIC_SETTING_MODEL_AUTOMATIC_UPDATES="indexer/model/automaticUpdatesEnabled";
    private static final String DYNAMIC_SETTING_MODEL_IGNORED_RULESETS="indexer/model/ignoredRulesets";
    private static final String ATTACHMENTS_ENABLED = "indexer/srs/attachmentsEnabled";
    private static final String ATTACHMENT_SIZE = "indexer/srs/attachmentSizeInMB";
    private static final String CASE_AND_ATTACHMENTS_SIZE = "indexer/srs/caseAndAttachmentsSizeInMB";
    private static final String ATTACHMENTS_OVERFLOW_POLICY = "indexer/srs/attachmentsOverflowPolicy";

    /**
     * Environment settings are read through configuration.get and are not stored in
     * SystemSettings; the second argument is the default used when nothing is configured.
     */
    private static final EnvironmentSetting<Integer> MAX_UNSTRUCTURED_PROPERTIES = env("indexer/srs/maxUnstructuredProperties",
            600,
            describe("Indexer (SRS): Maximum number of unstructured properties to index per class instance")
    );

    private static final EnvironmentSetting<Integer> MAX_UNSTRUCTURED_TRAVERSAL_DEPTH = env("indexer/srs/maxUnstructuredTraversalDepth",
            50,
            describe("Indexer (SRS): Maximum traversal depth for indexing nested unstructured properties")
    );



    /**
     * The default is split by OPTION_SPLITTER in getIgnoredUnstructuredProperties, so the spaces
     * or line breaks in a configured value do not matter.
     */
    private static final EnvironmentSetting<String> IGNORED_UNSTRUCTURED_PROPERTIES = env("indexer/srs/ignoredUnstructuredProperties",
            "pyJavaStream,pyTaskStatusXml,pyXmlForHtml,pyXMLSignature,pzStatus,pyVisioBinary,pyAttachStream,pyToolBarSettings," +
            "pyFileSource,pxCreateDateTime,pxUpdateDateTime,pyResolvedTimestamp",
            describe("Indexer (SRS): Comma-separated list of names of the properties to ignore while indexing unstructured properties")
    );


    /**
     * Pieces are trimmed and empty pieces are dropped, so "a, ,b,," yields only "a" and "b". Stray
     * spaces and trailing commas in a setting are therefore tolerated.
     */
    private static final Splitter OPTION_SPLITTER = Splitter.on(",")
            .omitEmptyStrings()
            .trimResults();

    private final Configuration configuration;
    private final PRExecProviderForModules execProvider;
    private final ConnectorOptionProvider connectorOptionProvider;
    /**
     * Null means the set has not been built yet. Volatile makes a set built by one thread visible
     * to the others.
     */
    private volatile Set<String> ignoredUnstructuredProperties = null;
    private volatile Set<String> ignoredRulesets = null;
    /**
     * Holds the raw text that ignoredRulesets was parsed from. Each call compares it with the
     * current setting to detect a change.
     */
    private volatile String ignoredRulesetsRaw=null;

    /**
     * DI enabled constructor
     * @param configuration environment configuration provider
     * @param execProvider execution provider
     * @param connectorOptionProvider connection option provider
     */
    @Inject
    public DefaultIndexerSettings(Configuration configuration, PRExecProviderForModules execProvider,
                                  ConnectorOptionProvider connectorOptionProvider) {
        this.configuration = configuration;
        this.execProvider = execProvider;
        this.connectorOptionProvider = connectorOptionProvider;
    }

    /**
     * Maximum number of operation in the single bulk
     * @return number of operations in the single bulk
     */
    @Override
    public int getMaxBulkSize() {
        String value = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_MAX_BULK_SIZE, true);
        // A stored "250" gives 250. A missing, empty or non-numeric value such as "abc" gives 100
        // through asInteger.
        int intValue = asInteger(DYNAMIC_SETTING_MAX_BULK_SIZE, value, 100);
        // A value of "0" or "-5" parses but fails the check, so validate logs a warning and
        // returns 100.
        return validate(DYNAMIC_SETTING_MAX_BULK_SIZE, intValue, 100, intValue > 0, "must be greater than 0");
    }

    /**
     * Defines maximum number of bulk splits
     * @return a zero-based number of bulk splits
     */
    @Override
    public int getMaxBulkDivisionSteps() {
        String value= getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_MAX_BULK_DIVISION_STEPS, true);
        // Unlike getMaxBulkSize, this value has no range check, so a stored "-1" is returned as
        // -1. Missing or unparsable text gives 2.
        return asInteger(DYNAMIC_SETTING_MAX_BULK_DIVISION_STEPS,value,2);
    }

    /**
     * Maximum number of unstructured properties for indexing.
     * @return a number of unstructured properties
     */
    @Override
    public int getMaxUnstructuredPropertyCount() {
        return configuration.get(MAX_UNSTRUCTURED_PROPERTIES);
    }

    /**
     * Defines the traversal depth in case of nested unstructured properties.
     * @return a maximum depth for traversal
     */
    @Override
    public int getMaxUnstructuredTraversalDepth() {
        return configuration.get(MAX_UNSTRUCTURED_TRAVERSAL_DEPTH);
    }

    /**
     * Set of ignored properties in case of unstructured properties indexing
     * @return a set of ignored properties for indexing.
     */
    @Override
    public Set<String> getIgnoredUnstructuredProperties() {
        if ( null != ignoredUnstructuredProperties) {
            return ignoredUnstructuredProperties;
        }

        // The set is built on the first call and kept for the life of the instance, so later
        // changes to the environment setting are not seen here. Two threads calling at once may
        // each build a set; both sets hold the same names, and the last write stays. ImmutableSet
        // drops duplicate names and keeps them in first-seen order.
        return ignoredUnstructuredProperties = ImmutableSet.copyOf(OPTION_SPLITTER.split(configuration.get(IGNORED_UNSTRUCTURED_PROPERTIES)));
    }

    @Override
    public boolean isModelAutomaticUpdateEnabled() {
        String value= getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_MODEL_AUTOMATIC_UPDATES, true);
        // Only "true" in any letter case enables updates. A missing value gives false.
        return "true".equalsIgnoreCase(value);
    }

    @Override
    public Set<String> getModelIgnoredRulesets() {
        // The setting is read on every call so that a change is noticed; only the parsing is
        // cached.
        String value= getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_MODEL_IGNORED_RULESETS, true);
        // The cached set is reused only while the stored text is unchanged. Objects.equals also
        // treats two nulls as equal.
        if( null != ignoredRulesets && Objects.equals(value, ignoredRulesetsRaw) ) {
            return ignoredRulesets;
        }

        // A missing value becomes empty text, which yields an empty set rather than null. For
        // example, "RuleA, RuleB" yields {RuleA, RuleB}.
        ignoredRulesets = ImmutableSet.copyOf(OPTION_SPLITTER.split(Strings.nullToEmpty(value)));
        ignoredRulesetsRaw=value;
        return ignoredRulesets;
    }

    /**
     * Returns value when the caller's condition holds. Otherwise it logs the option name, the
     * rejected value, the reason and the fallback, and returns the fallback.
     */
    private int validate(String optionName, int value, int fallback, boolean condition, String description) {
        if ( condition ) {
            return value;
        }

        oLog.warn("Invalid value of configuration option '" + optionName + "': %d, %s, falling back to %d", value, description, fallback);
        return fallback;
    }

    @Override
    public void setEnableAttachments(boolean value) {
        // The flag is stored as the text "true" or "false", which isAttachmentsEnabled parses
        // back.
        getSystemSettings().setDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, ATTACHMENTS_ENABLED, String.valueOf(value));
    }

    @Override
    public boolean isAttachmentsEnabled() {
        String value = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, ATTACHMENTS_ENABLED, true);
        // A missing setting means attachments are disabled.
        if (null == value) {
            return Boolean.parseBoolean("false");
        }

        // parseBoolean is true only for "true" in any case, so "yes" or "1" read as false.
        return Boolean.parseBoolean(value);
    }

    @Override
    public void setMaximalSizeOfAttachmentInMB(int sizeInMB) {
        getSystemSettings().setDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, ATTACHMENT_SIZE, String.valueOf(sizeInMB));
    }

    @Override
    public int getMaximalSizeOfAttachmentInMB() {
        String value = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, ATTACHMENT_SIZE, true);
        if ( null == value ) {
            return 4; //default 4 MB
        }

        // Non-numeric text such as "4MB" makes parseInt throw NumberFormatException to the caller;
        // unlike asInteger, this path has no fallback.
        int parsedValue = Integer.parseInt(value);
        // Zero or a negative number falls back to 4, so "0" gives 4 and "16" gives 16.
        return (parsedValue > 0 ? parsedValue : 4);
    }

    @Override
    public void setMaximalSizeOfCaseInstanceInMB(int maximalSizeOfCaseInstanceInMB) {
        getSystemSettings().setDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, CASE_AND_ATTACHMENTS_SIZE,
                String.valueOf(maximalSizeOfCaseInstanceInMB));
    }

    @Override
    public int getMaximalSizeOfCaseInstanceInMB() {
        String value = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, CASE_AND_ATTACHMENTS_SIZE, true);
        if ( null == value ) {
            return 8; //default 8 MB
        }

        int parsedValue = Integer.parseInt(value);
        // As with the attachment size, "0" or "-3" falls back to 8, and non-numeric text throws
        // NumberFormatException.
        return (parsedValue > 0 ? parsedValue : 8);
    }

    @Override
    public void setAttachmentsOverflowPolicy(AttachmentsOverflowPolicy policy) {
        // The policy is stored as its toString text, which getAttachmentsOverflowPolicy passes to
        // fromString. A null policy throws NullPointerException before anything is written.
        getSystemSettings().setDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, ATTACHMENTS_OVERFLOW_POLICY, policy.toString());
    }

    @Override
    public AttachmentsOverflowPolicy getAttachmentsOverflowPolicy() {
        String value = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, ATTACHMENTS_OVERFLOW_POLICY, true);
        if(null == value) {
            // A missing setting means the LIMIT policy.
            return AttachmentsOverflowPolicy.LIMIT;
        }

        return AttachmentsOverflowPolicy.fromString(value);
    }

    @Override
    public Duration getLongQueueItemAlertThreshold(TimeoutDefinition sourceTimeout) {
        String value = getSystemSettings().getDynamic(DYNAMIC_SETTING_OWNING_SEARCH_RULESET, DYNAMIC_SETTING_LONG_QUEUE_ITEM_ALERT_THRESHOLD_MULTIPLIER, true);
        // A stored "1.5" gives 1.5. A missing value or non-numeric text such as "fast" gives 0.9.
        double multiplier = asDouble(DYNAMIC_SETTING_LONG_QUEUE_ITEM_ALERT_THRESHOLD_MULTIPLIER, value, 0.9);
        // connectorOptionProvider combines the source timeout with the multiplier to produce the
        // alert threshold.
        return connectorOptionProvider.provideTimeout(sourceTimeout, multiplier);
    }

    private SystemSettings getSystemSettings() {
        // SystemSettings is fetched from the provider on every call rather than held. Each read or
        // write therefore uses whatever instance the provider returns at that moment.
        return execProvider.getSystemSettings();
    }

    private int asInteger(String optionName, String value, int defaultValue) {
        // Null or empty text returns the default without logging. Other unparsable text is logged
        // when warnings are enabled.
        if ( Strings.isNullOrEmpty(value)) {
            return defaultValue;
        }

        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException exception) {
            if ( oLog.isWarnEnabled() ) {
                oLog.warn("Invalid value of configuration option '" + optionName + "': integer expected, but '" + value + "' given. " +
                        "A default value '" + defaultValue + "' will be returned");

                return defaultValue;
            }
        }

        // This line is reached only when parsing failed and warnings are disabled. The result is
        // the same default as the logged path.
        return defaultValue;
    }

    private double asDouble(String optionName, String value, double defaultValue) {
        if ( Strings.isNullOrEmpty(value)) {
            return defaultValue;
        }

        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException exception) {
            if ( oLog.isWarnEnabled() ) {
                oLog.warn("Invalid value of configuration option '" + optionName + "': double expected, but '" + value + "' given. " +
                        "A default value '" + defaultValue + "' will be returned");

                return defaultValue;
            }
        }

        // This line is reached only when parsing failed and warnings are disabled. The result is
        // the same default as the logged path.
        return defaultValue;
    }
}
