/*
 * Turns an expression or code block held by a RuleAssemblyContext into generated Java source, or
 * into an IL tree, on behalf of an Assembler. Each translate entry point builds or receives a
 * context and calls parseExpression, which yields an EL tree and an IL tree or IL exception
 * together. For Java output, generateElAndIL picks EL or IL code according to the
 * ExpressionParserConfig, and translateExpressionInner then lays that code out into the primary,
 * secondary and tertiary parts of a GeneratedCodeImpl. One of the two handleErrorsAndWarnings
 * overloads then drains the context's warning and error lists into rule warnings, the result, a
 * property or action pages. State shared across calls includes the static override generator class
 * and parser family, and the message IDs kept on the assembler's manager to suppress repeated
 * warnings.
 */
package com.lanritec.belvarex.generation.internal.assembly.antlr3;

import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.generation.external.assembly.FUAManager;
import com.lanritec.belvarex.generation.external.assembly.MultiStepContextAssembler;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.codegen.CodeBufferManager;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.codegen.CodeGenStrategy;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.codegen.CodeGenSupport;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.codegen.ICodeGenStrategy;
import com.lanritec.belvarex.generation.internal.assembly.antlr4.ParsedExpressionResult;
import com.lanritec.belvarex.generation.internal.assembly.il.nodes.ILTypeConvertFactory;
import com.lanritec.belvarex.generation.internal.assembly.parser.antlr4.Antlr4Interface;
import com.lanritec.belvarex.generation.internal.assembly.translator.GeneratedCodeImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.PegaRequestor;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.generator.ConfigurationParserException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.generator.PageDescriptor;
import com.lanritec.belvarex.session.external.mgmt.IMessageEvaluator;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.codegeneration.generator.Generator;
import com.lanritec.platform.codegeneration.generator.GeneratorFactory;
import com.lanritec.platform.codegeneration.il.GeneratedCodeMismatchException;
import com.lanritec.platform.codegeneration.il.ILConstantFactory;
import com.lanritec.platform.codegeneration.il.ILGenerationException;
import com.lanritec.platform.codegeneration.il.SemanticAnalysisException;
import com.lanritec.platform.codegeneration.il.nodes.ILNode;
import com.lanritec.platform.modules.PRModulesProvider;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * Translates PegaEL expressions and code blocks into Java code, using either the EL code
 * generator or the IL code generator depending on the expression parser configuration.
 */
public class Antlr3TranslateExpression {
  /**
   * Registers this file's revision identifier with ModuleVersion when the class is initialized;
   * the returned value is only kept as a constant.
   */
  private static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion
      .register("$Id: Antlr3TranslateExpression.java 161957 2015-11-05 19:02:10Z SampleUser $");

  private static final LogHelper oLog = new LogHelper(Antlr3TranslateExpression.class);
  private static final ILTypeConvertFactory oTypeConvertFactory = new ILTypeConvertFactory();
  private static final ILConstantFactory oConstFactory = new ILConstantFactory();

  /**
   * Separate named loggers let IL reports, mismatches, unsupported operations and expected errors
   * be switched on at debug level independently of the general logger.
   */
  private static final LogHelper oILReport = new LogHelper("ILReport");
  private static final LogHelper oMismatch = new LogHelper("ILMismatch");
  private static final LogHelper oILUnsupported = new LogHelper("ILUnsupported");
  private static final LogHelper oILExpectedError = new LogHelper("ILExpectedError");

  static {
    // Writes a tab-separated header row once at class initialization when the ILReport category is
    // at debug level; later report lines start with a tag such as MATCH, MISMATCH or UNSUPPORTED.
    if (oILReport.isDebugEnabled()) {
      oILReport.debug("tag\ttype\tsource");
    }
  }

  /** Overriding code generator class, or null for the default. */
  private static String gCurrentGeneratorClass = null;

  /** Overriding parser family, or null for the default. */
  private static String gCurrentParserFamilyName = null;

  private static Method gV4NewTranslateMethod = null;

  /**
   * Returns the default name while no override is set; parseExpression applies the same default,
   * so the reported family and the one used always agree.
   */
  public static String getParserFamilyUsed() {
    if (gCurrentParserFamilyName == null) {
      return "Prpc71Expr";
    }
    return gCurrentParserFamilyName;
  }

  /**
   * @return the code generator class in use
   */
  public static String getCodeGeneratorUsed() {
    // A null field means no override, and the default name returned here is the same one that
    // generateELCode falls back on.
    if (gCurrentGeneratorClass == null) {
      return "CodeGenStrategy7xA4";
    }
    return gCurrentGeneratorClass;
  }

  /**
   * Used to set the class name for the engine that will generate the Java code for PegaEL
   * expressions. Only the default generator is supported.
   *
   * @param aClass The code generation strategy class name, or null.
   */
  public static void setOverrideGeneratorClass(String aClass) {
    // Only null, which resets to the default, or the default name itself is accepted; any other
    // name is logged and rejected before the static field changes, so a failed call leaves the
    // current setting intact. The field is static, so the setting applies to every translation
    // done through this class.
    if (aClass != null && !"CodeGenStrategy7xA4".equals(aClass)) {
      oLog.error("Parser family '" + aClass + "' not supported");
      throw new IllegalArgumentException("Unrecognized parser family: " + aClass);
    }
    gCurrentGeneratorClass = aClass;
  }

  /**
   * Used to set the class name for the parser. Only the default parser family is supported.
   *
   * @param aClass The parser family class name, or null.
   */
  public static void setOverrideParserFamily(String aClass) {
    // Same rule as the generator override: null or the default family only, and the static field
    // is left untouched when the name is rejected.
    if (aClass != null && !"Prpc71Expr".equals(aClass)) {
      oLog.error("Parser family '" + aClass + "' not supported");
      throw new IllegalArgumentException("Unrecognized parser family: " + aClass);
    }
    gCurrentParserFamilyName = aClass;
  }

  /**
   * Main entry for one expression. It builds a fresh context bound to the assembler's manager,
   * definition and expected type, translates it, then reports problems. Messages are attached to
   * aPropertyForErrorMessages when one is given; otherwise, outside edit-only mode and with warn
   * logging on, they are logged together with the assembler's Java name. aEditOnly skips both code
   * generation and the hand-off of context output to the assembler.
   */
  public static GeneratedCodeImpl translateExpression(String aExpression,
      ClipboardProperty aPropertyForErrorMessages, CodeGenerator aExpectedTypeInfo, Assembler aFUA,
      boolean aProcessBlank, ClipboardProperty aAnalysisTarget, boolean aSupportLinkedReference,
      boolean aEditOnly) {

    RuleAssemblyContext theContext = new RuleAssemblyContext(aFUA.getManager(), aFUA.getDefinition(),
        aExpectedTypeInfo, aExpression, aFUA);
    // Set before translateExpressionInner runs so the whole parse and generation pass sees it.
    theContext.setIsSupportingLinkedReference(aSupportLinkedReference);

    GeneratedCodeImpl theGeneratedCodeImpl = translateExpressionInner(theContext, aProcessBlank,
        aAnalysisTarget, aFUA, aEditOnly,
        ExpressionParserConfigReader.getInstance());

    // Record output in Assembler
    if (!aEditOnly) {
      // Copies what the context gathered during generation into the assembler. This happens after
      // translation so all of it is present, and it is skipped in edit-only mode, where no code is
      // produced.
      theContext.propagateOutputToFirstUseAssembler(aFUA);
    }

    // handleErrorsAndWarnings has already moved the context's messages into the result inside
    // translateExpressionInner, so they are read back from theGeneratedCodeImpl here.
    List theErrorList = theGeneratedCodeImpl.getErrorMessages();
    boolean hasUnresolvedError = theGeneratedCodeImpl.getHasUnresolvedAssemblyError();
    if (hasUnresolvedError || (theErrorList != null && !theErrorList.isEmpty())) {
      // Stays true only when no property was supplied; in that case the messages are logged
      // instead of attached.
      boolean showAllMessages = true;
      if (aPropertyForErrorMessages != null) {
        showAllMessages = false;
        aFUA.addErrorMessages(aPropertyForErrorMessages, theGeneratedCodeImpl);
      }
      if (!aEditOnly && oLog.isWarnEnabled()) {
        String javaName = aFUA.getJavaName();
        if (hasUnresolvedError) {
          oLog.warn("Parser - UnresolvedAssemblyError in class " + javaName);
        }
        if (showAllMessages) {
          oLog.warn("Parser - Errors (not tied to a ClipboardProperty) in class " + javaName);
          Iterator iterator = theErrorList.iterator();
          while (iterator.hasNext()) {
            oLog.warn(iterator.next());
          }
        }
      }
    }

    return theGeneratedCodeImpl;
  }

  /**
   * Chooses the target compiled form: reference name only when the node's value form is
   * VFORM_REFERENCE_NAME_ONLY, otherwise Java.
   *
   * @param el the EL node
   * @return Target
   */
  private static GeneratorFactory.Target calculateTargetCompiledFormFromEL(PRNodeInfo el) {
    TypeCodesValueForm valueForm = el.getValueForm();
    return (valueForm == TypeCodesValueForm.VFORM_REFERENCE_NAME_ONLY)
        ? GeneratorFactory.Target.REF_NAME_ONLY
        : GeneratorFactory.Target.JAVA;
  }

  /**
   * Returns generated Java for the parsed tree, choosing between the EL generator and the IL
   * generator. Decisions run in this order. Forced EL always wins. Forced IL returns IL code, or
   * null on any failure. Errors already on the context fall back to EL. Otherwise IL is tried and
   * optionally compared with EL, and any failure other than a mismatch falls back to EL.
   * isStatement is used only by the comparison.
   */
  static String generateElAndIL(RuleAssemblyContext ctxt,
      ParsedExpressionResult parsedExpressionResult, ExpressionParserConfig exprConfig,
      boolean isStatement) {

    if (exprConfig.isForceToUseELCodeGen()) {
      return generateELCode(ctxt, (PRNodeInfo) parsedExpressionResult.getELTree());
    }

    // The IL generator is created with a target derived from the EL tree's value form, so a
    // reference-name-only node yields reference-name output rather than Java.
    GeneratorFactory.Target target = calculateTargetCompiledFormFromEL(
        (PRNodeInfo) parsedExpressionResult.getELTree());
    Generator ilCG = PRModulesProvider.get().getCodeGeneration().getGeneratorFactory()
        .create(ctxt.getILELBridge(), target);

    // In forced-IL mode a stored IL build failure is rethrown so that it reaches the catch, which
    // logs it and returns null. translateExpressionInner turns that null into an empty string and
    // then into an unresolved assembly error.
    if (exprConfig.isForceToUseILCodeGen()) {
      try {
        if (oLog.isDebugEnabled()) {
          oLog.debug(" Translating using IL, expression = " + ctxt.getExpression());
        }

        if (parsedExpressionResult.getILException() != null) {
          throw parsedExpressionResult.getILException();
        }

        return ilCG.generateCode(parsedExpressionResult.getILTree());
      } catch (Exception e) {
        oLog.error("Error occurred in generating code for expression with IL", e);
        return null;
      }
    }

    // Before processing the expression through IL, we check to see if there are any EL parser
    // errors.
    // If there are parser errors, then we simply generate code using EL.
    boolean hasError = false;
    // Example: when the EL parse of an expression added a message to the context's error list, the
    // IL generator is never run, and the EL generator's output is returned instead.
    if (ctxt.getErrorList() != null && !ctxt.getErrorList().isEmpty()) {
      hasError = true;
      if (oILExpectedError.isDebugEnabled()) {
        oILExpectedError.debug(
            String.format("SKIP '%s' due to EL errors: '%s'", ctxt.getExpression(), ctxt.getErrorList()),
            new Exception());
      }
    }

    if (hasError) {
      return generateELCode(ctxt, (PRNodeInfo) parsedExpressionResult.getELTree());
    }

    // pegaJavaCode stays null until EL code is actually generated; the catch blocks test it so EL
    // generation never runs twice for one call.
    String pegaJavaCode = null;
    String ilCode = null;
    try {
      if (oLog.isDebugEnabled()) {
        oLog.debug(" Translating using IL, expression = " + ctxt.getExpression());
      }

      // An IL build failure recorded during parsing is thrown here so it takes the generic catch
      // below and falls back to EL code.
      if (parsedExpressionResult.getILException() != null) {
        throw parsedExpressionResult.getILException();
      }

      ilCode = ilCG.generateCode(parsedExpressionResult.getILTree());
      // Do comparison if comparison mode is enabled
      if (exprConfig.isCompareModeEnabled()) {
        pegaJavaCode = generateELCode(ctxt, (PRNodeInfo) parsedExpressionResult.getELTree());
        ilCG.compareElAndIlCode(ilCode, pegaJavaCode, isStatement);
        oILReport.debug("MATCH");
      }

      // For an optimized IL tree there are two outcomes. If the assembler asks for EL optimized
      // code, the EL code replaces the IL code. Otherwise the IL code plus a semicolon is saved as
      // the LHS optimized code, which translateExpressionInner later places in the secondary part.
      if (parsedExpressionResult.isOptimizedIL()) {
        if (ctxt.getFUAInstance().useElOptimizedCode()) {
          // EL code may already exist from compare mode; it is generated here only when it does
          // not.
          if (pegaJavaCode == null)
          {
            pegaJavaCode = generateELCode(ctxt, (PRNodeInfo) parsedExpressionResult.getELTree());
          }
          ilCode = pegaJavaCode;
        } else {
          ctxt.setLHS71OptimizedCode(ilCode + ";");
        }
      }
    } catch (GeneratedCodeMismatchException e) {

      // When the mismatch comes from the comparison above, pegaJavaCode holds the EL code and
      // ilCode holds the IL code at this point.
      if (oMismatch.isDebugEnabled()) {
        oMismatch.debug(String.format(
            "EL generation does not match IL generation for \t%s, \t%s",
            ctxt.getExpression(), parsedExpressionResult.getILTree().toString()), e);
      }

      if (oILReport.isDebugEnabled()) {
        oILReport.debug("MISMATCH");
      }

      // Unless the config prefers IL on mismatch, the EL code is returned. With IL preferred, the
      // optimized-IL handling repeats the logic of the try block, because the exception skipped it
      // there.
      if (!exprConfig.useILCodeOnMismatch()) {
        ilCode = pegaJavaCode;
      } else if (parsedExpressionResult.isOptimizedIL()) {
        if (ctxt.getFUAInstance().useElOptimizedCode()) {
          ilCode = pegaJavaCode;
        }
        else {
          ctxt.setLHS71OptimizedCode(ilCode + ";");
        }
      }
    } catch (Exception e) {
      // Any other failure, including a rethrown IL build exception, falls back to EL code, reusing
      // that code if compare mode already produced it.
      if (pegaJavaCode == null) {

        pegaJavaCode = generateELCode(ctxt, (PRNodeInfo) parsedExpressionResult.getELTree());
      }

      ilCode = pegaJavaCode;

      // Semantic errors are logged as warnings and on the expected-error category. Every other
      // exception is treated as an operation the IL path does not handle and is reported only on
      // the debug categories.
      if (e instanceof SemanticAnalysisException) {
        oLog.warn(String.format(
            "Semantic error while processing tree for '%s'; falling back to legacy code generation.",
            ctxt.getExpression()), e);
        if (oILExpectedError.isDebugEnabled()) {
          oILExpectedError.debug(
              String.format("Semantic error for expression '%s'", ctxt.getExpression()), e);
        }
      }
      else {
        // If unsupported warning message is enabled, capture exception with stack trace.
        if (oILUnsupported.isDebugEnabled()) {
          oILUnsupported.debug(String.format(
              "UNSUPPORTED OPERATION, %nExpression=%s, \nEL Code=%s, \nIL=%s",
              ctxt.getExpression(), pegaJavaCode, parsedExpressionResult.getILTree()), e);
        }

        // Example report line: the UNSUPPORTED tag, the exception class, then the class name and
        // line number of the top stack frame joined by a colon. When there are no frames,
        // Unknown:0 is used instead.
        if (oILReport.isDebugEnabled()) {
          // Only include the beginning of the stack trace.
          StackTraceElement[] stackTrace = e.getStackTrace();
          if ((stackTrace != null) && (stackTrace.length > 0)) {
            oILReport.debug(String.format("UNSUPPORTED\t%s\t%s:%d",
                e.getClass().getName(), stackTrace[0].getClassName(), stackTrace[0].getLineNumber()), e);
          }
          else {
            oILReport.debug(String.format("UNSUPPORTED\t%s\tUnknown:0", e.getClass().getName()));
          }
        }
      }
    } // end catch
    // ilCode ends up holding whichever code was chosen above, the IL output or the EL fallback.
    return ilCode;
  }

  /**
   * Parses the context's expression and optionally writes an analysis page. Unless aEditOnly is
   * set, it generates code and splits it into the GeneratedCodeImpl parts. Type, property and mode
   * information is filled in even in edit-only mode. At the end, warnings and errors are always
   * moved from the context into the result, and the context's lists are cleared.
   */
  static GeneratedCodeImpl translateExpressionInner(RuleAssemblyContext aContext,
      boolean aProcessBlankExpression, ClipboardProperty aAnalysisTarget, Assembler aFUA,
      boolean aEditOnly, ExpressionParserConfig exprConfig) {
    // Do a bunch of set up
    FUAManager aFUAManager = aFUA.getManager();
    PageDescriptor theStepPage = aFUA.getStepPage();
    PRNodeInfo nodeInfo = null;
    ParsedExpressionResult parsedExpressionResult = null;
    try {
      parsedExpressionResult = parseExpression(aContext, aProcessBlankExpression,
          exprConfig.shouldPreProcessExpr());
      // In forced-IL mode an IL build failure aborts the translation with a RuntimeException
      // instead of falling back to EL.
      if (exprConfig.isForceToUseILCodeGen() && parsedExpressionResult.getILException() != null) {
        throw new RuntimeException(parsedExpressionResult.getILException());
      }
      nodeInfo = (PRNodeInfo) parsedExpressionResult.getELTree();
    } finally {
      // Guarantees that nodeInfo and the result's EL tree are non-null for all the code below.
      if (nodeInfo == null) {
        String defaultMessage = "No code generated for expression (1) - parseExpression returned null";
        nodeInfo = PRErrorNodeInfo.getInstance(aContext, defaultMessage);
        parsedExpressionResult.setELTree(nodeInfo);
      }
    }

    if (aAnalysisTarget != null) {
      // When an analysis target is given, the node tree is walked from depth 0 to record analysis
      // data on that property.
      new Antlr3AnalysisPageGenerator(aAnalysisTarget).processNode(nodeInfo, 0);
    }

    // Translate PRNode tree into a block of Java code
    GeneratedCodeImpl theGeneratedCodeImpl = new GeneratedCodeImpl();

    if (!aEditOnly) {
      // isStatement is false because a single expression is translated here. A null result from a
      // forced-IL failure becomes an empty string, which leads to an unresolved assembly error
      // further down.
      String theCode = generateElAndIL(aContext, parsedExpressionResult, exprConfig, false);
      if (theCode == null) {
        theCode = "";
      }
      // Must be read after generateElAndIL, because that call is what sets the LHS optimized code
      // for optimized IL trees.
      String theLHSOptimized = aContext.getLHS71OptimizedCode();
      if (oLog.isDebugEnabled()) {
        oLog.debug("Generated Code From Expression Code Generator:");
        oLog.debug("\t" + theCode);
      }

      // The pattern here is to create code in two StringBuffers.
      // - "primary" which contains supporting code that must come before the expression
      // Typically this is used for creating a pz_ temporary variable.
      // - "tertiary" which contains the expression
      // NB: Compiling is not performed at this point - this is Java code.
      StringBuffer primaryBuffer = StringBufferFactory.acquire(2048);
      // Both buffers come from a pool and must be released; copies are handed to the result below
      // so the pooled objects can be returned.
      StringBuffer tertiaryBuffer = StringBufferFactory.acquire(2048);
      StringBuffer diagnosticPrimaryBuffer = null;

      // Add any supporting code to the primary buffer
      primaryBuffer.append(aContext.getSupportingCode());

      // Check to see if we need to generate a variable to hold the value
      boolean generateVariable = CodeGenSupport.shouldGenerateVariable(aContext, nodeInfo,
          aContext.getExpectedMustHaveVariable());
      // Captured before the step page check or the generated code is appended, so it reflects only
      // the context's own supporting code.
      boolean hasSupportingCode = primaryBuffer.length() > 0;

      /**
       * In a scoped step with a ClipboardProperty result, a variable is always generated. Otherwise
       * a variable is generated when there is supporting code, unless the code is simply the page
       * variable of a plain reference.
       */
      if (theStepPage != null && theStepPage.isScopedStep()
          && (nodeInfo.getPromotedJavaType() == TypeCodesJavaImpl.CLIPBOARD_PROPERTY)) {
        generateVariable = true;
      } else if (primaryBuffer.length() > 0) {
        generateVariable = true;
        // Example: the supporting code defines the page variable for a plain reference, and the
        // generated code is just that variable's name. The value already sits in a variable, so no
        // extra temporary is made.
        if (nodeInfo instanceof PRExpressionNodeInfo) {
          PRNodeInfo tmpSrcNode = ((PRExpressionNodeInfo) nodeInfo).getSourceNode();
          if (tmpSrcNode instanceof PRReferenceNodeInfo) {
            String tmpPageVn = ((PRReferenceNodeInfo) tmpSrcNode).getPageVarName();
            if (theCode.equals(tmpPageVn)) {
              // cover scenario where the supporting code simply sets up the page
              // variable for a simple reference.
              generateVariable = false;
            }
          }
        }
      }

      // Gives both the declared Java type of any temporary and the default value used wherever
      // there is no usable code.
      TypeCodesJavaImpl varTypeJava = CodeGenSupport.determineVariableType(aContext, nodeInfo,
          primaryBuffer);
      String variableType = varTypeJava.getDeclaration();

      // The generated code already reports an unresolved assembly error
      boolean hasAssemblyError = theCode.indexOf(".throwUnresolvedAssemblyError(") > -1;

      // Determine where the generated code should be placed
      if (hasAssemblyError) {
        // The error-reporting code runs as supporting code, and the expression itself becomes the
        // type's default value, so the surrounding generated code still compiles.
        primaryBuffer.append(theCode);
        tertiaryBuffer.append(varTypeJava.getDefault());
      }
      else {
        // nullCheckRequired records that a step page check was just added. In that case the code
        // goes into the tertiary part and the primary part is also kept as diagnostic text.
        boolean haveCode = theCode.length() > 0;
        boolean nullCheckRequired = false;

        // If nothing was returned, generate an unresolved assembly error.
        if (!haveCode) {
          List messageList = aContext.getErrorList();
          String defaultMessage = "No code generated for expression (2) - see source file for details";
          // With no code at all, an unresolved assembly error built from the context's error list
          // goes into the primary part.
          primaryBuffer.append(CodeGenSupport.generateUnresolvedAssemblyError(
              aContext.getExpression(), messageList, defaultMessage));
          hasAssemblyError = true;
        } // See if the code references myStepPage. If it has not been
        // checked yet, generate step page check code.
        else if (!aContext.isStepPageChecked() && theCode.indexOf("myStepPage") != -1) {
          // The step page check is emitted at most once per context, because the flag set below
          // stops later expressions from repeating it. In a scoped step it is not added at all.
          if (!(theStepPage != null && theStepPage.isScopedStep())) {
            // Step is not scoped, so the check is needed
            String theExpression = aContext.getExpression();
            primaryBuffer.append(CodeGenSupport.getMyStepPageCheckCode(theExpression));
            aContext.setStepPageChecked(true);
            nullCheckRequired = true;
          }
        }

        // Hold the value in a temporary variable
        if (generateVariable) {
          // Example, unscoped: the primary part ends with the variable type, the new pz_ name, an
          // equals sign, the code and a semicolon. The tertiary part is only that name, which is
          // why the result is marked as variable-name-only.
          String tempVariableName = aContext.getUniqueID("pz_");
          tertiaryBuffer.append(tempVariableName);
          theGeneratedCodeImpl.setTertiaryVariableNameOnly(true);
          if (!(theStepPage != null && theStepPage.isScopedStep())) {
            // Easy path - no scoped context in play here
            primaryBuffer.append(variableType).append(' ').append(tempVariableName).append(" = ")
                .append(haveCode ? theCode : varTypeJava.getDefault()).append(';');
          }
          else {
            /**
             * Scoped context: declare the variable with a default value, then assign it inside
             * the scoped context switch.
             */
            MultiStepContextAssembler.ScopedContextSwitcher switcher = aContext
                .getScopedContextSwitcher();
            // Scoped case: the variable is declared with a default value outside the switcher so
            // it stays in scope after the switcher closes. The real code is then assigned inside
            // the opened context.
            primaryBuffer.append(variableType).append(' ').append(tempVariableName).append(" = ")
                .append(varTypeJava.getDefault()).append(";\n");
            primaryBuffer.append(switcher.open());
            primaryBuffer.append(tempVariableName).append(" = ").append(theCode).append(";\n");
            primaryBuffer.append(switcher.close());
          }
          primaryBuffer.append('\n');
        }
        else if (nullCheckRequired)
        {
          // No temporary is made: the expression goes into the tertiary part, and the primary part
          // (the step check or supporting code) is emitted as primary and also recorded as the
          // diagnostic primary.
          tertiaryBuffer.append(haveCode ? theCode : varTypeJava.getDefault());
          diagnosticPrimaryBuffer = primaryBuffer.length() > 0 ? primaryBuffer : null;
        }
        else if (hasSupportingCode)
        {
          tertiaryBuffer.append(haveCode ? theCode : varTypeJava.getDefault());
          diagnosticPrimaryBuffer = primaryBuffer.length() > 0 ? primaryBuffer : null;
        }
        else {
          // With no supporting code, the code itself is copied into the diagnostic primary and the
          // primary part is dropped, so only the tertiary expression is emitted as code.
          primaryBuffer.append(theCode);
          tertiaryBuffer.append(haveCode ? theCode : varTypeJava.getDefault());
          diagnosticPrimaryBuffer = primaryBuffer.length() > 0 ? primaryBuffer : null;
          primaryBuffer = null; // force discard as not needed
        }
      }

      // Now populate the outputs.

      if (diagnosticPrimaryBuffer != null) {
        // Copies are taken because the pooled buffers are released right after.
        theGeneratedCodeImpl.setDiagnosticPrimary(
            new StringBuffer(diagnosticPrimaryBuffer.substring(0, diagnosticPrimaryBuffer.length())));
      }
      if (primaryBuffer != null && primaryBuffer.length() > 0) {
        theGeneratedCodeImpl.setPrimary(
            new StringBuffer(primaryBuffer.substring(0, primaryBuffer.length())), aFUAManager);
      }
      theGeneratedCodeImpl.setTertiary(
          new StringBuffer(tertiaryBuffer.substring(0, tertiaryBuffer.length())), aFUAManager);

      // The copies have been taken into GeneratedCodeImpl so they can be reused.
      if (primaryBuffer != null) {
        StringBufferFactory.release(primaryBuffer);
      }
      if (tertiaryBuffer != null) {
        StringBufferFactory.release(tertiaryBuffer);
      }
      // In the branches that keep primaryBuffer, diagnosticPrimaryBuffer is the same object, so
      // this check stops one pooled buffer from being released twice. In the branch that nulled
      // primaryBuffer, this is the only reference left to it.
      if (diagnosticPrimaryBuffer != null && primaryBuffer != diagnosticPrimaryBuffer) {
        StringBufferFactory.release(diagnosticPrimaryBuffer);
      }

      // Now the secondary buffer data...
      if (theLHSOptimized != null && theLHSOptimized.length() > 0) {
        // Optimized LHS code from generateElAndIL becomes the secondary part. In a scoped step it
        // is wrapped in the same context switcher open and close calls as the primary code.
        if (theStepPage != null && theStepPage.isScopedStep()) {
          // Wrap the optimized LHS code in the scoped context.
          StringBuilder secondaryBuffer = new StringBuilder(2048);
          MultiStepContextAssembler.ScopedContextSwitcher switcher = aContext
              .getScopedContextSwitcher();
          secondaryBuffer.append(switcher.open());
          secondaryBuffer.append(theLHSOptimized).append("\n");
          secondaryBuffer.append(switcher.close());
          theLHSOptimized = secondaryBuffer.toString();
        }
        theGeneratedCodeImpl.setSecondary(theLHSOptimized);
      }

      // Get the information we have about the type of the object we have just processed...
      TypeCodesValueForm valueForm = nodeInfo.getValueForm();
      // The root node's value form decides the type code reported to the caller.
      theGeneratedCodeImpl.setGeneratedType(valueForm.getCodeGeneratorTypeCode());

      // Check for property attributes that we need to export.
      if (nodeInfo instanceof PRExpressionNodeInfo) {
        PRNodeInfo child = ((PRExpressionNodeInfo) nodeInfo).getSourceNode();
        if (child instanceof PRReferenceNodeInfo) {
          PRReferenceNodeInfo childInfo = (PRReferenceNodeInfo) child;
          if (childInfo.propertyIsIgnoredByDeclaratives()) {
            theGeneratedCodeImpl.setIgnoredByDeclaratives(true);
          }
          if (childInfo.propertyIsIgnoredByDeclarativesOnGet()) {
            theGeneratedCodeImpl.setIgnoredByDeclarativesOnGet(true);
          }
          if (childInfo.propertyIsIgnoredByDeclarativesOnSet()) {
            theGeneratedCodeImpl.setIgnoredByDeclarativesOnSet(true);
          }
          if (childInfo.propertyIsIgnoredByAutoPopulate()) {
            theGeneratedCodeImpl.setIgnoredByAutoPopulate(true);
          }
        }
      }

      // Set only after the layout above, which may have turned the flag on for an empty generation
      // result.
      theGeneratedCodeImpl.setHasUnresolvedAssemblyError(hasAssemblyError);

      // Store set of declarative references
      theGeneratedCodeImpl.setDeclarativeReferences(aContext.getDeclarativeReferences());
      theGeneratedCodeImpl.setForcePAndCLookup(aContext.getExpectedForcePAndCLookup());
      theGeneratedCodeImpl.setDeclarativePropertiesUsed(aContext.getDeclarativePropertiesUsed());
    } // endif !aEditOnly

    // Get all the other information that we can get from the nodeinfo
    theGeneratedCodeImpl.setPegaType(nodeInfo.getPromotedPegaType().getName());
    theGeneratedCodeImpl.setJavaType(nodeInfo.getPromotedJavaType().getName());
    theGeneratedCodeImpl.setPropInfo(nodeInfo.getPropertyInfo());
    theGeneratedCodeImpl.setPropName(nodeInfo.getPropertyName());
    theGeneratedCodeImpl.setClassInfo(nodeInfo.getClassInfo());

    // Mode comes from the property info when the node resolves to a property, and from the node
    // itself otherwise.
    ImmutablePropertyInfo propertyInfo = nodeInfo.getPropertyInfo();
    if (propertyInfo != null) {
      theGeneratedCodeImpl.setMode(propertyInfo.getMode());
      if (oLog.isDebugEnabled()) {
        oLog.debug("Mode:" + theGeneratedCodeImpl.getMode());
      }
    }
    else {
      theGeneratedCodeImpl.setMode(nodeInfo.getMode());
    }

    // Passing a null property while theGeneratedCodeImpl is non-null sends every non-warning
    // message into the result; translateExpression later attaches them to its own property.
    handleErrorsAndWarnings(aContext, null, theGeneratedCodeImpl);

    // Return the generated code
    return theGeneratedCodeImpl;
  }

  /**
   * Appends a new entry to the rule definition's .pxWarningsToDisplay page list and fills it in.
   * The same requestor-unique timestamp is written to both creation fields, and the creating
   * operator is the authenticated user name of the context thread's requestor. Every call in this
   * class passes severity 2.
   */
  public static void addWarning(RuleAssemblyContext aContext, String aWarningName,
      String aWarningMessage, String aWarningDetails, String aWarningType, int aSeverity) {
    ClipboardPage warningPage = aContext.getRuleDefinition()
        .getPage(".pxWarningsToDisplay(<append>)");
    warningPage.putString("pxWarningName", aWarningName);
    warningPage.putString("pxWarningMessage", aWarningMessage);
    warningPage.putString("pxWarningDetails", aWarningDetails);
    warningPage.putString("pxWarningType", aWarningType);
    warningPage.getProperty("pxWarningSeverity").setValue(aSeverity);
    Date uniquetimestamp = new Date(
        ((PegaRequestor) aContext.getThread().getRequestor()).currentTimeUnique());
    warningPage.getProperty("pxCreateDateTime").setValue(uniquetimestamp);
    // Also populate pxWarningCreatedTime and pxWarningCreateOperator.
    warningPage.getProperty("pxWarningCreatedTime").setValue(uniquetimestamp);
    String userId = ((IPRRequestor) aContext.getThread().getRequestor()).getAuthentication()
        .getUserName();
    warningPage.putString("pxWarningCreateOperator", userId);
  }

  /**
   * Translates a block of PegaEL into Java code, reporting errors on the given action pages.
   */
  public static String translateCodeBlock(String aCodeBlock,
      Map<String, ClipboardPage> actionPagesForErrorMessages, Assembler aFUA,
      boolean aSupportLinkedReference, List<String> aErrorList) {

    // Build a default CodeGenerator to pass in - there is no RHS!
    CodeGenerator expectedTypeInfo = GeneratedCodeImpl.getForCodeBlock();

    // A code block has no expected result type, so the context is given the code-block default
    // from GeneratedCodeImpl.getForCodeBlock.
    RuleAssemblyContext context = new RuleAssemblyContext(aFUA.getManager(), aFUA.getDefinition(),
        expectedTypeInfo, aCodeBlock, aFUA);

    // Uses the shared parser configuration instance returned by ExpressionParserConfigReader.
    return translateCodeBlockInner(aCodeBlock, actionPagesForErrorMessages, aFUA, context,
        aSupportLinkedReference, aErrorList,
        ExpressionParserConfigReader.getInstance());
  }

  /**
   * Parses the context's expression into a node tree (PRNodeInfo). If the expression cannot be
   * parsed, an error node containing the error message is returned instead.
   *
   * @param aContext
   * @param aProcessBlankExpression
   * @param aPreprocessExpr
   * @return
   */
  static ParsedExpressionResult parseExpression(AssemblyContext aContext,
      boolean aProcessBlankExpression, boolean aPreprocessExpr) {

    ParsedExpressionResult parsedExpressionResult = null;
    PRNodeInfo result = null;
    String theExpression = aContext.getExpression();
    String defaultMessage = null;
    try {
      // Handle blank expressions first
      if (theExpression == null || theExpression.trim().length() <= 0) {
        // A blank or null expression is either replaced by a quoted empty literal and parsed, or
        // turned straight into an error node, with an invalid-expression error recorded on the
        // context.
        if (aProcessBlankExpression) {
          aContext.setExpression("\"\"");
          theExpression = aContext.getExpression();
        } else {
          String errorMessage = "PegaEL-InvalidExpression\tEmpty/null string has been passed without \"\"";
          aContext.addError(errorMessage);
          result = PRErrorNodeInfo.getInstance(aContext, errorMessage);
        }
      }

      if (result == null) {
        String processedExpression = theExpression;
        // Pre process the raw PegaEL expression so that it can be parsed
        if (aPreprocessExpr) {
          // Preprocessing reads the expression from the context, not from theExpression.
          processedExpression = PRPreprocessor.preProcess(aContext);
        }

        try {
          try {
            // Only the default parser family is handled, which mirrors the check in
            // setOverrideParserFamily.
            String theParser = gCurrentParserFamilyName == null ? "Prpc71Expr"
                : gCurrentParserFamilyName;
            if ("Prpc71Expr".equals(theParser)) {
              // Parsing and semantic analysis happen in one call, which produces the EL tree and
              // the IL tree or IL exception together.
              parsedExpressionResult = Antlr4Interface.doSemanticAnalysis(processedExpression, aContext);
              result = (PRNodeInfo) parsedExpressionResult.getELTree();
            }
            else {
              oLog.error("Parser family '" + theParser + "' not supported");
              throw new IllegalArgumentException("Unrecognized parser family: " + theParser);
            }
          } // end try
          catch (IllegalArgumentException e) {
            defaultMessage = "No code generated for expression (3) - " + e.getMessage();
            oLog.error(defaultMessage, e);
          } // end catch

          // Only replace the result if there are errors recorded.
          if (aContext.hasErrors()) {
            // Any error recorded on the context during parsing replaces the tree with an error
            // node, except when the first error mentions InstanceNotFound. The numbered default
            // messages (3, 7, 8, 9 and 10) show which path gave up.
            List errorList = aContext.getErrorList();
            if (errorList != null && errorList.size() > 0
                && !((String) errorList.get(0)).contains("InstanceNotFound")) {

              if (defaultMessage == null) {
                defaultMessage = "No code generated for expression (7) - see source file for details";
              }

              // Preserve the property info of the parser result on the error node.
              ImmutablePropertyInfo info = null;
              // Keeping the property info lets translateExpressionInner still report type and mode
              // for the error node.
              if (result != null) {
                info = result.getPropertyInfo();
              }
              result = PRErrorNodeInfo.getInstance(aContext, defaultMessage);
              result.setPropertyInfo(info);
            }
          }
        } catch (Exception ex) {
          if (defaultMessage == null) {
            defaultMessage = "No code generated for expression (8) - " + ex.getMessage();
          }
          oLog.error("Error occurred trying to parse the expression and augmenting the code", ex);
          // The parse failure is recorded on the context with its stack trace, so it reaches the
          // caller through handleErrorsAndWarnings.
          addErrorMessageToContext(aContext,
              "Error occurred trying to parse the expression and augmenting the code: ", ex);
        }
      } // ENDIF
    } // end try
    catch (Exception ex) {
      if (defaultMessage == null) {
        defaultMessage = "No code generated for expression (9) - " + ex.getMessage();
      }
      oLog.error(defaultMessage, ex);
    } // end catch
    finally {
      // Never return a null result.
      if (result == null) {
        // Guarantees a non-null result: any path that left result unset gets an error node
        // carrying the most specific message collected so far.
        if (defaultMessage == null) {
          defaultMessage = "No code generated for expression (10) - unknown reason";
        }
        result = PRErrorNodeInfo.getInstance(aContext, defaultMessage);
      } // ENDIF
    } // end finally

    // When the parser never produced a result object, a new one is built from the EL tree alone.
    if (parsedExpressionResult == null) {
      parsedExpressionResult = new ParsedExpressionResult(result);
    } else {
      parsedExpressionResult.setELTree(result);
    }
    return parsedExpressionResult;
  }

  /**
   * Generates Java code for the node tree using the EL code generator.
   *
   * @param aContext
   * @param aNodeInfo
   * @return
   */
  private static String generateELCode(AssemblyContext aContext, PRNodeInfo aNodeInfo) {
    String theCode = null;
    try {
      // Selects the EL strategy by class name (the default when no override is set). It renders
      // the tree from depth 0 into a CodeBufferManager typed by the node's variable type and
      // returns the right-hand-side expression text.
      String theGeneratorClass = gCurrentGeneratorClass == null
          ? "CodeGenStrategy7xA4" : gCurrentGeneratorClass;
      ICodeGenStrategy codeGenerator = CodeGenStrategy.getCodeGenerator(theGeneratorClass,
          aContext);
      // The scratch buffer exists only to satisfy determineVariableType; whatever it receives is
      // discarded.
      TypeCodesJavaImpl rj = CodeGenSupport.determineVariableType(aContext, aNodeInfo,
          new StringBuffer());
      CodeBufferManager man = new CodeBufferManager(rj);
      codeGenerator.renderExpression(man, aNodeInfo, 0);
      theCode = man.getRHSExpression();
    } // try
    catch (Exception ex) {
      oLog.error("Error occurred generating code for expression", ex);

      // Don't return null. Return code that reports the error
      addErrorMessageToContext(aContext, "Error occurred generating code for expression: ", ex);
      // On failure the error is recorded on the context, and code that throws an unresolved
      // assembly error is returned instead. translateExpressionInner detects this code by
      // searching for throwUnresolvedAssemblyError.
      theCode = CodeGenSupport.generateUnresolvedAssemblyError(aContext.getExpression(),
          aContext.getErrorList(), "Error occurred generating code for expression");
    } // catch
    return theCode;
  }

  /**
   * Adds a single error string to the context. It holds the caller's prefix, the exception text,
   * the requestor node's unique ID, and a timestamp laid out as year, month, day, an underscore,
   * then hours, minutes, seconds. The full stack trace follows.
   */
  public static void addErrorMessageToContext(AssemblyContext context, String msg, Exception ex) {
    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
        .format(Calendar.getInstance().getTime());
    String nodeId = context.getThread().getRequestor().getNode().getNodeUniqueID();
    String stackTrace = ExceptionUtils.getStackTrace(ex);
    context.addError(msg + ex.toString() + " PRNodeId = " + nodeId + " Timestamp = " + timeStamp
        + " ==StackTrace== " + stackTrace);
  }

  /**
   * Parses only and returns the IL tree. It throws ILGenerationException when the IL build failed,
   * when the EL tree is an error node, or when any error or the unresolved flag reached the
   * GeneratedCodeImpl. Messages are drained into a local GeneratedCodeImpl, so
   * aPropertyForErrorMessages is never written by this path.
   */
  public static ILNode translateExpressionIL(RuleAssemblyContext context, String aExpression,
      ClipboardProperty aPropertyForErrorMessages, Assembler aFUA, boolean aProcessBlank,
      boolean aEditOnly, ExpressionParserConfig exprConfig)
      throws ConfigurationParserException, ILGenerationException {

    ParsedExpressionResult parsedExpressionResult = parseExpression(context, aProcessBlank,
        exprConfig.shouldPreProcessExpr());

    // Record output in Assembler
    if (!aEditOnly) {
      context.propagateOutputToFirstUseAssembler(aFUA);
    }

    GeneratedCodeImpl generatedCode = new GeneratedCodeImpl();
    handleErrorsAndWarnings(context, aPropertyForErrorMessages, generatedCode);

    // Checks run in a fixed order: the IL exception first, then an error-node EL tree, then any
    // collected messages.
    if (parsedExpressionResult.getILException() != null) {
      throw new ILGenerationException("Error in generating IL Tree.",
          parsedExpressionResult.getILException());
    }

    if (parsedExpressionResult.getELTree() != null
        && parsedExpressionResult.getELTree() instanceof PRErrorNodeInfo) {
      throw new ILGenerationException("Error in generating IL Tree: "
          + ((PRErrorNodeInfo) parsedExpressionResult.getELTree()).getDefaultMessage());
    }

    List theErrorList = generatedCode.getErrorMessages();
    boolean hasUnresolvedError = generatedCode.getHasUnresolvedAssemblyError();
    if (hasUnresolvedError || (theErrorList != null && !theErrorList.isEmpty())) {
      throw new ILGenerationException("Error in generating IL Tree: " + theErrorList);
    }

    return parsedExpressionResult.getILTree();
  }

  /**
   * Builds a code-block context and returns its IL tree; the finally block hands the context
   * output to the assembler even when translation throws.
   */
  public static ILNode translateCodeBlockIL(String aCodeBlock,
      Map<String, ClipboardPage> actionPagesForErrorMessages, Assembler aFUA,
      boolean aSupportLinkedReference, List<String> aErrorList, ExpressionParserConfig exprConfig)
      throws ConfigurationParserException, ILGenerationException {

    // Build a default CodeGenerator to pass in - there is no RHS!
    CodeGenerator expectedTypeInfo = GeneratedCodeImpl.getForCodeBlock();

    RuleAssemblyContext context = new RuleAssemblyContext(aFUA.getManager(), aFUA.getDefinition(),
        expectedTypeInfo, aCodeBlock, aFUA);

    try {
      return translateCodeBlockILInner(aCodeBlock, actionPagesForErrorMessages, context,
          aSupportLinkedReference, aErrorList, exprConfig);
    } finally {
      // Record output in Assembler
      context.propagateOutputToFirstUseAssembler(aFUA);
    }
  }

  public static ILNode translateCodeBlockILInner(String aCodeBlock,
      Map<String, ClipboardPage> actionPagesForErrorMessages, RuleAssemblyContext context,
      boolean aSupportLinkedReference, List<String> aErrorList, ExpressionParserConfig exprConfig)
      throws ILGenerationException {

    // Parses without blank handling. Messages go to the first action page and are copied into
    // aErrorList before the IL checks, so the caller sees them even when an exception follows.
    context.setIsSupportingLinkedReference(aSupportLinkedReference);

    ParsedExpressionResult parsedExpressionResult = parseExpression(context, false,
        exprConfig.shouldPreProcessExpr());

    List<String> errors = handleErrorsAndWarnings(context, aCodeBlock, actionPagesForErrorMessages,
        null);
    if (aErrorList != null && errors != null) {
      aErrorList.addAll(errors);
    }

    if (parsedExpressionResult.getILException() != null) {
      throw new ILGenerationException("Error in generating IL Tree.",
          parsedExpressionResult.getILException());
    }

    if (parsedExpressionResult.getELTree() != null
        && parsedExpressionResult.getELTree() instanceof PRErrorNodeInfo) {
      throw new ILGenerationException("Error in generating IL Tree: "
          + ((PRErrorNodeInfo) parsedExpressionResult.getELTree()).getDefaultMessage());
    }

    return parsedExpressionResult.getILTree();
  }

  /**
   * Translates a code block as a statement and returns its Java text. After generation it inserts
   * the one-time step page check into the assembler, moves the declarative dependencies to the
   * assembler, hands over the context output and routes the messages. In edit mode, when errors
   * exist, a replacement block is returned instead of theCode.
   */
  public static String translateCodeBlockInner(String aCodeBlock,
      Map<String, ClipboardPage> actionPagesForErrorMessages, Assembler aFUA,
      RuleAssemblyContext context, boolean aSupportLinkedReference, List<String> aErrorList,
      ExpressionParserConfig exprConfig) {
    context.setIsSupportingLinkedReference(aSupportLinkedReference);

    ParsedExpressionResult parsedExpressionResult = parseExpression(context, false,
        exprConfig.shouldPreProcessExpr());
    String theCode = null;
    // isStatement is true because a code block is a statement, not an expression.
    theCode = generateElAndIL(context, parsedExpressionResult, exprConfig, true);

    if (parsedExpressionResult.getELTree() != null && theCode != null) {
      // Unlike the expression path, the step page check is added to the assembler's own code
      // rather than to the returned text, with a fixed placeholder in place of the expression. In
      // a scoped step it is skipped and the flag stays false.
      if (!context.isStepPageChecked() && theCode.indexOf("myStepPage") != -1) {
        PageDescriptor theStepPage = aFUA.getStepPage();
        boolean generateScope = theStepPage != null && theStepPage.isScopedStep();
        if (!generateScope) {
          /**
           * Step is not scoped, so it is safe to insert the check for myStepPage into the
           * assembler's code rather than into the code block.
           */
          aFUA.addCode(CodeGenSupport.getMyStepPageCheckCode("<code block>"));
          context.setStepPageChecked(true);
        }
      }

      // Get any declarative dependencies for the code block
      // NB: These are stored in the FUA but NOT in the GeneratedCode structure
      List<String[]> mDeclarativePropertiesUsed = context.getDeclarativePropertiesUsed();
      if (mDeclarativePropertiesUsed != null && mDeclarativePropertiesUsed.size() > 0) {
        // Each dependency's first two strings are passed to noteDeclarativePropertyUsed, and the
        // iterator removes each entry as it goes, so the context's list is empty afterwards.
        Iterator<String[]> deps = mDeclarativePropertiesUsed.iterator();
        while (deps.hasNext()) {
          String[] dep = deps.next();
          context.getFUAInstance().noteDeclarativePropertyUsed(dep[0], dep[1]);
          deps.remove();
        }
      }
    }

    context.propagateOutputToFirstUseAssembler(aFUA);
    GeneratedCodeImpl generatedCode = new GeneratedCodeImpl();
    // Because a GeneratedCodeImpl is passed, non-warning messages go into it, and the returned
    // list is its error messages, which are also attached to the action pages.
    List<String> errors = handleErrorsAndWarnings(context, aCodeBlock, actionPagesForErrorMessages,
        generatedCode);

    if (aErrorList != null && errors != null) {
      aErrorList.addAll(errors);
    }

    // When editing, replace the code with a block that reports the errors
    if (aFUA.isEditing()) {
      // Example: with errors present, the returned block opens a brace and holds the plain
      // messages in a Java comment. It then calls throwUnresolvedAssemblyError with the quoted
      // messages and this, and closes the brace, so the compiled block fails at run time with
      // those messages.
      List theMessages = generatedCode.getErrorMessages();
      if ((theMessages != null) && (theMessages.size() > 0)) {
        String errorMessage = generatedCode.getErrorMessagesAsString(true, false);
        String errorMessageQuoted = generatedCode.getErrorMessagesAsString(true, true);
        StringBuilder msg = StringBuilderFactory
            .acquire(256 + errorMessage.length() + errorMessageQuoted.length());
        msg.append("{\n/*\n").append(errorMessage).append(
            "\n*/\ncom.pega.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\"")
            .append(errorMessageQuoted).append("\",this);\n}");
        return StringBuilderFactory.exchangeForString(msg);
      }
    }
    return theCode;
  }

  /*
   * Create warnings if any
   */
  private static void handleErrorsAndWarnings(RuleAssemblyContext context,
      ClipboardProperty aPropertyForErrorMessages, GeneratedCodeImpl generatedCode) {
    // *** Warning List has been populated.
    List msgList = context.getWarningList();
    // Warnings are routed by prefix. Page-mode conflicts always become rule warnings, and loss of
    // precision becomes one rule warning per manager. Duplicate targets become a rule warning once
    // per distinct resolved text. Anything else goes to generatedCode, or to the property when
    // generatedCode is null, and is dropped when both are null.
    if (msgList != null) {
      IMessageEvaluator messageEvaluator = ((IPRThread) ThreadContainer.get()).getMessageEvaluator();
      Iterator errMsgIterator = msgList.iterator();
      while (errMsgIterator.hasNext()) {
        String errMsg = (String) errMsgIterator.next();
        String theMessage;
        if (errMsg.startsWith("PegaEL-PageModeConflict")) {
          theMessage = messageEvaluator.getRuleMessage(errMsg, null);
          addWarning(context, "Code Generation", theMessage, "", "Logic", 2);
        }
        // Only create one loss-of-precision warning per manager.
        else if (errMsg.startsWith("pyLossPrecisionDivide")) {
          if (!context.getFUAInstance().getManager().mMessageIDs
              .contains("pyLossPrecisionDivide")) {
            context.getFUAInstance().getManager().mMessageIDs.add("pyLossPrecisionDivide");
            theMessage = messageEvaluator.getRuleMessage(errMsg, null);
            addWarning(context, "Code Generation", theMessage, "", "Logic", 2);
          }
        }
        // Only warn once for each distinct duplicate target message.
        else if (errMsg.startsWith("ATNParser-DuplicateTarget")) {
          theMessage = messageEvaluator.getRuleMessage(errMsg, null);
          // Deduplication checks whether the resolved message appears anywhere in the string form
          // of the manager's ID set, so a message that is a substring of one already stored is
          // suppressed as well.
          if (!context.getFUAInstance().getManager().mMessageIDs.toString().contains(theMessage)) {
            context.getFUAInstance().getManager().mMessageIDs.add(theMessage);
            addWarning(context, "Code Generation", theMessage, "", "Logic", 2);
          }
        } else if (generatedCode != null) {
          generatedCode.addErrorMessage(errMsg);
        }
        else if (aPropertyForErrorMessages != null) {
          aPropertyForErrorMessages.addMessage(errMsg);
        }
      } // end while
      // The list is cleared after routing so a later call on the same context does not report
      // these messages again.
      msgList.clear();
    } // end if

    // *** Error List has been populated
    msgList = context.getErrorList();
    if (msgList != null) {
      // Errors go wholesale into generatedCode when there is one, or one by one onto the property
      // otherwise; with neither, they are simply cleared.
      if (generatedCode != null) {
        generatedCode.addErrorMessages(msgList);
      }
      else if (aPropertyForErrorMessages != null) {
        Iterator errMsgIterator = msgList.iterator();
        while (errMsgIterator.hasNext()) {
          String errMsg = (String) errMsgIterator.next();
          aPropertyForErrorMessages.addMessage(errMsg);
        } // end while
      } // ENDIF
      msgList.clear();
    } // end if
  } // end method

  /**
   * Action-page variant used for code blocks. With a generatedCode it returns that object's full
   * error list. Without one it returns a new list of the non-warning messages, each of which is
   * also added to the first action page. The first page is the first value in the map's iteration
   * order.
   */
  private static List<String> handleErrorsAndWarnings(RuleAssemblyContext context,
      String aCodeBlock, Map<String, ClipboardPage> actionPagesForErrorMessages,
      GeneratedCodeImpl generatedCode) {

    // An error message together with the action page and property it refers to
    class ErrorStruct {
      String errMsg;
      String pageKey;
      String propKey;

      ErrorStruct(String aErrMsg, String aCodeBlock) {
        errMsg = aErrMsg;
      }
    }

    ClipboardPage firstPage = null;
    if (actionPagesForErrorMessages != null && actionPagesForErrorMessages.size() > 0) {
      firstPage = (ClipboardPage) actionPagesForErrorMessages.values().toArray()[0];
    }

    List<String> theErrorList = new ArrayList<>();

    // Handle any warnings first
    List msgList = context.getWarningList();
    if (msgList != null) {
      IMessageEvaluator messageEvaluator = ((IPRThread) ThreadContainer.get()).getMessageEvaluator();
      Iterator errMsgIterator = msgList.iterator();
      while (errMsgIterator.hasNext()) {
        String errMsg = (String) errMsgIterator.next();
        String theMessage;
        // These 2 message classes are always added as rule warnings.
        if (errMsg.startsWith("ATNParser-DuplicateTarget")
            || errMsg.startsWith("PegaEL-PageModeConflict")) {
          // Unlike the property variant, duplicate-target warnings are not deduplicated here, so
          // each occurrence adds its own rule warning.
          theMessage = messageEvaluator.getRuleMessage(errMsg, null);
          addWarning(context, "Code Generation", theMessage, "", "Logic", 2);
        }
        // Only create one loss-of-precision warning per manager.
        else if (errMsg.startsWith("pyLossPrecisionDivide")) {
          if (!context.getFUAInstance().getManager().mMessageIDs
              .contains("pyLossPrecisionDivide")) {
            context.getFUAInstance().getManager().mMessageIDs.add("pyLossPrecisionDivide");
            theMessage = messageEvaluator.getRuleMessage(errMsg, null);
            addWarning(context, "Code Generation", theMessage, "", "Logic", 2);
          }
        }
        else if (generatedCode != null) {
          generatedCode.addErrorMessage(errMsg);
        } else {
          if (firstPage != null) {
            firstPage.addMessage(errMsg);
          }
          theErrorList.add(errMsg);
        }
      } // end while
      msgList.clear();
    } // end if

    // Now the errors
    msgList = context.getErrorList();
    if (msgList != null) {
      if (generatedCode != null) {
        generatedCode.addErrorMessages(msgList);
      }
      else {
        Iterator errMsgIterator = msgList.iterator();
        while (errMsgIterator.hasNext()) {
          String errMsg = (String) errMsgIterator.next();
          if (firstPage != null) {
            firstPage.addMessage(errMsg);
          }
          theErrorList.add(errMsg);
        } // end while
      } // ENDIF
      msgList.clear();
    } // end if

    // Insert errors into the involved properties
    if (generatedCode != null) {
      // With a generatedCode, the list handled below is its whole error list, which can include
      // messages added before this call.
      theErrorList = generatedCode.getErrorMessages();
    }
    if (theErrorList != null && !theErrorList.isEmpty()) {
      boolean showAllMessages = false;
      if (actionPagesForErrorMessages != null) {
        Iterator errMsgIterator = theErrorList.iterator();
        while (errMsgIterator.hasNext()) {
          String errMsg = (String) errMsgIterator.next();

          // The ErrorStruct constructor records only the message, so its page and property keys
          // are null; each message is therefore attached to pyPropertiesValue on the first action
          // page.
          ErrorStruct err = new ErrorStruct(errMsg, aCodeBlock);

          if (err.errMsg == null) {
            continue;
          }

          ClipboardPage page = null;
          if (err.pageKey == null) {
            // no page key, so use the first action page
            page = (ClipboardPage) actionPagesForErrorMessages.values().toArray()[0];
          } else {
            page = actionPagesForErrorMessages.get(err.pageKey);
          }
          if (page == null) {
            oLog.error("unable to match page from message:\n" + errMsg);
            showAllMessages = true;
            continue;
          }

          if (err.propKey == null) {
            // add the message to pyPropertiesValue
            page.getProperty("pyPropertiesValue").addMessage(err.errMsg);
            continue;
          }

          if (!(err.propKey.equals("pyPropertiesName") || err.propKey.equals("pyPropertiesValue"))) {
            // attach the message to whichever property contains the key
            boolean matched = false;

            ClipboardProperty p = page.getProperty("pyPropertiesName");
            if (p.getStringValue().contains(err.propKey)) {
              p.addMessage(err.errMsg);
              matched = true;
            }
            p = page.getProperty("pyPropertiesValue");
            if (p.getStringValue().contains(err.propKey)) {
              p.addMessage(err.errMsg);
              matched = true;
            }

            if (!matched) {
              page.addMessage(err.errMsg);
              showAllMessages = true;
              continue;
            }
          } else {
            page.getProperty(err.propKey).addMessage(err.errMsg);
          }
        }
      }
      // When warn logging is on and some messages could not be placed, they are logged under the
      // rule definition's pzInsKey.
      if (oLog.isWarnEnabled()) {
        String javaName = context.getRuleDefinition().getString("pzInsKey");
        if (showAllMessages) {
          oLog.warn("Parser - Errors (not tied to a ClipboardProperty) in " + javaName);
          Iterator iterator = theErrorList.iterator();
          while (iterator.hasNext()) {
            oLog.warn(iterator.next());
          }
        }
      }
    }
    return theErrorList;
  }
}
