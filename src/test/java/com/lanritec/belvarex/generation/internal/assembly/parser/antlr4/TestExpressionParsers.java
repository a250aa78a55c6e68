/*
 * Drives the generated expression parsers through Antlr4Interface with a test context whose node
 * factory builds TextNode objects that hold only text, so the shape of an analyzed tree can be
 * compared as one string. Context puts errors and messages into one list and never blocks code
 * generation. Its constructor flag answers getGenerateForCodeBlock, which selects expression or
 * code-block parsing. The tests cover precedence and operator normalisation, a code block with
 * source and target contexts, a syntax error, and the when-expression grammar run directly through
 * runParser.
 */
package com.lanritec.belvarex.generation.internal.assembly.parser.antlr4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanritec.belvarex.generation.internal.assembly.antlr4.Antlr4Definition;
import com.lanritec.belvarex.generation.internal.assembly.antlr4.IAbstractParseContext;
import com.lanritec.belvarex.generation.internal.assembly.antlr4.IPRNodeInfo;
import com.lanritec.belvarex.generation.internal.assembly.antlr4.PRNodeFactory;
import com.lanritec.belvarex.generation.internal.assembly.antlr4.ParsedExpressionResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The expression parsers generated from the grammars, run through Antlr4Interface with their
 * analyzers: what the analyzers make of a parse shows in the text of the nodes they build.
 */
public class TestExpressionParsers {

  /** A node that is its text, as the analyzers compose it. */
  private static final class TextNode implements IPRNodeInfo {
    /**
     * Not final, because analyzers rewrite a node's text through setText after it is built.
     */
    private String mText;
    /**
     * Only nodes made by createReferenceNodeInfo are marked as references.
     */
    private final boolean mReference;

    TextNode(String aText, boolean aReference) {
      mText = aText;
      mReference = aReference;
    }

    public String getText() { return mText; }
    public void setText(String aText) { mText = aText; }
    public void setValidateAfterAssignment(boolean aValue) { }
    public boolean isReferenceNodeInfo() { return mReference; }
  }

  private static final class Context implements IAbstractParseContext {
    final boolean mCodeBlock;
    final List<String> mErrors = new ArrayList<String>();

    Context(boolean aCodeBlock) { mCodeBlock = aCodeBlock; }

    public PRNodeFactory getPRNodeFactory() {
      return new PRNodeFactory() {
        // Assignment nodes start with null text. The expected code-block output shows the analyzer
        // later fills it with the target, := and the source.
        public IPRNodeInfo createAssignmentNodeInfo(String aTargetContext, IPRNodeInfo aTarget, IPRNodeInfo aSource) { return new TextNode(null, false); }
        public IPRNodeInfo createBlockNodeInfo(String aDecl, String aContext, List<IPRNodeInfo> aBody) {
          // Block text is the first argument, '>', the second argument, then each statement
          // followed by a semicolon; in the code-block test these are .Orders and .Lines.
          StringBuilder text = new StringBuilder(aDecl + ">" + aContext + " {");
          for (IPRNodeInfo statement : aBody) text.append(' ').append(statement.getText()).append(';');
          return new TextNode(text.append(" }").toString(), false);
        }
        // Constants print as type:text, for example INTEGER:2, so the type the parser chose shows
        // in the result.
        public IPRNodeInfo createConstantNodeInfo(IPRNodeInfo.ConstantType aType, String aText) { return new TextNode(aType + ":" + aText, false); }
        // Operator nodes keep only the text they are given; the operands and parentheses seen in
        // results are composed by the analyzer into that text.
        public IPRNodeInfo createOperatorNodeInfo(IPRNodeInfo aLeft, IPRNodeInfo aRight, String aText, String aType, IAbstractParseContext aParseContext) { return new TextNode(aText, false); }
        public IPRNodeInfo createOperatorNodeInfo(IPRNodeInfo aLeft, IPRNodeInfo aCenter, IPRNodeInfo aRight, String aText, IAbstractParseContext aParseContext) { return new TextNode(aText, false); }
        // Functions print their argument count, not their arguments, so the addDays call with .d
        // and 1 prints addDays(2).
        public IPRNodeInfo createFunctionNodeInfo(String aForm, String aRuleset, String aLibrary, String aName, StringBuffer aArgsText, List<IPRNodeInfo> aArgs) {
          return new TextNode(aForm + " " + aRuleset + ":" + aLibrary + "." + aName + "(" + aArgs.size() + ")", false);
        }
        // Page nodes print their name followed by their parameter names only, so D_Customer[ID:
        // .CustID] becomes D_Customer[ID].
        public IPRNodeInfo createPageNodeInfo(String aPageName, Map<String, IPRNodeInfo> aParams) { return new TextNode(aPageName + aParams.keySet(), false); }
        public IPRNodeInfo createReferenceNodeInfo(String aText) { return new TextNode(aText, true); }
        public IPRNodeInfo createReferenceNodeInfo(String aText, List<IPRNodeInfo> aElementInfo, List<String> aIndexStrings, IPRNodeInfo aPage) { return new TextNode(aText, true); }
        public IPRNodeInfo createSuffixNodeInfo(String aName) { return new TextNode(aName, false); }
        public IPRNodeInfo createSuffixNodeInfo(String aName, String aText, IPRNodeInfo.SelectorType aSelType, String aSelValue, IPRNodeInfo aSelNode) { return new TextNode(aText, false); }
        public IPRNodeInfo createKeywordNodeInfo(String aKey, String aValue, IPRNodeInfo aValueExpression, IPRNodeInfo aContextReference, String aCodeGenHint) { return new TextNode("kw " + aKey + aValue, false); }
      };
    }

    /**
     * Errors and messages share one list, so tests that expect no errors also require no messages.
     */
    public void addError(String aError) { mErrors.add(aError); }
    public void addMessage(String aMessage) { mErrors.add(aMessage); }
    /**
     * Always false, so an earlier error never stops the analysis.
     */
    public boolean hasErrorPreventingCodeGeneration() { return false; }
    public void setErrorPreventingCodeGeneration(boolean aValue) { }
    /**
     * No semantic checks are made by this context; it answers with a result built from null.
     */
    public ParsedExpressionResult applySemantics(IPRNodeInfo aTree) { return new ParsedExpressionResult(null); }
    public boolean getGenerateForCodeBlock() { return mCodeBlock; }
  }

  /**
   * Parses one expression in expression mode and fails, using the expression as the message, if
   * anything was recorded; it then returns the tree's text.
   */
  private static String expression(String aExpression) {
    Context context = new Context(false);
    ParsedExpressionResult result = Antlr4Interface.doSemanticAnalysis(aExpression, context);
    assertEquals(aExpression, new ArrayList<String>(), context.mErrors);
    return result.getELTree().getText();
  }

  @Test
  public void expressionsKeepPrecedenceAndNormalizeOperators() {
    // A single = becomes == and * groups before +, so .a + 2 * 3 = 7 reads as ((.a + (2 * 3)) ==
    // 7).
    assertEquals("( ( .a + ( INTEGER:2 * INTEGER:3 ) ) == INTEGER:7 )", expression(".a + 2 * 3 = 7"));
    // <> is normalised to !=, the indexed reference stays as written, and true becomes a TRUE
    // constant.
    assertEquals("( ( Page.List(3).Name != QUOTED_STRING:\"x\" ) || TRUE:true )", expression("Page.List(3).Name <> \"x\" || true"));
    // The ternary prints as a condition in an extra pair of parentheses, then ?, then the two
    // branches joined by a colon.
    assertEquals("( ( ( .a > INTEGER:3 ) )? INTEGER:1:INTEGER:2 )", expression(".a > 3 ? 1 : 2"));
    assertEquals("@ Pega-RULES:DateTime.addDays(2)", expression("@(Pega-RULES:DateTime).addDays(.d, 1)"));
    assertEquals("D_Customer[ID].Name", expression("D_Customer[ID: .CustID].Name"));
  }

  @Test
  public void codeBlockTakesItsSourceAndTarget() {
    Context context = new Context(true);
    // The context flag selects code-block mode, and the block names a target and a source context
    // before its statements.
    ParsedExpressionResult result = Antlr4Interface.doSemanticAnalysis("targetcontext(.Lines) sourcecontext(.Orders) { .Total := .Price * .Qty; .Count = 1 }", context);
    assertEquals(new ArrayList<String>(), context.mErrors);
    // Both := and = inside the block come out as :=, and the last statement, written without a
    // semicolon, still ends with one.
    assertEquals(".Orders>.Lines { .Total := ( .Price * .Qty ); .Count := INTEGER:1; }", result.getELTree().getText());
  }

  @Test
  public void syntaxErrorIsReportedAndNothingIsBuilt() {
    Context context = new Context(false);
    // The * operator has no left operand, which is a syntax error.
    ParsedExpressionResult result = Antlr4Interface.doSemanticAnalysis(".a + * 2", context);
    // A syntax error leaves no tree and records exactly one error, whose code is followed by a
    // tab.
    assertNull(result.getELTree());
    assertEquals(1, context.mErrors.size());
    assertTrue(context.mErrors.get(0), context.mErrors.get(0).startsWith("PegaEL-InvalidExpression\t"));
  }

  @Test
  public void whenTestsMapWordOperatorsAndKeywords() {
    // Looks up the when-expression grammar by name and start rule and runs it directly, without
    // doSemanticAnalysis.
    Antlr4Definition definition = Antlr4Interface.getParserDefinitionFor("JspWhen71Expr", "initExpression");
    Context context = new Context(false);
    IPRNodeInfo node = (IPRNodeInfo) Antlr4Interface.runParser(definition, ".pyStatus = \"New\" AND NOT $mode-display OR Page.List(2).Name <> ''", context);
    assertEquals(new ArrayList<String>(), context.mErrors);
    // Operators print here without spaces: AND becomes &&, OR becomes ||, = becomes == and <>
    // becomes !=, while NOT stays a word joined to its operand.
    assertEquals("(((.pyStatus==QUOTED_STRING:\"New\")&&NOT$mode-display)||(Page.List(2).Name!=QUOTED_STRING:''))", node.getText());
  }
}
