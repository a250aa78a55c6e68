package com.lanritec.belvarex.generation.internal.assembly;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ast.expr.MethodCallExpr;
import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.InstanceNameAPI;
import com.lanritec.belvarex.data.external.clipboard.BasicReference;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.data.external.dictionary.EngineClassInfo;
import com.lanritec.belvarex.data.external.dictionary.EngineDictionary;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageUtilsAPI;
import com.lanritec.belvarex.exec.external.util.PRClassLoader;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.generation.external.assembly.AssemblerBase;
import com.lanritec.belvarex.generation.external.assembly.CodeBuffer;
import com.lanritec.belvarex.generation.external.assembly.FUAManager;
import com.lanritec.belvarex.generation.external.assembly.PRCompiler;
import com.lanritec.belvarex.generation.external.assembly.PageDescriptorFactory;
import com.lanritec.belvarex.generation.external.assembly.RuleDependencyInformation;
import com.lanritec.belvarex.generation.external.cache.AssemblyCache;
import com.lanritec.belvarex.generation.external.vtable.DependencyTracker;
import com.lanritec.belvarex.generation.internal.cache.AssemblyCacheInternal;
import com.lanritec.belvarex.generation.internal.cache.PropertyChangeInvalidationAvoider;
import com.lanritec.belvarex.generation.internal.cache.RACacheInternal;
import com.lanritec.belvarex.generation.internal.filter.FilterConfiguration;
import com.lanritec.belvarex.generation.internal.filter.FilterManager;
import com.lanritec.belvarex.generation.internal.filter.FilterManagerFactory;
import com.lanritec.belvarex.generation.internal.library.LibraryRuntime;
import com.lanritec.belvarex.generation.internal.vtable.dao.VirtualTableAssemblerDataAccessImpl;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.PALCount;
import com.lanritec.belvarex.monitor.external.pal.PALDuration;
import com.lanritec.belvarex.monitor.external.pal.PALStatistic;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticFinder;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticValue;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.clipboard.PegaClipboardPage;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.factory.HashStringMapFactory;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.generator.ThunkAccess;
import com.lanritec.belvarex.priv.tracer.ActivityTraceInfo;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.RulesetContext;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.generator.Expression;
import com.lanritec.belvarex.pub.generator.ExpressionMap;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.generator.GenericAssembler;
import com.lanritec.belvarex.pub.generator.JavaGenerator;
import com.lanritec.belvarex.pub.generator.JavaGeneratorExtended;
import com.lanritec.belvarex.pub.generator.PageDescriptor;
import com.lanritec.belvarex.pub.generator.StringExpression;
import com.lanritec.belvarex.pub.runtime.GeneratedJava;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.InitialConfiguration;
import com.lanritec.belvarex.util.PRFileInternal;
import com.lanritec.platform.clipboard.query.QueryBuilder;
import com.lanritec.platform.codegeneration.ast.nodes.ASTUnit;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Manages a first use assembly: creates assemblers, collects generated code,
 * imports and rule dependencies, and validates Pages &amp; Classes definitions.
 */
@SuppressWarnings(
{ "unchecked", "restriction" })
public class FUAManagerImpl implements FUAManager {
    // Registers this module's version identifier with ModuleVersion when the class is loaded.
    private static final String VERSION = ModuleVersion.register("$Id: FUAManagerImpl.java 189483 2016-04-26 22:59:29Z devuser $");

    /**
     * General log.
     */
    private static final LogHelper oLog = new LogHelper(FUAManagerImpl.class);

    /**
     * Log for the summary of generated methods.
     */
    private static final LogHelper oLogGenMethods = new LogHelper("com.lanritec.belvarex.generation.internal.assembly.FUAManagerImpl-GenMethods");

    private static final LogHelper oAssemblyFallback = new LogHelper("AssemblyFallback");

    // At debug level, addRuleToDependencies uses this logger to report, with a stack trace,
    // runtime in-lined dependencies of inheriting rule classes that arrive without a page
    // descriptor.
    private static final LogHelper oLogExplicitInline = new LogHelper("ExplicitInlineTrace");

    /**
     * Prefix for property reference variables.
     */
    public static final String REF_VAR_PREFIX = "pRef_";

    /** Prefix for query variables. */
    public static final String QUERY_VAR_PREFIX = "query_";

    // Optional tracker set through setDependencyTracker. When present, getUsedRuleSet asks it
    // whether each dependency's instance key is the rule itself or external, and emits
    // oTrackedSelfDependency and oTrackedDependencies from the answers.
    private DependencyTracker mTracker;

    /** Buffer of property reference variables, if there are any. */
    Map<String, String> propRefBuffer = null;

    /** Buffer of query variables, if there are any. */
    Map<String, String> queryRefBuffer = null;

    // Reported by supportsPropertyReferenceConstants. Only the three-argument constructor changes
    // it, and getExpressionFUA passes false there.
    private boolean mSupportsPropertyReferenceConstants = true;

    // True only when the fua/enableObsoleteNotePropertyUsedAPI setting is false; the setting
    // defaults to true. When true, the two-argument notePropertyUsed logs and throws instead of
    // delegating.
    private static boolean throwExceptionForObsoletePropertyUsedAPI = !PREngineProvider.getExec().getSettings().getAsBoolean("fua/enableObsoleteNotePropertyUsedAPI", true);

    // Read once at class load from multitenant/restrictJavaForTenantRules, default false.
    // applyJavaRestrictions combines it with isRuleTenantSpecific.
    private static boolean restrictJava = PREngineProvider.getExec().getSettings().getAsBoolean("multitenant/restrictJavaForTenantRules", false);

    /** Setting to enable rule data filtering. */
    private static boolean applyFilterOnRuleData = StringUtils.interpretBoolean(System.getProperty("MTFilterRuleData"));

    /**
     * Attributes appended to each prompted page alias in the XML signature.
     **/
    private static final String sPageAliasSignature = " DESCRIPTION=\"\" TYPE=\"STRING\" REQUIRED=\"-1\" INOUT=\"\" SIZE=\"40\" SMARTPROMPT=\"N\" SMARTPROMPTRULE=\"RULEKEY\" SMARTPROMPTRULECLASS=\"\" SMARTPROMPTBASECLASS=\"\" SMARTPROMPTADDLPARAM=\"\" />";

    /** True if this assembly is for runtime use rather than editing. */
    public boolean mRuntime;

    /** Boolean to specify an IL Editing session in which the IL Adapter was used. */
    public boolean isILEditing;

    // Set by initAssembler from its declarative-edit argument. When true, Pages & Classes
    // validation skips the property path walk and the check for a class rule prerequisite.
    boolean mIsDeclarativeEditing;

    // Thread of the caller, set by initialize. addCode resolves aspects through it, and
    // noteInstanceUsed switches its auto-chaining flag around lookups.
    public IPRThread mThread;

    // Database of the caller's thread. The edit paths use it to get the ruleset context of the
    // rule page.
    public PegaDatabase mDatabase;

    // Starts as the thread's dictionary. It is replaced by the edit context's dictionary when a
    // ruleset context is obtained.
    Dictionary mDictionary;

    // Statistics source taken from the caller's thread and read through getPALStat.
    IPAL mPALImpl;

    /**
     * This records the rule context for editing.
     */
    public RulesetContext mEditContext;

    /**
     * Pages used by the current rule, mapped to their class at the time of use.
     */
    HashMap<String, String> mUsedPages;

    // Created lazily by getGeneratedMethodMap. summarizeGeneratedMethods reads it and returns at
    // once while it is null.
    protected Map<String, Assembler.RuntimeMethod> mGeneratedMethodMap;

    // Created lazily by getGeneratedIncludeMap.
    protected Map<String, Assembler.GeneratedMethod> mGeneratedIncludeMap;

    /**
     * This is the package name to be used for any test FUA's.
     */
    protected static String TEMPORARY_PACKAGE_PATH = "com.belvarex.generated.testgen";

    /**
     * Rules used in this assembly, keyed by rule class.
     **/
    private HashMap<String, Set<DepBean>> mUsedRules;

    /**
     * Name of a personal ruleset used by this assembly, if any.
     */
    String mPersonalRulesetUsed;

    /**
     * All rules used in this assembly, in order of use. Duplicates and order
     * are significant to the content hash.
     */
    public ArrayList mRuleList;

    /**
     * The rule type of the rule that this assembler is assembling.
     */
    private String mTopLevelRuleType;

    // One recorded dependency in mUsedRules. Equality covers family name, applies-to class,
    // ruleset name and version, instance key and id. For instances of an inheriting class it also
    // covers the class and primary flag of the resolution page, so the same rule resolved on pages
    // of different classes is kept twice in its class's set.
    private static class DepBean {
        public PageDescriptor getPageDesc() {
            return pageDesc;
        }

        public String getInsId() {
            return insId;
        }

        public int getChecksum() {
            return checksum;
        }

        /**
         * Checksum carried into the generated DependentRuleInfo; it takes no part in equals or
         * hashCode.
         */
        int checksum = 0;
        String familyName;
        String appliesToClass;
        String rulesetName;
        String rulesetVersion;
        String insKey;
        String insId;
        PageDescriptor pageDesc;
        /**
         * True when the class named by the instance key uses inheritance. It is set once in the
         * constructor and decides whether the page descriptor takes part in equality and hashing.
         */
        boolean depUsesInhertience;
        /**
         * Marks a dependency excluded from AA. Such a bean keeps no page descriptor, and
         * getUsedRuleSet writes it as EXCLUDED and reliable.
         */
        boolean excludeFromAA;

        /**
         * A nonzero value here makes hashCode return it without recomputing.
         */
        private volatile int lazyHashCode;

        public String getFamilyName() {
            return familyName;
        }

        public String getAppliesToClass() {
            return appliesToClass;
        }

        public String getRulesetName() {
            return rulesetName;
        }

        public String getRulesetVersion() {
            return rulesetVersion;
        }

        public String getInsKey() {
            return insKey;
        }

        /**
         * Shorthand for a dependency with no page descriptor, not excluded from AA, and checksum
         * 0.
         */
        DepBean(String famName, String appliesToClassName, String rulesetName, String rulesetVersion, String insKey, String insId) {
            this(famName, appliesToClassName, rulesetName, rulesetVersion, insKey, insId, null, false, 0);
        }

        DepBean(String famName, String appliesToClassName, String rulesetName, String rulesetVersion, String insKey, String insId, PageDescriptor pageDesc, boolean excludeDepFromAA, int checksum) {

            // Family name and applies-to class are required because hashCode calls hashCode on
            // both without a null check.
            if (famName == null) {
                throw new IllegalArgumentException("Family name cannot be null");
            }

            if (appliesToClassName == null) {
                throw new IllegalArgumentException("Applies to Class cannot be null");
            }
            // the page descriptor is not kept for dependencies excluded from AA
            this.pageDesc = excludeDepFromAA ? null : pageDesc;
            this.familyName = famName;
            this.appliesToClass = appliesToClassName;
            this.rulesetName = rulesetName;
            this.rulesetVersion = rulesetVersion;
            this.insKey = insKey;
            this.insId = insId;
            this.excludeFromAA = excludeDepFromAA;
            this.checksum = checksum;
            depUsesInhertience = false;

            // Looks up the class group encoded in the instance key to learn whether that class
            // uses inheritance. With a null or empty key, or an unknown class, the flag stays
            // false and page descriptors are ignored in comparisons.
            if ((insKey != null) && (insKey.length() > 0)) {
                String instanceClassName = ((InstanceNameAPI) PREngineProvider.getData().getInstanceName()).getClassGroupFromHandle(insKey);
                ClassDefinition instanceClassDef = PREngineProvider.getData().getClass(instanceClassName);

                if (instanceClassDef != null) {
                    depUsesInhertience = instanceClassDef.usesInheritance();
                }
            }

        }

        // the page descriptor is only compared when the dependency uses inheritance
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }

            if (o instanceof DepBean == false) {
                return false;
            }

            DepBean other = (DepBean) o;

            if (this.familyName == null) {
                if (other.familyName != null) {
                    return false;
                }
            } else if (!this.familyName.equals(other.familyName)) {
                return false;
            }

            if (this.appliesToClass == null) {
                if (other.appliesToClass != null) {
                    return false;
                }

            } else if (!this.appliesToClass.equals(other.appliesToClass)) {
                return false;
            }

            if (this.rulesetName == null) {
                if (other.rulesetName != null) {
                    return false;
                }

            } else if (!this.rulesetName.equals(other.rulesetName)) {
                return false;
            }

            if (this.rulesetVersion == null) {
                if (other.rulesetVersion != null) {
                    return false;
                }

            } else if (!this.rulesetVersion.equals(other.rulesetVersion)) {
                return false;
            }

            if (this.insKey == null) {
                if (other.insKey != null) {
                    return false;
                }

            } else if (!this.insKey.equals(other.insKey)) {
                return false;
            }

            if (this.insId == null) {
                if (other.insId != null) {
                    return false;
                }
            } else if (!this.insId.equals(other.insId)) {
                return false;
            }

            // Only inheriting-class dependencies compare page descriptors: both must be null, or
            // both present with class names equal ignoring case and the same primary-page flag.
            if (this.depUsesInhertience) {
                if (this.pageDesc == null) {
                    if (other.pageDesc != null) {
                        return false;
                    }
                } else {
                    if (other.pageDesc == null) {
                        return false;
                    }

                    boolean otherIsPrim = other.pageDesc.isPrimaryPageForAssembly();
                    String otherPageClass = other.pageDesc.getClassName();

                    if (this.pageDesc.getClassName() == null) {
                        if (otherPageClass != null) {
                            return false;
                        }
                    } else if (!this.pageDesc.getClassName().equalsIgnoreCase(otherPageClass)) {
                        return false;
                    }

                    if (this.pageDesc.isPrimaryPageForAssembly() != otherIsPrim) {
                        return false;
                    }
                }
            }

            return true;
        }

        @Override
        public int hashCode() {
            if (this.lazyHashCode != 0) {
                return this.lazyHashCode;
            }

            // Seeds with 49 and folds each field in as 33 times the previous result plus the field
            // hash, with a null optional field adding 0. For an inheriting dependency with a
            // descriptor, its class name and a primary marker of 13 (primary) or 727 (not primary)
            // are folded in last, matching the extra fields equals checks.
            int base = 7 * 7;
            int rslt = base;
            rslt = 33 * rslt + this.familyName.hashCode(); // cannot be null
            rslt = 33 * rslt + this.appliesToClass.hashCode(); // cannot be null
            rslt = 33 * rslt + (this.rulesetName == null ? 0 : this.rulesetName.hashCode());
            rslt = 33 * rslt + (this.rulesetVersion == null ? 0 : this.rulesetVersion.hashCode());
            rslt = 33 * rslt + (this.insKey == null ? 0 : this.insKey.hashCode());
            rslt = 33 * rslt + (this.insId == null ? 0 : this.insId.hashCode());

            if (this.depUsesInhertience && (this.pageDesc != null)) {
                String pageDescClassName = this.pageDesc.getClassName();
                rslt = 33 * rslt + (pageDescClassName == null ? 0 : pageDescClassName.hashCode());
                rslt = 33 * rslt + (this.pageDesc.isPrimaryPageForAssembly() ? 13 : 727);
            }

            return rslt;
        }

    }

    // Set from PropertyChangeInvalidationAvoider for the top-level rule type. When true,
    // addRuleToDependencies refuses Rule-Obj-Property dependencies and getUsedRuleSet skips them
    // when writing the arrays.
    private boolean mSkipPropertyDepsForThisRuleType = false;

    /** Used to track functions used in content hash/dependencies. */
    private LibraryRuntime mLibraryRuntime = LibraryRuntime.getInstance();

    /** Caches each assemblies function list. */
    private ArrayList<Set<String[]>> mFunctionsCalledList;

    /**
     * Cache keys of the rules currently being assembled, used to detect
     * recursive references.
     */
    ArrayList mCallStack;

    /**
     * This is the java code buffer.
     */
    private CodeBuffer mCodeBuffer;

    /**
     * The java name of the code that will be generated.
     */
    public String mJavaName;

    // Map keyed by package, values are a set of classes
    SortedMap mImports;

    /**
     * Name space used to produce unique names.
     */
    NameSpace mNameSpace;

    /**
     * Pages defined by Pages &amp; Classes, keyed by page name.
     */
    HashMap mKnownPages;

    /**
     * Stack of step and primary page frames.
     */
    LinkedList mFrames;

    /**
     * Translation table between instance keys and their RuleTraceInfo ids. Lazily initialized.
     */
    Map<String, String> mTraceInfoMap;

    // Maps each id handed out by registerTraceInfoID to its RuleTraceInfo. It is created on the
    // first registration and is null before that.
    Map<String, RuleTraceInfo> mTraceInfoData;

    /**
     * Stores the name that was used for the evaluate method call to the rule
     * represented by this FUA.
     */
    private String mEvaluateMethodName = null;

    // Map exposed through getInlinedBlocks and setInlinedBlocks; null until set.
    private HashMap mInlinedBlocks = null;

    // Set of message ids, created empty with each instance and exposed as a public final field.
    public final Set<String> mMessageIDs = new HashSet<String>();

    // Created by initialize for the primary page class. The createPageDescriptor overloads
    // delegate to it, and validatePagesAndClasses uses this manager as its factory when an
    // assembler is given.
    private PageDescriptorFactory mPageDescriptorFactory;

    // Exact, primary descriptor for the class passed to initialize, default @baseclass, marked
    // with absolute ultimate step page reliability; getPageForAssembly returns it.
    private PageDescriptor mPrimaryPageForAssembly;

    /**
     * @param ruleType The type of rule that this assembly is used with.
     * @param isRuntime Whether this assembly is for runtime use.
     */
    private FUAManagerImpl(String ruleType, boolean isRuntime) {
        // Every constructor ends here, so each manager decides at creation whether property
        // dependencies are ignored for its top-level rule type.
        this.mRuntime = isRuntime;
        this.mTopLevelRuleType = ruleType;
        this.mSkipPropertyDepsForThisRuleType = (PropertyChangeInvalidationAvoider.ignoreDependency(this.mTopLevelRuleType));
    }

    /**
     * @param isEditing true for IL editing
     * @param isRuntime true for doing execution
     * @param ruleType the class of the top level rule
     */
    private FUAManagerImpl(boolean isEditing, boolean isRuntime, String ruleType) {
        // createILAdapter passes the inverse of its runtime flag here, so non-runtime IL adapters
        // are IL editing sessions.
        this(ruleType, isRuntime);
        this.isILEditing = isEditing;
    }

    /**
     * @param ruleType The class of the top rule
     * @param isRuntime
     * @param supportsPropertyReferenceConstants
     */
    private FUAManagerImpl(String ruleType, boolean isRuntime, boolean supportsPropertyReferenceConstants) {
        this(ruleType, isRuntime);
        this.mSupportsPropertyReferenceConstants = supportsPropertyReferenceConstants;
    }

    /**
     * Initializes the FUA for normal use. The primary page is set to the user-specified
     * class if provided, otherwise the @baseclass page.
     *
     * @param aCaller The executable to derive context from.
     * @param aPrimaryPageClass The class of the top level page.
     */
    @Override
    public void initialize(IExecutable aCaller, String aPrimaryPageClass) {
        // Must run before any code, import, page or dependency method, since it creates all the
        // collections those methods write to.
        this.mThread = (IPRThread) aCaller.getThread();
        this.mDatabase = (PegaDatabase) this.mThread.getDatabase();
        this.mDictionary = this.mThread.getDictionary();

        // A null or empty primary class falls back to @baseclass, so initialize(caller, "") builds
        // the primary descriptor for @baseclass.
        String primaryPageClassName = ((aPrimaryPageClass == null) || (aPrimaryPageClass.length() == 0)) ? "@baseclass" : aPrimaryPageClass;

        this.mPageDescriptorFactory = new PageDescriptorFactoryImpl(primaryPageClassName);
        // Arguments mean no page name and no scope, exact class, not a parameter, and primary page
        // for the assembly.
        this.mPrimaryPageForAssembly = this.mPageDescriptorFactory.createPageDescriptor(null, null, primaryPageClassName, true, false, true);
        this.mPrimaryPageForAssembly.setPrimaryPageForAssembly(true, PageDescriptor.PrimaryAssemblyPageReliability.ABSOLUTE_ULTIMATE_STEP_PAGE);

        this.mPALImpl = (IPAL) this.mThread.getPAL();
        this.mEditContext = null;
        this.mUsedPages = new HashMap<String, String>();
        this.mUsedRules = new HashMap<String, Set<DepBean>>();
        this.mPersonalRulesetUsed = null;
        // Dependency lists, the function list and the recursion stack start empty on each call, so
        // reinitializing a manager discards earlier records.
        this.mRuleList = new ArrayList();
        this.mFunctionsCalledList = new ArrayList();
        this.mCallStack = new ArrayList();
        // A TreeMap keeps packages sorted, so getImports returns them in alphabetical package
        // order.
        this.mImports = new TreeMap();
        this.mFrames = new LinkedList();
        this.mKnownPages = new HashMap();
        this.mCodeBuffer = new CodeBufferImpl();
        this.mNameSpace = new NameSpace();

        // standard imports for all generated code
        addImport("com.lanritec.belvarex.pub.", false);
        addImport("com.lanritec.belvarex.pub.clipboard.", false);
        addImport("com.lanritec.belvarex.pub.context.", false);
        addImport("com.lanritec.belvarex.pub.database.", false);
        addImport("com.lanritec.belvarex.pub.dictionary.", false);
        addImport("com.lanritec.belvarex.pub.runtime.", false);
        addImport("com.lanritec.belvarex.pub.services.", false);
        addImport("com.lanritec.belvarex.pub.util.", false);
        addImport("com.lanritec.belvarex.pub.infengine.", false);
        // A text ending in a dot imports its whole package; a full class name adds one class to
        // its package's set. addImport picks between the two from the text.
        addImport("com.lanritec.belvarex.priv.clipboard.PegaClipboardPage", true);
        addImport("com.lanritec.belvarex.priv.database.", false);
        addImport("com.lanritec.belvarex.priv.PegaAPI", false);
        addImport("com.lanritec.belvarex.priv.FUAUtil", false);
        addImport("com.lanritec.belvarex.priv.LogHelper", false);
        addImport("com.lanritec.belvarex.priv.generator.DependentRuleInfo", true);
        addImport("com.lanritec.belvarex.priv.AbstractFUASupport", true);
        addImport("com.lanritec.ibm.icu.math.BigDecimal", true);
        addImport("java.util.Date", true);
        addImport("java.util.Set", true);
        addImport("java.util.HashSet", true);
        addImport("java.util.ArrayList", true);
        addImport("com.lanritec.belvarex.pub.presence.", false);

        addImport("com.lanritec.platform.executionengine.runtime.Loadtime", true);

        // IL Querying
        addImport("com.lanritec.platform.clipboard.query.ScalarValueQuery", true);
        addImport("com.lanritec.platform.clipboard.query.PageQuery", true);
        addImport("com.lanritec.platform.clipboard.query.PropertyQuery", true);
        addImport("com.lanritec.platform.clipboard.query.ScalarListQuery", true);
        addImport("com.lanritec.platform.clipboard.query.PageListQuery", true);

        // Cleared here; initAssembler sets it afterwards from its argument.
        this.mIsDeclarativeEditing = false;
    }

    /**
     * This method will generate a temporary FUA for use in testing and previews.
     *
     * @param aAspect Name of the aspect to generate.
     * @param aCaller Executable context to generate within.
     * @param aDoCompile Whether the code should be compiled
     * @param aFormatSource Whether the code should be formatted
     *
     * @return The generated code. Returns null if there was a first use assembler exception
     *         and the rule API version is >401.
     */
    public static final String edit(String aAspect, IExecutable aCaller, boolean aDoCompile, boolean aFormatSource, boolean aIsDeclarativeEdit) {
        // The step page is both the rule definition and the place errors are reported, so without
        // it the edit stops at once.
        ClipboardPage stepPage = aCaller.getStepPage();
        if (stepPage == null) {
            throw new PRRuntimeException("FUAManager-NoPageForEdit");
        }

        Assembler theFUA = getAssembler(aAspect, aCaller, stepPage);

        // Buffer from the shared pool with a 60 KB starting capacity; it goes back to the pool
        // once the code is copied out.
        StringBuffer code = StringBufferFactory.acquire(60 /* K */* 1024);

        try {
            // Function-call tracking brackets the whole generation and is stopped in finally, so a
            // failure cannot leave it running into a later assembly.
            LibraryRuntime.getInstance().startTrackingFunctionCallsForThisAssembly();

            initAssembler(theFUA, aCaller, stepPage, aIsDeclarativeEdit);
            // Previews go into the fixed test package, written ahead of the class body that
            // getCode appends.
            code.append("package ").append(TEMPORARY_PACKAGE_PATH).append(";").append('\n').append('\n');
            theFUA.getCode(code);
        } catch (FirstUseAssemblerException fuae) {
            // only rule API versions above 401 report the error; earlier ones continue with the partial code
            if (theFUA.getRuleAPIVersion() > 401) {
                stepPage.addMessage("FirstUseAssembler\t" + fuae.getMessage(), ".pyJavaStream");
                return null;
            }

        } finally {
            LibraryRuntime.getInstance().stopTrackingFunctionCallsForThisAssembly();
        }

        // Copies the text out before the buffer returns to the pool, which may reuse it.
        String codeString = code.substring(0, code.length());
        StringBufferFactory.release(code);

        // Full compilation is chosen only for section rules when the caller has vtable enabled for
        // controls. The class name is the one initAssembler computed.
        codeString = compileAndFormatSource(aCaller, aDoCompile, aFormatSource, ((FUAManagerImpl) theFUA.getManager()).mJavaName, codeString, isSectionRuleAndVtableForControlsEnabled(aCaller, stepPage.getString("pxObjClass")));
        return codeString;
    }

    /**
     * Creates and initializes an {@link Assembler} instance.
     *
     * @param aAspect Aspect of the rule to generate code for.
     * @param aCaller Executable context to generate within.
     * @param stepPage Clipboard page containing the rule definition
     * @param aIsDeclarativeEdit True if this is a declarative edit
     *
     * @return The assembler object.
     */
    protected static Assembler createAssembler(String aAspect, IExecutable aCaller, ClipboardPage stepPage, boolean aIsDeclarativeEdit) {
        // Runs the same two setup steps as edit, without generating any code.
        Assembler theFUA = getAssembler(aAspect, aCaller, stepPage);
        initAssembler(theFUA, aCaller, stepPage, aIsDeclarativeEdit);
        return theFUA;
    }

    /**
     * Returns the assembler for the class named by "pxObjClass" on the rule page.
     *
     * @param aAspect Aspect of the rule to generate code for.
     * @param aCaller Executable context to generate within.
     * @param stepPage Clipboard page with rule definitions
     *
     * @return An assembler instance.
     */
    private static Assembler getAssembler(String aAspect, IExecutable aCaller, ClipboardPage stepPage) {
        try {
            // A missing and an unknown pxObjClass both become FirstUseAssemblerExceptions, so they
            // share the catch below. It reports on .pxObjClass and rethrows as a runtime
            // exception.
            String objClass = stepPage.getString("pxObjClass");
            if ((objClass == null) || (objClass.length() == 0)) {
                throw new FirstUseAssemblerException("FUAManager-NoKeyObjClass");
            }
            EngineClassDefinition.I thisClass = (EngineClassDefinition.I) PREngineProvider.getData().getClass(objClass);
            if (thisClass == null) {
                throw new FirstUseAssemblerException("FUAManager-BadKeyObjClass\t" + objClass);
            }
            RulesAspect aaRef = RulesAspectCache.getAspect(aCaller.getThread(), thisClass, aAspect);
            // Editing managers are built with runtime false, so addCode generates method calls for
            // nested rules instead of assembling them in line.
            Assembler theFUA = getFUAInstance(new FUAManagerImpl(objClass, false), thisClass, aaRef, stepPage);
            theFUA.setKeys(stepPage);
            return theFUA;
        } catch (FirstUseAssemblerException aErr) {
            String msgDescr = aErr.getMessage();
            stepPage.addMessage("FirstUseAssembler\t" + msgDescr, ".pxObjClass");
            throw new PRRuntimeException(msgDescr, aErr);
        }
    }

    /**
     * Initializes the {@link Assembler} instance. Checks the class name for
     * primary page, validates class, sets up pages and classes information
     * and the java name, and readies the assembler for assembling.
     *
     * @param theFUA The FUA instance
     * @param aCaller Executable context to generate within.
     * @param stepPage Clipboard page with rule definitions
     * @param aIsDeclarativeEdit True if this is a declarative edit
     */
    private static void initAssembler(Assembler theFUA, IExecutable aCaller, ClipboardPage stepPage, boolean aIsDeclarativeEdit) {
        EngineClassDefinition.I keyClass = null;
        String className = null;
        // Only rules of an inheriting class carry pyClassName. An unknown class stops the edit; a
        // case-only mismatch is corrected on the page, e.g. mycls becomes the defined spelling
        // MyCls.
        if (theFUA.getDefiningClass().usesInheritance()) {
            className = stepPage.getString("pyClassName");
            keyClass = (EngineClassDefinition.I) PREngineProvider.getData().getClass(className);
            if (keyClass == null) {
                String msgDescr = ("FUAManager-BadClassName\t" + className) + "\tpyClassName";
                stepPage.addMessage(msgDescr);
                throw new PRRuntimeException(msgDescr);
            } else if (!keyClass.getName().equals(className)) {
                // normalize the case of the class name
                stepPage.putString(".pyClassName", keyClass.getName());
            }
        }

        // finishCtor gets the normalized class name, or null for non-inheriting rules.
        theFUA.finishCtor(aCaller, keyClass != null ? keyClass.getName() : null);

        ((FUAManagerImpl) theFUA.getManager()).mRuntime = false;
        ((FUAManagerImpl) theFUA.getManager()).mIsDeclarativeEditing = aIsDeclarativeEdit;

        // The assembly's primary descriptor becomes the first step frame and keeps the current
        // primary page, so getStepPage has a class to resolve against.
        if (keyClass != null) {
            theFUA.pushStepPage(theFUA.getPageForAssembly(), false);
        }

        // Slot 0 holds the rule being edited. Slot 1 is filled only when the closest version found
        // is the basis of this rule.
        theFUA.setDefinitions(new ClipboardPage[] { stepPage, null });
        try {
            ((FUAManagerImpl) theFUA.getManager()).mEditContext = ((FUAManagerImpl) theFUA.getManager()).mDatabase.getRulesetContext(stepPage);
            ((FUAManagerImpl) theFUA.getManager()).mDictionary = ((FUAManagerImpl) theFUA.getManager()).mEditContext.getDictionary();

            ClipboardPage basis = ((FUAManagerImpl) theFUA.getManager()).mEditContext.getClosestVersion(stepPage);
            if ((basis != null) && ((FUAManagerImpl) theFUA.getManager()).mEditContext.isBasisOf(basis, stepPage)) {
                theFUA.getDefinitions()[1] = basis;
            }
        } catch (DatabaseException aErr) {
            stepPage.addMessage("pzDatabaseExceptionForRule\t" + aErr.getMessage());
            /* continue operation with no EditContext */
        }

        // Read again after any case correction. The Rule-Obj-Class of that class is opened; a
        // database error is only logged, so editing continues.
        className = stepPage.getString("pyClassName");
        if ((className != null) && (className.length() != 0)) {
            HashStringMap params = new HashStringMap();
            try {
                params.putString("pxObjClass", "Rule-Obj-Class");
                params.putString("pyClassName", className);
                theFUA.openRule(params, false);
            } catch (DatabaseException de) {
                oLog.error("Database error trying to add rule reference for \"" + className + "\"");
            }
        }

        // A missing label adds a page message but does not stop generation.
        String tempStr = stepPage.getString(".pyLabel");
        if ((tempStr == null) || (tempStr.length() == 0)) {
            stepPage.addMessage("FUAManager-LabelRequired", ".pyLabel");
        }

        // Pages & Classes are validated only when the builder names a table property.
        tempStr = theFUA.getJavaBuilder().getPagesAndClassesName();
        if ((tempStr != null) && (tempStr.length() > 0)) {
            ((FUAManagerImpl) theFUA.getManager()).editPagesAndClasses(tempStr, stepPage, keyClass, theFUA);
        }

        // The Java class name is the cache key, an underscore and the create date-time, passed
        // through fixCharacters.
        String createDateTime = (String) stepPage.getString("pxCreateDateTime");
        String cacheKey = theFUA.getCacheKey().toString();
        StringBuilder buf = StringBuilderFactory.acquire(500);
        buf.append(cacheKey).append('_').append(createDateTime);
        String key = NameSpace.fixCharacters(StringBuilderFactory.exchangeForString(buf));

        // on Windows the full path of the generated file must fit in 255 characters
        String osName = System.getProperty("os.name");

        // On Windows, lenWithoutClassname is the generated path length plus 5 for .java. The name
        // is left as is while the total stays within 255.
        if ((osName != null) && osName.startsWith("Windows")) {
            int lenWithoutClassname = InitialConfiguration.getGeneratedJavaPath().length() + ".java".length();
            int classNameLen = key.length();

            // Over the limit, the edit fails when the directory part alone exceeds 205 characters,
            // because at least 50 characters are then left for the name; otherwise the key is cut
            // and the date-time appended again.
            if (lenWithoutClassname + classNameLen > 255) {
                if (lenWithoutClassname > 205) {
                    String filename = InitialConfiguration.getGeneratedJavaPath() + key + ".java";

                    stepPage.addMessage("pzFilenameTooLong\t" + filename, "pyActivityName");
                    throw new PRRuntimeException("Filename length of generated Java file would exceed filesystem limits: " + filename);
                }

                // 255 minus path minus .java minus date time
                int allowedClassNameLen = 255 - lenWithoutClassname - createDateTime.length() - 1;

                // With a directory part of 155 and a 17-character date-time, allowedClassNameLen =
                // 255 - 155 - 17 - 1 = 82. The new name of 82 + 1 + 17 = 100 characters brings the
                // total to exactly 255.
                String newClassname = key.substring(0, allowedClassNameLen) + "_" + createDateTime;
                newClassname = NameSpace.fixCharacters(newClassname);

                if (oLog.isInfoEnabled()) {
                    oLog.info("Truncated generated class name from " + key + " to " + newClassname + " to fit filesystem limits");
                }

                key = newClassname;

            }
        }

        ((FUAManagerImpl) theFUA.getManager()).mJavaName = key;

        // Records the version from the page and registers the rule's trace info; as the first
        // registration it gets oTraceInfo_0.
        theFUA.setVersion(stepPage);
        theFUA.getManager().registerTraceInfoID(theFUA.getRuleTraceInfo());
    }

    /**
     * Compiles the generated java code.
     *
     * @param aCaller Executable context to generate within.
     * @param aDoCompile If true source is compiled, and page messages generated.
     * @param aFormatSource Determines if the source code is formatted.
     * @param className Name of the java class being generated.
     * @param codeString The generated code.
     * @param aIsSectionRuleAndVtableForControlsEnabled Whether controls are enabled.
     *
     * @return The generated code with formating applied.
     */
    public static String  compileAndFormatSource(IExecutable aCaller, boolean aDoCompile, boolean aFormatSource, String className, String codeString, boolean aIsSectionRuleAndVtableForControlsEnabled) {
        // Source goes through formatJavaSource whenever it will be compiled or formatted;
        // otherwise it is returned unchanged.
        ClipboardPage stepPage = aCaller.getStepPage();
        if ((aDoCompile) || (aFormatSource)) {
            codeString = JavaGenerationUtilImpl.formatJavaSource(codeString, aFormatSource);
        }

        // pyJavaStream is cleared first, so afterwards it holds source only after a failed
        // compile.
        stepPage.putString(".pyJavaStream", "");
        stepPage.putString(".pyJavaClassName", className);
        if (aDoCompile) {
            // Counts one syntax check and times it. Timing stops in the inner finally even when
            // compilation throws.
            IPAL palData = (IPAL) aCaller.getPAL();
            PALStatisticFinder psf = PREngineProvider.getMon().getPALStatFinder();
            PALDuration palSyntaxTime = (PALDuration) palData.getStatVal(psf.getJavaSyntaxTime());
            ((PALCount) palData.getStatVal(psf.getJavaSyntaxCount())).increment();

            StringBuffer log = StringBufferFactory.acquire(1 /* K */* 1024);
            int status;
            try {
                palSyntaxTime.startTiming();
                PRCompiler theCompiler = null;
                try {
                    // section rules with vtable controls get a full compile, others a syntax check only
                    if (aIsSectionRuleAndVtableForControlsEnabled) {
                        theCompiler = ((IPRNode) PREngineProvider.getSession().getNodeContainer()).getCompilerPool().borrowCompiler();
                        status = theCompiler.compile(className, codeString, log);
                    } else {
                        theCompiler = ((IPRNode) PREngineProvider.getSession().getNodeContainer()).getCompilerPool().borrowCompilerForSyntaxChecks();
                         status = theCompiler.compileForSyntax(className, codeString, log);
                    }

                } finally {
                    palSyntaxTime.stopTiming();
                    // return the compiler to the pool it came from
                    if (aIsSectionRuleAndVtableForControlsEnabled) {
                        ((IPRNode) PREngineProvider.getSession().getNodeContainer()).getCompilerPool().returnCompiler(theCompiler);
                    } else {
                        ((IPRNode) PREngineProvider.getSession().getNodeContainer()).getCompilerPool().returnCompilerForSyntaxChecks(theCompiler);
                    }
                }

                // A -1 status with an empty log still gets a generic failure message.
                if ((status == -1) && (log.length() == 0)) {
                    stepPage.addMessage("FUAManager-CompileFailed");
                }
            } catch (Exception aErr) {
                // Any exception, including one while borrowing a compiler, counts as a failed
                // compile with status -1.
                stepPage.addMessage("pzJavaExceptionForRule\t" + aErr.getMessage());
                status = -1;
            }

            if (status == -1) {
                // On failure the source is stored with every ]]> rewritten as ]] >, so the stored
                // text holds no CDATA end marker. Any compiler log follows as a message.
                stepPage.putString(".pyJavaStream", codeString.replaceAll("]]>", "]] >"));
                if (log.length() > 0) {
                    log.insert(0, "FUAManager-CompileLog\t");
                    stepPage.addMessage(log.toString());
                }
            } else {
                // noted only if compile was successful
                if (codeString.contains("//found pattern")) {
                    // The //found pattern marker in generated code raises a warning only for
                    // multi-threaded requestors.
                    PRThread currThread = aCaller.getThread();
                    if (currThread.getRequestor().isMultiThreadRequestor()) {
                        stepPage.addMessage("pzFUAManagerUnsupportedRefPattern");
                    }
                }
            }

            StringBufferFactory.release(log, false);
        }
        return codeString;
    }
    /**
     * Determines whether the assembly is a section rule and vtable support
     * is enabled for controls.
     * @param aCaller The executable
     * @param aObjClass A rule class name
     * @return True if the assembly is a section rule and there is support
     */
    public static boolean isSectionRuleAndVtableForControlsEnabled(IExecutable aCaller, String aObjClass) {
        // True only for Rule-HTML-Section, compared case-sensitively, and only when the caller has
        // vtable enabled for controls.
        return (aCaller.isVTableEnabledForControls() && "Rule-HTML-Section".equals(aObjClass));
    }

    /**
     * Generates, formats and syntax-checks the source for the given rule using
     * the named assembler class.
     *
     * @param aCaller Executable context to generate within.
     * @param aRule Clipboard page with rule definitions
     * @param aAspect Aspect of the rule to generate code for.
     * @param aAssemblerClassName Name of the assembler class.
     *
     * @return The generated code with formating applied.
     */
    public static final String olsokGetSource(IExecutable aCaller, ClipboardPage aRule, String aAspect, String aAssemblerClassName) {
        // Always formats and compiles. Unlike edit it runs the initAssembler steps inline, without
        // the label check or Pages & Classes validation, and reports errors on the rule page
        // itself.
        boolean aDoCompile     = true;
        boolean aFormatSource  = true;
        ClipboardPage stepPage = aRule;
        // A missing pyClassName defaults to the rule page's own class, or to @baseclass when that
        // is empty, and is written back into the rule.
        String specClass = aRule.getString("pyClassName");
        if ((specClass == null) || (specClass.length() == 0)) {
            String stepClass;
            if (stepPage == null) {
                stepClass = null;
            } else {
                stepClass = stepPage.getClassName();
                if (stepClass == null) {
                    stepClass = "";
                }
            }
            if ((stepClass == null) || (stepClass.length() == 0)) {
                specClass = "@baseclass";
            } else {
                specClass = stepClass;
            }
            aRule.putString("pyClassName", specClass);
        }

        Assembler theFUA = null;
        try {
            String objClass = aRule.getString("pxObjClass");
            if ((objClass == null) || (objClass.length() == 0)) {
                throw new FirstUseAssemblerException("FUAManager-NoKeyObjClass");
            }
            EngineClassDefinition.I thisClass = (EngineClassDefinition.I) PREngineProvider.getData().getClass(objClass);

            if (thisClass == null) {
                throw new FirstUseAssemblerException("FUAManager-BadKeyObjClass\t" + objClass);
            }

            // The aspect is built directly from the given assembler class name instead of coming
            // from the aspect cache.
            RulesAspect aaRef = new RulesAspect(objClass, aAspect, aAssemblerClassName, null);
            // The manager starts as runtime and is switched to editing once finishCtor has run
            // below.
            theFUA = getFUAInstance(new FUAManagerImpl(objClass, true), thisClass, aaRef, aRule);

        } catch (FirstUseAssemblerException aErr) {
            String msgDescr = aErr.getMessage();
            stepPage.addMessage("FirstUseAssembler\t" + msgDescr, ".pxObjClass");
            throw new PRRuntimeException(msgDescr, aErr);
        }

        theFUA.setKeys(aRule);

        StringBuffer code = StringBufferFactory.acquire(60 /* K */* 1024);

        try {
            LibraryRuntime.getInstance().startTrackingFunctionCallsForThisAssembly();

            EngineClassDefinition.I keyClass = null;
            String className = null;
            if (theFUA.getDefiningClass().usesInheritance()) {
                className = stepPage.getString("pyClassName");
                keyClass = (EngineClassDefinition.I) PREngineProvider.getData().getClass(className);
                if (keyClass == null) {
                    String msgDescr = ("FUAManager-BadClassName\t" + className) + "\tpyClassName";
                    stepPage.addMessage(msgDescr);
                    throw new PRRuntimeException(msgDescr);
                } else if (!keyClass.getName().equals(className)) {
                    // normalize the case of the class name
                    stepPage.putString(".pyClassName", keyClass.getName());
                }
            }

            theFUA.finishCtor(aCaller, keyClass != null ? keyClass.getName() : null);

            ((FUAManagerImpl) theFUA.getManager()).mRuntime = false;
            ((FUAManagerImpl) theFUA.getManager()).mIsDeclarativeEditing = false;

            if (keyClass != null) {
                theFUA.pushStepPage(theFUA.getPageForAssembly(), false);
            }

            theFUA.setDefinitions(new ClipboardPage[] { stepPage, null });
            try {
                ((FUAManagerImpl) theFUA.getManager()).mEditContext = ((FUAManagerImpl) theFUA.getManager()).mDatabase.getRulesetContext(stepPage);
                ((FUAManagerImpl) theFUA.getManager()).mDictionary = ((FUAManagerImpl) theFUA.getManager()).mEditContext.getDictionary();

                ClipboardPage basis = ((FUAManagerImpl) theFUA.getManager()).mEditContext.getClosestVersion(stepPage);
                if ((basis != null) && ((FUAManagerImpl) theFUA.getManager()).mEditContext.isBasisOf(basis, stepPage)) {
                    theFUA.getDefinitions()[1] = basis;
                }
            } catch (DatabaseException aErr) {
                stepPage.addMessage("pzDatabaseExceptionForRule\t" + aErr.getMessage());
                /* continue operation with no EditContext */
            }

            className = stepPage.getString("pyClassName");
            if ((className != null) && (className.length() != 0)) {
                HashStringMap params = new HashStringMap();
                try {
                    params.putString("pxObjClass", "Rule-Obj-Class");
                    params.putString("pyClassName", className);
                    theFUA.openRule(params, false);
                } catch (DatabaseException de) {
                    oLog.error("Database error trying to add rule reference for \"" + className + "\"");
                }
            }

            String createDateTime = (String) stepPage.getString("pxCreateDateTime");
            String cacheKey = theFUA.getCacheKey().toString();
            StringBuilder buf = StringBuilderFactory.acquire(500);
            buf.append(cacheKey).append('_').append(createDateTime);
            String key = NameSpace.fixCharacters(StringBuilderFactory.exchangeForString(buf));

            // on Windows the full path of the generated file must fit in 255 characters
            String osName = System.getProperty("os.name");

            // Same Windows path limit and truncation as in initAssembler, with the same
            // arithmetic.
            if ((osName != null) && osName.startsWith("Windows")) {
                int lenWithoutClassname = InitialConfiguration.getGeneratedJavaPath().length() + ".java".length();
                int classNameLen = key.length();

                if (lenWithoutClassname + classNameLen > 255) {
                    if (lenWithoutClassname > 205) {
                        String filename = InitialConfiguration.getGeneratedJavaPath() + key + ".java";

                        stepPage.addMessage("pzFilenameTooLong\t" + filename, "pyActivityName");
                        throw new PRRuntimeException("Filename length of generated Java file would exceed filesystem limits: " + filename);
                    }

                    // 255 minus path minus .java minus date time
                    int allowedClassNameLen = 255 - lenWithoutClassname - createDateTime.length() - 1;

                    String newClassname = key.substring(0, allowedClassNameLen) + ("_" + createDateTime);
                    newClassname = NameSpace.fixCharacters(newClassname);

                    if (oLog.isInfoEnabled()) {
                        oLog.info("Truncated generated class name from " + key + " to " + newClassname + " to fit filesystem limits");
                    }

                    key = newClassname;

                }
            }

            ((FUAManagerImpl) theFUA.getManager()).mJavaName = key;
            theFUA.setVersion(stepPage);
            theFUA.getManager().registerTraceInfoID(theFUA.getRuleTraceInfo());

            // Same fixed test package as edit.
            code.append("package com.belvarex.generated.testgen;").append("\n\n");
            try {
                theFUA.getCode(code);
            } catch (FirstUseAssemblerException fuae) {
                // only rule API versions above 401 report the error; earlier ones continue with the partial code
                if (theFUA.getRuleAPIVersion() > 401) {
                    stepPage.addMessage("FirstUseAssembler\t" + fuae.getMessage(), ".pyJavaStream");
                    return null;
                }

            }

        } finally {
            LibraryRuntime.getInstance().stopTrackingFunctionCallsForThisAssembly();
        }
        String codeString = code.substring(0, code.length());
        StringBufferFactory.release(code);

        if ((aDoCompile) || (aFormatSource)) {
            codeString = JavaGenerationUtilImpl.formatJavaSource(codeString, aFormatSource);
        }

        stepPage.putString(".pyJavaStream", "");
        stepPage.putString(".pyJavaClassName", ((FUAManagerImpl) theFUA.getManager()).mJavaName);
        if (aDoCompile) {
            IPAL palData = (IPAL) aCaller.getPAL();
            PALStatisticFinder psf = PREngineProvider.getMon().getPALStatFinder();
            PALDuration palSyntaxTime = (PALDuration) palData.getStatVal(psf.getJavaSyntaxTime());
            ((PALCount) palData.getStatVal(psf.getJavaSyntaxCount())).increment();

            StringBuffer log = StringBufferFactory.acquire(1 /* K */* 1024);
            int status;
            try {
                PRCompiler theCompiler = null;
                palSyntaxTime.startTiming();
                try {
                    // Borrows from the syntax-check pool and returns the compiler there in
                    // finally, timing the call.
                    theCompiler = ((IPRNode) PREngineProvider.getSession().getNodeContainer()).getCompilerPool().borrowCompilerForSyntaxChecks();
                    status = theCompiler.compile(((FUAManagerImpl) theFUA.getManager()).mJavaName, codeString, log);
                } finally {
                    palSyntaxTime.stopTiming();
                    ((IPRNode) PREngineProvider.getSession().getNodeContainer()).getCompilerPool().returnCompilerForSyntaxChecks(theCompiler);
                }

                if ((status == -1) && (log.length() == 0)) {
                    stepPage.addMessage("FUAManager-CompileFailed");
                }
            } catch (Exception aErr) {
                stepPage.addMessage("pzJavaExceptionForRule\t" + aErr.getMessage());
                status = -1;
            }

            if (status == -1) {
                stepPage.putString(".pyJavaStream", codeString.replaceAll("]]>", "]] >"));
                if (log.length() > 0) {
                    log.insert(0, "FUAManager-CompileLog\t");
                    stepPage.addMessage(log.toString());
                }
            }

            StringBufferFactory.release(log, false);
        }

        return codeString;
    }

    /**
     * Builds the implementation for the given keys. Not usable at present: it
     * always ends with an exception.
     */
    public static final void build(PegaAPI aCaller, StringMap aKeys, String aAspect, String aPackageName, String aClassName) throws FirstUseAssemblerException {
        // Fills pyClassName from the caller's step page class, or @baseclass, before pxObjClass is
        // checked, changing the caller's keys.
        String specClass = aKeys.getString("pyClassName");
        if ((aCaller != null) && ((specClass == null) || (specClass.length() == 0))) {
            ClipboardPage stepPage = aCaller.getStepPage();
            String stepClass;
            if (stepPage == null) {
                stepClass = null;
            } else {
                stepClass = stepPage.getClassName();
                if (stepClass == null) {
                    stepClass = "";
                }
            }
            if ((stepClass == null) || (stepClass.length() == 0)) {
                specClass = "@baseclass";
            } else {
                specClass = stepClass;
            }
            aKeys.putString("pyClassName", specClass);
        }

        String objClass = aKeys.getString("pxObjClass");

        if ((objClass == null) || (objClass.length() == 0)) {
            throw new FirstUseAssemblerException("FUAManager-NoKeyObjClass");
        }

        // getDefOrNull is used, so an unknown class yields null and the exception below.
        EngineClassDefinition.I thisClass = (EngineClassDefinition.I) PREngineProvider.getData().getClassMap().getDefOrNull(objClass);

        if (thisClass == null) {
            throw new FirstUseAssemblerException("FUAManager-BadKeyObjClass\t" + objClass);
        }

        if (aCaller != null) {
            RulesAspect aaRef = RulesAspectCache.getAspect(aCaller.getThread(), thisClass, aAspect);

            Assembler theFUA = getFUAInstance(new FUAManagerImpl(objClass, true), thisClass, aaRef, aKeys);
            theFUA.setKeys(aKeys);
        }

        throw new IllegalStateException("The following commented out code must be corrected before Thunking will work");
    }

    // Class loader for generated implementation classes, taken from FUABuilder at class load;
    // noteChange invalidates classes in it.
    protected static PRClassLoader oClassLoader = FUABuilder.getClassLoader();

    // Constructor cache keyed by implementation class name. getClassInstance fills it and
    // noteChange drops entries for changed classes.
    private static ConcurrentHashMap gConstructors = new ConcurrentHashMap();

    // Generated implementations need a public constructor taking a single PegaAPI.
    private static final Class[] oCtorArgs = { PegaAPI.class };

    /**
     * Returns an instance of the implementation class for the given keys,
     * trying to build it once if it cannot be loaded.
     *
     * @param aContext
     * @param aAspect
     * @param aKeys
     *
     * @return the instance, or null
     **/
    public static GeneratedJava getImplementationInstance(PegaAPI aContext, String aAspect, StringMap aKeys) {

        GeneratedJava implClass;
        String implClassName = getImplementationName(aAspect, aKeys);

        implClass = null;

        // With buildAndRetry at 1 the loop condition is true after the first pass and false after
        // the second, so the class is loaded at most twice with one build in between.
        int buildAndRetry = 1;
        do {

            implClass = getClassInstance(aContext, aAspect, implClassName);

            if (implClass == null) {
                try {
                    // Splits the name at the last dot, e.g.
                    // com.belvarex.generated.Activity.ra_Action_X gives package
                    // com.belvarex.generated.Activity and class ra_Action_X.
                    int classNameStart = implClassName.lastIndexOf('.');
                    String className = implClassName.substring(classNameStart + 1);
                    String packageName = implClassName.substring(0, classNameStart);
                    build(aContext, aKeys, aAspect, packageName, className);
                } catch (FirstUseAssemblerException fuae) {
                    // A build failure is logged and ends the lookup with null instead of a retry.
                    oLog.error("Executable-FUAManager.build\t" + implClassName, fuae);
                    return null;
                }

            }
        } while ((implClass == null) && (buildAndRetry-- > 0));

        return implClass;

    }

    /**
     * Makes class instance with provided classname.
     *
     * @param aContext
     * @param aAspect
     * @param aClassName
     *
     * @return the instance, or null if the class cannot be loaded or instantiated
     */
    public static GeneratedJava getClassInstance(PegaAPI aContext, String aAspect, String aClassName) {
        GeneratedJava instance;
        Class implClass = null;
        try{
            // A class that cannot be loaded is not an error here; the method returns null so the
            // caller can try a build.
            implClass = oClassLoader.loadClass(aClassName);
        }catch(ClassNotFoundException cnfe){
            // do nothing just return null at the end
        }
        if (implClass == null ){
            return null;
        }

        // Constructors are cached by class name, so repeat instantiations skip the reflection
        // lookup.
        Constructor constructor = (Constructor) gConstructors.get(aClassName);

        if (constructor == null) {
            try {
                constructor = implClass.getConstructor(oCtorArgs);
                gConstructors.put(aClassName, constructor);
            } catch (SecurityException e) {
                oLog.error("Executable-PRClassLoader.getConstructor\t" + aClassName, e);
                return null;
            } catch (NoSuchMethodException e) {
                oLog.error("Executable-PRClassLoader.getConstructor\t" + aClassName, e);
                return null;
            }
        }

        instance = null;
        // Single-element argument array holding the context, taken from ObjectArrayFactory.
        Object[] ctorArgs = ObjectArrayFactory.acquire(aContext);
        try {
            // Each reflection failure, including an exception thrown by the constructor, is logged
            // and answered with null.
            instance = (GeneratedJava) constructor.newInstance(ctorArgs);
        } catch (IllegalArgumentException e) {
            oLog.error("Executable-PRClassLoader.newInstance\t" + aClassName, e);
            return null;
        } catch (InstantiationException e) {
            oLog.error("Executable-PRClassLoader.newInstance\t" + aClassName, e);
            return null;
        } catch (IllegalAccessException e) {
            oLog.error("Executable-PRClassLoader.newInstance\t" + aClassName, e);
            return null;
        } catch (InvocationTargetException e) {
            oLog.error("Executable-PRClassLoader.newInstance\t" + aClassName, e);
            return null;
        }
        return instance;

    }

    /**
     * Replaces every character that is not valid in a java identifier with '_'.
     *
     * @param aName
     * @return the cleaned name
     */
    static String cleanRuleName(String aName) {
        StringBuilder key;

        // Replacement keeps the length, e.g. "My Rule-1" becomes "My_Rule_1".
        final int capacity = aName.length();

        key = StringBuilderFactory.acquire(capacity);
        key.append(aName);

        for (int idx = 0; idx < key.length(); idx++) {
            if (!Character.isJavaIdentifierPart(key.charAt(idx))) {
                key.setCharAt(idx, '_');
            }
        }

        return StringBuilderFactory.exchangeForString(key);

    }

    /**
     * Builds the fully qualified implementation class name for the given aspect and keys.
     *
     * @param aAspect
     * @param aKeys
     * @return the implementation class name
     */
    static String getImplementationName(String aAspect, StringMap aKeys) {

        // The name is the prefix com.belvarex.generated., the rule type, .ra_, the aspect and the
        // cleaned rule name. E.g. aspect Activity for a Rule-Obj-Activity rule whose name cleans
        // to X gives com.belvarex.generated.Activity.ra_Activity_X.
        String ruleType = getRuleType(aKeys);
        String rulePurpose = cleanRuleName(((InstanceNameAPI) PREngineProvider.getData().getInstanceName()).getRuleName(aKeys));

        // Only the Stream aspect adds a mode suffix, and not for XML. Properties turn an empty
        // mode into display, fragments and HTML always use inputenabled, and other types append
        // pzInput as given.
        if ("Stream".equals(aAspect)) {
            String streamMode = aKeys.getString("pzInput");

            if ("html_Property".equals(ruleType)) {
                if (streamMode == null || streamMode.equals("")) {
                    streamMode = "display";
                }
                return StringUtils.concat(2, "com.belvarex.generated.", ruleType, ".ra_", aAspect, "_", rulePurpose, "_", streamMode);
            } else if (!"XML".equals(ruleType)) {
                if ("html_Fragment".equals(ruleType) || "HTML".equals(ruleType)) {
                    streamMode = "inputenabled";
                }
                return StringUtils.concat(2, "com.belvarex.generated.", ruleType, ".ra_", aAspect, "_", rulePurpose, "_", streamMode);
            }
        }

        // Non-stream aspects and XML streams get no mode suffix.
        return StringUtils.concat(2, "com.belvarex.generated.", ruleType, ".ra_", aAspect, "_", rulePurpose);
    }

    /**
     * Extract rule type from aKeys.
     *
     * @param aKeys
     * @return the rule type
     */
    static String getRuleType(StringMap aKeys) {

        String ruleType = "";
        String className = aKeys.getString("pxObjClass");

        // The rule type is the text after the last dash of pxObjClass, e.g. Rule-Obj-Activity
        // gives Activity; a class without a dash gives an empty type.
        int dash = className.lastIndexOf('-');
        if (dash > -1) {
            ruleType = className.substring(dash + 1);
        }

        String prefix = "";
        // Types starting with Property, Harness, Section or Fragment get html_, e.g.
        // Rule-HTML-Section gives html_Section.
        if (ruleType.startsWith("Property") || ruleType.startsWith("Harness") || ruleType.startsWith("Section") || ruleType.startsWith("Fragment")) {
            prefix = "html_";
        }

        return prefix + ruleType;
    }

    /**
     * Finds the generated java implementation of the rule identified by aKeys,
     * using the assembly cache.
     *
     * @param aCaller The calling executable.
     * @param aKeys The keys that identify the rule.
     * @param aAspect The aspect to assemble.
     * @return The generated java instance.
     * @throws FirstUseAssemblerException Unrecoverable events in setup.
     */
    public static final GeneratedJava get(IExecutable aCaller, StringMap aKeys, String aAspect) throws FirstUseAssemblerException {
        // Uses the assembly cache and in-lines extensions, with no rule application name or
        // version given.
        return FUAManagerImpl.getInternal(aCaller, aKeys, aAspect, true, true, null, null);
    }

    protected static final GeneratedJava getInternal(IExecutable aCaller, StringMap aKeys, String aAspect, boolean aUseRACache, boolean aInlineExtensions, String aUseRuleAppName, String aUseRuleAppVersion) throws FirstUseAssemblerException {
        String specClass = aKeys.getString("pyClassName");
        String keysPageName = null;
        if (aKeys instanceof ClipboardPage) {
            keysPageName = ((ClipboardPage)aKeys).getName();
        }
        String logmsg = null;
        // A missing pyClassName comes from the step page class, or @baseclass when there is no
        // step page or its class is empty. It is written back into aKeys, so the caller sees the
        // change.
        if ((specClass == null) || (specClass.length() == 0)) {
            ClipboardPage stepPage = aCaller.getStepPage();
            String stepPageName = null;

            String stepClass;
            if (stepPage == null) {
                stepClass = null;
            } else {
                stepPageName = stepPage.getName();
                stepClass = stepPage.getClassName();

                if (stepClass == null) {
                    stepClass = "";
                }
            }

            if ((stepClass == null) || (stepClass.length() == 0)) {
                specClass = "@baseclass";
                if (FUAInstance.oLog.isInfoEnabled()) {
                    logmsg = "logDebugInfoForRuleNotFound getInternal set @baseclass because pyClassName not in keys (name=" + keysPageName + ") or step page (name=" + stepPageName + "): " + aKeys + ", stack trace follows";
                }
            } else {
                specClass = stepClass;
                if (FUAInstance.oLog.isInfoEnabled()) {
                    logmsg = "logDebugInfoForRuleNotFound getInternal used pyClassName " + stepClass + " from step page (name=" + stepPageName + ") because it was not set in keys (name=" + keysPageName + ")";
                }
            }

            aKeys.putString("pyClassName", specClass);
        }

        EngineClassDefinition.I thisClass;
        String objClass = aKeys.getString("pxObjClass");

        if ((objClass == null) || (objClass.length() == 0)) {
            throw new FirstUseAssemblerException("FUAManager-NoKeyObjClass");
        }

        thisClass = (EngineClassDefinition.I) PREngineProvider.getData().getClass(objClass);

        if (thisClass == null) {
            throw new FirstUseAssemblerException("FUAManager-BadKeyObjClass\t" + objClass);
        }

        // Diagnostics about a defaulted class are logged only for inheriting when, activity and
        // section classes, and for whens only when the block name is not the one excluded.
        boolean shouldLogMsgsAboutpyClassName = false;
        if (FUAInstance.oLog.isInfoEnabled()) {
            shouldLogMsgsAboutpyClassName = objClass.equals("Rule-Obj-When") || objClass.equals("Rule-Obj-Activity") || objClass.equals("Rule-HTML-Section");
            if (objClass.equals("Rule-Obj-When") && aKeys.containsKey("pyBlockName")) {
                String whenName = aKeys.getString("pyBlockName");
                shouldLogMsgsAboutpyClassName &= !"IsAPegaDeveloper".equals(whenName);
            }
            shouldLogMsgsAboutpyClassName &= thisClass.usesInheritance();
            if (shouldLogMsgsAboutpyClassName && logmsg != null) {
                FUAInstance.oLog.info(logmsg);
            }
        }

        RulesAspect aaRef = RulesAspectCache.getAspect(aCaller.getThread(), thisClass, aAspect);

        // A runtime manager, so nested rules with literal keys can be assembled in line.
        Assembler theFUA = getFUAInstance(new FUAManagerImpl(objClass, true), thisClass, aaRef, aKeys);

        theFUA.setKeys(aKeys);
        // At debug level a throwable is logged to capture the stack when the class was defaulted
        // to @baseclass.
        if (FUAInstance.oLog.isInfoEnabled() && shouldLogMsgsAboutpyClassName && aKeys != null) {
            String topclass = aKeys.getString("pyClassName");
            if (topclass != null && topclass.equals("@baseclass")) {
                FUAInstance.oLog.info("logDebugInfoForRuleNotFound getInternal with @baseclass: " + aKeys);
                if (FUAInstance.oLog.isDebugEnabled()) {
                    FUAInstance.oLog.debug("logDebugInfoForRuleNotFound:", new Throwable());
                }
            }
        }
        final AssemblyCache assemblyCache = PREngineProvider.getGen().getAssemblyCache();

        // Without the cache, the JUnit instance's findWithoutCache assembles directly, taking the
        // in-line flag and the optional application name and version.
        if (aUseRACache) {
            return assemblyCache.find(aCaller, theFUA);
        } else {
            return ((RACacheInternal) assemblyCache).getJUnitInstance().findWithoutCache(aCaller, theFUA, aInlineExtensions, aUseRuleAppName, aUseRuleAppVersion);
        }

    }

    /**
     * Invalidates the given generated class in the assembly cache.
     */
    public static final void remove(GeneratedJava aRule) {
        // Invalidates by the instance's runtime class name.
        String className = aRule.getClass().getName();
        AssemblyCacheInternal assemblyCacheInternal = (AssemblyCacheInternal) PREngineProvider.getGen().getAssemblyCache();
        assemblyCacheInternal.invalidate(className);
    }

    /**
     * Creates a FUA for expression usage and returns it on a new page, in the
     * properties pyFUAInstance and pyAssembler.
     *
     * @return The page holding the first use assembler
     */
    public static final ClipboardPage getExpressionFUA(IExecutable aCaller, ClipboardPage aRule, String aAspect, boolean aRuntime) {
        // The page is always returned. On failure both properties stay null and the error is a
        // page message.
        ClipboardPage usePage = aCaller.createPage("Code-Pega-GeneratedJava", "");
        usePage.putObject("pyFUAInstance", null);
        usePage.putObject("pyAssembler", null);

        try {
            EngineClassDefinition.I ruleClassDef;
            if (aRule == null) {
                throw new FirstUseAssemblerException("FUAManagerImpl.test-NoPrimary");
            }

            String ruleClass = aRule.getClassName();

            if (ruleClass.length() == 0) {
                throw new FirstUseAssemblerException("FUAManager-NoKeyObjClass");
            }

            ruleClassDef = (EngineClassDefinition.I) aCaller.getDatabase().getClassDef(ruleClass);
            if (ruleClassDef == null) {
                throw new FirstUseAssemblerException("FUAManager-BadKeyObjClass\t" + ruleClass);
            }

            RulesAspect aaRef = RulesAspectCache.getAspect(aCaller.getThread(), ruleClassDef, aAspect);

            // The third constructor argument false turns off property reference constants for
            // expression assembly.
            Assembler theFUA = getFUAInstance(new FUAManagerImpl(ruleClass, aRuntime, false), ruleClassDef, aaRef, aRule);

            String stepPageClass = null;
            if (ruleClassDef.usesInheritance()) {
                stepPageClass = aRule.getString("pyClassName");
            }

            // A RuleAssembler around the FUA is prepared up front; it is installed below only if
            // the FUA's own builder is not a JavaGeneratorExtended.
            JavaGeneratorExtended newBuilder = new RuleAssembler(theFUA);
            ((RuleAssembler) newBuilder).setKeys(aRule);
            ((RuleAssembler) newBuilder).finishCtor(aCaller, stepPageClass);

            theFUA.setKeys(aRule);
            theFUA.finishCtor(aCaller, stepPageClass);
            ((FUAManagerImpl) theFUA.getManager()).mRuntime = aRuntime;

            // Inheriting rules start with the assembly's primary descriptor as step page.
            if (theFUA.getDefiningClass().usesInheritance()) {
                theFUA.pushStepPage(theFUA.getPageForAssembly(), false);
            }

            // Runtime use keeps a single rule candidate built from the page. Editing keeps the
            // page and its basis version in two slots.
            if (aRuntime) {
                theFUA.setDefinitions(new Object[1]);
                theFUA.getDefinitions()[0] = PREngineProvider.getData().ctorPageRuleCandidate(aRule);
            } else {
                ClassDefinition keyClass = null;
                String className;
                if (theFUA.getDefiningClass().usesInheritance()) {
                    className = aRule.getString("pyClassName");
                    keyClass = (ClassDefinition) PREngineProvider.getData().getClass(className);
                    if (keyClass == null) {
                        aRule.addMessage("FUAManager-BadClassName\t" + className, ".pyClassName");
                    } else if (!keyClass.getName().equals(className)) {
                        // normalize the case of the class name
                        className = keyClass.getName();
                        aRule.putString(".pyClassName", className);
                    }

                    // For editing, a second step frame is pushed with the normalized class name,
                    // or the unresolved name when it is unknown.
                    theFUA.pushStepPage(null, className, false, false);
                }

                theFUA.setDefinitions(new ClipboardPage[] { aRule, null });
                try {
                    ((FUAManagerImpl) theFUA.getManager()).mEditContext = ((FUAManagerImpl) theFUA.getManager()).mDatabase.getRulesetContext(aRule);
                    ((FUAManagerImpl) theFUA.getManager()).mDictionary = EngineDictionary.getNewInstance(((FUAManagerImpl) theFUA.getManager()).mEditContext);

                    ClipboardPage basis = ((FUAManagerImpl) theFUA.getManager()).mEditContext.getClosestVersion(aRule);
                    if ((basis != null) && ((FUAManagerImpl) theFUA.getManager()).mEditContext.isBasisOf(basis, aRule)) {
                        theFUA.getDefinitions()[1] = basis;
                    }
                } catch (DatabaseException aErr) {
                    aRule.addMessage("pzDatabaseExceptionForRule\t" + aErr.getMessage());
                    /* continue operation with no EditContext */
                }
            }

            // The Java name comes from the assembly cache for the expressionFUA prefix, not from
            // the cache key as in the edit paths.
            AssemblyCacheInternal assemblyCacheInternal = (AssemblyCacheInternal) PREngineProvider.getGen().getAssemblyCache();
            ((FUAManagerImpl) theFUA.getManager()).mJavaName = assemblyCacheInternal.getJavaClassName("expressionFUA");

            if (!(theFUA.getBuilder() instanceof JavaGeneratorExtended)) {
                // replace the builder with the rule assembler, carrying over its settings
                newBuilder.setDefinedPrimaryPageClass(theFUA.getBuilder().getDefinedPrimaryPageClass());
                newBuilder.setLocalParametersName(theFUA.getJavaBuilder().getLocalParametersName());
                newBuilder.setPagesAndClassesName(theFUA.getJavaBuilder().getPagesAndClassesName());
                newBuilder.setParametersName(theFUA.getJavaBuilder().getParametersName());
                theFUA.setBuilder(newBuilder);
            }

            usePage.putObject("pyFUAInstance", theFUA);
            usePage.putObject("pyAssembler", theFUA.getBuilder());
        } catch (FirstUseAssemblerException ex) {

            usePage.addMessage("FirstUseAssembler\t" + ex.getMessage());
            oLog.error("getExpressionFUA - exception", ex);
        }

        return usePage;
    }

    /**
     * Validates the Pages &amp; Classes table of the rule and, if indicated,
     * pushes the primary page descriptor.
     *
     * @param aKeyClass may be null.
     */
    private void editPagesAndClasses(String aTableName, ClipboardPage aStepPage, EngineClassDefinition.I aKeyClass, Assembler aFUA) {
        // The table must be a list property whose embedded class is Embed-PagesAndClasses.
        // Otherwise a message and a fatal log are the only result and nothing is pushed.
        ClipboardProperty pageTable = aStepPage.getProperty(aTableName);
        if ((pageTable == null) || (pageTable.getMode() != 'L') || !(((ClipboardPropertyAPI) pageTable).getPropertyInfo().getSpecificEmbeddedPageClass().equals("Embed-PagesAndClasses"))) {
            aStepPage.addMessage("FUAManager-BadPagesAndClassesName\t" + aTableName + '\t' + aStepPage.getString("pxObjClass"), ".pxObjClass");
            oLog.fatal("Invalid Pages&Classes property name (" + aTableName + ") specified for class " + aStepPage.getString("pxObjClass"));
        } else {
            ClipboardProperty paramList = null;
            // Parameters are read from the definition page only when the builder names a
            // parameters property.
            String paramName = aFUA.getJavaBuilder().getParametersName();
            if ((paramName != null) && (paramName.length() > 0)) {
                paramList = (ClipboardProperty) ((ClipboardPage) aFUA.getDefinitions()[0]).getIfPresent(paramName);
            }

            // When validation reports a primary page and there is no key class, the descriptor
            // stored under the empty name becomes a new step frame.
            if (FUAManagerImpl.validatePagesAndClasses(pageTable, paramList, aStepPage, aKeyClass, this.mKnownPages, ((FUAManagerImpl) aFUA.getManager()).mEditContext, aFUA)) {
                pushStepPage((PageDescriptor) this.mKnownPages.get(""), false);
            }

        }
    }

    /**
     * Validates the Pages &amp; Classes definitions of a rule.
     *
     * @param aRulePage - ClipboardPage containing rule definitions
     * @param aObjectClass - ClassDefinition of the rule
     * @param aPagesAndClassesProperty - ClipboardProperty containing the pages
     *            and classes definitions
     * @param aParameterProperty - ClipboardProperty containing the parameter
     *            definitions
     * @param aRuleSetContext - RuleSetContext of the page
     * @param aFUA - Executing FUA, if any
     */
    public static void validatePagesAndClasses(ClipboardPage aRulePage, EngineClassDefinition.I aObjectClass, ClipboardProperty aPagesAndClassesProperty, ClipboardProperty aParameterProperty, RulesetContext aRuleSetContext, Assembler aFUA) {
        // This public form validates into a throwaway map, so only page messages, the signature,
        // row fixes and rule references remain.
        FUAManagerImpl.validatePagesAndClasses(aPagesAndClassesProperty, aParameterProperty, aRulePage, aObjectClass, new HashMap(), aRuleSetContext, aFUA);
    }

    /**
     * Validates the Pages &amp; Classes definitions, records page descriptors in
     * aKnownPages, adds data page and named page references, and stores the
     * prompted page aliases as the XML signature of the step page.
     *
     * @param aKeyClass may be null.
     * @return true only if a primary page was defined and there is no key class
     */
    private static boolean validatePagesAndClasses(ClipboardProperty aPageTable, ClipboardProperty aParamList, ClipboardPage aStepPage, EngineClassDefinition.I aKeyClass, Map aKnownPages, RulesetContext aRuleSetContext, Assembler aFUA) {
        // The first pass records each named row's page and class, with $None as empty, $Class as
        // @baseclass and $Any as null. The path walk looks up declared intermediate pages by index
        // in these lists.
        List pageList = new ArrayList();
        List classList = new ArrayList();

        // Cache list of pages and classes
        for (Iterator pti = aPageTable.iterator(); pti.hasNext();) {
            ClipboardPage pacPage = ((ClipboardProperty) pti.next()).getPageValue();
            String sPACPage = (String) pacPage.getString("pyPagesAndClassesPage");
            String sPACClass = (String) pacPage.getString("pyPagesAndClassesClass");
            if (sPACPage.length() > 0) {
                pageList.add(sPACPage);
                if ((sPACClass == null) || (sPACClass.length() == 0) || sPACClass.equalsIgnoreCase("$None")) {
                    sPACClass = "";
                } else {
                    if (sPACClass.equalsIgnoreCase("$Class")) {
                        sPACClass = "@baseclass";
                    } else if (sPACClass.equalsIgnoreCase("$Any")) {
                        sPACClass = null;
                    }
                }

                classList.add(sPACClass);
            }
        }

        PageDescriptorFactory pageDescriptorFactory = null;
        StringBuilder signature;

        // Without an assembler, a new factory keyed on the key class (or @baseclass) creates
        // descriptors; with one, its manager does.
        if (aFUA == null) {
            pageDescriptorFactory = new PageDescriptorFactoryImpl(aKeyClass != null ? aKeyClass.getName() : "@baseclass");
        } else {
            pageDescriptorFactory = (PageDescriptorFactory) aFUA.getManager();
        }

        // The signature collects one alias element per prompted page.
        signature = StringBuilderFactory.acquire(2 * 1024);
        signature.append("<methodSignature><pyStepsPageAliases>");

        boolean primarySeen = false;

        int len = aPageTable.size();

        // Clipboard lists are indexed from 1. Removing a row steps idx and len back, so no row is
        // skipped.
        for (int idx = 1; idx <= len; idx++) {
            ClipboardPage pageSpec = aPageTable.getPageValue(idx);
            // Declarative page parameters are stripped before the name is checked.
            String originalPageName = PropertyReference.removeDeclarativePageParameters(pageSpec.getString("pyPagesAndClassesPage"));
            // Uses the assembler's thread if it has one, else the current thread from the
            // container.
            PRThread thread = aFUA != null && aFUA.getThread() != null ? aFUA.getThread() : ThreadContainer.get();
            // Rows whose page name fails validatePageName are skipped entirely.
            if (FUAHelperImpl.getInstance().validatePageName(originalPageName, pageSpec.getProperty("pyPagesAndClassesPage"))) {
                // A dotted name counts only when its first segment is a data page, which is added
                // as a rule reference. Other dotted names are skipped and never become known
                // pages.
                if (originalPageName.indexOf(".") > -1) {
                    final int indexOf = originalPageName.indexOf(".");
                    final String topPage = originalPageName.substring(0, indexOf);
                    if (thread.getPublicAPI().isValidDataPage(topPage)) {
                        if (oLog.isDebugEnabled()) {
                            oLog.debug("Adding data page: " + topPage + " as rule reference");
                        }
                        addDataPageAsRuleReference(aRuleSetContext, topPage, thread);
                    } else {
                        if (oLog.isDebugEnabled()) {
                            oLog.debug("skipping relative reference: " + originalPageName);
                        }
                    }
                } else {
                    // An undotted data page is likewise only added as a rule reference; other
                    // names go on as named pages.
                    if (thread.getPublicAPI().isValidDataPage(originalPageName)) {
                        if (oLog.isDebugEnabled()) {
                            oLog.debug("Adding data page: " + originalPageName + " as rule reference");
                        }
                        addDataPageAsRuleReference(aRuleSetContext, originalPageName, thread);
                    } else {
                        if (oLog.isDebugEnabled()) {
                            oLog.debug("Possible name page refernce: " + originalPageName);
                        }
                        String className = (String) pageSpec.getString("pyPagesAndClassesClass");
                        String pageName;

                        // The normalized reference gives the plain page name, empty when it cannot
                        // be parsed. The subscripted form from the helper is the key in
                        // aKnownPages.
                        PropertyReference.I pageReference = PropertyReference.getNormalizedPageReference(originalPageName);

                        pageName = (pageReference == null) ? "" : pageReference.toString();

                        FUAPagesAndClassesHelper.NormalizedReferenceForPandC pandcRef = new FUAPagesAndClassesHelper.NormalizedReferenceForPandC(originalPageName);
                        String pageNameWithSubscripts = pandcRef.toString();

                        // Only for non-declarative editing and a dotted normalized name. The walk
                        // starts from the class listed for the top page, or from the key class for
                        // a leading dot, and asks the dictionary about each remaining property.
                        if ((aFUA != null) && !((FUAManagerImpl) aFUA.getManager()).mIsDeclarativeEditing && !((FUAManagerImpl) aFUA.getManager()).mRuntime && ((pageName.length() > 0) && (pageName.indexOf(".") != -1))) {
                            String curRef = "";
                            String remRef = pageName;
                            String theClass = "";
                            String topLevelPage = "";
                            boolean pageNotFound = false;
                            ImmutablePropertyInfo propInfo = null;
                            if (!pageName.startsWith(".")) {
                                // find class for first partial subscript
                                topLevelPage = PropertyReference.getFirstPage(pageName);
                                int ind = pageList.indexOf(topLevelPage);
                                if (ind == -1) {
                                    pageNotFound = true;
                                } else {
                                    theClass = (String) classList.get(ind);
                                    curRef = topLevelPage;
                                    // E.g. Top.A.B with Top listed: the class comes from
                                    // classList, curRef becomes Top and remRef .A.B.
                                    remRef = remRef.substring(remRef.indexOf(".", 1), remRef.length());
                                }
                            } else {
                                theClass = aKeyClass.getName();
                            }
                            // step through name until end reached
                            while (!pageNotFound && remRef.indexOf(".") != -1) {
                                ClassInfo ci = (ClassInfo) aRuleSetContext.getDictionary().getClassInfo(theClass);
                                propInfo = (ImmutablePropertyInfo) ((EngineClassInfo) ci).getImmutablePropertyInfo(remRef, true);

                                if (propInfo == null) {
                                    break;
                                }

                                // truncate remRef to next subscript, set classname
                                if (remRef.indexOf(".", 1) == -1) { // final subscript
                                    curRef = "";
                                    remRef = "";
                                } else {
                                    curRef = curRef.concat(remRef.substring(0, remRef.indexOf(".", 1)));
                                    remRef = remRef.substring(remRef.indexOf(".", 1), remRef.length());
                                    int iCurRef = pageList.indexOf(curRef);
                                    if (iCurRef != -1) {
                                        theClass = (String) classList.get(iCurRef);
                                    } else {
                                        theClass = ((ImmutablePropertyInfo) propInfo).getEmbeddedPageClass();
                                        // Embedded class markers map like the table's: - and
                                        // $CLASS to @baseclass, $ANY or empty to empty.
                                        if ((theClass.equalsIgnoreCase("-")) || (theClass.equalsIgnoreCase("$CLASS"))) {
                                            theClass = "@baseclass";
                                        } else if (theClass.equalsIgnoreCase("$ANY") || theClass.equalsIgnoreCase("")) {
                                            theClass = "";
                                        }
                                    }
                                }
                            }
                        }

                        // reject duplicate page definitions
                        if (aKnownPages.containsKey(pageNameWithSubscripts)) {
                            // Duplicate rows are reported on the row and left out of the known
                            // pages, the signature and the references.
                            pageSpec.addMessage(StringUtils.concat(0, "FUAManager-DuplicatePage\t", pageNameWithSubscripts), ".pyPagesAndClassesPage");
                        } else {

                            // An empty class on a named row is written back as $None and treated
                            // as no class. An empty row is dropped when the table has other rows;
                            // a lone empty row is kept as a primary page with no class.
                            if ((className == null) || (className.length() == 0)) {
                                if (pageName.length() > 0) {
                                    className = "$None";
                                    pageSpec.putString("pyPagesAndClassesClass", className);
                                } else if (len > 1) { // drop a blank row if others are defined
                                    aPageTable.remove(idx);
                                    idx--;
                                    len--;
                                    continue;
                                }
                                className = "";
                            } else {
                                // Same markers as the first pass: $Class to @baseclass, $None to
                                // empty, $Any to null.
                                if (className.equalsIgnoreCase("$Class")) {
                                    className = "@baseclass";
                                } else if (className.equalsIgnoreCase("$None")) {
                                    className = "";
                                } else if (className.equalsIgnoreCase("$Any")) {
                                    className = null;
                                }
                            }

                            // A row is a parameter when a parameter has the same name and type
                            // page, ignoring case of the type.
                            boolean isParameter = false;
                            if (aParamList != null) {
                                for (Iterator pli = aParamList.iterator(); pli.hasNext();) {
                                    ClipboardPage cp = ((ClipboardProperty) pli.next()).getPageValue();
                                    if (cp.getString("pyParametersParamName").equals(pageName) && cp.getString("pyParametersParamType").equalsIgnoreCase("page")) {
                                        isParameter = true;
                                    }
                                }
                            }

                            // An empty class from the factory for a named class means the class
                            // name did not resolve, and the entry is kept with no class.
                            PageDescriptor thisPage = pageDescriptorFactory.createPageDescriptor(pageNameWithSubscripts, null, className, false, isParameter, false);

                            // A named class that came back empty from the factory is reported, and
                            // the row goes on with a null class; a primary row still counts as
                            // seen.
                            if ((className != null) && (className.length() > 0) && (thisPage.getClassName().length() == 0)) {
                                pageSpec.addMessage(StringUtils.concat(0, "FUAManager-BadClassName\t", className), ".pyPagesAndClassesClass");

                                className = null;

                                if (pageName.length() == 0) {
                                    primarySeen = true;
                                }
                            } else {
                                if (className != null) {
                                    if (!thisPage.getClassName().equals(className)) {
                                        // normalize the case of the class name
                                        if (thisPage.getClassName().equalsIgnoreCase(className)) {
                                            className = thisPage.getClassName();
                                            pageSpec.putString("pyPagesAndClassesClass", className);
                                        }
                                    }

                                    // In non-declarative editing, a named class needs a default
                                    // Rule-Obj-Class in the ruleset context, else the row gets a
                                    // prerequisite message; database errors are only logged.
                                    if ((aFUA != null) && !((FUAManagerImpl) aFUA.getManager()).mIsDeclarativeEditing && !((FUAManagerImpl) aFUA.getManager()).mRuntime && (className.length() > 0)) {
                                        StringMap classKeys = new HashStringMap();
                                        classKeys.putString("pxObjClass", "Rule-Obj-Class");
                                        classKeys.putString("pyClassName", className);

                                        try {
                                            if ((aRuleSetContext != null) && (aRuleSetContext.openDefault(classKeys) == null)) {
                                                pageSpec.addMessage(StringUtils.concat(0, "Validate-InvalidForPreReq\t", className), ".pyPagesAndClassesClass");
                                            }
                                        } catch (DatabaseException de) {
                                            oLog.error("Database error trying to add rule reference for \"" + className + "\"", de);
                                        }
                                    }
                                }

                                // primary page: the class must agree with the key class
                                if (pageName.length() == 0) {
                                    // The empty page name marks the primary page.
                                    primarySeen = true;
                                    // With a key class, a named class that differs must be an
                                    // ancestor or instance of it. If so, the row is rewritten to
                                    // the key class with a notice and the descriptor follows;
                                    // otherwise a conflict is reported and the row keeps its
                                    // class.
                                    if ((aKeyClass != null) && !aKeyClass.getName().equals(className) && ((className == null) || (className.length() != 0)) && (className != null)) {
                                        if (!aKeyClass.isAncestorOf(className) && !aKeyClass.isInstanceOf(className)) {
                                            pageSpec.addMessage(StringUtils.concat(0, "FUAManager-SpecClassConflict\t", className, "\t", aKeyClass.getName()), ".pyPagesAndClassesClass");
                                        } else {
                                            pageSpec.putString(".pyPagesAndClassesClass", aKeyClass.getName());
                                            if (className != null) {
                                                pageSpec.addMessage("FUAManager-MatchPrimaryClass", ".pyPagesAndClassesClass");
                                            }

                                            thisPage.setClass(aKeyClass.getName(), false);
                                        }
                                    }
                                }
                            }
                            // Rows whose class failed to resolve are still recorded, with the
                            // descriptor the factory returned.
                            aKnownPages.put(pageNameWithSubscripts, thisPage);
                            // Prompted pages must have names starting with prompt and be plain
                            // page names. Each adds "<" plus its name followed by the alias
                            // attributes to the signature.
                            final boolean isPagePromptedFor = "Prompt".equals(pageSpec.getString("pyPagesAndClassesMode"));
                            if (isPagePromptedFor) {
                                if (!pageName.startsWith("prompt")) {
                                    pageSpec.addMessage(StringUtils.concat(0, "FUAManager-PromptPageName\t", pageName), ".pyPagesAndClassesPage");
                                }

                                if (!BasicReference.validPageName(pageName)) {
                                    pageSpec.getProperty("pyPagesAndClassesPage").addMessage("pzPromptPageCannotBeReference\t" + pageName);
                                }

                                signature.append('<').append(pageNameWithSubscripts).append(sPageAliasSignature);
                            }

                            // record named page references in the ruleset context of the step page
                            try {
                                // Non-parameter, non-prompted named pages are registered on the
                                // step page's ruleset context under their top-level name, skipping
                                // px pages; the class is null for $Any. A database error aborts as
                                // a runtime exception.
                                if (!isParameter && !isPagePromptedFor && pageName.length() > 0 && pageReference != null) {
                                    final String pageOnlyName;
                                    if (pageName.indexOf(".") == -1) {
                                        pageOnlyName = pageName;
                                    } else {
                                        pageOnlyName = pageReference.getTopLevelPageName();
                                    }

                                    if ((pageOnlyName.length() > 0) && !pageOnlyName.startsWith("px")) {
                                        ((ClipboardPageAPI) aStepPage).getRulesetContext().addNamedPageReference(pageOnlyName, className);
                                    }
                                }
                            } catch (DatabaseException ex) {
                                throw new PRRuntimeException(ex);
                            }

                        }
                    }
                }
            }
        }

        // The signature is stored even when nothing is prompted, as an empty alias list.
        signature.append("</pyStepsPageAliases></methodSignature>");
        aStepPage.putString("pyXMLSignature", StringBuilderFactory.exchangeForString(signature));

        // Without a primary row, a non-exact primary descriptor for the key class goes in under
        // the empty name. The result is true only when a primary row exists and there is no key
        // class, the case in which editPagesAndClasses pushes it.
        if (!primarySeen && (aKeyClass != null)) {
            aKnownPages.put("", pageDescriptorFactory.createPageDescriptor("", null, aKeyClass.getName(), false, false, true));
        } else if (primarySeen && (aKeyClass == null)) {
            return true;
        }
        return false;

    }

    private static void addDataPageAsRuleReference(RulesetContext aRuleSetContext, String aDataPageName, PRThread thread) {
        // Keys come from a pooled map and are released once the ruleset context has recorded the
        // data page reference.
        StringMap aPropertyKeys = HashStringMapFactory.acquire();
        ((DeclarativePageUtilsAPI) ((IPRThread) thread).getDeclarativePageUtils()).populateRuleReferenceKeysOfDeclarePage(aPropertyKeys, aDataPageName);
        aRuleSetContext.addDataPageAsRuleReference(aPropertyKeys);
        HashStringMapFactory.release(aPropertyKeys);
    }

    /**
     * Creates the assembler for the given class and aspect.
     * @param aContext
     * @param aClass
     * @param aAspect
     * @param def
     * @return the assembler
     * @throws FirstUseAssemblerException
     */
    public static Assembler getFUAInstance(Object aContext, EngineClassDefinition.I aClass, RulesAspect aAspect, StringMap def) throws FirstUseAssemblerException {

        // A missing context gets a new runtime manager for the class, or for a null class name.
        if (aContext == null) {
            String objClass = null;

            if (aClass != null) {
                objClass = aClass.getName();
            }

            aContext = new FUAManagerImpl(objClass, true);
        }

        try {
            Assembler theFUA;
            // Relay definitions replace the aspect's constructor.
            Constructor ctor = aAspect.getConstructor();

            // a relay definition supplies its own constructor
            if (aAspect.hasRelayDefinition()) {
                ctor = RelayToExternalAssembler.getConstructorFor(aAspect);
            }

            Class declaringClass = ctor.getDeclaringClass();
            // Assembler subclasses are built with the parent assembler (or null), may swap
            // themselves for an alternate chosen by pzImplVersion, and act as their own builder.
            // Any other class is a builder built with a plain Assembler that owns the manager.
            if (Assembler.class.isAssignableFrom(declaringClass)) {
                Object[] ctorArgs = new Object[1];
                if (aContext instanceof Assembler) {
                    ctorArgs[0] = aContext;
                } else {
                    ctorArgs[0] = null;
                }

                theFUA = (Assembler) ctor.newInstance(ctorArgs);

                String ruleVersion = null;
                if (def != null && def.containsKey("pzImplVersion")) {
                    ruleVersion = def.getString("pzImplVersion");
                }
                theFUA = theFUA.getAlternateAssembler(ruleVersion, aContext);

                // The manager is set here only when the context is a manager; with a parent
                // assembler it is left to the constructed class.
                if (aContext instanceof FUAManagerImpl) {
                    theFUA.setManager((FUAManagerImpl) aContext);
                }

                theFUA.setBuilder((GenericAssembler) theFUA);
            } else {
                // the class is a builder: wrap it in a plain Assembler
                aContext = aContext instanceof Assembler ? ((Assembler) aContext).getManager() : aContext;
                // A context that is neither an assembler nor a manager fails this cast, and the
                // catch turns it into FailedFUActor.
                theFUA = new Assembler((FUAManagerImpl) aContext);

                Object[] ctorArgs = ObjectArrayFactory.acquire(theFUA);
                try {
                    theFUA.setBuilder((JavaGenerator) ctor.newInstance(ctorArgs));
                } finally {
                    ObjectArrayFactory.release(ctorArgs);
                }
            }

            theFUA.setDefininingClass(aClass);
            theFUA.setAspect(aAspect.getAspectName(), aAspect.getSourceProperty());
            return theFUA;
        } catch (Exception aErr) {
            // Every failure, including reflection and cast errors, is rethrown as FailedFUActor
            // with the class name.
            String className = (aClass == null ? " null" : aClass.getName());
            throw new FirstUseAssemblerException("FUAManager-FailedFUActor\t" + className, aErr);
        }
    }

    /**
     * Creates an adapter to assemble from IL in runtime mode.
     *
     * @param ast The IL to assemble from
     *
     * @return a configured adapter
     */
    public static ASTToLegacyAdapter createILAdapter(ASTUnit ast) {
        return FUAManagerImpl.createILAdapter(ast, true);
    }

    public static ASTToLegacyAdapter createILAdapter(ASTUnit ast, boolean isRuntime) {
        String className = ast.getRuleType().getClassName();

        // The adapter is its own builder, and initialize is not called here.
        FUAManagerImpl manager = new FUAManagerImpl(!isRuntime, isRuntime, className);
        ASTToLegacyAdapter adapter = new ASTToLegacyAdapter(manager, ast);
        adapter.setBuilder(adapter);
        adapter.setDefininingClass(PREngineProvider.getData().getClass(className));
        adapter.setAspect(ast.getAspect().name(), null);

        return adapter;

    }


    /**
     * Registers an import; a leading "import " and trailing ";" are stripped.
     *
     * @param aImport - Class or package string (ie "com.lanritec.belvarex." )
     * @param aExplicit - true if this is an explicit import (not "*")
     */
    @Override
    public void addImport(String aImport, boolean aExplicit) {
        // Null input, or input that is empty after stripping, is ignored.
        if (aImport == null) {
            return;
        }

        // E.g. "import java.util.List;" becomes java.util.List and splits after the last dot into
        // package java.util. and class List. "com.x." or "com.x.*" gives an empty or * class and
        // imports the whole package.
        if (aImport.startsWith("import ")) {
            aImport = aImport.substring(7);
        }

        aImport = aImport.trim();

        // Strips any number of trailing semicolons, trimming after each.
        while (aImport.endsWith(";")) {
            int len = aImport.length();
            aImport = aImport.substring(0, len > 0 ? len-1 : 0).trim();
        }

        if (aImport.length() == 0) {
            return;
        }

        int pos = aImport.lastIndexOf('.');
        pos++;
        final String packageName = aImport.substring(0, pos);
        final String className = aImport.substring(pos);

        // A whole package is stored as a null set, replacing any class set already collected;
        // later class imports for that package are ignored because the set stays null.
        if (className.length() == 0 || className.equals("*")) { // whole package
            mImports.put(packageName, null);
        } else {
            if (mImports.containsKey(packageName)) {
                SortedSet classes = (SortedSet) mImports.get(packageName);
                if (classes != null) {
                    classes.add(className);
                }
                // a null set means the whole package is already imported
            } else {
                SortedSet classes = new TreeSet();
                classes.add(className);
                mImports.put(packageName, classes);
            }
        }
    }

    /**
     * @param aFromFUA - FUA for all adds.
     * @param aKeys Map containing Expression elements providing assembly keys
     * @param aAspect
     * @param aPrimary boolean flag to allow redirection of code
     */
    @Override
    public void addCode(Assembler aFromFUA, ExpressionMap aKeys, String aAspect, boolean aPrimary) throws FirstUseAssemblerException {
        addCode(aFromFUA, aKeys, aAspect, aPrimary, null);
    }

    /**
     * Creates an embedded assembler for the rule identified by aKeys. If all keys
     * are literals and this is a runtime assembly, the rule is assembled in-line;
     * otherwise a method call is generated.
     *
     * @param aFromFUA
     * @param aKeys
     * @throws FirstUseAssemblerException
     */
    @Override
    public void addCode(Assembler aFromFUA, ExpressionMap aKeys, String aAspect, boolean aPrimary, PageDescriptor aPageDesc) throws FirstUseAssemblerException {
        Expression elem;
        String keyString;

        elem = aKeys.getExpression("pxObjClass");
        // pxObjClass must be a literal string expression (type 0); the other keys must also be
        // type 0 below.
        if ((elem == null) || (elem.getType() != 0) || !elem.isLiteral()) {
            throw new FirstUseAssemblerException("FUAManager-MissingObjClass");
        }

        String ruleClass = ((StringExpression) elem).toString();

        if ((ruleClass == null) || (ruleClass.length() == 0)) {
            throw new FirstUseAssemblerException("FUAManager-NoKeyObjClass");
        }

        EngineClassDefinition.I thisClass = (EngineClassDefinition.I) PREngineProvider.getData().getClass(ruleClass);

        if (thisClass == null) {
            throw new FirstUseAssemblerException("FUAManager-BadKeyObjClass\t" + ruleClass);
        }

        // Aspect resolution uses this manager's thread, so the manager must be initialized first.
        RulesAspect aaRef = RulesAspectCache.getAspect(mThread, thisClass, aAspect);

        // The nested assembler is built with the calling assembler as context and gets fresh keys
        // that hold only the class name so far.
        Assembler theFUA = getFUAInstance(aFromFUA, thisClass, aaRef, null);

        theFUA.setKeys(new HashStringMap());
        theFUA.getKeys().putString("pxObjClass", thisClass.getName());
        boolean haveAllKeys = true;

        // Key properties are walked in the class's order. Inheriting classes skip the first one
        // and handle pyClassName separately.
        Iterator iter = theFUA.getDefiningClass().getKeyPropertyList().iterator();

        if (theFUA.getDefiningClass().usesInheritance()) {
            iter.next();
            Expression keyExpr = aKeys.getExpression("pyClassName");
            PageDescriptor stepPage = getStepPage();
            // Without a pyClassName key the step page supplies the class; at runtime only an
            // exact-class step page counts. A non-literal pyClassName also leaves the keys
            // incomplete.
            if (keyExpr == null) {
                if ((stepPage == null) || (stepPage.getClassName() == null) || (mRuntime && !stepPage.isExactClass())) {
                    haveAllKeys = false;
                }
            } else {
                if (keyExpr.getType() != 0) {
                    throw new FirstUseAssemblerException("FUAManager-MissingKey\tpyClassName");
                }

                if (keyExpr.isLiteral()) {
                    String className = ((StringExpression) keyExpr).toString();
                    theFUA.getKeys().putString("pyClassName", className);
                } else {
                    haveAllKeys = false;
                }
            }
            if (haveAllKeys) {
                String stepClass = stepPage == null ? null : stepPage.getClassName();
                theFUA.getClassName(stepClass);
            }
        }

        // Each remaining key must be present and of string type, else the whole add fails.
        // Non-literal values only prevent in-line assembly.
        while (iter.hasNext()) {
            String keyName = (String) iter.next();
            Expression keyExpr = aKeys.getExpression(keyName);
            if ((keyExpr == null) || (keyExpr.getType() != 0)) {
                throw new FirstUseAssemblerException("FUAManager-MissingKey\t" + keyName);
            }

            if (keyExpr.isLiteral()) {
                theFUA.getKeys().putString(keyName, ((StringExpression) keyExpr).toString());
            } else {
                haveAllKeys = false;
            }

        }

        // In-line assembly needs all keys literal and a runtime manager; editing always generates
        // a call.
        boolean assemble = false;

        if (haveAllKeys) {
            theFUA.getRules(aPageDesc);
            assemble = mRuntime;
        }

        // Non-primary code goes to the support buffer; focus is restored in the outer finally.
        if (!aPrimary) {
            focusOnSupport();
        }

        try {
            if (assemble) {
                keyString = theFUA.getCacheKey().toString();
                // Keys are compared upper-cased, so the recursion check ignores case.
                keyString = StringUtils.toUpperCase(null, keyString);
                // detect a rule recursively referencing itself from the same caller
                int idx = this.mCallStack.size() - 1;
                // A repeat of this key right after the current caller means that caller reaches it
                // again. E.g. stack R,B,A,B adding A: the caller is B, the scan finds A at index 2
                // with B at index 1, and it throws. With R,B adding A, A is pushed. Index 0 is
                // never checked as a match.
                if (idx > 0) {
                    String caller;
                    caller = (String) this.mCallStack.get(idx);
                    for (; idx > 0; idx--)
                    {
                        if (keyString.equals(this.mCallStack.get(idx))) {
                            String caller1 = (String) this.mCallStack.get(idx - 1);
                            if (caller.equals(caller1)) {
                                oLog.error(String.format("Recursive Reference: keyString = %s, caller = %s", keyString, caller));
                                throw new FirstUseAssemblerException("FUAManager-RecursiveReference");
                            }
                        }
                    }
                }
                this.mCallStack.add(keyString);

                theFUA.setInAccess(true);
                theFUA.setEffectiveDefiningClassFromDefinition();
                // methodAccess runs with in-access mode set. Result 0 emits nothing and pops the
                // stack entry; 1 assembles in place without methodFinish; 2 assembles into the
                // support buffer and finishes the method there; any other value is rejected.
                byte access = theFUA.getJavaBuilder().methodAccess(aKeys);

                theFUA.setInAccess(false);
                switch (access) {
                    case 0:
{
                        this.mCallStack.remove(this.mCallStack.size() - 1);
                        return;
                    }
                    case 1:
{
                        break;
                    }
                    case 2:
{
                        focusOnSupport();
                        break;
                    }
                    default:
                        throw new FirstUseAssemblerException("FUAManager-BadAccess\t" + access);
                }

                // Focus moved for case 2 is restored even if assembly throws.
                try {
                    theFUA.assemble();
                    if (access != 1) {
                        theFUA.getJavaBuilder().methodFinish();
                    }
                } finally {
                    if (access == 2) {
                        restoreFocus();
                    }
                }

                // Popped only after assembly completes.
                this.mCallStack.remove(this.mCallStack.size() - 1);
            } else {
                // Incomplete keys or editing produce a runtime call with the key expressions
                // instead.
                theFUA.getJavaBuilder().methodCall(null, aKeys);
            }
        } finally {
            if (!aPrimary) {
                restoreFocus();
            }

        }

    }

    /**
     * Appends the argument to the focused code buffer.
     *
     * @param aCode Code to be added to the the current code
     */
    @Override
    public StringBuffer addCode(String aCode) {
        return this.mCodeBuffer.addCode(aCode);
    }

    /**
     * Appends the argument to the support code buffer.
     *
     * @param aCode Code to be added to the the current code
     */
    @Override
    public StringBuffer addToSupport(String aCode) {
        return this.mCodeBuffer.addToSupport(aCode);
    }

    StringBuffer getPrimaryCode() {
        return this.mCodeBuffer.getPrimaryCode();
    }

    String getAndReleaseCode() {
        return this.mCodeBuffer.getAndReleaseCode();
    }

    String getAndReleaseSupport() {
        return this.mCodeBuffer.getAndReleaseSupport();
    }

    /**
     * Focuses so that code generated will be added to the support code buffer.
     */
    @Override
    public void focusOnSupport() {
        this.mCodeBuffer.focusOnSupport();
    }

    /**
     * Restores focus so that code generated will be added to the default (main)
     * code buffer.
     */
    @Override
    public void restoreFocus() {
        this.mCodeBuffer.restoreFocus();
    }

    @Override
    public CodeBuffer getCodeBuffer() {
        return this.mCodeBuffer;
    }

    /**
     * Records a dependency on the instance identified by aKeys.
     *
     * @param aKeys keys of the instance
     * @param aClassDef ClassDefinition of the rule
     */
    @Override
    public void noteInstanceUsed(StringMap aKeys, ClassDefinition aClassDef) {
        noteInstanceUsed(aKeys, aClassDef, null);
    }

    /**
     * Records a dependency on the instance identified by aKeys.
     *
     * @param aKeys keys of the instance
     * @param aClassDef ClassDefinition of the rule
     * @param pageDesc page used to resolve the rule
     */
    @Override
    public void noteInstanceUsed(StringMap aKeys, ClassDefinition aClassDef, PageDescriptor pageDesc) {
        // Auto-chaining is turned off for the lookups and restored to its previous value in
        // finally, also on the early returns.
        boolean isAutoChainingDisabled = this.mThread.getDisableAutoChaining();
        this.mThread.setDisableAutoChaining(true);
        String ruleName = null;

        try {
            String className = aKeys.getString("pxObjClass");
            // A missing class definition, or one whose name differs from pxObjClass ignoring case,
            // is replaced by a lookup of pxObjClass. An unknown class records nothing.
            if (aClassDef == null) {
                aClassDef = ((EngineClassDefinition.I) PREngineProvider.getData().getClass(className));

                if (aClassDef == null) {
                    return;
                }
            } else if (!aClassDef.getName().equalsIgnoreCase(className)) {
                aClassDef = ((EngineClassDefinition.I) PREngineProvider.getData().getClass(className));
                if (aClassDef == null) {
                    return;
                }
            }

            ruleName = ((InstanceNameAPI) PREngineProvider.getData().getInstanceName()).getFamilyName(aClassDef, aKeys);
            String pxInsId = ((InstanceNameAPI) PREngineProvider.getData().getInstanceName()).getInsId(aKeys, aClassDef);
            boolean excludeFromAA = false;
            // Exclusion from AA needs the exact text true in pzExcludeFromAA.
            if (aKeys.containsKey("pzExcludeFromAA")) {
                excludeFromAA = "true".equals(aKeys.getString("pzExcludeFromAA"));
            }
            this.mThread.setDisableAutoChaining(true);
            // The checksum is taken from the keys' blob and carried into the dependency.
            int checksum = VirtualTableAssemblerDataAccessImpl.extractChecksumFromBlob(aKeys);
            noteInstanceUsed(className,
                    ruleName,
                    aKeys.getString("pzInsKey"),
                    aKeys.getString("pxUpdateDateTime"),
                    aKeys.getString("pyRuleSet"),
                    aKeys.getString("pyRuleSetVersion"),
                    pxInsId,
                    pageDesc,
                    excludeFromAA,
                    checksum );
        } catch (NullPointerException e) {
            // A null pointer, bad class or bad input is only logged, and the call returns
            // normally.
            oLog.error("Intercepted ", e);
        } catch (BadClassDefinitionException badClEx) {
            oLog.error("Bad Class Defintion when trying to get pxInsId for Dependency. Rule name = " + ruleName, badClEx);
        } catch (BadInputException badInEx) {
            oLog.error("Bad Input when trying to get pxInsId for Dependency. Family name = " + ruleName, badInEx);
        } finally {
            this.mThread.setDisableAutoChaining(isAutoChainingDisabled);
        }
    }

    /**
     * Records a dependency described by aMetaData.
     *
     * @param aMetaData information about the dependency.
     */
    @Override
    public void noteInstanceUsed(RuleDependencyInformation aMetaData) {
        String insId;

        // Returns early unless the information names a specific rule, or has both a nonempty
        // requested class and a nonempty family name.
        if ((aMetaData == null) || !(aMetaData.identifiesSpecificRule() || ((aMetaData.getRequestedObjClass() != null) && (aMetaData.getFamilyName() != null) && (aMetaData.getRequestedObjClass().length() > 0) && (aMetaData.getFamilyName().length() > 0)))) {
            return;
        } else {
            insId = aMetaData.getFamilyName();
        }

        final char delim = PREngineProvider.getData().getInstanceName().getInstanceNameDelimiter();

        try {
            final EngineClassDefinition.I classDef = PREngineProvider.getData().getClassMap().getDef(aMetaData.getRequestedObjClass());

            // inheriting classes need the instance name delimiter in front of the id
            if ((classDef != null) && classDef.usesInheritance()) {
                // For inheriting classes the id gets the instance name delimiter in front unless
                // it is already there. A bad class is logged and the name is used without the
                // prefix.
                if (insId.charAt(0) != delim) {
                    insId = delim + insId;
                }
            }
        } catch (BadClassDefinitionException badClEx) {
            oLog.error("Bad Class Defintion when trying to get pxInsId for Dependency. Family name = " + aMetaData.getFamilyName(), badClEx);
        }
        // Recorded as included in AA with checksum 0, using the descriptor that served rule
        // resolution.
        noteInstanceUsed(aMetaData.getRequestedObjClass(),
                aMetaData.getFamilyName(),
                aMetaData.getInsKey(),
                aMetaData.getUpdateDateTime(),
                aMetaData.getRuleSet(),
                aMetaData.getRulesetVersion(),
                insId,
                aMetaData.getPageDescriptorUsedForRuleResolution(),
                false,
                0);
    }

    /**
     * Records a dependency on a property. Obsolete; throws unless enabled by setting.
     *
     * @param aClassName Full name of the class containing the property
     * @param aPropertyName Name of the property used
     */
    @Override
    public void notePropertyUsed(String aClassName, String aPropertyName) {
        if (throwExceptionForObsoletePropertyUsedAPI) {
            oLog.error("Obsolete notePropertyUsed(String,String) API called. Change logic to use new API notePropertyUsed(String,String,PageDescriptor) instead.");
            throw new InvalidParameterException("Obsolete notePropertyUsed(String,String) API called. Change logic to use new API notePropertyUsed(String,String,PageDescriptor) instead.");
        }
        // Otherwise recorded with no page descriptor.
        this.notePropertyUsed(aClassName, aPropertyName, null);
    }

    /**
     * Records a dependency on a property.
     *
     * @param aClassName Full name of the class containing the property
     * @param aPropertyName Name of the property used
     * @param aPageDesc Page descriptor used for resolving the rule
     */
    @Override
    public void notePropertyUsed(String aClassName, String aPropertyName, PageDescriptor aPageDesc) {
        final String insKey;
        String familyName;
        String insId;
        String updateDateTime;
        String ruleSet;
        String rulesetVersion;
        String cleanPropertyName;

        // strip a leading dot
        if (aPropertyName != null && aPropertyName.charAt(0) == '.') {
            if (oLog.isDebugEnabled()) {
                oLog.debug(String.format("Removed trailing dot from property %s during notePropertyUsed", aPropertyName));
            }
            cleanPropertyName = aPropertyName.substring(1);
        } else {
            cleanPropertyName = aPropertyName;
        }
        // An empty instance key from the dictionary records nothing.
        insKey = EngineDictionary.getInstance().getInstanceKey(aClassName, cleanPropertyName);

        if (insKey.length() == 0) {
            return;
        }

        familyName = EngineDictionary.getInstance().getFamilyName(aClassName, cleanPropertyName);
        final char delim = PREngineProvider.getData().getInstanceName().getInstanceNameDelimiter();

        // The id is the family name with the delimiter prefixed, unless it already starts with it.
        if (familyName.charAt(0) != delim) {
            insId = delim + familyName;
        } else {
            insId = familyName;
        }

        updateDateTime = EngineDictionary.getInstance().getUpdateDateTime(aClassName, cleanPropertyName);
        ruleSet = EngineDictionary.getInstance().getRuleSet(aClassName, cleanPropertyName);
        rulesetVersion = EngineDictionary.getInstance().getRuleSetVersion(aClassName, cleanPropertyName);

        // Recorded as a Rule-Obj-Property dependency, which the skip flag may filter out.
        noteInstanceUsed("Rule-Obj-Property", familyName, insKey, updateDateTime, ruleSet, rulesetVersion, insId, aPageDesc, false, 0);
    }

    /**
     * Adds an extra entry to the list of rules used.
     *
     * @param aValue - String representing the dependency
     */
    @Override
    public void noteAdditionalDependency(String aValue) {
        // Goes only into the hashed rule list, not into mUsedRules or the dependency arrays.
        this.mRuleList.add(aValue);
    }

    private boolean addRuleToDependencies(String aClassName, String aFamilyName, String aInsKey, String rulesetName, String rulesetVersion, String aInsId, boolean aExcludeThisDepFromAA) {
        return addRuleToDependencies(aClassName, aFamilyName, aInsKey, rulesetName, rulesetVersion, aInsId, null, aExcludeThisDepFromAA, 0);
    }

    /**
     * Adds rule information into mUsedRules.
     *
     * @param aClassName String rule class name
     * @param aFamilyName String containing the family name of the rule that is used.
     * @param aInsKey String containing the instance key of the rule that is
     *            used.
     * @param pageUsedInJavaDoc page used for resolution
     * @return true if the dependency was recorded, false if it was filtered out.
     */
    private boolean addRuleToDependencies(String aClassName, String aFamilyName, String aInsKey, String rulesetName, String rulesetVersion, String aInsId, PageDescriptor pageUsedInJavaDoc, boolean aExcludeDepFromAA, int aChecksum) {

        // Unknown classes are logged with a stack trace and refused.
        final EngineClassDefinition.I thisClass = PREngineProvider.getData().getClassMap().getDefOrNull(aClassName);
        if (thisClass == null) {
            oLog.error("Attempting to add a rule dependency for undefined class: (" + aClassName + ")", new Throwable());

            return false;
        }

        if (mSkipPropertyDepsForThisRuleType && "Rule-Obj-Property".equals(aClassName)) {
            oLog.debug("dependency filtered out because it's a property in an Assembled class that does not care about properties  topLeveRuleType=" + this.mTopLevelRuleType + " dep class=" + aClassName + " dep Ins Key" + aInsKey);
            return false;
        }

        if (oLogExplicitInline.isDebugEnabled() && isRuntime() && thisClass.usesInheritance() && pageUsedInJavaDoc == null && !aExcludeDepFromAA) {
            oLogExplicitInline.debug("Missing page descriptor for in-lined dependency: " + aInsKey, new Throwable());
        }

        // Field values whose family name exceeds 255 characters are refused.
        if ("Rule-Obj-FieldValue".equals(aClassName) && aFamilyName.length() > 255) {
            oLog.warn("dependency filtered out because it's a string message which is longer than the maximum column length for this property on the field value class.  topLeveRuleType=" + this.mTopLevelRuleType + " dep class=" + aClassName + " dep Ins Key" + aInsKey);
            return false;
        }

        String key = aClassName;
        // One set per rule class, created on first use.
        Set<DepBean> classSet = this.mUsedRules.get(key);

        if (classSet == null) {
            classSet = new HashSet<DepBean>();
            this.mUsedRules.put(key, classSet);
        }

        String appliesToClassName = "";
        // For inheriting classes whose key has at least four space-separated parts, the second
        // part is the applies-to class, e.g. P Q R S gives Q; otherwise it stays empty.
        if ((aInsKey != null) && (thisClass.usesInheritance())) {
            String[] keyparts = aInsKey.split(" ");
            if (keyparts.length > 3) {
                appliesToClassName = keyparts[1];
            }
        }

        DepBean depToAdd = new DepBean(aFamilyName, appliesToClassName, rulesetName, rulesetVersion, aInsKey, aInsId, pageUsedInJavaDoc, aExcludeDepFromAA, aChecksum);

        // When an equal dependency exists and this one is included in AA, an existing excluded
        // entry is replaced by it, so the included version with its page descriptor wins; an
        // existing included entry is kept.
        if (!classSet.add(depToAdd)) {
            // an equal dependency that was excluded from AA is replaced by this included one
            if (!aExcludeDepFromAA) {
                boolean remove = false;
                for (DepBean b : classSet) {
                    if (depToAdd.equals(b)) {
                        remove = b.excludeFromAA;
                        break;
                    }
                }
                if (remove) {
                    classSet.remove(depToAdd);
                    classSet.add(depToAdd);
                }
            }
        }

        if (oLog.isInfoEnabled()) {
            String msg = "adding dep. " + aClassName + ":" + aFamilyName +
                    (aInsKey == null ? " (no inskey provided)"
                            : " (from inskey " + aInsKey + ")") +
                    (appliesToClassName == null ? " (no fromClassName provided)"
                            : " (fromClassName = " + appliesToClassName + ")") +
                    " (rulesetName = " + rulesetName + ") (rulesetVersion = " + rulesetVersion + ") while assembling " + (this.mRuleList.size() == 0 ? "unknown" : this.mRuleList.get(0));

            if (oLog.isDebugEnabled()) {
                oLog.debug(msg, new Throwable());
            } else {
                oLog.info(msg);
            }
        }

        // Also true when an equal dependency was already present, so callers still append to
        // mRuleList.
        return true;
    }

    private void noteInstanceUsed(String aClassName, String aFamilyName, String aInsKey, String aUpdateDateTime, String ruleSetName, String rulesetVersion, String aInsId, boolean aExcludeDepFromAA) {
        noteInstanceUsed(aClassName, aFamilyName, aInsKey, aUpdateDateTime, ruleSetName, rulesetVersion, aInsId, null, aExcludeDepFromAA, 0);
    }

    private void noteInstanceUsed(String aClassName, String aFamilyName, String aInsKey, String aUpdateDateTime, String ruleSetName, String rulesetVersion, String aInsId, PageDescriptor pageDesc, boolean aExcludeDepFromAA, int aChecksum) {
        // Rule list entries are insKey:updateDateTime, with a null time written as the text null
        // and a warning logged; e.g. K:crc:42 when noted from a DependentRuleInfo.
        boolean depAdded = addRuleToDependencies(aClassName, aFamilyName, aInsKey, ruleSetName, rulesetVersion, aInsId, pageDesc, aExcludeDepFromAA, aChecksum);

        if (depAdded && (aInsKey != null) && (aInsKey.length() > 0)) {
            StringBuilder temp = StringBuilderFactory.acquire(1024);
            temp.append(aInsKey).append(":").append(aUpdateDateTime);
            if (aUpdateDateTime == null && oLog.isWarnEnabled()) {
                String msg = "null aUpdateDateTime passed in with aInsKey " + aInsKey;
                if (oLog.isDebugEnabled()) {
                    oLog.debug(msg, new Throwable());
                } else {
                    oLog.warn(msg);
                }
            }

            this.mRuleList.add(StringBuilderFactory.exchangeForString(temp));
        }

        // a ruleset name containing '@' is a personal ruleset
        if (depAdded && (ruleSetName != null) && (ruleSetName.indexOf('@') > -1)) {
            // The last personal ruleset seen wins; its presence adds getPersonal and hasPersonal
            // to the generated class.
            this.mPersonalRulesetUsed = ruleSetName;
        }
    }

    /**
     * Records a dependency on a declarative property change.
     *
     * @param aPropertyName - property name
     * @param aChangeType - change type indicator
     */
    @Override
    public void noteDeclarativePropertyUsed(String aPropertyName, String aChangeType) {
        // Pure vtable mode records no declarative dependencies.
        if (PREngineProvider.getGen().usePureVTable()) {
            return;
        }

        StringBuilder buff;
        buff = StringBuilderFactory.acquire(256);
        // The key is the change type, a colon and the upper-cased property; change type C with
        // pyLabel gives C:PYLABEL. It serves as family name and id, and is excluded from AA.
        buff.append(aChangeType).append(":").append(StringUtils.toUpperCase(null, aPropertyName));
        String dependencyKey = StringBuilderFactory.exchangeForString(buff);
        boolean depAdded = addRuleToDependencies("System-Declare-Changes", dependencyKey, null, null, null, dependencyKey, true);
        if (depAdded) {
            this.mRuleList.add(dependencyKey);
        }

    }

    /**
     * Records a dependency on a class.
     *
     * @param aClass The object class key to add as a dependency
     */
    @Override
    @Deprecated
    public void noteClassDependence(String aClass) {
        final ClassDefinition classDef = PREngineProvider.getData().getClass(aClass);

        if (classDef == null) {
            return;
        }

        // Recorded under the class's defined name with an empty family name, included in AA.
        addRuleToDependencies(classDef.getName(), "", null, null, null, null, false);

    }

    /**
     * Computes a digest of the list of rules used in this assembly.
     *
     * @return digest of the rule list
     */
    @Override
    public String getRuleList(boolean aReport, Assembler aFUA) {
        StringBuilder buf;
        buf = StringBuilderFactory.acquire(10240);

        Iterator rit = this.mRuleList.iterator();
        while (rit.hasNext()) {
            // Entries are joined with a quote, newline, two tabs and a quote, e.g. a and b give
            // a'\n\t\t'b.
            buf.append(buf.length() > 0 ? "'\n\t\t'" : "").append((String) rit.next());
        }
        String objClass = aFUA.getDefinition().getString("pxObjClass");
        // For activities, list views and summary views the node type and any web-allowed hash are
        // added, so the same rules hash differently on web and intranet nodes.
        if (objClass.equalsIgnoreCase("Rule-Obj-Activity") || objClass.equalsIgnoreCase("Rule-Obj-ListView") || objClass.equalsIgnoreCase("Rule-Obj-SummaryView")) {
            buf.append(PREngineProvider.getSession().static_PRNodeImpl().getNodeTypeChar() == IPRNode.NodeType.WEB ? "WEB" : "INTRANET");
            if (PREngineProvider.getSession().static_PRNodeImpl().getWebAllowedHash() != null) {
                buf.append(PREngineProvider.getSession().static_PRNodeImpl().getWebAllowedHash());

            }
        }

        // Report mode prints the raw text to standard output.
        if (aReport) {
            System.out.println("FUA:\t'" + buf.toString() + "'");
        }

        // The digest of the text is the result; the builder goes back to the pool.
        String value = PREngineProvider.getExec().getPRCryptoUtils().digestString(buf.substring(0, buf.length()));
        StringBuilderFactory.release(buf, false);
        return value;
    }

    /**
     * Produces the generated-code comment listing the rules and functions used,
     * followed by the getFUAContentHash method.
     *
     * @return the generated code
     */
    @Override
    public String getRuleListDiagnostic(Assembler aFUA) {
        String objClass = aFUA.getDefinition().getString("pxObjClass");

        StringBuffer buf = StringBufferFactory.acquire(10 /* K */* 1024);
        buf.append("\n//\tRules used in this assembly (order and duplicates ARE significant to hash code) :\n");
        String value;

        // The copy keeps mRuleList order, which the hash depends on.
        ArrayList sortedList = new ArrayList(this.mRuleList);

        Iterator rit = sortedList.iterator();
        while (rit.hasNext()) {
            buf.append("//\t").append((String) rit.next()).append('\n');
        }

        // Each call that finds a nonempty set of tracked function calls appends it to the cached
        // list, which is then written after the rules.
        Set functionsCalled = this.mLibraryRuntime.getFunctionCallsForThisAssembly();

        if (functionsCalled != null && functionsCalled.size() > 0) {
            mFunctionsCalledList.add(functionsCalled);
        }

        if (mFunctionsCalledList.size() > 0) {
            this.mLibraryRuntime.appendFunctionsToRuleList(buf, mFunctionsCalledList, true);
        }
        buf.append('\n');

        if (objClass.equalsIgnoreCase("Rule-Obj-Activity") || objClass.equalsIgnoreCase("Rule-Obj-ListView") || objClass.equalsIgnoreCase("Rule-Obj-SummaryView")) {
            buf.append("\t/*\t *** Generated for use in a ").append(PREngineProvider.getSession().static_PRNodeImpl().getNodeTypeChar() == IPRNode.NodeType.WEB ? "WEB" : "INTRANET").append(" Node\t");
            if (PREngineProvider.getSession().static_PRNodeImpl().getWebAllowedHash() != null) {
                buf.append(PREngineProvider.getSession().static_PRNodeImpl().getWebAllowedHash());

            }
            buf.append("*/\n");

        }

        // The hash written into getFUAContentHash is the digest of everything appended so far, so
        // rules, functions and the node marker all change it.
        buf.append("\t/**\n" + "\t * provides a stand-in for uniqueness tests for the\n" + "\t * content of this stream. Created from list of rules\n" + "\t * and dates listed in the comment above this declaration.\n"
                + "\t * @return\t32 byte hash of that list using MD5\n" + "\t */\n" + "\tpublic static String getFUAContentHash() {\n" + "\t\treturn \"").append(PREngineProvider.getExec().getPRCryptoUtils().digestString(buf.toString())).append("\";\n" + "\t}\n\n");
        value = StringBufferFactory.exchangeForString(buf, false);
        return value;
    }

    /**
     * Generates the getDefinitionAppliesToClass method.
     *
     * @param aAppliesToClassName
     * @return the generated code
     */
    @Override
    public String getAppliesToClassName(String aAppliesToClassName) {
        StringBuilder buff = StringBuilderFactory.acquire(256);

        buff.append("\tpublic String getDefinitionAppliesToClass() {\n");
        buff.append("\t\treturn \"").append(aAppliesToClassName).append("\";\n");
        buff.append("\t}\n");
        return StringBuilderFactory.exchangeForString(buff);
    }

    /**
     * Generates the getAspect method.
     *
     * @param aAspect
     * @return the generated code
     */
    String getCodeToReturnAspect(String aAspect) {
        StringBuilder buff = StringBuilderFactory.acquire();
        buff.append("public String getAspect() {\n");
        buff.append("return \"");
        if (aAspect == null) {
            buff.append("$DEFAULT");
        } else {
            buff.append(aAspect);
        }
        buff.append("\";\n");
        buff.append("}\n");
        return StringBuilderFactory.exchangeForString(buff);
    }

    /**
     * Returns the dependencies as "class:familyName" entries.
     *
     * @return the dependencies
     */
    public Set<String> getDependencies() {
        // Entries are class:family, or just class: when the family is null; equal entries from
        // different beans collapse in the set.
        Set<String> toReturn = new HashSet<String>();

        Iterator<Map.Entry<String, Set<DepBean>>> iter = this.mUsedRules.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, Set<DepBean>> ent = iter.next();
            String ruleType = ent.getKey();

            Set<DepBean> depsPerClass = ent.getValue();
            String objClass = StringUtils.concat(0, ruleType, ":");
            String entry = null;
            String insName;

            Iterator instances = depsPerClass.iterator();
            while (instances.hasNext()) {
                DepBean oneDep = (DepBean) instances.next();
                insName = oneDep.getFamilyName();
                if (insName == null) {
                    entry = objClass;
                } else {
                    entry = StringUtils.concat(0, objClass, insName);
                }

                toReturn.add(entry);
            }
        }

        return toReturn;
    }

    /**
     * Generates the dependency arrays and accessors for the assembled class.
     * Must be called after complete assembly.
     *
     * @param requestedPrimaryPage
     * @return the generated code
     */
    @Override
    public String getUsedRuleSet(String requestedPrimaryPage) {
        StringBuilder genJava;
        genJava = StringBuilderFactory.acquire(10240);

        // indices of dependencies the tracker reports as external, and of the self dependency
        List<Integer> trackedIndices = new ArrayList<Integer>();
        // -1 means no self dependency was tracked.
        int trackedSelfDef = -1;

        int depsCnt = 0;
        int infosCnt = 0;

        if (oLog.isInfoEnabled() && !mRuleList.isEmpty()) {
            oLog.info("writing dependencies for " + this.mRuleList.get(0));
        }
        final boolean topLevelRuleTypeisActivity = "Rule-Obj-Activity".equals(this.mTopLevelRuleType);

        // Both arrays are written by passes over the same unchanged map and sets, so they list
        // dependencies in the same order and index i names the same rule in each; the two counters
        // check this.
        genJava.append("private static final String oDependencies [] = {\n");

        Iterator<Map.Entry<String, Set<DepBean>>> iter = this.mUsedRules.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, Set<DepBean>> ent = iter.next();
            String ruleType = ent.getKey();

            // Properties are left out when the top-level rule type ignores them.
            if (mSkipPropertyDepsForThisRuleType && "Rule-Obj-Property".equals(ruleType)) {
                continue;
            }

            Set<DepBean> depsPerClass = ent.getValue();
            String objClass = StringUtils.concat(0, ruleType, ":");
            String entry = null;
            String insName;

            Iterator instances = depsPerClass.iterator();
            while (instances.hasNext()) {
                DepBean oneDep = (DepBean) instances.next();
                insName = oneDep.getFamilyName();
                if (insName == null) {
                    entry = StringUtils.concat(0, "\"", objClass);
                } else {
                    entry = StringUtils.concat(0, "\"", objClass, insName);
                }

                genJava.append('\t').append(entry).append("\"");
                if (oLog.isInfoEnabled()) {
                    oLog.info("wrote oDep = " + entry);
                }

                // A separator follows unless this is the last element of the last class. If all
                // later classes are skipped, a trailing comma remains, which Java array
                // initializers accept.
                if (instances.hasNext() || iter.hasNext()) {
                    genJava.append(", ");
                }
                genJava.append("\n");
                depsCnt++;
            }
        }
        genJava.append("\t};\n\n\tpublic String[] getUsedRules() {\n\t\treturn oDependencies;\n\t}\n\n");

        genJava.append("\tprivate static final DependentRuleInfo[] oDependentRuleInfos = {\n");

        Iterator<Map.Entry<String, Set<DepBean>>> iter1 = this.mUsedRules.entrySet().iterator();
        while (iter1.hasNext()) {
            Map.Entry<String, Set<DepBean>> ent = iter1.next();
            String ruleType = ent.getKey();
            if (mSkipPropertyDepsForThisRuleType && "Rule-Obj-Property".equals(ruleType)) {
                continue;
            }

            Set<DepBean> depsPerType = ent.getValue();

            Iterator<DepBean> instances = depsPerType.iterator();

            while (instances.hasNext()) {
                DepBean oneDep = instances.next();
                String ruleName = oneDep.getFamilyName();
                String appliesToClass = oneDep.getAppliesToClass();

                // Nulls become empty strings so the generated constructor call always gets string
                // literals.
                if (appliesToClass == null) {
                    appliesToClass = "";
                }

                String rulesetName = oneDep.getRulesetName();
                if (rulesetName == null) {
                    rulesetName = "";
                }

                String rulesetVersion = oneDep.getRulesetVersion();
                if (rulesetVersion == null) {
                    rulesetVersion = "";
                }

                String inskey = oneDep.getInsKey();
                if (inskey == null) {
                    inskey = "";
                }

                String insId = oneDep.getInsId();
                if (insId == null) {
                    insId = "";
                }

                // The definition of the dependency's rule class decides how its resolution page is
                // judged.
                ClassDefinition ruleTypeDefinition = PREngineProvider.getData().getClass(ruleType);
                boolean instanceFromPagesAndClasses = false;
                String primaryPageReliability = "MISSING";
                boolean excludedFromAA = false;
                String assemblyTimeClass = "";
                boolean isReliable = false;

                // Excluded dependencies are EXCLUDED and reliable, and classless rule types
                // ABSOLUTE_CLASSLESS and reliable. Inheriting ones with a descriptor take its
                // reliability and count as from Pages & Classes, with its class, when it is not
                // the primary page.
                if (oneDep.excludeFromAA) {
                    primaryPageReliability = "EXCLUDED";
                    excludedFromAA = true;
                    isReliable = true;
                } else {
                    if (ruleTypeDefinition.usesInheritance()) {
                        PageDescriptor ruleResolutionPage = oneDep.getPageDesc();
                        if (ruleResolutionPage != null) {
                            primaryPageReliability = ruleResolutionPage.getPrimaryPageValueReliability().toString();
                            instanceFromPagesAndClasses = ruleResolutionPage.isPrimaryPageForAssembly() == false;
                            if (instanceFromPagesAndClasses) {
                                assemblyTimeClass = ruleResolutionPage.getClassName();
                            }
                            isReliable = true;
                        } else {
                            // Without a descriptor the flag is inferred and marked unreliable.
                            // Declarative changes count as from Pages & Classes, and so do the two
                            // named assembly rules outside activities; otherwise a dependency
                            // whose applies-to class is not an ancestor of the requested primary
                            // page counts.
                            if ("System-Declare-Changes".equals(ruleType)) {
                                instanceFromPagesAndClasses = true;
                            } else if (topLevelRuleTypeisActivity == false && (ruleName.equalsIgnoreCase("DOFUASSEMBLY") || ruleName.equalsIgnoreCase("PZASSEMBLEPREPROCESS"))) {
                                instanceFromPagesAndClasses = true;
                            } else if (!"".equals(appliesToClass)) {
                                if (requestedPrimaryPage != null) {
                                    try {
                                        ClassDefinition depDef = PREngineProvider.getData().getClassMap().getDef(appliesToClass);
                                        instanceFromPagesAndClasses = !depDef.isAncestorOf(requestedPrimaryPage);
                                    } catch (BadClassDefinitionException e) {
                                        if (oLog.isDebugEnabled()) {
                                            oLog.debug("Encountered bad class " + requestedPrimaryPage + " while attempting to caclucate explicit in-line flag", e);
                                        }
                                    }
                                } else {
                                    if (oLog.isDebugEnabled()) {
                                        oLog.debug("Null applies to class passed", new Exception());
                                    }
                                }

                            }
                            isReliable = false;
                        }
                    } else {
                        primaryPageReliability = "ABSOLUTE_CLASSLESS";
                        isReliable = true;
                    }
                }

                try {
                    // The index stored is the position in oDependentRuleInfos; the third info
                    // written gets index 2.
                    if (this.mTracker != null) {
                        switch (this.mTracker.getDependencyTypeOf(inskey)) {
                            case SELF:
                                trackedSelfDef = infosCnt;
                                break;
                            case EXTERNAL:
                                trackedIndices.add(infosCnt);
                                break;
                            default:
                                break;
                        }
                    }
                } catch (DatabaseException e) {
                    if (oLog.isDebugEnabled()) {
                        oLog.debug("Could not determine if " + inskey + " is a preprocessor.", e);
                    }
                }
                // Argument order: family, rule type, applies-to class, Pages & Classes flag,
                // assembly-time class, ruleset name, version, instance key, id, reliable flag,
                // excluded flag, reliability and checksum.
                genJava.append("\t\tnew DependentRuleInfo(\"").append(ruleName).append("\",\"").append(ruleType).append("\",\"").append(appliesToClass).append("\",").append(instanceFromPagesAndClasses).append(",\"").append(assemblyTimeClass).append("\",\"").append(rulesetName).append("\",\"").append(rulesetVersion).append("\",\"").append(inskey).append("\",\"").append(insId).append("\",").append(isReliable).append(",").append(excludedFromAA).append(",\"").append(primaryPageReliability).append("\",").append(oneDep.getChecksum()).append(")");

                if (oLog.isInfoEnabled()) {
                    oLog.info("wrote DepRuleinfo = new DependentRuleInfo(\"" + ruleName + "\",\"" + ruleType + "\",\"" + appliesToClass + "\"," + instanceFromPagesAndClasses +
                            ")");
                }

                if (instances.hasNext() || iter1.hasNext()) {
                    genJava.append(", ");
                }

                genJava.append("\n");
                infosCnt++;
            }
        }
        // Unequal counts are only logged.
        if (depsCnt != infosCnt) {
            oLog.error("getUsedRuleSet. Big problem in generating dependencies list for " + this.mJavaName + " depsCnt=" + depsCnt + " infosCnt=" + infosCnt);
        }

        genJava.append("\t};\n\n");
        genJava.append("\t /**\n" + "\t * This method returns the set of dependent rules required to build\n" + "\t * the generated code and (possibly) whole classes that the rules assembler declared.\n" + "\t * @return array of <code>DependentRuleInfo</code> objects.\n"
                + "\t */\n" + "\tpublic DependentRuleInfo[] getDependentRuleInfos() {\n\t" + "\treturn oDependentRuleInfos;\n" + "\t}\n\n");

        // Tracked entries are emitted as references into oDependentRuleInfos, not as new objects.
        if (trackedIndices.size() > 0) {
            genJava.append("public static final DependentRuleInfo[] oTrackedDependencies = new DependentRuleInfo[]{");

            for (int i = 0; i < trackedIndices.size(); i++) {
                genJava.append("oDependentRuleInfos[").append(trackedIndices.get(i)).append("]");
                if ((trackedIndices.size() - 1) != i) {
                    genJava.append(", ");
                }
            }
            genJava.append("};\n");
        }

        if (trackedSelfDef != -1) {
            genJava.append("public static final DependentRuleInfo oTrackedSelfDependency = oDependentRuleInfos[").append(trackedSelfDef).append("]").append(";\n");
        }

        // Both personal methods are generated only when a personal ruleset was used.
        final boolean hasPersonalRuleset = this.mPersonalRulesetUsed != null;
        if (hasPersonalRuleset) {
            genJava.append("\n\tpublic String getPersonal() {\n\t\treturn \"");
            genJava.append(hasPersonalRuleset ? this.mPersonalRulesetUsed : "");
            genJava.append("\";\n\t}\n\n");
            genJava.append("\n\tpublic boolean hasPersonal() {\n\t\treturn ").append(hasPersonalRuleset).append(";\n\t}\n\n");
        }

        String value = StringBuilderFactory.exchangeForString(genJava);
        return value;
    }

    /**
     * Adds the code produced by {@link #getUsedRuleSet(String)}.
     *
     * @param requestedPrimaryPage The primary page class used to assemble the rule.
     */
    @Override
    public void generateUsedRuleSet(String requestedPrimaryPage) {
        // Appends to whichever buffer has focus.
        this.addCode(this.getUsedRuleSet(requestedPrimaryPage));
    }

    /**
     * @param aStat
     * @return the PALStatisticValue for the input PALStatistic
     */
    @Override
    public PALStatisticValue getPALStat(PALStatistic aStat) {
        return this.mPALImpl.getStatVal(aStat);
    }

    @Override
    public PageDescriptor getStepPage() {
        // Step page of the latest frame, or null without frames. Exact-class pages are recorded in
        // mUsedPages by name, so reading has a side effect.
        PageDescriptor result = null;
        if (!this.mFrames.isEmpty()) {

            result = ((Frame) this.mFrames.getLast()).mStepPage;
            if ((result != null) && result.isExactClass()) {
                this.mUsedPages.put(result.getPageName(), result.getClassName());
            }
        }
        return result;
    }

    /**
     * @return mKnownPages The pages stored in the FUA
     **/
    @Override
    public Map getKnownPages() {
        return this.mKnownPages;
    }

    @Override
    public PageDescriptor getPrimaryPage() {
        // Same side effect as getStepPage, for the primary page.
        PageDescriptor result = null;
        if (!this.mFrames.isEmpty()) {
            result = ((Frame) this.mFrames.getLast()).mPrimPage;
            if ((result != null) && result.isExactClass()) {
                this.mUsedPages.put(result.getPageName(), result.getClassName());
            }
        }
        return result;
    }

    @Override
    public void pushStepPage(PageDescriptor aStepPage, boolean aNewPrimary) {
        // A new frame keeps the current primary page unless aNewPrimary makes the step page
        // primary as well.
        PageDescriptor primPage = aNewPrimary ? aStepPage : getPrimaryPage();
        this.mFrames.add(new Frame(aStepPage, primPage));
    }

    @Override
    public PageDescriptor getPageForAssembly() {
        return this.mPrimaryPageForAssembly;
    }

    @Override
    public void popStepPage() {
        // Pops must pair with pushes; with no frames LinkedList.removeLast throws
        // NoSuchElementException.
        this.mFrames.removeLast();
    }

    @Override
    public PageDescriptor createPageDescriptor(String aPageName, String aClassName, boolean aIsExact, boolean aIsParameter) {
        return this.mPageDescriptorFactory.createPageDescriptor(aPageName, aClassName, aIsExact, aIsParameter);
    }

    @Override
    public PageDescriptor createPageDescriptor(String aPageName, String aScopeName, String aClassName, boolean aIsExact, boolean aIsParameter) {
        return this.mPageDescriptorFactory.createPageDescriptor(aPageName, aScopeName, aClassName, aIsExact, aIsParameter);
    }

    @Override
    public PageDescriptor createPageDescriptor(String aPageName, String aScopeName, String aClassName, boolean aIsExact, boolean aIsParameter, boolean aIsPrimaryPageForAssembly) {
        return this.mPageDescriptorFactory.createPageDescriptor(aPageName, aScopeName, aClassName, aIsExact, aIsParameter, aIsPrimaryPageForAssembly);
    }

    @Override
    public PageDescriptor createPageDescriptor(PageDescriptor aOrig) {
        return this.mPageDescriptorFactory.createPageDescriptor(aOrig);
    }

    // One entry of the frame stack: a step page and the primary page in effect for it.
    private static class Frame {
        final PageDescriptor mStepPage;
        final PageDescriptor mPrimPage;

        Frame(PageDescriptor aStepPage, PageDescriptor aPrimPage) {
            this.mStepPage = aStepPage;
            this.mPrimPage = aPrimPage;

        }

        @Override
        public String toString() {
            return "[Primary Page: " + (mPrimPage == null ? "none" : mPrimPage.getClassName()) + ", Step Page: " + (mStepPage == null ? "none" : mStepPage.getClassName()) + "]";
        }
    }

    /**
     * Gets the value of the EvaluateMethodName property.
     *
     * @return The value of the EvaluateMethodName property.
     */
    @Override
    public String getEvaluateMethodName() {
        return this.mEvaluateMethodName;
    }

    /**
     * Sets the value of the EvaluateMethodName property.
     *
     * @param aEvaluateMethodName The method name to call rule in generated code.
     */
    @Override
    public void setEvaluateMethodName(String aEvaluateMethodName) {
        this.mEvaluateMethodName = aEvaluateMethodName;
    }

    HashMap getInlinedBlocks() {
        return this.mInlinedBlocks;
    }

    /**
     * Set the InlinedBlocks map.
     *
     * @param aInlinedBlocks the map to set
     */
    void setInlinedBlocks(HashMap aInlinedBlocks) {
        this.mInlinedBlocks = aInlinedBlocks;
    }

    @Override
    public boolean isRuntime() {
        return this.mRuntime;
    }

    /**
     * @param aPrefix String identifying prefix to get unique name
     * @return a unique name
     */
    @Override
    public String getUniqueID(String aPrefix) {
        // Names come from this manager's name space, so they are unique within one assembly.
        return this.mNameSpace.getUnique(aPrefix);
    }

    /**
     * Returns the id registered for the rule with the given instance key.
     *
     * @param aInsKey The rule key to identify the rule.
     *
     * @return The id (oTraceInfo_{number}), or null if none was registered.
     */
    @Override
    public String getTraceInfoIDForKey(String aInsKey) {
        // Null before any registration.
        if (this.mTraceInfoMap == null) {
            return null;
        }
        String sResult = (String) this.mTraceInfoMap.get(aInsKey);
        if (sResult == null) {
            oLog.debug("sResult is null ?!??");
        }

        return sResult;
    }

    /**
     * Returns the id registered for the rule of the given trace info,
     * registering a new one if needed.
     *
     * @param aTraceInfo The RuleTraceInfo to look up or add.
     *
     * @return The id (oTraceInfo_{number}).
     */
    @Override
    public String registerTraceInfoID(RuleTraceInfo aTraceInfo) {
        if (this.mTraceInfoMap == null) {
            this.mTraceInfoMap = new HashMap();
        }
        if (this.mTraceInfoData == null) {
            this.mTraceInfoData = new HashMap();
        }

        // Ids are numbered by map size, so the first rule registered gets oTraceInfo_0 and the
        // next oTraceInfo_1. An instance key already registered returns its existing id.
        String sCurrentValue = this.mTraceInfoMap.get(aTraceInfo.getInsKey());
        if (sCurrentValue == null) {
            sCurrentValue = "oTraceInfo_" + this.mTraceInfoMap.size();

            this.mTraceInfoMap.put(aTraceInfo.getInsKey(), sCurrentValue);
            this.mTraceInfoData.put(sCurrentValue, aTraceInfo);
        }

        return sCurrentValue;
    }

    /**
     * @return The map of trace info ids to the registered RuleTraceInfo objects.
     */
    @Override
    public Map<String, RuleTraceInfo> getRuleTraceInfo() {
        return this.mTraceInfoData;
    }

    /**
     * Generates the static field declaration for a RuleTraceInfo
     * object for the given rule.
     *
     * @param aTarget Where to write the fields.
     * @param sTraceID The constant name to use to reference the field.
     * @param aRuleInfo The rule we are writing for.
     */
    public static void generateTraceInfoCode(StringBuffer aTarget, String sTraceID, RuleTraceInfo aRuleInfo) {
        // Activity trace info adds may-start, authenticated-only, roles, activity type and rule
        // type. A null update time is written as the literal null.
        if (aRuleInfo instanceof ActivityTraceInfo) {
            ActivityTraceInfo atiValue = (ActivityTraceInfo) aRuleInfo;

            aTarget.append("private static final com.lanritec.belvarex.priv.tracer.ActivityTraceInfo ").append(sTraceID).append(" = new com.lanritec.belvarex.priv.tracer.ActivityTraceInfo(\"").append(atiValue.getInsKey()).append("\", \"").append(atiValue.getKeyName()).append("\", \"").append(atiValue.getRuleSetName()).append("\", \"").append(atiValue.getRuleSetVersion()).append("\", ").append(atiValue.getMayStart()).append(", ").append(atiValue.getAuthenticatedOnly()).append(", \"").append(atiValue.getRolesAndPrivileges()).append("\", \"").append(atiValue.getActivityType()).append("\", ");

            if (atiValue.getUpdateDateTime() == null) {
                aTarget.append("null ,\"");
            } else {
                aTarget.append("\"").append(atiValue.getUpdateDateTime()).append("\" ,\"");
            }

            aTarget.append(atiValue.getRuleType()).append("\"); ");
        } else {
            aTarget.append("private static final com.lanritec.belvarex.priv.tracer.RuleTraceInfo ").append(sTraceID).append(" = new com.lanritec.belvarex.priv.tracer.RuleTraceInfo(\"").append(aRuleInfo.getInsKey()).append("\", \"").append(aRuleInfo.getKeyName()).append("\", \"").append(aRuleInfo.getRuleSetName()).append("\", \"").append(aRuleInfo.getRuleSetVersion()).append("\", ");

            if (aRuleInfo.getUpdateDateTime() == null) {
                aTarget.append("null);\n");
            } else {
                aTarget.append("\"").append(aRuleInfo.getUpdateDateTime()).append("\");\n");
            }
        }
    }

    /**
     * Generates a static getter that returns the ruleset name and version
     * of the given trace info field.
     *
     * @param aTarget Where to put the code.
     * @param aTraceId The trace info field to use.
     */
    public static void generateStaticRuleSetGetter(StringBuffer aTarget, String aTraceId) {
        aTarget.append("public static String[] getRuleSetForUnqualifiedVersion() { ");

        // A null or empty id generates a getter returning null.
        if ((aTraceId != null) && (aTraceId.length() > 0)) {
            aTarget.append("return new String[] { ").append(aTraceId).append(".getRuleSetName(), ").append(aTraceId).append(".getRuleSetVersion() };");
        } else {
            aTarget.append("return null;");
        }

        aTarget.append("}\n");
    }

    boolean isStackEmpty() {
        return this.mFrames.isEmpty();
    }

    /**
     * @return RulesetContext mEditContext.
     */
    @Override
    public RulesetContext getEditContext() {
        return this.mEditContext;
    }

    @Override
    public IPRThread getThread() {
        return mThread;
    }

    /**
     * Notifies the thunks of the changed rule and invalidates the affected
     * classes, or passes the change on when FUA is not in use.
     *
     * @param aDatabase
     * @param aKeys
     * @param isDelete Whether the change is a delete
     */
    public static void noteChange(Database aDatabase, StringMap aKeys, boolean isDelete) {
        // When FUA is in use the change goes to noteChangeABAOnly and nothing else happens here.
        if (!PREngineProvider.getGen().noFUA()) {
            PREngineProvider.getGen().noteChangeABAOnly(aDatabase, null, null, aKeys, isDelete, false);
            return;
        }

        try {
            IPRThread thread = ((EngineDatabase) aDatabase).getThread();
            List<String> aspects = RulesAspectCache.getAspectsForClass(thread, aKeys.getString("pxObjClass"));

            if (aspects.size() > 0) {
                IExecutable context = PREngineProvider.getSession().getExecutableInstance(thread);

                // For each aspect the implementation is loaded or built; a result that is not a
                // thunk ends the method. A thunk class it names and the implementation itself are
                // invalidated in the class loader and their files deleted, and the constructor
                // cache entry is dropped.
                for (String a : aspects) {
                    GeneratedJava gjc = getImplementationInstance(context, a, aKeys);
                    if (!(gjc instanceof ThunkAccess)) {
                        return;
                    }

                    ThunkAccess t = (ThunkAccess) gjc;
                    String thunk = t.noteChange(aKeys.getString("pzInsKey"));
                    if (thunk != null)
                    {
                        FUAManagerImpl.oClassLoader.invalidate(((Object)t).getClass().getName());
                        FUAManagerImpl.oClassLoader.invalidate(thunk);
                        removeClassFiles(thunk);
                    }

                    String thunkName = ((Object)t).getClass().getName();
                    FUAManagerImpl.gConstructors.remove(thunkName);
                    FUAManagerImpl.oClassLoader.invalidate(thunkName);
                    removeClassFiles(thunkName);
                }
                // Pops the executable obtained above once every aspect has been processed.
                context.pop();

            }
        } catch (Exception e) {
            // Failures are logged and never reach the caller.
            oLog.error("Problem encountered during noteChange processing:", e);
        }

    }

    /**
     * Deletes the generated .java and .class files of the given class.
     *
     * @param aClassName the java class name whose files will be deleted
     */
    static void removeClassFiles(String aClassName) {
        // E.g. a.b.C gives directory a/b/ and class C, so C.java is deleted under the generated
        // source path and C.class under the classes path.
        int classPathEnd = aClassName.lastIndexOf('.') + 1;
        String classPath = aClassName.substring(0, classPathEnd).replace('.', '/');
        String className = aClassName.substring(classPathEnd);

        PREngineProvider.getExec().getOSFileUtils().deleteTempFiles(new PRFileInternal(StringUtils.concat(0, InitialConfiguration.getGeneratedJavaPath(), Character.valueOf('/'), classPath)), className, ".java");
        PREngineProvider.getExec().getOSFileUtils().deleteTempFiles(new PRFileInternal(StringUtils.concat(0, InitialConfiguration.getGeneratedClassesPath(), Character.valueOf('/'), classPath)), className, ".class");
    }

    /** Scoped Context Maps (In truth, this makes a context stack)
     * It is implemented as a LinkedList with the head being the top of the stack.
     */
    private List<Map<String, PageDescriptor>> mScopedContexts = new LinkedList<Map<String, PageDescriptor>>();

    /** Look up a scoped page by instance ID.
     *
     * @param aContextName Instance ID to look up
     * @return PageDescriptor for that ID
     */
    public PageDescriptor getScopedContext(String aContextName) {
        // Searches from the most recently pushed map to the oldest, so inner scopes hide outer
        // ones.
        for (int i = 0; i < mScopedContexts.size(); i++) {
            Map<String, PageDescriptor> m = mScopedContexts.get(i);
            PageDescriptor result = m.get(aContextName);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    /** Add a map of page instances to look up to the scoped-context stack.
     *
     * @param aNewScope Instance ID->page map
     */
    public void pushScopedContext(Map<String, PageDescriptor> aNewScope) {
        this.mScopedContexts.add(0, aNewScope);
    }

    /** Remove the top (most recent) page instance ID->page map from the stack. */
    public void popScopedContext() {
        // Popping an empty stack throws from LinkedList.remove(0).
        this.mScopedContexts.remove(0);
    }

    /** Check whether the stack is empty.
     *
     * @return True if the stack is empty, false if not
     */
    public boolean isScopedStackEmpty() {
        return this.mScopedContexts.size() == 0;
    }

    /**
     * @return Map of generated methods, created on first use
     */
    @Override
    public Map<String, Assembler.RuntimeMethod> getGeneratedMethodMap() {
        if (this.mGeneratedMethodMap == null) {
            this.mGeneratedMethodMap = new HashMap<String, Assembler.RuntimeMethod>();
        }

        return this.mGeneratedMethodMap;
    }

    /**
     * @return Map of generated include methods, created on first use
     */
    @Override
    public Map<String, Assembler.GeneratedMethod> getGeneratedIncludeMap() {
        if (this.mGeneratedIncludeMap == null) {
            this.mGeneratedIncludeMap = new HashMap<String, Assembler.GeneratedMethod>();
        }

        return this.mGeneratedIncludeMap;
    }

    /**
     * Logs the use counts and lengths of the generated methods.
     */
    @Override
    public void summarizeGeneratedMethods(String aIdentifier) {
        // Runs only when generated methods exist and the GenMethods logger is at info.
        if ((this.mGeneratedMethodMap == null) || !oLogGenMethods.isInfoEnabled()) {
            return;
        }

        Map<String, Assembler.RuntimeMethod> orderedMethods;
        // TreeMap orders by real name; when two methods share a real name only the last is kept.
        orderedMethods = new TreeMap<String, Assembler.RuntimeMethod>();

        // Collect methods in order by name
        Iterator<Assembler.RuntimeMethod> it = this.mGeneratedMethodMap.values().iterator();
        while (it.hasNext()) {
            Assembler.RuntimeMethod method = it.next();
            orderedMethods.put(method.mRealName, method);
        }

        if (aIdentifier != null) {
            oLogGenMethods.info("Methods generated for " + aIdentifier);
        }

        it = orderedMethods.values().iterator();
        while (it.hasNext()) {
            Assembler.RuntimeMethod method = it.next();
            // Only GeneratedMethod entries have use counts and lengths to print.
            if (method instanceof Assembler.GeneratedMethod) {
                Assembler.GeneratedMethod methodInfo = (Assembler.GeneratedMethod) method;
                oLogGenMethods.info(methodInfo.mRealName + " : used " + methodInfo.mUseCount + " times, " + methodInfo.mMethodLength + " characters");
            }
        }
    }

    /**
     * Builds a set of fully qualified imports needed in the generated Java.
     *
     * @return the imports
     */
    @Override
    public Set<String> getImports() {
        // LinkedHashSet keeps the sorted order of packages and of class names within each.
        Set<String> imports = new LinkedHashSet<String>();
        for (Map.Entry<String, Set<String>> entry : (Set<Map.Entry<String, Set<String>>>) this.mImports.entrySet()) {
            String packageName = entry.getKey();
            if (entry.getValue() != null) {
                for (String clazz : entry.getValue()) {
                    imports.add(packageName + clazz);
                }
            } else {
                imports.add(packageName + "*");
            }
        }
        return imports;
    }

    /**
     * Gets the java name of the class that is assembled.
     *
     * @return the java name of the assembly class.
     */
    @Override
    public String getJavaName() {
        return mJavaName;
    }


    /**
     * Generate static variables for this class.
     *
     * @return Java text of those generated values.
     */
    String genStaticVars() {
        StringBuffer ret = StringBufferFactory.acquire(256);

        // Each entry maps its initializer expression to its variable name, emitting public static
        // final String[] name = expression;.
        if (this.propRefBuffer != null) {
            for (Map.Entry<String, String> entry: this.propRefBuffer.entrySet()) {
                ret.append("\npublic static final String[] ").append(entry.getValue()).
                append(" = ").append(entry.getKey()).append(";");
            }
        }

        if (this.queryRefBuffer != null) {
            // Query fields are private; their type comes from parsing the expression with
            // JavaParser and reading the return type of the QueryBuilder method it calls.
            for (Map.Entry<String, String> entry: this.queryRefBuffer.entrySet()) {
                final String expression = entry.getKey();
                ret.append("\nprivate static final ");
                ret.append(queryFieldType(JavaParser.parseExpression(expression)));
                ret.append(" ").append(entry.getValue()).append(" = ").append(expression).append(";");
            }
        }

        // Two newlines separate the fields from what follows.
        return StringBufferFactory.exchangeForString(ret.append("\n\n"));
    }

    /**
     * Determines the type of a generated query API expression by using reflection.
     *
     * @param expression The expression.
     *
     * @return The simple name of the return type of the query method called.
     *
     * @see QueryBuilder
     */
    public static String queryFieldType(com.github.javaparser.ast.expr.Expression expression) {
        // Only a method call gives a name; anything else leaves the Optional empty and get()
        // throws NoSuchElementException. getMethod finds public methods without parameters, so a
        // call to a method returning PageQuery yields PageQuery.
        return (String)expression.toMethodCallExpr().
            map(MethodCallExpr::getName).map(it -> {
                try {
                    return QueryBuilder.class.getMethod(it.toString()).
                        getReturnType().getSimpleName();
                }catch (NoSuchMethodException | NullPointerException | SecurityException ex) {
                    throw new PRRuntimeException("No suitable query API call for expression: "
                        + expression.toString(), ex);
                }
            }).get();
    }
    /**
     * Returns a map that contains entries for property reference variables, if
     * any.
     *
     * @return the local property reference buffer
     */
    public Map<String, String> getPropRefBuffer() {
        // Created on first request, so genStaticVars writes nothing until something asks for the
        // map.
        if (this.propRefBuffer == null)
            this.propRefBuffer = new HashMap<String, String>();
        return this.propRefBuffer;
    }

    /**
     * Returns a map that contains entries for query variables, if any.
     *
     * @return the local query buffer
     */
    public Map<String, String> getQueryRefBuffer() {
        if (this.queryRefBuffer == null)
            this.queryRefBuffer = new HashMap<String, String>();
        return this.queryRefBuffer;
    }

    public boolean supportsPropertyReferenceConstants() {
        return this.mSupportsPropertyReferenceConstants;
    }

    /** @see FUAManager */
    @Override
    public void setDependencyTracker(DependencyTracker aTracker) {
        this.mTracker = aTracker;
    }

    /** @see FUAManager */
    @Override
    public DependencyTracker getDependencyTracker() {
        return this.mTracker;
    }

    /**
     * Records a dependency from a DependentRuleInfo; the update time is
     * replaced by the checksum.
     *
     * @param aKeys keys of the dependency
     * @param aDep Dependency used to get most attributes.
     * @param aPageDescriptor Page used to resolve the rule.
     */
    @Override
    public void noteInstanceUsed(StringMap aKeys, DependentRuleInfo aDep, PageDescriptor aPageDescriptor) {

        // The family name is computed from the keys for the dependency's rule type.
        InstanceNameAPI nameAPI = PREngineProvider.getData().getInstanceName();
        final String familyName = nameAPI.getFamilyName(PREngineProvider.getData().getClass(aDep.getRuleType()), aKeys);

        // The rule list entry takes crc: plus the checksum in the update-time position; checksum
        // 42 gives crc:42, so a changed checksum changes the content hash.
        String fakeUpdateTime = "crc:" + aDep.getChecksum();

        noteInstanceUsed(aDep.getRuleType(), familyName, aDep.getInsKey(), fakeUpdateTime, aDep.getRulesetName(), aDep.getRulesetVersion(), aDep.getInsId(), aPageDescriptor, false, aDep.getChecksum());
    }

    /**
     * A rule is tenant specific if the system is multi-tenant, its ruleset
     * name does not start with "Pega" and its tenant id is not "shared".
     *
     * @param ruleDef The clipboard page
     *
     * @return true if rule is tenant specific, false otherwise
     */
    @Override
    public boolean isRuleTenantSpecific(ClipboardPage ruleDef) {
        return PREngineProvider.getData().isMultiTenantEnvironment() && !ruleDef.getString("pyRuleSet").startsWith("Pega") && !"shared".equals(((PegaClipboardPage) ruleDef).getTenantId());
    }

    /**
     * Java restrictions apply when enabled by setting and the rule is tenant specific.
     *
     * @param ruleDef The clipboard page.
     *
     * @return true if restrictions should be applied when processing this rule, false otherwise.
     */
    @Override
    public boolean applyJavaRestrictions(final ClipboardPage ruleDef) {
        return FUAManagerImpl.restrictJava && isRuleTenantSpecific(ruleDef);
    }

    private static final boolean gEnabledFortesting = PREngineProvider.getExec().getSettings().getAsBoolean("assembly/forceRuleFilterInNonMTForTesting", false);

    /**
     * Set up the rule filter and apply if needed
     *
     * @param aAssembler The currently active assembler.
     */
    public void filterSetUpAndApply(final AssemblerBase aAssembler, final ClipboardPage ruleDefinitionPage) {
        // Filtering stays off unless the MTFilterRuleData system property is true or
        // setApplyFilterOnRuleData enabled it.
        boolean resetFilterState = false;
        if (!applyFilterOnRuleData) {
            return;
        }

        final IPRThread thread = getThreadFromContinerIfNull();
        final String ruleKey = getRuleKey(aAssembler, ruleDefinitionPage);
        try {
            // While the page is validated the rule key is marked as filtering on the thread.
            // shouldApplyRuleFilter checks that mark, so nested calls for the same rule do not
            // filter again; finally clears it only if this call set it.
            if (shouldApplyRuleFilter(aAssembler, ruleDefinitionPage, ruleKey)) {
                thread.setRuleFilterStateForRule(ruleKey, true);
                resetFilterState = true;
                final String ruleClass = ruleDefinitionPage.getString("pxObjClass");
                final String tenantID = thread.getRequestor().getTenantName();
                final FilterManager fm = FilterManagerFactory.getFilterManager(ruleKey, ruleClass, tenantID);
                fm.validatePage(ruleDefinitionPage);
            }
        } finally {
            if (resetFilterState) {
                thread.setRuleFilterStateForRule(ruleKey, false);
            }
        }
    }

    private boolean shouldApplyRuleFilter(final AssemblerBase aAssembler, final ClipboardPage ruleDefinitionPage, final String ruleKey) {
        boolean applyFilter = false;
        if (applyFilterOnRuleData && aAssembler != null && ruleDefinitionPage != null && !(getThreadFromContinerIfNull()).isRuleFilterEnabledForRule(ruleKey)) {
            final String ruleClass = ruleDefinitionPage.getString("pxObjClass");
            // The testing setting forces filtering only after the flag, assembler, page and
            // re-entry checks have passed.
            if (isFilterApplicable(ruleDefinitionPage, ruleClass) || FUAManagerImpl.gEnabledFortesting) {
                applyFilter = true;
            }
        }
        return applyFilter;
    }

    private boolean isFilterApplicable(final ClipboardPage aRuleDef, final String aRuleClass) {
        boolean applicable = false;
        // Applies only in multi-tenant systems, outside the shared tenant, for rule types
        // configured for filtering and rules that are tenant specific.
        if (PREngineProvider.getData().isMultiTenantEnvironment() &&
                      !isShared() && // No filtering for the shared tenant.
                      FilterConfiguration.isRuleTypeToBeFiltered(aRuleClass) &&
                      isRuleTenantSpecific(aRuleDef)) {
            applicable = true;
        }
        return applicable;
    }

    private boolean isShared() {
        final String tenantID = (getThreadFromContinerIfNull()).getRequestor().getTenantName();
        return "shared".equals(tenantID);
    }

    private String getRuleKey(final AssemblerBase assembler, final ClipboardPage ruleDef) {
        // When pzInsKey is blank, falls back to the class, a space and the assembler's key name;
        // class C with key name K gives C K.
        String ruleKey = ruleDef != null ? ruleDef.getString("pzInsKey") : null;
        if (StringUtils.isBlank(ruleKey) && (assembler != null && ruleDef != null)) {
            final String ruleClass = ruleDef.getString("pxObjClass");
            ruleKey = StringUtils.concat(0, ruleClass, " ", assembler.getKeyNameForDefinition(getThreadFromContinerIfNull(), ruleDef));
        }

        return ruleKey;
    }

    private IPRThread getThreadFromContinerIfNull() {
        // Uses the manager's thread, or the container's current thread when the manager was never
        // initialized.
        IPRThread thread = getThread();
        if (thread == null) {
            thread = (IPRThread) ThreadContainer.get();
        }

        return thread;
    }

    /**
     * Set the apply filter on rule data.
     *
     * @param applyFilterOnRuleData true/false
     */
    public static void setApplyFilterOnRuleData(boolean applyFilterOnRuleData) {
        // Changes the flag for every manager in the process.
        FUAManagerImpl.applyFilterOnRuleData = applyFilterOnRuleData;
    }

    /**
     * Return the apply filter on the rule data property.
     *
     * @return true/false
     */
    public static boolean isApplyFilterOnRuleData() {
        return applyFilterOnRuleData;
    }

    /**
     * Getter for declarative editing flag.
     *
     * @return the flag
     */
    public boolean isIsDeclarativeEditing() {
        return mIsDeclarativeEditing;
    }

    /**
     * Setter for declarative editing.
     *
     * @param isDeclarativeEditing
     */
    public void setIsDeclarativeEditing(boolean isDeclarativeEditing) {
        this.mIsDeclarativeEditing = isDeclarativeEditing;
    }

}
