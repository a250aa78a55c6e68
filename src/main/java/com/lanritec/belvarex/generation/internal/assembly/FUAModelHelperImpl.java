/*
 * Turns one property-set assignment (a left-hand expression, a right-hand expression and optional
 * step contexts) into Java source text during first-use assembly. Every public overload reaches
 * one internal routine, which either wraps the whole assignment as a small script for the
 * assembler's code-block translator or translates each side on its own through
 * FUAJavaGenerateHelper. In the second case it joins the two results by the kind of left side:
 * parameter, local variable or property. Along the way it writes into the assembler: extra code
 * through addCode, declarative reference lists, a one-time step-page check, and messages on the
 * clipboard properties. Translation failures become a generated block that holds the message in a
 * comment and throws when run. Helpers emit setValue calls, check declarative target conflicts and
 * detect list-versus-scalar mismatches.
 */
package com.lanritec.belvarex.generation.internal.assembly;

import com.lanritec.belvarex.exec.external.declare.infengine.InfEngUtilsAPI;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.generation.external.assembly.FUAManager;
import com.lanritec.belvarex.generation.external.assembly.FUAModelHelper;
import com.lanritec.belvarex.generation.external.assembly.MultiStepContextAssembler;
import com.lanritec.belvarex.generation.external.assembly.translator.GeneratedCode;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.Antlr3TranslateExpression;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.TypeCodesJavaImpl;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.codegen.CodeGenSupport;
import com.lanritec.belvarex.generation.internal.assembly.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.generation.internal.assembly.translator.GeneratedCodeImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FUAModelHelperImpl implements FUAModelHelper
{
  private static final String VERSION = ModuleVersion.register("$Id: FUAModelHelperImpl.java 114434 2014-11-25 20:29:24Z SampleUser $");

  private static final LogHelper oLog = new LogHelper(FUAModelHelperImpl.class);

  /**
   * A separate logger with a fixed category name; only generateSkipDeclaratives writes to it.
   */
  private static final LogHelper oAvoidAutoChainLog = new LogHelper("AvoidAutoChain");

  /**
   * The private constructor and the eager instance below make this a singleton; callers reach it
   * through getInstance.
   */
  private FUAModelHelperImpl()
  {
  }

  /**
   * Created when the class loads, so getInstance needs no locking and always returns the same
   * object.
   */
  private final static FUAModelHelper gInstance = new FUAModelHelperImpl();

  public final static FUAModelHelper getInstance()
  {
    return gInstance;
  }

  @Override
  public String generateJavaForPropertySet(ClipboardProperty aClipboardPropLeft, ClipboardProperty aClipboardPropRight, FirstUseAssembler aFua)
  {
    // Validation stays on: the skip flag is false.
    return generateJavaForPropertySet(aClipboardPropLeft, aClipboardPropRight, aFua, false);
  }

  @Override
  public String generateJavaForPropertySet(ClipboardProperty aClipboardPropLeft, ClipboardProperty aClipboardPropRight, FirstUseAssembler aFua, boolean aSkipValidationOnProp)
  {
    // No analysis page, so both sides are translated without precomputed syntax trees.
    return generateJavaForPropertySet(aClipboardPropLeft, aClipboardPropRight, aFua, aSkipValidationOnProp, null);
  }

  @Override
  public String generateJavaForPropertySet(ClipboardProperty aClipboardPropLeft, ClipboardProperty aClipboardPropRight, FirstUseAssembler aFua, boolean aSkipValidationOnProp, ClipboardPage aAnalysisPage)
  {
    // Null contexts mean no step scope is pushed for either side, so the MultiStepContextAssembler
    // casts are never reached from this overload.
    return generateJavaForPropertySetInternal(aClipboardPropLeft, aClipboardPropRight, aFua, aSkipValidationOnProp, aAnalysisPage, null, null);
  }

  private String generateJavaForPropertySetInternal(ClipboardProperty aClipboardPropLeft, ClipboardProperty aClipboardPropRight, FirstUseAssembler aFua, boolean aSkipValidationOnProp, ClipboardPage aAnalysisPage, String aLeftContext, String aRightContext)
  {
    // Shared entry point for the single-step overloads and the MultiStepContextAssembler overload.
    return generateJavaForPropertySetInternal_71(aClipboardPropLeft, aClipboardPropRight, aFua, aSkipValidationOnProp, aAnalysisPage, aLeftContext, aRightContext);

  }

  private String generateJavaForPropertySetInternal_71(ClipboardProperty aClipboardPropLeft, ClipboardProperty aClipboardPropRight, FirstUseAssembler aFua, boolean aSkipValidationOnProp, ClipboardPage aAnalysisPage, String aLeftContext, String aRightContext)
  {
    // The definition's .rhsExp value, when present, is a template that wraps the right-hand code,
    // with each "setName" replaced by it further down. It is removed at once so it applies only to
    // this assignment.
    ClipboardProperty propRhsExp = aFua.getDefinition().getIfPresent(".rhsExp");
    aFua.getDefinition().remove(".rhsExp");
    String sPropRhsExp = "";
    if (propRhsExp != null)
    {
      sPropRhsExp = propRhsExp.getStringValue();
    }
    String lhs = aClipboardPropLeft.getStringValue();
    // Generation runs when the left side is non-blank, or when the template contains one of two
    // decision-rule markers. Otherwise the method falls through and returns an empty string.
    if ((lhs != null && lhs.length() != 0) || (sPropRhsExp.contains("pega_rules_decisiontable") || sPropRhsExp.contains("pega_rules_decisiontree")))
    {
      // The script-based path is taken only with no template, no analysis page, and the parser
      // family reported by Antlr3TranslateExpression equal to the named family.
      if (propRhsExp == null && aAnalysisPage == null && "Prpc71Expr".equals(Antlr3TranslateExpression.getParserFamilyUsed()))
      {
        return generateJavaForPropertySetInternal_71UsingParserAssignment(aClipboardPropLeft, aClipboardPropRight, aFua, aSkipValidationOnProp, aAnalysisPage, aLeftContext, aRightContext);
      }
      boolean abandonGeneration = false;
      String leftside = lhs;
      String tertiaryLeft = "";
      GeneratedCodeImpl genCodeLeft = null;
      boolean scopedLHS = false;
      // Read before any code is added, so the later decision to insert the step-page check depends
      // on the state at entry.
      boolean stepPageChecked = aFua.isMyStepPageChecked();
      if (lhs != null && lhs.length() > 0)
      {
        // Scope setProperty assignments to one or the other
        scopedLHS = aLeftContext != null && ((MultiStepContextAssembler) aFua).pushScopeAsStep(aLeftContext, true);
        // The push happens only with a left context, and then the assembler must be a
        // MultiStepContextAssembler. Popping in finally restores the step page stack even if
        // translation throws.
        try
        {
          // The left side is translated against the property-set LHS template, with the name AST
          // from the analysis page when one is given.
          genCodeLeft = FUAJavaGenerateHelper.translateExpression(lhs, aClipboardPropLeft, GeneratedCodeImpl.getLHSForPropertySetInstance(), aFua, false, (aAnalysisPage != null) ? aAnalysisPage.getProperty(".pyPropertiesNameAST") : null);
        }
        finally
        {
          if (scopedLHS)
          {
            aFua.popStepPage();
          }
        }
        // The branches below treat type 4 as a constant, 3 as a parameter and 2 as a local
        // variable; any other value is handled as a property.
        int leftSideType = genCodeLeft.getGeneratedType();
        // In declarative mode the left side's references are added to the assembler's "will
        // change" list. The list is created on first use and then shared by later assignments on
        // the same assembler.
        if (aFua.isDeclarativeInvoked())
        {
          if (genCodeLeft.getDeclarativeReferences() != null)
          {
            List willChangeList = aFua.getWillChangeDeclarativeReferences();
            if (willChangeList == null)
            {
              willChangeList = new ArrayList();
              aFua.setWillChangeDeclarativeReferences(willChangeList);
            }
            willChangeList.addAll(genCodeLeft.getDeclarativeReferences());
          }
        }
        tertiaryLeft = genCodeLeft.getTertiary(true);
        if (oLog.isDebugEnabled())
        {
          oLog.debug("LHS Generated code:" + tertiaryLeft);
        }
        // While editing, any error message abandons generation so the errors end up in the
        // returned block. Outside editing, an unresolved assembly error returns the primary code
        // as it is.
        if (aFua.isEditing())
        {
          List theMessages = genCodeLeft.getErrorMessages();
          if (theMessages != null && theMessages.size() > 0)
          {
            abandonGeneration = true;
          }
        }
        else
        {
          if (genCodeLeft.getHasUnresolvedAssemblyError())
          {
            String msg = genCodeLeft.getPrimary(true);
            return msg;
          }
        }
        // An empty tertiary form counts as a failure too. The result is a brace block with the
        // message inside a Java comment, followed by a call to
        // FUAUtil.throwUnresolvedAssemblyError with the quoted message and this.
        if ((tertiaryLeft.length() == 0) || abandonGeneration)
        {
          String errorMessage = genCodeLeft.getErrorMessagesAsString(true, false);
          String errorMessageQuoted = genCodeLeft.getErrorMessagesAsString(true, true);
          // Capacity is the two message lengths plus 256 for the fixed text around them.
          StringBuilder msg = StringBuilderFactory.acquire(256 + errorMessage.length() + errorMessageQuoted.length());
          msg.append("{\n/*\n").append(errorMessage).append("\n*/\ncom.pega.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\"").append(errorMessageQuoted).append("\",this);\n}");
          return StringBuilderFactory.exchangeForString(msg);
        }
        // Don't allow assignment to constant-values, such as, Param.ParamName := 'value'
        if (leftSideType == 4)
        {
          // The tab separates the message key from its text. The message is attached to the left
          // property and also placed in the thrown block.
          String errorMessage = "PegaEL-InvalidExpression\t" + "The Left hand side of a Property-Set cannot be a constant value";
          aClipboardPropLeft.addMessage(errorMessage);
          StringBuilder msg = StringBuilderFactory.acquire(256 + 2 * errorMessage.length());
          msg.append("{\n/*\n").append(errorMessage).append("\n*/\ncom.pega.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\"").append(errorMessage).append("\",this);\n}");
          return StringBuilderFactory.exchangeForString(msg);
        }
      }
      // The right context stays pushed for the rest of generation and is popped in the finally
      // clause at the end.
      boolean scoped = aRightContext != null && ((MultiStepContextAssembler) aFua).pushScopeAsStep(aRightContext, true);
      // When either side ran under a pushed scope, the left code is told it must keep a variable.
      // No left code exists when the left side was blank.
      if ((scoped || scopedLHS) && genCodeLeft != null)
      {
        genCodeLeft.setMustHaveVariable(true);
      }
      try
      {
        String rightside = aClipboardPropRight.getStringValue();
        GeneratedCodeImpl genCodeRight = null;
        if (oLog.isDebugEnabled())
        {
          oLog.debug("RHS ClipboardProperty:" + aClipboardPropRight);
          oLog.debug("RHS Property value:" + aClipboardPropRight.getStringValue());
        }
        String tertiaryRight = "";
        // Reset to 0 so that with no left side none of the typed branches (2, 3) match.
        int leftSideType = 0;
        String pyParamType = "";
        if (rightside != null)
        {
          rightside = rightside.trim();
          if (genCodeLeft != null)
          {
            leftSideType = genCodeLeft.getGeneratedType();
            pyParamType = genCodeLeft.getJavaType();
          }
          // Compound operators are rewritten into a plain assignment that repeats the LHS text.
          // For example, with LHS ".Total" and RHS "*= 2 + 1", the result is "= .Total * (2 + 1)".
          // The operand is wrapped in parentheses for *, /, - and %, but not for +.
          if (rightside.indexOf("+=") == 0)
          {
            // For a local StringBuffer, "+= 'abc'" loses only its first character and becomes "=
            // 'abc'". The value is then appended rather than assigned further down.
            if (leftSideType == 2 && pyParamType == TypeCodesJavaImpl.STRING_BUFFER.getName())
            {
              rightside = rightside.substring(1);
            }
            else
            {
              rightside = StringUtils.concat(0, "= ", leftside, " + ", rightside.substring(2));
            }
          }
          else if (rightside.indexOf("*=") == 0)
          {
            rightside = StringUtils.concat(0, "= ", leftside, " * (", rightside.substring(2), ")");
          }
          else if (rightside.indexOf("/=") == 0)
          {
            rightside = StringUtils.concat(0, "= ", leftside, " / (", rightside.substring(2), ")");
          }
          else if (rightside.indexOf("-=") == 0)
          {
            rightside = StringUtils.concat(0, "= ", leftside, " - (", rightside.substring(2), ")");
          }
          else if (rightside.indexOf("%=") == 0)
          {
            rightside = StringUtils.concat(0, "= ", leftside, " % (", rightside.substring(2), ")");
          }
          // A blank right side can skip translation and use the literal "" directly. It cannot
          // when a template is present, or when the target is a local variable whose type is
          // neither String nor StringBuffer.
          if ("\"\"".equals(rightside) || rightside.length() == 0 || "".equals(rightside))
          {
            boolean canOptimize = true;
            if (propRhsExp != null)
            {
              canOptimize = false;
            }
            // Local variables other than strings and string buffers can't take an empty string
            if (leftSideType == 2 && (pyParamType != TypeCodesJavaImpl.STRING_BUFFER.getName() && pyParamType != TypeCodesJavaImpl.STRING.getName()))
            {
              canOptimize = false;
            }
            if (canOptimize)
            {
              genCodeRight = new GeneratedCodeImpl();
              tertiaryRight = "\"\"";
            }
          }
          if (genCodeRight == null)
          {
            if (propRhsExp != null)
            {
              // With a template, the right side is translated for a String result instead of the
              // left side's type, since its code is substituted into the template.
              GeneratedCode expGenCode = GeneratedCodeImpl.getStringTypeInstance();
              genCodeRight = FUAJavaGenerateHelper.getJavaForExpression(rightside, aClipboardPropRight, expGenCode, aFua, false, (aAnalysisPage != null) ? aAnalysisPage.getProperty(".pyPropertiesValueAST") : null, true);
            }
            else
            {
              // The left code is passed as the expected target type; it is null when the left side
              // was blank.
              genCodeRight = FUAJavaGenerateHelper.getJavaForExpression(rightside, aClipboardPropRight, genCodeLeft, aFua, false, (aAnalysisPage != null) ? aAnalysisPage.getProperty(".pyPropertiesValueAST") : null, true);
            }
            // Right-side references go to the separate "when change" list, created on first use
            // just like the left-side list.
            if (aFua.isDeclarativeInvoked())
            {
              if (genCodeRight.getDeclarativeReferences() != null)
              {
                List whenChangeList = aFua.getWhenChangeDeclarativeReferences();
                if (whenChangeList == null)
                {
                  whenChangeList = new ArrayList();
                  aFua.setWhenChangeDeclarativeReferences(whenChangeList);
                }
                whenChangeList.addAll(genCodeRight.getDeclarativeReferences());
              }
            }
            tertiaryRight = genCodeRight.getTertiary();
            // An empty translation returns the same comment-and-throw block used for left-side
            // failures.
            if (tertiaryRight.length() == 0)
            {
              String errorMessage = genCodeRight.getErrorMessagesAsString(true, false);
              String errorMessageQuoted = genCodeRight.getErrorMessagesAsString(true, true);
              StringBuilder msg = StringBuilderFactory.acquire(256 + errorMessage.length() + errorMessageQuoted.length());
              msg.append("{\n/*\n").append(errorMessage).append("\n*/\ncom.pega.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\"").append(errorMessageQuoted).append("\",this);\n}");
              return StringBuilderFactory.exchangeForString(msg);
            }
            String errorType = null;
            if (genCodeLeft != null)
            {
              // A list or group mode on only one side, or different modes on the two sides, adds a
              // message to the side named by the result. Code generation still continues.
              errorType = detectScalarToListConflicts(genCodeLeft, genCodeRight);
            }
            if (errorType != null)
            {
              if (errorType == ERROR_LHS)
              {
                aClipboardPropLeft.addMessage("PegaEL-InvalidExpression\t" + "Cannot set a scalar value to a List or Group property and vice versa. Perhaps an index is missing.");
              }
              else
              {
                aClipboardPropRight.addMessage("PegaEL-InvalidExpression\t" + "Cannot set a scalar value to a List or Group property and vice versa. Perhaps an index is missing.");
              }
            }
          }
        }
        // Every "setName" in the template is replaced by the right-hand code; for example template
        // "wrap(setName)" with right code "x" gives "wrap(x)".
        if (propRhsExp != null)
        {
          String sRHS = tertiaryRight;
          tertiaryRight = propRhsExp.getStringValue();
          tertiaryRight = tertiaryRight.replace("setName", sRHS);
        }
        if (oLog.isDebugEnabled())
        {
          oLog.debug("RHS generated code:" + tertiaryRight);
        }
        // Starts at 4 KB; every exit from this try turns the buffer into a string through
        // exchangeForString.
        StringBuilder codeBuffer = StringBuilderFactory.acquire(4 * 1024);

        // LHS is a parameter
        if (leftSideType == 3 && genCodeLeft != null)
        {
          String param = genCodeLeft.getPropName();
          // Emits tools.putParamValue with the quoted parameter name, the property info name and
          // the right-hand value.
          codeBuffer.append("tools.putParamValue(").append(StringUtils.quote(param)).append(", ").append(genCodeLeft.getPropertyInfoName()).append(", ").append(tertiaryRight).append(");\n");
        }
        else if (leftSideType == 2 && genCodeLeft != null)
        {
          // LHS is a local variable
          aFua.addCode(genCodeLeft.getPrimary(true));
          // A StringBuffer local gets an append call. A page local is replaced by a new page whose
          // class is the quoted right-hand code. Any other local gets a plain assignment.
          if (pyParamType == TypeCodesJavaImpl.STRING_BUFFER.getName())
          {
            codeBuffer.append(tertiaryLeft).append(".append(").append(tertiaryRight).append(");\n");
          }
          else if (pyParamType == TypeCodesJavaImpl.CLIPBOARD_PAGE.getName())
          {
            codeBuffer.append("// the local page variable ").append(tertiaryLeft).append(" has just been changed; create a new page for it\n");
            codeBuffer.append(tertiaryLeft).append(" = tools.getThread().createPage(").append(StringUtils.quote(tertiaryRight)).append(", \"\");\n");
          }
          else
          {
            codeBuffer.append(tertiaryLeft).append(" = ").append(tertiaryRight).append(";\n");
          }
        }
        else if (tertiaryLeft.length() > 0 && genCodeLeft != null)
        {
          // LHS is a property
          // Handle the case where LHS is int or double and RHS is double
          if ((genCodeLeft.getJavaType() == TypeCodesJavaImpl.INT.getName() || genCodeLeft.getJavaType() == TypeCodesJavaImpl.DOUBLE.getName()) && genCodeRight.getJavaType() == TypeCodesJavaImpl.DOUBLE.getName())
          {
            genCodeLeft.setJavaType(TypeCodesJavaImpl.INT.getName());
          }
          // Stop if the target is already set by a declarative expression
          if (checkTargetForDeclarativeExpressions(aFua, aClipboardPropLeft, lhs, genCodeLeft))
          {
            // When the target is already set by a declarative rule, the still-empty buffer is
            // returned, so no assignment is generated; the conflict message is already on the
            // property.
            return StringBuilderFactory.exchangeForString(codeBuffer);
          }

          // The flag set below means the step-page check is inserted at most once per assembler.
          // It is skipped when the right side ran under a pushed scope.
          if (!stepPageChecked)
          {
            // if generated code contains myStepPage; then add the code that
            // checks myStepPage against the step page
            String theCodeLHS = genCodeLeft.getPrimary(false);
            String theCodeRHS = genCodeRight.getPrimary(false);
            String theCodeOpt = genCodeLeft.getSecondary();
            theCodeOpt = (theCodeOpt == null) ? "" : theCodeOpt;
            if ((theCodeLHS.indexOf("myStepPage") != -1 || theCodeRHS.indexOf("myStepPage") != -1 || theCodeOpt.indexOf("myStepPage") != -1 || tertiaryLeft.indexOf("myStepPage") != -1 || tertiaryRight.indexOf("myStepPage") != -1) && !(scoped))
            {
              aFua.addCode(CodeGenSupport.getMyStepPageCheckCode(leftside));
              aFua.setMyStepPageChecked(true);
            }
          }

          // replace the page value of the LHS with the page returned by the RHS
          if ((genCodeLeft.getJavaType() == TypeCodesJavaImpl.CLIPBOARD_PROPERTY.getName() || genCodeLeft.getJavaType() == TypeCodesJavaImpl.CLIPBOARD_PAGE.getName()) && genCodeRight.getJavaType() == TypeCodesJavaImpl.CLIPBOARD_PAGE.getName() && genCodeLeft.getPegaType() == '?')
          {
            // Page-to-page copy is used only when the left side's type code is '?' and both sides
            // resolve to page or property types as tested.
            aFua.addCode(genCodeLeft.getPrimary(true));
            codeBuffer.append(tertiaryLeft).append(".getPageValue().replace(").append(tertiaryRight).append(".getPageValue());\n");
            return StringBuilderFactory.exchangeForString(codeBuffer);
          }
          else if (genCodeLeft.getJavaType() == TypeCodesJavaImpl.CLIPBOARD_PROPERTY.getName() && genCodeRight.getJavaType() == TypeCodesJavaImpl.CLIPBOARD_PROPERTY.getName())
          {
            // let's do a property copy here
            aFua.addCode(genCodeLeft.getPrimary(true));
            codeBuffer.append(tertiaryLeft).append(".setValue(").append(tertiaryRight).append(");\n");
            return StringBuilderFactory.exchangeForString(codeBuffer);
          }
          else
          {
            // The left secondary code is a setter template. The replace helper fills only the
            // first <$value$> and the first <$validate$>.
            StringBuilder lhsSetMethod = new StringBuilder(genCodeLeft.getSecondary());

            String useForTertiaryRight = tertiaryRight;
            // a blank RHS sets an empty string
            if (propRhsExp == null && ("\"\"".equals(rightside) || rightside.length() == 0 || "".equals(rightside)))
            {
              // A blank right side without a template always sets the literal "", not the
              // translated code.
              useForTertiaryRight = "\"\"";
            }
            lhsSetMethod = replace(lhsSetMethod, "<$value$>", useForTertiaryRight);

            String doValidate = "false";
            // Validation is on unless the caller skipped it, or the left property is known to be
            // page mode.
            if (!aSkipValidationOnProp && ((genCodeLeft.getPropInfo() == null) || !genCodeLeft.getPropInfo().isModePage()))
            {
              doValidate = "true";
            }
            lhsSetMethod = replace(lhsSetMethod, "<$validate$>", doValidate);
            
            lhsSetMethod.append('\n');
            codeBuffer.append(lhsSetMethod.toString());
          }
        }
        else if (propRhsExp != null && (lhs == null || lhs.length() == 0))
        {
          // With no left side but a template, the template result is emitted as a plain statement.
          codeBuffer.append(tertiaryRight).append(";\n");
        }
        return StringBuilderFactory.exchangeForString(codeBuffer);
      }
      finally
      {
        if (scoped)
        {
          aFua.popStepPage();
        }
      }
    }
    // Nothing to assign: no left side and no decision-rule template.
    return "";
  }

  private static StringBuilder replace(StringBuilder base, String source, String target)
  {
    // Replaces only the first match, changes the builder in place and returns it; for example
    // "set(<$value$>)" with target "5" becomes "set(5)", and a builder without the source is
    // returned unchanged.
    int begin = base.indexOf(source);
    if (begin >= 0)
    {
      int end = begin + source.length();
      base.replace(begin, end, target);
    }
    return base;
  }

  /**
   * @param aFua
   * @param aLeftHandSideProperty
   *          the clipboard property for the left side of the expression
   * @param aLeftHandSideString
   *          the string value of the LHS expression
   * @param aLeftHandSideGeneratedCode
   *          the CodeGenerator being generated for the LHS expression member
   *          property
   * @return boolean true - LHS generates property which is a target and prop
   *         expression was used in the whenExpression; else false
   */
  @Override
  public final boolean checkTargetForDeclarativeExpressions(FirstUseAssembler aFua, ClipboardProperty aLeftHandSideProperty, String aLeftHandSideString, CodeGenerator aLeftHandSideGeneratedCode)
  {
    boolean checkForExpressions = true;
    String pxObjClass;

    // Targets are checked only while editing; in every other case the method returns false.
    if (aFua.isEditing())
    {
      // Don't check expressions for Rule-Obj-Model definitions
      pxObjClass = aFua.getDefinition().getClassName();

      if ((pxObjClass != null) && pxObjClass.equals("Rule-Obj-Model"))
      {
        checkForExpressions = false;
      }

      // If this is a class property - ie has PropInfo then check target
      if (checkForExpressions && (aLeftHandSideGeneratedCode.getPropInfo() != null))
      {
        // Resolve the expression context
        String sClassContext = aFua.getStepPage().getClassName();
        // The expression's class context defaults to the step page class and is only changed when
        // the expression starts with a page name.
        String sEvaluateExpression = aLeftHandSideString;

        // Re-resolve the context if the expression has a prefix - not primary
        if (sEvaluateExpression.charAt(0) != '.')
        {
          // For "Other.Total" the page name is "Other" and the expression becomes ".Total". The
          // class comes from the assembler's known pages, or "@baseclass" if unknown. A "Primary"
          // prefix keeps the step page class.
          int nFirstPeriodLoc = sEvaluateExpression.indexOf('.');
          String sPageName = sEvaluateExpression.substring(0, nFirstPeriodLoc);

          // For most cases the context is the Primary Page so save the time
          if (!sPageName.equalsIgnoreCase("Primary"))
          {
            sClassContext = ((Assembler) aFua).getClassForKnownPage(sPageName);
            if (sClassContext == null)
            {
              sClassContext = "@baseclass";
            }
          }
          sEvaluateExpression = sEvaluateExpression.substring(nFirstPeriodLoc);
        }

        // Check the target against the class that defines the property
        ClassInfo ciPropertyClass = aLeftHandSideGeneratedCode.getClassInfo();
        if (ciPropertyClass != null)
        {
          InfEngUtilsAPI ieUtils = (InfEngUtilsAPI) aFua.getThread().getInfEngUtils();
          // checkTarget returns the key of a conflicting rule, or null. A conflict adds a message
          // with the key after a tab and returns true.
          String sConflictingRuleKey = ieUtils.checkTarget(ciPropertyClass.getClassName(), sClassContext, sEvaluateExpression);
          if (sConflictingRuleKey != null)
          {
            aLeftHandSideProperty.addMessage("ATNParser-DuplicateTarget" + "\t" + sConflictingRuleKey);
            return true;
          }
        }
      }
    }

    return false;
  }

  @Override
  public final void generateSetValue(StringBuffer aBuffer, String aPrm1, String aPrm2)
  {
    // Default form: neither declaratives nor auto-populate are skipped, so no cast, property name
    // or manager is needed.
    generateSetValue(aBuffer, aPrm1, aPrm2, false, false, null, null);
  }

  public final void generateSetValue(StringBuffer aBuffer, String aPrm1, String aPrm2, boolean aSkipDeclaratives, boolean aSkipAutoPopulate, String aPropName, FUAManager aFUAManager)
  {
    String castLHS;

    // Either skip flag casts the target to the extended clipboard property class so the longer
    // setValue form can be called. Only aSkipDeclaratives adds the extra argument.
    if (aSkipDeclaratives || aSkipAutoPopulate)
    {
      // cast the LHS to PegaClipboardProperty so the extended setValue can be called
      StringBuilder buff = StringBuilderFactory.acquire(256);
      buff.append("((com.lanritec.belvarex.priv.clipboard.PegaClipboardProperty)").append(aPrm1).append(')');
      castLHS = StringBuilderFactory.exchangeForString(buff);
    }
    else
    {
      // otherwise no change from parameter variable
      castLHS = aPrm1;
    }

    // A blank value emits a runtime branch: setValue for page, unknown or string modes, and
    // clearValue for every other mode.
    if ("\"\"".equals(aPrm2) || aPrm2.length() == 0)
    {
      oLog.debug("value of right hand side is blank");
      aBuffer.append("if ((").append(aPrm1).append(".getMode() == PropertyInfo.MODE_PAGE) ||");
      aBuffer.append("(").append(aPrm1).append(".getMode() == PropertyInfo.MODE_UNKNOWN) ||");
      aBuffer.append("(").append(aPrm1).append(".getMode() == PropertyInfo.MODE_STRING)) {");
      aBuffer.append(castLHS).append(".setValue(").append(aPrm2);
      if (aSkipDeclaratives)
      {
        generateSkipDeclaratives(aPrm1, aPrm2, aBuffer, aFUAManager, aPropName);
      }
      aBuffer.append(");\n");
      aBuffer.append("} else {\n");
      aBuffer.append(aPrm1).append(".clearValue();\n");
      aBuffer.append("}\n");
    }
    else
    {
      // For example target "p", value "x" with declaratives skipped emits
      // "((…PegaClipboardProperty)p).setValue(x, true);" followed by a newline.
      aBuffer.append(castLHS).append(".setValue(").append(aPrm2);
      if (aSkipDeclaratives)
      {
        generateSkipDeclaratives(aPrm1, aPrm2, aBuffer, aFUAManager, aPropName);
      }
      aBuffer.append(");\n");
    }
  }

  private final void generateSkipDeclaratives(String aPrm1, String aPrm2, StringBuffer aBuffer, FUAManager aFUAManager, String aPropName)
  {
    // Needs a property name, since it records the property with the manager below.
    if (aPropName == null)
    {
      throw new PRRuntimeException("null prop name passed, aPrm1 = " + aPrm1 + ", aPrm2 = ", aPrm2);
    }
    oAvoidAutoChainLog.debug("SET|" + aPrm1 + "|" + aPrm2);
    // Appends the extra true argument inside the open setValue call, then tells the manager the
    // property was used as a "When" declarative.
    aBuffer.append(", true");
    aFUAManager.noteDeclarativePropertyUsed(aPropName, "When");
  }

  /**
   * Callers compare against these constants by identity, which works because only these two
   * objects are ever returned.
   */
  private static final String ERROR_LHS = "left";

  private static final String ERROR_RHS = "right";

  /**
   * An error condition exists if one side is a L,G,l,g and the other side is
   * not same
   */
  protected String detectScalarToListConflicts(CodeGenerator aGenCodeLeft, CodeGenerator aGenCodeRight)
  {
    String errorType = null;

    char lhsMode = aGenCodeLeft.getMode();
    char rhsMode = aGenCodeRight.getMode();

    // A list or group on the left passes only when the right mode is the same character. 'L' and
    // 'l' differ, so the left side is blamed when the right side is scalar or another list kind.
    if (lhsMode == 'L' || lhsMode == 'G' || lhsMode == 'l' || lhsMode == 'g')
    {
      errorType = (lhsMode == aGenCodeRight.getMode()) ? null : ERROR_LHS;
    }
    else if (rhsMode == 'L' || rhsMode == 'G' || rhsMode == 'l' || rhsMode == 'g')
    {
      // A list or group only on the right blames the right side; two scalar modes give null.
      errorType = ERROR_RHS;
    }

    return errorType;
  }

  // for MultiStepContextAssembler
  @Override
  public String generateJavaForPropertySet(ClipboardProperty aClipboardPropLeft, ClipboardProperty aClipboardPropRight, MultiStepContextAssembler aFua, boolean skipValidationOnProp, ClipboardPage aAnalysisPage, String aLeftContext, String aRightContext)
  {
    // The assembler is already a MultiStepContextAssembler, so the casts done when a context is
    // given hold on this route.
    return generateJavaForPropertySetInternal(aClipboardPropLeft, aClipboardPropRight, aFua, skipValidationOnProp, aAnalysisPage, aLeftContext, aRightContext);
  }

  private String generateJavaForPropertySetInternal_71UsingParserAssignment(ClipboardProperty aClipboardPropLeft, ClipboardProperty aClipboardPropRight, FirstUseAssembler aFua, boolean aSkipValidationOnProp, ClipboardPage aAnalysisPage, String aLeftContext, String aRightContext)
  {
    // One error list is shared by both preprocessing calls and the final translation.
    List<String> errors = new ArrayList<String>();
    StringBuilder psCode = new StringBuilder(512);

    // Scope setProperty assignments to one or the other
    if (aLeftContext != null)
    {
      // Optional context prefixes come before the block, for example "targetcontext(X)
      // sourcecontext(Y) {".
      psCode.append("targetcontext(").append(aLeftContext).append(") ");
    }

    if (aRightContext != null)
    {
      psCode.append("sourcecontext(").append(aRightContext).append(") ");
    }
    psCode.append("{\n");

    String leftSide = aClipboardPropLeft.getStringValue();

    // The left side is preprocessed with no expected type.
    String lhs = aFua.preprocessExpression(leftSide, null, errors);

    // Don't allow assignment to constant-values, such as, Param.ParamName :=
    // 'value'
    char c0 = lhs.charAt(0);

    // A left side starting with a quote or a digit is a literal, which cannot be assigned. It gets
    // the same message and throwing block as the other path.
    if ((c0 == '"') || (Character.isDigit(c0)))
    {
      String errorMessage = "PegaEL-InvalidExpression\t" + "The Left hand side of a Property-Set cannot be a constant value";
      aClipboardPropLeft.addMessage(errorMessage);
      StringBuilder msg = StringBuilderFactory.acquire(256 + 2 * errorMessage.length());
      msg.append("{\n/*\n").append(errorMessage).append("\n*/\ncom.pega.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\"").append(errorMessage).append("\",this);\n}");
      return StringBuilderFactory.exchangeForString(msg);
    }
    
    String rightSide = aClipboardPropRight.getStringValue();
    // A null or blank right side becomes the literal "" so the script always has a value.
    if (rightSide == null || rightSide.trim().length() == 0)
    {
      rightSide = "\"\"";
    }

    GeneratedCodeImpl genCodeLeft = null;

    // While editing, the edit passes run first to attach messages. Attribute errors on either
    // property stop with an empty result; otherwise the left result is discarded and generation
    // continues.
    if (aFua.isEditing())
    {
      // Run the edit counterparts first
      genCodeLeft = editLHS(aClipboardPropLeft, aClipboardPropRight, aFua, aSkipValidationOnProp, aAnalysisPage, aLeftContext, aRightContext);
      editRHS(aClipboardPropLeft, aClipboardPropRight, aFua, aSkipValidationOnProp, aAnalysisPage, aLeftContext, aRightContext, genCodeLeft);

      if (aClipboardPropLeft.hasAttrError() || aClipboardPropRight.hasAttrError())
      {
        // Introduced syntax errors
        return "";
      }      

      // No errors, here we fall through to generate the code and produce warnings etc
      genCodeLeft = null;
    }

    if (rightSide.indexOf("+=") == 0)
    {
      // The local parameter's declared type is compared in lowercase because lookupLocalType
      // lowercases it; only a StringBuffer local keeps "+=" as "=".
      if ("stringbuffer".equals(lookupLocalType(lhs, aFua)))
      {
        rightSide = rightSide.substring(1);
      }
      else
      {
        rightSide = StringUtils.concat(0, "= ", leftSide, " + ", rightSide.substring(2));
      }
    }
    else if (rightSide.indexOf("*=") == 0)
    {
      rightSide = StringUtils.concat(0, "= ", leftSide, " * (", rightSide.substring(2), ")");
    }
    else if (rightSide.indexOf("/=") == 0)
    {
      rightSide = StringUtils.concat(0, "= ", leftSide, " / (", rightSide.substring(2), ")");
    }
    else if (rightSide.indexOf("-=") == 0)
    {
      rightSide = StringUtils.concat(0, "= ", leftSide, " - (", rightSide.substring(2), ")");
    }
    else if (rightSide.indexOf("%=") == 0)
    {
      rightSide = StringUtils.concat(0, "= ", leftSide, " % (", rightSide.substring(2), ")");
    }

    // genCodeLeft is null on every path here, so the right side is always preprocessed with the
    // date-time preprocessor type instance.
    GeneratedCode genCodeForRHSEval = genCodeLeft == null ? GeneratedCodeImpl.getDateTimeForPreprocessorTypeInstance() : genCodeLeft;
    String rhs = aFua.preprocessExpression(rightSide, genCodeForRHSEval, errors);

    ClipboardPage page = aClipboardPropRight.getParentPage();
    // The parent page's hash code links the assignment-context marker to the map entry. For hash
    // 12345 the script reads "#assignmentcontext (12345) : " and the map key is "12345".
    String id = String.valueOf(page.hashCode());

    Map<String, ClipboardPage> pages = new HashMap<String, ClipboardPage>();
    pages.put(id, page);

    psCode.append("#assignmentcontext (").append(id).append(") : ");
    // "::=" is written when validation is skipped and ":=" otherwise; for example ".A" and "1"
    // give ".A := 1;".
    psCode.append(lhs).append((aSkipValidationOnProp) ? " ::= " : " := ").append(rhs).append(";\n");
    psCode.append("}\n");

    String theCode = null;
    // The translator gets the whole script, the page map and the shared error list, and its output
    // is returned as it is.
    theCode = aFua.translateCodeBlock(psCode.toString(), pages, false, errors);
    return theCode;
  }

  private GeneratedCodeImpl editLHS(ClipboardProperty aClipboardPropLeft, ClipboardProperty aClipboardPropRight, FirstUseAssembler aFua, boolean aSkipValidationOnProp, ClipboardPage aAnalysisPage, String aLeftContext, String aRightContext)
  {
    // Returns null when the left side is blank. Otherwise it runs the edit counterpart of the left
    // translation, under the same optional left scope.
    GeneratedCodeImpl genCodeLeft = null;
    String lhs = aClipboardPropLeft.getStringValue();
    boolean scopedLHS = false;
    if (lhs != null && lhs.length() > 0)
    {
      // Scope setProperty assignments to one or the other
      scopedLHS = aLeftContext != null && ((MultiStepContextAssembler) aFua).pushScopeAsStep(aLeftContext, true);
      try
      {
        genCodeLeft = FUAJavaGenerateHelper.editExpression(lhs, aClipboardPropLeft, GeneratedCodeImpl.getLHSForPropertySetInstance(), aFua, false, (aAnalysisPage != null) ? aAnalysisPage.getProperty(".pyPropertiesNameAST") : null, false);
      }
      finally
      {
        if (scopedLHS)
        {
          aFua.popStepPage();
        }
      }
    }
    return genCodeLeft;
  }

  private GeneratedCodeImpl editRHS(ClipboardProperty aClipboardPropLeft, ClipboardProperty aClipboardPropRight, FirstUseAssembler aFua, boolean aSkipValidationOnProp, ClipboardPage aAnalysisPage, String aLeftContext, String aRightContext, GeneratedCodeImpl genCodeLeft)
  {
    GeneratedCodeImpl genCodeRight = null;
    
    // The cast is reached only when a right context is given; the scope is popped in finally.
    boolean scoped = aRightContext != null && ((MultiStepContextAssembler) aFua).pushScopeAsStep(aRightContext, true);

    if (scoped)
    {
      // Marks the left code as needing a variable when scoped. This assumes a left result was
      // produced.
      genCodeLeft.setMustHaveVariable(true);
    }
    try
    {
      String rightside = aClipboardPropRight.getStringValue();
      int leftSideType = 0;
      String pyParamType = "";
      if (rightside != null)
      {
        rightside = rightside.trim();
        String leftside = aClipboardPropLeft.getStringValue();
        if (genCodeLeft != null)
        {
          leftSideType = genCodeLeft.getGeneratedType();
          pyParamType = genCodeLeft.getJavaType();
        }
        // Mirrors the compound-operator rewrite of the main path, so the edit pass checks the same
        // text that generation will produce.
        if (rightside.indexOf("+=") == 0)
        {
          if (!(leftSideType == 2 && pyParamType == TypeCodesJavaImpl.STRING_BUFFER.getName()))
          {
            rightside = StringUtils.concat(0, "= ", leftside, " + ", rightside.substring(2));
          }
        }
        else if (rightside.indexOf("*=") == 0)
        {
          rightside = StringUtils.concat(0, "= ", leftside, " * (", rightside.substring(2), ")");
        }
        else if (rightside.indexOf("/=") == 0)
        {
          rightside = StringUtils.concat(0, "= ", leftside, " / (", rightside.substring(2), ")");
        }
        else if (rightside.indexOf("-=") == 0)
        {
          rightside = StringUtils.concat(0, "= ", leftside, " - (", rightside.substring(2), ")");
        }
        else if (rightside.indexOf("%=") == 0)
        {
          rightside = StringUtils.concat(0, "= ", leftside, " % (", rightside.substring(2), ")");
        }
        // A blank right side is checked as the literal "".
        if ("\"\"".equals(rightside) || rightside.length() == 0 || "".equals(rightside))
        {
          rightside = "\"\"";
        }

        if (genCodeRight == null)
        {
          // genCodeRight is still null here on every path, so the edit translation always runs
          // when a right side exists.
          genCodeRight = FUAJavaGenerateHelper.editExpression(rightside, aClipboardPropRight, genCodeLeft, aFua, false, (aAnalysisPage != null) ? aAnalysisPage.getProperty(".pyPropertiesValueAST") : null, true);
        }
      }
    }
    finally
    {
      if (scoped)
      {
        aFua.popStepPage();
      }
    }

    return genCodeRight;
  }

  private String lookupLocalType(String aName,FirstUseAssembler aFUA)
  {
    String param = aName.trim();
    // Matches the "local." prefix without regard to case; for example "Local.Buf" looks up "Buf",
    // and names shorter than the prefix fail the match.
    if ("local.".regionMatches(true, 0, param, 0, 6))
    {
      param = param.substring(6);
      ClipboardProperty localList = aFUA.getLocalParameters();
      if (localList != null)
      {
        Iterator pli = localList.iterator();
        while (pli.hasNext())
        {
          ClipboardPage cp = ((ClipboardProperty) pli.next()).getPageValue();
          // Searches each local parameter page for a matching name and returns its type in
          // lowercase, so a "StringBuffer" entry gives "stringbuffer".
          if (cp.getString("pyParametersParamName").equals(param))
          {
            String typeString = cp.getString("pyParametersParamType");
            return typeString.toLowerCase();
          }
        }
      }
    }
    // Returns null for names without the prefix, for a missing parameter list, or for no matching
    // parameter.
    return null;

  }
}
