package com.lanritec.ibm.icu.text;

import com.lanritec.ibm.icu.impl.pega.LocaleElements;

import java.io.Serializable;
import java.util.Locale;

/**
 * Class wrapper implementation of the
 * {@link com.lanritec.ibm.icu.text.DateFormatSymbols} API using an
 * underlying {@link java.text.DateFormatSymbols} delegate. Methods
 * call through to the delegate.
 * 
 * @see java.text.DateFormatSymbols
 */
public class DateFormatSymbols
    implements Serializable, Cloneable
{

    // INSTANCE VARIABLES

    private static final String VERSION = "$Id: DateFormatSymbols.java 2 2009-06-15 21:25:41Z jdoe $";

    /**
     * Fixed serial version so stored instances still deserialize; changing it makes earlier
     * serialized forms unreadable.
     */
    static final long serialVersionUID = -5987973545549424702L;

    /**
     * The delegate object.
     */
    protected java.text.DateFormatSymbols mJDKImpl;

    
    // CONSTRUCTORS
    
    /**
     * Returns the underlying JDK <code>DateFormatSymbols</code> object backing
     * the <code>DateFormatSymbols</code> implementation.
     */
    public java.text.DateFormatSymbols getJDKImpl() {
        return mJDKImpl;
    }
    
    /**
     * Create a <code>DateFormatSymbols</code> object wrapping the
     * specified JDK <code>DateFormatSymbols</code> object.
     * 
     * @param aSymbols the JDK <code>DateFormatSymbols</code> object.
     */
    public DateFormatSymbols(java.text.DateFormatSymbols aSymbols) {
        // The given object is wrapped, not copied, so later changes made through either reference
        // are seen by both.
        mJDKImpl = aSymbols;
    }
    /**
     * Create a <code>DateFormatSymbols</code> object with the default symbol
     * values for the default locale.
     */
    public DateFormatSymbols() {
        // The default locale is read once, here; changing the default locale later does not affect
        // this instance.
        mJDKImpl = LocaleElements.getDateFormatSymbols(Locale.getDefault());
    }
    
    /**
     * Create a <code>DateFormatSymbols</code> object with the default symbol
     * values for a named locale.
     * 
     * @param locale the named locale.
     */
    public DateFormatSymbols(Locale locale) {
        mJDKImpl = LocaleElements.getDateFormatSymbols(locale);
    }
    
    // PUBLIC FUNCTIONS
    
    /**
     * Delegates to {@link java.text.DateFormatSymbols#getEras()}.
     */
    public String[] getEras() {
        return mJDKImpl.getEras();
    }
    
    /**
     * Delegates to {@link java.text.DateFormatSymbols#setEras(String[])}.
     */
    public void setEras(String[] newEras) {
        mJDKImpl.setEras(newEras);
    }
    
    /**
     * Delegates to {@link java.text.DateFormatSymbols#getMonths()}.
     */
    public String[] getMonths() {
        return mJDKImpl.getMonths();
    }
    
    /**
     * Delegates to {@link java.text.DateFormatSymbols#setMonths(String[])}.
     */
    public void setMonths(String[] newMonths) {
        mJDKImpl.setMonths(newMonths);
    }
    
    /**
     * Delegates to {@link java.text.DateFormatSymbols#getShortMonths()}.
     */
    public String[] getShortMonths() {
        return mJDKImpl.getShortMonths();
    }
    
    /**
     * Delegates to {@link java.text.DateFormatSymbols#setShortMonths(String[])}.
     */
    public void setShortMonths(String[] newShortMonths) {
        mJDKImpl.setShortMonths(newShortMonths);
    }
    
    /**
     * Delegates to {@link java.text.DateFormatSymbols#getWeekdays()}.
     */
    public String[] getWeekdays() {
        return mJDKImpl.getWeekdays();
    }
    
    /**
     * Delegates to {@link java.text.DateFormatSymbols#setWeekdays(String[])}.
     */
    public void setWeekdays(String[] newWeekdays) {
        mJDKImpl.setWeekdays(newWeekdays);
    }
    
    /**
     * Delegates to {@link java.text.DateFormatSymbols#getShortWeekdays()}.
     */
    public String[] getShortWeekdays() {
        return mJDKImpl.getShortWeekdays();
    }
    
    /**
     * Delegates to {@link java.text.DateFormatSymbols#setShortWeekdays(String[])}.
     */
    public void setShortWeekdays(String[] newShortWeekdays) {
        mJDKImpl.setShortWeekdays(newShortWeekdays);
    }
    
    /**
     * Delegates to {@link java.text.DateFormatSymbols#getAmPmStrings()}.
     */
    public String[] getAmPmStrings() {
        return mJDKImpl.getAmPmStrings();
    }
    
    /**
     * Delegates to {@link java.text.DateFormatSymbols#setAmPmStrings(String[])}.
     */
    public void setAmPmStrings(String[] newAmpms) {
        mJDKImpl.setAmPmStrings(newAmpms);
    }
    
    /**
     * Delegates to {@link java.text.DateFormatSymbols#getZoneStrings()}.
     */
    public String[][] getZoneStrings() {
        return mJDKImpl.getZoneStrings();
    }
    
    /**
     * Delegates to {@link java.text.DateFormatSymbols#setZoneStrings(String[][])}.
     */
    public void setZoneStrings(String[][] newZoneStrings) {
        mJDKImpl.setZoneStrings(newZoneStrings);
    }
    
    // OBJECT FUNCTIONS
    
    /**
     * {@inheritDoc}
     */
    @Override
	public Object clone() {
        try {
            // super.clone() copies only the reference to the delegate, so the clone gets its own
            // delegate copy and setters on one never change the other.
            DateFormatSymbols other = (DateFormatSymbols) super.clone();
            other.mJDKImpl = (java.text.DateFormatSymbols) mJDKImpl.clone();
            return other;
        } catch (CloneNotSupportedException e) {
            // This class implements Cloneable, so this branch is not expected to run.
            throw new InternalError();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
	public int hashCode() {
        // Hash comes from the delegate, matching equals, which compares delegates.
        return mJDKImpl.hashCode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
	public boolean equals(Object obj) {
        if (this == obj) return true;
        // Comparing exact classes means a subclass instance never equals a base instance, which
        // keeps equals symmetric.
        if (obj == null || getClass() != obj.getClass()) return false;
        return (mJDKImpl.equals(((DateFormatSymbols) obj).mJDKImpl));
    }
}
