package com.lanritec.ibm.icu.text;

import com.lanritec.ibm.icu.impl.pega.LocaleElements;
import com.lanritec.ibm.icu.util.Calendar;

import java.text.FieldPosition;
import java.util.Date;
import java.util.Locale;

/**
 * Class wrapper implementation of the
 * {@link com.lanritec.ibm.icu.text.SimpleDateFormat} API using an
 * underlying {@link java.text.SimpleDateFormat} delegate. Methods
 * call through to the delegate.
 * 
 * @see java.text.SimpleDateFormat
 */
public class SimpleDateFormat
    extends DateFormat
{

    // INSTANCE VARIABLES

    private static final String VERSION = "$Id: SimpleDateFormat.java 2 2009-06-15 21:25:41Z jdoe $";

    private static final long serialVersionUID = 4774881970558875024L;
    
    // CONSTRUCTORS
    
    /**
     * Create a <code>SimpleDateFormat</code> wrapping the
     * specified <code>DateFormat</code> object.
     * 
     * @param aJDKImpl the SimpleDateFormat object.
     */
    protected SimpleDateFormat(java.text.DateFormat aJDKImpl) {
    	// The given object is wrapped as the delegate.
    	super(aJDKImpl);
    }
    
    /**
     * Create a <code>SimpleDateFormat</code> with the short date and time
     * format pattern for the default locale.
     */
    public SimpleDateFormat() {
        // style 3: short date and time
        super(LocaleElements.getSimpleDateFormat(3, 3, Locale.getDefault()));
    }
    
    /**
     * Create a <code>SimpleDateFormat</code> with the given date and time
     * format pattern for the default locale and styles.
     * 
     * @param pattern the date/time format pattern.
     */
    public SimpleDateFormat(String pattern) {
        super(LocaleElements.getSimpleDateFormat(pattern, Locale.getDefault()));
    }
    
    /**
     * Create a <code>SimpleDateFormat</code> with the given date and time
     * format pattern for the specified locale and formats.
     * 
     * @param pattern the date/time format pattern.
     * @param loc the locale.
     */
    public SimpleDateFormat(String pattern, Locale loc) {
        super(LocaleElements.getSimpleDateFormat(pattern, loc));
    }
    
    /**
     * Create a <code>SimpleDateFormat</code> with the given date and time
     * format pattern and date format symbols.
     * 
     * @param pattern the date/time format pattern.
     * @param formatData the formatting symbols.
     */
    public SimpleDateFormat(String pattern, DateFormatSymbols formatData) {
        // The delegate is built directly from the JDK symbols the wrapper holds.
        super(new java.text.SimpleDateFormat(pattern, formatData.getJDKImpl()));
    }
    
    // PUBLIC FUNCTIONS
    
	/**
	 * Delegates to {@link java.text.SimpleDateFormat#set2DigitYearStart(Date)}.
	 */
    public void set2DigitYearStart(Date startDate) {
        mJDKImpl.set2DigitYearStart(startDate);
    }
    
	/**
	 * Delegates to {@link java.text.SimpleDateFormat#get2DigitYearStart()}.
	 */
    public Date get2DigitYearStart() {
        return mJDKImpl.get2DigitYearStart();
    }
    
	/**
	 * Delegates to {@link java.text.SimpleDateFormat#format(Object, StringBuffer, FieldPosition)}.
	 */
    @Override
	public StringBuffer format(Calendar cal, StringBuffer toAppendTo, FieldPosition pos) {
        return  mJDKImpl.format(cal.getTime(), toAppendTo, pos);
    }
    

	/**
	 * Delegates to {@link java.text.SimpleDateFormat#toPattern()}.
	 */
    public String toPattern() {
        return mJDKImpl.toPattern();
    }
    
	/**
	 * Delegates to {@link java.text.SimpleDateFormat#toLocalizedPattern()}.
	 */
    public String toLocalizedPattern() {
        return mJDKImpl.toLocalizedPattern();
    }
    
	/**
	 * Delegates to {@link java.text.SimpleDateFormat#applyPattern(String)}.
	 */
    public void applyPattern(String pattern) {
        mJDKImpl.applyPattern(pattern);
    }
    
	/**
	 * Delegates to {@link java.text.SimpleDateFormat#applyLocalizedPattern(String)}.
	 */
    public void applyLocalizedPattern(String pattern) {
        mJDKImpl.applyLocalizedPattern(pattern);
    }
    
	/**
	 * Delegates to {@link java.text.SimpleDateFormat#getDateFormatSymbols()}.
	 */
    public DateFormatSymbols getDateFormatSymbols() {
        // Each call returns a new wrapper around the delegate's symbols.
        return new DateFormatSymbols(mJDKImpl
                .getDateFormatSymbols());
    }
    
	/**
	 * Delegates to {@link java.text.SimpleDateFormat#setDateFormatSymbols(java.text.DateFormatSymbols)}.
	 */
    public void setDateFormatSymbols(DateFormatSymbols newFormatSymbols) {
        mJDKImpl.setDateFormatSymbols(
                newFormatSymbols.getJDKImpl());
    }
    
    // OBJECT FUNCTIONS
    
    /**
     * {@inheritDoc}
     */
    @Override
	public Object clone() {
        SimpleDateFormat other = (SimpleDateFormat) super.clone();
        // The delegate is copied so that pattern or symbol changes on the clone do not affect this
        // instance.
        other.mJDKImpl = (java.text.SimpleDateFormat) mJDKImpl.clone();
        return other;
    }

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
        // The cast below depends on super.equals having already rejected other types.
        if (!super.equals(obj)) {
            return false;
        }
        SimpleDateFormat that = (SimpleDateFormat)obj;
        return (this.mJDKImpl.equals(that.getJDKImpl()));
    }

}
