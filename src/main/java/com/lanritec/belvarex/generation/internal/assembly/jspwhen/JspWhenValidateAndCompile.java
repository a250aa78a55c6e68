/*
 * Turns a parsed when test tree into a flat list of prefix-order elements, or records that the
 * tree cannot be compiled. A public compile or validate call resets the shared state and walks the
 * tree from compileNode, which dispatches to the constant, operator, keyword and reference
 * methods; operators recurse back through compileNode for their operands. Every method appends to
 * mElements, and an uncompilable part clears mCompilable through unsupported while the walk goes
 * on. getExpressionElements then joins the list, and returns null if any part failed.
 */
package com.lanritec.belvarex.generation.internal.assembly.jspwhen;

import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRConstantNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PROperatorNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRReferenceNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.TypeCodesConstantForm;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.List;

/**
 * Validates the parsed tree of a stream when test and compiles it into the element list that
 * JspWhenEvaluate runs: elements in prefix order, each preceded by a NUL character, each an
 * operation char, a type char and a payload:
 * <ul>
 * <li>constants: {@code ci} integer, {@code cd} decimal, {@code cq} text, {@code ct} true, {@code cf} false</li>
 * <li>operators: {@code o1} unary ({@code !}, {@code -}), {@code o2} binary, followed by their operands</li>
 * <li>{@code ar} a bare name: a when rule, or else a property of the step page</li>
 * <li>{@code pp} a parameter ({@code param.X}), {@code rr} a property reference</li>
 * <li>{@code kk} a reserved keyword ({@code $mode-input}, {@code $page-name}, ...), {@code kt} {@code $this}
 *     with its qualifiers</li>
 * <li>{@code jr} / {@code jt} a property test {@code property:member} on a reference or on {@code $this}
 *     ({@code .Prop{isEmpty}}, {@code $this{MODE_LIST}})</li>
 * </ul>
 * A form that the evaluator has no element for ($is-present, $has-value, % keywords, a reference
 * with a selector expression) leaves the expression uncompiled, so the stream falls back to the
 * runtime interpreter of the expression's text.
 */
public class JspWhenValidateAndCompile
{
  private static final String VERSION = ModuleVersion.register("$Id: JspWhenValidateAndCompile.java $"); //$NON-NLS-1$

  private static final LogHelper oLog = new LogHelper(JspWhenValidateAndCompile.class);

  private static final char SEP = '\0';

  /** Optional class of an effective date restriction; none of the compiled forms is a class accessor. */
  private final String mUseClassName;

  /**
   * Elements in the order they are appended: an operator's own element always comes before its
   * operands' elements, giving prefix order; for example a && !b becomes o2&&, ara, o1!, arb.
   */
  private final List<String> mElements = new ArrayList<String>();

  /**
   * Cleared by unsupported, so a single uncompilable part makes getExpressionElements return null
   * even though the other elements are still collected.
   */
  private boolean mCompilable = true;

  /** False once a part is found that no evaluator can run: an unknown $ keyword, a missing operand. */
  private boolean mValid = true;

  public JspWhenValidateAndCompile()
  {
    this(null);
  }

  public JspWhenValidateAndCompile(String aUseClassName)
  {
    mUseClassName = aUseClassName;
  }

  /**
   * Compiles the tree; with aValidate, each form that cannot be compiled is reported to the
   * context's messages.
   */
  public void compileExpressionTree(JspWhenContext aContext, PRNodeInfo aTree, boolean aValidate)
  {
    // Resetting all three fields lets one instance compile several trees in turn without elements
    // or flags carrying over.
    mElements.clear();
    mCompilable = true;
    mValid = true;
    compileNode(aContext, aTree, aValidate);
  }

  /**
   * Compiles the tree, reporting what cannot be compiled; false when a part is invalid (an
   * unknown $ keyword, a missing operand), true also when a part is left to the runtime
   * interpreter.
   */
  public boolean validateExpressionTree(JspWhenContext aContext, PRNodeInfo aTree)
  {
    compileExpressionTree(aContext, aTree, true);
    // mValid stays true when parts were only left to the runtime interpreter, so callers tell a
    // broken test from an uncompiled one by this result and by getExpressionElements.
    return mValid;
  }

  /**
   * The compiled elements, each preceded by a NUL character; null when the expression (or a part
   * of it) could not be compiled.
   */
  public String getExpressionElements()
  {
    // An empty list also yields null, as when no tree has been compiled since the last reset.
    if (!mCompilable || mElements.isEmpty())
    {
      return null;
    }
    StringBuilder result = new StringBuilder(128);
    for (String element : mElements)
    {
      result.append(SEP).append(element);
    }
    return result.toString();
  }

  /**
   * Only marks the expression uncompilable and does not stop the walk, so a validating pass
   * reports every uncompilable part of the tree, not just the first.
   */
  private void unsupported(JspWhenContext aContext, boolean aValidate, String aWhat, PRNodeInfo aNode)
  {
    mCompilable = false;
    if (aValidate)
    {
      aContext.addMessage("when test: " + aWhat + " '" + (aNode == null ? "" : aNode.getText()) + "' cannot be compiled; it is evaluated at runtime"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
    if (oLog.isDebugEnabled())
    {
      oLog.debug("Uncompiled when test part: " + aWhat + " " + (aNode == null ? "" : aNode.getText())); //$NON-NLS-1$ //$NON-NLS-2$
    }
  }

  private void compileNode(JspWhenContext aContext, PRNodeInfo aNode, boolean aValidate)
  {
    // A null child, such as a binary operator without a right operand, makes the test both invalid
    // and uncompilable.
    if (aNode == null)
    {
      mValid = false;
      unsupported(aContext, aValidate, "missing operand", null); //$NON-NLS-1$
    }
    else if (aNode instanceof PRConstantNodeInfo)
    {
      compileConstant(aContext, (PRConstantNodeInfo) aNode, aValidate);
    }
    else if (aNode instanceof PROperatorNodeInfo)
    {
      compileOperator(aContext, (PROperatorNodeInfo) aNode, aValidate);
    }
    else if (aNode instanceof PRKeywordNodeInfo)
    {
      compileKeyword(aContext, (PRKeywordNodeInfo) aNode, aValidate);
    }
    else if (aNode instanceof PRReferenceNodeInfo)
    {
      compileReference(aContext, (PRReferenceNodeInfo) aNode, aValidate);
    }
    else
    {
      unsupported(aContext, aValidate, "expression", aNode); //$NON-NLS-1$
    }
  }

  private void compileConstant(JspWhenContext aContext, PRConstantNodeInfo aNode, boolean aValidate)
  {
    TypeCodesConstantForm form = aNode.getConstantForm();
    String text = aNode.getText();
    if (form == TypeCodesConstantForm.TRUE)
    {
      mElements.add("ct"); //$NON-NLS-1$
    }
    else if (form == TypeCodesConstantForm.FALSE)
    {
      mElements.add("cf"); //$NON-NLS-1$
    }
    else if (form == TypeCodesConstantForm.INTEGER || form == TypeCodesConstantForm.LONG)
    {
      // Integer and long constants share ci, and double and float share cd; the literal text
      // follows unchanged.
      mElements.add("ci" + text); //$NON-NLS-1$
    }
    else if (form == TypeCodesConstantForm.DOUBLE || form == TypeCodesConstantForm.FLOAT)
    {
      mElements.add("cd" + text); //$NON-NLS-1$
    }
    else if (form == TypeCodesConstantForm.QUOTED_STRING)
    {
      mElements.add("cq" + unquote(text)); //$NON-NLS-1$
    }
    else
    {
      unsupported(aContext, aValidate, "constant", aNode); //$NON-NLS-1$
    }
  }

  /**
   * The text of a quoted constant without its quotes, its escapes resolved ('' inside single
   * quotes is one quote).
   */
  private static String unquote(String aText)
  {
    // Text shorter than two characters cannot hold an opening and a closing quote, so it is
    // returned as is, with null becoming an empty string.
    if (aText == null || aText.length() < 2)
    {
      return aText == null ? "" : aText; //$NON-NLS-1$
    }
    char quote = aText.charAt(0);
    // Text with no matching quote at both ends is returned unchanged.
    if ((quote != '"' && quote != '\'') || aText.charAt(aText.length() - 1) != quote)
    {
      return aText;
    }
    StringBuilder result = new StringBuilder(aText.length());
    for (int i = 1; i < aText.length() - 1; i++)
    {
      char c = aText.charAt(i);
      // A backslash takes the next character literally, so "a\"b" gives a"b; a backslash just
      // before the closing quote has no next character and is kept.
      if (c == '\\' && i + 1 < aText.length() - 1)
      {
        result.append(aText.charAt(++i));
      }
      else if (c == '\'' && quote == '\'' && i + 1 < aText.length() - 1 && aText.charAt(i + 1) == '\'')
      {
        result.append('\'');
        i++;
      }
      else
      {
        result.append(c);
      }
    }
    return result.toString();
  }

  private void compileOperator(JspWhenContext aContext, PROperatorNodeInfo aNode, boolean aValidate)
  {
    String op = aNode.getOperatorText();
    // A third operand marks the conditional operator, which has no element, so its operands are
    // not compiled either.
    if (aNode.getOperand3() != null)
    {
      unsupported(aContext, aValidate, "conditional operator", aNode); //$NON-NLS-1$
      return;
    }
    if (aNode.getOperand2() == null)
    {
      // NOT is the word form of !
      if ("NOT".equalsIgnoreCase(op)) //$NON-NLS-1$
      {
        op = "!"; //$NON-NLS-1$
      }
      // The operator text follows o1 directly, for example o1! or o1-, and the single operand is
      // compiled next.
      mElements.add("o1" + op); //$NON-NLS-1$
      compileNode(aContext, aNode.getOperand1(), aValidate);
    }
    else
    {
      if ("&&".equals(op) || "||".equals(op)) //$NON-NLS-1$ //$NON-NLS-2$
      {
        // Counts each binary && and || on the context across the walk; this method never resets
        // the count.
        aContext.mNumLogicalOps++;
      }
      mElements.add("o2" + op); //$NON-NLS-1$
      compileNode(aContext, aNode.getOperand1(), aValidate);
      compileNode(aContext, aNode.getOperand2(), aValidate);
    }
  }

  private void compileReference(JspWhenContext aContext, PRReferenceNodeInfo aNode, boolean aValidate)
  {
    String text = aNode.getText();
    // A reference with parentheses is compiled only when all its selectors are plain; Rows(.Idx)
    // is left to the runtime interpreter.
    if (text == null || text.length() == 0 || text.indexOf('(') >= 0 && !hasPlainSelectors(text))
    {
      unsupported(aContext, aValidate, "reference", aNode); //$NON-NLS-1$
    }
    else if (text.regionMatches(true, 0, "param.", 0, "param.".length())) //$NON-NLS-1$ //$NON-NLS-2$
    {
      mElements.add("pp" + text); //$NON-NLS-1$
    }
    else if (text.indexOf('.') < 0 && text.indexOf('(') < 0)
    {
      mElements.add("ar" + text); //$NON-NLS-1$
    }
    else
    {
      mElements.add("rr" + text); //$NON-NLS-1$
    }
  }

  /**
   * True when every selector of the reference is empty, a name or an integer: the forms the
   * property lookup of the evaluator resolves itself.
   */
  private static boolean hasPlainSelectors(String aText)
  {
    int open = aText.indexOf('(');
    while (open >= 0)
    {
      int close = aText.indexOf(')', open);
      // An unclosed parenthesis rejects the reference.
      if (close < 0)
      {
        return false;
      }
      for (int i = open + 1; i < close; i++)
      {
        char c = aText.charAt(i);
        // A selector such as (3) or (my-row) passes; any dot, space or operator inside fails, and
        // an empty pair () passes because the loop does not run.
        if (!Character.isLetterOrDigit(c) && c != '_' && c != '-')
        {
          return false;
        }
      }
      // The search resumes after the closing parenthesis, so Rows(3).Cols(2) checks both
      // selectors.
      open = aText.indexOf('(', close);
    }
    return true;
  }

  private void compileKeyword(JspWhenContext aContext, PRKeywordNodeInfo aNode, boolean aValidate)
  {
    String param = aNode.getKeywordParam();
    String member = null;
    if (param != null)
    {
      // The braces of a property test hold its member: {isEmpty}, {MODE_LIST}
      member = param.trim();
      if (member.startsWith("{") && member.endsWith("}")) //$NON-NLS-1$ //$NON-NLS-2$
      {
        // Text without braces is kept as trimmed, so the member is the whole parameter.
        member = member.substring(1, member.length() - 1).trim();
      }
    }

    if (aNode.isIsReferenceMethod())
    {
      PRReferenceNodeInfo ref = aNode.getReferenceParam();
      // A reference that already holds a colon is left uncompiled, because the jr element itself
      // joins reference and member with a colon.
      if (member.length() == 0 || ref.getText() == null || ref.getText().indexOf(':') >= 0)
      {
        unsupported(aContext, aValidate, "property test", aNode); //$NON-NLS-1$
      }
      else
      {
        mElements.add("jr" + ref.getText() + ":" + member); //$NON-NLS-1$ //$NON-NLS-2$
      }
      return;
    }

    StreamKeywords keyword = aNode.getKeyword();
    if (keyword == null)
    {
      // Only names that start with $ are reported and marked invalid; another unrecognized keyword
      // is only left to the runtime interpreter.
      if (aValidate && aNode.getKeywordName() != null && aNode.getKeywordName().startsWith("$")) //$NON-NLS-1$
      {
        aContext.addMessage("when test: " + aNode.getKeywordName() + " is not a recognized keyword"); //$NON-NLS-1$ //$NON-NLS-2$
      }
      if (aNode.getKeywordName() != null && aNode.getKeywordName().startsWith("$")) //$NON-NLS-1$
      {
        mValid = false;
      }
      unsupported(aContext, aValidate, "keyword", aNode); //$NON-NLS-1$
      return;
    }
    // A recognized keyword applied to a reference has no element, so it stays uncompiled.
    if (aNode.getReferenceParam() != null)
    {
      unsupported(aContext, aValidate, "keyword on a reference", aNode); //$NON-NLS-1$
      return;
    }

    // Qualifiers default to an empty string, so $this alone compiles to kt and $this{X} to jt:X.
    String qualifiers = aNode.getQualifiedRefString() == null ? "" : aNode.getQualifiedRefString(); //$NON-NLS-1$
    switch (keyword)
    {
      case THIS:
        if (member != null)
        {
          if (member.length() == 0)
          {
            unsupported(aContext, aValidate, "property test", aNode); //$NON-NLS-1$
          }
          else
          {
            mElements.add("jt" + qualifiers + ":" + member); //$NON-NLS-1$ //$NON-NLS-2$
          }
        }
        else
        {
          mElements.add("kt" + qualifiers); //$NON-NLS-1$
        }
        break;
      case MODE_INPUT:
      case MODE_DISPLAY:
      case INPUT_ENABLED:
      case SAVE:
      case THIS_VALUE:
      case THIS_NAME:
      case THIS_DEFINITION:
      case THIS_MESSAGE:
      case THIS_QUALIFIER:
      case PAGE_NAME:
      case PAGE_CLASS:
      case PAGE_MESSAGE:
      case PAGE_ALL_MESSAGES:
      case PAGE_DEFINITION:
      case STREAM_DEFINITION:
      case STREAM_HANDLE:
        // A kk element carries only the key name, so any qualifier or brace member would be lost
        // and the keyword is left uncompiled instead.
        if (member != null || qualifiers.length() > 0)
        {
          unsupported(aContext, aValidate, "qualified keyword", aNode); //$NON-NLS-1$
        }
        else
        {
          mElements.add("kk" + keyword.getKeyName()); //$NON-NLS-1$
        }
        break;
      default:
        // $is-present and $has-value are directives of the runtime interpreter
        unsupported(aContext, aValidate, "keyword", aNode); //$NON-NLS-1$
        break;
    }
  }
}
