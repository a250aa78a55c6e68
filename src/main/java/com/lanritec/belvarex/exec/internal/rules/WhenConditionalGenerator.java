/*
 * Generates Java source text, through an assembler, that evaluates named "when" conditions and
 * Java-expression conditions for activity steps. The static generateWhenBlockCode chooses one of
 * three outputs: a call to one inlined method when every version of the when is defined on a
 * single class, an if-else chain that dispatches on the step page's class across inlined versions
 * for a class-group head, or a runtime pega.invokeWhen call. An instance holds the page classes,
 * descriptors, stack-frame variable and check-message variable for one conditional. Callers must
 * call beginGeneration, then generateWhen for each condition, then endGeneration, because the
 * first opens a try block that the last closes.
 */
package com.lanritec.belvarex.exec.internal.rules;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.database.RuleResolutionCandidates;
import com.lanritec.belvarex.priv.database.RuleResolutionStatistics;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.generator.PageDescriptor;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;

/**
 * Code generation utility for generating any of a number of variants of
 * immediate or deferred when logic in assembly.
 */
public class WhenConditionalGenerator
{
    /**
     * Registers this class's id string with ModuleVersion when the class is loaded.
     */
    private static final String VERSION = ModuleVersion.register("$Id: WhenConditionalGenerator.java 99841 2014-07-31 16:59:29Z jdoe $");

    private static final LogHelper oLog = new LogHelper(WhenConditionalGenerator.class);

    /** Out-of-line code generation: the when is invoked at runtime.
     * @param aFUA     The FirstUseAssembler.
     * @param aPrimaryPageClass The name of the primary page class. (i.e. The "Primary" Variable)
     * @param aAssemblyTimeWhenClass if assembly-time class is known, then pass in.
     * @param aParamVarName the name of the variable that corresponds to the when's name parameter, if any
     * @param aWhenBlockName the name of the when block to generate
     * @param aEvalVarName the name of the evaluation's variable to be set
     */
    private static void generateOutOfLineWhenCall(FirstUseAssembler aFUA,
                                                  String aPrimaryPageClass,
                                                  String aAssemblyTimeWhenClass,
                                                  String aParamVarName,
                                                  String aWhenBlockName,
                                                  String aEvalVarName)
    {
        // Emits a single declaration of aEvalVarName assigned from pega.invokeWhen, passing the
        // block name, primary page class and assembly-time class, each run through
        // StringUtils.quoteNullIsEmptyString so the generated call always has three literal
        // arguments.
        aFUA.addCode("boolean ").append(aEvalVarName).append(" = pega.invokeWhen(")
                       .append(StringUtils.quoteNullIsEmptyString(aWhenBlockName)).append(", ")
                       .append(StringUtils.quoteNullIsEmptyString(aPrimaryPageClass)).append(", ")
                       .append(StringUtils.quoteNullIsEmptyString(aAssemblyTimeWhenClass)).append(");\n");
    }

    /**
     * Emits code that declares the boolean aEvalVarName and sets it to the result of when
     * aWhenName, inlining the rule at assembly time when rule resolution allows it and otherwise
     * deferring to a runtime call.
     */
    public static void generateWhenBlockCode(FirstUseAssembler aFUA,
                                             String            aStepPageClass,
                                             PageDescriptor    aStepPageDescriptor,
                                             String            aPrimaryPageClass,
                                             PageDescriptor    aPrimaryPageDescriptor,
                                             String            aWhenName,
                                             String            aParamVarName,
                                             String            aEvalVarName,
                                             String            aClassToCheck,
                                             boolean           aInlineMultipleVersions,
                                             boolean           aClassToCheckIsAnExpression)
    {
        // An explicit aClassToCheck wins; only when it is null are the step page and primary page
        // classes considered, and then the matching page descriptor is chosen with the class.
        String classToCheck = aClassToCheck;
        PageDescriptor pageDescriptorToCheck = null;
        if (classToCheck == null)
        {
            // The step page class takes precedence whenever it is non-empty; the primary class is
            // tried only if the step class is null or empty. For example, step "$ANY" with primary
            // "Work-" leaves classToCheck null, which forces an out-of-line call.
            if ((aStepPageClass != null) && (aStepPageClass.length() > 0))
            {
                if (aStepPageClass.charAt(0) != '$') // if we actually have enough information to do something
                {
                    classToCheck = aStepPageClass;
                    pageDescriptorToCheck = aStepPageDescriptor;
                }
            }
            else if ((aPrimaryPageClass != null) && (aPrimaryPageClass.length() > 0))
            {
                if (aPrimaryPageClass.charAt(0) != '$') // if we actually have enough information to do something
                {
                    classToCheck = aPrimaryPageClass;
                    pageDescriptorToCheck = aPrimaryPageDescriptor;
                }
            }
        }

        String assemblyTimeWhenClass = null;
        // For an expression class the runtime call gets a null assembly-time class instead of the
        // expression text.
        if ( !aClassToCheckIsAnExpression )
        {
            assemblyTimeWhenClass = classToCheck;
        }

        // now check to see if we can inline this
        if (aFUA.isRuntime() && !aFUA.getInThunkGeneration() )
        {
            try
            {
                if (classToCheck != null)
                {
                    // Rule-resolution keys for a Rule-Obj-When with the given class and block
                    // name; the same keys are reused for the extension-status lookup below.
                    StringMap keys = new HashStringMap();
                    keys.putString("pxObjClass", "Rule-Obj-When");
                    keys.putString("pyClassName", classToCheck);
                    keys.putString("pyBlockName", aWhenName);
                    RuleResolutionCandidates results = ((PegaDatabase)aFUA.getDatabase()).openAllVersionsWithStats(keys);
                    RuleResolutionStatistics stats = results.getStats();

                    // Inlining one method is allowed only if the assembler permits inlining, at
                    // least one candidate exists, and all candidates are defined on one class, so
                    // one generated method serves every class in the hierarchy.
                    boolean isInliningSafe = !aFUA.noInlining()
                      && results.getCandidates().size() > 0 && stats.wereCandidatesDefinedOnSingleClass();

                    // When the assembly cache disables inlining of extension rules, the resolved
                    // rule is opened and a pyMethodStatus of "Extension" (any case) vetoes
                    // inlining; a rule that cannot be opened leaves the earlier decision
                    // unchanged.
                    if (PREngineProvider.getGen().getAssemblyCache().isInlineExtensionRulesDisabled() )
                    {
                        // extension rules must not be inlined when inlining of extension rules is disabled
                        ClipboardPage whenRule = aFUA.getDatabase().open(keys, false);
                        if ( whenRule != null &&
                             "Extension".equalsIgnoreCase(whenRule.getStringIfPresent("pyMethodStatus")) )
                        {
                            isInliningSafe = false;
                        }
                    }

                    if (isInliningSafe )
                    {
                        // All versions of the when for the class hierarchy of this class are defined by one class no need
                        // to generate out of line call
                        String evaluateMethodName = FUAWhenUtilImpl.getInstance().
                          inlineWhenBlock(aFUA, classToCheck, pageDescriptorToCheck, aWhenName);

                        // The inlined method takes no arguments, so the emitted line is just the
                        // declaration and a call, for example "boolean pz_3 = m();".
                        aFUA.addCode("boolean ").append(aEvalVarName).append(" = ").append(evaluateMethodName).append("();\n");

                    } // -- Optimization completed
                    else if (aInlineMultipleVersions)
                    {
                        // inline one version per class of the class group, chosen by the step page's class
                        Database db = aFUA.getDatabase();
                        ClassDefinition classDefToCheck = db.getClassDef(classToCheck);

                        // Per-class inlining is done only when the class exists and heads a class
                        // group; otherwise this path falls back to the out-of-line call.
                        if (classDefToCheck != null && ((EngineClassDefinition.I) classDefToCheck).isHeadOfClassGroup())
                        {
                            //get list of all the classes
                            ClipboardPage resultsPage = aFUA.getThread().createPage("Code-Pega-List", "resultsPage");

                            // Single quotes are doubled so the name stays a valid SQL literal,
                            // e.g. O'Neil becomes O''Neil.
                            String quotedWhenName = aWhenName == null ? null : aWhenName.replace("'", "''");
                            String sql = "SELECT pyClassName as \"pyClassName\" FROM {CLASS:Data-Rule-Summary} WHERE pxObjClass = 'Data-Rule-Summary' AND pyRuleName = '" + quotedWhenName + "' and pyClass = 'Rule-Obj-When'";
                            try
                            {
                                // Rows are written into resultsPage under pxResults; any exception
                                // from the query is discarded and processing continues with
                                // whatever the page holds.
                                db.executeRDB(sql, resultsPage);
                            }
                            catch (Exception de)
                            {
                            }

                            ClipboardProperty resultsProperty = resultsPage.getProperty("pxResults");

                            //remove duplicate classes and classes that are not in this class hierarchy
                            ArrayList classNames = new ArrayList();
                            String className = null;
                            // Walks the 1-based list from the end so that removing entry i never
                            // shifts an entry still to be visited. Classes seen before, or not
                            // descendants of classDefToCheck, are dropped, so the last occurrence
                            // survives: [A, B, A] becomes [B, A].
                            for (int i=resultsProperty.size();i>=1;--i)
                            {
                                className = resultsProperty.getStringValue(i,"pyClassName");
                                if (classNames.contains(className) || (!classDefToCheck.isAncestorOf(className)))
                                {
                                    resultsProperty.remove(i);
                                }
                                classNames.add(className);
                            }

                            String evaluateMethodName = null;
                            int size = resultsProperty.size();
                            // All versions are inlined before any code is emitted, so a failure
                            // leaves no partial if-else chain behind.
                            String[] evaluateMethodNames = new String[size];
                            for (int idx=1; idx<=size; ++idx)
                            {
                                // Each class is inlined without a page descriptor; a
                                // FirstUseAssemblerException here reaches the outer handler and
                                // yields a plain out-of-line call.
                                evaluateMethodNames[idx - 1] = FUAWhenUtilImpl.getInstance().inlineWhenBlock(aFUA, resultsProperty.getStringValue(idx,"pyClassName"), null, aWhenName);
                            }

                            // The result starts false so that it is definitely assigned before the
                            // if-else chain runs.
                            aFUA.addCode("boolean ").append(aEvalVarName).append(" = false;\n");

                            for (int idx=1; idx<=size; ++idx)
                            {
                                evaluateMethodName = evaluateMethodNames[idx - 1];
                                // Each branch compares the step page's exact runtime class name
                                // and ends with " else ", so the final block below attaches as the
                                // last else. With classes A and B this gives "if (A) {...} else if
                                // (B) {...} else {...}".
                                aFUA.addCode("if ( myStepPage.getClassName().equals(\"" + resultsProperty.getStringValue(idx,"pyClassName") + "\") ) {");
                                aFUA.addCode(aEvalVarName).append(" = ").append(evaluateMethodName).append("();\n");
                                aFUA.addCode("}");
                                aFUA.addCode(" else ");

                            }

                            //otherwise fall back to an out of line when call
                            aFUA.addCode(" {\n");
                            // The fallback declares its own aEvalVarName + "_else" variable
                            // because generateOutOfLineWhenCall always emits a declaration and
                            // aEvalVarName is already declared. With no surviving classes the
                            // chain is empty and the block runs unconditionally.
                            generateOutOfLineWhenCall(aFUA, aPrimaryPageClass, assemblyTimeWhenClass, aParamVarName, aWhenName, aEvalVarName + "_else");

                            aFUA.addCode(aEvalVarName + " = " + aEvalVarName + "_else;\n");

                            aFUA.addCode("}\n");
                        }
                        else
                        {   // generate out of line call
                            // The class is unknown or not a class-group head, so no per-class
                            // dispatch is possible.
                            generateOutOfLineWhenCall(aFUA, aPrimaryPageClass, assemblyTimeWhenClass, aParamVarName, aWhenName, aEvalVarName);
                        }

                    }
                    else
                    {   // generate out of line call
                        // Neither single-class inlining nor multi-version inlining applies.
                        generateOutOfLineWhenCall(aFUA, aPrimaryPageClass, assemblyTimeWhenClass, aParamVarName, aWhenName, aEvalVarName);
                    }

                }
                else
                {   // generate out of line call
                    // No usable class could be determined, so rule resolution cannot be done at
                    // assembly time.
                    generateOutOfLineWhenCall(aFUA, aPrimaryPageClass, assemblyTimeWhenClass, aParamVarName, aWhenName, aEvalVarName);
                }
            }
            catch (FirstUseAssemblerException e)
            {
                // An assembly failure while inlining silently falls back to the runtime call; the
                // inline calls run before any code is emitted on those paths, so no partial
                // assignment precedes it.
                generateOutOfLineWhenCall(aFUA, aPrimaryPageClass, assemblyTimeWhenClass, aParamVarName, aWhenName, aEvalVarName);
            }
            catch(DatabaseException dbe)
            {
                // Database failures are logged with the when name and then handled the same way as
                // an assembly failure.
                oLog.error("Could not determine if when block " + aWhenName + " can be inlined.");
                generateOutOfLineWhenCall(aFUA, aPrimaryPageClass, assemblyTimeWhenClass, aParamVarName, aWhenName, aEvalVarName);
            }

        }
        else // Not in runtime or in a thunk
        {
            generateOutOfLineWhenCall(aFUA, aPrimaryPageClass, assemblyTimeWhenClass, aParamVarName, aWhenName, aEvalVarName);
        }

    }

    // Local data elements
    private final String     mPrimaryPageClass;
    /**
     * The step page class is passed, with the primary class, to checkWhenInstance and
     * generateWhenBlockCode.
     */
    private final String     mStepPageClass;
    /**
     * Name of the generated PRStackFrame variable, declared by beginGeneration and passed to the
     * finally-block check in endGeneration.
     */
    private final String     mStackVar;
    /**
     * Used as the stack frame name and the try-block comment; the value "Transitions" selects a
     * TRANSITIONS frame instead.
     */
    private final String     mNameCond;
    private final Assembler  mFUA;
    /**
     * Name of the generated boolean passed to activityPreTranIndeterminateConditionalCheck in the
     * finally block.
     */
    private final String     mCheckMessageVar;
    /**
     * True only when this generator created mCheckMessageVar and must therefore declare it in
     * beginGeneration.
     */
    private final boolean    mGenCheckMessage;

    // page descriptors (if available) . Can be null.
    private PageDescriptor  mStepPageDescriptor;
    /**
     * Descriptors are forwarded to generateWhenBlockCode, which picks the one matching the class
     * it checks.
     */
    private PageDescriptor  mPrimaryPageDescriptor;

    /**
     * Callback that emits the code branching on the boolean variable that holds the condition's
     * result.
     */
    public interface WhenBranchGenerator
    {
        void generateBranch( String resultCodeVar );
    }

    public WhenConditionalGenerator ( String           aPrimaryPageClass
                                    , PageDescriptor   aPrimaryPageDescriptor
                                    , String           aStepPageClass
                                    , PageDescriptor   aStepPageDescriptor
                                    , Assembler        aFUA
                                    , String           aStackVar
                                    , String           aNameCond
                                    , String           aCheckMessageVar        // generated if param is null
                                    )
    {

        // When no variable name is supplied, a unique one is created and its declaration is left
        // to beginGeneration; a supplied name must already be declared by the caller.
        if ( aCheckMessageVar == null )
        {
            mCheckMessageVar = aFUA.getUniqueID( "pz_CheckMessage");
            mGenCheckMessage = true;
        }
        else
        {
            mCheckMessageVar = aCheckMessageVar;
            mGenCheckMessage = false;
        }

        mPrimaryPageDescriptor = aPrimaryPageDescriptor;
        mStepPageDescriptor = aStepPageDescriptor;
        mPrimaryPageClass = aPrimaryPageClass;
        mStepPageClass    = aStepPageClass;
        mStackVar         = aStackVar;
        mNameCond         = aNameCond;

        mFUA = aFUA;
    }

    public WhenConditionalGenerator ( String           aPrimaryPageClass
                                    , String           aStepPageClass
                                    , Assembler        aFUA
                                    , String           aStackVar
                                    , String           aNameCond )
    {
        // Builds a generator without page descriptors and with its own check-message variable.
        this(aPrimaryPageClass, null, aStepPageClass, null, aFUA, aStackVar, aNameCond, null);
    }

    public void beginGeneration()
    {
        // Declares the check-message flag as true only if this generator owns it.
        if ( mGenCheckMessage )
        {
            mFUA.addCode("boolean ").append ( mCheckMessageVar ).append( " = true;\n" );
        }
        // A "Transitions" conditional pushes an unnamed frame typed TRANSITIONS; every other name
        // pushes a frame labelled with mNameCond.
        if (!"Transitions".equals(mNameCond)) {
          mFUA.addCode("PRStackFrame ").append ( mStackVar ).append(" = pega.pushStackFrame(\"").append(mNameCond).append("\", null, false, true);\n" ) ;
        }
        else {
          mFUA.addCode("PRStackFrame ").append ( mStackVar ).append(" = pega.pushStackFrame(null, false, true, PRStackFrame.Type.TRANSITIONS );\n" ) ;
        }
            // Opens the try that endGeneration closes; the trailing newline ends the generated
            // line comment.
            mFUA.addCode ( "try {\t// " ).append( mNameCond  ).append ("\n"  );
    }

    /**
     * Generate the endPoint of the generation
     */
    public void endGeneration()
    {
        // Closes the try from beginGeneration; the finally hands the check-message flag and the
        // stack frame to FUAUtil whether or not evaluation threw. It must be called exactly once
        // per beginGeneration.
        mFUA.addCode("} finally {\n")
            .append("FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, ").append(mCheckMessageVar).append(", ").append(mStackVar).append(");\n")
            .append("}\n");
    }

    /**
     * Get the checkmessages variable
     * @return the name of the check messages variable
     */
    public String getCheckMessagesVarName()
    {
        return mCheckMessageVar;
    }

    /**
     * Generate the evaluation of the 'when' and the branch on its result.
     * @return true if the condition references the step page
     */
    public boolean generateWhen ( String              aWhenName
                                , ClipboardProperty   aWhenCondRef     // for when condition externs
                                , WhenBranchGenerator aBranchGen
                                )
    {
        // presume the condition does not reference the step page
        boolean conditionReferencesStepPage = false;

        // a when name containing '=', '.' or '@' is a java expression
        boolean haveJavaExpr = (   (aWhenName.indexOf('=') >= 0)
                                || (aWhenName.indexOf(".") >= 0)
                                || (aWhenName.indexOf("@") >= 0)   );

        // need to gen code to initialize result variable
        String  varName      = null;

        // Literal "true" and "false", in any case, become constant variables with no rule lookup
        // or expression translation.
        if ( aWhenName.equalsIgnoreCase( "true" ) )
        {
            varName = mFUA.getUniqueID("pz_");

            mFUA.addCode ( "boolean " ).append ( varName ).append ( " = true;\n" );
        }
        else if ( aWhenName.equalsIgnoreCase( "false" ) )
        {
            varName = mFUA.getUniqueID("pz_");

            mFUA.addCode ( "boolean " ).append ( varName ).append ( " = false;\n" );
        }
        else if ( haveJavaExpr )
        {
            // While editing, the expression is re-parsed from aWhenCondRef and replaces aWhenName
            // before translation.
            if ( mFUA.isEditing() )
            {
                aWhenName = FUAWhenUtilImpl.parseWhenExpression(mFUA, aWhenCondRef, true);
            }

            // translate the expression into java code
            CodeGenerator stepPageCheck =
                    mFUA.translateExpression ( aWhenName
                                             , aWhenCondRef
                                             , mFUA.getBooleanTypeWithVariableInstance()
                                             , false
                                             , true
                                             );

            // The primary code computes the value, and the tertiary part names the variable
            // holding the boolean result.
            String primaryCode = stepPageCheck.getPrimary();

            varName = stepPageCheck.getTertiary();

            // The step-page flag rests only on a text search for "myStepPage." in the generated
            // primary code.
            if ( (primaryCode != null) && (primaryCode.indexOf("myStepPage.") != -1) )
            {
                conditionReferencesStepPage = true;
            }

            // Emits the trace prolog, opens a try, then the evaluation and trace epilog; this try
            // stays open through the branch code and is closed by the catch emitted after it.
            mFUA.addCode( "pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, \"")
                .append(mFUA.formatAsJavaAndHTMLString(aWhenName))
                .append("\");\n")
                .append("try {\n")
                .append(primaryCode)
                .append("pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, \"")
                .append(mFUA.formatAsJavaAndHTMLString(aWhenName))
                .append("\",")
                .append(varName)
                .append( ");\n" );
        }
        else // assume a when reference
        {
            // Two fresh ids: one for the result variable and one passed to generateWhenBlockCode
            // as the parameter variable.
            varName = mFUA.getUniqueID("pz_");
            String paramName = mFUA.getUniqueID("pz_");

            // A failed instance check only adds a comment to the generated code; the when block
            // code is still generated below.
            if (!mFUA.checkWhenInstance(mStepPageClass, mPrimaryPageClass, aWhenName, aWhenCondRef) )
            {
                mFUA.addCode("// Could not find valid Rule-Obj-When instance: ").append(aWhenName).append("; deferring to runtime\n");
            }
            // Create code for the when block
            generateWhenBlockCode(mFUA, mStepPageClass, mStepPageDescriptor, mPrimaryPageClass, mPrimaryPageDescriptor, aWhenName, paramName, varName, null, false, false);
        }

        // generate branch which operates on gened variable result
        aBranchGen.generateBranch( varName );

        // Only expression conditions opened a try, so only they get the catch that logs a
        // RuntimeException and rethrows it as IndeterminateConditionalException carrying the when
        // text and the original message.
        if (haveJavaExpr)
        {
            // report any java error
            mFUA.addCode("} catch (RuntimeException anyException) {\n")
                .append("oLog.error(\"Exception caught while evaluating when\", anyException);\n")
                .append("throw new IndeterminateConditionalException(\"")
                .append(mFUA.formatAsJavaAndHTMLString(aWhenName))
                .append(" \" + anyException.getMessage(), anyException);\n")
                .append("}\n");
        }

        // True only for Java expressions whose generated code references myStepPage.
        return conditionReferencesStepPage;
    }
}
