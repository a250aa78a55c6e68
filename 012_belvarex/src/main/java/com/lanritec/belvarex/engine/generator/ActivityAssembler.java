package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.clipboard.PropertyReference;
import com.lanritec.belvarex.engine.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.engine.runtime.Executable;
import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.engine.translator.TypeCodesJava;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.generator.ExpressionMap;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.JavaGenerator;
import com.lanritec.belvarex.pub.generator.PageDescriptor;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Implements the JavaGenerator methods for Activities.
 *
 */
public class ActivityAssembler extends FUAInstance implements JavaGenerator {
    /** Holds the copyright. */
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Ltd.";

    /** Holds version control information. */
    public static final String VERSION = ModuleVersion.register("$Id: ActivityAssembler.java,v 1.76 2006/04/26 21:10:22 devuser Exp $");

    /** Logger for this class. */
    private static final LogHelper oLog = new LogHelper(ActivityAssembler.activityAssemblerClass == null ? (ActivityAssembler.activityAssemblerClass = classForName("com.lanritec.belvarex.engine.generator.ActivityAssembler")) : ActivityAssembler.activityAssemblerClass);

    /** All the method content for a single activity resides here. */
    private ActivityAssemblerContext mContext = null;

    /** Constant indicating an Activity step. */
    protected static final int STEP_TYPE_ACTIVITY = 1;

    /** Constant indicating a Java step. */
    protected static final int STEP_TYPE_JAVA = 2;

    /** Constant indicating a Flow step. */
    protected static final int STEP_TYPE_FLOW = 3;

    /** Constant indicating a Method step. */
    protected static final int STEP_TYPE_METHOD = 4;
    
    public static final String REPEAT_TYPE_EMBEDDED = "embedded";
    public static final String REPEAT_TYPE_PAGE = "page";
    public static final String REPEAT_TYPE_PROPERTYLIST = "propertylist";
    public static final String REPEAT_TYPE_PROPERTYGROUP = "propertygroup";
    public static final String REPEAT_TYPE_REPEAT = "repeat";

    /** Cached class object used for the logger. */
    static Class activityAssemblerClass;

    /**
     * Returns the name of the primary page class.
     *
     * @return The page class.
     */
    public String getDefinedPrimaryPageClass() {
        return mContext.mPrimaryPageClass;
    }

    /**
     * Creates a new assembler.
     *
     * @param aFua The specified assembler.
     */
    public ActivityAssembler(FirstUseAssembler aFua) {
        super((FUAInstance) aFua);

        // A nested assembler shares its parent's context object, so step state is seen by both;
        // only a root assembler (null argument) creates a fresh context that points back to
        // itself.
        if (aFua instanceof ActivityAssembler) {
            mContext = ((ActivityAssembler) aFua).mContext;
        } else if (aFua == null) {
            mContext = new ActivityAssemblerContext();
            mContext.mFUA = this;
        }
    }

    /**
     * Performs last-minute initialization before the thread starts running.
     *
     * @param aCaller The requesting executable.
     */
    public void finishCtor(Executable aCaller) {
        // Collections must exist before the superclass runs, since initializeNewDefinition clears
        // the label sets and would fail on null ones.
        mContext.allocateCollections();
        super.finishCtor(aCaller);
    }

    /**
     * Returns the interfaces implemented by the Java representation of this activity.
     *
     * @return The name.
     */
    public String getInterfaceName() {
        return "com.lanritec.belvarex.pub.runtime.Activity, FUASupport";
    }

    /**
     * Returns the name of the pages and classes property.
     *
     * @return The name of the pages and classes property.
     */
    public String getPagesAndClassesName() {
        return ".pyPagesAndClasses";
    }

    /**
     * Returns the name of the parameters property.
     *
     * @return The name of the parameters property.
     */
    public String getParametersName() {
        return ".pyParameters";
    }

    /**
     * Returns the name of the local parameters property.
     *
     * @return The name of the local parameters property.
     */
    public String getLocalParametersName() {
        return ".pyLocalParameters";
    }

    /**
     * Returns the body of the constructor of the generated class.
     *
     * @return The constructor body.
     */
    public String getConstructorBody() {
        return ActivityAssemblerImpl.getConstructorBodyImpl(mContext);
    }

    /**
     * Generates the method header.
     */
    public void methodHeader() {
        ActivityAssemblerImpl.methodHeaderImpl(mContext);
    }
    
    /**
     * Generate a call to the current method.
     *
     * @param aMethodName  The name of the method being called.
     * @param aKeys        Names and values for named parameters.
     */
    public void methodCall(String aMethodName, ExpressionMap aKeys) {
        // A null method name means a call to another activity: the named keys are gathered into a
        // generated StringMap variable before the doActivity call.
        if (aMethodName == null) { // call to another activity
            String keys = getUniqueID("keys");
            StringBuffer keyBuffer = StringBufferFactory.acquire(256);
            keyBuffer.append("StringMap ").append(keys).append(" = new HashStringMap();\n");

            for (Iterator iter = aKeys.keySet().iterator(); iter.hasNext();) {
                String keyName = (String) iter.next();

                keyBuffer.append(keys).append(".putString(\"").append(keyName).append("\", ");
                // The key's expression is written through the assembler's own code stream, not
                // into keyBuffer, so the buffered text is added as code before it.
                addCode(keyBuffer.toString());
                keyBuffer.setLength(0);
                aKeys.getExpression(keyName).addExpression(true, false);
                keyBuffer.append(");\n");
            }

            // The whole buffer is copied out as a string before it is added as code.
            String value = keyBuffer.substring(0, keyBuffer.length());
            addCode(value);

            addCode("tools.doActivity(").append(keys);
            addCode(", tools.getStepPage(), tools.getParameterPage());");
        } else {
            addCode(aMethodName).append("()");
        }
    }

    /**
     * Generate a call to the current method
     *
     * @param aKeys  Names and values for named parameters.
     *
     * @return The value.
     */
    public byte methodAccess(ExpressionMap aKeys) {
        methodCall(null, aKeys);

        // Always returns 0 after emitting the call.
        return 0;
    }

    /**
     * Generate code for failed method calls.
     *
     * @param aMsgDescr Descriptive string with information about the absent method.
     */
    public void methodAbsent(String aMsgDescr) {
        addCode("throw new UnresolvedAssemblyError(");
        newStringExpression(aMsgDescr, true).addExpression(true, false);
        addCode(");\n");
        // The import is registered so that the emitted throw statement compiles.
        addImport("com.lanritec.belvarex.pub.generator.UnresolvedAssemblyError");
    }

    /**
     * Generates the body of the method.
     *
     * @param aCircumstanceCount The number of circumstances.
     */
    public void methodBody(int aCircumstanceCount) {
        ActivityAssemblerImpl.methodBodyImpl(mContext, aCircumstanceCount);
    }

    /**
     * Generates the end of the method.
     */
    public void methodFinish() {
        ActivityAssemblerImpl.methodFinishImpl(mContext);
    }


    /**
     * Given a reference, guesses what kind of page will be present at
     * that reference during runtime execution.
     * @param aContext The assembler context.
     * @param aReference The reference to assess.
     * @return The page class, or "$CLASS", or "$ANY"
     */
    public static final String guessPageClass(ActivityAssemblerContext aContext, String aReference) {
        String defaultClass = null;
        String theClass = null;

        if (oLog.isDebugEnabled()) {
            oLog.debug(StringUtils.concat(0, "guessPageClass, entry: ", aReference));
        }

        // A nonempty step page class overrides the activity's primary page class as the fallback.
        if (aContext.mCurrentStepContext.mStepPageClass.length() > 0) {
            defaultClass = aContext.mCurrentStepContext.mStepPageClass;
        } else {
            defaultClass = aContext.mPrimaryPageClass;
        }

        if (aReference == null || aReference.length() == 0) {
            return defaultClass;
        } else {
            String referenceToParse = aReference;
            String referenceToParseLC = StringUtils.toLowerCase(null, referenceToParse);

            // Dotted references other than param. or local. are treated as property paths; the
            // class comes from the embedded page class of the final property.
            if (referenceToParse.indexOf(".") != -1 && !referenceToParseLC.startsWith("param.") && !referenceToParseLC.startsWith("local.")) {
                if (referenceToParse.startsWith(".")) {
                    // A leading dot is relative to the primary page, so the placeholder page name
                    // is prefixed before translating; for example ".Address" becomes
                    // "PrImArYpAgE.Address".
                    referenceToParse = StringUtils.concat(0, "PrImArYpAgE", referenceToParse);
                }

                /* determine the class from the embedded page class of the property */
                GeneratedCode stepPageGenCode = (GeneratedCode) aContext.mFUA.translateExpression(referenceToParse, null, null, true);
                ImmutablePropertyInfo stepPageInfo = stepPageGenCode.getPropInfo();
                // Without property info the fallback class is used; "-" maps to "$CLASS" and an
                // empty class to "$ANY".
                theClass = (stepPageInfo != null) ? stepPageInfo.getEmbeddedPageClass() : defaultClass;

                if (theClass.equals("-")) {
                    theClass = "$CLASS";
                } else if (theClass.length() == 0) {
                    theClass = "$ANY";
                }
            } else {
                PageDescriptor pageResult = FUAPagesAndClassesHelper.detectPageInPagesAndClasses(aContext.mFUA, PropertyReferencePool.get(referenceToParse));

                // No descriptor, or a match type of 'N', counts as not found in pages and classes,
                // so the fallback class is used.
                if (pageResult == null || pageResult.getMatchType() == 'N') {
                    theClass = defaultClass;
                } else {
                    theClass = pageResult.getClassName();
                }
            }

            return theClass;
        }
    }

    /**
     * Generates step instruction to find page.  If aPageName represents a page within the
     * user's Parameter primary, it will be deferenced and returned.
     *
     * @param mContext                   The assembler context.
     * @param aRefName                   Name of the variable that receives the page.
     * @param aPageName 		Page name.
     * @param aFlagPropertyIfError       Property to receive error messages, or null to log them.
     * @param aIfPresent                 Passed to the generated findPage call.
     * @return The Page name.
     */
    public static final String generatePageReference(ActivityAssemblerContext mContext, String aRefName, String aPageName, ClipboardProperty aFlagPropertyIfError ,boolean aIfPresent) {
        FirstUseAssembler theFUA = mContext.mFUA;

        // This will return either .Parameter primary property OR null
        ClipboardProperty mActParm = theFUA.getParameters();
        // A declared PAGE parameter takes priority: the page is found through the parameter value
        // and the parameter expression is returned in place of a page name.
        if (mActParm != null) {

            String paramName = aPageName;
            if (StringUtils.toLowerCase(null, paramName).startsWith("param.")) {
                // Six characters is the length of "param.", so "param.Cust" is compared as "Cust".
                paramName = paramName.substring(6); // strip the "param." prefix
            }

            // determine whether the page name refers to a declared page parameter
            Iterator paramItr = mActParm.iterator();
            while (paramItr.hasNext()) {
                ClipboardProperty cp = (ClipboardProperty) paramItr.next();
                ClipboardPage cp2 = cp.getPageValue();
                if (cp2.getString("pyParametersParamName").equals(paramName) && cp2.getString("pyParametersParamType").equalsIgnoreCase( "PAGE" ) ) {
                    theFUA.addCode(aRefName).append(" = ").append("tools.findPage(tools.getParamValue(").append(
                    	StringUtils.quote(paramName)).append("));\n");
                    return new StringBuffer().append("tools.getParamValue(").append(StringUtils.quote(paramName)).append(")").toString();
                }
            }
        }

        // Generate the call to find the page that will be used
        // to resolve this page reference.
        String pageRef = null;
        String actualPageName = "";
        GeneratedCode genCode = new GeneratedCode();
        String usePageName = aPageName;

        String pageNameLC = StringUtils.toLowerCase(null, aPageName);

        // Dotted names other than param or local references are resolved as page-valued
        // expressions, and non-page results are reported as errors.
        if ( aPageName.indexOf(".") >= 0 && ! pageNameLC.startsWith("param")
                && ! pageNameLC.startsWith("local") ) {
            // If page name is "a.b", then find the page only.
            genCode.setJavaType(TypeCodesJava.CLIPBOARD_PAGE);
            GeneratedCode newCode = FUAJavaGenerateHelper.getJavaForExpression(usePageName,
                            aFlagPropertyIfError, genCode, theFUA, true);

            pageRef = newCode.getTertiary();
            actualPageName = pageRef;
            if (newCode.getTSJavaType() == TypeCodesJava.CLIPBOARD_PAGE) {
                theFUA.addCode(aRefName).append(" = ").append(pageRef).append(";\n");
            } else if(aFlagPropertyIfError != null) {
            	aFlagPropertyIfError.addMessage("InvalidPageReference\tReference must be of type PAGE");
            }
        } else {
            // The setJavaType ensures that no string expression is
            // used if the reference is a string.
            genCode.setJavaType(TypeCodesJava.STRING);
            GeneratedCode genCodeActual = FUAJavaGenerateHelper.getJavaForExpression(usePageName,
                    aFlagPropertyIfError, genCode, theFUA, true);
            pageRef = genCodeActual.getTertiary();
            actualPageName = pageRef;

            if (( genCodeActual.getTSJavaType() == TypeCodesJava.CLIPBOARD_PAGE ) ) {
                theFUA.addCode(aRefName).append(" = ").append(pageRef).append(";\n");
            } else {

                // Only a quoted literal is checked; an empty literal "" is allowed and passed on
                // to findPage unchanged.
                if (pageRef.startsWith("\"") && !pageRef.equals("\"\"")
                        && !PropertyReference.validPageName(StringUtils.unquote(pageRef))) {
                    // Invalid page name - report error.
                    if (aFlagPropertyIfError == null) {
                        oLog.error(new StringBuffer().append("InvalidPageName \"").append(pageRef).append("\"")
                                .toString());
                    } else {
                        aFlagPropertyIfError.addMessage(new StringBuffer().append("InvalidPageName\t").append(pageRef)
                                .toString());
                    }
                }
                theFUA.addCode(aRefName).append(" = ").append("tools.findPage(").append(pageRef).append(", ").append(
                        aIfPresent).append(");\n");
            }
        }
        // Holds the generated expression text, not necessarily a plain page name; it is an empty
        // string only if no branch assigned it.
        return actualPageName; // This will be the string to use as the page name
    }
    
    public static Map createForEachParamsMap(ActivityAssemblerContext mContext) {
    	HashMap forEachParamMap = null;
    	ClipboardPage repeatNode = mContext.mCurrentStepContext.mRepeatDefinition;
    	String thisStepBlockType = mContext.mCurrentStepContext.mRepeatTypeName;
    	
        // This reads the repeat definition before the null check on the block type, so a missing
        // repeat definition fails here even for steps that do not repeat.
        String thisIterationProp = repeatNode.getString("pyForEachProperty");

        // Returns null when the step has no repeat type.
        if (thisStepBlockType != null) {
            // Set up a map with parameters used in every ForEach method
            forEachParamMap = new HashMap();
            forEachParamMap.put("\"pyForEachCount\"", "Integer.toString(forEachCounter)");

            // Set parameters used for each kind of ForEach type.
            forEachParamMap.put("\"pyIterationType\"", StringUtils.quote(thisStepBlockType));

            // The type is compared by reference, so it matches only when it is the same constant
            // string object.
            if (thisStepBlockType == REPEAT_TYPE_EMBEDDED) {
                forEachParamMap.put("\"pyIterationTarget\"", StringUtils.quote(mContext.mCurrentStepContext.mStepPageName));
            } else if (thisStepBlockType == REPEAT_TYPE_PAGE || thisStepBlockType == REPEAT_TYPE_REPEAT) {
                // Page and repeat iterations have no target property, so the target is an empty
                // Java string literal.
                forEachParamMap.put("\"pyIterationTarget\"", "\"\"");
            } else {
                forEachParamMap.put("\"pyIterationTarget\"", StringUtils.quote(thisIterationProp));
            }

            forEachParamMap.put("\"pyHowInvoked\"", "\"ForEach\"");

            if (thisStepBlockType == REPEAT_TYPE_PROPERTYLIST || thisStepBlockType == REPEAT_TYPE_PROPERTYGROUP) {
                // Add parameters to indicate the item (property) coming from the ForEach being executed.
                String propertyValue = "";

                if (thisStepBlockType == REPEAT_TYPE_PROPERTYLIST) {
                    // This emits Java that reads the list element at the current forEachCounter,
                    // for example tools.getProperty("Items(" + forEachCounter +
                    // ")").getStringValue().
                    propertyValue = StringUtils.concat(0, "tools.getProperty(\"", thisIterationProp, "(\" + forEachCounter + \")\").getStringValue()");
                } else if (thisStepBlockType == REPEAT_TYPE_PROPERTYGROUP) {
                    propertyValue = "currentProperty.getStringValue()";
                }

                forEachParamMap.put("\"pyPropertyValue\"", propertyValue);
                forEachParamMap.put("\"pyPropertyReference\"", "\"???\"");
                forEachParamMap.put("\"pyPropertyType\"", "\"???\"");
            }
        }
        
    	return forEachParamMap;
    }
    
    static Class classForName(String className) {
        try {
            // Backs the lazily cached class used by the logger; a missing class becomes a
            // NoClassDefFoundError because the logger is built in a static initializer.
            return Class.forName(className);
        } catch (ClassNotFoundException x) {
            throw new NoClassDefFoundError(x.getMessage());
        }
    }
}
