package com.lanritec.belvarex.generation.internal.stream.taghandler;

import com.lanritec.belvarex.generation.internal.stream.StreamBuilderAssembler;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * "When" Expressions have been simplified.  This handles the existing custom-tag additions, as well as the
 * possibility of the unknown term.
 */
public class Expression implements IBooleanPart {
  private static final String VERSION =
      ModuleVersion.register("$Id: Expression.java 40725 2012-12-04 04:00:32Z KurtKlinzing $");

  private static final LogHelper oLog = new LogHelper(Expression.class);

  /**
   * Holds a term whose boolean or scalar nature is not yet known; it must be resolved (set back to
   * null) before getJava is called, since getJava never reads it.
   */
  private AmbiguousTerm mAmbiguity;

  /**
   * Applies only to the embedded boolean form; promoteToMultiPart moves the flag onto the new
   * child and clears it here, so a scalar operation never carries it.
   */
  private boolean mReverseEmbeddedResult;

  private IBooleanPart mEmbeddedBoolean;
  private IScalarPart mLeftSide;
  private WhenTestUtils.Operator mOperation;
  private IScalarPart mRightSide;

  private Expression mParent;

  public Expression(Expression aParent) {
    mParent = aParent;
  }

  /**
   * This gets the Java for this block.  Note that if promoted to be a multi-part, it should have parenthesis to avoid confusion.
   */
  public String getJava() {
    // Every expression is wrapped in outer parentheses so that nesting one inside another cannot
    // change operator precedence, e.g. "(a) && ((b) || (c))".
    StringBuilder sbResult = new StringBuilder();
    sbResult.append('(');

    if (mEmbeddedBoolean != null) {
      if (mReverseEmbeddedResult)
        sbResult.append('!');
      // Put parens around this always.
      sbResult.append('(');
      sbResult.append(mEmbeddedBoolean.getJava());
      sbResult.append(')');
    }
    else {
      // An expression with neither an embedded boolean nor all three scalar parts cannot be
      // rendered, so this fails rather than emitting partial Java.
      if (!isScalarOpComplete())
        throw new IllegalStateException();

      // Check if both sides are IBooleanParts, a standard operation
      //  or if either is a scalar part, a comparison.
      if ((mLeftSide instanceof IBooleanPart) && (mRightSide instanceof IBooleanPart)) { // Standard Operation
        // Both sides are boolean here, so AND, OR, EQUALS and NOT_EQUALS map directly to Java
        // operators.
        sbResult.append(mLeftSide.getJava());

        if (mOperation == WhenTestUtils.Operator.AND)
          sbResult.append(" && ");
        else if (mOperation == WhenTestUtils.Operator.OR)
          sbResult.append(" || ");
        // Handle boolean equals compare
        else if (mOperation == WhenTestUtils.Operator.EQUALS)
          sbResult.append(" == ");
        else if (mOperation == WhenTestUtils.Operator.NOT_EQUALS)
          sbResult.append(" != ");
        else
          throw new IllegalStateException("Unhandled operation: " + mOperation);

        sbResult.append(mRightSide.getJava());
      }
      else { // Scalar Compare
        // In this case we call an areValsEqual method instead of using Java

        if (mOperation.equals(WhenTestUtils.Operator.NOT_EQUALS))
          sbResult.append('!');

        // At least one side is scalar here, so only EQUALS and NOT_EQUALS are accepted; any
        // boolean side is wrapped in String.valueOf so both arguments are strings.
        sbResult.append("areValsEqual(");
        if (mLeftSide instanceof IBooleanPart)
          sbResult.append("String.valueOf(").append(mLeftSide.getJava()).append(')');
        else
          sbResult.append(mLeftSide.getJava());

        // The operator check comes after the left operand is appended; the builder is simply
        // discarded when this throws.
        if ((mOperation == WhenTestUtils.Operator.EQUALS) || (mOperation == WhenTestUtils.Operator.NOT_EQUALS))
          sbResult.append(", ");
        else
          throw new IllegalStateException("Unhandled operation: " + mOperation);

        if (mRightSide instanceof IBooleanPart)
          sbResult.append("String.valueOf(").append(mRightSide.getJava()).append(')');
        else
          sbResult.append(mRightSide.getJava());
        sbResult.append(")");
      }
    }
    sbResult.append(')');
    return sbResult.toString();
  }

  /**
   * Get the parent expression, or null if it doesn't have one.
   */
  public Expression getParent() {
    return mParent;
  }

  /**
   * Set the parent of this object.  This is mainly acessed when doing multi-part statements.
   */
  public void setParent(Expression aNewParent) {
    mParent = aNewParent;
  }

  /**
   * Sets the boolean part of this object.  This may be either a {@link WhenRule} or an {@link Expression}.
   */
  public void setBooleanPart(IBooleanPart aPartValue) {
    // The embedded boolean may only be set on a completely empty expression; the two forms are
    // mutually exclusive.
    if ((mEmbeddedBoolean == null) && (mLeftSide == null) && (mRightSide == null))
      mEmbeddedBoolean = aPartValue;
    else
      throw new IllegalStateException("attempting to update a partial/full expression");
  }

  /**
   * If we've now determined that we should have a "not" result set, do it on this expression.
   */
  public void setNot() {
    // The not flag only applies to the embedded boolean form, so it is rejected once a left side
    // exists.
    if (isTypeScalarOp())
      throw new IllegalStateException("Can't set expression not flag if already a multi-part expression");

    mReverseEmbeddedResult = true;
  }

  /**
   * Sets the next part of the {@link IScalarPart}, filling in Left, right, whatever.
   */
  public void setScalarPart(IScalarPart aPartValue) {
    if (mEmbeddedBoolean != null)
      throw new IllegalStateException("already have an embedded boolean, call promoteToMulitPart first");

    // Parts fill strictly in the order left, operation, right; a right side offered before the
    // operation is rejected.
    if (mLeftSide == null)
      mLeftSide = aPartValue;
    else if (mOperation == null)
      throw new IllegalStateException("missing operation");
    else if (mRightSide == null)
      mRightSide = aPartValue;
    else
      throw new IllegalStateException("attemptig to augment an existing complete expression?");
  }

  /**
   * Sets the operation of this expression.
   */
  public void setOperation(WhenTestUtils.Operator aOperation) {
    // The operation needs a left side and may only be set once.
    if (mEmbeddedBoolean != null)
      throw new IllegalStateException("Can't set boolean on embedded boolean expression");
    else if (mLeftSide == null)
      throw new IllegalStateException("Can't set operation without a LHS component");
    else if (mOperation != null)
      throw new IllegalStateException("Can't set operation with a RHS component");

    mOperation = aOperation;
  }

  /**
   * Gets the boolean part.  Make sure to check null to see if it isn't a boolean part or to figure
   * out if you're a scalar part.  Otherwise, you should check the left side/right side to see what you
   * are dealing with/
   */
  public IBooleanPart getBooleanPart() {
    return mEmbeddedBoolean;
  }

  /**
   * Gets the left side of this expression.
   */
  public IScalarPart getLeftSide() {
    return mLeftSide;
  }

  /**
   * Gets the right side of this expression.
   */
  public IScalarPart getRightSide() {
    return mRightSide;
  }

  /**
   * Returns true if we are a boolean part type of expression ("if this is true")
   */
  public boolean isTypeBoolean() {
    return (mEmbeddedBoolean != null);
  }

  /**
   * Returns true if we are an operation of multiple terms, such as AND, OR, or a comparison capacity.
   * Does not necessarily have all three components
   */
  public boolean isTypeScalarOp() {
    // True as soon as a left side exists, even if the operation and right side are still missing.
    return (mLeftSide != null);
  }

  /**
   * Returns true if the scalar operation is complete.
   */
  public boolean isScalarOpComplete() {
    return ((mLeftSide != null) && (mOperation != null) && (mRightSide != null));
  }

  /**
   * Promotes the existing boolean part to a scalar part by making the existing boolean
   * expression equal to the LHS and the scalar expression with the corresponding type to the RHS.
   */
  public void promoteToMultiPart(WhenTestUtils.Operator aPromoteWith) {
    if (mLeftSide != null)
      throw new IllegalStateException("Can't convert when already a multi-part");
    else if (mEmbeddedBoolean == null)
      throw new IllegalStateException("Can't convert an empty expression");

    // The embedded boolean is cleared before setScalarPart is called, because setScalarPart
    // rejects an expression that still has one.
    IBooleanPart    ibpTemp = mEmbeddedBoolean;
    mEmbeddedBoolean = null;

    Expression  expNew = new Expression(this);
    expNew.setBooleanPart(ibpTemp);

    // The not belongs to the old boolean, which now lives in the child, so the flag moves there;
    // keeping it here would negate the whole compound.
    if (mReverseEmbeddedResult) { // If we are already reversed, set the not on the new one, copying the flag
      expNew.setNot();
      mReverseEmbeddedResult = false;
    }

    // The moved boolean becomes the left side and the operation is set; the right side stays empty
    // for the caller to fill.
    setScalarPart(expNew);
    setOperation(aPromoteWith);
  }

  /**
   * Makes a child of an existing scalar operation.  Ensures that it is multi-part
   */
  public void makeChildOfMultiPart(Expression aChild, WhenTestUtils.Operator aOperator) {
    if (mEmbeddedBoolean != null)
      throw new IllegalStateException("Can't make a child if not a multi-part");

    // The new node takes aChild as its left side and aOperator as its operation, then replaces
    // aChild in this node's slot; its right side is left open.
    Expression  expNew = new Expression(this);
    expNew.setScalarPart(aChild);
    expNew.setOperation(aOperator);

    // Identity comparison is used, so aChild must be the very object held as the left or right
    // side.
    if (mLeftSide == aChild)
      mLeftSide = expNew;
    else if (mRightSide == aChild)
      mRightSide = expNew;
    else
      throw new IllegalStateException("Can't locate child expression");
  }

  /**
   * If set to true, we expect to reverse the output ("not") of the embedded expression.
   */
  public boolean isReverseEmbeddedResultSet() {
    return (mReverseEmbeddedResult);
  }

  /**
   * If set, we have a preliminary boolean/scalar conversion to make.
   */
  public boolean hasAmbiguity() {
    return (mAmbiguity != null);
  }

  /**
   * Sets the unknown term in the expression
   */
  public void setAmbiguity(AmbiguousTerm aUnknownTerm) {
    // Only one unresolved term is allowed at a time; it must be converted before another is set.
    if (mAmbiguity != null)
      throw new IllegalStateException("Already have ambiguous term; figure out what this is before setting the next!");
    mAmbiguity = aUnknownTerm;
  }

  /**
   * This must be done BEFORE other tags.
   */
  public void makeAmbiguityBoolean(StreamBuilderAssembler aAssembler, WhenTagHandler aHandler) {
    if (mAmbiguity == null)
      throw new IllegalStateException("No ambiguity to work with!");

    // Create the when rule to evaluate the boolean expression
    mEmbeddedBoolean = new WhenRule(aAssembler, aHandler, mAmbiguity.getTerm());
    // Clearing the term marks it resolved, so hasAmbiguity becomes false.
    mAmbiguity = null;
  }

  /**
   * This must be done AFTER other tags
   */
  public void makeAmbiguityScalar() {
    if (mAmbiguity == null)
      throw new IllegalStateException("No ambiguity to work with!");
    else if ((mEmbeddedBoolean != null) || (mLeftSide != null) || (mOperation != null) || (mRightSide != null))
      throw new IllegalStateException("Should have been converted already!");

    mLeftSide = new ClipboardReference(mAmbiguity.getTerm());
    mAmbiguity = null;
  }

  /**
   * We look at the operation to clarify if it implies a boolean operation or not.  Must be valid prior to completion of
   * the operator.
   */
  public boolean doesOperatorImplyBoolean() {
    // Throws if no operator is set, so call it only after the operation exists.
    if (mOperation == null)
      throw new IllegalStateException("no operator set to clarify");

    return WhenTestUtils.isOperatorImplyingBoolean(mOperation);
  }

  /**
   * This performs all ambiguities at the current level and drops to lower ones.  It resolves them as boolean type
   * values to ensure we don't wind up forcing operations or evaluations that could be bad.
   */
  public void resolveAmbiguities(StreamBuilderAssembler aAssembler, WhenTagHandler aHandler) {
    // Check self first
    if ((mAmbiguity != null) && (mLeftSide == null) && (mEmbeddedBoolean == null)) {
      // We don't have a left side or a boolean expression, so convert it to boolean; we will have already
      //  checked the operation for clarity.
      makeAmbiguityBoolean(aAssembler, aHandler);
    }

    // Resolution recurses through embedded, left and right children, so every level of the tree is
    // resolved.
    if ((mEmbeddedBoolean != null) && (mEmbeddedBoolean instanceof Expression))
      ((Expression)mEmbeddedBoolean).resolveAmbiguities(aAssembler, aHandler);

    if ((mLeftSide != null) && (mLeftSide instanceof Expression))
      ((Expression)mLeftSide).resolveAmbiguities(aAssembler, aHandler);

    if ((mRightSide != null) && (mRightSide instanceof Expression))
      ((Expression)mRightSide).resolveAmbiguities(aAssembler, aHandler);
  }
}
