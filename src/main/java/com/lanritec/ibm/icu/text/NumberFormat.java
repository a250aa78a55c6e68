package com.lanritec.ibm.icu.text;

import com.lanritec.ibm.icu.impl.pega.LocaleElements;
import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.ibm.icu.util.Currency;

import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Locale;

/**
 * Class wrapper implementation of the
 * {@link com.lanritec.ibm.icu.text.NumberFormat} API using an
 * underlying {@link java.text.DecimalFormat} delegate. Methods
 * call through to the delegate.
 * 
 * @see java.text.NumberFormat
 */
public abstract class NumberFormat
    extends Format
{

    // INSTANCE VARIABLES

    private static final long serialVersionUID = 1L;

    private static final String VERSION = "$Id: NumberFormat.java 39878 2012-11-20 16:12:06Z asmith $";

    /**
     * The delegate object.
     */
    java.text.DecimalFormat mJDKImpl;
    
    /**
     * Whether the pattern contains a currency sign.
     */
    boolean isCurrencyFormat;
    
    /**
     * System wide default rounding mode.
     */
    static private RoundingMode gDefaultRoundingMode;
    /**
     * Reads the system-wide default at class load; the property value, or HALF_EVEN if it is
     * absent, must be a RoundingMode name. If the name is unknown, or the property cannot be read,
     * one line is logged and the default stays unset.
     */
    static
    {
    	try
    	{
    		String mode = System.getProperty("com.lanritec.ibm.icu.text.DefaultRoundingFormat", "HALF_EVEN");
    		NumberFormat.setDefaultRoundingMode(mode);
    	}
    	catch (SecurityException e)
    	{
    		// only one line of output
    		System.err.println("*** Unable to set PRPC default rounding mode: " + e.getLocalizedMessage());
    	}
    	catch (IllegalArgumentException e)
    	{
    		// only one line of output
    		System.err.println("*** Unable to set PRPC default rounding mode: " + e.getLocalizedMessage());
    	}
    }

    // returns null if we don't recognize it
    public static RoundingMode getRoundingMode(String rm)
    {
    	// Names match without regard to case, so "half_up" works; null or unknown text returns
    	// null.
    	if ("UP".equalsIgnoreCase(rm))
    		return RoundingMode.UP;
    	else if ("DOWN".equalsIgnoreCase(rm))
    		return RoundingMode.DOWN;
    	else if ("CEILING".equalsIgnoreCase(rm))
    		return RoundingMode.CEILING;
    	else if ("FLOOR".equalsIgnoreCase(rm))
    		return RoundingMode.FLOOR;
    	else if ("HALF_UP".equalsIgnoreCase(rm))
    		return RoundingMode.HALF_UP;
    	else if ("HALF_DOWN".equalsIgnoreCase(rm))
    		return RoundingMode.HALF_DOWN;
    	else if ("HALF_EVEN".equalsIgnoreCase(rm))
    		return RoundingMode.HALF_EVEN;
    	else if ("UNNECESSARY".equalsIgnoreCase(rm))
    		return RoundingMode.UNNECESSARY;
    	else
    		return null;
    }
    
	/**
	 * specifies system wide
	 * RoundingMode as string
	 * @param rm
	 * @throws IllegalArgumentException
	 */
    public static synchronized void setDefaultRoundingMode(String rm)
    {
    	// Parsing comes first so that an invalid name leaves the current default untouched.
    	RoundingMode mode = getRoundingMode(rm);

    	if (mode == null)
    		throw new IllegalArgumentException("invalid rounding mode name: " + rm);
    	
    	gDefaultRoundingMode = mode;
    	// This logs to standard output, while the instance setter logs to standard error.
    	System.out.println("PRPC default rounding mode set to " + gDefaultRoundingMode);
    }
	
    public java.text.DecimalFormat getJDKImpl() {
		return mJDKImpl;
	}

	public NumberFormat(java.text.NumberFormat aFormat) {
        // Only DecimalFormat delegates are accepted; anything else throws ClassCastException.
        this.mJDKImpl = (java.text.DecimalFormat) aFormat;
        // This calls the overridable setRoundingMode, which throws in this class, so only
        // subclasses that override it, such as DecimalFormat, can use this constructor.
        setRoundingMode(gDefaultRoundingMode);
    }
	
    protected NumberFormat(java.text.NumberFormat aFormat, boolean aSetIsCurrency) {
        this.mJDKImpl = (java.text.DecimalFormat) aFormat;
        // The currency flag is read from the delegate's own pattern.
        String pattern = mJDKImpl.toPattern();
		this.isCurrencyFormat = pattern.indexOf('\u00A4') >= 0;
        setRoundingMode(gDefaultRoundingMode);
    }
    
    /**
     * Leaves the delegate null; the subclass must call initInstance before any use.
     */
    protected NumberFormat() {
    }
    
    /**
     * Formats a number and appends the resulting text to the given string
     * buffer.
     * @see java.text.Format#format
     */
    @Override
	public StringBuffer format(Object number,
                               StringBuffer toAppendTo,
                               FieldPosition pos)
    {
    	// unwrap the enhanced BigDecimal to its JDK counterpart
    	if (number instanceof BigDecimal)
    		number = ((BigDecimal)number).getJDKImpl();
        return mJDKImpl.format(number, toAppendTo, pos);
    }

    /**
     * {@inheritDoc}
     */
    @Override
	public final Object parseObject(String source, ParsePosition parsePosition) {
        // Final, so parseObject always goes through the subclass's parse.
        return parse(source, parsePosition);
    }

    /**
     * Specialization of format.
     * @see #format(Object,StringBuffer,FieldPosition)
     */
    public final String format(double number)
    {
        return format(number, new StringBuffer(),
                      new FieldPosition(0)).toString();
    }
    
    /**
     * Specialization of format.
     * @see #format(Object,StringBuffer,FieldPosition)
     */
    public final String format(long number)
    {
        // 19 is the digit count of Long.MAX_VALUE; the buffer grows if a sign or grouping adds
        // characters.
        StringBuffer buf = new StringBuffer(19);
        FieldPosition pos = new FieldPosition(0);
        format(number, buf, pos);
        return buf.toString();
    }
    
    /**
     * Specialization of format.
     * @see #format(Object,StringBuffer,FieldPosition)
     */
    public final String format(BigInteger number)
    {
        return format(number, new StringBuffer(),
                      new FieldPosition(0)).toString();
    }
    
    /**
     * Specialization of format.
     * @see #format(Object,StringBuffer,FieldPosition)
     */
    public final String format(java.math.BigDecimal number)
    {
        return format(number, new StringBuffer(),
                      new FieldPosition(0)).toString();
    }

    /**
     * Specialization of format.
     * @see #format(Object,StringBuffer,FieldPosition)
     */
    public final String format(BigDecimal number)
    {
        return format(number, new StringBuffer(),
                      new FieldPosition(0)).toString();
    }
    
    /**
     * Specialization of format.
     * @see #format(Object,StringBuffer,FieldPosition)
     */
    public abstract StringBuffer format(double number,
                                 StringBuffer toAppendTo,
                                 FieldPosition pos);
    
    /**
     * Specialization of format.
     * @see #format(Object,StringBuffer,FieldPosition)
     */
    public abstract StringBuffer format(long number,
                                 StringBuffer toAppendTo,
                                 FieldPosition pos);
    
    /**
     * Specialization of format.
     * @see #format(Object,StringBuffer,FieldPosition)
     */
    public abstract StringBuffer format(java.math.BigInteger number,
                                 StringBuffer toAppendTo,
                                 FieldPosition pos);
    
    /**
     * Specialization of format.
     * @see #format(Object,StringBuffer,FieldPosition)
     */
    public abstract StringBuffer format(java.math.BigDecimal number,
                                 StringBuffer toAppendTo,
                                 FieldPosition pos);

    /**
     * Specialization of format.
     * @see #format(Object,StringBuffer,FieldPosition)
     */
    public abstract StringBuffer format(BigDecimal number,
        StringBuffer toAppendTo, FieldPosition pos);
    
    /**
     * Parses text from a string to produce a Number.
     * 
     * @param source the String, part of which should be parsed.
     * @param parsePosition the position at which parsing should begin,  on
     *          entry, and upon return holds the position after the last
     *          character successfully parsed.  If no number can be parsed,
     *          the index in parsePosition is  not changed, and the error
     *          index in parsePosition is set to the index of the character
     *          that caused the failure.
     */
    public abstract Number parse(String source, ParsePosition parsePosition);
    
    /**
     * Parses text from the beginning of the given string to produce a Number.
     */
	public Number parse(String text) throws ParseException {
	    ParsePosition parsePosition = new ParsePosition(0);
	    Number result = parse(text, parsePosition);
	    // An unchanged index means nothing was parsed; the delegate has set the error index.
	    if (parsePosition.getIndex() == 0) {
	        throw new ParseException("Unparseable number: \"" + text + '"',
	        		parsePosition.getErrorIndex());
	    }
	    return result;
	}

    /**
     * Delegates to {@link java.text.NumberFormat#isParseIntegerOnly()}.
     */
    public boolean isParseIntegerOnly() {
        return mJDKImpl.isParseIntegerOnly();
    }
    
    /**
     * Delegates to {@link java.text.NumberFormat#setParseIntegerOnly(boolean)}.
     */
    public void setParseIntegerOnly(boolean value) {
        mJDKImpl.setParseIntegerOnly(value);
    }

    /**
     * Delegates to {@link java.text.NumberFormat#getInstance()}.
     * This uses the default locale.
     */
    public final static NumberFormat getInstance() {
        // Style numbers go to LocaleElements: 0 plain number, 1 currency, 2 percent, 4 integer.
        return getInstance(0, Locale.getDefault());
    }
    
    /**
     * Delegates to {@link java.text.NumberFormat#getInstance(Locale)}.
     */
    public static NumberFormat getInstance(Locale inLocale) {
        return getInstance(0, inLocale);
    }
    
    /**
     * Delegates to {@link java.text.NumberFormat#getNumberInstance()}.
     * This uses the default locale.
     */
    public final static NumberFormat getNumberInstance() {
        return getInstance(0, Locale.getDefault());
    }
    
    /**
     * Delegates to {@link java.text.NumberFormat#getNumberInstance(Locale)}.
     */
    public static NumberFormat getNumberInstance(Locale inLocale) {
        return getInstance(0, inLocale);
    }
    
    /**
     * Delegates to {@link java.text.NumberFormat#getIntegerInstance()}.
     * This uses the default locale.
     */
    public final static NumberFormat getIntegerInstance() {
        return getInstance(4, Locale.getDefault());
    }
    
    /**
     * Delegates to {@link java.text.NumberFormat#getIntegerInstance(Locale)}.
     */
    public static NumberFormat getIntegerInstance(Locale inLocale) {
        return getInstance(4, inLocale);
    }
    
    /**
     * Delegates to {@link java.text.NumberFormat#getCurrencyInstance()}.
     * This uses the default locale.
     */
    public final static NumberFormat getCurrencyInstance() {
        return getInstance(1, Locale.getDefault());
    }
    
    /**
     * Delegates to {@link java.text.NumberFormat#getCurrencyInstance(Locale)}.
     */
    public static NumberFormat getCurrencyInstance(Locale inLocale) {
        return getInstance(1, inLocale);
    }
    
    /**
     * Delegates to {@link java.text.NumberFormat#getPercentInstance()}.
     * This uses the default locale.
     */
    public final static NumberFormat getPercentInstance() {
        return getInstance(2, Locale.getDefault());
    }
    
    /**
     * Delegates to {@link java.text.NumberFormat#getPercentInstance(Locale)}.
     */
    public static NumberFormat getPercentInstance(Locale inLocale) {
        return getInstance(2, inLocale);
    }
    
	private static NumberFormat getInstance(int style, Locale aLocale) {
		String pattern = LocaleElements.getDecimalFormatPattern(style, aLocale);
		return getInstance(pattern, aLocale);
	}

	/**
	 * Uses an explicit pattern (not gleaned from the style).
	 * @param pattern
	 * @param aLocale
	 * @return
	 */
	private static NumberFormat getInstance(String pattern, Locale aLocale)
	{
		// The DecimalFormat constructor sets the flag from the delegate's pattern; it is set again
		// here from the pattern that was asked for.
		NumberFormat fmt = new DecimalFormat(LocaleElements
				.getDecimalFormat(pattern, aLocale));
		fmt.isCurrencyFormat = pattern.indexOf('\u00A4') >= 0;
		return fmt;
	}

	/**
	 * Performs late initialization of instances.
	 * 
	 * @param style
	 *            of the instance.
	 * @param aLocale
	 *            of the instance.
	 */
	protected void initInstance(int style, Locale aLocale) {
		String pattern = LocaleElements.getDecimalFormatPattern(style, aLocale);
		initInstance(pattern, aLocale);
	}

	/**
	 * Initialize with an explicit pattern.
	 * 
	 * @param pattern
	 * @param aLocale
	 */
	protected void initInstance(String pattern, Locale aLocale) {
		this.mJDKImpl = LocaleElements.getDecimalFormat(pattern, aLocale);
		this.isCurrencyFormat = pattern.indexOf('\u00A4') >= 0;
	}

	/**
	 * Delegates to {@link java.text.NumberFormat#getAvailableLocales()}.
	 */
	public static Locale[] getAvailableLocales() {
		return java.text.NumberFormat.getAvailableLocales();
	}
    
    // OBJECT FUNCTIONS

	/**
	 * {@inheritDoc}
	 */
	@Override
    public int hashCode() {
		return mJDKImpl.hashCode();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (this == obj) {
			return true;
		}
		// Only exact-class matches compare delegates.
		if (getClass() != obj.getClass()) {
			return false;
		}
		NumberFormat other = (NumberFormat) obj;
		return mJDKImpl.equals(other.getJDKImpl());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object clone() {
		// Format.clone copies fields by reference, so the delegate is replaced by a copy.
		NumberFormat other = (NumberFormat) super.clone();
		other.mJDKImpl = (java.text.DecimalFormat) mJDKImpl.clone();
		return other;
	}

	/**
	 * Delegates to {@link java.text.NumberFormat#isGroupingUsed()}.
	 */
	public boolean isGroupingUsed() {
        return this.mJDKImpl.isGroupingUsed();
    }
    
	/**
	 * Delegates to {@link java.text.NumberFormat#setGroupingUsed(boolean)}.
	 */
	public void setGroupingUsed(boolean newValue) {
        this.mJDKImpl.setGroupingUsed(newValue);
    }
    
	/**
	 * Delegates to {@link java.text.NumberFormat#getMaximumIntegerDigits()}.
	 */
	public int getMaximumIntegerDigits() {
        return this.mJDKImpl.getMaximumIntegerDigits();
    }

	/**
	 * Delegates to {@link java.text.NumberFormat#setMaximumIntegerDigits(int)}.
	 */
	public void setMaximumIntegerDigits(int newValue) {
        this.mJDKImpl.setMaximumIntegerDigits(newValue);
    }
    
	/**
	 * Delegates to {@link java.text.NumberFormat#getMinimumIntegerDigits()}.
	 */
	public int getMinimumIntegerDigits() {
        return this.mJDKImpl.getMinimumIntegerDigits();
    }

	/**
	 * Delegates to {@link java.text.NumberFormat#setMinimumIntegerDigits(int)}.
	 */
	public void setMinimumIntegerDigits(int newValue) {
        this.mJDKImpl.setMinimumIntegerDigits(newValue);
    }
    
	/**
	 * Delegates to {@link java.text.NumberFormat#getMaximumFractionDigits()}.
	 */
	public int getMaximumFractionDigits() {
        return this.mJDKImpl.getMaximumFractionDigits();
    }
    
	/**
	 * Delegates to {@link java.text.NumberFormat#setMaximumFractionDigits(int)}.
	 */
	public void setMaximumFractionDigits(int newValue) {
        this.mJDKImpl.setMaximumFractionDigits(newValue);
    }
    
	/**
	 * Delegates to {@link java.text.NumberFormat#getMinimumFractionDigits()}.
	 */
	public int getMinimumFractionDigits() {
        return this.mJDKImpl.getMinimumFractionDigits();
    }
    
	/**
	 * Delegates to {@link java.text.NumberFormat#setMinimumFractionDigits(int)}.
	 */
	public void setMinimumFractionDigits(int newValue) {
        this.mJDKImpl.setMinimumFractionDigits(newValue);
    }
    
    public void setCurrency(Currency theCurrency) {
      mJDKImpl.setCurrency(theCurrency.getJDKImpl());
      // currency formats use the currency's default number of fraction digits
      if(isCurrencyFormat){
        if (theCurrency != null) {
          // The currency's fraction digits fix both minimum and maximum; with 2 digits, 5 formats
          // as "5.00", and with 0 digits, 5.7 rounds to a whole number.
          int d = theCurrency.getDefaultFractionDigits();
          mJDKImpl.setMinimumFractionDigits(d);
          mJDKImpl.setMaximumFractionDigits(d);
        }
      }
    }

    public Currency getCurrency() {
      return Currency.getInstance(this.mJDKImpl.getCurrency().getCurrencyCode());
    }

    protected void applyPattern(String pattern){
      this.mJDKImpl.applyPattern(pattern);
      // The flag tracks the raw pattern just applied.
      isCurrencyFormat = pattern.indexOf('\u00A4') >= 0;
    }

	public void applyLocalizedPattern(String pattern) {
		this.mJDKImpl.applyLocalizedPattern(pattern);
	    // A localized pattern may use locale-specific symbols, so the flag is checked on the
	    // canonical pattern.
	    String realPattern = this.mJDKImpl.toPattern();
	    this.isCurrencyFormat = realPattern.indexOf('\u00A4') >= 0;
	}

	/**
	 * <b>Note:</b> This method is not supported here and throws
	 * {@link UnsupportedOperationException}; subclasses such as
	 * {@link DecimalFormat} override it.
	 */
	public RoundingMode getRoundingMode()
	{
		// Subclasses must override this; the constructors call setRoundingMode.
		throw new UnsupportedOperationException();
	}

	/**
	 * <b>Note:</b> This method is not supported here and throws
	 * {@link UnsupportedOperationException}; subclasses such as
	 * {@link DecimalFormat} override it.
	 */
	public void setRoundingMode(RoundingMode roundingMode)
	{
		throw new UnsupportedOperationException();
	}
	
	public synchronized RoundingMode getDefaultRoundingMode()
	{
		return gDefaultRoundingMode;
	}

	public synchronized void setDefaultRoundingMode(RoundingMode roundingMode)
	{
		// Affects only instances constructed after this call; existing instances keep their mode.
		gDefaultRoundingMode = roundingMode;
		System.err.println("PRPC default rounding mode set to " + gDefaultRoundingMode);
	}

	/**
	 * Field constant used to construct a FieldPosition object. Signifies that
	 * the position of the integer part of a formatted number should be
	 * returned.
	 * @see java.text.NumberFormat#INTEGER_FIELD
	 */
	public static final int INTEGER_FIELD = 0;

	/**
	 * Field constant used to construct a FieldPosition object. Signifies that
	 * the position of the fraction part of a formatted number should be
	 * returned.
	 * @see java.text.NumberFormat#FRACTION_FIELD
	 */
	public static final int FRACTION_FIELD = 1;

}
