package com.lanritec.belvarex.generation.internal.assembly;

import com.lanritec.belvarex.generation.external.assembly.FUAManager;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.generator.Expression;

/**
 * This class is the implementation for an Expression.
 * <p>
 * @see Expression
 */
abstract class AbstractExpression implements Expression
{
    private static final String VERSION = ModuleVersion.register("$Id: AbstractExpression.java 596 2009-10-05 15:57:42Z gajnj $");

    /**
     * The context with which to write code.
     */
    protected FUAManager mContext;

    /**
     * This expression consists of only a literal.<br>
     * After an expression is used in an operation it is
     * no longer a literal.
     */
    private boolean mLiteral = true;

    /**
     * Is this expression closed?<br>
     * If so, this expression need not be closed with parens and is safe
     * to be used with other expressions without parens.
     */
    private boolean mClosed = true;

    /**
     * Constructor
     * 
     * @param aContext The context with which to write code. This could be
     *            the primary, a locals code block or a support method.
     */
    public AbstractExpression(FUAManager aContext)
    {
        this.mContext = aContext;
    }

    /**
     * This method provides an expression's type. There is no implementation
     * provided here.
     * <p>
     * 
     * @return One of the simple types of this expression
     */
    public abstract byte getType();

    /**
     * This method adds code for this Expression. There is no implementation
     * provided here.
     * <p>
     * This method is safe to be called several times.
     * <p>
     * 
     */
    public abstract void addToCode();

    /**
     * This method adds this expression to the context that
     * was passed in to the constructor.
     * <p>
     * If expression closure has not been requested no parens are added,
     * BUT if closure is requested parens are added unless this expression
     * is already closed. So the input flag makes it so that when closure
     * is requested that it is done, but is not required.
     * <p>
     * If internal operands have been closed then
     * expressions can be used safely without parens. This is used to control
     * and/or and not so that we can produce code to look like:
     * "expression1 AND expression2 AND expression3 ..." rather than,
     * "( ( expression1 AND expression2 ) AND expression3 ...".
     * <p>
     * @param aToPrimary If true the code will be added to the primary
     *            context, otherwise it will be added to the support method.
     * @param aClosed If true the expression will be closed with parens,
     *            unless closure as already been internally resolved.
     */
    public void addExpression(boolean aToPrimary, boolean aClosed)
    {
        // Code aimed at the support method requires switching focus first; the finally block
        // always restores it, even if addToCode throws.
        if (!aToPrimary)
        {
            mContext.focusOnSupport();
        }

        try
        {
            // Parens are added only when the caller asks for closure and this expression is not
            // already closed. For example, aClosed true with mClosed false gives "(" + code + ")".
            if (aClosed && !mClosed)
            {
                mContext.addCode("(");
                addToCode();
                mContext.addCode(")");
            }
            else
            {
                addToCode();
            }
        }
        finally
        {
            // Must test the same condition as the focus switch, so restoreFocus runs only when
            // focusOnSupport did.
            if (!aToPrimary)
            {
                mContext.restoreFocus();
            }
        }
    }

    /**
     * Is this a literal and have there been no operations on this
     * expression?
     * <p>
     * @return true if this expression consists of only one operand
     *         and that operand is a literal, otherwise false.
     */
    public final boolean isLiteral()
    {
        return this.mLiteral;
    }

    /**
     * Not a literal means that operands have been consumed in
     * an operation.
     * <p>
     * @return True if the operands are not literals.
     */
    public final boolean isExpression()
    {
        return !this.mLiteral;
    }

    /**
     * Declare whether this expression is just a literal. A
     * literal expression has only one operand which is a literal.
     * This method is intended to be used by classes that operate
     * on this class.
     * 
     * @param aIsLiteral True if this expression is only a literal, otherwise false
     */
    protected final void setLiteral(boolean aIsLiteral)
    {
        this.mLiteral = aIsLiteral;
    }

    /**
     * Declare the expression complexity. Complex expressions
     * require closure to avoid potential problems with order of operations.
     * This method is intended to be used by classes that operate
     * on this class.
     * 
     * @param aIsClosed If true then this expression is simple and can be
     *            used without closing parens.
     */
    protected final void setClosed(boolean aIsClosed)
    {
        this.mClosed = aIsClosed;
    }
}
