/*
 * Wraps a java.text.DecimalFormatSymbols, either given directly or looked up for a locale through
 * LocaleElements, and reads the grouping separator from it. Cloning, equality and hashing all go
 * by the delegate.
 */
package com.lanritec.ibm.icu.text;

import com.lanritec.ibm.icu.impl.pega.LocaleElements;

import java.io.Serializable;
import java.util.Locale;

/**
 * Class wrapper of the number format symbols over a {@link java.text.DecimalFormatSymbols}
 * delegate; a locale's symbols come from {@link LocaleElements}.
 */
public class DecimalFormatSymbols
    implements Serializable, Cloneable
{

    private static final long serialVersionUID = 1L;

    protected java.text.DecimalFormatSymbols mJDKImpl;

    public java.text.DecimalFormatSymbols getJDKImpl() {
        return mJDKImpl;
    }

    /**
     * The given symbols are wrapped as they are, so later changes to them show through this
     * wrapper.
     */
    public DecimalFormatSymbols(java.text.DecimalFormatSymbols aSymbols) {
        mJDKImpl = aSymbols;
    }

    public DecimalFormatSymbols() {
        this(Locale.getDefault());
    }

    public DecimalFormatSymbols(Locale locale) {
        mJDKImpl = LocaleElements.getDecimalFormatSymbols(locale);
    }

    public char getGroupingSeparator() {
        return mJDKImpl.getGroupingSeparator();
    }

    @Override
    public Object clone() {
        try {
            DecimalFormatSymbols other = (DecimalFormatSymbols) super.clone();
            // The delegate is cloned too, so changing the copy's symbols leaves this instance
            // unchanged.
            other.mJDKImpl = (java.text.DecimalFormatSymbols) mJDKImpl.clone();
            return other;
        } catch (CloneNotSupportedException e) {
            // Not reached, since the class implements Cloneable.
            throw new InternalError();
        }
    }

    @Override
    public int hashCode() {
        return mJDKImpl.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        return mJDKImpl.equals(((DecimalFormatSymbols) obj).mJDKImpl);
    }
}
