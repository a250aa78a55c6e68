package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.generator.Expression;

/**
 * This class is the base class for all Expressions.
 */
public abstract class AbstractExpression implements Expression {
    /**
     * Holds the copyright.
     */
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Ltd.";

    /** Holds version control information. */
    public static final String VERSION = ModuleVersion.register("$Id: AbstractExpression.java,v 1.4 2006/04/26 21:10:23 devuser Exp $");

    /** Holds the assembly context. */
    protected FUAManager mContext;

    /** Indicates that this is a literal. */
    private boolean mLiteral = true;

    /** Indicates that this is closed. */
    private boolean mClosed = true;

    /**
     * Constructs a new object with a specific context.
     *
     * @param aContext The assembly context.
     */
    public AbstractExpression(FUAManager aContext) {
        mContext = aContext;
    }

    /**
     * Returns the type of the expression.
     *
     * @return The type of the expression.
     */
    public abstract byte getType();

    /**
     * Add this expression to the current FUA code by calling another method in <CODE>FUAManager</CODE>.
     */
    public abstract void addToCode();

    /**
     * Generate the required code for this pattern with a given context.
     *
     * @param aToPrimary True to add the code to the primary code, false to add it to the support code.
     * @param aClosed    Set to true to wrap an expression that is not closed in parentheses.
     */
    public void addExpression(boolean aToPrimary, boolean aClosed) {
        // Support-bound code moves the focus before anything is emitted, so the parentheses and
        // the body both land in the support code.
        if (!aToPrimary) {
            mContext.focusOnSupport();
        }

        try {
            // Parentheses are added only when the caller asks for a closed expression and this one
            // is not already closed; otherwise the code is emitted bare.
            if (aClosed && !mClosed) {
                mContext.addCode("(");

                addToCode();

                mContext.addCode(")");
            } else {
                addToCode();
            }
        } finally {
            // Runs in finally so the focus is restored even when addToCode throws; it is guarded
            // by the same test so restoreFocus is only paired with a prior focusOnSupport.
            if (!aToPrimary) {
                mContext.restoreFocus();
            }
        }
    }

    /**
     * Returns whether this expression is a literal.
     *
     * @return True if this expression is a literal.
     */
    public final boolean isLiteral() {
        return mLiteral;
    }

    /**
     * Returns whether this expression is not a literal, but a complex expression.
     *
     * @return True if this is a complex expression.
     */
    public final boolean isExpression() {
        // Always the inverse of isLiteral; both read the one flag, which starts out true.
        return !mLiteral;
    }

    /**
     * Marks this expression as a literal or complex expression.
     *
     * @param aIsLiteral Pass true to make this a literal.
     */
    protected final void setLiteral(boolean aIsLiteral) {
        mLiteral = aIsLiteral;
    }

    /**
     * Marks this expression as closed or not closed.
     *
     * @param aIsClosed Is this object closed or not.
     */
    protected final void setClosed(boolean aIsClosed) {
        mClosed = aIsClosed;
    }
}
