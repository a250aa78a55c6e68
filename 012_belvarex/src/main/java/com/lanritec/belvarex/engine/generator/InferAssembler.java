/*
 * Generates the Java source of an inference activity: a perform() method that reads the Content
 * parameter and searches it with look-for and near patterns, plus supporting members for each
 * circumstance that run the search, convert each match and bind the result. The generator
 * callbacks are expected in order. methodHeader opens perform() and records the primary page
 * class. methodBody writes the search loop and then, through generateSupportingMethods, the
 * pattern arrays, match converter, tryAllMatches, when check and extra property sets. methodFinish
 * closes perform() and declares the mLog field that the constructor body initializes; the primary
 * page class lives in a Context that copies made through the constructor share.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.engine.translator.TypeCodesJava;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.parsing.InferHelper;
import com.lanritec.belvarex.priv.parsing.RegExpUtils;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.ExpressionMap;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.JavaGenerator;
import com.lanritec.belvarex.pub.generator.UnresolvedAssemblyError;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Iterator;

/**
 * Emits code through the inherited FUAInstance methods (addCode, addImport, getDefinition) and
 * answers the JavaGenerator callbacks that shape the generated activity class.
 */
public class InferAssembler extends FUAInstance implements JavaGenerator
    {
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: InferAssembler.java,v 1.4 2006/04/26 21:10:24 jdoe Exp $");

    /**
     * Holds state shared between this assembler and any InferAssembler constructed from it; the
     * constructor always assigns it, so it is never null afterwards.
     */
    private Context mContext = null;

    /**
     * Appended together with the circumstance count to every generated supporting member, e.g.
     * "_circum" and 2 give tryAllMatches_circum2, so circumstances with different counts get
     * distinct member names in one class.
     */
    private static final String METHOD_SUFFIX = "_circum";

    public InferAssembler(FirstUseAssembler aFromFUA)
        {
        super((FUAInstance) aFromFUA);
        // A copy of another InferAssembler shares its Context, so the primary page class cached by
        // one is seen by the other. Any other source gets a new Context.
        if (aFromFUA instanceof InferAssembler)
            {
            mContext = ((InferAssembler)aFromFUA).mContext;
            }
        else
           {
           mContext = new Context();
           }
        }

    /**
     * Reads pyClassName from the rule definition into the shared Context only on the first call,
     * so later calls and copies return the cached value; methodHeader overwrites it
     * unconditionally.
     */
    public String getDefinedPrimaryPageClass()
        {
        if (mContext.mPrimaryPageClass == null)
            {
            mContext.mPrimaryPageClass = getDefinition().getString("pyClassName");
            }
        return mContext.mPrimaryPageClass;
        }

    /**
     * Returned as one string holding two comma-separated interface names, so the generated class
     * implements both.
     */
    public String getInterfaceName()
        {
        return "com.lanritec.belvarex.pub.runtime.Activity, FUASupport";
        }

    public String getPagesAndClassesName()
        {
        return ".pyPagesAndClasses";
        }

    public String getParametersName()
        {
        return null; 
        }

    public String getLocalParametersName()
        {
        return ".pyLocalParameters";
        }

    /**
     * Emitted into the generated constructor; it creates the mLog helper that every debug call in
     * perform() and the supporting methods uses, and methodFinish declares the matching field.
     */
    public String getConstructorBody()
        {
        return "mLog = new InferHelper(tools);\n";
        }

    /**
     * With a null name, emits code that builds a HashStringMap of the keys under a unique variable
     * name and passes it to tools.doActivity with the current step and parameter pages; with a
     * name, emits only a no-argument call to that method.
     */
    public void methodCall(String aMethodName, ExpressionMap aKeys)
        {
        if (aMethodName == null)
            {
            String keys = getUniqueID("keys");
            // addStringMap has already emitted everything up to the last value expression;
            // keyString is the remaining tail, or the whole declaration when aKeys is empty, so it
            // must be added before the doActivity call.
            String keyString = addStringMap(keys, aKeys);
            addCode(keyString);
            addCode("tools.doActivity(").append(keys);
            addCode(", tools.getStepPage(), tools.getParameterPage());");
            }
        else
            {
            addCode(aMethodName).append("()");
            }
        }

    public void methodHeader()
        {
        // Checked before anything is emitted, so when InferHelper reports the text helper as
        // unavailable, assembly stops with UnresolvedAssemblyError instead of producing a class
        // that cannot run.
        if (!InferHelper.isFreeTextAvailable())
            {
            throw new UnresolvedAssemblyError(
                    "Pega-FreeText is not available. Please ensure you are running at least Java 1.4.1");
            }

        // Set here rather than lazily because getJavaToCallWhen reads mContext.mPrimaryPageClass
        // directly, and it runs later while methodBody generates the supporting methods.
        mContext.mPrimaryPageClass = getDefinition().getString("pyClassName");
        // Opens perform(); the brace stays open until methodFinish emits the closing one.
        addCode("\npublic void perform() {\n");
        }

    /**
     * Emits the doActivity call for the keys and always reports 0.
     */
    public byte methodAccess(ExpressionMap aKeys)
        {
        methodCall(null, aKeys);
        return  0 ; 
        }

    /**
     * Emits the body of perform(). The generated code tries pairs of look-for and near patterns
     * until tryAllMatches reports a match, with look-for as the inner loop: for look-for A, B and
     * near X, Y the pairs tried are (A,X), (B,X), (A,Y), (B,Y).
     */
    public void methodBody(int aCircumstanceCount)
        {
        addImport("com.lanritec.belvarex.priv.parsing.SearchCollection");
        addImport("com.lanritec.belvarex.priv.parsing.InferHelper");

        // The text to search is taken from the Content parameter at run time.
        addCode("String sSource = tools.getParameterPage().getString(\"Content\");\n");

        // These array names must match the ones generateMatchContent declares for the same count,
        // e.g. gLookForPatterns_circum3, gLookForPatternNames_circum3 and
        // gLookForCompileFlags_circum3.
        addCode("SearchCollection scLookFor = new SearchCollection(gLookForPatterns").append(METHOD_SUFFIX).append(aCircumstanceCount)
                .append(", gLookForPatternNames").append(METHOD_SUFFIX).append(aCircumstanceCount).append(", gLookForCompileFlags").append(METHOD_SUFFIX).append(aCircumstanceCount)
                .append(");\n");
        addCode("SearchCollection scNear = new SearchCollection(gNearPatterns").append(METHOD_SUFFIX).append(aCircumstanceCount)
                .append(", gNearPatternNames").append(METHOD_SUFFIX).append(aCircumstanceCount).append(", gNearCompileFlags").append(METHOD_SUFFIX)
                .append(aCircumstanceCount).append(");\n");
        addCode("boolean bContinueTesting = false;\n");
        addCode("String sCurrentLookFor = scLookFor.getNextPattern();\n");
        addCode("String sCurrentLookForName = scLookFor.getCurrentPatternName();\n");
        addCode("int nCurrentLookForCompOpts = scLookFor.getCurrentCompileOptions();\n");
        addCode("String sCurrentNear = scNear.getNextPattern();\n");
        addCode("String sCurrentNearName = scNear.getCurrentPatternName();\n");
        addCode("int nCurrentNearCompOpts = scNear.getCurrentCompileOptions();\n");

        addCode("boolean bFoundMatch = false;\n");
        addCode("mLog.debugString(\"Starting Infer ").append(getDefinition().getString("pzInsKey")).append("\");\n");

        // Each pass tries the current pair. A failed pass advances the look-for pattern, and once
        // look-for returns null the loop advances near and resets look-for to its first pattern.
        addCode("do {\n");
        addCode("\tbContinueTesting = false;\n");

        addCode("\tmLog.debugStartMatchAllTest(sCurrentLookFor, sCurrentLookForName, sCurrentNear, sCurrentNearName);\n");
        addCode("\tbFoundMatch = tryAllMatches").append(METHOD_SUFFIX).append(aCircumstanceCount).append("(sCurrentLookFor, nCurrentLookForCompOpts, sCurrentLookForName, ")
                .append("sCurrentNear, nCurrentNearCompOpts, sCurrentNearName, sSource);\n");
        addCode("\tif (!bFoundMatch) {\n");
        addCode("\t\tmLog.debugString(\"No matches; looking for other candidates\");\n");
        addCode("\t\tbContinueTesting = true;\n");
        addCode("\t\tsCurrentLookFor = scLookFor.getNextPattern();\n");
        addCode("\t\tsCurrentLookForName = scLookFor.getCurrentPatternName();\n");
        addCode("\t\tnCurrentLookForCompOpts = scLookFor.getCurrentCompileOptions();\n");
        addCode("\t\tif (sCurrentLookFor == null) {\n");
        addCode("\t\t\tsCurrentNear = scNear.getNextPattern();\n");
        addCode("\t\t\tsCurrentNearName = scNear.getCurrentPatternName();\n");
        addCode("\t\t\tnCurrentNearCompOpts = scNear.getCurrentCompileOptions();\n");
        // The loop ends without a match only when both collections have run out; the step status
        // then gets a failing Infer-NoMatches entry and bContinueTesting stays false.
        addCode("\t\t\tif (sCurrentNear == null) {\n");
        addCode("\t\t\t\tmLog.debugString(\"No more test candidates\");\n");
        addCode("\t\t\t\tbContinueTesting = false;\n");
        addCode("\t\t\t\ttools.getStepStatus().add(ProcessingStatus.SEVERITY_FAIL, \"Infer-NoMatches\", null);\n");
        addCode("\t\t\t} else {\n");
        addCode("\t\t\t\tscLookFor.reset();\n");
        addCode("\t\t\t\tsCurrentLookFor = scLookFor.getNextPattern();\n");
        addCode("\t\t\t\tsCurrentLookForName = scLookFor.getCurrentPatternName();\n");
        addCode("\t\t\t\tnCurrentLookForCompOpts = scLookFor.getCurrentCompileOptions();\n");
        addCode("\t\t\t}\n");
        addCode("\t\t}\n");
        addCode("\t}\n");
        addCode("} while (bContinueTesting);\n\n");

        addCode("mLog.debugString(\"Infer processing done.\");\n");

        // Supporting members are class-level declarations, so focus is switched to the support
        // area while they are written and then restored to the previous target.
        focusOnSupport();
        generateSupportingMethods(aCircumstanceCount);
        restoreFocus();
        }

    /**
     * Emits code that throws UnresolvedAssemblyError at run time with the given message, and
     * imports that class so the generated source compiles.
     */
    public void methodAbsent(String aMsgDescr)
        {
        addCode("throw new UnresolvedAssemblyError(");
        newStringExpression(aMsgDescr, true).addExpression(true, false);
        addCode(");\n");
        addImport("com.lanritec.belvarex.pub.generator.UnresolvedAssemblyError");
        }

    /**
     * Closes the perform() method opened by methodHeader, emits init and destroy, and then, in the
     * support area, declares the mLog field that the constructor body assigns.
     */
    public void methodFinish()
        {
        addCode("}\n");

        generateInit();
        generateDestroy();

        focusOnSupport();

        addCode("private InferHelper mLog;\n");

        restoreFocus();

        }

    /**
     * Emits three parallel arrays for one pattern kind (aWhich is LookFor or Near): patterns,
     * pattern names and compile flags, with entry i of each describing the same pattern, and
     * optionally a match<aWhich> converter. The pattern array is written straight through addCode,
     * while the names, the flags and the converter are built in pooled buffers and emitted only
     * after the pattern array is closed, so the declarations never interleave.
     */
    private static final void generateMatchContent(
        String aWhich,
        FUAInstance aFUA,
        boolean aGenerateMatchFunction,
        boolean aEnabled,
        int aCircumCount)
        {
        // write out the pattern, name and compile flag arrays for this match type
        String sType =
            aFUA.getDefinition().getString(
                new StringBuffer().append("py").append(aWhich).append("Type").toString());
        // The definition holds the kind in py<aWhich>Type and the pattern text or collection name
        // in py<aWhich>, e.g. pyNearType and pyNear.
        String sValue = aFUA.getDefinition().getString(new StringBuffer().append("py").append(aWhich).toString());

        aFUA.addCode("private static final String g").append(aWhich).append("Patterns").append(METHOD_SUFFIX).append(aCircumCount).append("[] = {");
        // A disabled kind becomes Ignore, which matches neither branch below, so all three arrays
        // are emitted empty.
        if (!aEnabled)
            sType = "Ignore";
        StringBuffer sbNameList = null;
        sbNameList = StringBufferFactory.acquire(1024);
        sbNameList.append("private static final String g").append(aWhich).append("PatternNames").append(METHOD_SUFFIX).append(aCircumCount).append("[] = {");
        StringBuffer sbCompileOptions = null;
        sbCompileOptions = StringBufferFactory.acquire(1024);
        sbCompileOptions.append("private static final int g").append(aWhich).append("CompileFlags").append(METHOD_SUFFIX).append(aCircumCount).append("[] = {");

        StringBuffer sbMatchFunction = null;

        // The converter starts with sReturn set to the raw match, so a pattern without its own
        // branch is returned unchanged.
        if (aGenerateMatchFunction)
            {
            sbMatchFunction = StringBufferFactory.acquire(4096);
            sbMatchFunction.append("private String match").append(aWhich).append(METHOD_SUFFIX).append(aCircumCount).
            	append("(String aPatternName, String aSource, String aMatch, ").
            	append("int aMatchStart, int aMatchEnd, String aMatchGroups[]) {\n").
            	append("\tString sReturn = aMatch;\n");
            }

        // A String type yields exactly one entry: the escaped literal, a null name and compile
        // flags of 0. Its converter, if requested, has no branches.
        if (sType.equals("String"))
            {
            // write out the Pattern as the content itself
            StringBuffer sbWorkArea = StringBufferFactory.acquire();
            sbWorkArea.append(sValue);
            // Escaping turns the pattern into a valid Java string literal for the generated
            // source.
            RegExpUtils.escapeJavaStringCharacters(sbWorkArea);
            aFUA.addCode("\"").append(StringBufferFactory.exchangeForString(sbWorkArea)).append("\"");
            sbNameList.append("null");
            sbCompileOptions.append(" 0");
            }
        else if (sType.equals("TransformCollection"))
            {
            // The same key map is used first to open the collection rule and then, after clear, to
            // open each transform rule.
            HashStringMap hsmKeys = new HashStringMap();

            hsmKeys.putString("pxObjClass", "Rule-Parse-TransformCollection");
            hsmKeys.putString("pyRuleName", sValue);
            hsmKeys.putString("pyClassName", aFUA.getDefinition().getString("pyClassName"));

            ClipboardPage cpCollection = null;

            // A database failure and a missing instance both stop assembly with an
            // UnresolvedAssemblyError naming the class and rule as class.rule.
            try
                {
                cpCollection = aFUA.getThread().getDatabase().open(hsmKeys, true);
                }
            catch (DatabaseException dbEx)
                {
                String sName =
                    new StringBuffer().append(hsmKeys.getString("pyClassName")).append(".").append(
                        hsmKeys.getString("pyRuleName")).toString();

                throw new UnresolvedAssemblyError(
                    new StringBuffer().append("Unable to open TransformCollection ").append(sName).append(
                        " due to DatabaseException").toString(),
                    dbEx);
                }

            if (cpCollection == null)
                {
                String sName =
                    new StringBuffer().append(hsmKeys.getString("pyClassName")).append(".").append(
                        hsmKeys.getString("pyRuleName")).toString();

                throw new UnresolvedAssemblyError(
                    new StringBuffer().append("Unable to open TransformCollection ").append(sName).append(
                        "; instance does not exist.").toString());
                }

            // Called after every successful open, once for the collection and once for each
            // transform.
            aFUA.noteInstanceUsed(hsmKeys);
            hsmKeys.clear();
            // Transforms are looked up under the same pyClassName as the definition; only
            // pyRuleName changes from one iteration to the next.
            hsmKeys.putString("pxObjClass", "Rule-Parse-Transform");
            hsmKeys.putString("pyClassName", aFUA.getDefinition().getString("pyClassName"));

            ClipboardProperty propTransformList = cpCollection.getProperty("pyTransformList");
            ClipboardPage cpTransform = null;

            // The loop index is 0-based but the list property is read 1-based, hence
            // getStringValue(i + 1).
            for (int i = 0; i < propTransformList.size(); ++i)
                {
                String sTransformName = propTransformList.getStringValue(i + 1);
                hsmKeys.putString("pyRuleName", sTransformName);

                try
                    {
                    cpTransform = aFUA.getThread().getDatabase().open(hsmKeys, true);
                    }
                catch (DatabaseException dbEx)
                    {
                    String sName =
                        new StringBuffer().append(hsmKeys.getString("pyClassName")).append(".").append(
                            hsmKeys.getString("pyRuleName")).toString();

                    throw new UnresolvedAssemblyError(
                        new StringBuffer().append("Unable to open Transform ").append(sName).append(
                            " due to DatabaseException").toString(),
                        dbEx);
                    }

                if (cpTransform == null)
                    {
                    String sName =
                        new StringBuffer().append(hsmKeys.getString("pyClassName")).append(".").append(
                            hsmKeys.getString("pyRuleName")).toString();

                    throw new UnresolvedAssemblyError(
                        new StringBuffer().append("Unable to open Transform ").append(sName).append(
                            "; instance does not exist.").toString());
                    }

                aFUA.noteInstanceUsed(hsmKeys);

                String sPattern = cpTransform.getString("pyPattern");

                // now I have to escape the string into a form that the java compiler
                //  will receive
                StringBuffer sbWorkArea = StringBufferFactory.acquire();
                sbWorkArea.append(sPattern);
                RegExpUtils.escapeJavaStringCharacters(sbWorkArea);
                String sPreparedPattern = StringBufferFactory.exchangeForString(sbWorkArea);
                aFUA.addCode("\"").append(sPreparedPattern).append("\"");
                sbNameList.append("\"").append(sTransformName).append("\"");
                // Flags start at 0 and each setting equal to the exact string true ORs in one
                // java.util.regex.Pattern constant; e.g. pyDotAll and pyCaseInsensitive set to
                // true give 0 | java.util.regex.Pattern.DOTALL |
                // java.util.regex.Pattern.CASE_INSENSITIVE.
                sbCompileOptions.append(" 0");

                if (cpTransform.getString("pyUnixLines").equals("true"))
                    {
                    sbCompileOptions.append(" | java.util.regex.Pattern.UNIX_LINES");
                    }

                if (cpTransform.getString("pyDotAll").equals("true"))
                    {
                    sbCompileOptions.append(" | java.util.regex.Pattern.DOTALL");
                    }

                if (cpTransform.getString("pyMultiline").equals("true"))
                    {
                    sbCompileOptions.append(" | java.util.regex.Pattern.MULTILINE");
                    }

                if (cpTransform.getString("pyComments").equals("true"))
                    {
                    sbCompileOptions.append(" | java.util.regex.Pattern.COMMENTS");
                    }

                if (cpTransform.getString("pyCaseInsensitive").equals("true"))
                    {
                    sbCompileOptions.append(" | java.util.regex.Pattern.CASE_INSENSITIVE");
                    }

                if (cpTransform.getString("pyUnicodeCase").equals("true"))
                    {
                    sbCompileOptions.append(" | java.util.regex.Pattern.UNICODE_CASE");
                    }

                if (cpTransform.getString("pyCanonEq").equals("true"))
                    {
                    sbCompileOptions.append(" | java.util.regex.Pattern.CANON_EQ");
                    }

                // Separators go only between entries: with three transforms, commas follow entries
                // 1 and 2 but not 3. Each iteration appends to all three arrays, so they stay the
                // same length.
                if (i + 1 != propTransformList.size())
                    {
                    aFUA.addCode(", ");
                    sbNameList.append(", ");
                    sbCompileOptions.append(", ");
                    }

                // The transform's pyJavaSource is pasted verbatim into a branch keyed by its name;
                // at run time the aPatternName argument selects the branch, whose code may
                // reassign sReturn.
                if (aGenerateMatchFunction)
                    {
                    sbMatchFunction.append("if (aPatternName.equals(\"").append(sTransformName).append("\")) {\n");
                    sbMatchFunction.append(cpTransform.getString("pyJavaSource"));
                    sbMatchFunction.append("\n}\n\n");
                    }
                }
            }

        // Closes the pattern array, then writes the buffered name and flag arrays, and last the
        // converter with its return statement.
        aFUA.addCode("};\n\n");
        aFUA.addCode(StringBufferFactory.exchangeForString(sbNameList)).append("};\n\n");
        aFUA.addCode(StringBufferFactory.exchangeForString(sbCompileOptions)).append("};\n\n");

        if (aGenerateMatchFunction)
            {
            aFUA.addCode(StringBufferFactory.exchangeForString(sbMatchFunction));
            aFUA.addCode("\treturn sReturn;\n");
            aFUA.addCode("}\n\n");
            }
        }

    /**
     * Builds the declaration and puts. The text before each value expression is emitted ahead of
     * it, and each value expression is added through addExpression, so the returned string holds
     * only the code that follows the last expression.
     */
    public String addStringMap(String aName, ExpressionMap aValues)
        {
        StringBuffer keyBuffer = StringBufferFactory.acquire(256);
        keyBuffer.append("StringMap ").append(aName).append(" = new HashStringMap();\n");

        String keyName = null;
        // Keys are emitted in keySet iteration order. Example: name k1 with keys a and b emits the
        // declaration plus k1.putString("a", , then a's expression, then ); k1.putString("b", ,
        // then b's expression, and returns );.
        for (Iterator iter = aValues.keySet().iterator();iter.hasNext();)
            {
            keyName = (String)iter.next();
            keyBuffer.append(aName).append(".putString(\"").append(keyName).append("\", ");
            addCode(keyBuffer.toString());
            keyBuffer.setLength(0);
            aValues.getExpression(keyName).addExpression(true, false);
            keyBuffer.append(");\n");
            }

        return StringBufferFactory.exchangeForString(keyBuffer);
        }

    /**
     * Mutable holder, so assemblers sharing one Context see each other's primary page class;
     * mPrimaryPageClass stays null until getDefinedPrimaryPageClass or methodHeader sets it.
     */
    protected class Context
        {
        public String mPrimaryPageClass;
        }

    /**
     * Returns, rather than emits, the source of evaluateWhen<suffix><count>(), which the generated
     * tryAllMatches calls before it accepts a match. At run time the class comes from the step
     * page and falls back to the primary page class recorded at generation time when there is no
     * step page or its class is empty.
     */
    private String getJavaToCallWhen(
        FUAInstance aFUA,
        ClipboardProperty aWhenBlockRef,
        int aCircumCount)
        {
        // generate a method that evaluates the named when block against the step page's class

        String whenName = aWhenBlockRef.getStringValue().trim();

        StringBuffer evaluateWhenCode = StringBufferFactory.acquire(2048);
        evaluateWhenCode.append("/** Call the when block to validate the match */\n");
        evaluateWhenCode.append("public boolean evaluateWhen").append(METHOD_SUFFIX).append(aCircumCount).append("() {\n");
        evaluateWhenCode.append("String useClass = null;\n");
        evaluateWhenCode.append("ClipboardPage myStepPage = tools.getStepPage();\n");
        evaluateWhenCode.append("if (myStepPage != null) {\n");
        evaluateWhenCode.append("useClass = myStepPage.getClassName();\n");
        evaluateWhenCode.append("}\n");
        evaluateWhenCode.append("if ((useClass == null) || (useClass.length() == 0)) {\n");
        // Requires mContext.mPrimaryPageClass to be set, which methodHeader does before the body
        // is generated.
        evaluateWhenCode.append("useClass = ").append(StringUtils.quote(mContext.mPrimaryPageClass)).
        	append(";\n");
        evaluateWhenCode.append("}\n");

        // A when rule that cannot be found at generation time does not stop assembly: a marker
        // comment is written and the lookup still happens at run time through tools.evaluateWhen.
        if (!aFUA.checkWhenInstance(null, mContext.mPrimaryPageClass, whenName, aWhenBlockRef))
            {
            evaluateWhenCode.append("/* Could not find valid When instance: ")
                    .append(whenName).append("; deferring to runtime */\n");
            }

        evaluateWhenCode
                .append("ParameterPage whenParams = new ParameterPage();\n")
                .append("whenParams.putString(\"pxObjClass\", \"Rule-Obj-When\");\n")
                .append("whenParams.putString(\"pyClassName\", useClass);\n")
                .append("whenParams.putString(\"pyBlockName\", ").append(
                        StringUtils.quote(whenName)).append(");\n\n")
                .append(" return tools.evaluateWhen(whenParams);\n");
        evaluateWhenCode.append("} // end of evaluateWhen").append(METHOD_SUFFIX).append(aCircumCount).append(" \n\n");

        return StringBufferFactory.exchangeForString(evaluateWhenCode);
        }

    /**
     * Emits setAdditionalProperties<suffix><count>(), one statement per row of pySetAdditional,
     * which runs after a match is accepted. It writes through this object's addCode while
     * translating through aFUA.
     */
    private void generateJavaForAdditionalPropertySets(
        FUAInstance aFUA,
        ClipboardProperty aPropertySets,
        int aCircumCount)
        {
        // create a 'void' method that sets the additional properties once the
        //  evaluation is true.

        addCode("/** Set additional properties */\n");
        addCode("public void setAdditionalProperties").append(METHOD_SUFFIX).append(aCircumCount).append("() {\n");

        addCode("ClipboardPage myStepPage = tools.getStepPage();\n");
        addCode("mLog.debugString(\"Setting secondary properties.\");\n");

        GeneratedCode genCode = null;

        for (Iterator propertySetListIter = aPropertySets.iterator(); propertySetListIter.hasNext();)
            {
            ClipboardProperty nextParam = (ClipboardProperty) propertySetListIter.next();
            ClipboardPage thisParamPage = nextParam.getPageValue();

            ClipboardProperty lhsRef = thisParamPage.getProperty("pyPropertiesName");
            ClipboardProperty rhsRef = thisParamPage.getProperty("pyPropertiesValue");

            String lhsValue = lhsRef.getStringValue();
            String rhsValue = rhsRef.getStringValue();

            // A row with a blank or null name but a non-blank value is emitted as a bare
            // expression statement; every other row, including one with both fields blank, becomes
            // an assignment produced by generateJavaForPropertySet.
            if ((lhsValue == null || lhsValue.trim().length() == 0) && 
            	 rhsValue != null && rhsValue.trim().length() != 0)
                {
                // no target property: emit the value expression as a statement

                genCode = new GeneratedCode();
                genCode.setJavaType((TypeCodesJava) null);
                genCode.setRefNameOnly(true);

                genCode = (GeneratedCode)aFUA.translateExpression(rhsValue, rhsRef, genCode, false);
                addCode(genCode.getTertiary());
                addCode(";\n");
                }
            else
                {
                addCode(aFUA.generateJavaForPropertySet(lhsRef, rhsRef));
                addCode("\n");
                }
            }

        addCode("} // end of setAdditionalProperties").append(METHOD_SUFFIX).append(aCircumCount).append("\n\n");
        }

    /**
     * Writes the class-level members for one circumstance: the pattern arrays and LookFor
     * converter, the near window constants, tryAllMatches, and then the additional-property and
     * when helpers it calls. Only the LookFor kind gets a converter; the Near kind gets only its
     * arrays.
     */
    protected void generateSupportingMethods(int aCircumstanceCount)
        {
        boolean bNearEnabled = getDefinition().getBoolean("pyNearEnabled");
        generateMatchContent("LookFor", this, true, true, aCircumstanceCount);
        generateMatchContent("Near", this, false, bNearEnabled, aCircumstanceCount);

        // Generate the 'try all matches' method:
        //  Iterate through the Look For matches in succession; for each match,
        //  if a near pattern, iterate through all near occurrences.
        int nNearBefore = -1;
        // Both window sizes stay -1 when near matching is disabled.
        int nNearAfter = -1;
        if (bNearEnabled)
            {
            try
                {
                nNearBefore = Integer.parseInt(getDefinition().getString("pyNearBefore"));
                }
            catch (NumberFormatException nfEx)
                {
                // An unparsable value does not stop assembly here: a throw statement is written
                // into the generated source and the constant keeps -1.
                addCode("throw new UnresolvedAssemblyError(\"Unable to parse pyNearBefore\");\n");
                addImport("com.lanritec.belvarex.pub.generator.UnresolvedAssemblyError");
                }
            try
                {
                nNearAfter = Integer.parseInt(getDefinition().getString("pyNearAfter"));
                }
            catch (NumberFormatException nfEx)
                {
                addCode("throw new UnresolvedAssemblyError(\"Unable to parse pyNearAfter\");\n");
                addImport("com.lanritec.belvarex.pub.generator.UnresolvedAssemblyError");
                }
            }
        // E.g. count 2 and pyNearBefore 50 emit private static final int mNearBefore_circum2 =
        // 50;.
        addCode("private static final int mNearBefore").append(METHOD_SUFFIX).append(aCircumstanceCount)
                .append(" = ").append(nNearBefore).append(";\n");
        addCode("private static final int mNearAfter").append(METHOD_SUFFIX).append(aCircumstanceCount)
                .append(" = ").append(nNearAfter).append(";\n");

        addImport("com.lanritec.belvarex.priv.parsing.SourceParser");

        addCode("private boolean tryAllMatches").append(METHOD_SUFFIX).append(aCircumstanceCount)
                .append("(String aLookFor, int aLookForOptions, String aLookForName, String aNear, ")
                .append("int aNearOptions, String aNearName, String aSource) {\n");

        addCode("\tSourceParser spSearch = new SourceParser(aLookFor, aLookForOptions, aNear, aNearOptions, ")
            .append("mNearBefore").append(METHOD_SUFFIX).append(aCircumstanceCount)
            .append(", mNearAfter").append(METHOD_SUFFIX).append(aCircumstanceCount)
            .append(", aSource);\n");
        // Each match SourceParser returns is converted first; a null conversion skips to the next
        // match without checking the when rule or setting any properties.
        addCode("\twhile (spSearch.getNextMatch()) {\n");
        addCode("\tmLog.debugFoundPatternMatch(spSearch.getMatchString());\n");
        addCode("\t\tString sConvertedValue = matchLookFor")
            .append(METHOD_SUFFIX)
            .append(aCircumstanceCount)
            .append("(aLookForName, aSource, spSearch.getMatchString(), ")
            .append("spSearch.getMatchStringStart(), spSearch.getMatchStringEnd(), spSearch.getMatchParts());\n");
        addCode("\t\tif (sConvertedValue == null) {\n");
        addCode("\t\t\tmLog.debugString(\"Convert returned null\");\n");
        addCode("\t\t\tcontinue;\n");
        addCode("\t}\n");

        // place some debugging information onto a clipboard page if requested
        ClipboardProperty propPageName = getDefinition().getIfPresent("pyParseInfoPage");
        // The code that records each accepted conversion is emitted only when the definition names
        // a parse-info page. It stores the match text, start, end and groups (a null group is
        // stored as the text null), the look-for name, and the near details when a near pattern
        // was used, on a page created for each match.
        if (propPageName != null)
            {
            addCode("\t\tClipboardPage cpInfo = tools.createPage(\"Code-Pega-Parse\", \"")
                .append(propPageName.getStringValue()).append("\");\n");
            addCode("\t\tcpInfo.putString(\"pxMatchConverted\", sConvertedValue);\n");
            addCode("\t\tcpInfo.putString(\"pxMatchString\", spSearch.getMatchString());\n");
            addCode("\t\tcpInfo.putString(\"pxMatchStart\", String.valueOf(spSearch.getMatchStringStart()));\n");
            addCode("\t\tcpInfo.putString(\"pxMatchEnd\", String.valueOf(spSearch.getMatchStringEnd()));\n");
            addCode("\t\tClipboardProperty propMatchList = cpInfo.getProperty(\"pxMatchGroups\");\n");
            addCode("\t\tString sGroups[] = spSearch.getMatchParts();\n");
            addCode("\t\tfor(int j = 0; j < sGroups.length; j++) {\n");
            addCode("\t\t\tif (sGroups[j] != null)\n");
            addCode("\t\t\t\tpropMatchList.add(sGroups[j]);\n");
            addCode("\t\t\telse\n");
            addCode("\t\t\t\tpropMatchList.add(\"null\");\n");
            addCode("\t\t}\n");
            addCode("\t\tcpInfo.put(propMatchList);\n");

            addCode("\t\tif (aLookForName != null)\n");
            addCode("\t\t\tcpInfo.putString(\"pxMatchTransform\", aLookForName);\n");
            addCode("\t\tif (aNear != null) {\n");
            addCode("\t\t\tcpInfo.putString(\"pxNearString\", spSearch.getNearSubString());\n");
            addCode("\t\t\tcpInfo.putString(\"pxNearStart\", String.valueOf(spSearch.getNearSubStringStart()));\n");
            addCode("\t\t\tcpInfo.putString(\"pxNearEnd\", String.valueOf(spSearch.getNearSubStringEnd()));\n");
            addCode("\t\t\tif (aNearName != null)\n");
            addCode("\t\t\t\tcpInfo.putString(\"pxNearTransform\", aNearName);\n");
            addCode("\t\t}\n");

            addCode("\t\tmLog.debugParseInfoPage(cpInfo);\n");
            }

        ClipboardProperty propMatchSet = getDefinition().getProperty("pySetValue");
        ClipboardProperty additionalPropertySets = getDefinition().getProperty("pySetAdditional");
        ClipboardProperty validateWhen = getDefinition().getProperty("pyValidateWhen");

        String validateWhenName = validateWhen.getStringValue();
        String sMatchSet = propMatchSet.getStringValue();

        boolean bGenerateWhen = false;
        boolean bGeneratePropSets = false;
        boolean bGenerateMatchSet = false;

        // Each optional step is generated only when its definition property is non-blank, or, for
        // the additional sets, non-empty.
        if (!additionalPropertySets.isEmpty())
            bGeneratePropSets = true;
        if (validateWhenName != null && validateWhenName.trim().length() > 0)
            bGenerateWhen = true;

        if (sMatchSet != null && sMatchSet.trim().length() > 0)
            bGenerateMatchSet = true;

        // Without a when rule the gate is emitted as if (true), so the closing braces written
        // below balance in both cases.
        if (bGenerateWhen)
            {
            addCode("\t\tif (evaluateWhen").append(METHOD_SUFFIX).append(aCircumstanceCount).append("()) {\n");
            addCode("\t\t\tmLog.debugString(\"When evaluation returned true.\");\n");
            }
        else
            addCode("\t\tif (true) {\n");

        if (bGenerateMatchSet)
            {
            addCode("\t\tmLog.debugString(\"Binding result to ")
                .append(sMatchSet).append("\");\n");

            // temporarily expose sConvertedValue as a local parameter so the
            // generated property set can bind it to the target property.
            ClipboardProperty localParams = getLocalParameters();
            ClipboardPage localParamPage = getThread().createPage(
                "Embed-MethodParams",
                "dummylocalPage");
            localParamPage.putString(
                "pyParametersParamName",
                "sConvertedValue");
            localParamPage.putString("pyParametersParamType", "String");
            // The temporary parameter goes in at position 1 and is removed at the same position
            // once the property-set code has been generated. rhs holds the reference
            // local.sConvertedValue, and the temporary page and property are then removed from the
            // clipboard.
            localParams.add(1, localParamPage);
            ClipboardProperty rhs =
                localParamPage.getProperty(".dummy");
            rhs.setValue("local.sConvertedValue");

            // The match-set code is preceded by a myStepPage bound to the primary page, whereas
            // setAdditionalProperties binds myStepPage to the step page.
            addCode("ClipboardPage myStepPage = tools.getPrimaryPage();\n");
            addCode(generateJavaForPropertySet(propMatchSet, rhs));
            localParams.remove(1); //pops the local param of SConvertedValue
            localParamPage.removeFromClipboard();
            rhs.removeFromClipboard();
            }

        if (bGeneratePropSets)
            {
            addCode("\t\t\tsetAdditionalProperties").append(METHOD_SUFFIX).append(aCircumstanceCount).append("();\n");
            }
        // The first accepted match returns true and ends the search; if the while loop runs out,
        // false makes perform() move on to the next pattern pair.
        addCode("\t\t\treturn true;\n");
        addCode("\t\t}\n");
        addCode("\t}\n");
        addCode("\treturn false;\n");
        addCode("}\n");

        // These helpers are emitted after tryAllMatches, which already calls them by the same
        // suffix and count.
        if (bGeneratePropSets)
            {
            generateJavaForAdditionalPropertySets(this, additionalPropertySets, aCircumstanceCount);
            }
        if (bGenerateWhen)
            {
            addCode(getJavaToCallWhen(this, validateWhen, aCircumstanceCount));
            }
       }

    }
