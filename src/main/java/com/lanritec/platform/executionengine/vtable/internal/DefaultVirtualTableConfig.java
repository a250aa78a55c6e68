/*
 * Decides whether the virtual rules table (VTable) handles rules, using environment settings read
 * once at construction and, for some values, on each call. The constructor stores its
 * collaborators and runs init, which resolves the phased and pure flags, fills the set of enabled
 * aspects and removes any listed in the exclusions setting. Dispatch questions then flow through
 * useVTableForExecuting, and the per-type checks ask the aspect provider for a class's aspects and
 * test each one against that set. The JUnit methods switch the flags off and back on without
 * touching the aspect set, and the candidate caching limit comes from a lazily loaded nested
 * holder.
 */
package com.lanritec.platform.executionengine.vtable.internal;

import static com.lanritec.platform.environment.configuration.EnvironmentSettings.describe;
import static com.lanritec.platform.environment.configuration.EnvironmentSettings.env;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.MultiTenantSystemDetector;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.platform.environment.configuration.Configuration;
import com.lanritec.platform.environment.configuration.EnvironmentSetting;
import com.lanritec.platform.executionengine.runtime.Aspect;
import com.lanritec.platform.executionengine.vtable.RuleAspectProvider;
import com.lanritec.platform.executionengine.vtable.VirtualTableConfig;
import com.lanritec.platform.executionengine.vtable.rulespecific.Strategy;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

import javax.inject.Inject;

/**
 * Virtual rules table configuration backed by environment settings.
 */
public class DefaultVirtualTableConfig implements VirtualTableConfig {

    private static final String VERSION = ModuleVersion.register("$Id: DefaultVirtualTableConfig.java 189066 2016-04-25 11:35:07Z devuser $");

    private final static LogHelper oLog = new LogHelper(DefaultVirtualTableConfig.class);

    /**
     * Keys of environment settings; most are wrapped below in a typed EnvironmentSetting that
     * carries a default value and a description.
     */
    private static final String SETTING_ENABLE_EAGER_ASSEMBLY = "initialization/nofua/vtable/enableEagerAssembly";
    private static final String SETTING_INVALIDATION_FILTER = "initialization/nofua/vtable/invalidationfilter";
    private static final String SETTING_CHECKSUM_BATCH_SIZE = "initialization/nofua/vtable/checksumBatchSize";
    private static final String SETTING_SUPPORT_CONTROLS = "assembly/section/control/vtable";
    private static final String SETTING_EXCLUSIONS = "initialization/nofua/vtable/exclusions";
    private static final String SETTING_PURE_VTABLE = "initialization/nofua/vtable/enable/pure";
    private static final String SETTING_ENABLE_VTABLE = "initialization/nofua/vtable/enable";
    private static final String SETTING_ASSEMBLY_CACHE_MODE = "fua/assemblyCacheMode";
    private static final String SETTING_ISOLATE_ASSEMBLY = "initialization/nofua/vtable/isolateAssembly";
    private static final String SETTING_PEEK_CLASSES = "initialization/nofua/vtable/peekClass";
    private static final String SETTING_ASSEMBLYTIME_THRESHOLD = "alerts/fua/assemblytime/threshold";
    private static final String SETTING_ENABLE_INFERENCEENGINE_LOAD = "initialization/declarePages/enableInferenceEngineLoad";
    private static final String SETTING_EXECUTABLE_CONTAINER_COUNT_FLOOR = "initialization/vtable/executableContainer/floor";
    private static final String SETTING_EXECUTABLE_CONTAINER_COUNT_CEILING = "initialization/vtable/executableContainer/ceiling";
    private static final String SETTING_EXECUTABLE_CONTAINER_DECAY_MAX = "initialization/vtable/executableContainer/maximumDecay";
    private static final String SETTING_EXECUTABLE_CONTAINER_DECAY_AMOUNT = "initialization/vtable/executableContainer/decayAmount";
    private static final String SETTING_ENABLE_PURGE = "initialization/vtable/purge/enable";
    private static final String SETTING_ENABLE_DECAY = "initialization/vtable/decayCounter/enable";
    private static final String SETTING_ENABLE_METRICS = "initialization/vtable/gatherMetrics";
    /**
     * This key is read through the engine's dynamic system settings in the nested holder class,
     * not through Configuration.
     */
    private static final String SETTING_VTABLE_CANDIDATE_CACHING_LIMIT = "initialization/vtable/candidatecachinglimit";

    @SuppressWarnings("HardCodedStringLiteral")
    static final String PR_SYS_RULE_IMPL_TABLE = ".pr_sys_rule_impl";

    @SuppressWarnings("HardCodedStringLiteral")
    static final EnvironmentSetting<Boolean> CONFIG_SETTING_EAGER_ASSEMBLY = env(SETTING_ENABLE_EAGER_ASSEMBLY, false,
            describe("Eager assembly setting"));

    @SuppressWarnings("HardCodedStringLiteral")
    static final EnvironmentSetting<Boolean> CONFIG_SETTING_INVALIDATION_FILTER = env(SETTING_INVALIDATION_FILTER, true,
            describe("Invalidation filter setting"));

    @SuppressWarnings("HardCodedStringLiteral")
    static final EnvironmentSetting<Integer> CONFIG_SETTING_CHECKSUM_BATCH_SIZE = env(SETTING_CHECKSUM_BATCH_SIZE, 1000,
            describe("Checksum batch size"));

    @SuppressWarnings("HardCodedStringLiteral")
    static final EnvironmentSetting<Boolean> CONFIG_SETTING_SUPPORT_CONTROLS = env(SETTING_SUPPORT_CONTROLS, true,
            describe("Support controls"));

    /**
     * The default is the text of Aspect.Stream, so unless the setting is changed, phased mode
     * removes that aspect when the text matches the constant's name ignoring case.
     */
    @SuppressWarnings("HardCodedStringLiteral")
    static final EnvironmentSetting<String> CONFIG_SETTING_EXCLUSIONS = env(SETTING_EXCLUSIONS, Aspect.Stream.toString(),
            describe("VTABLE Exclusions"));

    @SuppressWarnings("HardCodedStringLiteral")
    static final EnvironmentSetting<String> CONFIG_SETTING_ASSEMBLY_CACHE_MODE = env(SETTING_ASSEMBLY_CACHE_MODE, "AC",
            describe("Assembly cache mode"));

    /**
     * By default phased VTable is on and pure is off; when both are set, initEnabled lets pure
     * win.
     */
    @SuppressWarnings("HardCodedStringLiteral")
    static final EnvironmentSetting<Boolean> CONFIG_SETTING_ENABLE_VTABLE = env(SETTING_ENABLE_VTABLE, true,
            describe("Enabled vtable"));

    @SuppressWarnings("HardCodedStringLiteral")
    static final EnvironmentSetting<Boolean> CONFIG_SETTING_PURE_VTABLE = env(SETTING_PURE_VTABLE, false,
            describe("Use pure vtable"));

    @SuppressWarnings("HardCodedStringLiteral")
    static final EnvironmentSetting<Boolean> CONFIG_SETTING_ISOLATE_ASSEMBLY = env(SETTING_ISOLATE_ASSEMBLY, true,
            describe("Isolate vtable assemblies"));

    @SuppressWarnings("HardCodedStringLiteral")
    static final EnvironmentSetting<Boolean> CONFIG_SETTING_PEEK_CLASSES = env(SETTING_PEEK_CLASSES, true,
            describe("Should vtable peek classes using the classloader"));

    @SuppressWarnings("HardCodedStringLiteral")
    static final EnvironmentSetting<Boolean> CONFIG_SETTING_ENABLE_INFERENCEENGINE_LOAD = env(SETTING_ENABLE_INFERENCEENGINE_LOAD, true,
            describe("Is Inference Engine Load enabled"));

    /**
     * Floor and ceiling for executable container counts, read on each call through
     * getExecutableCountFloor and getExecutableCountMax; the defaults are 25000 and 40000.
     */
    static final EnvironmentSetting<Integer> CONFIG_EXECUTABLE_CONTAINER_COUNT_FLOOR = env(SETTING_EXECUTABLE_CONTAINER_COUNT_FLOOR, 25000,
            describe("Minimum number of Executable Containers to maintain for purge"));

    static final EnvironmentSetting<Integer> CONFIG_EXECUTABLE_CONTAINER_COUNT_CEILING = env(SETTING_EXECUTABLE_CONTAINER_COUNT_CEILING, 40000,
            describe("Number of Executable Containers that will trigger a purge"));

    static final EnvironmentSetting<Integer> CONFIG_EXECUTABLE_CONTAINER_DECAY_MAX = env(SETTING_EXECUTABLE_CONTAINER_DECAY_MAX, 6000,
            describe("Maximum value for each decay counter"));

    static final EnvironmentSetting<Integer> CONFIG_EXECUTABLE_CONTAINER_DECAY_AMOUNT = env(SETTING_EXECUTABLE_CONTAINER_DECAY_AMOUNT, 5,
            describe("Amount that the decay counter should decrement on each iteration"));

    static final EnvironmentSetting<Boolean> CONFIG_SETTING_ENABLE_METRICS = env(SETTING_ENABLE_METRICS, false,
            describe("Should VTable metrics be gathered?"));

    /**
     * Turning purge on also turns decay on, because enableDecay returns true when either this
     * setting or the decay setting is set.
     */
    static final EnvironmentSetting<Boolean> CONFIG_SETTING_ENABLE_PURGE = env(SETTING_ENABLE_PURGE, false,
            describe("Should VTable purge executable containers to conserve memory?"));

    static final EnvironmentSetting<Boolean> CONFIG_SETTING_ENABLE_DECAY = env(SETTING_ENABLE_DECAY, false,
            describe("Should VTable track executable container decay?"));

    /**
     * After initEnabled this flag and mUsePhasedVTable are never both true, because pure wins;
     * disableForJUnit clears both.
     */
    private boolean mUsePureVTable;

    private boolean mUsePhasedVTable;

    /**
     * Aspects that phased VTable dispatches. It is filled only by init, so it stays empty when
     * neither flag was on at construction, and the JUnit methods never refill or trim it.
     */
    private Set<Aspect> mVTableAspectsEnabled = new HashSet<>();

    private boolean mEagerAssembly;

    /**
     * Only ever set to false, in init, so isNoFUA returns false.
     */
    private boolean mNoFUA;

    private boolean mUseInvalidationFilter;

    private int mChecksumBatchSize;

    private boolean mSupportControls;

    /**
     * Null until isPeekClasses first reads the setting; after that the cached value is returned
     * and later changes to the setting are not seen.
     */
    private Boolean peekClasses;

    private Integer assemblyThreshold;

    private final RuleAspectProvider aspectProvider;

    private final ClassMap classDefinitionProvider;

    private final MultiTenantSystemDetector databaseInfoProvider;

    /**
     * Kept for the getters that read settings on each call and for enableForJUnit.
     */
    private final Configuration configuration;

    /**
     * Built once in init by setCustomQueryLoaderSet and handed out as is by
     * getCustomQueryLoaderSet.
     */
    private Set<String> customLoaderSet;

    @Inject
    public DefaultVirtualTableConfig(final Configuration config, final RuleAspectProvider aspectProvider,
            final ClassMap classDefinitionProvider, final MultiTenantSystemDetector databaseInfoProvider) {
        // The collaborators are assigned before init runs, although init itself reads only the
        // config passed in.
        this.aspectProvider = aspectProvider;
        this.classDefinitionProvider = classDefinitionProvider;
        this.databaseInfoProvider = databaseInfoProvider;
        this.configuration = config;
        init(config);
    }

    /**
     * Gets the settings that control vtable behaviour.
     */
    private void init(final Configuration config) {
        mNoFUA = false;

        // Must run first, because useAnyVTable and the phased check below depend on the flags it
        // sets.
        initEnabled(config);

        setCustomQueryLoaderSet();

        // These four values are read once here, so later changes to the settings are not seen,
        // unlike the getters near the end that read configuration on each call.
        mEagerAssembly = config.get(CONFIG_SETTING_EAGER_ASSEMBLY);
        mUseInvalidationFilter = config.get(CONFIG_SETTING_INVALIDATION_FILTER);

        mChecksumBatchSize = config.get(CONFIG_SETTING_CHECKSUM_BATCH_SIZE);

        mSupportControls = config.get(CONFIG_SETTING_SUPPORT_CONTROLS);

        if (useAnyVTable()) {
            // All aspects start out enabled; the exclusions setting lists the aspects to disable. This keeps
            // the number of settings needed to use VTable small and keeps exclusions usable for trouble
            // shooting production issues.
            for (Aspect a : Aspect.values()) {
                mVTableAspectsEnabled.add(a);
            }

            // Exclusions apply only in phased mode; in pure mode every aspect stays enabled.
            if (mUsePhasedVTable) {
                String aspectsExcluded = config.get(CONFIG_SETTING_EXCLUSIONS);
                // Any of comma, semicolon, period, slash or space separates names, and runs of
                // them yield no empty tokens; for example "stream; Action" gives the tokens stream
                // and Action.
                StringTokenizer tok = new StringTokenizer(aspectsExcluded, ",;./ ");

                StringBuilder aspectsDisabled = StringBuilderFactory.acquire(100);

                int numAspectsDisabled = 0;
                while (tok.hasMoreTokens()) {
                    String aspect = tok.nextToken();

                    // The user input is matched to an Aspect constant ignoring case, so "STREAM"
                    // and "stream" both give Stream.
                    Aspect aspectName = null;
                    for (Aspect candidate : Aspect.values()) {
                        if (candidate.name().equalsIgnoreCase(aspect)) {
                            aspectName = candidate;
                            break;
                        }
                    }
                    // An unmatched token is logged and skipped without being counted, so a
                    // misspelt name never disables an aspect.
                    if (null == aspectName) {
                        oLog.warnForced("Unknown aspect '" + aspect + "' in VTable exclusions is ignored"); //NON-NLS
                        continue;
                    }
                    mVTableAspectsEnabled.remove(aspectName);

                    if (aspectsDisabled.length() > 0) {
                        aspectsDisabled.append(", "); //NON-NLS
                    }
                    aspectsDisabled.append(aspectName.toString());

                    // The count feeds the number and the plural suffix in the second log line.
                    numAspectsDisabled++;
                }

                oLog.infoForced("Using Hybrid Virtual Rules Table implementation"); //NON-NLS

                StringBuilder aspectsEnabled = StringBuilderFactory.acquire(100);
                // The enabled list follows HashSet iteration order, not the order in which the
                // constants are declared.
                for (Aspect a : mVTableAspectsEnabled) {
                    if (aspectsEnabled.length() > 0) {
                        aspectsEnabled.append(", "); //NON-NLS
                    }
                    aspectsEnabled.append(a.toString());
                }
                // For example, with five constants and only Stream excluded, c is 4 and the suffix
                // is "s", while numAspectsDisabled is 1 and its suffix is empty.
                int c = mVTableAspectsEnabled.size();
                oLog.infoForced(String.format("VTable dispatches rules for %d Aspect%s: '%s'.", //NON-NLS
                        c,
                        ((c == 1) ? "" : "s"),
                        StringBuilderFactory.exchangeForString(aspectsEnabled)));
                // The second line names the assembly cache mode setting and lists the aspects that
                // were left out of VTable.
                oLog.infoForced(String.format("ABA[%s] dispatches rules for %d Aspect%s: '%s'.", //NON-NLS
                        config.get(CONFIG_SETTING_ASSEMBLY_CACHE_MODE),
                        numAspectsDisabled,
                        (numAspectsDisabled == 1) ? "" : "s", //NON-NLS
                        StringBuilderFactory.exchangeForString(aspectsDisabled)));
            } else {
                // we need to warn since we're going to use a pure implementation of vtable and this is experimental for now
                oLog.warnForced("Using Pure Virtual Rules Table implementation *** [Experimental - Not for Production Use] ***"); //NON-NLS
            }
        }
    }

    /**
     * Set the first level of enabled settings
     */
    private void initEnabled(final Configuration config) {
        // Also called from enableForJUnit, so the pure-over-phased rule is applied again whenever
        // the flags are restored.
        mUsePhasedVTable = config.get(CONFIG_SETTING_ENABLE_VTABLE);
        mUsePureVTable = config.get(CONFIG_SETTING_PURE_VTABLE);
        if (mUsePhasedVTable && mUsePureVTable) {
            // Both pure and phased vtable flags can be on at once; favor the pure setting so that pure vtable
            // keeps working as expected
            mUsePhasedVTable = false;
        }
    }

    /**
     * @param aAspect aspect to test if it works on the vtable
     * @return true if the aspect works on the vtable
     */
    @Override
    public boolean useVTableForExecuting(String aAspect) {
        // The condition reduces to phased and not pure, and only then is the aspect checked
        // against the enabled set. Otherwise the result is the pure flag: every aspect is accepted
        // when pure VTable is on, and none when both flags are off.
        if (!(usePureVTable() || !usePhasedVTable())) {
            try {
                // Some callers supply "(undefined)" as the aspect; such rules are skipped.
                if ("(undefined)".equals(aAspect)) { //NON-NLS
                    if (oLog.isDebugEnabled()) {
                        oLog.debug("Aspect '(undefined)' was detected! vtable is skipping this rule"); //NON-NLS
                    }
                    return false;
                }
                // A null aspect is treated as Action.
                if (null == aAspect) {
                    aAspect = "Action"; //NON-NLS
                }
                // Aspect.valueOf needs the exact constant name, unlike the case-insensitive match
                // in init, so "action" throws IllegalArgumentException, falls into the catch below
                // and gives false.
                return mVTableAspectsEnabled.contains(Aspect.valueOf(aAspect));
            } catch (IllegalArgumentException e) {
                if (oLog.isDebugEnabled()) {
                    oLog.debug("Bad aspect detected: '" + aAspect + "', " + "vtable is skipping this rule."); //NON-NLS1 //NON-NLS2
                }
                return false;
            }
        } else {
            return usePureVTable();
        }
    }

    /**
     * @param aAspect aspects to test if they work on the vtable
     * @return true if any of the aspects work on the vtable
     */
    @Override
    public boolean useVTableForExecuting(final String... aAspect) {
        // Same phased-only guard as the single-aspect overload: with pure on every call returns
        // true, and with both flags off it returns false.
        if (!(usePureVTable() || !usePhasedVTable())) {
            // A null array, as when a caller passes (String[]) null, is treated like a single
            // Action aspect.
            if (null == aAspect) {
                // log cause if dispatch is busted
                oLog.error("Aspect 'null' was detected! vtable is assuming this is an Action"); //NON-NLS
                return useVTableForExecuting("Action");
            } else {
                // Returns true on the first aspect that is dispatched, and an empty array gives
                // false. Each element goes through the single-aspect rules, so a null element also
                // counts as Action.
                for (String a : aAspect) {
                    if (useVTableForExecuting(a)) {
                        return true;
                    }
                }

                return false;
            }
        } else {
            return usePureVTable();
        }
    }

    @Override
    public boolean isMultiTenantEnabled() {
        // Delegates to the multi-tenant detector on each call; no value is cached here.
        return this.databaseInfoProvider.isMTSystem();
    }

    /**
     * @return true if either vtable or pure-vtable is enabled.
     */
    @Override
    public boolean useAnyVTable() {
        return usePhasedVTable() || usePureVTable();
    }

    @Override
    public boolean usePhasedVTable() {
        return mUsePhasedVTable;
    }

    @Override
    public boolean usePureVTable() {
        return mUsePureVTable;
    }

    @Override
    public boolean doesVTableStoreType(final PRThread aThread, final ClassDefinition aType)
            throws FirstUseAssemblerException {
        boolean isStored = false;
        // The type is stored as soon as the VTable stores at least one of its aspects
        if (isSpecialTypeThatVtableIgnores(aType.getName())) {
            isStored = false;
        } else {
            // Otherwise the type is stored if any one of its aspects passes either test; an empty
            // aspect list gives false.
            List<String> aspects = this.aspectProvider.getAspectsForClass(aThread, aType);

            for (int i = 0; i < aspects.size(); i++) {
                String aspect = aspects.get(i);
                // Example: for Rule-HTML-Property with aspects [Stream] and Stream excluded,
                // doesVTableStoreAspect is false but the control check is true when control
                // support is on, so the type counts as stored.
                if (doesVTableStoreAspect(aspect) || isControlRuleAndStreamAspect(aspect, aType.getName())) {
                    if (oLog.isDebugEnabled()) {
                        oLog.debug("VTable stores type '%s' because it stores at least aspect '%s' " +
                                        "from all aspects '%s'",
                                        aType, aspect, aspects);
                    }
                    isStored = true;
                    break;
                }
            }
        }
        return isStored;
    }

    /**
     * @param aAspect aspect of the rule
     * @param aClassName rule class name
     * @return true for the Stream aspect of a class that needs assembly parameters
     */
    protected boolean isControlRuleAndStreamAspect(String aAspect, String aClassName) {
        // The aspect match ignores case, so "stream" and "STREAM" both qualify.
        if (aAspect.equalsIgnoreCase("Stream")) {
            return doesClassNeedAssemblyParameters(aClassName);
        }
        return false;
    }

    /**
     * Populates customLoaderSet with the object class names of all strategies whose DAO is customized.
     */
    private void setCustomQueryLoaderSet() {
        // Each Strategy constant whose DAO is customized contributes its object class name.
        // Duplicates collapse in the set, and if no strategy is customized the set is empty.
        this.customLoaderSet = Arrays.stream(Strategy.values())
                .filter(Strategy::isDaoCustomized)
                .map(Strategy::getObjClassName).collect(Collectors.toSet());
    }


    @Override
    public boolean suppressInvalidationOfOtherCachesForType(final PRThread aThread, final ClassDefinition aType)
            throws FirstUseAssemblerException {
        // Returns true only when every step passes: a non-null type, the invalidation filter on,
        // some VTable flag on, a type that is not special, at least one aspect, and every aspect
        // dispatched by useVTableForExecuting.
        boolean isStored = false;
        if (null != aType) {
            if (mUseInvalidationFilter) {
                if (useAnyVTable()) {
                    final String typeName = aType.getName();
                    if (isSpecialTypeThatVtableIgnores(typeName)) {
                        isStored = false;
                    } else {
                        List<String> aspects = this.aspectProvider.getAspectsForClass(aThread, aType);
                        // An empty aspect list gives false, and the loop stops at the first aspect
                        // that is not dispatched.
                        isStored = aspects.size() > 0;
                        for (int i = 0; (isStored && i < aspects.size()); i++) {
                            String aspect = aspects.get(i);
                            // Unlike doesVTableStoreType, this needs all aspects to pass, not just
                            // one. In phased mode the (undefined) aspect counts against the type
                            // here, because useVTableForExecuting rejects it. Example: aspects
                            // [Action, Stream] with Stream excluded give false.
                            isStored = isStored && useVTableForExecuting(aspect);
                        }
                    }
                }
            }
        }
        return isStored;
    }

    /*
     * The ones we are skipping, not registering and implementing in VTable
     */
    @Override
    public boolean isSpecialTypeThatVtableIgnores(final String aTypeName) {
        // Each check is a case-insensitive prefix match, so the type name must start with the
        // given text. For example "rule-parse-infer-x" matches, while "Rule-Parse" is too short
        // and does not.
        return "Rule-Declare-Constraints"
                .regionMatches(true, 0, aTypeName, 0, "Rule-Declare-Constraints".length()) ||

                "Rule-Circumstance-Template"
                        .regionMatches(true, 0, aTypeName, 0, "Rule-Circumstance-Template".length()) ||

                "Rule-Circumstance-Definition"
                        .regionMatches(true, 0, aTypeName, 0, "Rule-Circumstance-Definition".length()) ||

                "Rule-Parse-Infer"
                        .regionMatches(true, 0, aTypeName, 0, "Rule-Parse-Infer".length());
    }

    /**
     * Exclusions could be added to the aspects separated by comma i.e. defaultProps , Action etc
     *
     * @param aAspect Aspect. i.e Default, Assembly, Stream, Action etc.
     * @return If Exclusions is defined then aspects would be excluded from dispatching otherwise
     * it returns true. i.e. all aspects are included in dispatch
     */
    @Override
    public boolean doesVTableStoreAspect(String aAspect) {
        // (undefined) counts as stored even though useVTableForExecuting rejects it in phased
        // mode; any other aspect follows that method.
        return "(undefined)".equals(aAspect) || useVTableForExecuting(aAspect); //NON-NLS
    }

    /**
     * @return whether eager assembly is enabled
     */
    @Override
    public boolean isEagerAssemblyEnabled() {
        return this.mEagerAssembly;
    }

    @Override
    public boolean isNoFUA() {
        return this.mNoFUA;
    }

    @Override
    public Set<Aspect> getEnabledAspects() {
        // Returns the internal set itself, so changes made through it alter what
        // useVTableForExecuting accepts.
        return mVTableAspectsEnabled;
    }

    @Override
    public void disableForJUnit() {
        // Only the two flags are cleared, so useAnyVTable becomes false and both dispatch methods
        // return false; the aspect set and the values read in init are kept.
        mUsePureVTable = false;

        mUsePhasedVTable = false;

        oLog.infoForced("JUnit mode: VTable is DISABLED."); //NON-NLS
    }

    @Override
    public void enableForJUnit() {
        // Re-reads only the two flags from configuration; the aspect set built at construction is
        // reused as is.
        initEnabled(configuration);
        oLog.infoForced("JUnit mode: VTable state restored PHASED:%s PURE:%s", mUsePhasedVTable, mUsePureVTable); //NON-NLS
    }

    @Override
    public int getChecksumBatchSize() {
        return mChecksumBatchSize;
    }

    @Override
    public boolean doesClassNeedAssemblyParameters(String aClassName) {
        // The class name must equal Rule-HTML-Property ignoring case, with no prefix match, and
        // control support must be on.
        return ("Rule-HTML-Property".equalsIgnoreCase(aClassName) && isVTableEnabledForControls());
    }

    @Override
    public boolean isVTableEnabledForControls() {
        return mSupportControls;
    }

    /**
     * @return whether vtable assemblies are isolated
     */
    @Override
    public boolean isIsolateAssembly() {
        // Read from configuration on each call, as are the other getters below that use
        // this.configuration.
        return this.configuration.get(CONFIG_SETTING_ISOLATE_ASSEMBLY);
    }

    @Override
    public boolean isPeekClasses() {
        // The first call caches the value in peekClasses; later calls skip the configuration.
        if (null == this.peekClasses) {
            this.peekClasses = this.configuration.get(CONFIG_SETTING_PEEK_CLASSES);
        }
        return this.peekClasses;
    }

    @Override
    public boolean isInferenceEngineLoadEnabled() {
        return this.configuration.get(CONFIG_SETTING_ENABLE_INFERENCEENGINE_LOAD);
    }

    /**
     * @return whether VTable metrics should be gathered
     */
    @Override
    public boolean logMetrics() {
        return this.configuration.get(CONFIG_SETTING_ENABLE_METRICS);
    }

    /**
     * @return the java.util.Set<String> customLoaderSet
     */
    @Override
    public Set<String> getCustomQueryLoaderSet() {
        return this.customLoaderSet;
    }

    /**
     * @return Configuration Setting
     */
    @Override
    public int getExecutableCountFloor() {
        return this.configuration.get(CONFIG_EXECUTABLE_CONTAINER_COUNT_FLOOR);
    }

    /**
     * @return Max decay value for executable containers
     */
    @Override
    public int getDecayMax() {
        return this.configuration.get(CONFIG_EXECUTABLE_CONTAINER_DECAY_MAX);
    }

    /**
     * @return Amount to decay the counter of each executable container by on each iteration
     */
    @Override
    public int getDecayAmount() {
        return this.configuration.get(CONFIG_EXECUTABLE_CONTAINER_DECAY_AMOUNT);
    }

    /**
     * @return Configuration Setting
     */
    @Override
    public int getExecutableCountMax() {
        return this.configuration.get(CONFIG_EXECUTABLE_CONTAINER_COUNT_CEILING);
    }

    @Override
    public boolean enableDecay() {
        return configuration.get(CONFIG_SETTING_ENABLE_DECAY) || configuration.get(CONFIG_SETTING_ENABLE_PURGE);
    }

    @Override
    public boolean enablePurge() {
        return configuration.get(CONFIG_SETTING_ENABLE_PURGE);
    }

    /**
     * Returns the candidate caching limit configured as a dynamic system setting.
     *
     * @return cachingSize, or null if it is not set or not a number
     */
    @Override
    public Integer getCachingCandidateCachingSize() {
        // Reading this field first loads the holder class, which runs getCachingLimit once, so
        // every later call returns the same value even if the setting changes.
        return VirtualTableCandidateCachingEnvVar.CONFIG_VTABLE_CANDIDATE_CACHING_LIMIT;
    }

    /**
     * Utility class which loads the system setting used
     * for configuring candidates caching size.
     */
    private static class VirtualTableCandidateCachingEnvVar {
        static final Integer CONFIG_VTABLE_CANDIDATE_CACHING_LIMIT = getCachingLimit();

        @SuppressWarnings("synthetic-access")
        private static Integer getCachingLimit() {
            // The value comes from the engine's dynamic system settings, not from Configuration.
            String int_val = PREngineProvider.getExec().getSystemSettings().getDynamic("Pega-Engine",
                    SETTING_VTABLE_CANDIDATE_CACHING_LIMIT);
            if (null != int_val) {
                try {
                    // Integer.valueOf does not trim, so "500" gives 500, while " 500" or "abc"
                    // throws NumberFormatException and yields null.
                    return Integer.valueOf(int_val);
                } catch (NumberFormatException ex) {
                    // an invalid value is treated as not set
                    return null;
                }
            } else {
                return null;
            }
        }
    }

}
