/*
 * Translates the test expression of a When rule into a Java boolean expression for generated
 * stream code, or yields null when that cannot be done. processExpression drives the work:
 * processTestExpression scans the text one character at a time and feeds tokens and operators to
 * addPart, addOperator, startNewExpression and endExpression, which grow a tree of Expression
 * nodes under mOuterExpression while mCurrentExpression marks the node being filled. A bare name
 * that could be a When rule or a property waits as an AmbiguousTerm until an operator, a closing
 * parenthesis, a leading '!' or the final resolveAmbiguities pass settles it. Each literal in the
 * generated code goes through addParameter, so the Java names aParamN while the matching
 * declarations and arguments collect in two buffers that getMethodParamDeclaration and
 * getMethodInvocationArgs return. An IllegalStateException anywhere along the way abandons
 * inlining.
 */
package com.lanritec.belvarex.generation.internal.stream.taghandler;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.generation.internal.stream.StreamBuilderAssembler;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * Processes a "Test" expression of a When rule.
 */
public class WhenExpression
{
  private static final String VERSION = ModuleVersion.register( "$Id: WhenExpression.java 113561 2014-11-20 08:56:33Z SampleDeveloper $" ); //$NON-NLS-1$

  protected final static LogHelper oLog = new LogHelper(WhenExpression.class);

  /**
   * Directive keywords matched by interpretString, ignoring case; $save, $is-present, $has-value,
   * $this-definition, $page-definition and $stream-definition are matched as prefixes so that a
   * parenthesised argument can follow the keyword.
   */
  private static final String MODE_INPUT = "$mode-input"; //$NON-NLS-1$
  private static final String MODE_DISPLAY = "$mode-display"; //$NON-NLS-1$
  private static final String SAVE = "$save"; //$NON-NLS-1$
  private static final String IS_PRESENT = "$is-present"; //$NON-NLS-1$
  private static final String HAS_VALUE = "$has-value";  //$NON-NLS-1$
  private static final String INPUT_ENABLED = "$input-enabled"; //$NON-NLS-1$
  private static final String THIS = "$this"; //$NON-NLS-1$
  private static final String THIS_VALUE = "$this-value"; //$NON-NLS-1$
  private static final String THIS_NAME = "$this-name"; //$NON-NLS-1$
  private static final String THIS_DEFINITION = "$this-definition"; //$NON-NLS-1$
  private static final String THIS_MESSAGE = "$this-message"; //$NON-NLS-1$
  private static final String THIS_QUALIFIER = "$this-qualifier"; //$NON-NLS-1$
  private static final String PAGE_NAME = "$page-name"; //$NON-NLS-1$
  private static final String PAGE_CLASS = "$page-class"; //$NON-NLS-1$
  private static final String PAGE_MESSAGE = "$page-message"; //$NON-NLS-1$
  private static final String PAGE_ALL_MESSAGES = "$page-allmessages"; //$NON-NLS-1$
  private static final String PAGE_DEFINITION = "$page-definition"; //$NON-NLS-1$
  private static final String STREAM_DEFINITION = "$stream-definition"; //$NON-NLS-1$
  private static final String STREAM_HANDLE = "$stream-handle"; //$NON-NLS-1$
  
  /**
   * Root of the parse tree. addOperator replaces it with a new root when an operator follows a
   * complete top-level comparison, so it can change after construction.
   */
  private Expression mOuterExpression;   // Outer-most/top of expression
  /**
   * Node that the next token or operator is written into. startNewExpressionInternal and
   * addOperator move it down to a new child, and endExpression moves it back up to the parent.
   */
  private Expression mCurrentExpression; // Current expression to write to (manually maintained reference)

  final WhenExpression mThisExpression;  // Reference back to this instance for use in inner class
  final WhenTagHandler mWhenTagHandler;
  final StreamBuilderAssembler mAssembler;
  /**
   * Text that processExpression parses, after the constructor may have appended "==true".
   */
  final String mTestExpression;

  /**
   * Only EQUALS, NOT_EQUALS, AND and OR can be turned into Java by Expression.getJava; the
   * ordering operators are parsed but make getJava throw, so an expression that uses them yields
   * null from processExpression.
   */
  enum Operator { EQUALS, NOT_EQUALS, GREATER_THAN, GREATER_THAN_OR_EQUAL_TO, LESS_THAN, LESS_THAN_OR_EQUAL_TO, AND, OR }

  /**
   * A bare token that may name a When rule or a clipboard property. It later becomes a WhenRule
   * (boolean) or a ClipboardReference (scalar), depending on the operator around it.
   */
  class AmbiguousTerm implements IScalarPart {
    private final String mTerm;

    AmbiguousTerm(String aValue) {
      mTerm = aValue;
    }

    @Override
    public String getJava() {
      // Only reached if an ambiguity is never resolved; processExpression catches this exception
      // and returns null.
      throw new IllegalStateException("Cannot generate Java given ambiguous inputs");
    }

    String getTerm() {
      return mTerm;
    }
  }

  /**
   * Scalar operand that reads a clipboard property as a string. The constructor fixes the form of
   * the generated Java from the reference prefix, and each reference text goes in as a literal
   * parameter.
   */
  class ClipboardReference implements IScalarPart {
    private static final String PARAM_PAGE_REF = "Param.";
    private static final String THIS_PAGE_REF = "$this.";

    private final String mReference;
    private final String mGeneratedJava;


    ClipboardReference(String aReference) {
      mReference = aReference;

      // A '$' at position 0 is allowed (for example "$this.X"); a '$' at any later position
      // rejects the token.
      if (aReference.indexOf('$') > 0) {
        throw new IllegalStateException("Embedded directives not processed");
      }

      if (mReference.regionMatches(true, 0, PARAM_PAGE_REF, 0, PARAM_PAGE_REF.length())) {
        // Cutting at length-1 keeps the dot, so "Param.Foo" gives ".Foo". The next step drops that
        // dot only when it is the sole dot, so the generated Java is tools.getParamValue(aParam1)
        // with argument "Foo", while "Param.A.B" keeps ".A.B".
        String sParamRef = mReference.substring(PARAM_PAGE_REF.length()-1);

        if (sParamRef.lastIndexOf('.') == 0) {
          sParamRef = sParamRef.substring(1);
        }

        mGeneratedJava = "tools.getParamValue(" + addLiteralStringParameter( sParamRef ) + ")";
      }
      else if (mReference.regionMatches(true, 0, THIS_PAGE_REF, 0, THIS_PAGE_REF.length())) {
        // "$this.Foo" becomes ".Foo", which is read from the page value of the active property.
        mGeneratedJava = "tools.getActive().getPageValue().getString(" + addLiteralStringParameter( aReference.substring(THIS_PAGE_REF.length()-1 )) + ")";
      }
      else if (aReference.charAt(0) == '.') {
        // A reference that starts with a dot is passed whole to the getPropertyVal helper of the
        // generated class.
        mGeneratedJava = "getPropertyVal(tools, "+ addLiteralStringParameter( mReference ) +")";
      }
      else {
        // Every other reference, such as "Page.Prop", is resolved by tools.getProperty and read as
        // its string value.
        mGeneratedJava  = "tools.getProperty(" + addLiteralStringParameter(mReference) + ").getStringValue()";
      }
    }

    @Override
    public String getJava() {
      return mGeneratedJava;
    }
  }

  /**
   * String constant operand. The text is escaped into Java string form before it becomes a literal
   * parameter, so getJava returns only the parameter name.
   */
  class QuotedString implements IScalarPart {
    private final String mValue;
    private final String mGeneratedJava;

    QuotedString(String aValue) {
      mValue = aValue;
      mGeneratedJava = addLiteralStringParameter( StringUtils.escapeIntoJavaString(aValue) );
    }

    @Override
    public String getJava() {
      return mGeneratedJava;
    }
  }

  /**
   * The value is looked up on the assembler's definition page while code is being generated, so
   * the generated Java carries it as a constant instead of reading it at run time. For
   * "$stream-definition(X)" the name is the text between the first '(' and the last ')', here "X".
   */
  QuotedString createStreamDefinitionDirective(StreamBuilderAssembler aAssembler, String aInput) {
    int nStartParen = aInput.indexOf('(');
    int nEndParen = aInput.lastIndexOf(')');
    String sLookupName = aInput.substring(nStartParen + 1, nEndParen);

    return new QuotedString(aAssembler.getDefinition().getString(sLookupName));
  }

  /**
   * Value operand whose Java is fixed when it is made; unlike BooleanDirective it is treated as a
   * string in comparisons.
   */
  class ScalarDirective implements IScalarPart {
    private final String mGeneratedJava;

    ScalarDirective(String aGeneratedJava) {
      mGeneratedJava = aGeneratedJava;
    }

    @Override
    public String getJava() {
      return mGeneratedJava;
    }
  }

  /**
   * The Java text comes from the StandardScalars constant itself.
   */
  ScalarDirective createStandardScalar(StandardScalars aEnum) {
    return new ScalarDirective( aEnum.getJava() );
  }

  /**
   * Parses the name the same way as createStreamDefinitionDirective. A token without both
   * parentheses, such as "$save" alone, makes substring throw StringIndexOutOfBoundsException
   * instead of IllegalStateException.
   */
  ScalarDirective createSaveDirective(String aInput)
  {
    int nStartParen = aInput.indexOf('(');
    int nEndParen = aInput.lastIndexOf(')');
    String sLookupName = aInput.substring(nStartParen + 1, nEndParen);
    return new ScalarDirective( "tools.getSaveValue(" + addLiteralStringParameter( sLookupName ) + ")" ) ;
  }

  /**
   * The name is read at run time through the lookupThisDefinition helper of the generated class.
   */
  ScalarDirective createThisDefinitionDirective(String aInput)
  {
    int nStartParen = aInput.indexOf('(');
    int nEndParen = aInput.lastIndexOf(')');
    String sLookupName = aInput.substring(nStartParen + 1, nEndParen);
    return new ScalarDirective("lookupThisDefinition(tools, " + addLiteralStringParameter(sLookupName) + ")" );
  }

  ScalarDirective createPageDefinitionDirective(String aInput)
  {
    int nStartParen = aInput.indexOf('(');
    int nEndParen = aInput.lastIndexOf(')');
    String sLookupName = aInput.substring(nStartParen + 1, nEndParen);
    // The generated conditional yields a single space when there is no step page, and the
    // dictionary value otherwise.
    return new ScalarDirective("(tools.getStepPage() == null) ? \" \" : tools.getDictionary().fromDefinition(tools.getStepPage(), " + addLiteralStringParameter(sLookupName) + ")" );
  }

  /**
   * Because it is an IBooleanPart, Expression.getJava joins it directly with && or ||, and wraps
   * it in String.valueOf when it is compared with a scalar.
   */
  class BooleanDirective implements IBooleanPart {
    private final String mGeneratedJava;

    BooleanDirective(String aGeneratedJava) {
      mGeneratedJava = aGeneratedJava;
    }

    @Override
    public String getJava() {
      return mGeneratedJava;
    }
  }


  /**
   * The declared type is IScalarPart but the object is an IBooleanPart, which the language allows
   * only if IBooleanPart extends IScalarPart; addPart's instanceof test still routes it as a
   * boolean.
   */
  IScalarPart createModeInputDirective() {
    return new BooleanDirective("tools.useModeInput()");
  }

  IScalarPart createInputEnabledDirective() {
    return new BooleanDirective("tools.hasInputEnabled()");
  }

  /**
   * For "$this:TYPE_X" the remainder "TYPE_X" becomes a char parameter whose argument is the
   * expression PropertyInfo.TYPE_X, compared with the active property's type.
   */
  IScalarPart createTypeDirective(String aRemainder) {
    return new BooleanDirective("tools.getActive().getType() == " + addParameter("char", "PropertyInfo." + aRemainder));
  }

  /**
   * True when the named property exists on the step page; the name is parsed from between the
   * parentheses.
   */
  IScalarPart createIsPresentDirective(String aInput) {
    int nStartParen = aInput.indexOf('(');
    int nEndParen = aInput.lastIndexOf(')');
    String sLookupName = aInput.substring(nStartParen + 1, nEndParen);

    // Passing true as the second argument of getIfPresent
    return new BooleanDirective("tools.getStepPage().getIfPresent(" + addLiteralStringParameter( sLookupName ) + ", true) != null");
  }

  IScalarPart createHasValueDirective(String aInput) {

  int nStartParen = aInput.indexOf('(');
  int nEndParen = aInput.lastIndexOf(')');
  String sLookupName = aInput.substring(nStartParen + 1, nEndParen);
  // True when the property exists and is not empty. The name is added twice, so it uses two
  // parameters with the same argument.
  return new BooleanDirective ("tools.getStepPage().getIfPresent("+ addLiteralStringParameter( sLookupName ) +")!=null && !tools.getStepPage().getIfPresent("+ addLiteralStringParameter( sLookupName ) +").isEmpty()"); 
  } 




  // Represents a single "thought" of an expression (e.g. ( A && B )).
  class Expression implements IBooleanPart {
    /**
     * A term waiting to be classified. It is set only while the node has neither shape, and it is
     * turned into the embedded boolean or the left side.
     */
    private AmbiguousTerm mAmbiguity;

    /**
     * Boolean form of a node. The negation flag is rendered only in this form, which is why setNot
     * refuses a node that already has a left side.
     */
    private IBooleanPart mEmbeddedBoolean;
    private boolean mReverseEmbeddedResult;

    /**
     * Comparison form. Either side may itself be an Expression once nodes are promoted or nested.
     */
    private IScalarPart mLeftSide;
    private Operator mOperation;
    private IScalarPart mRightSide;

    /**
     * Used by endExpression and addOperator to climb the tree; null marks the root.
     */
    private Expression mParent;

    public Expression(Expression aParent) {
      mParent = aParent;
    }

    @Override
    public String getJava() {
      StringBuilder sbResult = new StringBuilder();
      sbResult.append('(');  // All segments are wrapped in a paren when converting to string

      // Boolean form renders as "(" + optional "!" + "(" + inner + ")" + ")", so a negated rule R
      // gives "(!(R))".
      if (mEmbeddedBoolean != null) {
        if (mReverseEmbeddedResult) {
          sbResult.append('!');
        }

        sbResult.append('(');
        sbResult.append(mEmbeddedBoolean.getJava());
        sbResult.append(')');
      }
      else if (!isScalarOpComplete()) {
        throw new IllegalStateException();
      }
      else {
        // Two boolean operands use native Java operators. "R1 && R2" renders as "(((R1)) &&
        // ((R2)))", where each side is a child Expression that wraps its rule.
        if ((mLeftSide instanceof IBooleanPart) && (mRightSide instanceof IBooleanPart)) {
          sbResult.append(mLeftSide.getJava());

          if (mOperation == Operator.AND) {
            sbResult.append(" && ");
          }
          else if (mOperation == Operator.OR) {
            sbResult.append(" || ");
          }
          else if (mOperation == Operator.EQUALS) {
            sbResult.append(" == ");
          }
          else if (mOperation == Operator.NOT_EQUALS) {
            sbResult.append(" != ");
          }
          else {
            throw new IllegalStateException("Unhandled operation: " + mOperation);
          }

          sbResult.append(mRightSide.getJava());
        }
        else {
          // Otherwise values are compared as strings by the areValsEqual helper. The constructor
          // turns ".Flag" into ".Flag==true", which renders as
          // "(areValsEqual(getPropertyVal(tools, aParam1), aParam2))" with aParam1 for ".Flag" and
          // aParam2 for "true".
          if (mOperation.equals(Operator.NOT_EQUALS)) {
            sbResult.append('!');
          }

          sbResult.append("areValsEqual(");

          // A boolean operand is turned into "true" or "false" so that it can match a scalar such
          // as the QuotedString built for the token true.
          if (mLeftSide instanceof IBooleanPart) {
            sbResult.append("String.valueOf(").append(mLeftSide.getJava()).append(')');
          }
          else {
            sbResult.append( mLeftSide.getJava() );
          }

          // Mixed boolean and scalar operands allow equality tests only; && or || with a scalar
          // side throws here.
          if ( (mOperation == Operator.EQUALS) || (mOperation == Operator.NOT_EQUALS) ) {
            sbResult.append(", ");
          }
          else {
            throw new IllegalStateException("Unhandled operation: " + mOperation);
          }

          if (mRightSide instanceof IBooleanPart) {
            sbResult.append("String.valueOf(").append(mRightSide.getJava()).append(')');
          }
          else {
            sbResult.append( mRightSide.getJava() );
          }

          sbResult.append(")");
        }
      }

      sbResult.append(')');

      return sbResult.toString();
    }

    Expression getParent() { return mParent; }
    void setParent(Expression aNewParent) {
      mParent = aNewParent;
    }

    /**
     * Allowed only on an empty node, so one node never holds both forms.
     */
    void setBooleanPart(IBooleanPart aPartValue) {
      if ((mEmbeddedBoolean != null) || (mLeftSide != null) || (mRightSide!= null)) {
        throw new IllegalStateException("attempting to update a partial/full expression");
      }

      mEmbeddedBoolean = aPartValue;
    }

    /**
     * Used for '!' groups and when a negation moves during promotion; a node with a left side
     * rejects it.
     */
    void setNot() {
      if (isTypeScalarOp()) {
        throw new IllegalStateException("Can't set expression not flag if already a multi-part expression");
      }

      mReverseEmbeddedResult = true;
    }

    /**
     * Fills the left side first, then the right side only after setOperation; a third part, or a
     * right side without an operator, throws.
     */
    void setScalarPart(IScalarPart aPartValue) {
      if (mEmbeddedBoolean != null) {
        throw new IllegalStateException("already have an embedded boolean, call promoteToMulitPart first");
      }

      if (mLeftSide == null) {
        mLeftSide = aPartValue;
      }
      else if (mOperation == null) {
        throw new IllegalStateException("missing operation");
      }
      else if (mRightSide == null) {
        mRightSide = aPartValue;
      }
      else { // left & right are set
        throw new IllegalStateException("attemptig to augment an existing complete expression?");
      }
    }

    /**
     * Needs a left side and no operator yet, so the order left, operator, right is enforced.
     */
    void setOperation(Operator aOperation) {
      if (mEmbeddedBoolean != null) {
        throw new IllegalStateException("Can't set boolean on embedded boolean expression");
      }
      else if (mLeftSide == null) {
        throw new IllegalStateException("Can't set operation without a LHS component");
      }
      else if (mOperation != null) {
        throw new IllegalStateException("Can't set operation with a RHS component");
      }

      mOperation = aOperation;
    }

    IBooleanPart getBooleanPart() { return mEmbeddedBoolean; }

    IScalarPart getLeftSide() { return mLeftSide; }

    IScalarPart getRightSide() { return mRightSide; }

    /**
     * A node is at most one of the two forms; an empty node is neither, and the callers in addPart
     * and addOperator branch on that.
     */
    boolean isTypeBoolean() {
      return mEmbeddedBoolean != null;
    }

    boolean isTypeScalarOp() {
      return mLeftSide != null;
    }

    boolean isScalarOpComplete() {
      return (mLeftSide != null) && (mOperation != null) && (mRightSide != null);
    }

    void promoteToMultiPart(Operator aPromoteWith) {
      // What we're doing here is taking the current boolean part and promoting it to the scalar
      // part of the current expression, along with the specified operation. We will be working
      // on the second component of the scalar portion as the context changes.

      if (mLeftSide != null) {
        throw new IllegalStateException("Can't convert when already a multi-part");
      }
      else if (mEmbeddedBoolean == null) {
        throw new IllegalStateException("Can't convert an empty expression");
      }

      // The embedded boolean must be cleared before setScalarPart, which throws while it is set.
      IBooleanPart ibpTemp = mEmbeddedBoolean;
      mEmbeddedBoolean = null;

      Expression expNew = new Expression(this);
      expNew.setBooleanPart(ibpTemp);

      if (mReverseEmbeddedResult) {
        expNew.setNot();  // Move the negation onto the 'new' portion of the expression
        mReverseEmbeddedResult = false;
      }

      setScalarPart(expNew);
      setOperation(aPromoteWith);
    }

    /**
     * Replaces the finished child with a new node "(child op ?)" on whichever side held it; the
     * new node's right side is left for the caller to fill. The child is found by identity, not
     * equals.
     */
    void makeChildOfMultiPart(Expression aChild, Operator aOperator) {
      if (mEmbeddedBoolean != null) {
        throw new IllegalStateException("Can't make a child if not a multi-part");
      }

      Expression expNew = new Expression(this);
      expNew.setScalarPart( aChild );
      expNew.setOperation( aOperator );

      if (mLeftSide == aChild) {
        mLeftSide = expNew; // "push" into left side
      }
      else if (mRightSide == aChild) {
        mRightSide = expNew;   // "push" into right side
      }
      else {
        throw new IllegalStateException("Can't locate child expression");
      }
    }


    boolean isReverseEmbeddedResultSet() {  return mReverseEmbeddedResult; }

    //------------------------------------------
    // Accessor functions to abstract some of the edge cases of the expression parsing.

    boolean hasAmbiguity() {
      return mAmbiguity != null;
    }

    /**
     * Only one pending term per node; a second one means the tokens did not fit the grammar.
     */
    void setAmbiguity(AmbiguousTerm aUnknownTerm) {
      if (mAmbiguity != null) {
        throw new IllegalStateException("Already have ambiguous term; figure out what this is before setting the next!");
      }

      mAmbiguity = aUnknownTerm;
    }

    /**
     * Building the WhenRule expands the named rule immediately. Any existing embedded boolean is
     * overwritten.
     */
    void makeAmbiguityBoolean(StreamBuilderAssembler aAssembler, WhenTagHandler aHandler) {
      if (mAmbiguity == null) {
        throw new IllegalStateException("No ambiguity to work with!");
      }

      mEmbeddedBoolean = new WhenRule( aAssembler, aHandler, mAmbiguity.getTerm() );
      mAmbiguity = null;
    }

    /**
     * Requires an empty node; the term becomes the left operand as a clipboard reference.
     */
    void makeAmbiguityScalar() {
      if (mAmbiguity == null) {
        throw new IllegalStateException("No ambiguity to work with!");
      }

      if ( (mEmbeddedBoolean != null) || (mLeftSide != null) || (mOperation != null) || (mRightSide != null) ) {
        throw new IllegalStateException("Should have been converted already!");
      }

      mLeftSide = new ClipboardReference( mAmbiguity.getTerm() );
      mAmbiguity = null;
    }

    /**
     * Lets addPart decide an incoming bare term: after && or || it must be a rule, after a
     * comparison it must be a value.
     */
    boolean doesOperatorImplyBoolean() {
      if (mOperation == null) {
        throw new IllegalStateException("no operator set to clarify");
      }

      return WhenExpression.this.isOperatorImplyingBoolean(mOperation);
    }


    //------------------------------------------
    //  Post-processing to inline prpc functions

    void resolveAmbiguities(StreamBuilderAssembler aAssembler, WhenTagHandler aHandler) {
      // A term still pending on an otherwise empty node, such as the lone last name of "A && B",
      // becomes a When rule here.
      if ((mAmbiguity != null) && (mLeftSide == null) && (mEmbeddedBoolean == null)) {
        makeAmbiguityBoolean(aAssembler, aHandler);
      }

      // Walks depth-first into every child Expression, whether embedded or on either side.
      if ( (mEmbeddedBoolean != null) && (mEmbeddedBoolean instanceof Expression) ) {
        ((Expression)mEmbeddedBoolean).resolveAmbiguities(aAssembler, aHandler);
      }

      if ( (mLeftSide != null) && (mLeftSide instanceof Expression) ) {
        ((Expression)mLeftSide).resolveAmbiguities(aAssembler, aHandler);
      }

      if ((mRightSide != null) && (mRightSide instanceof Expression)) {
        ((Expression)mRightSide).resolveAmbiguities(aAssembler, aHandler);
      }
    }
  }  //class Expression


  /**
   * Boolean operand that refers to another When rule by name, either as that rule's inlined Java
   * or as a run-time invokeWhenRule call.
   */
  class WhenRule implements IBooleanPart {

    private final String mRuleName;
    private final String mGeneratedJava;

    /**
     * Constructor for a when rule expression component
     *
     * @param aAssembler - StreamBuilderAssembler to work with for handling stack modification
     * @param aHandler - WhenTagHandler to work with for processing the rule and using its details.
     * @param aRuleName - Name of the when rule to expand.
     */
    WhenRule(StreamBuilderAssembler aAssembler, WhenTagHandler aHandler, String aRuleName) {
      mRuleName = aRuleName;

      // Switches the assembler's pages and classes to those of the named rule; the finally block
      // clears them again even if generating the rule's Java throws.
      boolean resetPagesAndClassesList = aHandler.clearAssemblerPagesAndClassesAndResetToWhenPagesAndClasses( mRuleName );
      String sInlineJava = null;
      try {
        // When the generator is set to use the vtable for Stream/When, no inlining is tried and
        // the rule is invoked at run time.
        if(!PREngineProvider.getGen().useVTableFor("Stream", "When")){
           sInlineJava = aHandler.getJavaForWhenRule( mRuleName );
        }
      }
      finally {
        if (resetPagesAndClassesList) {
          aAssembler.clearNormalizedPagesAndClasses();
        }
      }

      if (oLog.isDebugEnabled()) {
        oLog.debug("before --> " + aRuleName);
        oLog.debug("after --> " + sInlineJava);
      }

      // With no inline Java, the rule name becomes a literal parameter to invokeWhenRule.
      if (sInlineJava == null) {
        mGeneratedJava = "invokeWhenRule(tools, " + addLiteralStringParameter(mRuleName) + ")";
      }
      else {
        mGeneratedJava = sInlineJava;
      }
    }

    @Override
    public String getJava() {
      return mGeneratedJava;
    }
  }

  //------------------------------------------


  int mParamNum = 0;
  /**
   * Declarations and arguments are kept in step: entry N of each belongs to aParamN. Neither is
   * reset, so they also keep parameters from a parse that later failed.
   */
  StringBuilder mParamDeclarations = new StringBuilder(512);
  StringBuilder mArgumentList = new StringBuilder(512);

  /**
   * The value is put between double quotes as it is. QuotedString escapes its text before calling;
   * the other callers pass names unchanged.
   */
  String addLiteralStringParameter(String aValue) {
    return addParameter("String", "\"" + aValue + "\"");
  }

  String addParameter(String aType, String aValue) {
    // Pre-increment makes the first name aParam1. The first call gives declaration "String
    // aParam1"; a second call appends ", String aParam2", with matching argument text.
    String paramName = "aParam" + ++mParamNum;

    // A separator is added only before the second and later entries.
    if (mParamNum > 1) {
      mParamDeclarations.append(", ");
      mArgumentList.append(", ");
    }

    mParamDeclarations.append(aType).append(" ").append(paramName);
    mArgumentList.append(aValue);

    return paramName;
  }

  //-----------------------------------------------------------------------------------------------------------
  //-----------------------------------------------------------------------------------------------------------


  public WhenExpression(WhenTagHandler aHandler, StreamBuilderAssembler aAssembler, String aTestExpression) {
    mThisExpression = this;
    mWhenTagHandler = aHandler;
    mAssembler = aAssembler;

    // A lone dotted reference with no operator would leave a comparison without a right side,
    // which getJava rejects; appending "==true" makes ".Flag" a string comparison with "true". An
    // empty expression makes charAt throw here.
    if ((isPossibleValidNamedRule(aTestExpression)) && (aTestExpression.charAt(0) == '.')) {
      aTestExpression = aTestExpression.concat("==true");
    }

    mTestExpression = aTestExpression;

    // Parsing starts with one empty root that is also the current node.
    mOuterExpression = new Expression(null);
    mCurrentExpression = mOuterExpression;
  }

  //-----------------------------------------------------------------------------------------------------------
  //-----------------------------------------------------------------------------------------------------------

  private void addPart(IScalarPart aNewPart) {
    // A bare term either becomes a concrete part here or is stored as the node's ambiguity and the
    // method returns early.
    IScalarPart ispProcessed = aNewPart; // May need to convert from ambiguous to a specific case

    // When the node already has a shape, the bare term must be its right operand: "Name == Other"
    // makes Other a ClipboardReference, while "R1 && R2" makes R2 a WhenRule. A node in boolean
    // form has no room and throws.
    if (ispProcessed instanceof AmbiguousTerm) {
      if ( mCurrentExpression.isTypeBoolean() || mCurrentExpression.isTypeScalarOp() ) {
        if ( !mCurrentExpression.isTypeScalarOp() ) {
          throw new IllegalStateException("Unable to add part to boolean expression");
        }
        else if (mCurrentExpression.doesOperatorImplyBoolean()) {
          ispProcessed = new WhenRule(mAssembler, mWhenTagHandler, ((AmbiguousTerm)aNewPart).getTerm());
        }
        else { // Can't be a boolean
          ispProcessed = new ClipboardReference( ((AmbiguousTerm) aNewPart).getTerm() );
        }
      }
      else {
        // An empty node can hold just one pending term; two bare names in a row fail here.
        if ( mCurrentExpression.hasAmbiguity() ) {
          throw new IllegalStateException("Attempting to set second ambiguity.");
        }

        mCurrentExpression.setAmbiguity((AmbiguousTerm) aNewPart);

        // A node opened by '!' can only hold a boolean, so the term is settled as a When rule at
        // once.
        if (mCurrentExpression.isReverseEmbeddedResultSet()) {
          mCurrentExpression.makeAmbiguityBoolean(mAssembler, mWhenTagHandler);
        }

        return;
      }
    }

    // A boolean part becomes the right operand of a pending comparison, or the embedded boolean of
    // an empty node.
    if (ispProcessed instanceof IBooleanPart) {
      if (mCurrentExpression.isTypeScalarOp()) {
        if ( mCurrentExpression.isScalarOpComplete() ) {
          throw new IllegalStateException("No space for new part");
        }

        mCurrentExpression.setScalarPart(ispProcessed);
      }
      else {
        if ( mCurrentExpression.isTypeBoolean() ) {
          throw new IllegalStateException("Already have boolean part; promote first");
        }

        mCurrentExpression.setBooleanPart((IBooleanPart)ispProcessed);
      }
    }
    else {
      // A scalar needs a node that is not in boolean form and not complete.
      if ( mCurrentExpression.isTypeBoolean() ) {
        throw new IllegalStateException("Already have boolean part; promote first");
      }
      else if ( mCurrentExpression.isScalarOpComplete() ) {
        throw new IllegalStateException("No space for new part");
      }

      mCurrentExpression.setScalarPart(ispProcessed);
    }
  }

  private void addOperator(Operator aOperatorValue) {
    // A pending term is the left operand: && or || make it a When rule, any comparison makes it a
    // clipboard reference.
    if ( mCurrentExpression.hasAmbiguity() ) {
      // The current ambiguity is the left-hand side of the operation; work with it

      if ( isOperatorImplyingBoolean(aOperatorValue) ) {
        mCurrentExpression.makeAmbiguityBoolean(mAssembler, mWhenTagHandler);
      }
      else {
        mCurrentExpression.makeAmbiguityScalar();
      }
    }

    // A boolean node such as (R1) followed by && becomes "(R1) && ?", and a new empty child for
    // the right side becomes current. Chains therefore group to the right: "A && B || C" renders
    // as A && (B || C).
    if (mCurrentExpression.isTypeBoolean()) {
      // We are converting a boolean part into a scalar (LHS) with the specified operator;
      // the next processed expression will be part of that compound scalar.

      mCurrentExpression.promoteToMultiPart(aOperatorValue);

      // The new child is both the right side of the promoted node and the node that receives the
      // next tokens.
      Expression expNew = new Expression(mCurrentExpression);
      mCurrentExpression.setScalarPart(expNew);

      mCurrentExpression = expNew;
    }
    else if (mCurrentExpression.isTypeScalarOp()) {
      if (mCurrentExpression.isScalarOpComplete()) {
        // A complete comparison followed by another operator has to be pushed down into a larger
        // node.
        Expression expParent = mCurrentExpression.getParent(); // If no parent, then we have a simple scalar expression

        // At the top, "a==\"1\" && b==\"2\"" becomes a new root whose left is the first comparison
        // and whose right is a new empty node for the second.
        if (expParent == null) {
          // We need to push the current compound expression into the new parent.

          mOuterExpression = new Expression(null);

          mCurrentExpression.setParent(mOuterExpression);
          mOuterExpression.setScalarPart(mCurrentExpression);
          mOuterExpression.setOperation(aOperatorValue);

          mCurrentExpression = new Expression(mOuterExpression);
          mOuterExpression.setScalarPart(mCurrentExpression);
        }
        else if (expParent.isTypeBoolean()) {
          // Say the denormalized expression is ( . x ) then we need to have a boolean and
          // will need to promote the expression.

          expParent.promoteToMultiPart(aOperatorValue);

          //TODO: look at the structure after the below block to see whether or not the 'parent' versus 'replacement'
          // argument is set to the correct value
          mCurrentExpression = new Expression(expParent);
          // The new node becomes the promoted parent's right side and the current node.
          expParent.setScalarPart(mCurrentExpression);
        }
        else {
          // mCurrentExpression is left on the finished child after this call.
          expParent.makeChildOfMultiPart(mCurrentExpression, aOperatorValue);
        }
      }
      else { // operator between the left and right side
        // Left side present and no operator yet: this is the operator between the two sides.
        mCurrentExpression.setOperation(aOperatorValue);
      }
    }
    else {
      throw new IllegalStateException("Unknown type of expression");
    }
  }

  /**
   * Processes the expression object to produce a String representation
   *
   * @return The generated Java
   */
  private String getJavaForExpression() {
    // Resolution must come first, since getJava throws on a node that still has only a pending
    // term.
    resolveAmbiguities();
    return mOuterExpression.getJava();
  }

  //-----------------------------------------------------------------------------------------------------------


  private void startNewExpression() {
    startNewExpressionInternal(false);
  }

  private void startNewExpressionWithNot() {
    startNewExpressionInternal(true);
  }

  private void startNewExpressionInternal( boolean aSetNot ) {
    // A '(' or '!' may open a child only in an empty node or in a comparison waiting for its right
    // side.
    if (mCurrentExpression.isTypeBoolean() ) {
      throw new IllegalStateException("Can't start a new expression when already defined as one");
    }
    else if (mCurrentExpression.isScalarOpComplete() ) {
      throw new IllegalStateException("Can't add to a complete expression");
    }

    // The child's parent link lets endExpression return here on ')'.
    Expression expNew = new Expression(mCurrentExpression);

    if (aSetNot) {
      expNew.setNot();
    }

    // A node with a left side takes the child as its right operand; if its operator is still
    // missing, setScalarPart throws. An empty node takes the child as its embedded boolean.
    if ( mCurrentExpression.isTypeBoolean() || mCurrentExpression.isTypeScalarOp() ) {
      mCurrentExpression.setScalarPart(expNew);
    }
    else {
      mCurrentExpression.setBooleanPart(expNew);
    }

    mCurrentExpression = expNew;
  }

  private void endExpression() {
    // On ')', a pending term alone in its node can only be a rule; next to an existing part it is
    // rejected.
    if (mCurrentExpression.hasAmbiguity()) {
      // Need to make a single ambiguity into a ambiguity-statement-expression

      if (mCurrentExpression.isTypeBoolean() || mCurrentExpression.isTypeScalarOp()) {
        throw new IllegalStateException("Encountered ambiguous case terminating expression");
      }

      mCurrentExpression.makeAmbiguityBoolean(mAssembler, mWhenTagHandler);
    }

    // At the root the current node does not move, so extra ')' characters are ignored.
    Expression expNewCurrent = mCurrentExpression.getParent();

    if (expNewCurrent != null) {
      mCurrentExpression = expNewCurrent;
    }
  }

  //-----------------------------------------------------------------------------------------------------------
  //-----------------------------------------------------------------------------------------------------------

  private void resolveAmbiguities() {
    mOuterExpression.resolveAmbiguities(mAssembler, mWhenTagHandler);
  }

  //-----------------------------------------------------------------------------------------------------------
  //-----------------------------------------------------------------------------------------------------------

  private boolean isPossibleValidNamedRule(String aExpression) {
    boolean isProperWhenRuleName = true;

    // Any of these substrings marks the text as an expression; "=" already covers "==", "!=", "<="
    // and ">=".
    String[] ops = { "&&", "||" , "=" , "!=" , "==", ">", "<", "<=", ">=" };

    for (int i = 0; i < ops.length; i++) {
      if (aExpression.contains(ops[i])) {
        isProperWhenRuleName = false;
        break;
      }
    }

    return isProperWhenRuleName;
  }

  /**
   * Parsing function for breaking up the expression into terms, quoted strings and new rules.
   *
   * @param aTestExpression - The String to process
   */
  private void processTestExpression(String aTestExpression) {

    if (oLog.isDebugEnabled()) {
      oLog.debug("-----//start//-----");
      oLog.debug("test = "+ aTestExpression);
    }

    // Collects the current token; it is flushed by separators, operators, parentheses and the end
    // of input.
    StringBuilder sbCurrentTokenBuffer = new StringBuilder();
    // Zero means outside quotes; otherwise it holds the quote character that opened the current
    // string.
    char cCurrentQuoteCharacter = 0;

    for (int i = 0; i < aTestExpression.length(); i++) {
      char cInput = aTestExpression.charAt(i);

      // A backslash directly before a quote is dropped, and that quote then goes through the quote
      // handling below like any other quote; any other backslash is kept as a plain character.
      if ((cInput == '\\') && (aTestExpression.length() != i + 1)) {
        char cQuoteCheck = aTestExpression.charAt(i+1);
        if ((cQuoteCheck == '\'') || (cQuoteCheck == '\"')) {
          i += 1;
          cInput = cQuoteCheck;
        }
      }

      // Only the same quote character closes a string, so "it's" inside double quotes keeps its
      // apostrophe.
      if ((cInput == '\'') || (cInput == '\"')) {
        if (cCurrentQuoteCharacter == 0) {
          // The buffer is not flushed at an opening quote, so text glued in front, as in abc"def",
          // joins the quoted string as "abcdef".
          cCurrentQuoteCharacter = cInput; // Start quote
        }
        else if (cCurrentQuoteCharacter == cInput) {
          // End quote
          cCurrentQuoteCharacter = 0;

          // A closing quote always produces a QuotedString, even for "".
          String sQuotedString = sbCurrentTokenBuffer.toString();
          addPart( new QuotedString(sQuotedString) );

          if (oLog.isDebugEnabled()) {
            oLog.debug("token --> "+ sQuotedString);
          }

          sbCurrentTokenBuffer.setLength(0);
        }
        else {
          // Quote within a quote?
          sbCurrentTokenBuffer.append( cInput );
        }
      }
      else if ( cCurrentQuoteCharacter != 0 ) {
        // Inside quotes, operators, parentheses and spaces are ordinary text.
        sbCurrentTokenBuffer.append( cInput );
      }
      else { // Outside of a quoted string; may need to parse for segmentation
        // Each operator branch first flushes the pending token, so "a==b" needs no spaces.
        if (cInput == '!') {
          if ( sbCurrentTokenBuffer.length() != 0 ) {

            String sToken = sbCurrentTokenBuffer.toString();
            addPart( interpretString(mAssembler, sToken) );

            if (oLog.isDebugEnabled()) {
              oLog.debug("token --> "+ sToken);
            }

            sbCurrentTokenBuffer.setLength(0);
          }

          // "!=" is an operator; a lone '!' opens a negated group whose content must be a boolean.
          if ((aTestExpression.length() != i + 1) && (aTestExpression.charAt(i+1) == '=')) {
            oLog.debug("operation -> !=");
            i += 1;
            addOperator(Operator.NOT_EQUALS);
          }
          else {
            oLog.debug("Encounterd NOT condition");
            startNewExpressionWithNot();
          }
        }
        else if (cInput == '=') {
          // A single '=' is treated as "==", and the second '=' is skipped when present.
          if ( sbCurrentTokenBuffer.length() != 0 ) {
            String sToken = sbCurrentTokenBuffer.toString();
            addPart(interpretString(mAssembler, sToken));

            if (oLog.isDebugEnabled()) {
              oLog.debug("token --> "+ sToken);
            }

            sbCurrentTokenBuffer.setLength(0);
          }

          if ((aTestExpression.length() != i + 1) && (aTestExpression.charAt(i+1) == '=')) {
            oLog.debug("operation -> ==");
            i += 1;
          }
          else {
            oLog.debug("Encountered malformed equals operation?");
          }

          // Reached for both "=" and "==".
          addOperator(Operator.EQUALS);
        }
        else if (cInput == '<') {
          if ( sbCurrentTokenBuffer.length() != 0 ) {
            String sToken = sbCurrentTokenBuffer.toString();
            addPart(interpretString(mAssembler, sToken));

            if (oLog.isDebugEnabled()) {
              oLog.debug("token --> "+ sToken);
            }

            sbCurrentTokenBuffer.setLength(0);
          }

          // "<=" and "<" are parsed, but getJava rejects both, so inlining fails later.
          if ((aTestExpression.length() != i + 1) && (aTestExpression.charAt(i+1) == '=')) {
            oLog.debug("operation -> <=");
            i += 1;
            addOperator(Operator.LESS_THAN_OR_EQUAL_TO);
          }
          else {
            oLog.debug("operation -> <");
            addOperator(Operator.LESS_THAN);
          }
        }
        else if (cInput == '>') {
          if ( sbCurrentTokenBuffer.length() != 0 ) {
            String sToken = sbCurrentTokenBuffer.toString();
            addPart(interpretString(mAssembler, sToken));

            if (oLog.isDebugEnabled()) {
              oLog.debug("token --> "+ sToken);
            }

            sbCurrentTokenBuffer.setLength(0);
          }

          if ((aTestExpression.length() != i + 1) && (aTestExpression.charAt(i+1) == '=')) {
            oLog.debug("operation -> >=");
            i += 1;
            addOperator(Operator.GREATER_THAN_OR_EQUAL_TO);
          }
          else {
            oLog.debug("operation -> >");
            addOperator(Operator.GREATER_THAN);
          }
        }
        else if (cInput == '&') {
          // As with '=', a single '&' is read as "&&"; '|' below works the same way.
          if ( sbCurrentTokenBuffer.length() != 0 ) {
            String sToken = sbCurrentTokenBuffer.toString();
            addPart(interpretString(mAssembler, sToken));

            if (oLog.isDebugEnabled()) {
              oLog.debug("token --> "+ sToken);
            }

            sbCurrentTokenBuffer.setLength(0);
          }

          if ((aTestExpression.length() != i + 1) && (aTestExpression.charAt(i+1) == '&')) {
            oLog.debug("operation -> &&");
            i += 1;
          }
          else {
            oLog.debug("Encountered malformed and operation?");
          }

          addOperator(Operator.AND);
        }
        else if (cInput == '|') {
          if ( sbCurrentTokenBuffer.length() != 0 ) {
            String sToken = sbCurrentTokenBuffer.toString();
            addPart(interpretString(mAssembler, sToken));

            if (oLog.isDebugEnabled()) {
              oLog.debug("token --> "+ sToken);
            }

            sbCurrentTokenBuffer.setLength(0);
          }

          if ((aTestExpression.length() != i + 1) && (aTestExpression.charAt(i+1) == '|')) {
            oLog.debug("operation -> ||");
            i += 1;
          }
          else {
            oLog.debug("Encountered malformed or operation?");
          }

          addOperator(Operator.OR);
        }
        else if (cInput == '(') {
          // See if this expression should be started for this 'sub' expression
          if ( sbCurrentTokenBuffer.length() != 0 ) {
            // The buffer already holds a token, so the paren is part of it

            sbCurrentTokenBuffer.append(cInput);
          }
          else {
            oLog.debug("starting new embedded expression");
            // A '(' with nothing buffered opens a nested Expression; a '(' after token text stays
            // part of the token, as in "$save(name)".
            startNewExpression();
          }
        }
        else if (cInput == ')') {
          // If the current buffer already contains a '(' then this closes it (e.g. $save(name));
          // treat it as a regular character

          if ( ( sbCurrentTokenBuffer.length() != 0 ) && ( sbCurrentTokenBuffer.indexOf("(") != -1 ) ) {
            sbCurrentTokenBuffer.append(cInput);
          }
          else {
            // We'll treat this as an expression close

            oLog.debug("closing current embedded expression");

            // process the current buffer then end the start expression

            if ( sbCurrentTokenBuffer.length() != 0 ) {
              String sToken = sbCurrentTokenBuffer.toString();
              addPart( interpretString(mAssembler, sToken) );

              if (oLog.isDebugEnabled()) {
                oLog.debug("token --> "+ sToken);
              }

              sbCurrentTokenBuffer.setLength(0);
            }

            // Closing returns the current node to its parent after flushing any pending token.
            endExpression();
          }
        }
        else if (cInput == ' ') {
          // Only a space separates tokens; tabs and other whitespace stay in the token.
          if ( sbCurrentTokenBuffer.length() != 0 ) {
            String sToken = sbCurrentTokenBuffer.toString();
            addPart( interpretString(mAssembler, sToken) );

            if (oLog.isDebugEnabled()) {
              oLog.debug("token --> "+ sToken);
            }

            sbCurrentTokenBuffer.setLength(0);
          }
        }
        else {
          // Any other character extends the current token.
          sbCurrentTokenBuffer.append( cInput );
        }
      }
    }

    // Need to process the last segment processed by the foor loop above.

    if ( sbCurrentTokenBuffer.length() != 0 ) {
      String sToken = sbCurrentTokenBuffer.toString();
      addPart( interpretString(mAssembler, sToken) );

      if (oLog.isDebugEnabled()) {
        oLog.debug("token --> "+ sToken);
      }

      sbCurrentTokenBuffer.setLength(0);
    }

    if (oLog.isDebugEnabled()) {
      oLog.debug("-----//end//-----");
    }
  }

  //-----------------------------------------------------------------------------------------------------------

  boolean isOperatorImplyingBoolean(Operator aInput) {
    //TODO: note in when handling, we check whether or not the left-side is a boolean instance to re-write

    // Since our context is "when" rules, the when rules will immediately have a boolean portion, and
    // if we're sure a possible ambiguity is matched on that one, then we know to switch on whether
    // or not to handle ambiguity as a boolean versus handling it as a scalar.

    return (aInput == Operator.AND) || (aInput == Operator.OR);
  }

  /**
   * Determines the context for the provided String and returns a reference to the interface of the type
   * of logic required for processing.
   *
   * @param aAssembler - Instance of the StreamBuilderAssembler which is responsible for stack manipulation
   * @param aInput - the String to process a production type for
   * @return Instance of the applicable interface for working with the String
   */
  private IScalarPart interpretString(StreamBuilderAssembler aAssembler, String aInput) {

    // Directives are matched case-insensitively. Names that take arguments are matched by prefix,
    // so "$save(x)" and "$savefoo" both reach createSaveDirective. $mode-display is the negation
    // of $mode-input.
    if (aInput.startsWith("$")) {
      //-------------------------------------------
      // Directives
      //-------------------------------------------
      if (aInput.equalsIgnoreCase(MODE_INPUT)) {
        return createModeInputDirective();
      }
      else if (aInput.equalsIgnoreCase(MODE_DISPLAY)) {
        // Built inline as a BooleanDirective, so it can be joined with && or || like $mode-input.
        return new BooleanDirective("(!tools.useModeInput())");
      }
      else if (aInput.regionMatches(true, 0, SAVE, 0, SAVE.length())) {
        return createSaveDirective(aInput);
      }
      else if (aInput.toLowerCase().startsWith(IS_PRESENT)) {
        return createIsPresentDirective(aInput);
      }
      else if (aInput.toLowerCase().startsWith(HAS_VALUE)) {
        return createHasValueDirective( aInput );
      }
      else if (aInput.equalsIgnoreCase(INPUT_ENABLED)) {
        return createInputEnabledDirective();
      }
      else if (aInput.equalsIgnoreCase( THIS_VALUE )) {
        // Both $this-value and the bare $this (below) map to StandardScalars.THIS_VALUE.
        return createStandardScalar( StandardScalars.THIS_VALUE );
      }
      else if (aInput.regionMatches(true, 0, THIS_DEFINITION, 0, THIS_DEFINITION.length())) {
        return createThisDefinitionDirective( aInput );
      }
      else if (aInput.equalsIgnoreCase( THIS )) {
        return createStandardScalar( StandardScalars.THIS_VALUE );
      }
      else if (aInput.equalsIgnoreCase(THIS_NAME)) {
        return createStandardScalar( StandardScalars.THIS_NAME );
      }
      else if (aInput.equalsIgnoreCase(THIS_MESSAGE)) {
        return createStandardScalar( StandardScalars.THIS_MESSAGE );
      }
      else if (aInput.equalsIgnoreCase(PAGE_NAME)) {
        return createStandardScalar( StandardScalars.PAGE_NAME );
      }
      else if (aInput.equalsIgnoreCase(PAGE_CLASS)) {
        return createStandardScalar( StandardScalars.PAGE_CLASS );
      }
      else if (aInput.equalsIgnoreCase(PAGE_MESSAGE)) {
        return createStandardScalar( StandardScalars.PAGE_MESSAGE );
      }
      else if (aInput.equalsIgnoreCase(PAGE_ALL_MESSAGES)) {
        return createStandardScalar( StandardScalars.PAGE_ALL_MESSAGES );
      }
      else if (aInput.regionMatches(true, 0, PAGE_DEFINITION, 0, PAGE_DEFINITION.length())) {
        return createPageDefinitionDirective( aInput );
      }
      else if (aInput.regionMatches(true, 0, STREAM_DEFINITION, 0, STREAM_DEFINITION.length())) {
        // The $stream-definition and $stream-handle values are read while code is generated and
        // embedded as constant strings.
        return createStreamDefinitionDirective(aAssembler, aInput);
      }
      else if (aInput.equalsIgnoreCase(STREAM_HANDLE)) {
        // Uses the definition page's pzInsKey value.
        return new QuotedString(aAssembler.getDefinition().getString("pzInsKey"));
      }
    }

    if (aInput.indexOf(':') != -1) {
      //-------------------------------------------
      // Java object lookups; only $this:TYPE_ is supported
      //-------------------------------------------

      if (aInput.regionMatches(true, 0, "$this:", 0, "$this:".length())) {
        // Reached only by a "$" token that matched no directive above; "$this:TYPE_X" leaves the
        // remainder "TYPE_X".
        String remainder = aInput.substring("$this:".length());

        // Only TYPE_ constants are supported; any other colon form stops inlining.
        if (remainder.startsWith("TYPE_")) {
          return createTypeDirective( remainder );
        }
        else {
          throw new IllegalStateException("Not procesing Java method lookups");
        }
      }
      else {
         throw new IllegalStateException("Not procesing Java method lookups");
      }
    }
    else if (aInput.indexOf('.') != -1) {
      // A dotted token is either a decimal number or a clipboard reference

      try {
        // A dotted token that parses as a number, such as "1.5", is rejected. The
        // IllegalStateException is not caught by the NumberFormatException handler, so it reaches
        // processExpression, which returns null.
        Double.parseDouble(aInput);
        throw new IllegalStateException("Unable to inline numbers");
      }
      catch (NumberFormatException nfEx) {
        return new ClipboardReference(aInput);
      }
    }
    else if (aInput.equals("true")) {
      // true and false become string constants, compared through areValsEqual with booleans turned
      // to text by String.valueOf.
      return new QuotedString("true");
    }
    else if (aInput.equals("false")) {
      return new QuotedString("false");
    }
    else if (aInput.equals("")) {
      return new QuotedString("");
    }

    try {
      // Integer inlining

      if (aInput.charAt(0) == '+') {
        // Integers, with an optional leading '+' ("42", "+7", "-5"), also stop inlining. Anything
        // that fails to parse, such as "Rule1", becomes an AmbiguousTerm.
        Integer.parseInt( aInput.substring(1) );
      }
      else {
        Integer.parseInt(aInput);
      }

      throw new IllegalStateException("Unable to inline numbers");
    }
    catch (NumberFormatException nfEx) {
      return new AmbiguousTerm(aInput); // If only one, we can use a when rule, but otherwise we'll need a property to get the string value
    }
  }

  //-----------------------------------------------------------------------------------------------------------

  /**
   * Processes the 'aTestExpression' String to see if it can be processed using StreamInliner.
   * If this code is able to use inlining AND the requested test expression refers to a Locate Page
   * it take care of clearing up all preprocessed information.
   *
   * @return - the generated Java for the test expression, or null if it could not be inlined.
   */
  public String processExpression() {

    // Stays null unless parsing, the Locate Page check and generation all succeed.
    String result = null;
    try {
      // Parsing can already build WhenRule objects, each of which swaps and restores the
      // assembler's pages and classes itself.
      processTestExpression(mTestExpression);

      // Switches the assembler to the pages and classes that go with this expression; the result
      // says whether they must be cleared afterwards.
      boolean resetPagesAndClassesList = mWhenTagHandler.clearAssemblerPagesAndClassesAndResetToWhenPagesAndClasses( mTestExpression );

      if ( resetPagesAndClassesList ) {
        ClipboardProperty pacList = mWhenTagHandler.getPagesAndClassesFromAssembler();

        if (pacList != null) {
          // Pages in the ClipboardProperty list are numbered from 1 up to size().
          for (int i = 1; i <= pacList.size(); i++) {
            ClipboardPage pac = pacList.getPageValue(i);

            // Any entry with a non-empty pyLocatePageActivity stops inlining; the pages and
            // classes are cleared before the early null return.
            if ( pac.getString("pyLocatePageActivity").length() > 0 ) {
              // A Locate Page prevents inlining

              if (oLog.isDebugEnabled()) {
                oLog.debug( "Not in-lining when rule '" + mTestExpression + "' because it contains a Locate Page"  );
              }

              mAssembler.clearNormalizedPagesAndClasses();

              return null;
            }
          }
        }
      }

      // The finally block clears the pages and classes even when generation throws.
      try {
        result = getJavaForExpression();
      }
      finally {
        if (resetPagesAndClassesList) {
          mAssembler.clearNormalizedPagesAndClasses();
        }
      }

      if (oLog.isInfoEnabled()) {
        oLog.info("test expression = " + mTestExpression);
        oLog.info("result java = " + result);
      }
    }
    catch (IllegalStateException isEx) {
      // Only IllegalStateException is caught here; it turns any grammar or support failure into a
      // null result, and other runtime exceptions propagate. The parameter buffers match the
      // returned Java only when it is not null.
      oLog.debug("Failed whlie attempting inline", isEx);
    }

    return result;
  }

  //-----------------------------------------------------------------------------------------------------------
  //-----------------------------------------------------------------------------------------------------------

  public String getMethodParamDeclaration() {
    // Comma-separated declarations such as "String aParam1, String aParam2", for the method that
    // holds the generated Java.
    return mParamDeclarations.toString();
  }

  public String getMethodInvocationArgs() {
    // Argument expressions in the same order and count as getMethodParamDeclaration, for calling
    // that method.
    return mArgumentList.toString();
  }
}
