package com.lanritec.belvarex.generation.internal.assembly;

import edu.emory.mathcs.backport.java.util.Arrays;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.RuleCandidate;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.data.external.dictionary.EngineClassInfo;
import com.lanritec.belvarex.data.external.dictionary.PropertyInfoPublicAPI;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.generation.external.assembly.AssemblerBase;
import com.lanritec.belvarex.generation.external.assembly.PageClassLists;
import com.lanritec.belvarex.generation.external.assembly.PageDescriptorFactory;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.AssemblyContext;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.CharArrayFactory;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.PageDescriptor;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Static helpers used during first-use assembly to resolve page references
 * against the Pages and Classes entries of a rule, and to guess the classes
 * of pages and properties.
 */
public class FUAPagesAndClassesHelper
{

    /**
     * Version of this class
     */
    private static final String VERSION = ModuleVersion.register("$Id: FUAPagesAndClassesHelper.java 162559 2015-11-10 09:37:54Z DevUser $");

    protected static final LogHelper oLog = new LogHelper(FUAPagesAndClassesHelper.class);

    private static final LogHelper oLogBUG11518 = new LogHelper("FUA_MissingPagesAndClasses");

    private static final boolean gReportRefParseErrors = false;

    /**
     * The entries here are compared after lower-casing, so "$CLASS" and "$ANY" from guessPageClass
     * also match. The empty string counts as symbolic as well.
     */
    private static final ArrayList oGuessedClassList = new ArrayList(4);
    static
    {
        // Symbolic (guessed) class names, in lower case
        oGuessedClassList.add("");
        oGuessedClassList.add("$class");
        oGuessedClassList.add("$any");
        oGuessedClassList.add("$none");
    }

    /**
     * A hard-coded map of well-known pages for the runtime environment, which
     * can be quickly scanned to identify commonly used Page references.
     *
     */
    private static final Map<String, String> oWellKnownPages;
    static
    {
        // This map is read only when no Pages and Classes entry matches. Keys are matched
        // case-sensitively against the first segment's name.
        oWellKnownPages = new HashMap();
        oWellKnownPages.put("pxProcess", "Code-Pega-Process");
        oWellKnownPages.put("pxThread", "Code-Pega-Thread");
        oWellKnownPages.put("pxRequestor", "Code-Pega-Requestor");
        oWellKnownPages.put("Org", "Data-Admin-Organization");
        oWellKnownPages.put("OrgDivision", "Data-Admin-OrgDivision");
        oWellKnownPages.put("OperatorID", "Data-Admin-Operator-ID");
        oWellKnownPages.put("AccessGroup", "Data-Admin-Operator-AccessGroup");
        oWellKnownPages.put("Application", "Rule-Application");
        oWellKnownPages.put("pyPortal", "Data-Portal");
    }

    /**
     * A constant empty list to return if no entries identified. Not mutable.
     */
    private static final List oEmptyList = Collections.unmodifiableList(new ArrayList(0));

    /**
     * States of the parser used to normalize string references:
     * PS_REFBEGIN - the very start of the reference
     * PS_BEGINNAME - after a period, before the next name starts
     * PS_INNAME - inside an identifier
     * PS_BEGINSUBSCRIPT - just after the opening "(" of a subscript
     * PS_INSUBSCRIPT - within the subscript itself
     * PS_AFTERSUBSCRIPT - after the ending ")" but before the next "."
     */
    private static final int PS_REFBEGIN = 1;
    private static final int PS_BEGINNAME = 2;
    private static final int PS_INNAME = 3;
    private static final int PS_BEGINSUBSCRIPT = 4;
    private static final int PS_INSUBSCRIPT = 5;
    private static final int PS_AFTERSUBSCRIPT = 6;

    /**
     * Special segment counts returned by matchesPartial() for a full match
     * or for no match at all.
     */
    public static int FULL_MATCH = Integer.MAX_VALUE;
    public static int NO_MATCH = Integer.MIN_VALUE;

    /**
     * Compiled String constants for later usage in normalizing strings.
     */
    protected static final Pattern gRemoveSpaces = Pattern.compile("\\s+");
    protected static final Pattern gEmptyParens = Pattern.compile("\\(\\)");

    /**
     * @param aFUA The current assembly context, on which the
     * core detection logic will be invoked.
     *
     * @param aReference The reference, as a list of segments
     * @return the descriptor of the matching page
     */
    public static PageDescriptor detectPageInPagesAndClasses(FirstUseAssembler aFUA, List aReference)
    {
        PageDescriptor result = detectPageInPagesAndClasses (aFUA, aReference, null);
        return result;
    }

    /**
     * @param aFUA The current assembly context. Used indirectly to get
     * the Pages and Classes for the rule being assembled
     * and, if this is a Declarative rule, its applies-to class name.
     *
     * @param aReference The basic reference to resolve
     *
     * @return the descriptor of the matching page
     */
    static PageDescriptor detectPageInPagesAndClasses(FirstUseAssembler aFUA, PropertyReference.I aReference)
    {
        PageDescriptor result = detectPageInPagesAndClasses (aFUA, null, aReference);
        return result;
    }

    /**
     * Allow access to detectPageInPagesAndClasses from classes that would
     * otherwise have an indirect dependency on FUAInstance.
     *
     * @param aContext the assembly context supplying Pages and Classes,
     * dictionary and page descriptor factory
     *
     * @param aReference The reference, as a list of segments
     * @return the descriptor of the matching page
     */
    public static PageDescriptor detectPageInPagesAndClasses(AssemblyContext aContext, List aReference)
    {
        PageDescriptor result = detectPageInPagesAndClasses(
                aContext.getNormalizedPagesAndClasses(),
                aContext.isDeclarativeRule() ? aContext.getAppliesToClassName() : null,
                aContext.getDictionary(),
                aReference,
                null,
                aContext.getPageDescriptorFactory());
        return result;
    }

    /**
     * @param aContext
     * @param aBasic
     * @return
     */
    public static PageDescriptor detectPageInPagesAndClasses(AssemblyContext aContext, PropertyReference.I aBasic)
    {
        PageDescriptor result = detectPageInPagesAndClasses(
                aContext.getNormalizedPagesAndClasses(),
                aContext.isDeclarativeRule() ? aContext.getAppliesToClassName() : null,
                aContext.getDictionary(),
                null,
                aBasic,
                aContext.getPageDescriptorFactory());
        return result;
    }

    /**
     * @param aFUA The current assembly context. Used indirectly to get
     * the Pages and Classes for the rule being assembled
     * and, if this is a Declarative rule, its applies-to class name.
     *
     * @param aReference The reference, as a list of segments; may be null.
     *
     * @param aBasic The reference as a PropertyReference.I; may be null.
     *
     * @return the descriptor of the matching page
     */
    private static PageDescriptor detectPageInPagesAndClasses(FirstUseAssembler aFUA, List aReference, PropertyReference.I aBasic)
    {
        return detectPageInPagesAndClasses(
                ((Assembler)aFUA).getNormalizePagesAndClasses(),
                aFUA.isDeclarativeRule() ? aFUA.getDefinition().getString("pyClassName") : null,
                aFUA.getDictionary(),
                aReference,
                aBasic,
                ((Assembler)aFUA).getManager());
    }

    /**
     * @param normalizedLists The normalized Pages and Classes entries.
     *
     * @param aDeclarativeAppliesToClass The applies-to class of a Declarative
     * rule (Rule-Declare-*). Pass null if not needed.
     *
     * @param aReference The reference, as a list of segments; may be null.
     *
     * @param aBasic The reference as a PropertyReference.I; may be null.
     *
     * @return the descriptor of the matching page
     */
    private static PageDescriptor detectPageInPagesAndClasses(
            PageClassLists normalizedLists,
            String aDeclarativeAppliesToClass,
            Dictionary  aDictionary,
            List aReference,
            PropertyReference.I aBasic,
            PageDescriptorFactory aPageDescriptorFactory)
    {
        return detectPageInPagesAndClasses_71(normalizedLists, aDeclarativeAppliesToClass, aDictionary, aReference, aBasic, aPageDescriptorFactory);
    }

    /**
     * @param normalizedLists The normalized Pages and Classes entries.
     *
     * @param aDeclarativeAppliesToClass The applies-to class of a Declarative
     * rule (Rule-Declare-*). Pass null if not needed.
     *
     * @param aReference The reference, as a list of segments. Exactly one of
     * aReference and aBasic must be given.
     *
     * @param aBasic The reference as a PropertyReference.I.
     * @return the descriptor of the matching page
     */
    private static PageDescriptor detectPageInPagesAndClasses_71(PageClassLists normalizedLists, String aDeclarativeAppliesToClass, Dictionary aDictionary, List aReference, PropertyReference.I aBasic, PageDescriptorFactory aPageDescriptorFactory)
    {
        // Exactly one form of the reference may be given. Both or neither is rejected before any
        // lookup.
        if ((aReference == null && aBasic == null) ||
                (aReference != null && aBasic != null))
        {
            throw new PRRuntimeException("InvalidParameters - exactly one of aReference or aBasic must be specified");
        }

        PageDescriptor result = null;
        if (aReference == null)
        {
            // The resolution ignores case and matches subscripts. It does not treat the result as
            // a getPageDescriptor lookup.
            result = resolvePageReferenceUsingPandCOnly(new NormalizedReferenceForPandC(aBasic), normalizedLists, aPageDescriptorFactory, true, true, false, false);
        }
        else
        {
            result = resolvePageReferenceUsingPandCOnly(new NormalizedReferenceForPandC(aReference), normalizedLists, aPageDescriptorFactory, true, true, false, false);
        }

        /*
         * Special case: for a reference to "top" in a Declarative rule, use
         * the applies-to class, unless the page class already is that class
         * or one of its descendants.
         */
        if ((result.getMatchType() != 'N') &&
                "top".equalsIgnoreCase(result.getPageName()) &&
                (aDeclarativeAppliesToClass != null))
        {
            String theClass = result.getClassName();
            String tlc = aDeclarativeAppliesToClass;
            {
                ClassInfo ci = aDictionary.getClassInfo(tlc);

                // The applies-to class replaces the matched class only when the dictionary knows
                // it, and when the matched class is neither that class nor one of its descendants.
                if ((ci != null) &&
                        (!theClass.equals(tlc)) &&
                        (!ci.isAncestorOf(theClass)))
                {
                    // The false argument marks the class as not exact.
                    result.setClass(tlc, false);
                }
            }
        }
        return result;
    }

    /**
     * Builds a PageClassLists instance from the pyPagesAndClasses entries
     * of a rule.
     *
     * @param pagesAndClasses The property containing the Pages and
     *      Classes entries for the rule; may be null.
     *
     * @return the normalized instance
     */
    public static PageClassLists normalizePagesAndClasses(ClipboardProperty pagesAndClasses)
    {
        PageClassLists normalizedPagesAndClasses = PageClassListsImpl.createEmpty();
        if (pagesAndClasses != null)
        {
            Iterator li = pagesAndClasses.iterator();
            while (li.hasNext())
            {
                ClipboardPage thisPage = ((ClipboardProperty)li.next()).getPageValue();
                String thisName = thisPage.getString("pyPagesAndClassesPage");
                // Names are trimmed, and blank names are skipped, so whitespace-only entries never
                // reach the lists.
                String useName = thisName.trim();
                String theClass = thisPage.getString("pyPagesAndClassesClass");
                if (useName.length() > 0)
                {
                    if (useName.equalsIgnoreCase("top"))
                    {
                        // "top" is stored in lower case in any spelling. This keeps the "top"
                        // check in detectPageInPagesAndClasses_71 independent of the entry's case.
                        useName = useName.toLowerCase();      // Force "top" to be lower case.
                    }
                    normalizedPagesAndClasses.add(useName, theClass);

                    // An entry starting with "." is also stored with the "PrImArYpAgE" prefix.
                    // Relative references rewritten that way in
                    // guessPageClassReturningNullOnUnknown_71 can then match it.
                    if (useName.startsWith("."))
                    {
                        normalizedPagesAndClasses.add("PrImArYpAgE" + useName, theClass);
                    }
                }
            }
        }
        return normalizedPagesAndClasses;
    }

    /**
     * The same as FUAInstance.getPageDescriptor, exposed as a public static function.
     */
    public static PageDescriptor getPageDescriptor(AssemblerBase aContextBase, Map aKnownPages, String aPageName, boolean aFlagMissing)
    {
        return getPageDescriptor_71(aContextBase, aKnownPages, aPageName, aFlagMissing);
    }

    private static PageDescriptor getPageDescriptor_internal(AssemblerBase aContextBase, Map aKnownPages, String aPageName, boolean aFlagMissing)
    {
        return getPageDescriptor_71(aContextBase, aKnownPages, aPageName, aFlagMissing);
    }

    /**
     * Finds the page descriptor for a page name: first in the known pages,
     * then in the Pages and Classes entries and, at runtime or while editing,
     * on the clipboard.
     *
     * @param aKnownPages A map of page names to page descriptors already
     * known; may be null. New results are added to it.
     *
     * @param aPageName The name of the page to detect. If null or empty, the
     * step page, the primary page or the defined primary page class is used.
     *
     * @param aFlagMissing whether to add a message to the rule when the page
     * cannot be found
     * @return A page descriptor, or null if the page could not be found.
     */
    private static PageDescriptor getPageDescriptor_71(AssemblerBase aContextBase, Map aKnownPages, String aPageName, boolean aFlagMissing)
    {
        FUAInstance context = (FUAInstance)aContextBase;
        PageDescriptorFactory pageDescriptorFactory = context.getManager();
        FUAManagerImpl manager = context.getManager();

        /*
         * Initialize the result fields.
         */
        PageDescriptor result = null;

        // An empty name falls back step by step. The step page is used when it has a class, then
        // the primary page when it has a class, and otherwise a descriptor with the defined
        // primary page class. This path skips the cache and does not record the page as used.
        if ((aPageName == null) || (aPageName.length() == 0))
        {
            /*
             * No page name: use the step page, then the primary page, and
             * finally the defined primary page class.
             */
            result = manager.getStepPage();
            if ((result == null) ||
                    (result.getClassName() == null) ||
                    (result.getClassName().length() == 0))
            {
                result = manager.getPrimaryPage();
                if ((result == null) ||
                        (result.getClassName() == null) ||
                        (result.getClassName().length() == 0))
                {
                    String useClass = context.getBuilder().getDefinedPrimaryPageClass();
                    result = pageDescriptorFactory.createPageDescriptor("", null, useClass, false, false, false);
                }
            }
            return result;
        }

        // Declarative page parameters are removed before the cache lookup. Calls that differ only
        // in those parameters therefore share one cache entry.
        aPageName = PropertyReference.removeDeclarativePageParameters(aPageName);

        /*
         * See if we have cached information.
         */
        result = aKnownPages == null ? null : (PageDescriptor)aKnownPages.get(aPageName);
        if (result == null)
        {
            /*
             * Try to resolve the name using the Pages and Classes entries.
             */
            result = resolvePageReferenceUsingPandCOnly(new NormalizedReferenceForPandC(aPageName), context.getNormalizePagesAndClasses(), pageDescriptorFactory, true, true, false, true);
            // An 'N' result is turned into null here, so a miss can fall back to the clipboard and
            // is never cached.
            if (result.getMatchType() == 'N')
            {
                result = null;
            }
        }

        /*
         * At runtime or while editing, fall back to the page on the clipboard.
         */
        if ((result == null) && (context.isRuntime() || context.isILEditing()))
        {
            PRThread thread = context.getThread();
            ClipboardPage thisPage;
            boolean pageExists = false;
            // Data pages are never probed on the thread, so a missing data page gets a descriptor
            // without a class.
            if (aPageName != null && !PREngineProvider.getExec().getDeclarativePageDirectory().isDataPageName(aPageName))
            {
                //This method is not supposed to deal with Data pages
                pageExists= thread.pageExists(aPageName);
            }
            if (pageExists)
            {
                thisPage = thread.getPage(aPageName);
                // The descriptor built from the live page is recorded as exact.
                result = pageDescriptorFactory.createPageDescriptor(aPageName, thisPage.getClassName(), true, false);
                if (oLog.isWarnEnabled())
                {
                    RuleCandidate candidate = (RuleCandidate) context.mDefinitions[context.mIndex];
                    String expression = context.getExpressionBeingParsed();
                    oLog.warn("<<*>> Inferring class using runtime page due to missing Pages and Classes entry for page \""
                            +  aPageName + "\", assuming class is \"" + ((result == null) ? "<unknown>" : result.getClassName()) + "\",\n"
                            + "in expression: {" + ((expression == null) ? "" : expression) + "}\n"
                            + "in rule " + candidate);
                }
            }
            else
            {
                result = pageDescriptorFactory.createPageDescriptor(aPageName, null, false, false);
            }
            if (oLogBUG11518.isWarnEnabled())
            {
                RuleCandidate candidate = (RuleCandidate) context.mDefinitions[context.mIndex];
                String expression = context.getExpressionBeingParsed();
                oLogBUG11518.warn("Missing Pages and Classes entry for page \""
                        +    aPageName + "\", assuming class is \"" + ((result == null) ? "<unknown>" : result.getClassName()) + "\",\n"
                        + "in expression: {" + ((expression == null) ? "" : expression) + "}\n"
                        + "in rule " + candidate);
            }
        }

        // Only a page still unresolved after all fallbacks adds the message. Outside runtime and
        // editing that is every Pages and Classes miss, while at runtime a descriptor is always
        // created.
        if (result == null)
        {
            if (aFlagMissing)
            {
                String msgDescr = "FUAInstance-UnknownPageName\t" + aPageName;
                context.getDefinition().addMessage(msgDescr);
            }
        }
        else
        {
            if (aKnownPages != null)
            {
                aKnownPages.put(aPageName, result);
            }
        }
        /*
         * Record pages with an exact class as used.
         */
        if (result != null && result.isExactClass())
        {
            // Only exact-class results are recorded in mUsedPages, keyed by the descriptor's page
            // name.
            context.getManager().mUsedPages.put(result.getPageName(), result.getClassName());
        }
        return result;
    }

    /**
     * @param aFUA
     * @param aPage
     * @param aIsPrimaryReference
     * @param aThrowIfError
     * @return A string, which could be a Class name.
     */
    public static String getClassForReferenceToPage(AssemblerBase aFUA, String aPage, boolean aIsPrimaryReference, boolean aThrowIfError)
    {
        return getClassForReferenceToPage_71(aFUA, aPage, aIsPrimaryReference, aThrowIfError);
    }

    /**
     * @param aFUA
     * @param aPage
     * @param aIsPrimaryReference
     * @param aThrowIfError
     * @return A string, which could be a Class name.
     */
    private static String getClassForReferenceToPage_71(AssemblerBase aFUA, String aPage, boolean aIsPrimaryReference, boolean aThrowIfError)
    {
        String result = null;
        PageDescriptor pd = aFUA.getStepPage();
        String curStepPageClass = ((pd==null) ? null : pd.getClassName());

        // An empty page name means the step page, whose class may itself be null.
        if (aPage.length() > 0)
        {
            boolean isParamOrLocal = false;
            // The length check comes first, so regionMatches never reads past a short name.
            // Matching is case-insensitive, so "PARAM." and "Local." count too.
            if (aPage.length() >= 6)
            {
                isParamOrLocal = "param.".regionMatches(true, 0, aPage, 0, 6) ||
                "local.".regionMatches(true, 0, aPage, 0, 6);
            }
            // Dotted or bracketed names that are not Param or Local are resolved by translating
            // the expression. Everything else goes through getPageDescriptor, which may add an
            // unknown-page message to the rule.
            if (!isParamOrLocal &&
                    ((aPage.indexOf('.') != -1) || (aPage.indexOf('[') != -1)))
            {
                /*
                 * Guess the class from the reference; when it cannot be
                 * determined, use the step page class.
                 */
                Assembler contextAsm = ((FUAInstance)aFUA).mAssembler;
                result = guessPageClassReturningNullOnUnknown_internal(contextAsm, aPage, !aIsPrimaryReference, curStepPageClass, aThrowIfError);
                if (result == null)
                {
                    result = curStepPageClass;
                }
            }
            else
            {
                PageDescriptor pageDescriptor = getPageDescriptor_internal((FUAInstance)aFUA, ((FUAInstance)aFUA).getManager().mKnownPages, aPage, true);
                if (pageDescriptor == null)
                {
                    result = null;
                }
                else
                {
                    result = pageDescriptor.getClassName();
                }
            }

        }
        else
        {
            result = curStepPageClass;
        }

        return result;
    }

    /**
     * @param aFUA
     * @param aReference
     * @param aNestedStep
     * @param aDefaultClass
     * @return
     */
    public static String guessPageClassReturningNullOnUnknown(Assembler aFUA, String aReference, boolean aNestedStep, String aDefaultClass)
    {
        return guessPageClassReturningNullOnUnknown_71(aFUA, aReference, aNestedStep, aDefaultClass, false);
    }

    /**
     * @param aFUA
     * @param aReference
     * @param aNestedStep
     * @param aDefaultClass
     * @param aThrowIfError
     * @return
     */
    private static String guessPageClassReturningNullOnUnknown_internal(Assembler aFUA, String aReference, boolean aNestedStep, String aDefaultClass, boolean aThrowIfError)
    {
        return guessPageClassReturningNullOnUnknown_71(aFUA, aReference, aNestedStep, aDefaultClass, aThrowIfError);
    }

    /**
     * @param aFUA
     * @param aReference
     * @param aNestedStep
     * @param aDefaultClass
     * @param aThrowIfError
     * @return the guessed class, or null if it is unknown
     */
    private static String guessPageClassReturningNullOnUnknown_71(Assembler aFUA, String aReference, boolean aNestedStep, String aDefaultClass, boolean aThrowIfError)
    {
        String theClass = null;

        String referenceToParse = aReference;
        boolean isParam = false;
        boolean isLocal = false;
        if (aReference.length() >= 6)
        {
            isParam = "param.".regionMatches(true, 0, referenceToParse, 0, 6);
            isLocal = isParam ? false : "local.".regionMatches(true, 0, referenceToParse, 0, 6);
        }
        if (!isParam && !isLocal &&
                ((referenceToParse.indexOf('.') != -1) || (referenceToParse.indexOf('[') != -1)))
        {
            boolean isPopRequired = false;
            if (referenceToParse.startsWith("."))
            {
                /*
                 * A relative reference: resolve it against the primary page,
                 * or for a nested step against a temporary step page of the
                 * default class.
                 */
                if (!aNestedStep)
                {
                    // A relative reference at the top level is anchored on the primary page
                    // through the same "PrImArYpAgE" prefix that normalizePagesAndClasses adds to
                    // relative entries.
                    referenceToParse = StringUtils.concat(0, "PrImArYpAgE", referenceToParse);
                }
                else
                {
                    // For a nested step, a temporary step page of the default class is pushed. The
                    // finally block pops it even when translation throws.
                    aFUA.pushStepPage("", aDefaultClass, false, false);
                    isPopRequired = true;
                }
            }
            try
            {
                // Only a page, page list or page group property yields a class here. Any other
                // result leaves theClass null.
                CodeGenerator stepPageGenCode = aFUA.translateExpression(referenceToParse, null, null, true);
                if (aThrowIfError)
                {
                    List lstErrors = stepPageGenCode.getErrorMessages();
                    if ((lstErrors != null) && (lstErrors.size() != 0))
                    {
                        throw new IllegalArgumentException(stepPageGenCode.getErrorMessagesAsString(true, false));
                    }
                }

                ImmutablePropertyInfo stepPageInfo = stepPageGenCode.getPropInfo();
                if (stepPageInfo != null)
                {
                    if (stepPageInfo.isModePage() || stepPageInfo.isModePageList() || stepPageInfo.isModePageGroup())
                    {
                        theClass = stepPageInfo.getEmbeddedPageClass();
                    }
                }
            }
            finally
            {
                if (isPopRequired)
                {
                    aFUA.popStepPage();
                }
            }
            if (theClass != null)
            {
                /*
                 * Map the dynamic ("-") and empty embedded classes to their
                 * symbolic names.
                 */
                if (theClass.equals("-"))
                {
                    theClass = "$CLASS";
                }
                else if (theClass.length() == 0)
                {
                    theClass = "$ANY";
                }
            }
        }
        else
        {
            /*
             * Param/Local references and simple page names: look the page
             * up in Pages and Classes.
             */
            PageDescriptor pageResult = detectPageInPagesAndClasses(aFUA, null, PropertyReferencePool.get(referenceToParse));
            if ((pageResult != null) && (pageResult.getMatchType() != 'N'))
            {
                // A partial match is still used, but it is logged because its class belongs to a
                // prefix of the reference.
                if (pageResult.getMatchType() != 'E')
                {
                    if (oLog.isWarnEnabled())
                    {
                        oLog.warn("<<*>> guessPageClass used non-exact (" + pageResult.getMatchType() + ") match for " + referenceToParse);
                    }
                }

                theClass = pageResult.getClassName();
            }
            else
            {
                /*
                 * For a parameter, look for a parameter of type PAGE with
                 * that name.
                 */
                if (isParam)
                {
                    // The "param." prefix is dropped, so the parameter name is compared
                    // case-sensitively against the declared names. Only a parameter of type PAGE,
                    // in any case, is used.
                    referenceToParse = referenceToParse.substring(6);
                    ClipboardProperty mActParm = aFUA.getParameters();
                    if (mActParm != null)
                    {
                        Iterator paramItr = mActParm.iterator();
                        ClipboardPage cp;
                        while (paramItr.hasNext())
                        {
                            cp = ((ClipboardProperty)paramItr.next()).getPageValue();
                            if ( cp.getString("pyParametersParamName").equals(referenceToParse) &&
                                    cp.getString("pyParametersParamType").equalsIgnoreCase("PAGE"))
                            {
                                // Only the first matching parameter is tried, and the lookup uses
                                // the bare name without "param.".
                                pageResult = detectPageInPagesAndClasses(aFUA, null, PropertyReferencePool.get(referenceToParse));
                                if ((pageResult != null) && (pageResult.getMatchType() != 'N'))
                                {
                                    theClass = pageResult.getClassName();
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }
        return theClass;
    }

    /**
     * Finds the property rules named like the last node of the reference.
     *
     * @param aReference The property reference
     * @return the candidate property rule pages, an empty list if none were
     * found, or null if the reference has fewer than two nodes.
     */
    public static List getPropertyCandidates(FirstUseAssembler aFUA, PropertyReference.I aReference)
    {
        // A single-node reference has no property part to look up. Null tells the caller that, and
        // is distinct from an empty result.
        if (aReference == null || aReference.size() <= 1)
        {
            return null;
        }

        String targetPropertyName = aReference.getNodeName(aReference.size() - 1);

        StringMap keys = new HashStringMap();
        //The RuleResolution.getRulesForKeys method expects the class name to be in pxObjClass
        keys.put("pxObjClass", "Rule-Obj-Property");
        keys.put("pyPropertyName", targetPropertyName);

        List candidateProperties = PREngineProvider.getData().invokeRuleResolutionGetRulesForName(keys, aFUA.getDatabase());

        int numCandidates = candidateProperties.size();
        /*
         * Return the constant empty list if there were no results.
         */
        if (numCandidates == 0)
        {
            // The shared empty list is immutable. It replaces an empty result so callers all see
            // the same instance.
            candidateProperties = oEmptyList;
        }
        return candidateProperties;
    }

    /**
     * Builds on getPropertyCandidates, but keeps only the candidates that
     * fit the class the reference resolves to.
     *
     * @param aFUA The calling assembler.
     *
     * @param aReference The reference to get candidates for.
     *
     * @return the filtered candidates, an empty list, or null
     */
    public static List getPropertyCandidatesFiltered(FirstUseAssembler aFUA, PropertyReference.I aReference)
    {
        List candidateProperties = getPropertyCandidates(aFUA, aReference);
        if (candidateProperties == null)
        {
            return null;
        }

        PropertyInfoPublicAPI.I targetPropertyInfo = null;
        ClassInfo targetClassInfo = null;

        int numCandidates = candidateProperties.size();
        /*
         * If there were no results, optimize by returning a "constant" empty list.
         */
        if (numCandidates == 0)
        {
            return oEmptyList;
        }
        else if (numCandidates == 1)
        {
            /*
             * A single candidate defined on @baseclass is accepted as is.
             */
            ClipboardPage oneCandidate = (ClipboardPage)candidateProperties.get(0);
            String candidateClass = oneCandidate.getString("pyClassName");
            if ("@baseclass".equals(candidateClass))
            {
                return candidateProperties;
            }
        }

        /*
         * Initialize our class and hierarchy data.
         */
        Dictionary dictionary = null;
        boolean symbolicClass = false;
        boolean haveDerivedClass = false;

        String pageName = aReference.getTopLevelPageName();

        PageDescriptor pageDescriptor = null;
        String pageClassName = null;
        // Passing false means a missing page does not add a message to the rule.
        pageDescriptor = aFUA.getPageDescriptor(pageName, false);
        if (pageDescriptor != null)
        {
            pageClassName = pageDescriptor.getClassName();
        }

        if ((pageClassName != null) && (pageClassName.length() > 0))
        {
            /*
             * A symbolic class name is not a real class, so the property
             * chain cannot be walked from it.
             */
            if (oGuessedClassList.contains(StringUtils.toLowerCase(null, pageClassName.trim())))
            {
                symbolicClass = true;
            }
        }
        else
        {
            // Without a known page class, the walk starts from @baseclass.
            pageClassName = "@baseclass";
        }

        dictionary = aFUA.getDictionary();

        String nextName = null;
        ImmutablePropertyInfo propertyInfo = null;
        boolean isModeList = false;
        boolean isModeGroup = false;
        int numberOfComponents = aReference.size();
        int matchCountFromPagesAndClasses = 1;
        boolean isRelativeReference = false;
        /*
         * An empty top level page name means a relative reference.
         */
        if (pageName.trim().length() == 0)
        {
            isRelativeReference = true;
        }
        else
        {
            PageDescriptor result = detectPageInPagesAndClasses(aFUA, aReference);
            char matchType = result.getMatchType();
            if (matchType != 'N')
            {
                pageClassName = result.getClassName();
                // getMatchSegments is the zero-based index of the last segment covered by the
                // Pages and Classes entry. Adding 1 starts the property walk at the first segment
                // not covered. For example, an entry matching "Page.Emb" of "Page.Emb.Prop" gives
                // 1, so the walk starts at index 2.
                matchCountFromPagesAndClasses = result.getMatchSegments() + 1;
                if (oGuessedClassList.contains(StringUtils.toLowerCase(null, pageClassName.trim())))
                {
                    symbolicClass = true;
                }
                else
                {
                    symbolicClass = false;
                }
            }
        }

        // haveDerivedClass is never set true here. The walk therefore runs for absolute
        // references, and for relative ones only when a page descriptor was found.
        if ((isRelativeReference == false) || (pageDescriptor != null) || (haveDerivedClass == true))
        {
            /*
             * Walk through the property chain, starting after the segments
             * matched in Pages and Classes.
             */
            if (!symbolicClass)
            {
                EngineClassInfo classInfo = (EngineClassInfo)dictionary.getClassInfo(pageClassName);
                for (int i = matchCountFromPagesAndClasses; i < numberOfComponents; i++)
                {
                    isModeList = false;
                    isModeGroup = false;
                    nextName = aReference.getNodeName(i);
                    if (nextName == null)
                    {
                        break;
                    }
                    Object selector = aReference.getSubscript(i);
                    // An Integer subscript is taken as a list index. Any other subscript is cast
                    // to String, and a non-empty one is taken as a group key.
                    if (selector instanceof Integer)
                    {
                        isModeList = true;
                    }
                    else if (((String)selector).length() > 0)
                    {
                        isModeGroup = true;
                    }
                    propertyInfo = classInfo.getImmutablePropertyInfo(nextName, false);
                    if (propertyInfo == null)
                    {
                        break;
                    }
                    char mode = propertyInfo.getMode();
                    String embeddedPageClass = propertyInfo.getEmbeddedPageClass();
                    // A list or group subscript on a property whose mode is not list or group, in
                    // either case, ends the walk without a target.
                    if ((isModeGroup && ((mode != 'G') && (mode != 'g'))) ||
                            (isModeList && ((mode != 'L') && (mode != 'l'))))
                    {
                        break;
                    }

                    /*
                     * Embedded page, page list or page group.
                     */
                    if (mode == 'S' || mode == 'L' || mode == 'G')
                    {
                        classInfo = (EngineClassInfo)dictionary.getClassInfo(embeddedPageClass);
                        if (classInfo == null)
                        {
                            break;
                        }
                        // A page property before the last segment continues the walk in its
                        // embedded class, unless that class is symbolic. A page property in the
                        // last segment continues the loop, which then ends without a target.
                        if (i != numberOfComponents-1)
                        {
                            if (oGuessedClassList.contains(StringUtils.toLowerCase(null, embeddedPageClass.trim())))
                            {
                                break;
                            }
                        }
                    }
                    else
                    {
                        // A non-page property becomes the target only when it is the last segment.
                        // Otherwise the reference runs past a scalar and no target is set.
                        if (i == numberOfComponents -1)
                        {
                            targetPropertyInfo = (PropertyInfoPublicAPI.I)propertyInfo;
                            targetClassInfo = classInfo;
                        }
                        break;
                    }
                }
            }
        }

        /*
         * Trim the list of candidates to those related to the class of the
         * target property; without a target, keep only @baseclass ones.
         */
        String checkClass = null;
        if ((targetPropertyInfo != null) && (targetClassInfo != null))
        {
            // The check class is the class where the target property is defined, taken from its
            // PropertyInfo, not the page class reached by the walk.
            checkClass = targetPropertyInfo.getClassName();
        }
        Iterator itr = candidateProperties.iterator();
        while (itr.hasNext())
        {
            ClipboardPage oneCandidate = (ClipboardPage)itr.next();
            String candidateClass = oneCandidate.getString("pyClassName");
            boolean removeCandidate = false;
            // Without a resolved target, only candidates defined on @baseclass are kept.
            if (checkClass == null)
            {
                if (!"@baseclass".equals(candidateClass))
                {
                    removeCandidate = true;
                }
            }
            else if (!checkClass.equals(candidateClass))
            {
                // A candidate on another class is kept when the target class is a parent or child
                // of the candidate's class.
                if (!targetClassInfo.isParentOf(candidateClass) && !targetClassInfo.isChildOf(candidateClass))
                {
                    removeCandidate = true;
                }
            }
            if (removeCandidate)
            {
                // Candidates are removed in place from the list that rule resolution returned.
                itr.remove();
            }
        }
        // An emptied list is replaced by the shared unmodifiable empty list, so callers must not
        // add to the result.
        if (candidateProperties.size() == 0)
        {
            candidateProperties = oEmptyList;
        }
        else
        {
            /*
             * Record the use of the target property's definition.
             */
            if (targetPropertyInfo != null)
            {
                // The target property's definition is recorded as used only when at least one
                // candidate survives.
                ClipboardPage propertyDefinition = targetPropertyInfo.getDefinition();
                if (propertyDefinition != null)
                {
                    aFUA.noteInstanceUsed(propertyDefinition);
                }
            }
        }

        return candidateProperties;
    }

    /**
     * A growable array of primitive ints.
     */
    public static class IntArray
    {
        public static final int INITIAL_SIZE = 32;

        public int[] data;
        /**
         * p is the index of the last stored element and starts at -1 for an empty array.
         */
        protected int p = -1;

        public void add(int v)
        {
            // add makes room for index p + 1 before the pre-increment writes there.
            ensureCapacity(p + 1);
            data[++p] = v;
        }
        public void push(int v)
        {
            add(v);
        }
        public int pop()
        {
            int v = data[p];
            p--;
            return v;
        }
        /**
         * This returns the index of the last element, not the count: -1 when empty and 3 after
         * four adds.
         */
        public int size()
        {
            return p;
        }
        public void clear()
        {
            p = -1;
        }
        public void ensureCapacity(int index)
        {
            if (data == null)
            {
                data = new int[INITIAL_SIZE];
            }
            else if (index + 1 >= data.length)
            {
                int newSize1 = data.length * 2;
                int newSize2 = (index > newSize1 ? index + 1 : newSize1);
                int[] newData = new int[newSize2];
                System.arraycopy(data, 0, newData, 0, data.length);
                data = newData;
            }
        }
        public int[] copyOfUsedElements()
        {
            // The copy holds p + 1 elements. An IntArray that never had an add has a null array
            // here.
            return Arrays.copyOf(data, p + 1);
        }
    }

    /**
     * A reference normalized for matching against Pages and Classes entries.
     * For each segment, mPositions holds four ints: name start, name length,
     * subscript start and subscript length within mStringRef.
     */
    public static class NormalizedReferenceForPandC
    {
        final String mStringRef;
        /**
         * There are four ints per segment: name start, name length, subscript start and subscript
         * length. For "A.B(1)" the array is [0,1,0,0, 2,1,4,1].
         */
        final int [] mPositions;

        NormalizedReferenceForPandC(List<String> aReference)
        {
            IntArray positions = new IntArray();
            StringBuilder refBuilder = StringBuilderFactory.acquire(256);

            for (int idx = 0; idx < aReference.size(); idx++)
            {
                if (idx != 0)
                {
                    // The period separator is written before the segment's start is recorded, so
                    // stored offsets point at the name itself.
                    refBuilder.append('.');
                }
                int outRefPos = refBuilder.length();
                String segment = aReference.get(idx);
                /*
                 * Remove spaces.
                 */
                int pos = segment.indexOf(' ');
                if (pos >= 0)
                {
                    segment = gRemoveSpaces.matcher(segment).replaceAll("");
                }

                /*
                 * In case it's a Declarative page, strip off parameters.
                 */
                segment = PropertyReference.removeDeclarativePageParameters(segment);

                int subscriptStart = segment.indexOf('(');
                if (subscriptStart == -1)
                {
                    refBuilder.append(segment);
                    positions.add(outRefPos);
                    positions.add(segment.length());
                    positions.add(outRefPos);
                    positions.add(0);
                }
                else
                {
                    // Empty parens become "(*)" so that the subscript wildcard test in
                    // matchesPartial sees a "*".
                    segment = gEmptyParens.matcher(segment).replaceAll("(*)");
                    refBuilder.append(segment);

                    /*
                     * Use the last closing paren, not the first.
                     */
                    int subscriptEnd = segment.lastIndexOf(')');
                    int subscriptLen = 0;
                    if (subscriptEnd > subscriptStart)
                    {
                        subscriptLen = subscriptEnd - subscriptStart - 1;
                    }
                    else
                    {
                        subscriptLen = segment.length() - subscriptStart;
                    }
                    positions.add(outRefPos);
                    // The name length is the offset of "(" within the segment, which equals the
                    // name's length.
                    positions.add(subscriptStart);
                    positions.add(outRefPos + subscriptStart + 1);
                    positions.add(subscriptLen);
                }
            }
            mStringRef = refBuilder.toString();

            mPositions = positions.copyOfUsedElements();
            StringBuilderFactory.release(refBuilder);
        }

        /**
         * @param aBasic The reference object that we aim to return a
         * "normalized" instance of.
         */
        NormalizedReferenceForPandC(PropertyReference.I aBasic)
        {
            IntArray positions = new IntArray();
            StringBuilder refBuilder = StringBuilderFactory.acquire(256);

            int numberOfComponents = aBasic.size();
            for (int idx = 0; idx < numberOfComponents; idx++)
            {
                if (idx != 0)
                {
                    refBuilder.append('.');
                }
                int outRefPos = refBuilder.length();
                String segment = aBasic.getNodeName(idx);

                refBuilder.append(segment);
                positions.add(outRefPos);
                positions.add(segment.length());

                /*
                 * Append the subscript in parens, positioned like the one
                 * built by the String constructor.
                 */
                String subscript = aBasic.getSubscriptString(idx);
                if (subscript.length() > 0)
                {
                    // The subscript start points just past the "(" that is appended next, matching
                    // the layout of the List constructor.
                    outRefPos = refBuilder.length()+1;
                    refBuilder.append('(').append(subscript).append(')');
                    positions.add(outRefPos);
                    positions.add(subscript.length());
                }
                else
                {
                    positions.add(outRefPos);
                    positions.add(0);
                }
            }
            mStringRef = refBuilder.toString();

            mPositions = positions.copyOfUsedElements();
            StringBuilderFactory.release(refBuilder);
        }

        /**
         *
         * @param aReference
         */
        public NormalizedReferenceForPandC(final String aReference)
        {
            IntArray positions = new IntArray();

            String stringRef = null;
            int inRefLen = aReference.length();
            int outRefPos = -1;

            int nameStart = -1;
            int nameEnd = -1;
            int subscriptStart = -1;
            int subscriptEnd = -1;
            int parenLevel = -1;
            boolean inQuotedString = false;

            char[] inArray = null;
            char[] outArray = null;

            int state = PS_REFBEGIN;

            try
            {
                String filteredRef = PropertyReference.removeDeclarativePageParameters(aReference);

                inRefLen = filteredRef.length();

                inArray = CharArrayFactory.acquire(inRefLen);
                // The output buffer has one extra slot, leaving room for the "*" written into an
                // empty "()".
                outArray = CharArrayFactory.acquire(inRefLen + 1);
                filteredRef.getChars(0, inRefLen, inArray, 0);

                for (int curIndex = 0; curIndex < inRefLen; curIndex++)
                {
                    final char curChar = inArray[curIndex];

                    /*
                     * Drop all spaces from the source string.
                     */
                    if (curChar != ' ')
                    {
                        outRefPos++;
                        outArray[outRefPos] = curChar;

                        switch (curChar)
                        {
                        case '"':
                            // Quote state is tracked only inside a subscript. A quote preceded by
                            // a backslash in the output does not toggle it.
                            if (state == PS_INSUBSCRIPT)
                            {
                                /*
                                 * Toggle whether we are inside a quoted string,
                                 * unless the quote is escaped.
                                 */
                                if (outRefPos <= 0 || outArray[outRefPos - 1] != '\\')
                                {
                                    if (inQuotedString)
                                    {
                                        inQuotedString = false;
                                    }
                                    else
                                    {
                                        inQuotedString = true;
                                    }
                                }
                            }
                        break;

                        default :
                            switch (state)
                            {
                            case PS_REFBEGIN :
                                // Leading characters that are neither identifier starts nor "."
                                // are copied to the output but not recorded as a segment.
                                if (Character.isUnicodeIdentifierStart(curChar))
                                {
                                    nameStart = outRefPos;
                                    state = PS_INNAME;
                                }
                                else if (curChar == '.')
                                {
                                    /*
                                     * Leading period: add an empty segment.
                                     */
                                    positions.add(outRefPos);
                                    positions.add(0);
                                    positions.add(outRefPos);
                                    positions.add(0);
                                    state = PS_BEGINNAME;
                                }
                                break;

                            case PS_BEGINNAME:
                                if (Character.isUnicodeIdentifierStart(curChar))
                                {
                                    nameStart = outRefPos;
                                    state = PS_INNAME;
                                }
                                break;

                            case PS_INNAME:
                                if  (Character.isUnicodeIdentifierPart(curChar))
                                {
                                    /*
                                     * Still inside the name.
                                     */
                                }
                                else if (curChar == '.')
                                {
                                    nameEnd = outRefPos;
                                    positions.add(nameStart);
                                    positions.add(nameEnd - nameStart);
                                    // A segment without a subscript records its subscript start at
                                    // the period's offset, with length 0.
                                    positions.add(outRefPos);
                                    positions.add(0);
                                    state = PS_BEGINNAME;
                                }
                                else if (curChar == '(')
                                {
                                    nameEnd = outRefPos;
                                    state = PS_BEGINSUBSCRIPT;
                                }
                                break;

                            case PS_BEGINSUBSCRIPT:
                                /*
                                 * First character of the subscript; fall through
                                 * so that it is also checked for parens.
                                 */
                                subscriptStart = outRefPos;
                                parenLevel = 0;
                                state = PS_INSUBSCRIPT;
                            case PS_INSUBSCRIPT :
                                switch (curChar)
                                {
                                case ')' :
                                    // The opening paren is not counted, so the level starts at 0
                                    // and a ")" closes the subscript once the level drops to 0 or
                                    // below.
                                    if (--parenLevel <= 0)
                                    {
                                        subscriptEnd = outRefPos;
                                        state = PS_AFTERSUBSCRIPT;

                                        positions.add(nameStart);
                                        positions.add(nameEnd - nameStart);

                                        /*
                                         * Empty parens: store an asterisk as the subscript.
                                         */
                                        if (subscriptEnd == subscriptStart)
                                        {
                                            outArray[outRefPos] = '*';
                                            outRefPos++;
                                            outArray[outRefPos] = ')';
                                            subscriptEnd = outRefPos;
                                        }

                                        positions.add(subscriptStart);
                                        positions.add(subscriptEnd - subscriptStart);
                                    }
                                    break;

                                case '(' :
                                    ++parenLevel;
                                    break;

                                default:
                                    break;
                                }
                                break;

                            case PS_AFTERSUBSCRIPT:
                                if (curChar == '.')
                                {
                                    // Anything between the closing paren and the next "." is
                                    // copied but ignored for positions.
                                    state = PS_BEGINNAME;
                                }
                                break;

                            default :
                                break;
                            }
                        }
                    }
                }

                /*
                 * Done scanning, add the last segment if we need to.
                 */

                if (state == PS_INNAME)
                {
                    // A name still open at the end closes one past the last written character.
                    nameEnd = outRefPos + 1;
                    positions.add(nameStart);
                    positions.add(nameEnd - nameStart);
                    positions.add(outRefPos);
                    positions.add(0);
                }
                else if (state == PS_REFBEGIN)
                {
                    /*
                     * Add a zero-length segment.
                     */
                    positions.add(outRefPos);
                    positions.add(0);
                    positions.add(outRefPos);
                    positions.add(0);
                }

                if (positions.size() > 4 && positions.data[3] != 0)
                {
                    if (gReportRefParseErrors)
                    {
                        if (oLog.isDebugEnabled())
                        {
                            oLog.debug("Problem parsing reference (7.1 algorithm): '" + aReference + "'");
                        }
                    }
                }
            }
            catch (InvalidReferenceException e)
            {
                if (oLog.isWarnEnabled())
                {
                    oLog.warn("Problem normalizing reference (7.1 algorithm): '" + aReference + "'", e);
                }
            }
            finally
            {
                /*
                 * Build the String from the part of the array that was filled in.
                 */
                stringRef = new String(outArray, 0, outRefPos + 1);
                CharArrayFactory.release(inArray);
                CharArrayFactory.release(outArray);
            }
            this.mStringRef = stringRef;

            this.mPositions = positions.copyOfUsedElements();
        }

        @Override
        public boolean equals(Object other)
        {
            if (this == other)
            {
                return true;
            }
            if (other == null)
            {
                return false;
            }
            if (!(other instanceof NormalizedReferenceForPandC))
            {
                return false;
            }
            NormalizedReferenceForPandC test = (NormalizedReferenceForPandC)other;
            // Equality and hashing use only the normalized string. Two references that normalize
            // to the same text are equal whatever their position data.
            if (test.mStringRef == null)
            {
                return false;
            }
            return test.mStringRef.equals(this.mStringRef);
        }

        @Override
        public int hashCode()
        {
            return mStringRef.hashCode();
        }

        @Override
        public String toString()
        {
            return mStringRef;
        }

        public List<String> getCopyOfRefElements()
        {
            List<String> list = new ArrayList(mPositions.length / 4);
            for (int idx = 0; idx < mPositions.length; idx += 4)
            {
                int endPos = 0;
                // With a subscript, the element ends just past the closing paren. Without one, it
                // ends at the end of the name.
                if (mPositions[idx + 3] > 0)
                {
                    endPos = mPositions[idx+2] + mPositions[idx+3] + 1;
                }
                else
                {
                    endPos = mPositions[idx+0] + mPositions[idx+1];
                }
                list.add(mStringRef.substring(mPositions[idx], endPos));
            }
            return list;
        }

        /**
         * Whether this reference fully matches aThat.
         * @param aThat the reference to compare with
         * @param aIgnoreCase Compare case-insensitively or not.
         * @param aMatchSubscripts whether subscript values must match too
         *
         * @return true on a full match
         */
        public boolean matches(NormalizedReferenceForPandC aThat, boolean aIgnoreCase, boolean aMatchSubscripts)
        {
            long segmentsMatched = matchesPartial(aThat, aIgnoreCase);
            if (aMatchSubscripts)
            {
                // The high 32 bits hold the count that also compared subscript values. The
                // unsigned shift and the mask keep a NO_MATCH in the low word from leaking into
                // this half.
                int segmentsMatchedWithValues = (int)((segmentsMatched >>> 32) & 0x00000000ffffffffL);
                return (segmentsMatchedWithValues == FULL_MATCH);
            }
            else
            {
                // The low 32 bits hold the legacy count, which only checks that subscripts are
                // present on both sides, not their values.
                int segmentsMatchedLegacyLogic = (int)(segmentsMatched & 0x00000000ffffffffL);
                return (segmentsMatchedLegacyLogic == FULL_MATCH);
            }
        }

        /**
         * Matches the segments of this reference against the start of aThat,
         * like a "starts with" relationship.
         * @param aThat the reference to compare with
         * @param aIgnoreCase Compare case-insensitively or not.
         *
         * @return the segment count matched including subscript values in the
         *      high 32 bits, and the count matched by the legacy logic in the
         *      low 32 bits. FULL_MATCH when all segments match and both
         *      references have the same length, NO_MATCH when nothing matches.
         */
        public long matchesPartial(NormalizedReferenceForPandC aThat, boolean aIgnoreCase)
        {
            // Both counts start at NO_MATCH. They stay there when aThat is null or when this
            // reference has more segments than aThat, since a longer reference can never be a
            // prefix of a shorter one.
            int segmentsMatchedWithValues = NO_MATCH;
            int segmentsMatchedLegacyLogic = NO_MATCH;

            boolean checkSubscript = true;
            boolean checkLegacy = true;

            if (aThat == null)
            {
                ;
            }
            else if (mPositions.length > aThat.mPositions.length)
            {
                ;
            }
            else
            {
                // The counts start at -1 and go up by one per matched segment, so a partial result
                // is the zero-based index of the last matched segment. For example, "A" against
                // "A.B" gives 0, not 1.
                segmentsMatchedWithValues = -1;
                segmentsMatchedLegacyLogic = -1;

                int len;
                for (int idx = 0; idx < mPositions.length; idx += 4)
                {
                    // This is true only for this reference's final segment. The legacy rule below
                    // is looser there.
                    boolean isLast = (idx == (mPositions.length - 4)) ? true : false;

                    len = mPositions[idx + 1];
                    // Segment names are compared at the same slot index in both arrays, which
                    // holds four ints per segment. A name mismatch in any segment ends both kinds
                    // of matching.
                    if ((aThat.mPositions[idx + 1] != len) ||
                        !(this.mStringRef.regionMatches(aIgnoreCase, this.mPositions[idx], aThat.mStringRef, aThat.mPositions[idx], len)))
                    {
                        /*
                         * The names differ: no match at all.
                         */
                        segmentsMatchedLegacyLogic = NO_MATCH;
                        segmentsMatchedWithValues = NO_MATCH;
                        checkSubscript = false;
                        checkLegacy = false;
                        break;
                    }

                    /*
                     * Subscript matching; a "*" subscript matches any value.
                     */
                    if (checkSubscript)
                    {
                        len = mPositions[idx + 3];
                        if ((aThat.mPositions[idx + 3] != len) ||
                            !(this.mStringRef.regionMatches(aIgnoreCase, this.mPositions[idx + 2], aThat.mStringRef, aThat.mPositions[idx + 2], len)))
                        {
                            // When both sides have a subscript, a leading "*" on either side
                            // counts as a wildcard. "()" is normalized to "(*)", so "X()" matches
                            // "X(1)" or "X(abc)".
                            if ((len > 0) && (aThat.mPositions[idx + 3] > 0))
                            {
                                if ((this.mStringRef.charAt(this.mPositions[idx + 2]) != '*') &&
                                    (aThat.mStringRef.charAt(aThat.mPositions[idx + 2]) != '*'))
                                {
                                    segmentsMatchedWithValues = NO_MATCH;
                                    checkSubscript = false;
                                }
                            }
                            else
                            {
                                // A subscript on one side only, or differing non-wildcard values,
                                // stops the value-aware count. The legacy count may still go on.
                                segmentsMatchedWithValues = NO_MATCH;
                                checkSubscript = false;
                            }
                        }
                        if (checkSubscript)
                        {
                            segmentsMatchedWithValues++;
                        }
                    }

                    /*
                     * Legacy matching: only the presence of subscripts
                     * has to agree.
                     */
                    if (checkLegacy)
                    {
                        // In the legacy rule, both sides need a subscript or both need none. The
                        // exception is the last segment of this reference, where a subscript on
                        // either side is enough.
                        if ((mPositions[idx + 3] == 0 && aThat.mPositions[idx + 3] == 0) ||
                            (mPositions[idx + 3] > 0 && aThat.mPositions[idx + 3] > 0) ||
                            (isLast) && (mPositions[idx + 3] + aThat.mPositions[idx + 3]) > 0)
                        {
                            ;
                        }
                        else
                        {
                            segmentsMatchedLegacyLogic = NO_MATCH;
                            checkLegacy = false;
                        }
                        if (checkLegacy)
                        {
                            segmentsMatchedLegacyLogic++;
                        }
                    }

                    // Once both counts have failed, no later segment can change the result.
                    if ((!checkSubscript) && (!checkLegacy))
                    {
                        break;
                    }
                }
                // A full match needs equal segment counts. Without that, a prefix match stays a
                // plain count, so "A.B" against "A.B.C" reports 1 rather than FULL_MATCH.
                if (mPositions.length == aThat.mPositions.length)
                {
                    if (checkSubscript)
                    {
                        segmentsMatchedWithValues = FULL_MATCH;
                    }
                    if (checkLegacy)
                    {
                        segmentsMatchedLegacyLogic = FULL_MATCH;
                    }
                }
            }

            /*
             * Pack both counts into one long.
             */
            long result = segmentsMatchedWithValues;
            // The value-aware count goes in the high word and the legacy count in the low word.
            // The mask on the low word stops a negative legacy count from sign-extending over the
            // high word.
            result <<= 32;
            long lowbits = segmentsMatchedLegacyLogic;
            lowbits &= 0x00000000ffffffffL;
            result |= lowbits;
            return result;
        }

    }

    /**
     * Resolves a reference using only the Pages and Classes entries and the
     * well-known pages.
     *
     * @param aReference The normalized reference.
     *
     * @param aPandC the normalized Pages and Classes entries.
     * @param aPageDescriptorFactory
     * @param aIgnoreCase
     * @param aMatchSubscripts
     * @param aKnowNotPrimary
     * @param aMatchForGetPD
     *
     * @return The PageDescriptor corresponding to this page name, with match
     *      type 'E' (exact), 'P' (partial) or 'N' (none).
     *
     */
    public static PageDescriptor resolvePageReferenceUsingPandCOnly(
            final NormalizedReferenceForPandC aReference,
            final PageClassLists aPandC,
            final PageDescriptorFactory aPageDescriptorFactory,
            final boolean aIgnoreCase,
            final boolean aMatchSubscripts,
            final boolean aKnowNotPrimary,
            final boolean aMatchForGetPD)
    {
        List<NormalizedReferenceForPandC> nameList = aPandC.getPageReferences();
        final NormalizedReferenceForPandC testRef = aReference;

        // Three best-match trackers are kept. The final one is set on an exact hit. The "Values"
        // one tracks subscript-aware partial matches and the "Legacy" one tracks legacy partial
        // matches. Both partial trackers hold the highest segment index seen, and the first entry
        // wins ties.
        int bestMatchIdx = NO_MATCH;
        int bestMatchStrength = Integer.MIN_VALUE;
        int matchCount = -1;

        int bestMatchIdxValues = NO_MATCH;
        int bestMatchStrengthValues = Integer.MIN_VALUE;
        int matchCountValues = -1;

        int bestMatchIdxLegacy = NO_MATCH;
        int bestMatchStrengthLegacy = Integer.MIN_VALUE;
        int matchCountLegacy = -1;

        boolean isExact = false;

        /*
         * Look for the best match in the list; stop at the first exact match.
         */
        for (int idx = 0; idx < nameList.size(); idx++)
        {
            NormalizedReferenceForPandC baseRef = nameList.get(idx);

            long segmentsMatched = -9223372034707292160L;
            // The Pages and Classes entry is the receiver, so this asks whether the entry is a
            // prefix of the reference being resolved.
            segmentsMatched = baseRef.matchesPartial(testRef, aIgnoreCase);

            int segmentsMatchedWithValues = (int)((segmentsMatched >>> 32) & 0x00000000ffffffffL);
            int segmentsMatchedLegacyLogic = (int)(segmentsMatched & 0x00000000ffffffffL);

            /*
             * For page descriptor lookups, skip entries that match fewer
             * segments than the reference has.
             */
            if (aMatchForGetPD)
            {
                // This is the index of the reference's last segment. For "A.B.C", there are 12
                // ints, so 3 segments, giving 2. For getPageDescriptor lookups, an entry is
                // skipped unless one of its counts reaches that index or is FULL_MATCH, so
                // prefixes of a longer reference are ignored.
                int numTestPositions = testRef.mPositions.length / 4 - 1;
                if ((segmentsMatchedWithValues < numTestPositions) && (segmentsMatchedLegacyLogic < numTestPositions))
                {
                    continue;
                }
            }

            if (aMatchSubscripts)
            {
                // A full subscript-aware match wins at once. Later entries are not examined, so
                // entry order decides between equal candidates.
                if (segmentsMatchedWithValues == FULL_MATCH)
                {
                    /*
                     * An exact match that also matched subscripts.
                     */
                    bestMatchIdx = idx;
                    // Strength and count are set to the last segment index of the reference. This
                    // is the same scale the partial counts use.
                    bestMatchStrength = testRef.mPositions.length / 4 - 1;
                    isExact = true;
                    matchCount = testRef.mPositions.length / 4 - 1;
                    break;
                }
                else
                {
                    if (segmentsMatchedWithValues != NO_MATCH)
                    {
                        if (segmentsMatchedWithValues > bestMatchStrengthValues)
                        {
                            bestMatchIdxValues = idx;
                            bestMatchStrengthValues = segmentsMatchedWithValues;
                            matchCountValues = segmentsMatchedWithValues;
                        }
                    }
                }
            }

            // A full legacy match ends the search only when subscripts are not being matched.
            // Otherwise a subscript-aware full match is required for the early exit.
            if (segmentsMatchedLegacyLogic == FULL_MATCH && !aMatchSubscripts)
            {
                bestMatchIdx = idx;
                bestMatchStrength = testRef.mPositions.length / 4 - 1;
                isExact = true;
                matchCount = testRef.mPositions.length / 4 - 1;
                break;
            }
            else
            {
                if (segmentsMatchedLegacyLogic != NO_MATCH)
                {
                    if (segmentsMatchedLegacyLogic > bestMatchStrengthLegacy)
                    {
                        bestMatchIdxLegacy = idx;
                        bestMatchStrengthLegacy = segmentsMatchedLegacyLogic;
                        matchCountLegacy = segmentsMatchedLegacyLogic;
                    }
                }
            }
        }

        /*
         * No exact match: use the better of the subscript-aware and the
         * legacy partial matches.
         */
        if (!isExact)
        {
            // The subscript-aware candidate is preferred when it reaches at least as many segments
            // as the legacy one. Otherwise the legacy candidate is used. If neither matched, the
            // legacy index stays NO_MATCH.
            if (aMatchSubscripts && bestMatchIdxValues != NO_MATCH && bestMatchStrengthValues >= bestMatchStrengthLegacy)
            {
                // FULL_MATCH can still arrive here, for example when a later entry matched fully
                // under the legacy rule while subscripts were required. It is converted back to a
                // segment index so the name handling below can use it.
                if (bestMatchStrengthValues == FULL_MATCH)
                {
                    bestMatchStrengthValues = testRef.mPositions.length / 4 - 1;
                    matchCountValues = bestMatchStrengthValues;
                    isExact = true;
                }
                bestMatchIdx = bestMatchIdxValues;
                bestMatchStrength = bestMatchStrengthValues;
                matchCount = matchCountValues;
            }
            else
            {
                if (bestMatchStrengthLegacy == FULL_MATCH)
                {
                    bestMatchStrengthLegacy = testRef.mPositions.length / 4 - 1;
                    matchCountLegacy = bestMatchStrengthLegacy;
                    isExact = true;
                }
                bestMatchIdx = bestMatchIdxLegacy;
                bestMatchStrength = bestMatchStrengthLegacy;
                matchCount = matchCountLegacy;
            }
        }

        String useName = testRef.mStringRef;
        String useClass = "";

        if (bestMatchIdx >= 0)
        {
            // The entries in getPageClasses and getPageNames are indexed in step with
            // getPageReferences, so the same index selects the class and the name.
            useClass = (String)aPandC.getPageClasses().get(bestMatchIdx);

            if (isExact)
            {
                // When the entry is declared as a list or group, for example "Items()", and the
                // reference omits the parens, "()" is appended. The descriptor name then carries
                // the list form.
                if (((String)aPandC.getPageNames().get(bestMatchIdx)).endsWith(")") && !(useName.endsWith(")")))
                {
                    useName = useName + "()";
                }
            }
            else
            {
                /*
                 * Partial match: the page name is the matched prefix of the reference.
                 */
                int lastIndex = 4 * (bestMatchStrength + (aMatchForGetPD ? 0 : 1));
                int endPos = 0;
                // When the chosen segment has a subscript, the name ends just past its closing
                // paren. That is the subscript start plus its length plus one.
                if (testRef.mPositions[lastIndex + 3] > 0)
                {
                    endPos = testRef.mPositions[lastIndex+2] + testRef.mPositions[lastIndex+3] + 1;
                }
                else
                {
                    endPos = testRef.mPositions[lastIndex+0] + testRef.mPositions[lastIndex+1];
                }
                StringBuilder buf = new StringBuilder(testRef.mStringRef.substring(0, endPos));

                // Change "Property-ListSomething(*)" into "Property-ListSomething()".
                int wild = -1;
                // The wildcard produced by normalization is turned back into "()" in every segment
                // of the returned name.
                while ((wild = buf.indexOf("(*)")) >= 0)
                {
                    buf.replace(wild, wild + 3, "()");
                }
                useName = buf.toString();
            }
        }
        else
        {
            // Without a Pages and Classes match, only the first segment's name is looked up in the
            // well-known pages. It is an exact match only when the reference has a single segment.
            useClass = oWellKnownPages.get(testRef.mStringRef.substring(testRef.mPositions[0], testRef.mPositions[0] + testRef.mPositions[1]));
            if (useClass != null)
            {
                isExact = (testRef.mPositions.length == 4);
                // A count of 0 makes a well-known hit report as 'E' or 'P' rather than 'N'.
                matchCount = 0;
            }
            else
            {
                useClass = "";
            }
        }

        char matchType = 'N';
        // A negative count means nothing matched. That gives match type 'N' with an empty class,
        // and isExact is forced true for the descriptor.
        if (matchCount >= 0)
        {
            matchType = isExact ? 'E' : 'P';
        }
        else
        {
            isExact = true;
        }

        PageDescriptor result = null;
        // aKnowNotPrimary chooses the factory overload that takes an extra false argument. Every
        // caller in this class passes false.
        if (aKnowNotPrimary)
        {
            result = aPageDescriptorFactory.createPageDescriptor(useName, null, useClass, isExact, false, false);
        }
        else
        {
            result = aPageDescriptorFactory.createPageDescriptor(useName, null, useClass, isExact, false);
        }

        // The match segment count is clamped to 0 for 'N' results, so callers adding 1 to it never
        // go below 1.
        result.setMatchData(matchType, (matchCount < 0) ? 0 : matchCount);
        return result;
    }

}
