/*
 * Works out the type information for a parsed property reference. The reference is given as a list
 * of segments, with a parallel list of per-segment node info. getReferenceInfo reads the first
 * segment to choose a route: param or local variables, this or tools, <current>, or a page keyword
 * or page name that yields a page descriptor and a page class. It then may match the reference in
 * Pages & Classes and walks the remaining segments through the dictionary in getPropertyInfo.
 * postProcessNodeInfo then adjusts mode and Java type, notes property use and, for declarative
 * rules, registers declarative references; problems are mostly added to the AssemblyContext as
 * errors or warnings rather than thrown.
 */
package com.lanritec.belvarex.generation.internal.assembly.antlr3;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.data.external.dictionary.DictionaryCache;
import com.lanritec.belvarex.data.external.dictionary.EngineClassInfo;
import com.lanritec.belvarex.data.external.dictionary.EngineDictionary;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.generator.PageDescriptor;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Holds only static helpers and two static lookup lists; the private constructor keeps it from
 * being instantiated, and the unchecked suppression covers the raw List and ArrayList casts used
 * throughout.
 */
@SuppressWarnings("unchecked")
public class PRNodeUtil
{
    private static final String VERSION = ModuleVersion.register("$Id: PRNodeUtil.java 204910 2016-07-25 03:39:47Z buildagent $");

    private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(PRNodeUtil.class);

    /**
     * Symbolic subscripts recognised inside parentheses by getPropertyInfo. They are stored in
     * lower case because the selector is lower-cased before contains is checked; <insert> is not
     * listed here because it is matched by prefix, as it carries text after the keyword.
     */
    private static final ArrayList oSelectorKeyWords = new ArrayList(4);

    static {
        oSelectorKeyWords.add("<current>");
        oSelectorKeyWords.add("<append>");
        oSelectorKeyWords.add("<prepend>");
        oSelectorKeyWords.add("<last>");
    }

    /**
     * ArrayList of classes which is used as a hint by the codeGenerator to omit some code
     */
    public static final ArrayList oGuessedClassList = new ArrayList(4);

    static {
        // The empty string is listed so that a blank page class, once trimmed and lower-cased,
        // counts as symbolic just like $class, $any and $none.
        oGuessedClassList.add("");

        oGuessedClassList.add("$class");

        oGuessedClassList.add("$any");

        oGuessedClassList.add("$none");
    }

    private PRNodeUtil()
    {
        super();
    }

    /**
     * Getting the type information for a reference.
     */
    public static PRReferenceNodeInfo getReferenceInfo(List aReference, AssemblyContext aContext,
            List aRefInfo)
    {
        // Delegates with the node info returned by PRReferenceNodeInfo.getInstance() as the holder
        // that the lookup fills and returns.
        return getReferenceInfo(aReference, aContext, aRefInfo, PRReferenceNodeInfo.getInstance());
    }

    //method used when you have a PRReferenceNodeInfo to deal.
    public static PRReferenceNodeInfo getReferenceInfo(List aReference, AssemblyContext aContext,
            List aRefInfo, PRReferenceNodeInfo aPRReferenceNodeInfo)
    {
        // A null or empty reference is only logged and yields null, so every caller must cope with
        // a null result; aRefInfo is expected to line up index for index with aReference, because
        // getPropertyInfo reads aRefInfo at each walked segment index.
        if (null == aReference || 0 == aReference.size()) {
            oLog.warn("Failed to lookup empty reference");
            return null;
        }

        String pageName = null;
        // Carries the per-lookup state shared by the helpers below: page class, step resolution,
        // parent offset, derived-class flag and match count. It is built with the context's
        // getForcePAndCLookup value.
        PRNodeReferenceVariables variables = new PRNodeReferenceVariables(false, aContext
                .getForcePAndCLookup());

        // The first segment decides the route; it is cast to String, so the list must hold a
        // String there, while later segments are read through toString.
        pageName = (String) aReference.get(0);

        // param and local need a second segment naming the variable; a lone param or local falls
        // through to the page-name branch. Only that second segment is looked up, and this route
        // skips Pages & Classes and the dictionary walk entirely.
        if ((pageName.equalsIgnoreCase("param") || pageName.equalsIgnoreCase("local"))
                && (aReference.size() > 1)) {
            String param = aReference.get(1).toString();
            if (pageName.equalsIgnoreCase("param")) {
                processReferenceInfoForParamKeyword(param, aContext, aPRReferenceNodeInfo);
            }
            else if (pageName.equalsIgnoreCase("local")) {
                processReferenceInfoForLocalKeyword(param, aContext, aPRReferenceNodeInfo);
            }
        }
        else if (pageName.equals("this") || pageName.equals("tools")) {
            aPRReferenceNodeInfo.setMode('J');
            aPRReferenceNodeInfo.setTypesFromPegaType(TypeCodesPegaImpl.PUBLIC_API);
        }
        else {
            // Every remaining route describes a property reference. The variables are reset
            // explicitly so each branch starts with no page class, no step resolution and no
            // parent offset.
            aPRReferenceNodeInfo.setValueForm(TypeCodesValueForm.VFORM_PEGA_PROPERTY_REFERENCE);
            PageDescriptor pageDescriptor = null;
            variables.setResolvedAgainstStep(false);
            variables.setPageClassName(null);
            variables.setReportUnknownPage(false);
            variables.setBParentBasedRelativeReference(false);
            variables.setNParentBasedRelativeReference(0);

            // <current> returns early on both paths: with a declarative rule that has a target
            // code generator, the target's types are copied; otherwise the type follows the
            // current repeat type. Neither path reaches Pages & Classes or the dictionary walk.
            if (pageName.equalsIgnoreCase("<current>")) {
                if (aContext.isDeclarativeRule()) {
                    // Get the code generator for the target property if there is
                    com.lanritec.belvarex.pub.generator.CodeGenerator targetCode = aContext
                            .getDeclarativeTarget();
                    if (null != targetCode) {
                        return processReferenceInfoForDeclarativeCurrentKeyword(targetCode,
                                aPRReferenceNodeInfo);
                    }
                }
                return processReferenceInfoForCurrentKeyword(aContext, aPRReferenceNodeInfo);
            }
            else if (pageName.equalsIgnoreCase("primary")
                    || pageName.equalsIgnoreCase("PrImArYpAgE")) {
                pageDescriptor = aContext.getPrimaryPageDescriptor();
                if (oLog.isDebugEnabled()) {
                    oLog.debug("page descriptor when using the primary keyword is %s for class %s",
                            pageDescriptor.getPageName(), pageDescriptor.getClassName());
                }
                // The primary page is never treated as resolved against the step, so
                // postProcessNodeInfo gets no descriptor to compare the property's class with.
                variables.setResolvedAgainstStep(false);

            }
            else if (pageName.equalsIgnoreCase("mysteppage")
                    || pageName.equalsIgnoreCase("steppage")) {
                // The step page is fetched with an empty name. Only a two-segment reference such
                // as steppage.X counts as resolved against the step, which makes
                // postProcessNodeInfo require the property's class to equal the step page class.
                pageDescriptor = aContext.getPageDescriptor("", true);
                variables.setResolvedAgainstStep(aReference.size() == 2);
            }
            else if (pageName.equalsIgnoreCase("top")) {
                // Only the first segment is looked up, so a top page redefined in Pages & Classes
                // can supply its class; otherwise the defined primary page class is used.
                // processReferenceNodeBeforePAndCLookup keeps this class instead of the
                // descriptor's, because it ignores the descriptor for top.
                pageDescriptor = getPageDescriptor(aContext, aReference.subList(0, 1));

                variables.setPageClassName(processReferenceInfoForTopKeyword(aReference, aContext,
                        aPRReferenceNodeInfo, pageDescriptor));
            }
            else if (pageName.equalsIgnoreCase("parent")) {
                // parent sets no page descriptor; in the rule types it accepts, it fills the page
                // class and parent offset, and marks the reference as parent-based, which later
                // skips the Pages & Classes lookup and sets the walk's start index.
                processReferenceInfoForParentKeyword(aReference, aContext, aPRReferenceNodeInfo,
                        variables);
            }
            else { // non-keyword above

                // Only a plain page name reports an unknown page when nothing resolves; keyword
                // routes that reach the guess path stay silent.
                variables.setReportUnknownPage(true);
                pageDescriptor = processReferenceInfoForOtherKeyword(pageName, aReference,
                        aContext, aPRReferenceNodeInfo);
                if (pageDescriptor != null) {
                    // a two-part reference against an unnamed (step) page is resolved against the step
                    variables.setResolvedAgainstStep(aReference.size() == 2
                            && (pageDescriptor.getPageName() == null || pageDescriptor.getPageName().length() == 0));
                }
            }

            logNodeInfo(aPRReferenceNodeInfo, "Before",
                    "processReferenceNodeBeforePAndCLookup");
            processReferenceNodeBeforePAndCLookup(aReference, aPRReferenceNodeInfo, pageDescriptor,
                    variables);
            logNodeInfo(aPRReferenceNodeInfo, "After", "processReferenceNodeBeforePAndCLookup");

            // The walk normally starts at segment 1, just after the page name. For a parent-based
            // reference it starts at the parent offset, e.g. Parent.Parent.X with offset 2 starts
            // at X, while offset 0 lets the walk meet the Parent segments itself and climb the
            // page context. A Pages & Classes match can raise this below.
            variables.setMatchCountFromPagesAndClasses(variables
                    .getBParentBasedRelativeReference() ? variables.getNParentBasedRelativeReference()
                    : 1);

            // Pages & Classes is consulted for a non-blank first segment outside parent-based
            // references, or when the lookup is forced; a blank first segment skips it.
            if ((!variables.getBParentBasedRelativeReference() && pageName.trim().length() != 0)
                    || variables.getLocalForcePandCLookup()) {
                // lookup the reference in Pages & Classes
                lookupReferenceFromPAndC(aReference, aContext, aRefInfo, aPRReferenceNodeInfo,
                        pageDescriptor, pageName, variables);
                logNodeInfo(aPRReferenceNodeInfo, "After", "lookupReferenceFromPAndC");
            }
            else {
                // With no page descriptor and no class set by top or parent, nothing anchors the
                // walk, so the reference is typed by guess and returned without the dictionary
                // walk.
                if ((pageDescriptor == null) && !variables.getHaveDerivedClass()) {
                    return lookupAndReturnReferenceByGuess(aReference, aContext,
                            aPRReferenceNodeInfo, variables.getReportUnknownPage(), pageName);
                }

            }
            int indexOfFirstUnknownTypeInTheSuffix = variables.getMatchCountFromPagesAndClasses();
            // The page class passed here is the one left by the steps above, possibly replaced by
            // the Pages & Classes match. getPropertyInfo may return null when a segment cannot be
            // followed, and then the prefix typing below is skipped.
            aPRReferenceNodeInfo = getPropertyInfo(aContext, aReference, aRefInfo,
                    indexOfFirstUnknownTypeInTheSuffix, variables.getPageClassName(),
                    variables.getResolvedAgainstStep() ? pageDescriptor : null,
                    aPRReferenceNodeInfo, true);

            // The last segment of the resolved prefix gets the prefix class as its calculated type
            // and its index is recorded. Example: a match count of 3 means segments 0 to 2 form
            // the prefix, so element 2 receives the type.
            ClassInfo rightmostTypeInPrefix = aContext.getDictionary().getClassInfo(variables
                    .getPageClassName());
            if (null != aPRReferenceNodeInfo && indexOfFirstUnknownTypeInTheSuffix > 0) {
                // the last element of the resolved prefix gets the prefix type
                ((PRNodeInfo) aPRReferenceNodeInfo.getElementInfo()
                        .get(indexOfFirstUnknownTypeInTheSuffix - 1))
                        .setCalculatedType(rightmostTypeInPrefix);
                aPRReferenceNodeInfo
                        .setRightmostPrefixTypeIndex(indexOfFirstUnknownTypeInTheSuffix - 1);
            }

        }
        if (oLog.isDebugEnabled()) {
            oLog.debug(aPRReferenceNodeInfo);
        }
        return aPRReferenceNodeInfo;

    }

    /**
     * Logs the node info and its parameterized page, bracketed by before or after and the step
     * name, only when debug logging is on and a parameterized page exists.
     */
    private static void logNodeInfo(PRReferenceNodeInfo aPRReferenceNodeInfo, String beforeOrAfter,
            String methodCalled)
    {
        if (oLog.isDebugEnabled()) {
            PRPageNodeInfo parameterziedPage = aPRReferenceNodeInfo.getParameterizedPage();

            if (null != parameterziedPage) {
                oLog.debug("*** %s %s method call ***", beforeOrAfter, methodCalled);
                oLog.debug("PRReferenceNodeInfo: " + aPRReferenceNodeInfo.toString());
                oLog.debug("ParameterizedPage: " + parameterziedPage.toString());
            }
        }
    }

    /**
     * Resolving the overloaded method calls.
     */
    public static PRFunctionNodeInfo resolveMethodCall(PRFunctionNodeInfo aNodeInfo,
            AssemblyContext aContext)
    {
        return RUFReferenceHelper.resolveMethodCall(aNodeInfo, aContext);
    }

    /**
     * Set type/mode/colon for parameter(s).
     */
    private static boolean getParamNodeInfo(String aTypeString,
            PRReferenceNodeInfo prReferenceNodeInfo)
    {
        // Returns false only for a null type string; the callers treat that as not found and then
        // fall back to String.
        if (aTypeString == null) {
            return false;
        }

        prReferenceNodeInfo.setTypesForParamDefinition(aTypeString);
        return true;
    }

    /**
     * Set type/mode/colon for local variable(s).
     */
    private static boolean getLocalNodeInfo(String aTypeString,
            PRReferenceNodeInfo prReferenceNodeInfo)
    {
        // Same contract as getParamNodeInfo, but applies the type through
        // setTypesForLocalDefinition.
        if (aTypeString == null) {
            return false;
        }

        prReferenceNodeInfo.setTypesForLocalDefinition(aTypeString);
        return true;
    }

    /**
     * Append the aExpStr to the messages.
     */
    public static List appendExpressionStringToErrorMessages(Collection aErrorList, String aExpStr)
    {
        // Works on a copy, so the caller's collection is left unchanged. Each element must be a
        // String; it gets a tab and then the expression text appended, e.g. message Err with
        // expression a.b becomes Err, a tab, and a.b.
        List errorList = new ArrayList(aErrorList);
        StringBuilder errorMsg = null;
        for (int i = 0; i < errorList.size(); i++) {
            errorMsg = new StringBuilder((String) errorList.get(i));
            errorMsg.append("\t").append(aExpStr);
            errorList.set(i, errorMsg.toString());
        }
        return errorList;
    }

    /**
     * Builds a dotted reference relative to the declarative page context and asks the
     * declare-changes helper for the declarative references it implies. It rewrites aReference in
     * place, replacing keyword segments with empty strings or removing and re-adding the first
     * one, so the caller's list changes.
     */
    private static void createDeclarativeReference(List aReference,
            PRReferenceNodeInfo aPRReferenceNodeInfo, AssemblyContext aContext)
    {
        // Collects the declarative references for this property reference and registers
        // them with the assembly context.

        if (!aContext.isEditing()
                && !aContext.isInliningProbited()) {
            return;
        }

        StringBuilder refBuilder = null;
        StringBuilder sbRefUnmodified = null;

        // Both builders come from a pool; the finally block returns them even when a branch
        // returns early.
        try {
            refBuilder = com.lanritec.belvarex.priv.factory.StringBuilderFactory.acquire(64);

            String declContext = aContext.getDeclarativePageContext();

            String theClassName = aContext.getAppliesToClassName();
            Dictionary dictHandle = aContext.getDictionary();

            sbRefUnmodified = com.lanritec.belvarex.priv.factory.StringBuilderFactory.acquire(aReference.size() * 32);
            String sUnmodifiedReference = null;

            // The unmodified reference joins every segment with dots before any segment is
            // rewritten, e.g. [Parent, X] gives Parent.X; it is later passed along to match the
            // full reference.
            for (int i = 0; i < aReference.size(); i++) {
                sbRefUnmodified.append(aReference.get(i));
                if (i + 1 != aReference.size()) {
                    sbRefUnmodified.append('.');
                }
            }

            sUnmodifiedReference = com.lanritec.belvarex.priv.factory.StringBuilderFactory.exchangeForString(sbRefUnmodified);

            boolean usesContext = true;
            // A top reference swaps its keyword for an empty segment, which appendAReference skips
            // entirely, and clears the context, e.g. [top, A, B] builds A.B with no context
            // prefix.
            if (((String) aReference.get(0)).equalsIgnoreCase("top")) {
                aReference.remove(0);
                aReference.add(0, "");
                appendAReference(refBuilder, aReference);
                declContext = "";  // No context when starting top page
            }
            else if (((String) aReference.get(0)).equalsIgnoreCase("parent")) {
                // If the context class defines a property named "Parent", treat it as a
                // forward step instead of a parent reference.
                if (PropertyReference.isCheckForPropertyWithReservedNameEnabled()) {
                    // alContextClasses lists the tier classes top first, so the climb starts at
                    // the last index and moves one tier up for each Parent that is not a real
                    // property of the current tier.
                    ArrayList alContextClasses = getPageContextClasses(aContext, dictHandle, dictHandle.getClassInfo(theClassName),
                            declContext);
                    if (alContextClasses == null) {
                        // An unresolvable context ends the method without registering anything;
                        // getPageContextClasses has already added the errors.
                        return;
                    }
                    int nContextIndex = alContextClasses.size() - 1;

                    int nParentIndex = 0;
                    while (nParentIndex != -1 && nParentIndex < aReference.size()
                            && ((String) aReference.get(nParentIndex)).equalsIgnoreCase("Parent")) {
                        String sCurrentClass = (String) alContextClasses.get(nContextIndex);
                        ImmutablePropertyInfo ipiLookup = dictHandle.getImmutablePropertyInfo(sCurrentClass, "Parent");

                        if (ipiLookup == null) {
                            // Each symbolic Parent becomes an empty segment and trims the last
                            // dotted part off the context, e.g. .A.B becomes .A, and .A becomes
                            // empty since its only dot is at position 0. A Parent with no context
                            // left to climb abandons the whole registration.
                            aReference.set(nParentIndex, "");
                            nParentIndex++;
                            nContextIndex--;

                            if (null != declContext && declContext.length() > 0) {
                                // Find last separator
                                int nLastSep = declContext.lastIndexOf('.');
                                if (nLastSep <= 0) {
                                    declContext = "";
                                }
                                else {
                                    declContext = declContext.substring(0, nLastSep);
                                }
                            }
                            else {
                                // no context left to step up from
                                return;
                            }
                        }
                        else {
                            // Stop looping, if the "Parent" is NOT a subreference
                            nParentIndex = -1;
                        }
                    }
                }
                else {
                    // With the reserved-name check off, every leading Parent is treated as
                    // symbolic, without consulting the dictionary.
                    int nParentIndex = 0;
                    while (nParentIndex < aReference.size() && ((String) aReference.get(nParentIndex)).equalsIgnoreCase("Parent")) {
                        aReference.set(nParentIndex, "");
                        nParentIndex++;

                        if (null != declContext && declContext.length() > 0) {
                            // Find last separator
                            int nLastSep = declContext.lastIndexOf('.');
                            if (nLastSep <= 0) {
                                declContext = "";
                            }
                            else {
                                declContext = declContext.substring(0, nLastSep);
                            }
                        }
                        else {
                            // no context left to step up from
                            return;
                        }
                    }
                }

                // Whatever context remains is passed through PropertyReferencePool, then a dot and
                // the remaining non-empty segments are appended; the dot is appended even when no
                // context remains.
                if (null != declContext && declContext.length() > 0) {
                    PropertyReference.I br = PropertyReferencePool.get(declContext, true);
                    refBuilder.append(br.toString());
                }
                refBuilder.append(".");
                appendAReference(refBuilder, aReference);

            }
            else if (((String) aReference.get(0)).length() > 1) {
                // The reference starts with a named page; resolve its class through Pages & Classes
                String pageName = ((String) aReference.get(0));

                List tempList = new LinkedList();
                tempList.add(pageName);
                PageDescriptor result = getPageDescriptor(aContext, tempList);

                char matchType = result.getMatchType();
                if (matchType == 'N') {
                    // Bad page name/not a real page
                    return;
                }
                // On a match the page's class replaces the applies-to class, and usesContext
                // becomes false because the reference is anchored on that page rather than on the
                // declarative context.
                theClassName = result.getClassName();
                aReference.remove(0);
                aReference.add(0, "");
                appendAReference(refBuilder, aReference);

                usesContext = false;
            }
            else {

                // A context-relative reference is prefixed with the context and a dot, e.g.
                // context .A with segments empty and X gives .A.X.
                if (null != declContext && declContext.length() > 0) {
                    refBuilder.append(declContext);
                    refBuilder.append(".");
                }
                appendAReference(refBuilder, aReference);
            }

            // Depth is the size of the pooled reference for the context with bracketed text
            // removed; it stays 0 when there is no context.
            int pageContextDepth = 0;
            if (null != declContext && declContext.length() > 0) {
                PropertyReference.I contextRef = PropertyReferencePool.get(declContext.replaceAll("\\[.*\\]", ""), true);
                pageContextDepth = contextRef.size();
            }
            // the unparsed reference is passed along to match the full reference
            String refBuilt = refBuilder.toString();
            String defaultClassName = aPRReferenceNodeInfo.getClassName();
            boolean assemblingDeclarativePageContext = aContext.isAssemblingDeclarativePageContext();
            List<com.lanritec.belvarex.pub.generator.DeclarativeReference> decRefs = aContext.getExec().getDeclareChangesHelper().getDecRefs(
                    theClassName, dictHandle, sUnmodifiedReference, usesContext, pageContextDepth, refBuilt, defaultClassName, assemblingDeclarativePageContext, null);

            Iterator iterator = decRefs.iterator();
            while (iterator.hasNext()) {
                com.lanritec.belvarex.pub.generator.DeclarativeReference declarativeReference =
                        (com.lanritec.belvarex.pub.generator.DeclarativeReference) iterator.next();
                aContext.addDeclarativeReference(declarativeReference);
            }
        }
        finally {
            if (refBuilder != null) {
                com.lanritec.belvarex.priv.factory.StringBuilderFactory.release(refBuilder);
            }
            if (sbRefUnmodified != null) {
                com.lanritec.belvarex.priv.factory.StringBuilderFactory.release(sbRefUnmodified);
            }
        }
    }

    /**
     * Joins the non-empty segments with dots; an empty segment adds nothing, not even its dot, so
     * [empty, A, B] gives A.B. The group-subscript marker text is cut out of each segment, first
     * occurrence only, leaving the rest of the segment.
     */
    private static void appendAReference(StringBuilder aRefBuilder, List aReference)
    {
        for (int i = 0; i < aReference.size(); i++) {
            String ref = (String) aReference.get(i);
            if (ref.length() > 0) {
                int beginMarker = ref.indexOf("pzPRNodeUtil_IsGroupSubscript");
                if (beginMarker != -1) {
                    StringBuilder buff = com.lanritec.belvarex.priv.factory.StringBuilderFactory.acquire(256);
                    buff.append(ref.substring(0, beginMarker));
                    buff.append(ref.substring(beginMarker + "pzPRNodeUtil_IsGroupSubscript".length()));
                    ref = com.lanritec.belvarex.priv.factory.StringBuilderFactory.exchangeForString(buff);
                }
                aRefBuilder.append(ref);
                if (i < aReference.size() - 1) {
                    aRefBuilder.append(".");
                }
            }
        }
    }

    /**
     * Looks for a parameter whose name equals aPageName exactly, case included, and whose type is
     * page, ignoring the case of the type; a null parameter list gives false.
     */
    private static boolean isPageParameter(ClipboardProperty parameterPageList, String aPageName)
    {
        boolean isPageParameter = false;

        if (parameterPageList != null) {

            for (Iterator pli = parameterPageList.iterator(); pli.hasNext();) {
                ClipboardProperty clipProp = (ClipboardProperty) pli.next();
                ClipboardPage cp = clipProp.getPageValue();

                if (cp.getString("pyParametersParamName").equals(aPageName)) {
                    String typeString = cp.getString("pyParametersParamType");

                    if (typeString.equalsIgnoreCase("page")) {
                        isPageParameter = true;
                        return isPageParameter;
                    }
                }
            }

            return isPageParameter;
        }
        else {
            return isPageParameter;
        }
    }

    /**
     * Type of property determined. <code>aPRReferenceNodeInfo</code> holds the reference info.
     */
    private static PRReferenceNodeInfo getPropertyInfo(AssemblyContext aContext, List aReference,
            List aRefInfo, int aStartIndex, String aPageClassName,
            PageDescriptor aDescIfResolvedAgainstStep, PRReferenceNodeInfo aPRReferenceNodeInfo,
            boolean aFlagErrors)
    {
        // Walks the segments from aStartIndex, switching to the embedded class at each page-like
        // property and filling the node info from the final segment. Each walked index in aRefInfo
        // must hold a PRSuffixNodeInfo. The walk can stop early with defaults, with a null result
        // or after an error; postProcessNodeInfo then runs on what remains, except when the Parent
        // tiers cannot be built, which returns null at once.
        String nextName = null;

        ImmutablePropertyInfo propertyInfo = null;

        int numberOfComponents = aReference.size();
        boolean isSelectorPresent = false;
        boolean hasEmptySelector = false;

        boolean symbolicClass = false;
        boolean aIsLinkedReference = false;

        String pageClassName = aPageClassName;
        if (oLog.isDebugEnabled()) {
            oLog.debug("getPropertyInfo for ref node %s for pageClassName = %s", aPRReferenceNodeInfo, pageClassName);
        }

        Dictionary dictionary = aContext.getDictionary();
        // Later declarative handling applies both to declarative rules and to code invoked
        // declaratively.
        boolean isDeclarativeRule = aContext.isDeclarativeRule() || aContext.isDeclarativeInvoked();
        //Looking at the first element.
        if (oGuessedClassList.contains(StringUtils
                .toLowerCase(null, pageClassName.trim()))) {
            symbolicClass = true;
        }

        // classInfo tracks the class in which the next segment is looked up: it moves to the
        // embedded class after each page-like segment and up one tier after each symbolic Parent.
        EngineClassInfo classInfo = (EngineClassInfo) dictionary.getClassInfo(pageClassName);

        boolean isModeList = false;
        boolean isModeGroup = false;

        // Parent is accepted only before the first ordinary segment; once any other segment has
        // been seen this is cleared, and a later Parent, as in A.Parent, is an error.
        boolean bUseOfParentPermitted = true;

        String sPageContext = aContext.getDeclarativePageContext();
        // An index of -1 means the context tiers have not been computed yet; they are built lazily
        // on the first symbolic Parent.
        int nPageContextIndex = -1;
        ArrayList alPageContextTiers = null;

        // Set hasEmptySelector if prefix reference had (), cosmetic parm for warnings
        for (int i = 1; i < aStartIndex; i++) {
            nextName = aReference.get(i).toString();

            int indexOfParen = nextName.lastIndexOf("(");

            if (indexOfParen >= 0) {

                // The selector is the text between the last open parenthesis and the final
                // character, which is taken as the closing one: A(1) gives 1 and A() gives empty.
                // Example: with segments Page, A(), B and start index 2, segment A() sets the
                // flag, which later makes the result a property collection.
                String selectorString = nextName.substring(indexOfParen + 1, nextName.length() - 1);

                if (selectorString.length() == 0) {
                    //property section contains empty ()
                    hasEmptySelector = true;
                    break;
                }
            }
        }

        for (int i = aStartIndex; i < numberOfComponents; i++) {
            isModeList = false;
            isModeGroup = false;
            nextName = aReference.get(i).toString();

            if (null == nextName) {
                continue;
            }

            // A Parent segment never reaches the property lookup below: it either climbs a tier or
            // records an error and continues, unless the reserved-name check finds a real property
            // named Parent in the current class.
            if (nextName.equalsIgnoreCase("Parent")) {
                // A property actually named "Parent" is not a symbolic parent reference
                boolean bIsSymbolicReference = true;

                if (PropertyReference.isCheckForPropertyWithReservedNameEnabled()) {
                    if (null != classInfo.getImmutablePropertyInfo(nextName)) {
                        bIsSymbolicReference = false;
                    }
                }

                if (bIsSymbolicReference) {
                    if (!bUseOfParentPermitted) {
                        String msgDescr = "InvalidReference-ParentOnlyAtStart";
                        aContext.addError(messagePrefix(aPRReferenceNodeInfo) + msgDescr);
                        continue;
                    }

                    if (null != sPageContext && sPageContext.length() > 0) {
                        // Example: context .A.B gives tiers for the top class, A's class and B's
                        // class. The first Parent moves to index 1, the second to index 0, and a
                        // third is rejected here.
                        if (nPageContextIndex == 0) {
                            // Verify you cannot reference "parent" from a top-level reference
                            StringBuilder sbFullReference = com.lanritec.belvarex.priv.factory.StringBuilderFactory.acquire();
                            for (int j = 0; j < aReference.size(); j++) {
                                sbFullReference.append(aReference.get(j));
                                if (j + 1 != aReference.size()) {
                                    sbFullReference.append('.');
                                }
                            }
                            aContext.addError(messagePrefix(aPRReferenceNodeInfo) + "InvalidReference\t"
                                    + com.lanritec.belvarex.priv.factory.StringBuilderFactory.exchangeForString(sbFullReference)
                                    + "\tCannot use parent on top-level reference");
                            continue;
                        }

                        // Tiers are built from the defined primary page class down through the
                        // context; if any tier fails, null is returned at once and
                        // postProcessNodeInfo is skipped.
                        if (nPageContextIndex == -1 || alPageContextTiers == null) {
                            // Populate tiers for parent parsing
                            alPageContextTiers = getPageContextClasses(aContext, dictionary, dictionary.getClassInfo(aContext.getDefinedPrimaryPageClassName()),
                                    sPageContext);

                            if (alPageContextTiers == null) {
                                return null;
                            }
                            nPageContextIndex = alPageContextTiers.size() - 1;
                        }

                        nPageContextIndex--;
                        pageClassName = (String) alPageContextTiers.get(nPageContextIndex);
                        classInfo = (EngineClassInfo) dictionary.getClassInfo(pageClassName);
                        continue;
                    }
                    else {
                        // Parent is only allowed with a declarative page context
                        String msgDescr = "FUAInstance-ParentWithDeclarativeOnly";
                        aContext.addError(messagePrefix(aPRReferenceNodeInfo) + msgDescr);
                        continue;
                    }
                }
            }

            bUseOfParentPermitted = false;

            int indexOfParen = nextName.lastIndexOf("(");

            String attribName = null;
            isSelectorPresent = false;

            // suffix info is obtained by the index "i", not the start index
            PRSuffixNodeInfo currentSuffix = (PRSuffixNodeInfo) aRefInfo.get(i);

            if (indexOfParen >= 0) {
                isSelectorPresent = true;

                String selectorString = nextName.substring(indexOfParen + 1, nextName.length() - 1);

                if (selectorString.length() == 0) {

                    //property section contains empty (). treat it as p/pl/pg
                    hasEmptySelector = true;
                }

                //get the attribute name. 
                attribName = nextName;
                String selectorStringLC = selectorString.toLowerCase();

                //Decide if it's a List or a Group reference.

                boolean isSymbolicSelector = false;
                // <current> counts as symbolic but not as list mode, while <append>, <prepend>,
                // <last> and anything starting with <insert> mark a list, e.g. A(<last>) is a list
                // reference and A(<current>) is neither list nor group.
                if ((oSelectorKeyWords.contains(selectorStringLC))
                        || (selectorStringLC
                                .startsWith("<insert>"))) {

                    if (!selectorStringLC.equalsIgnoreCase("<current>")) {
                        isModeList = true;
                    }

                    isSymbolicSelector = true;
                }

                // The group-subscript marker is neither list nor group here. Other non-empty,
                // non-symbolic selectors are list when they parse as an int and group otherwise,
                // e.g. A(3) is list and A(Key) is group; a number too large for an int, such as
                // A(99999999999), fails parsing and counts as group.
                boolean isMarkedGroup = "pzPRNodeUtil_IsGroupSubscript".equals(selectorString);
                if (!isMarkedGroup && (selectorString.length() > 0) && !isSymbolicSelector) {

                    try { //numeric
                        Integer.parseInt(selectorString);

                        isModeList = true;
                    }
                    catch (NumberFormatException aNumberFormatException) {
                        isModeGroup = true;
                    }
                }

                //Check if it's a List or a Group Index value.
                String attribNameOnly = PropertyReference.removeSubscript(attribName);

                // This lookup uses the name without its subscript so the index kind can be checked
                // against the property's declared mode; a numeric index on a group or a
                // non-numeric one on a list is reported, but the walk continues.
                propertyInfo = classInfo.getImmutablePropertyInfo(attribNameOnly, true);
                if (propertyInfo != null) {
                    currentSuffix.setCalculatedCollectionType(propertyInfo);
                    if (propertyInfo.isModeList() && isModeGroup) {
                        aContext.addError(messagePrefix(aPRReferenceNodeInfo)
                                + "Property-InvalidReference\tProperty " + attribNameOnly
                                + " has an invalid index.");
                    }
                    //Check if the Group property is used with a numeric index
                    else if (propertyInfo.isModeGroup() && isModeList) {
                        aContext.addError(messagePrefix(aPRReferenceNodeInfo)
                                + "Property-InvalidReference\tProperty " + attribNameOnly
                                + " cannot accept numeric index.");
                    }
                }
            }
            else {
                attribName = nextName;
            }

            // The property is then looked up with the full segment text, subscript included.
            // propertyFromClass records which class supplied it and changes only when the property
            // is found through the thread's dictionary instead.
            ClassInfo propertyFromClass = classInfo; // guess the class from the parent
            propertyInfo = classInfo.getImmutablePropertyInfo(attribName,
                    true);

            if (oLog.isDebugEnabled()) {
                oLog.debug("the engine classInfo is " + classInfo.getClassName());

                if (propertyInfo != null) {
                    oLog.debug(" the type information for propertyInfo with  the attribName "
                            + attribName + " is " + propertyInfo.getType());
                }
                else {
                    oLog.debug(String.format("not able to find property %s from %s, property may be missing from the branch.", attribName, classInfo.getClassName()));
                }
            }

            String checkClass = classInfo.getClassName(); //just use the last resolved classname as input to called.
            // A property missing from a real class is searched in the thread's dictionary only
            // while editing. If it is found there, it is used with a wrong-ruleset warning;
            // otherwise an unknown-property warning is added. Warnings depend on aFlagErrors,
            // which is false for the Pages & Classes trial walk.
            if (propertyInfo == null && !symbolicClass) {
                //Check whether the property is defined in a ruleset outside of the ruleset list
                String definedClass = null;

                if (aContext.isEditing() || aContext.isILEditing()) {
                    // Look the property up through the thread's dictionary
                    Dictionary userDictionary = aContext.getThread().getDictionary();
                    EngineClassInfo userClassInfo = (EngineClassInfo) userDictionary.getClassInfo(checkClass);
                    ImmutablePropertyInfo checkPropertyInfo = null;
                    String definedRuleSet = "";
                    String definedRuleSetVersion = "";

                    if (userClassInfo != null) {
                        checkPropertyInfo = userClassInfo.getImmutablePropertyInfo(attribName, true);

                        if (checkPropertyInfo != null) {
                            ClipboardPage propDef = userClassInfo.getPropertyDefinition(attribName);
                            definedClass = propDef.getString("pyClassName");
                            definedRuleSet = propDef.getString("pyRuleSet");
                            definedRuleSetVersion = propDef.getString("pyRuleSetVersion");
                        }
                    }
                    if (definedClass != null) {
                        if (aFlagErrors) {
                            aContext.addWarning(messagePrefix(aPRReferenceNodeInfo) + "Validate-ReferencesWrongRuleset" + '\t'
                                    + attribName + '\t'
                                    + " (found property " + definedClass + '.' + attribName + " in " + definedRuleSet + ':' + definedRuleSetVersion + ')');

                        }
                        propertyInfo = checkPropertyInfo;
                        propertyFromClass = userClassInfo;
                    }
                    else {
                        if (aFlagErrors) {
                            aContext.addWarning(messagePrefix(aPRReferenceNodeInfo) + "UnknownProperty\t" + checkClass + '.' + attribName);
                        }
                    }
                }

                if (oLog.isDebugEnabled()) {
                    oLog.debug("Found an invalid reference - " + aReference);
                }

                // Still unknown: the node info gets default typing for the class searched and the
                // walk stops, so later segments are never examined.
                if (propertyInfo == null) {
                    setDefaults(aPRReferenceNodeInfo, aReference, checkClass);
                    break;
                }
            }

            if (propertyInfo != null) {
                // The subscript-free name is looked up again, and the dictionary's defined
                // spelling is compared exactly with the written one, so a name written in another
                // case than its definition raises PropertyCaseMismatch.
                if (aFlagErrors) {
                    //  Check for property name exists for case mismatches
                    String attribNameOnly = PropertyReference.removeSubscript(attribName);

                    ImmutablePropertyInfo pi = classInfo.getImmutablePropertyInfo(attribNameOnly);
                    if (pi == null) {
                        aContext.addWarning(messagePrefix(aPRReferenceNodeInfo) + "PropertyDefNotFound\t" + checkClass + "\t" + attribName);

                    }
                    else {
                        String definedPropertyName = ((EngineDictionary.I) dictionary).getDefinedPropertyName(classInfo.getClassName(), attribNameOnly);
                        if (!definedPropertyName.equals(attribNameOnly)) {
                            aContext.addWarning(messagePrefix(aPRReferenceNodeInfo) + "PropertyCaseMismatch\t" + checkClass + "\t" + attribName + "\t" + definedPropertyName);

                        }
                    }
                }

                //If we got a property, check the modes and the type.
                char mode = propertyInfo.getMode();
                char type = propertyInfo.getType();
                String javaObjClass = propertyInfo.getJavaObjectClass();    //Getting the java object class for the primitve or the any object.
                String embeddedPageClass = propertyInfo.getEmbeddedPageClass();
                String entryCode = propertyInfo.getEntryCode();

                ((PRNodeInfo) aRefInfo.get(i)).setMode(mode);

                // an empty embedded class may still resolve to a linked page class
                if (null != embeddedPageClass && embeddedPageClass.length() == 0) {

                    // The linked class is looked up with the raw segment text, subscript included;
                    // a non-empty result marks this suffix as a linked reference, which matters
                    // only if more segments follow.
                    embeddedPageClass = dictionary.getClassName(checkClass, nextName, true);

                    if (embeddedPageClass.length() > 0) {
                        aIsLinkedReference = true;
                        currentSuffix.setLinkedReference(aIsLinkedReference);
                    }

                }

                // Modes S, L and G, or any property with a non-empty embedded class, make the walk
                // descend into that class; any other property must be the final segment.
                if (mode == 'S' || mode == 'L'
                        || mode == 'G'
                        || embeddedPageClass.length() > 0) {

                    // A list or group without a subscript may end the reference, as in X.MyList,
                    // but may not be followed by more segments, as in X.MyList.Y; this is checked
                    // only when aFlagErrors is set.
                    if (aFlagErrors
                            && (mode == 'L' || mode == 'G')
                            && !isSelectorPresent) {
                        if (i + 1 != numberOfComponents) // last field is allowed to be a property list
                        {
                            aContext.addError(messagePrefix(aPRReferenceNodeInfo)
                                    + "PegaEL-InvalidExpression\tList/group property reference "
                                    + attribName
                                    + " is missing a valid subscript value and cannot reference an embedded property.");
                        }
                    }

                    // if we have a page in our midst, switch over to it and loop.
                    classInfo = (EngineClassInfo) dictionary.getClassInfo(embeddedPageClass);

                    // if we cannot get the next classInfo
                    if (null == classInfo) {
                        // An embedded class missing from the dictionary nulls the result, so
                        // getReferenceInfo skips prefix typing and returns null.
                        aPRReferenceNodeInfo = null;
                        break;
                    }

                    // A symbolic embedded class in the middle of the reference stops the walk with
                    // defaults, using pageClassName, which is the start class or the tier reached
                    // by Parent, rather than the symbolic class.
                    if (i != numberOfComponents - 1
                            && oGuessedClassList.contains(StringUtils.toLowerCase(null, embeddedPageClass
                                    .trim()))) {
                        setDefaults(aPRReferenceNodeInfo, aReference, pageClassName);
                        break;
                    }

                    // Following a linked reference past it needs context support; a linked final
                    // segment is allowed regardless.
                    if (i != numberOfComponents - 1
                            && (!aContext.isSupportingLinkedReference()) && aIsLinkedReference) {
                        aContext.addError(messagePrefix(aPRReferenceNodeInfo)
                                + "pzLinkedPropertyCannotUse\t" + attribName);
                        break;
                    }

                    // The class name follows every page step, so after the loop it names the class
                    // of the last page reached; the full property details are set only for the
                    // final segment.
                    aPRReferenceNodeInfo.setClassName(embeddedPageClass);
                    currentSuffix.setCalculatedType(classInfo);

                    if (i + 1 == numberOfComponents) {
                        aPRReferenceNodeInfo.setPropertyInfo(propertyInfo);
                        aPRReferenceNodeInfo.setPropertyName(attribName);
                        aPRReferenceNodeInfo.setClassInfo(propertyFromClass);

                        aPRReferenceNodeInfo.setMode(mode);
                        aPRReferenceNodeInfo.setTypesFromPegaType(TypeCodesPegaImpl.getFromPropertyInfoType(type));

                        //Adding the java object as the type information.
                        aPRReferenceNodeInfo.setJavaObjectClass(javaObjClass);

                        aPRReferenceNodeInfo.setEntryCode(entryCode);
                    }
                } else {
                    // do the last step for attribute
                    if (i + 1 == numberOfComponents) {
                        // For a non-page final segment the class name is set to its embedded
                        // class, which can be the empty string.
                        aPRReferenceNodeInfo.setEntryCode(entryCode);
                        aPRReferenceNodeInfo.setClassName(embeddedPageClass);
                        aPRReferenceNodeInfo.setPropertyInfo(propertyInfo);
                        aPRReferenceNodeInfo.setPropertyName(attribName);
                        aPRReferenceNodeInfo.setClassInfo(propertyFromClass);

                        aPRReferenceNodeInfo.setMode(mode);
                        aPRReferenceNodeInfo.setTypesFromPegaType(TypeCodesPegaImpl.getFromPropertyInfoType(type));
                        aPRReferenceNodeInfo.setJavaObjectClass(javaObjClass);

                    } else {
                        // a non-page property cannot be followed by further segments
                        aPRReferenceNodeInfo = null;
                        break;
                    }
                }
            } else if (symbolicClass) {
                // properties of a symbolic class such as $class or $any are allowed, whatever the mode.
                setDefaults(aPRReferenceNodeInfo, aReference, pageClassName);
                break;
            }
        }

        // Runs even after an early break; isSelectorPresent then describes only the last segment
        // examined, since it is reset for each segment.
        postProcessNodeInfo(aContext, aPRReferenceNodeInfo, aReference, isSelectorPresent,
                hasEmptySelector, isDeclarativeRule, aDescIfResolvedAgainstStep);

        return aPRReferenceNodeInfo;
    }

    /**
     * Finalises the node info after the walk: page-like types become included pages, property use
     * is noted against a page descriptor, mode and Java type are adjusted for subscripts,
     * declarative references are registered, and an empty selector turns it into a
     * property-collection value. A null node info is left untouched.
     */
    private static void postProcessNodeInfo(AssemblyContext aContext,
            PRReferenceNodeInfo aPRReferenceNodeInfo, List aReference, boolean aIsSelectorPresent,
            boolean aHasEmptySelector, boolean aIsDeclarativeRule,
            PageDescriptor aDescIfResolvedAgainstStep)
    {
        if (aPRReferenceNodeInfo != null && aPRReferenceNodeInfo.getPegaType().isPageLike()) {
            aPRReferenceNodeInfo.setTypesFromPegaType(TypeCodesPegaImpl.INCLUDED_PAGE);
        }

        if (aPRReferenceNodeInfo != null) {
            ClassInfo classInfo = aPRReferenceNodeInfo.getClassInfo();
            if (classInfo != null) {
                PageDescriptor resolvedAgainst = null;
                if (aDescIfResolvedAgainstStep != null) {
                    // When resolved against the step page, the class that supplied the property
                    // must equal the step page's class, ignoring case; otherwise an
                    // IllegalStateException stops assembly, e.g. property found on class B for
                    // step page class A.
                    if (!classInfo.getClassName().equalsIgnoreCase(aDescIfResolvedAgainstStep.getClassName())) {
                        String message = "Unexpected type mismatch, expected class '"
                                + aDescIfResolvedAgainstStep.getClassName() + "' but found '"
                                + classInfo.getClassName() + "' for '" + listReferenceToStringReference(aReference) + "'";
                        throw new IllegalStateException(message);
                    }

                    resolvedAgainst = aDescIfResolvedAgainstStep;
                }
                else {
                    // Create _step_ page kind of thing, given the property info, even though it may not be real
                    resolvedAgainst =
                            aContext.getPageDescriptorFactory().createPageDescriptor(null, null, classInfo.getClassName(), false, false, false);
                }

                aContext.notePropertyUsed(classInfo.getClassName(),
                        aPRReferenceNodeInfo.getPropertyName(), resolvedAgainst);
            }

            char referenceMode = aPRReferenceNodeInfo.getMode();
            // Without a subscript, list, group and the o, O, u and U modes are represented as a
            // whole clipboard property.
            if (!aIsSelectorPresent && ((referenceMode == 'L')
                    || (referenceMode == 'G')
                    || (referenceMode == 'g')
                    || (referenceMode == 'l')
                    || (referenceMode == 'O')
                    || (referenceMode == 'o')
                    || (referenceMode == 'U')
            || (referenceMode == 'u'))) {
                aPRReferenceNodeInfo.setJavaType(TypeCodesJavaImpl.CLIPBOARD_PROPERTY);
            }
            else if (aIsSelectorPresent) {
                // a subscripted collection reference becomes a single element
                if ((referenceMode == 'l')
                        || (referenceMode == 'g')) {
                    aPRReferenceNodeInfo.setMode('s');
                }
                else if ((referenceMode == 'o')
                        || (referenceMode == 'O')) {
                    aPRReferenceNodeInfo.setMode('J');
                }
                else if (referenceMode == 'u'
                        || referenceMode == 'U') {
                    aPRReferenceNodeInfo.setMode('?');
                }
                else if ((referenceMode == 'L')
                        || (referenceMode == 'G')) {
                    aPRReferenceNodeInfo.setMode('S');
                }
            }

            // Only plain property references in a declarative context register declarative
            // references. createDeclarativeReference rewrites aReference in place, and nothing
            // later in this method reads the segments.
            if (aIsDeclarativeRule
                    && aPRReferenceNodeInfo.getValueForm() == TypeCodesValueForm.VFORM_PEGA_PROPERTY_REFERENCE) {
                createDeclarativeReference(aReference, aPRReferenceNodeInfo, aContext);
            }

            if (aHasEmptySelector)
            {
                //property section contains empty (). treat it as a property collection
                aPRReferenceNodeInfo
                        .setTypesFromPegaType(TypeCodesPegaImpl.CLIPBOARD_PROPERTY_COLLECTION);
                aPRReferenceNodeInfo.setValueForm(TypeCodesValueForm.VFORM_VALUE);
            }
        }
    }

    /**
     * Joins the segments with dots for the mismatch message and trims the trailing dot; an empty
     * list gives an empty string.
     */
    private static String listReferenceToStringReference(List<String> aReference)
    {
        StringBuilder buf = new StringBuilder(256);
        for (String part : aReference) {
            buf.append(part).append('.');
        }

        if (buf.length() > 0) {
            buf.setLength(buf.length() - 1);
        }

        return buf.toString();
    }

    private static boolean isPxResults(List aReference)
    {
        // Compares the last segment exactly, case included, so only pxResults itself matches.
        return aReference.get(aReference.size() - 1).equals("pxResults");
    }

    private static void setDefaults(PRReferenceNodeInfo aPRReferenceNodeInfo, List aReference,
            String aClassName)
    {
        // Does nothing for a null node info. Otherwise pxResults is typed as a list of included
        // pages, and anything else as text in mode s.
        if (aPRReferenceNodeInfo == null) {
            return;
        }

        // a reference to pxResults defaults to a list
        if (isPxResults(aReference)) {
            aPRReferenceNodeInfo.setClassName(aClassName);
            aPRReferenceNodeInfo.setMode('L');
            aPRReferenceNodeInfo.setTypesFromPegaType(TypeCodesPegaImpl.INCLUDED_PAGE);
        }
        else {
            aPRReferenceNodeInfo.setClassName(aClassName);
            aPRReferenceNodeInfo.setMode('s');
            aPRReferenceNodeInfo.setTypesFromPegaType(TypeCodesPegaImpl.TEXT);
            if (oLog.isDebugEnabled()) {
                oLog.debug(" defaulting the mode of " + aPRReferenceNodeInfo.getPropertyName()
                        + " to mode String");
            }
            // The text case also gets the property info the dictionary cache returns for a fixed
            // entry code, so later steps have property info to read.
            ImmutablePropertyInfo standInPropInfo = DictionaryCache
                    .getPropertyInfo("s?N");
            aPRReferenceNodeInfo.setPropertyInfo(standInPropInfo);
        }
    }

    /**
     * Returns the class of each tier of the page context, starting with the top-level class,
     * or null if the page context cannot be resolved.
     */
    public static ArrayList getPageContextClasses(AssemblyContext aContext, Dictionary aDictionary, ClassInfo aTopLevelClass,
            String aPageContext)
    {
        String sPropName;
        ArrayList alRetVal;

        // aTopLevelClass must be non-null; its class is always the first element, so a null or
        // empty context returns a one-element list.
        String sCurrentClassName = aTopLevelClass.getClassName();
        alRetVal = new ArrayList();

        alRetVal.add(sCurrentClassName);
        if (aPageContext == null || aPageContext.length() == 0) {
            return alRetVal;
        }

        // Parsing starts at index 1, skipping the context's first character, so a context such as
        // .A(1).B is read as A(1) then B. Each tier adds the embedded class of its page property,
        // giving the top class, A's class, then B's class.
        int nPropStartIndex = 1;
        int nPropEndIndex = -1;
        ImmutablePropertyInfo ipiPageProp;

        while (nPropStartIndex != -1) {
            // Keep moving down the tree to find the current tier (element 0 is _top_)
            nPropEndIndex = aPageContext.indexOf('.', nPropStartIndex);
            sPropName = nPropEndIndex == -1 ? aPageContext.substring(nPropStartIndex) : aPageContext.substring(
                    nPropStartIndex, nPropEndIndex);

            int nGroupIndex = sPropName.indexOf('(');
            // Handle the case of the subscript appearing in the page context 
            if (nGroupIndex != -1) {
                sPropName = sPropName.substring(0, nGroupIndex);
            }

            ipiPageProp = aDictionary.getImmutablePropertyInfo(sCurrentClassName, sPropName);

            // Verify property is defined, is page/pagelist/pagegroup and is/not subscripted
            if (null == ipiPageProp) {
                aContext.addError("PropertyDefNotFound\t" + sCurrentClassName + "\t" + sPropName);
                return null;
            }
            else if (!ipiPageProp.isModePage() && !ipiPageProp.isModePageGroup() && !ipiPageProp.isModePageList()) {
                aContext.addError("InvalidReference\t" + sCurrentClassName + '.' + sPropName + "\tIt is not a valid page, page list, or page group property.");
                return null;
            }
            else if (ipiPageProp.isModePage()) {
                if (nGroupIndex != -1) {
                    aContext.addError("InvalidReference\t" + sCurrentClassName + '.' + sPropName + "\tIt is a page property; it must not be qualified with a subscript");
                    return null;
                }
            }
            else {
                if (nGroupIndex == -1) {
                    aContext.addError("InvalidReference\t" + sCurrentClassName + '.' + sPropName + "\tIt is not a page property; it must be qualified with a subscript");
                    return null;
                }
            }

            // manage down the context chain to better handle "Parent" references
            sCurrentClassName = ipiPageProp.getEmbeddedPageClass();
            alRetVal.add(sCurrentClassName);

            // The last segment ends the loop by setting the start index to -1.
            if (nPropEndIndex == -1) {
                nPropStartIndex = -1;
            }
            else {
                nPropStartIndex = nPropEndIndex + 1;
            }
        }

        return alRetVal;
    }

    public static String messagePrefix(PRNodeInfo aNode)
    {
        // Returns the assignment context name and the node text, each followed by a U+00A7
        // separator, e.g. name N and text a.b give N, separator, a.b, separator; with no context
        // name the prefix is empty.
        if ((aNode.getAssignmentContextName() == null) || (aNode.getAssignmentContextName().length() == 0)) {
            return "";
        }

        String line = aNode.getText();

        return aNode.getAssignmentContextName() + "\u00a7" + line + "\u00a7";
    }

    private static PageDescriptor getPageDescriptor(AssemblyContext aContext,
            List<String> aSubsetReference)
    {
        // Looks up the given leading segments in Pages & Classes; callers read the match type,
        // where N marks no match.
        return aContext.detectPageInPagesAndClasses(aSubsetReference);
    }

    private static void processReferenceInfoForParamKeyword(String aParamReference,
            AssemblyContext aContext, PRReferenceNodeInfo aPRReferenceNodeInfo)
    {
        // Each parameter page is matched by exact name, and the first match's declared type sets
        // the node info. A missing parameter, a null type, or no parameter list all default to
        // String.
        ClipboardProperty clipboardPropertyPageList = aContext.getRuleParameters();

        // do we have any parameters? if so lets get the corresponding type info.
        if (clipboardPropertyPageList != null) {
            Iterator pli = clipboardPropertyPageList.iterator();
            boolean foundName = false;
            while (pli.hasNext()) {
                ClipboardProperty clipProp = (ClipboardProperty) pli.next();
                ClipboardPage cp = clipProp.getPageValue();

                if (cp.getString("pyParametersParamName").equals(aParamReference)) {
                    String typeString = cp.getString("pyParametersParamType");
                    foundName = getParamNodeInfo(typeString, aPRReferenceNodeInfo);

                    if (oLog.isDebugEnabled()) {
                        oLog.debug("Param Type Info for " + aParamReference + " is:" + typeString);
                        oLog.debug("Param Info for " + aParamReference + " is:"
                                + aPRReferenceNodeInfo.toString());
                    }

                    break;
                }
            } // loop

            // the parameter was not found; default it to String
            if (!foundName) {
                getParamNodeInfo("String", aPRReferenceNodeInfo);
            }
        } else {
            getParamNodeInfo("String", aPRReferenceNodeInfo);
            if (oLog.isDebugEnabled()) {
                oLog.debug("Param Info for " + aParamReference + "is:"
                        + aPRReferenceNodeInfo.toString());
            }
        }

        // The property name is the parameter name, whichever type was chosen.
        aPRReferenceNodeInfo.setPropertyName(aParamReference);
    }

    private static void processReferenceInfoForLocalKeyword(String aLocalReference,
            AssemblyContext aContext, PRReferenceNodeInfo aPRReferenceNodeInfo)
    {
        // Local variables are read with the same field names as parameters but typed through
        // setTypesForLocalDefinition.
        ClipboardProperty clipboardPropertyPageList = aContext.getLocalVariables();

        // do we have any local variables? if so lets get the corresponding type info.
        if (clipboardPropertyPageList != null) {
            Iterator pli = clipboardPropertyPageList.iterator();
            boolean foundName = false;
            while (pli.hasNext()) {
                ClipboardProperty clipProp = (ClipboardProperty) pli.next();
                ClipboardPage cp = clipProp.getPageValue();

                if (cp.getString("pyParametersParamName").equals(aLocalReference)) {
                    String typeString = cp.getString("pyParametersParamType");
                    foundName = getLocalNodeInfo(typeString, aPRReferenceNodeInfo);

                    if (oLog.isDebugEnabled()) {
                        oLog.debug("Local Param Info for " + aLocalReference + "is:"
                                + aPRReferenceNodeInfo.toString());
                    }

                    break;
                }
            } // loop

            // the local variable was not found; default it to String
            if (!foundName) {
                getLocalNodeInfo("String", aPRReferenceNodeInfo);
            }
        } else {
            getLocalNodeInfo("String", aPRReferenceNodeInfo);
            if (oLog.isDebugEnabled()) {
                oLog.debug("Local Param Info for " + aLocalReference + "is:"
                        + aPRReferenceNodeInfo.toString());
            }
        }

        aPRReferenceNodeInfo.setPropertyName(aLocalReference);
    }

    private static PRReferenceNodeInfo processReferenceInfoForCurrentKeyword(
            AssemblyContext aContext, PRReferenceNodeInfo aPRReferenceNodeInfo)
    {
        // Outside a declarative target, <current> gets @baseclass and a type chosen by the repeat
        // type. embedded and page give an included page in mode S, repeat gives an int in mode s,
        // and anything else, including no repeat type, gives text held as a clipboard property in
        // mode s.
        aPRReferenceNodeInfo.setClassName("@baseclass");
        String repeatType = aContext.getCurrentRepeatType();
        if (repeatType != null) {
            if ("embedded".equals(repeatType)) {
                aPRReferenceNodeInfo.setPegaType(TypeCodesPegaImpl.INCLUDED_PAGE);
                aPRReferenceNodeInfo.setJavaType(TypeCodesJavaImpl.CLIPBOARD_PAGE);
                aPRReferenceNodeInfo.setMode('S');
            }
            else if ("page".equals(repeatType)) {
                aPRReferenceNodeInfo.setPegaType(TypeCodesPegaImpl.INCLUDED_PAGE);
                aPRReferenceNodeInfo.setJavaType(TypeCodesJavaImpl.CLIPBOARD_PAGE);
                aPRReferenceNodeInfo.setMode('S');
            }
            else if ("propertylist".equals(repeatType)) {
                aPRReferenceNodeInfo.setPegaType(TypeCodesPegaImpl.TEXT);
                aPRReferenceNodeInfo.setJavaType(TypeCodesJavaImpl.CLIPBOARD_PROPERTY);
                aPRReferenceNodeInfo.setMode('s');
            }
            else if ("propertygroup".equals(repeatType)) {
                aPRReferenceNodeInfo.setPegaType(TypeCodesPegaImpl.TEXT);
                aPRReferenceNodeInfo.setJavaType(TypeCodesJavaImpl.CLIPBOARD_PROPERTY);
                aPRReferenceNodeInfo.setMode('s');
            }
            else if ("repeat".equals(repeatType)) {
                aPRReferenceNodeInfo.setPegaType(TypeCodesPegaImpl.INTEGER);
                aPRReferenceNodeInfo.setJavaType(TypeCodesJavaImpl.INT);
                aPRReferenceNodeInfo.setMode('s');
            }
            else {
                aPRReferenceNodeInfo.setPegaType(TypeCodesPegaImpl.TEXT);
                aPRReferenceNodeInfo.setJavaType(TypeCodesJavaImpl.CLIPBOARD_PROPERTY);
                aPRReferenceNodeInfo.setMode('s');
            }
        }
        else {
            aPRReferenceNodeInfo.setPegaType(TypeCodesPegaImpl.TEXT);
            aPRReferenceNodeInfo.setJavaType(TypeCodesJavaImpl.CLIPBOARD_PROPERTY);
            aPRReferenceNodeInfo.setMode('s');
        }

        return aPRReferenceNodeInfo;
    }

    private static PRReferenceNodeInfo processReferenceInfoForDeclarativeCurrentKeyword(
            com.lanritec.belvarex.pub.generator.CodeGenerator targetCode, PRReferenceNodeInfo aPRReferenceNodeInfo)
    {
        // Copies the class and both types from the target's code generator; the mode is left as it
        // was.
        aPRReferenceNodeInfo.setHasDeclarativeTarget(true);

        aPRReferenceNodeInfo.setClassName(targetCode.getClassInfo().getClassName());

        aPRReferenceNodeInfo.setJavaType(TypeCodesJavaImpl.getFromName(targetCode.getJavaType()));

        aPRReferenceNodeInfo.setPegaType(TypeCodesPegaImpl.getFromName(targetCode.getPegaTypeName()));
        return aPRReferenceNodeInfo;
    }

    private static String processReferenceInfoForTopKeyword(List aReference, AssemblyContext aContext,
            PRReferenceNodeInfo aPRReferenceNodeInfo, PageDescriptor pdCheckTopRedef)
    {
        String pageClassName = null;
        String sRuleType = aContext.getRuleClassName();

        // handle a redefinition of the top page in Pages & Classes
        if (pdCheckTopRedef.getMatchType() != 'N') {
            pageClassName = pdCheckTopRedef.getClassName();
        }

        if (sRuleType.equals("Rule-Declare-Expressions")) {
            String sContextBehavior = aContext.getDeclarativeContextBehavior();

            if (!sContextBehavior.equals("") && !sContextBehavior.equals("Bound")) {
                aContext.addError(messagePrefix(aPRReferenceNodeInfo) + "FUAInstance-TopNotSupported");
            }
        }

        if (pageClassName == null) {
            pageClassName = aContext.getDefinedPrimaryPageClassName();
        }
        return pageClassName;
    }

    private static void processReferenceInfoForParentKeyword(List aReference, AssemblyContext aContext,
            PRReferenceNodeInfo aPRReferenceNodeInfo, PRNodeReferenceVariables variables)
    {
        String sRuleType = aContext.getRuleClassName();

        // Declare expressions and declare index rules take the declarative context class, or the
        // primary page class when that is blank, with offset 0, so the walk climbs the context
        // tiers itself.
        if (sRuleType.equals("Rule-Declare-Expressions") || sRuleType.equals("Rule-Declare-Index")) {
            variables.setLocalForcePandCLookup(false);
            variables.setBParentBasedRelativeReference(true);
            variables.setNParentBasedRelativeReference(0);
            variables.setPageClassName(aContext.getDeclarativeContextClassName());

            if (variables.getPageClassName() == null || variables.getPageClassName().length() == 0) {
                variables.setPageClassName(aContext.getDefinedPrimaryPageClassName());
            }

        }
        else if (sRuleType.equals("Rule-Obj-MapValue") || sRuleType.equals("Rule-Declare-DecisionTable")
                || sRuleType.equals("Rule-Declare-DecisionTree")) {
            variables.setLocalForcePandCLookup(false);
            // With the reserved-name check, only the first segment is looked up and the offset is
            // 1 whatever the number of Parent segments. Without it, all leading Parent segments
            // are counted and need an exact E match, e.g. Parent.Parent.X looks up [Parent,
            // Parent] and starts the walk at X.
            if (PropertyReference.isCheckForPropertyWithReservedNameEnabled()) {
                PageDescriptor pdCheckTopRedef = getPageDescriptor(aContext, aReference.subList(0, 1));

                if (pdCheckTopRedef.getMatchType() != 'N') {
                    variables.setPageClassName(pdCheckTopRedef.getClassName());
                    variables.setBParentBasedRelativeReference(true);
                    variables.setNParentBasedRelativeReference(1);
                }
                else {
                    aContext.addError(messagePrefix(aPRReferenceNodeInfo)
                            + "FUAInstance-ParentNotDefined");
                }
            }
            else {
                int nEndOfParents = 0;
                while (nEndOfParents < aReference.size() && ((String) aReference.get(nEndOfParents)).equalsIgnoreCase("parent")) {
                    nEndOfParents++;
                }
                PageDescriptor pdCheckTopRedef = getPageDescriptor(aContext,
                        aReference.subList(0, nEndOfParents));

                if (pdCheckTopRedef.getMatchType() == 'E') {
                    variables.setPageClassName(pdCheckTopRedef.getClassName());
                    variables.setBParentBasedRelativeReference(true);
                    variables.setNParentBasedRelativeReference(nEndOfParents);
                }
                else {
                    aContext.addError(messagePrefix(aPRReferenceNodeInfo)
                            + "FUAInstance-ParentNotDefined");
                }
            }

        }
        else {
            // Other rule types report that Parent is not supported and leave the variables as they
            // were.
            aContext.addError(messagePrefix(aPRReferenceNodeInfo)
                    + "FUAInstance-ParentNotSupported");
        }

        if (oLog.isDebugEnabled()) {
            oLog.debug(
                    "undone and will do it later "
                    + variables.getLocalForcePandCLookup() + ' '
                    + variables.getPageClassName() + ' '
                    + variables.getBParentBasedRelativeReference() + ' '
                    + variables.getNParentBasedRelativeReference() + ' '
                    + aPRReferenceNodeInfo.toString());
        }
    }

    private static PageDescriptor processReferenceInfoForOtherKeyword(String aPageName, List aReference,
            AssemblyContext aContext, PRReferenceNodeInfo aPRReferenceNodeInfo)
    {
        // parameterized data pages take their class from the parameterized page
        String declarePageClass = null;

        // A data page name with a parameterized page supplies the class when the context has no
        // descriptor, or one without a class; a descriptor is then created for that page and
        // class.
        if (aPageName != null && PREngineProvider.getExec().getDeclarativePageDirectory().isDataPageName(aPageName)
                && aPRReferenceNodeInfo.getParameterizedPage() != null) {
            declarePageClass = aPRReferenceNodeInfo.getParameterizedPage().getClassName();
        }

        PageDescriptor pageDescriptor = aContext.getPageDescriptor(aPageName, false);

        if (declarePageClass != null
                && (pageDescriptor == null || pageDescriptor.getClassName() == null)) {
            pageDescriptor = aContext.getFUAInstance().getManager().createPageDescriptor(aPageName, declarePageClass, true, false);
        }
        // Page names starting with locate, case-sensitive, must be defined in Pages & Classes;
        // otherwise an error is added, but the descriptor is still returned.
        if (aPageName.startsWith("locate")) {
            PageDescriptor result = getPageDescriptor(aContext, aReference.subList(0, 1));

            char matchType = result.getMatchType();
            if (matchType == 'N') {
                String msgDescr = "FUAInstance-DefineLocatePageName\t" + aPageName;
                aContext.addError(messagePrefix(aPRReferenceNodeInfo) + msgDescr);
            }
        }

        return pageDescriptor;
    }

    private static void processReferenceNodeBeforePAndCLookup(List aReference,
            PRReferenceNodeInfo aPRReferenceNodeInfo, PageDescriptor pageDescriptor,
            PRNodeReferenceVariables variables)
    {
        // take the page class from the page descriptor, unless the reference starts with top
        if ((null != pageDescriptor) && !"top".equalsIgnoreCase((String) aReference.get(0))) {
            variables.setPageClassName(pageDescriptor.getClassName());
        }
        else {
            // if we can't find a page -- but we HAVE found a class -- then use that.
            if (null != variables.getPageClassName()) {
                variables.setHaveDerivedClass(true);
            }
        }
        // make sure that we have a class to lookup. Just default to baseclass.
        if (null != variables.getPageClassName() && variables.getPageClassName().length() > 0) {
            //set the mode to Text if the class is $class, $any or $none
            if (oGuessedClassList.contains(StringUtils.toLowerCase(null, variables
                    .getPageClassName().trim()))) {
                // A symbolic class already gives text in mode s here, while a null or blank class
                // becomes @baseclass.
                aPRReferenceNodeInfo.setMode('s');
                aPRReferenceNodeInfo.setTypesFromPegaType(TypeCodesPegaImpl.TEXT);
            }
        }
        else {
            variables.setPageClassName("@baseclass");
        }

        if (aReference.size() == 1) {
            // a reference to a page alone is treated as an embedded page
            aPRReferenceNodeInfo.setMode('S');

            aPRReferenceNodeInfo.setTypesFromPegaType(TypeCodesPegaImpl.INCLUDED_PAGE);
        }

        aPRReferenceNodeInfo.setClassName(variables.getPageClassName());

    }

    private static void lookupReferenceFromPAndC(List aReference, AssemblyContext aContext,
            List aRefInfo, PRReferenceNodeInfo aPRReferenceNodeInfo,
            PageDescriptor pageDescriptor, String pageName, PRNodeReferenceVariables variables)
    {
        // OK now  do Pages and Classes resolution.
        PageDescriptor result = getPageDescriptor(aContext, aReference);

        char matchType = result.getMatchType();
        if (matchType != 'N') {

            // the matched segments of the reference are resolved by Pages & Classes
            variables.setMatchCountFromPagesAndClasses(
                    result.getMatchSegments() + 1);

            char mode = 'S';
            //get the type of the page property if...
            // 1) the first element match to an entry point in pages and classes
            // 2) there are multiple elements in the section, and the current pageDescriptor makes sense
            if (matchType == 'E' && aReference.size() > 1 && pageDescriptor != null) {

                int startIndex = 1; //property section will start looking from that property.

                // A trial walk with a node info from getInstance and without error reporting finds
                // the mode of the property named by the entry. A non-page property redefined in
                // Pages & Classes is then reported on the rule's pyPagesAndClasses field.
                PRReferenceNodeInfo tempNodeInfo = getPropertyInfo(aContext, aReference,
                        aRefInfo, startIndex, variables.getPageClassName(),
                        variables.getResolvedAgainstStep() ? pageDescriptor : null, PRReferenceNodeInfo
                                .getInstance(), false);
                if (null != tempNodeInfo) {
                    mode = tempNodeInfo.getMode();
                    ClassInfo classInfo = tempNodeInfo.getClassInfo();

                    // non-page properties cannot be overridden in Pages & Classes
                    if (null != classInfo && mode != 'S'
                            && mode != 'L'
                            && mode != 'G') {
                        StringBuilder errMsg = com.lanritec.belvarex.priv.factory.StringBuilderFactory.acquire(256);
                        errMsg
                                .append("PegaEL-InvalidExpression\t")
                                .append(result.getPageName())
                                .append(
                                        " is defined as a non-page property and cannot be overriden in ")
                                        .append(" Pages & Classes.");

                        aContext.getRuleDefinition().addMessage(com.lanritec.belvarex.priv.factory.StringBuilderFactory.exchangeForString(errMsg),
                                "pyPagesAndClasses");
                    }

                    // pxResults is forced to list mode whether or not the trial walk succeeded.
                    if (isPxResults(aReference)) {
                        mode = 'L';
                    }

                    aPRReferenceNodeInfo.setClassInfo(tempNodeInfo.getClassInfo());
                    aPRReferenceNodeInfo.setPropertyName(tempNodeInfo.getPropertyName());
                }
                else {
                    // no property info; pxResults is still treated as a list
                    if (isPxResults(aReference)) {
                        mode = 'L';
                    }
                }
            }
            // From here the matched class replaces the page class, and the node info becomes an
            // included page whose property info comes from the cache under the mode's entry code
            // followed by the class name, e.g. G?N then the class for mode G.
            variables.setPageClassName(result.getClassName());
            aPRReferenceNodeInfo.setClassName(variables.getPageClassName());

            // use a stand-in property info for the resolved class

            String entryCodeToUse = "S?N";

            switch (mode) {
                case 'G':
                    entryCodeToUse = "G?N";
                    break;
                case 'L':
                    entryCodeToUse = "L?N";
                    break;
                default:
                    break;

            }

            ImmutablePropertyInfo standInPropInfo = DictionaryCache
                    .getPropertyInfo(entryCodeToUse + variables.getPageClassName());
            aPRReferenceNodeInfo.setPropertyInfo(standInPropInfo);

            aPRReferenceNodeInfo.setMode(mode);
            aPRReferenceNodeInfo.setTypesFromPegaType(TypeCodesPegaImpl.INCLUDED_PAGE);
            if (oGuessedClassList.contains(StringUtils.toLowerCase(null, variables.getPageClassName().trim()))) {
            }
            // The node is marked as a page parameter when the first segment names a rule parameter
            // of type page.
            if (isPageParameter(aContext.getRuleParameters(), pageName)) {
                aPRReferenceNodeInfo.setPageParam(true);
            }
        }
    }

    private static PRReferenceNodeInfo lookupAndReturnReferenceByGuess(List aReference,
            AssemblyContext aContext, PRReferenceNodeInfo aPRReferenceNodeInfo,
            boolean reportUnknownPage, String pageName)
    {
        // Since the page name is not defined, make this a Text if no other choice.
        if (reportUnknownPage) {
            // An unknown plain page name is both logged as a warning and added to the context as
            // an error; keyword routes pass false and stay silent.
            if (oLog.isWarnEnabled()) {
                oLog
                        .warn("PegaEL-InvalidExpression\tUnable to get page descriptor for \""
                                + pageName + "\"");
            }
            String msgDescr = "FUAInstance-UnknownPageName\t" + pageName;
            aContext.addError(messagePrefix(aPRReferenceNodeInfo) + msgDescr);
        }

        // pxResults becomes a list typed as a clipboard property and anything else text in mode s;
        // both use @baseclass as their class.
        if (isPxResults(aReference)) {
            aPRReferenceNodeInfo.setMode('L');
            aPRReferenceNodeInfo
                    .setTypesFromPegaType(TypeCodesPegaImpl.CLIPBOARD_PROPERTY);
        }
        else {
            aPRReferenceNodeInfo.setMode('s');
            aPRReferenceNodeInfo.setTypesFromPegaType(TypeCodesPegaImpl.TEXT);
        }

        aPRReferenceNodeInfo.setClassName("@baseclass");

        return aPRReferenceNodeInfo;
    }
}
