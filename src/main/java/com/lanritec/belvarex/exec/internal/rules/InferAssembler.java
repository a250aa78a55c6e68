/*
 * Generates the Java source of an Infer activity from its rule definition: a perform() method that
 * reads the Content parameter and searches it with LookFor patterns near Near patterns, plus
 * support members. methodHeader caches the primary page class and opens perform(). methodBody
 * writes the search loop and then, with focus moved to the support section, the pattern arrays,
 * the match function, tryAllMatches and the optional When and property-set helpers. methodFinish
 * closes perform() and adds init, destroy and the mLog field. Support member names end in _circum
 * plus the circumstance count, so each circumstance gets its own set of members.
 */
package com.lanritec.belvarex.exec.internal.rules;

import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.generation.external.assembly.translator.GeneratedCode;
import com.lanritec.belvarex.generation.external.assembly.translator.TypeCodesJava;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.parsing.InferHelper;
import com.lanritec.belvarex.priv.parsing.RegExpUtils;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.generator.ExpressionMap;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.JavaGenerator;
import com.lanritec.belvarex.pub.generator.UnresolvedAssemblyError;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Iterator;

public class InferAssembler extends Assembler implements JavaGenerator {
    private final static String VERSION = ModuleVersion.register("$Id: InferAssembler.java 43616 2013-01-14 16:49:12Z ExampleUser $");

    /**
     * Holds the primary page class once it is known. Because the constructor passes one Context to
     * every InferAssembler built from another, a value cached by one of them is seen by all.
     */
    protected class Context {
        public String mPrimaryPageClass;
    }

    /**
     * Set in every constructor path, so it is never null once construction finishes.
     */
    private Context mContext = null;
    // Appended to generated member names so each circumstance gets its own set
    private static final String METHOD_SUFFIX = "_circum";

    /**
     * An InferAssembler shares the Context of the InferAssembler it is built from. Any other
     * source, or none, creates a fresh Context.
     */
    public InferAssembler(FirstUseAssembler aFromFUA) {
        super((Assembler) aFromFUA);
        if (aFromFUA instanceof InferAssembler)
            mContext = ((InferAssembler) aFromFUA).mContext;
        else
            mContext = new Context();
    }

    /**
     * Lazily reads pyClassName from the definition. The value is cached in the shared Context, so
     * later calls, and other assemblers sharing the Context, skip the lookup.
     */
    public String getDefinedPrimaryPageClass() {
        if (null == mContext.mPrimaryPageClass)
            mContext.mPrimaryPageClass = getDefinition().getString("pyClassName");
        return mContext.mPrimaryPageClass;
    }

    /**
     * A comma-separated list of two interface names rather than a single name.
     */
    public String getInterfaceName() {
        return "com.lanritec.belvarex.pub.runtime.Activity, FUASupport";
    }

    public String getPagesAndClassesName() {
        return ".pyPagesAndClasses";
    }

    /**
     * Null, unlike getLocalParametersName, which names .pyLocalParameters.
     */
    public String getParametersName() {
        return null;
    }

    public String getLocalParametersName() {
        return ".pyLocalParameters";
    }

    /**
     * Initialises mLog, the field that methodFinish declares in the support section.
     */
    public String getConstructorBody() {
        return "mLog = new InferHelper(tools);\n";
    }

    /**
     * With no method name, the keys are built into a uniquely named StringMap and passed to
     * tools.doActivity with the runtime step and parameter pages. With a name, only "name()" is
     * emitted, with no terminating semicolon.
     */
    public void methodCall(String aMethodName, ExpressionMap aKeys) {
        if (null == aMethodName) {
            // getUniqueID keeps two calls in one generated class from declaring the same local
            // variable.
            String keys = getUniqueID("keys");
            String keyString = this.addStringMap(keys, aKeys);
            // keyString is the tail left by addStringMap: the closing of the last putString, or
            // the whole declaration when there are no keys.
            addCode(keyString);
            addCode("tools.doActivity(").append(keys);
            addCode(", tools.getStepPage(), tools.getParameterPage());");
        } else
            addCode(aMethodName).append("()");
    }

    /**
     * Versioned calls are not supported by this assembler; the method always throws.
     */
    public void methodCallVersion(String aVersion) {
        throw new UnsupportedOperationException();
    }

    /**
     * Throws UnresolvedAssemblyError before emitting anything when InferHelper reports free text
     * unavailable.
     */
    public void methodHeader() {
        if (!InferHelper.isFreeTextAvailable())
            throw new UnresolvedAssemblyError("Pega-FreeText is not available. Please ensure you are running at least Java 1.4.1");
        // Overwrites the shared primary page class on every call. getJavaToCallWhen later reads
        // this value, so methodHeader has to run before methodBody whenever a validation When is
        // configured.
        mContext.mPrimaryPageClass = getDefinition().getString("pyClassName");
        addCode("\n");
        addCode("public void perform() {\n");
    }

    public String methodVersionHeader(int aVersion) {
        throw new UnsupportedOperationException();
    }

    public void methodVersionFinish(int aVersion) {
        throw new UnsupportedOperationException();
    }

    /**
     * Delegates to methodCall with no name, so this always emits the doActivity form, and it
     * always returns 0.
     */
    public byte methodAccess(ExpressionMap aKeys) {
        this.methodCall(null, aKeys);
        return 0;
    }

    /**
     * Trace with LookFor patterns A, B and Near patterns N1, N2. The generated loop tries (A,N1)
     * and then (B,N1). When LookFor returns null it advances Near to N2, resets LookFor and tries
     * (A,N2) and (B,N2). When both lists are exhausted it records the Infer-NoMatches failure. It
     * stops at the first pair for which tryAllMatches returns true.
     */
    public void methodBody(int aCircumstanceCount) {
        addImport("com.lanritec.belvarex.priv.parsing.SearchCollection");
        addImport("com.lanritec.belvarex.priv.parsing.InferHelper");
        // The text being searched comes from the runtime parameter page, not from the definition.
        addCode("String sSource = tools.getParameterPage().getString(\"Content\");\n");
        // The array names built here must match those written by generateMatchContent for the same
        // aCircumstanceCount, or the generated class will not compile.
        addCode("SearchCollection scLookFor = new SearchCollection(gLookForPatterns").append(METHOD_SUFFIX).append(aCircumstanceCount).append(", gLookForPatternNames").append(METHOD_SUFFIX).append(aCircumstanceCount).append(", gLookForCompileFlags").append(METHOD_SUFFIX).append(aCircumstanceCount).append(");\n");
        addCode("SearchCollection scNear = new SearchCollection(gNearPatterns").append(METHOD_SUFFIX).append(aCircumstanceCount).append(", gNearPatternNames").append(METHOD_SUFFIX).append(aCircumstanceCount).append(", gNearCompileFlags").append(METHOD_SUFFIX).append(aCircumstanceCount).append(");\n");
        addCode("boolean bContinueTesting = false;\n");
        addCode("String sCurrentLookFor = scLookFor.getNextPattern();\n");
        addCode("String sCurrentLookForName = scLookFor.getCurrentPatternName();\n");
        addCode("int nCurrentLookForCompOpts = scLookFor.getCurrentCompileOptions();\n");
        addCode("String sCurrentNear = scNear.getNextPattern();\n");
        addCode("String sCurrentNearName = scNear.getCurrentPatternName();\n");
        addCode("int nCurrentNearCompOpts = scNear.getCurrentCompileOptions();\n");
        addCode("boolean bFoundMatch = false;\n");
        // pzInsKey is read at generation time and baked into the log message as a literal.
        addCode("mLog.debugString(\"Starting Infer ").append(getDefinition().getString("pzInsKey")).append("\");\n");
        addCode("do {\n");
        addCode("\tbContinueTesting = false;\n");
        addCode("\tmLog.debugStartMatchAllTest(sCurrentLookFor, sCurrentLookForName, sCurrentNear, sCurrentNearName);\n");
        addCode("\tbFoundMatch = tryAllMatches").append(METHOD_SUFFIX).append(aCircumstanceCount).append("(sCurrentLookFor, nCurrentLookForCompOpts, sCurrentLookForName, sCurrentNear, nCurrentNearCompOpts, sCurrentNearName, sSource);\n");
        addCode("\tif (!bFoundMatch) {\n");
        addCode("\t\tmLog.debugString(\"No matches; looking for other candidates\");\n");
        addCode("\t\tbContinueTesting = true;\n");
        addCode("\t\tsCurrentLookFor = scLookFor.getNextPattern();\n");
        addCode("\t\tsCurrentLookForName = scLookFor.getCurrentPatternName();\n");
        addCode("\t\tnCurrentLookForCompOpts = scLookFor.getCurrentCompileOptions();\n");
        // The LookFor list is exhausted for the current Near pattern, so the loop moves the outer
        // Near position forward.
        addCode("\t\tif (sCurrentLookFor == null) {\n");
        addCode("\t\t\tsCurrentNear = scNear.getNextPattern();\n");
        addCode("\t\t\tsCurrentNearName = scNear.getCurrentPatternName();\n");
        addCode("\t\t\tnCurrentNearCompOpts = scNear.getCurrentCompileOptions();\n");
        addCode("\t\t\tif (sCurrentNear == null) {\n");
        addCode("\t\t\t\tmLog.debugString(\"No more test candidates\");\n");
        addCode("\t\t\t\tbContinueTesting = false;\n");
        addCode("\t\t\t\ttools.getStepStatus().add(ProcessingStatus.SEVERITY_FAIL, \"Infer-NoMatches\", null);\n");
        addCode("\t\t\t} else {\n");
        // LookFor is reset so every LookFor pattern is paired again with the new Near pattern.
        addCode("\t\t\t\tscLookFor.reset();\n");
        addCode("\t\t\t\tsCurrentLookFor = scLookFor.getNextPattern();\n");
        addCode("\t\t\t\tsCurrentLookForName = scLookFor.getCurrentPatternName();\n");
        addCode("\t\t\t\tnCurrentLookForCompOpts = scLookFor.getCurrentCompileOptions();\n");
        addCode("\t\t\t}\n");
        addCode("\t\t}\n");
        addCode("\t}\n");
        addCode("} while (bContinueTesting);\n\n");
        addCode("mLog.debugString(\"Infer processing done.\");\n");
        // Support members are written to the support section. Focus is then restored so that the
        // closing brace from methodFinish ends perform() and not a support method.
        this.focusOnSupport();
        this.generateSupportingMethods(aCircumstanceCount);
        this.restoreFocus();
    }

    /**
     * Emits a runtime throw in place of the method body. The message is emitted as a string
     * expression, and the import makes the generated class compile.
     */
    public void methodAbsent(String aMsgDescr) {
        addCode("throw new UnresolvedAssemblyError(");
        this.newStringExpression(aMsgDescr, true).addExpression(true, false);
        addCode(");\n");
        addImport("com.lanritec.belvarex.pub.generator.UnresolvedAssemblyError");
    }

    /**
     * Closes perform() first, because generateInit and generateDestroy write further members that
     * must sit outside it.
     */
    public void methodFinish() {
        addCode("}\n");
        this.generateInit();
        this.generateDestroy();
        this.focusOnSupport();
        addCode("private InferHelper mLog;\n");
        this.restoreFocus();
    }

    public void methodInit() {
        throw new UnsupportedOperationException();
    }

    public void methodClose() {
        throw new UnsupportedOperationException();
    }

    // Emits the pattern, pattern-name and compile-flag arrays for aWhich, plus the optional match function
    private static final void generateMatchContent(String aWhich, Assembler aFUA, boolean aGenerateMatchFunction, boolean aEnabled, int aCircumCount) {
        // When disabled, the type read here is replaced below by "Ignore".
        String sType = aFUA.getDefinition().getString("py" + aWhich + "Type");
        String sValue = aFUA.getDefinition().getString("py" + aWhich);
        aFUA.addCode("private static final String g").append(aWhich).append("Patterns").append(METHOD_SUFFIX).append(aCircumCount).append("[] = {");
        // "Ignore", like any type other than String or TransformCollection, matches neither branch
        // below. All three arrays are then emitted empty, and the match function simply returns
        // aMatch.
        if (!aEnabled) {
            sType = "Ignore";
        }
        // Names and flags are collected in their own buffers because the pattern array is being
        // written straight to the output. They can only follow once that array is closed.
        StringBuilder sbNameList = null;
        sbNameList = StringBuilderFactory.acquire(1024);
        sbNameList.append("private static final String g").append(aWhich).append("PatternNames").append(METHOD_SUFFIX).append(aCircumCount).append("[] = {");
        StringBuilder sbCompileOptions = null;
        sbCompileOptions = StringBuilderFactory.acquire(1024);
        sbCompileOptions.append("private static final int g").append(aWhich).append("CompileFlags").append(METHOD_SUFFIX).append(aCircumCount).append("[] = {");
        StringBuilder sbMatchFunction = null;
        if (aGenerateMatchFunction) {
            sbMatchFunction = StringBuilderFactory.acquire(4096);
            // The match function starts with sReturn set to aMatch, so a pattern name with no
            // matching block returns the raw match unchanged.
            sbMatchFunction.append("private String match").append(aWhich).append(METHOD_SUFFIX).append(aCircumCount).append("(String aPatternName, String aSource, String aMatch, ").append("int aMatchStart, int aMatchEnd, String aMatchGroups[]) {\n").append("\tString sReturn = aMatch;\n");
        }
        // A plain String gives exactly one entry: the escaped pattern, a null name and flags 0.
        if (sType.equals("String")) {
            StringBuilder sbWorkArea = StringBuilderFactory.acquire();
            sbWorkArea.append(sValue);
            // Escaping lets the raw pattern sit inside a Java string literal in the generated
            // source.
            RegExpUtils.escapeJavaStringCharacters(sbWorkArea);
            aFUA.addCode("\"").append(StringBuilderFactory.exchangeForString(sbWorkArea)).append("\"");
            sbNameList.append("null");
            sbCompileOptions.append(" 0");
        } else if (sType.equals("TransformCollection")) {
            // The collection is looked up by rule name within the step page's class.
            HashStringMap hsmKeys = new HashStringMap();
            hsmKeys.putString("pxObjClass", "Rule-Parse-TransformCollection");
            hsmKeys.putString("pyRuleName", sValue);
            hsmKeys.putString("pyClassName", aFUA.getStepPage().getClassName());
            ClipboardPage cpCollection = null;
            try {
                cpCollection = aFUA.getThread().getDatabase().open(hsmKeys, true);
            } catch (DatabaseException dbEx) {
                // The name in the error is className.ruleName, built from the same keys used for
                // the failed open.
                String sName = hsmKeys.getString("pyClassName") + "." + hsmKeys.getString("pyRuleName");
                throw new UnresolvedAssemblyError("Unable to open TransformCollection " + sName + " due to DatabaseException", dbEx);
            }
            if (cpCollection == null) {
                String sName = hsmKeys.getString("pyClassName") + "." + hsmKeys.getString("pyRuleName");
                throw new UnresolvedAssemblyError("Unable to open TransformCollection " + sName + "; instance does not exist.");
            }
            aFUA.noteInstanceUsed(cpCollection, aFUA.getStepPage());
            // The keys are reused for the transform lookups. pyRuleName is overwritten on each
            // pass of the loop below.
            hsmKeys.clear();
            hsmKeys.putString("pxObjClass", "Rule-Parse-Transform");
            hsmKeys.putString("pyClassName", aFUA.getStepPage().getClassName());
            ClipboardProperty propTransformList = cpCollection.getProperty("pyTransformList");
            ClipboardPage cpTransform = null;
            for (int i = 0; i < propTransformList.size(); i++) {
                // The property list is 1-based, hence i + 1 for the zero-based loop counter.
                String sTransformName = propTransformList.getStringValue(i + 1);
                hsmKeys.putString("pyRuleName", sTransformName);
                try {
                    cpTransform = aFUA.getThread().getDatabase().open(hsmKeys, true);
                } catch (DatabaseException dbEx) {
                    String sName = hsmKeys.getString("pyClassName") + "." + hsmKeys.getString("pyRuleName");
                    throw new UnresolvedAssemblyError("Unable to open Transform " + sName + " due to DatabaseException", dbEx);
                }
                if (cpTransform == null) {
                    String sName = hsmKeys.getString("pyClassName") + "." + hsmKeys.getString("pyRuleName");
                    throw new UnresolvedAssemblyError("Unable to open Transform " + sName + "; instance does not exist.");
                }
                aFUA.noteInstanceUsed(cpTransform, aFUA.getStepPage());
                String sPattern = cpTransform.getString("pyPattern");
                StringBuilder sbWorkArea = StringBuilderFactory.acquire();
                sbWorkArea.append(sPattern);
                RegExpUtils.escapeJavaStringCharacters(sbWorkArea);
                String sPreparedPattern = StringBuilderFactory.exchangeForString(sbWorkArea);
                aFUA.addCode("\"").append(sPreparedPattern).append("\"");
                // Unlike the String case, each transform's name is recorded. That is how the
                // generated match function tells transforms apart.
                sbNameList.append("\"").append(sTransformName).append("\"");
                // Each flags entry starts at 0 and ORs in one Pattern constant per option whose
                // value is "true". For example, pyDotAll and pyCaseInsensitive true give " 0 |
                // java.util.regex.Pattern.DOTALL | java.util.regex.Pattern.CASE_INSENSITIVE".
                sbCompileOptions.append(" 0");
                if (cpTransform.getString("pyUnixLines").equals("true")) {
                    sbCompileOptions.append(" | java.util.regex.Pattern.UNIX_LINES");
                }
                if (cpTransform.getString("pyDotAll").equals("true")) {
                    sbCompileOptions.append(" | java.util.regex.Pattern.DOTALL");
                }
                if (cpTransform.getString("pyMultiline").equals("true")) {
                    sbCompileOptions.append(" | java.util.regex.Pattern.MULTILINE");
                }
                if (cpTransform.getString("pyComments").equals("true")) {
                    sbCompileOptions.append(" | java.util.regex.Pattern.COMMENTS");
                }
                if (cpTransform.getString("pyCaseInsensitive").equals("true")) {
                    sbCompileOptions.append(" | java.util.regex.Pattern.CASE_INSENSITIVE");
                }
                if (cpTransform.getString("pyUnicodeCase").equals("true")) {
                    sbCompileOptions.append(" | java.util.regex.Pattern.UNICODE_CASE");
                }
                if (cpTransform.getString("pyCanonEq").equals("true")) {
                    sbCompileOptions.append(" | java.util.regex.Pattern.CANON_EQ");
                }
                // Separators go only between entries, so a list of two transforms gives "a", "b"
                // with no trailing comma.
                if (i + 1 != propTransformList.size()) {
                    aFUA.addCode(", ");
                    sbNameList.append(", ");
                    sbCompileOptions.append(", ");
                }
                if (aGenerateMatchFunction) {
                    // pyJavaSource is pasted verbatim inside the if block. It therefore runs with
                    // aPatternName, aSource, aMatch, aMatchStart, aMatchEnd, aMatchGroups and
                    // sReturn in scope.
                    sbMatchFunction.append("if (aPatternName.equals(\"").append(sTransformName).append("\")) {\n");
                    sbMatchFunction.append(cpTransform.getString("pyJavaSource"));
                    sbMatchFunction.append("\n}\n\n");
                }
            }
        }
        // Closes the pattern array, then appends the name and flag arrays and the match function
        // built alongside it.
        aFUA.addCode("};\n\n");
        aFUA.addCode(StringBuilderFactory.exchangeForString(sbNameList)).append("};\n\n");
        aFUA.addCode(StringBuilderFactory.exchangeForString(sbCompileOptions)).append("};\n\n");
        if (aGenerateMatchFunction) {
            aFUA.addCode(StringBuilderFactory.exchangeForString(sbMatchFunction));
            aFUA.addCode("\treturn sReturn;\n");
            aFUA.addCode("}\n\n");
        }
    }

    /**
     * Example with one key "a": emits "StringMap k = new HashStringMap();\nk.putString(\"a\", "
     * and then the expression's code, and returns ");\n". Flushing the buffer before each
     * expression keeps the text in order, because the expression writes its code straight to the
     * output.
     */
    public String addStringMap(String aName, ExpressionMap aValues) {
        StringBuilder keyBuffer = StringBuilderFactory.acquire(256);
        keyBuffer.append("StringMap ").append(aName).append(" = new HashStringMap();\n");
        // The text before each key expression is emitted ahead of the code that the expression
        // writes; the caller emits the returned rest.
        Iterator iter = aValues.keySet().iterator();
        while (iter.hasNext()) {
            String keyName = (String) iter.next();
            keyBuffer.append(aName).append(".putString(\"").append(keyName).append("\", ");
            addCode(keyBuffer.toString());
            keyBuffer.setLength(0);
            aValues.getExpression(keyName).addExpression(true, false);
            keyBuffer.append(");\n");
        }
        return StringBuilderFactory.exchangeForString(keyBuffer);
    }

    /**
     * The generated evaluateWhen uses the runtime step page's class. It falls back to the primary
     * page class fixed at generation time when the step page is absent or its class is empty.
     */
    private String getJavaToCallWhen(Assembler aFUA, ClipboardProperty aWhenBlockRef, int aCircumCount) {
        String whenName = aWhenBlockRef.getStringValue().trim();
        StringBuilder evaluateWhenCode = StringBuilderFactory.acquire(2048);
        evaluateWhenCode.append("/** Call the when block to validate the match */\n");
        evaluateWhenCode.append("public boolean evaluateWhen").append(METHOD_SUFFIX).append(aCircumCount).append("() {\n");
        evaluateWhenCode.append("String useClass = null;\n");
        evaluateWhenCode.append("ClipboardPage myStepPage = tools.getStepPage();\n");
        evaluateWhenCode.append("if (myStepPage != null) {\n");
        evaluateWhenCode.append("useClass = myStepPage.getClassName();\n");
        evaluateWhenCode.append("}\n");
        evaluateWhenCode.append("if ((useClass == null) || (useClass.length() == 0)) {\n");
        evaluateWhenCode.append("useClass = ").append(StringUtils.quote(mContext.mPrimaryPageClass)).append(";\n");
        evaluateWhenCode.append("}\n");
        // A When that cannot be checked now does not stop generation; only a comment is emitted,
        // and resolution is left to tools.evaluateWhen at runtime.
        if (!aFUA.checkWhenInstance(null, mContext.mPrimaryPageClass, whenName, aWhenBlockRef)) {
            evaluateWhenCode.append("/* Could not find valid When instance: ").append(whenName).append("; deferring to runtime */\n");
        }
        evaluateWhenCode.append("ParameterPage whenParams = new ParameterPage();\n").append("whenParams.putString(\"pxObjClass\", \"Rule-Obj-When\");\n").append("whenParams.putString(\"pyClassName\", useClass);\n").append("whenParams.putString(\"pyBlockName\", ").append(StringUtils.quote(whenName)).append(");\n\n").append(" return tools.evaluateWhen(whenParams);\n");
        evaluateWhenCode.append("} // end of evaluateWhen").append(METHOD_SUFFIX).append(aCircumCount).append(" \n\n");
        return StringBuilderFactory.exchangeForString(evaluateWhenCode);
    }

    /**
     * Each entry in aPropertySets is a page holding pyPropertiesName and pyPropertiesValue, turned
     * into one statement of the generated setAdditionalProperties method.
     */
    private void generateJavaForAdditionalPropertySets(Assembler aFUA, ClipboardProperty aPropertySets, int aCircumCount) {
        this.addCode("/** Set additional properties */\n");
        this.addCode("public void setAdditionalProperties").append(METHOD_SUFFIX).append(aCircumCount).append("() {\n");
        this.addCode("ClipboardPage myStepPage = tools.getStepPage();\n");
        this.addCode("mLog.debugString(\"Setting secondary properties.\");\n");
        Iterator propertySetListIter = aPropertySets.iterator();
        while (propertySetListIter.hasNext()) {
            ClipboardProperty nextParam = (ClipboardProperty) propertySetListIter.next();
            ClipboardPage thisParamPage = nextParam.getPageValue();
            ClipboardProperty lhsRef = thisParamPage.getProperty("pyPropertiesName");
            ClipboardProperty rhsRef = thisParamPage.getProperty("pyPropertiesValue");
            String lhsValue = lhsRef.getStringValue();
            String rhsValue = rhsRef.getStringValue();
            // The else branch is taken only when the name is blank or null and the value is
            // non-blank. Every other combination goes through generateJavaForPropertySet.
            if (!(lhsValue == null || lhsValue.trim().length() == 0) || (rhsValue == null || rhsValue.trim().length() == 0)) {
                this.addCode(aFUA.generateJavaForPropertySet(lhsRef, rhsRef));
                this.addCode("\n");
            } else {
                // No target property: emit the right-hand expression as a statement on its own
                GeneratedCode expectedType = aFUA.createGeneratedCode();
                // A null Java type with ref-name-only set asks for the expression without
                // converting it to a target type.
                expectedType.setJavaType((TypeCodesJava) null);
                expectedType.setRefNameOnly(true);
                CodeGenerator genCode = aFUA.translateExpression(rhsValue, rhsRef, expectedType, false);
                this.addCode(genCode.getTertiary());
                this.addCode(";\n");
            }
        }
        this.addCode("} // end of setAdditionalProperties").append(METHOD_SUFFIX).append(aCircumCount).append("\n\n");
    }

    /**
     * LookFor is always enabled and is the only one that gets a match function. Near gets only its
     * arrays, and they are empty when pyNearEnabled is false.
     */
    protected void generateSupportingMethods(int aCircumstanceCount) {
        boolean bNearEnabled = getDefinition().getBoolean("pyNearEnabled");
        generateMatchContent("LookFor", this, true, true, aCircumstanceCount);
        generateMatchContent("Near", this, false, bNearEnabled, aCircumstanceCount);
        // The -1 values are emitted into the generated constants whenever Near is disabled.
        int nNearBefore = -1, nNearAfter = -1;
        if (bNearEnabled) {
            try {
                nNearBefore = Integer.parseInt(getDefinition().getString("pyNearBefore"));
            } catch (NumberFormatException nfEx) {
                this.addCode("throw new UnresolvedAssemblyError(\"Unable to parse pyNearBefore\");\n");
                addImport("com.lanritec.belvarex.pub.generator.UnresolvedAssemblyError");
            }
            try {
                nNearAfter = Integer.parseInt(getDefinition().getString("pyNearAfter"));
            } catch (NumberFormatException nfEx) {
                this.addCode("throw new UnresolvedAssemblyError(\"Unable to parse pyNearAfter\");\n");
                addImport("com.lanritec.belvarex.pub.generator.UnresolvedAssemblyError");
            }
        }
        this.addCode("private static final int mNearBefore").append(METHOD_SUFFIX).append(aCircumstanceCount).append(" = ").append(nNearBefore).append(";\n");
        this.addCode("private static final int mNearAfter").append(METHOD_SUFFIX).append(aCircumstanceCount).append(" = ").append(nNearAfter).append(";\n");
        addImport("com.lanritec.belvarex.priv.parsing.SourceParser");
        // Walks every match SourceParser finds. It returns true at the first match that converts
        // to non-null and, if configured, passes the When; otherwise it returns false.
        addCode("private boolean tryAllMatches").append(METHOD_SUFFIX).append(aCircumstanceCount).append("(String aLookFor, int aLookForOptions, String aLookForName, String aNear, int aNearOptions, String aNearName, String aSource) {\n");
        addCode("\tSourceParser spSearch = new SourceParser(aLookFor, aLookForOptions, aNear, aNearOptions, mNearBefore").append(METHOD_SUFFIX).append(aCircumstanceCount).append(", mNearAfter").append(METHOD_SUFFIX).append(aCircumstanceCount).append(", aSource);\n");
        addCode("\twhile (spSearch.getNextMatch()) {\n");
        addCode("\tmLog.debugFoundPatternMatch(spSearch.getMatchString());\n");
        addCode("\t\tString sConvertedValue = matchLookFor").append(METHOD_SUFFIX).append(aCircumstanceCount).append("(aLookForName, aSource, spSearch.getMatchString(), ").append("spSearch.getMatchStringStart(), spSearch.getMatchStringEnd(), spSearch.getMatchParts());\n");
        // A null from matchLookFor skips the match, so no info page, binding or property set
        // happens for it.
        addCode("\t\tif (sConvertedValue == null) {\n");
        addCode("\t\t\tmLog.debugString(\"Convert returned null\");\n");
        addCode("\t\t\tcontinue;\n");
        addCode("\t}\n");
        // pyParseInfoPage is optional. When present, a Code-Pega-Parse page of that name is filled
        // for each converted match.
        ClipboardProperty propPageName = getDefinition().getIfPresent("pyParseInfoPage");
        if (propPageName != null) {
            addCode("\t\tClipboardPage cpInfo = tools.createPage(\"Code-Pega-Parse\", \"").append(propPageName.getStringValue()).append("\");\n");
            addCode("\t\tcpInfo.putString(\"pxMatchConverted\", sConvertedValue);\n");
            addCode("\t\tcpInfo.putString(\"pxMatchString\", spSearch.getMatchString());\n");
            addCode("\t\tcpInfo.putString(\"pxMatchStart\", String.valueOf(spSearch.getMatchStringStart()));\n");
            addCode("\t\tcpInfo.putString(\"pxMatchEnd\", String.valueOf(spSearch.getMatchStringEnd()));\n");
            addCode("\t\tClipboardProperty propMatchList = cpInfo.getProperty(\"pxMatchGroups\");\n");
            addCode("\t\tString sGroups[] = spSearch.getMatchParts();\n");
            // Null groups are stored as the literal string "null", so the group list keeps one
            // entry per group position.
            addCode("\t\tfor(int j = 0; j < sGroups.length; j++) {\n");
            addCode("\t\t\tif (sGroups[j] != null)\n");
            addCode("\t\t\t\tpropMatchList.add(sGroups[j]);\n");
            addCode("\t\t\telse\n");
            addCode("\t\t\t\tpropMatchList.add(\"null\");\n");
            addCode("\t\t}\n");
            addCode("\t\tcpInfo.put(propMatchList);\n");
            addCode("\t\tif (aLookForName != null)\n");
            addCode("\t\t\tcpInfo.putString(\"pxMatchTransform\", aLookForName);\n");
            // Near details are recorded only when a Near pattern was in use for this attempt.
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
        // Each of the three optional parts is generated only when its definition field has
        // content. A blank When name or match target means that part is left out.
        if (!additionalPropertySets.isEmpty())
            bGeneratePropSets = true;
        if ((validateWhenName != null) && (validateWhenName.trim().length() > 0))
            bGenerateWhen = true;
        if (sMatchSet != null && sMatchSet.trim().length() > 0)
            bGenerateMatchSet = true;
        if (bGenerateWhen) {
            addCode("\t\tif (evaluateWhen").append(METHOD_SUFFIX).append(aCircumstanceCount).append("()) {\n");
            addCode("\t\t\tmLog.debugString(\"When evaluation returned true.\");\n");
        } else
            addCode("\t\tif (true) {\n");
        if (bGenerateMatchSet) {
            addCode("\t\tmLog.debugString(\"Binding result to ").append(sMatchSet).append("\");\n");
            // Temporarily expose sConvertedValue as a local parameter so the property-set translation can reference it
            ClipboardProperty localParams = getLocalParameters();
            ClipboardPage localParamPage = getThread().createPage("Embed-MethodParams", "dummylocalPage");
            localParamPage.putString("pyParametersParamName", "sConvertedValue");
            localParamPage.putString("pyParametersParamType", "String");
            localParams.add(1, localParamPage);
            ClipboardProperty rhs = localParamPage.getProperty(".dummy");
            rhs.setValue("local.sConvertedValue");
            // Declares myStepPage, the same local name that setAdditionalProperties and
            // evaluateWhen declare in their own bodies.
            addCode("ClipboardPage myStepPage = tools.getPrimaryPage();\n");
            addCode(generateJavaForPropertySet(propMatchSet, rhs));
            // Removes the temporary parameter from the same position it was inserted at, so the
            // definition's local parameters are back as before.
            localParams.remove(1);
            localParamPage.removeFromClipboard();
            rhs.removeFromClipboard();
        }
        if (bGeneratePropSets)
            addCode("\t\t\tsetAdditionalProperties").append(METHOD_SUFFIX).append(aCircumstanceCount).append("();\n");
        // Returning on the first accepted match ends the caller's search loop in perform().
        addCode("\t\t\treturn true;\n");
        addCode("\t\t}\n");
        addCode("\t}\n");
        addCode("\treturn false;\n");
        addCode("}\n");
        // The helpers are appended after tryAllMatches closes, because they are separate methods
        // and cannot be nested inside it.
        if (bGeneratePropSets)
            generateJavaForAdditionalPropertySets(this, additionalPropertySets, aCircumstanceCount);
        if (bGenerateWhen)
            addCode(getJavaToCallWhen(this, validateWhen, aCircumstanceCount));
    }
}
