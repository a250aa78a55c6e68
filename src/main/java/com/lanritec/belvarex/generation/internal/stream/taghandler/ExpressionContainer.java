package com.lanritec.belvarex.generation.internal.stream.taghandler;

import com.lanritec.belvarex.generation.internal.stream.StreamBuilderAssembler;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * An ExpressionContainer is used to hold Expression definitions until all of them are put together.  The use of an
 * expression container is to enable some conversions that must be handled after all Tags have been processed, such as
 * for "unknown" types (e.g. without a preceding operator, we don't know whether it is a boolean or scalar operation).
 */
public class ExpressionContainer {
  private static final String VERSION =
      ModuleVersion.register("$Id: ExpressionContainer.java 596 2009-10-05 15:57:42Z gajnj $");

  private static final LogHelper oLog = new LogHelper(ExpressionContainer.class);

  private Expression mOuterExpression;
  private Expression mCurrentExpression;

  /**
   * Creates a container holding a single empty outer expression.
   */
  public ExpressionContainer() {
    // The outer expression has no parent; addOperator may later replace it with a new outer node.
    mOuterExpression = new Expression(null);
    mCurrentExpression = mOuterExpression;
  }

  /**
   * Adds a part to the current expression, deciding whether an ambiguous term is boolean or scalar where possible.
   */
  public void addPart(StreamBuilderAssembler aProcessor, WhenTagHandler aHandler, IScalarPart aNewPart) {
    IScalarPart ispProcessed = aNewPart;
    // Handle "unknowns" first.
    if (ispProcessed instanceof AmbiguousTerm) {
      // An empty expression keeps the term unresolved until an operator, a not, or the end of the
      // expression decides its type.
      if (!mCurrentExpression.isTypeBoolean() && !mCurrentExpression.isTypeScalarOp()) { // Newly created block, so mark it with the unknown type
        if (mCurrentExpression.hasAmbiguity())
          throw new IllegalStateException("Attempting to set second ambiguity.");

        mCurrentExpression.setAmbiguity((AmbiguousTerm)aNewPart);
        //
        // We support the case:
        // <when test="@x=@y">
        // <not>
        // <true>
        // </when>
        //
        // Given that we know the tag handler for the "not" is about to evaluate this as a boolean, we can
        // go ahead and promote at this point if the "not" is set...
        if (mCurrentExpression.isReverseEmbeddedResultSet())
          mCurrentExpression.makeAmbiguityBoolean(aProcessor, aHandler);

        // Outta here...should never wind up multi-part if we havent' been converted to this level
        return;
      }
      else if (mCurrentExpression.isTypeScalarOp()) { // We're a multi-part operation, so determine op and then treat as normal part from here.
        // Within an operation whose operator is already known, the operator decides the kind of
        // the part: a when rule for a boolean operator, otherwise a clipboard reference.
        if (mCurrentExpression.doesOperatorImplyBoolean())
          ispProcessed = new WhenRule(aProcessor, aHandler, ((AmbiguousTerm)aNewPart).getTerm());
        else
          ispProcessed = new ClipboardReference(((AmbiguousTerm)aNewPart).getTerm());
      }
      else
        throw new IllegalStateException("Unable to add part to boolean expression");
    }

    // Note that both branches check for a complete scalar operand.  In theory they could reach here,
    //  but it is doubtful at this point.  Until tests and code determines this is happening, we
    //  won't move it up high.
    if (ispProcessed instanceof IBooleanPart) {
      // A boolean part can still fill the right side of an incomplete operation.
      if (mCurrentExpression.isTypeScalarOp()) {
        if (mCurrentExpression.isScalarOpComplete())
          throw new IllegalStateException("No space for new part");

        mCurrentExpression.setScalarPart(ispProcessed);
      }
      else if (mCurrentExpression.isTypeBoolean())
        throw new IllegalStateException("Already have boolean part; promote first");
      else
        mCurrentExpression.setBooleanPart((IBooleanPart)ispProcessed);
    }
    else {
      // A scalar part can only fill the left or right side of an operation, never an embedded
      // boolean.
      if (mCurrentExpression.isTypeBoolean())
        throw new IllegalStateException("Already have boolean part; promote first");
      else if (mCurrentExpression.isScalarOpComplete())
          throw new IllegalStateException("No space for new part");

      mCurrentExpression.setScalarPart(ispProcessed);
    }
  }

  /**
   * Handles the addition of an operator (e.g. AND, OR, etc.).  Requires a {@link StreamBuilderAssembler} and
   * {@link WhenTagHandler} in the case that we have an unknown operator type.
   */
  public void addOperator(StreamBuilderAssembler aAssembler, WhenTagHandler aHandler, WhenTestUtils.Operator aOperatorValue) {
    // Check to see that we don't have an ambiguity.  If we do,
    //  we need to decide whether this is a boolean or scalar operation
    //  by querying the operator.
    if (mCurrentExpression.hasAmbiguity()) {
      // A pending term must be resolved before the operator is applied, because promotion and
      // setOperation need a known form.
      if (WhenTestUtils.isOperatorImplyingBoolean(aOperatorValue))
        mCurrentExpression.makeAmbiguityBoolean(aAssembler, aHandler);
      else
        mCurrentExpression.makeAmbiguityScalar();
    }

    if (mCurrentExpression.isTypeBoolean()) {
      // After promotion the former boolean is the left side; a new empty child takes the right
      // side and becomes current.
      mCurrentExpression.promoteToMultiPart(aOperatorValue);

      // Now that we have promoted it, we need to start a new child expression
      Expression  expNew = new Expression(mCurrentExpression);
      mCurrentExpression.setScalarPart(expNew);
      mCurrentExpression = expNew;
    }
    else if (mCurrentExpression.isTypeScalarOp()) {
      if (mCurrentExpression.isScalarOpComplete()) {
        // Render the new operation out; we probably have to do hierarchy
        // based on this current expression's parent
        Expression  expParent = mCurrentExpression.getParent();

        // When a complete root gets another operator, a new root is built with the old root as
        // left side, so "a AND b OR c" becomes "((a AND b) OR c)".
        if (expParent == null) { // Probably the outer unknown type
          // Parent must equal this...
          mOuterExpression = new Expression(null);
          mCurrentExpression.setParent(mOuterExpression);
          mOuterExpression.setScalarPart(mCurrentExpression);
          mOuterExpression.setOperation(aOperatorValue);

          // The new right-side child becomes current and receives the next part.
          mCurrentExpression = new Expression(mOuterExpression);
          mOuterExpression.setScalarPart(mCurrentExpression);
        }
        else {
          // Moving "higher" into the tree
          if (expParent.isTypeBoolean()) {
            // A boolean parent is promoted in the same way as above, and a fresh child becomes
            // current for the next operand.
            expParent.promoteToMultiPart(aOperatorValue);

            mCurrentExpression = new Expression(expParent);
            expParent.setScalarPart(mCurrentExpression);
          }
          else
            expParent.makeChildOfMultiPart(mCurrentExpression, aOperatorValue);
        }
      }
      else
        mCurrentExpression.setOperation(aOperatorValue);
    }
    else
      throw new IllegalStateException("Unknown type of expression");
  }

  /**
   * Gets the assembled Java for this expression.  Note that this also forces any boolean fixups necessary on the
   * Expression, and that they MUST NOT be performed after the fact.
   */
  public String getJavaForExpression(StreamBuilderAssembler aAssembler, WhenTagHandler aHandler) {
    // Ambiguities must be resolved first, because getJava does not read unresolved terms.
    resolveAmbiguities(aAssembler, aHandler);

    return mOuterExpression.getJava();
  }

  /**
   * Adds a context for this expression.
   */
  public void startNewExpression() {
    startNewExpressionInternal(false);
  }

  /**
   * Adds a context for this expression.  Mainly used for when a "not" tag is encountered.
   */
  public void startNewExpressionWithNot() {
    startNewExpressionInternal(true);
  }

  public void startNewExpressionInternal(boolean aSetNot) {
    if (mCurrentExpression.isTypeBoolean())
      throw new IllegalStateException("Can't start a new expression when already defined as one");
    else if (mCurrentExpression.isScalarOpComplete())
      throw new IllegalStateException("Can't add to a complete expression");

    Expression  expNew = new Expression(mCurrentExpression);
    if (aSetNot)
      expNew.setNot();

    // Check to see if the boolean component is an unknown; in this case, we need to promote one level up
    if (!mCurrentExpression.isTypeBoolean() && !mCurrentExpression.isTypeScalarOp())
      mCurrentExpression.setBooleanPart(expNew); // ambiguous type
    else // otherwise we convert and go to next level.
      mCurrentExpression.setScalarPart(expNew);

    mCurrentExpression = expNew;
  }

  /**
   * Aids us in determining when the expression ends.  Supports nested expressions encapsulated within Tags.
   * Should be called regardless of when is if we have a "not" tag, so that we can tell the expression its done
   * and to set itself to "not".
   *
   * If we still have ambiguities (which should only occur for this context), we resolve them via boolean checks.
   */
  public void endExpression(StreamBuilderAssembler aAssembler, WhenTagHandler aHandler) {
    // This is extra conservative, but good to be sure that we don't have ambiguities for this particular context.
    if (mCurrentExpression.hasAmbiguity()) {
      // A pending term is only expected on an otherwise empty expression.
      if (mCurrentExpression.isTypeBoolean() || mCurrentExpression.isTypeScalarOp())
        throw new IllegalStateException("Encountered ambiguous case terminating expression");

      // A term still unresolved when its expression ends is treated as a boolean.
      mCurrentExpression.makeAmbiguityBoolean(aAssembler, aHandler);
    }

    Expression  expNewCurrent = mCurrentExpression.getParent();
    // At the root the current expression stays where it is, so extra end calls are harmless.
    if (expNewCurrent != null)
      mCurrentExpression = expNewCurrent;
  }

  /**
   * Resolves the remaining ambiguities throughout the expression tree, starting at the outer expression.
   */
  public void resolveAmbiguities(StreamBuilderAssembler aAssembler, WhenTagHandler aHandler) {
    mOuterExpression.resolveAmbiguities(aAssembler, aHandler);
  }
}
