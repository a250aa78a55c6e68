/*
 * Emits Java source text into an assembler for the when conditions of activity steps. An instance
 * wraps a group of conditions: beginGeneration pushes a stack frame and opens a try block,
 * generateWhen is then called for each condition and hands the resulting boolean variable to a
 * WhenBranchGenerator, and endGeneration closes the try with a finally that runs the
 * indeterminate-conditional check. The static generateWhenBlockCode handles a named when rule in
 * one of three ways: it inlines the rule as a generated method, builds a chain of inlined versions
 * chosen by page class, or emits a runtime invokeWhen call.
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

public class WhenConditionalGenerator {

    public static final String VERSION = ModuleVersion.register( "$Id: WhenConditionalGenerator.java 0 2019-10-10 14:59:01Z - $" );
    private final static LogHelper oLog = new LogHelper(WhenConditionalGenerator.class);

    private final String     mPrimaryPageClass;
    private final String     mStepPageClass;
    /**
     * Name of the generated PRStackFrame variable. beginGeneration declares it and endGeneration
     * passes it to the finally check, so both calls must come from the same instance.
     */
    private final String     mStackVar;
    /**
     * Condition label. The value "Transitions" selects a typed transitions frame instead of a
     * named one, and the label is echoed as a comment after the opening try.
     */
    private final String     mNameCond;
    private final Assembler  mFUA;
    private final String     mCheckMessageVar;
    /**
     * True when the constructor made up the check message variable, in which case beginGeneration
     * emits its declaration; otherwise no declaration is emitted here.
     */
    private final boolean    mGenCheckMessage;
    private PageDescriptor   mStepPageDescriptor;
    private PageDescriptor   mPrimaryPageDescriptor;

    /**
     * Fallback for each path that does not inline. It emits one boolean declaration whose value
     * comes from invokeWhen at run time, passing the when name, the primary class and the
     * assembly-time class as literals produced by quoteNullIsEmptyString.
     */
    private static void generateOutOfLineWhenCall(FirstUseAssembler aFUA, String aPrimaryPageClass, String aAssemblyTimeWhenClass, String aParamVarName, String aWhenBlockName, String aEvalVarName) {
        aFUA.addCode("boolean ").append(aEvalVarName).append(" = pega.invokeWhen(").append(StringUtils.quoteNullIsEmptyString(aWhenBlockName)).append(", ").append(StringUtils.quoteNullIsEmptyString(aPrimaryPageClass)).append(", ").append(StringUtils.quoteNullIsEmptyString(aAssemblyTimeWhenClass)).append(");\n");
    }

    public static void generateWhenBlockCode(FirstUseAssembler aFUA, String aStepPageClass, PageDescriptor aStepPageDescriptor, String aPrimaryPageClass, PageDescriptor aPrimaryPageDescriptor, String aWhenName, String aParamVarName, String aEvalVarName, String aClassToCheck, boolean aInlineMultipleVersions, boolean aClassToCheckIsAnExpression) {
        // Picks the class against which the when rule is resolved, and a non-empty step page class
        // wins over the primary page class. A class starting with '$' is not used. For example,
        // step class "$X" leaves classToCheck null, and the primary class is not tried, because it
        // is only consulted when the step class is null or empty.
        String classToCheck = aClassToCheck;
        PageDescriptor pageDescriptorToCheck = null;
        if (classToCheck == null) {
            if (aStepPageClass != null  &&  aStepPageClass.length() > 0) {
                if (aStepPageClass.charAt(0) != '$') {
                    classToCheck = aStepPageClass;
                    pageDescriptorToCheck = aStepPageDescriptor;
                }
            }
            else if (aPrimaryPageClass != null  &&  aPrimaryPageClass.length() > 0) {
                if (aPrimaryPageClass.charAt(0) != '$') {
                    classToCheck = aPrimaryPageClass;
                    pageDescriptorToCheck = aPrimaryPageDescriptor;
                }
            }
        }

        // When the class is an expression it is not passed as a literal, so the out-of-line call
        // receives null for the assembly-time class.
        String asmTimeWhenClass = aClassToCheckIsAnExpression ? null : classToCheck;

        // When rules are not inlined while generating a thunk for the activity
        if (aFUA.isRuntime() && !aFUA.getInThunkGeneration()) {
            try {
                if ( classToCheck != null ) {
                    StringMap keys = new HashStringMap();
                    keys.putString("pxObjClass", "Rule-Obj-When" );
                    keys.putString("pyClassName", classToCheck);
                    keys.putString( "pyBlockName", aWhenName );
                    // Looks up every version of the when rule for the chosen class. The statistics
                    // report whether all candidates were defined on one class.
                    RuleResolutionCandidates  results = ((PegaDatabase) aFUA.getDatabase()).openAllVersionsWithStats( keys );
                    RuleResolutionStatistics  stats   = results.getStats();
                    // Inlining requires that the assembler allows it, that at least one candidate
                    // exists, and that all candidates sit on a single class.
                    boolean isInliningSafe = !aFUA.noInlining() && (results.getCandidates().size() > 0) && stats.wereCandidatesDefinedOnSingleClass();

                    // Extension rules are not inlined when that is disabled in the assembly cache
                    if (PREngineProvider.getGen().getAssemblyCache().isInlineExtensionRulesDisabled()) {
                        ClipboardPage whenRule = aFUA.getDatabase().open( keys, false );
                        // A rule whose pyMethodStatus is Extension, compared ignoring case, stays
                        // out of line whenever the assembly cache disables inlining of extension
                        // rules.
                        if ( whenRule != null && "Extension".equalsIgnoreCase( whenRule.getStringIfPresent( "pyMethodStatus")) ) {
                            isInliningSafe = false;
                        }
                    }

                    if ( isInliningSafe ) {
                        // inlineWhenBlock returns the name of a generated method that evaluates
                        // the rule, and the emitted code only calls that method.
                        String evaluateMethodName = FUAWhenUtilImpl.getInstance().inlineWhenBlock(aFUA, classToCheck, pageDescriptorToCheck, aWhenName);
                        aFUA.addCode("boolean ").append(aEvalVarName).append(" = ").append(evaluateMethodName).append("();\n");
                    } else if ( aInlineMultipleVersions ) {
                        Database db = aFUA.getDatabase();
                        ClassDefinition classDefToCheck = db.getClassDef(classToCheck);
                        // Per-class dispatch is built only when the class heads a class group;
                        // otherwise the runtime call is emitted.
                        if(classDefToCheck != null && ((EngineClassDefinition.I)classDefToCheck).isHeadOfClassGroup())
                        {
                            ClipboardPage resultsPage = aFUA.getThread().createPage("Code-Pega-List", "resultsPage");
                            //get all the classes that define a when rule of this name
                            String aSQL = "SELECT pyClassName as \"pyClassName\" FROM {CLASS:Data-Rule-Summary} WHERE pxObjClass = 'Data-Rule-Summary' AND pyRuleName = '"+
                                                      String.valueOf(aWhenName).replace("'", "''") + "' and pyClass = 'Rule-Obj-When'";
                            try {
                                db.executeRDB(aSQL,resultsPage);
                            } catch (Exception ignore){}

                            ClipboardProperty cp_Results = resultsPage.getProperty("pxResults");
                            ArrayList al_ClassNames = new ArrayList();
                            String strClassName = null;
                            //Removing classnames that are not part of the class group or are duplicated in the list.
                            for ( int i = cp_Results.size(); i >= 1; i-- ) {
                                strClassName = cp_Results.getStringValue(i, "pyClassName");
                                if (al_ClassNames.contains(strClassName) || (!classDefToCheck.isAncestorOf(strClassName))) {
                                     cp_Results.remove(i);
                                }
                                al_ClassNames.add(strClassName);
                            }

                            //generate if-else blocks for the remaining classes & create method for the when pre-condition and call it
                            String evaluateMethodName;
                            int size = cp_Results.size();
                            String[] evaluateMethodNames = new String[size];
                            // Generates all evaluation methods first and stores their names by
                            // position, so the dispatch chain below uses finished names.
                            for (int idx = 1; idx <= size; idx++) {
                                evaluateMethodNames[idx - 1] = FUAWhenUtilImpl.getInstance().inlineWhenBlock(aFUA, cp_Results.getStringValue(idx, "pyClassName"), null, aWhenName);
                            }
                            // Emits a chain such as if (class equals X) {v = m1();} else if (class
                            // equals Y) {...} else {fallback}. When no rows remain, this reduces
                            // to the declaration followed by a plain block that holds the
                            // fallback.
                            aFUA.addCode("boolean ").append(aEvalVarName).append(" = false;\n");
                            for (int idx = 1; idx <= size; idx++) {
                                evaluateMethodName = evaluateMethodNames[idx - 1];
                                aFUA.addCode("if ( myStepPage.getClassName().equals(\"" +
                                             cp_Results.getStringValue(idx, "pyClassName") +
                                             "\") ) {"
                                            );
                                aFUA.addCode(aEvalVarName).append(" = ").append(evaluateMethodName).append("();\n");
                                aFUA.addCode("}");
                                aFUA.addCode(" else ");
                            }
                            aFUA.addCode(" {\n");
                            // The fallback is declared under a suffixed name inside the block and
                            // then copied out, because the outer variable is already declared
                            // above.
                            generateOutOfLineWhenCall(aFUA, aPrimaryPageClass, asmTimeWhenClass, aParamVarName, aWhenName, aEvalVarName + "_else");
                            aFUA.addCode(aEvalVarName + " = " + aEvalVarName + "_else;\n" );
                            aFUA.addCode("}\n");
                        } else {
                            generateOutOfLineWhenCall(aFUA, aPrimaryPageClass, asmTimeWhenClass, aParamVarName, aWhenName, aEvalVarName);
                        }
                    } else {
                        generateOutOfLineWhenCall(aFUA, aPrimaryPageClass, asmTimeWhenClass, aParamVarName, aWhenName, aEvalVarName);
                    }
                } else {
                    generateOutOfLineWhenCall(aFUA, aPrimaryPageClass, asmTimeWhenClass, aParamVarName, aWhenName, aEvalVarName);
                }
            } catch ( FirstUseAssemblerException e ) {
                // A failure in the first-use assembler falls back to the runtime call without
                // logging, while a database failure is logged first.
                generateOutOfLineWhenCall(aFUA, aPrimaryPageClass, asmTimeWhenClass, aParamVarName, aWhenName, aEvalVarName);
            } catch ( DatabaseException dbe ) {
                oLog.error( "Could not determine if when block " + aWhenName + " can be inlined." );
                generateOutOfLineWhenCall(aFUA, aPrimaryPageClass, asmTimeWhenClass, aParamVarName, aWhenName, aEvalVarName);
            }
        } else {
            // At design time, or while generating a thunk, the runtime call is always emitted.
            generateOutOfLineWhenCall(aFUA, aPrimaryPageClass, asmTimeWhenClass, aParamVarName, aWhenName, aEvalVarName);
        }
    }

    /**
     * Uses the caller's check message variable, or asks the assembler for a unique name built from
     * pz_CheckMessage. The descriptors may be null, as the short constructor passes.
     */
    public WhenConditionalGenerator(String aPrimaryPageClass, PageDescriptor aPrimaryPageDescriptor, String aStepPageClass, PageDescriptor aStepPageDescriptor, Assembler aFUA, String aStackVar, String aNameCond, String aCheckMessageVar) {

        // Without a caller-supplied check message variable, a new one is generated
        if ( aCheckMessageVar == null){
            mCheckMessageVar = aFUA.getUniqueID("pz_CheckMessage");
            mGenCheckMessage = true;
        } else {
            mCheckMessageVar = aCheckMessageVar;
            mGenCheckMessage = false;
        }

        mPrimaryPageDescriptor = aPrimaryPageDescriptor;
        mStepPageDescriptor = aStepPageDescriptor;
        mPrimaryPageClass = aPrimaryPageClass;
        mStepPageClass = aStepPageClass;
        mStackVar = aStackVar;
        mNameCond = aNameCond;
        mFUA = aFUA;
    }

    /**
     * Passes null descriptors and a null check message variable, so beginGeneration declares a new
     * flag initialised to true.
     */
    public WhenConditionalGenerator(String aPrimaryPageClass, String aStepPageClass, Assembler aFUA, String aStackVar, String aNameCond) {
        this(aPrimaryPageClass, null, aStepPageClass, null, aFUA, aStackVar, aNameCond, null);
    }

    /**
     * Must precede generateWhen, because it opens the try block that endGeneration closes and
     * pushes the stack frame whose variable endGeneration reads.
     */
    public void beginGeneration() {
        if(mGenCheckMessage){
            mFUA.addCode("boolean ").append(mCheckMessageVar).append(" = true;\n");
        }
        
        if (!"Transitions".equals(mNameCond)) {
            mFUA
                .addCode("PRStackFrame ").append(mStackVar)
                .append(" = pega.pushStackFrame(\"").append(mNameCond)
                .append("\", null, false, true);\n");
        } else {
            mFUA
            .addCode("PRStackFrame ").append(mStackVar)
            .append(" = pega.pushStackFrame(null, false, true, PRStackFrame.Type.TRANSITIONS );\n");
        }
        mFUA.addCode("try {\t// ").append(mNameCond).append("\n");
    }

    public void endGeneration() {
        // The finally block runs the check with the message flag and the stack frame even when the
        // condition or branch code throws.
        mFUA.addCode("} finally {\n")
        .append( "FUAUtil.activityPreTranIndeterminateConditionalCheck(pega, ").append(mCheckMessageVar).append(", ").append(mStackVar).append(");\n")
        .append("}\n");
    }

    public String getCheckMessagesVarName() {
        return mCheckMessageVar;
    }

    /**
     * Returns true only when the translated expression code mentions "myStepPage."; the constant
     * and rule-name cases always return false.
     */
    public boolean generateWhen(String aWhenName, ClipboardProperty aWhenCondRef, WhenBranchGenerator aBranchGen)
    {
        boolean conditionReferencesStepPage = false;
        // Any '=', '.' or '@' marks the text as a Java expression. For example, "Total > 5" is
        // treated as a rule name, while ".Total > 5" is treated as an expression.
        boolean haveJavaExpr = (aWhenName.indexOf('=') >= 0)  ||  (aWhenName.indexOf(".") >= 0)  ||  (aWhenName.indexOf("@") >= 0);
        String varName = null;

        // The literals true and false, in any letter case, need no lookup and become constant
        // variables.
        if (aWhenName.equalsIgnoreCase("true"))
        {
          varName = mFUA.getUniqueID("pz_");
          mFUA.addCode("boolean ").append(varName).append(" = true;\n");
        }
        else if (aWhenName.equalsIgnoreCase("false"))
        {
          varName = mFUA.getUniqueID("pz_");
          mFUA.addCode("boolean ").append(varName).append(" = false;\n");
        }
        else if (haveJavaExpr)
        {
          // While editing, the expression is re-parsed from the condition reference
          if (mFUA.isEditing()) {
              aWhenName = FUAWhenUtilImpl.parseWhenExpression(mFUA, aWhenCondRef, true);
          }

          // The translator's primary part is the statement code, and its tertiary part names the
          // boolean that holds the result.
          CodeGenerator stepPageCheck = mFUA.translateExpression(aWhenName, aWhenCondRef, mFUA.getBooleanTypeWithVariableInstance(), false, true);
          String primaryCode = stepPageCheck.getPrimary();
          varName = stepPageCheck.getTertiary();

          if (primaryCode != null  &&  primaryCode.indexOf("myStepPage.") != -1)
            conditionReferencesStepPage = true;

          // Opens a try around the expression and the branch code. It is closed by the catch
          // emitted after generateBranch.
          mFUA.addCode("pega.activityStepWhenExpressionProlog(pz_CurrentTraceInfo, \"").append(mFUA.formatAsJavaAndHTMLString(aWhenName)).append("\");\n")
              .append("try {\n")
              .append(primaryCode)
              .append("pega.activityStepWhenExpressionEpilog(pz_CurrentTraceInfo, \"").append(mFUA.formatAsJavaAndHTMLString(aWhenName)).append("\",").append(varName).append(");\n")
              ;
        }
        else
        {
          varName         = mFUA.getUniqueID("pz_");
          String paramName = mFUA.getUniqueID("pz_");
          // A rule not found at assembly time is noted in the generated source, but it still goes
          // through generateWhenBlockCode, which may defer to the runtime call.
          if (!mFUA.checkWhenInstance(mStepPageClass, mPrimaryPageClass, aWhenName, aWhenCondRef))
            mFUA.addCode("// Could not find valid Rule-Obj-When instance: ").append(aWhenName).append("; deferring to runtime\n");
          // Passes no explicit class and disables multi-version inlining, so the class comes from
          // the step or primary page.
          generateWhenBlockCode(mFUA, mStepPageClass, mStepPageDescriptor, mPrimaryPageClass, mPrimaryPageDescriptor, aWhenName, paramName, varName, null, false, false);
        }

        // The branch generator receives the variable name and emits the code that tests it; for
        // expressions that code lands inside the open try.
        aBranchGen.generateBranch(varName);

        // Any RuntimeException from the expression or the branch is logged and rethrown as
        // IndeterminateConditionalException carrying the expression text.
        if (haveJavaExpr)
          mFUA
              .addCode("} catch (RuntimeException anyException) {\n")
              .append( "oLog.error(\"Exception caught while evaluating when\", anyException);\n")
              .append("throw new IndeterminateConditionalException(\"").append(mFUA.formatAsJavaAndHTMLString(aWhenName)).append(" \" + anyException.getMessage(), anyException);\n")
              .append("}\n");
        return conditionReferencesStepPage;
    }

    /**
     * Callback through which the caller emits the code that acts on a condition's boolean
     * variable.
     */
    public static interface WhenBranchGenerator
    {
        public void generateBranch(String aVarName);
    }
}
