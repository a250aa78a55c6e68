package com.lanritec.ibm.icu.text;

import com.lanritec.ibm.icu.util.Currency;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.AttributedCharacterIterator;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.util.Locale;

/**
 * Class wrapper implementation of the
 * {@link com.lanritec.ibm.icu.text.DecimalFormat} API using an
 * underlying {@link java.text.DecimalFormat} delegate. Methods
 * call through to the delegate.
 * 
 * @see java.text.DecimalFormat
 */
public class DecimalFormat
    extends NumberFormat
{

    // INSTANCE VARIABLES

    private static final String VERSION = "$Id: DecimalFormat.java 51369 2013-04-09 13:52:10Z asmith $";

    static final long serialVersionUID = 864413376551465018L;
    
    // CONSTRUCTORS
    
    /**
     * Create a <code>DecimalFormat</code> wrapping the
     * specified <code>java.text.NumberFormat</code> object.
     * 
     * @param aFormat the number format object.
     */
    public DecimalFormat(java.text.NumberFormat aFormat) {
    	// The true flag makes the base read the delegate's pattern to set isCurrencyFormat, and it
    	// also applies the default rounding mode.
    	super(aFormat, true);
    }
    
    /**
     * Create a <code>DecimalFormat</code> with the default number format
     * pattern for the default locale.
     */
    public DecimalFormat() {
        // style 0: plain number format
        initInstance(0, Locale.getDefault());
    }
    
    /**
     * Create a <code>DecimalFormat</code> with the given number format pattern
     * for the default locale.
     * 
     * @param pattern the number format pattern.
     */
    public DecimalFormat(String pattern) {
        // The currency flag is set inside initInstance from the pattern given here.
        initInstance(pattern, Locale.getDefault());
    }
    
    /**
     * Create a <code>DecimalFormat</code> with the given number format pattern
     * and {@link DecimalFormatSymbols}.
     * 
     * @param pattern the number format pattern.
     * @param symbols the decimal format symbols.
     */
    public DecimalFormat(String pattern, DecimalFormatSymbols symbols) {
        // The one-argument base constructor applies the default rounding mode but leaves the
        // currency flag alone, so the next line sets it.
        super(new java.text.DecimalFormat(pattern, symbols.getJDKImpl()));
        // U+00A4 is the generic currency sign; its presence marks a currency pattern, which
        // changes how setCurrency adjusts fraction digits.
        this.isCurrencyFormat = pattern.indexOf('\u00A4') >= 0;
    }
    
    // PUBLIC FUNCTIONS
    
    /**
     * {@inheritDoc}
     */
    @Override
	public StringBuffer format(double number,
                               StringBuffer result, FieldPosition fieldPosition)
    {
        return mJDKImpl.format(number, result, fieldPosition);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
	public StringBuffer format(long number,
                               StringBuffer result, FieldPosition fieldPosition)
    {
        return mJDKImpl.format(number, result, fieldPosition);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
	public StringBuffer format(java.math.BigInteger number,
                               StringBuffer result, FieldPosition fieldPosition)
    {
        return mJDKImpl.format(number, result, fieldPosition);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
	public StringBuffer format(java.math.BigDecimal number,
                               StringBuffer result, FieldPosition fieldPosition)
    {
        return mJDKImpl.format(number, result, fieldPosition);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
	public StringBuffer format(com.lanritec.ibm.icu.math.BigDecimal number,
        StringBuffer result, FieldPosition fieldPosition)
    {
        // The wrapper type is unwrapped so the JDK delegate gets a java.math.BigDecimal it can
        // format.
        return mJDKImpl.format(number.getJDKImpl(), result, fieldPosition);
    }
    
	/**
	 * {@inheritDoc}
	 */
	@Override
	public AttributedCharacterIterator formatToCharacterIterator(	Object obj) {
		return this.mJDKImpl.formatToCharacterIterator(obj);
	}
	
    /**
     * {@inheritDoc}
     * <b>Note:</b> set to always use {@link java.math.BigDecimal} parsing.
     */
    @Override
	public Number parse(String text, ParsePosition parsePosition) {
    	// This is set on every call and stays set on the delegate, so ordinary results come back
    	// as java.math.BigDecimal instead of Long or Double, keeping every digit.
    	mJDKImpl.setParseBigDecimal(true);
        return mJDKImpl.parse(text, parsePosition);
    }
    
    /**
     * Delegates to {@link java.text.DecimalFormat#getDecimalFormatSymbols()}.
     */
	public DecimalFormatSymbols getDecimalFormatSymbols() {
        // Each call builds a new wrapper around the delegate's symbols.
        return new DecimalFormatSymbols(mJDKImpl.getDecimalFormatSymbols());
    }
    
    /**
     * Delegates to {@link java.text.DecimalFormat#setDecimalFormatSymbols(java.text.DecimalFormatSymbols)}.
     */
    public void setDecimalFormatSymbols(DecimalFormatSymbols newSymbols) {
        mJDKImpl.setDecimalFormatSymbols(newSymbols.getJDKImpl());
    }
    
    /**
     * Delegates to {@link java.text.DecimalFormat#getPositivePrefix()}.
     */
    public String getPositivePrefix() {
        return mJDKImpl.getPositivePrefix();
    }
    
    /**
     * Delegates to {@link java.text.DecimalFormat#setPositivePrefix(String)}.
     */
    public void setPositivePrefix(String newValue) {
        mJDKImpl.setPositivePrefix(newValue);
    }
    
    /**
     * Delegates to {@link java.text.DecimalFormat#getNegativePrefix()}.
     */
    public String getNegativePrefix() {
        return mJDKImpl.getNegativePrefix();
    }
    
    /**
     * Delegates to {@link java.text.DecimalFormat#setNegativePrefix(String)}.
     */
    public void setNegativePrefix(String newValue) {
        mJDKImpl.setNegativePrefix(newValue);
    }
    
    /**
     * Delegates to {@link java.text.DecimalFormat#getPositiveSuffix()}.
     */
    public String getPositiveSuffix() {
        return mJDKImpl.getPositiveSuffix();
    }
    
    /**
     * Delegates to {@link java.text.DecimalFormat#setPositiveSuffix(String)}.
     */
    public void setPositiveSuffix(String newValue) {
        mJDKImpl.setPositiveSuffix(newValue);
    }
    
    /**
     * Delegates to {@link java.text.DecimalFormat#getNegativeSuffix()}.
     */
    public String getNegativeSuffix() {
        return mJDKImpl.getNegativeSuffix();
    }
    
    /**
     * Delegates to {@link java.text.DecimalFormat#setNegativeSuffix(String)}.
     */
    public void setNegativeSuffix(String newValue) {
        mJDKImpl.setNegativeSuffix(newValue);
    }
    
    /**
     * Delegates to {@link java.text.DecimalFormat#getMultiplier()}.
     */
    public int getMultiplier() {
        return mJDKImpl.getMultiplier();
    }
    
    /**
     * Delegates to {@link java.text.DecimalFormat#setMultiplier(int)}.
     */
    public void setMultiplier(int newValue) {
        mJDKImpl.setMultiplier(newValue);
    }
    
	/**
	 * <b>Note:</b> This method is <b>not</b> yet supported in {@link java.text.DecimalFormat}
	 * so it always returns <code>null</code>.
	 *  
	 * @return The rounding increment.
	 */
	public BigDecimal getRoundingIncrement() {
		// Always null, since the delegate is given no rounding increment.
		return null;
	}

	/**
	 * <b>NOTE:</b> This method is <b>not</b> yet supported in {@link java.text.DecimalFormat}
	 * so it does nothing.
	 * 
	 * @param newValue The new rounding increment.
	 */
	public void setRoundingIncrement(BigDecimal newValue) {
	}

	/**
	 * <b>NOTE:</b> This method is <b>not</b> yet supported, so it does nothing.
	 *
	 * @param newValue The new rounding increment.
	 */
    public void setRoundingIncrement(com.lanritec.ibm.icu.math.BigDecimal newValue) {
    }

    /**
     * <b>NOTE:</b> This method is <b>not</b> yet supported in {@link java.text.DecimalFormat}
     * so it does nothing.
     * 
     * @param newValue The new rounding increment.
     */
    public void setRoundingIncrement(double newValue) {
    }

    /**
	 * Delegates to {@link java.text.DecimalFormat#getGroupingSize()}.
	 */
	public int getGroupingSize() {
		return mJDKImpl.getGroupingSize();
	}

	/**
	 * Delegates to {@link java.text.DecimalFormat#setGroupingSize}.
	 */
	public void setGroupingSize(int newValue) {
		mJDKImpl.setGroupingSize(newValue);
	}

	/**
	 * Delegates to {@link java.text.DecimalFormat#isDecimalSeparatorAlwaysShown()}.
	 */
	public boolean isDecimalSeparatorAlwaysShown() {
		return mJDKImpl.isDecimalSeparatorAlwaysShown();
	}
	
	/**
	 * Delegates to {@link java.text.DecimalFormat#setDecimalSeparatorAlwaysShown(boolean)}.
	 */
	public void setDecimalSeparatorAlwaysShown(boolean newValue) {
		mJDKImpl.setDecimalSeparatorAlwaysShown(newValue);
	}
	
    // OBJECT FUNCTIONS

    /**
     * {@inheritDoc}
     */
    @Override
	public Object clone() {
        try {
            DecimalFormat other = (DecimalFormat) super.clone();
            // The delegate is copied so the clone can be configured on its own.
            other.mJDKImpl = (java.text.DecimalFormat) mJDKImpl.clone();
            return other;
        } catch (Exception e) {
            // Any failure while cloning is turned into an InternalError.
            throw new InternalError();
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
	public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // super.equals rejects other classes, so the cast below cannot fail.
        if (!super.equals(obj)) {
            return false;
        }
        DecimalFormat other = (DecimalFormat) obj;
        return mJDKImpl.equals(other.getJDKImpl());
    }

    /**
     * {@inheritDoc}
     */
    @Override
	public int hashCode() {
        return mJDKImpl.hashCode();
    }

	public String toPattern() {
		return mJDKImpl.toPattern();
	}

	public String toLocalizedPattern() {
		return mJDKImpl.toLocalizedPattern();
	}

	@Override
    public void applyPattern(String pattern) {
		// This goes through the base so that isCurrencyFormat is recomputed from the new pattern.
		super.applyPattern(pattern);
	}

	@Override
    public void applyLocalizedPattern(String pattern) {
		super.applyLocalizedPattern(pattern);
	}

	@Override
    public void setMaximumIntegerDigits(int newValue) {
		mJDKImpl.setMaximumIntegerDigits(newValue);
	}

	@Override
    public void setMinimumIntegerDigits(int newValue) {
		mJDKImpl.setMinimumIntegerDigits(newValue);
	}

  @Override
    public Currency getCurrency() {
    return Currency.getInstance(this.mJDKImpl.getCurrency().getCurrencyCode());
  }

  @Override
    public void setCurrency(Currency theCurrency) {
    // The base also resets fraction digits when this is a currency pattern.
    super.setCurrency(theCurrency);
	}

	@Override
    public void setMaximumFractionDigits(int newValue) {
		mJDKImpl.setMaximumFractionDigits(newValue);
	}

	@Override
    public void setMinimumFractionDigits(int newValue) {
		mJDKImpl.setMinimumFractionDigits(newValue);
	}

    @Override
    public RoundingMode getRoundingMode() {
        return mJDKImpl.getRoundingMode();
    }

    @Override
    public void setRoundingMode(RoundingMode roundingMode) {
        // Null is rejected here; the constructors pass the static default, so it must be set
        // before any instance is built.
        if (roundingMode == null) throw new NullPointerException();
        mJDKImpl.setRoundingMode(roundingMode);
    }

}
