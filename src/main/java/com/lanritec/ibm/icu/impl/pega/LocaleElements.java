/*
 * Holds one locale's date, time and number formatting data (pattern strings, calendar names,
 * separator characters and parse patterns) and turns it into JDK DateFormatSymbols,
 * DecimalFormatSymbols, SimpleDateFormat and DecimalFormat objects. An instance can be filled in
 * three ways: through its setters, by initializeFromJDK copying a JDK locale's formats, or by
 * createFromXMLStream, whose nested SAX handler LocaleConfigReader maps tags onto those setters.
 * The static getters resolve a Locale through cacheLookupElement. That path loads a serialized
 * resource, then walks the LocaleUtility.fallback chain, and last builds the element from the JDK,
 * keeping the result in gElementCache behind a SoftReference. Symbol objects derived from an
 * element are cached separately in gSymbolCache, so they are not rebuilt on every call.
 */
package com.lanritec.ibm.icu.impl.pega;

import com.lanritec.ibm.icu.impl.LocaleUtility;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class is a repository for holding locale specific date, time and number format elements values. An instance of
 * LocaleElements holds one set of such values for a specific locale.
 * 
 */
public class LocaleElements implements Serializable, Cloneable {
    private static final String VERSION 			= "$Id: LocaleElements.java 2 2009-06-15 21:25:41Z devuser $";
    private static final long serialVersionUID 		= 98327875904556316L;
    /**
     * Number format styles
     */
    public static final int NUMBERSTYLE             = 0;
    public static final int CURRENCYSTYLE           = 1;
    public static final int PERCENTSTYLE            = 2;
    /**
     * getNumberFormatPattern uses these style values as indexes into numberPatterns.
     * initializeFromJDK stores an empty string at index 3, so a JDK-built element returns "" for
     * SCIENTIFICSTYLE.
     */
    public static final int SCIENTIFICSTYLE			= 3;
    public static final int INTEGERSTYLE			= 4;
	/**
	 * Date/time parse ID's
	 */
	public static final int PARSE_DATE_PATTERNS		= 0;
	/**
	 * These values choose the branch in getParsePatterns. Any other value makes it return null.
	 */
	public static final int PARSE_TIME_PATTERNS		= 1;
	public static final int PARSE_DATETIME_PATTERNS	= 2;

	/**
	 * getTextDescription writes this shared empty array in place of a null parse-pattern array, so
	 * the XML always contains the list element, even when it has no children.
	 */
	private static final String[] gEmptyStringArray = new String[0];

    private String localeName                           = null;
    /**
     * Not serialized. getDateFormatSymbols and getDecimalFormatSymbols rebuild it lazily from
     * localeName through localeForName, and setLocaleName clears it so the next request parses the
     * new name.
     */
    private transient Locale mLocale                    = null;
    /**
     * Layout, as filled by initializeFromJDK: indexes 0-3 hold the time patterns FULL to SHORT,
     * 4-7 hold the date patterns FULL to SHORT, and 8 holds a MessageFormat pattern that joins
     * them, with {0} for the time and {1} for the date.
     */
    private String dateTimePatterns[]                   = null;
    /**
     * The indexes follow the *STYLE constants: 0 number, 1 currency, 2 percent, 3 scientific, 4
     * integer.
     */
    private String numberPatterns[]                     = null;
    private String eras[]                               = null;
    private String months[]                             = null;
    private String shortMonths[]                        = null;
    private String weekdays[]                           = null;
    private String shortWeekdays[]                      = null;
    private String ampms[]                              = null;
    /**
     * One row per time zone. Rows read from XML hold at least five strings, and any empty string
     * from the sixth onward is stored as null.
     */
    private String zoneStrings[][]                      = null;
    private String localPatternChars                    = null;
    private char   zeroDigit;
    private char   groupingSeparator;
    private char   decimalSeparator;
    private char   perMill;
    private char   percent;
    private char   digit;
    private char   patternSeparator;
    private String infinity                             = null;
    private String NaN                                  = null;
    private char   minusSign;
    private String currencySymbol                       = null;
    private String intlCurrencySymbol                   = null;
    private char   monetarySeparator;

	/**
	 * Unlike the arrays above, these three are stored and returned as the same array object, with
	 * no copy. They stay null when no patterns were supplied.
	 */
	private String mDateParsePatterns[];
	private String mTimeParsePatterns[];
	private String mDateTimeParsePatterns[];

    /**
     * Read once at class load. It is true only when the system property equals "true", ignoring
     * case; when true, loadElementForLocale skips resources, so every locale is built from the
     * JDK.
     */
    private static final boolean gUseJDKFormats;

    static {
        String strUseJDK = System.getProperty("com.lanritec.ibm.icu.impl.pega.usejdkformats");
        gUseJDKFormats = strUseJDK == null ? false : "true".equalsIgnoreCase(strUseJDK);
    }

	/**
	 * Per-locale caches of locale elements and of the format symbols derived from them
	 */
	private static ConcurrentMap gElementCache 			= new ConcurrentHashMap();
	/**
	 * gElementCache maps a Locale to a SoftReference to its LocaleElements. gSymbolCache maps a
	 * Locale to a two-slot SoftReference array: slot 0 holds the DateFormatSymbols and slot 1 the
	 * DecimalFormatSymbols.
	 */
	private static ConcurrentMap gSymbolCache 			= new ConcurrentHashMap();

	public LocaleElements() {
	}

    public void setLocaleName(String localeName) {
        this.localeName = localeName;
        // The Locale is cleared so that it is re-derived from the new name, instead of staying
        // paired with the old one.
        mLocale         = null;
    }

    public String getLocaleName() {
        return localeName;
    }

    public void setDateTimePatterns(String[] dateTimePatterns) {
        // Copying on the way in and again on the way out keeps the stored array private to this
        // element. A null argument stores null, and getting a null field returns null.
        this.dateTimePatterns = duplicate(dateTimePatterns);
    }

    public String[] getDateTimePatterns() {
        return duplicate(dateTimePatterns);
    }

    public void setNumberPatterns(String[] numberPatterns) {
        this.numberPatterns = duplicate(numberPatterns);
    }

    public String[] getNumberPatterns() {
        return duplicate(numberPatterns);
    }

    public void setEras(String[] eras) {
        this.eras = duplicate(eras);
    }

    public String[] getEras() {
        return duplicate(eras);
    }

    public void setMonths(String[] months) {
        this.months = duplicate(months);
    }

    public String[] getMonths() {
        return duplicate(months);
    }

    public void setShortMonths(String[] shortMonths) {
        this.shortMonths = duplicate(shortMonths);
    }

    public String[] getShortMonths() {
        return duplicate(shortMonths);
    }

    public void setWeekdays(String[] weekdays) {
        this.weekdays = duplicate(weekdays);
    }

    public String[] getWeekdays() {
        return duplicate(weekdays);
    }

    public void setShortWeekdays(String[] shortWeekdays) {
        this.shortWeekdays = duplicate(shortWeekdays);
    }

    public String[] getShortWeekdays() {
        return duplicate(shortWeekdays);
    }

    public void setAmPmStrings(String[] ampms) {
        this.ampms = duplicate(ampms);
    }

    public String[] getAmPmStrings() {
        return duplicate(ampms);
    }

    /**
     * Each row is copied separately, so neither the caller's rows nor the stored rows are shared.
     * The argument must be non-null, because its length is read directly.
     */
    public void setZoneStrings(String[][] zoneStrings) {
        // cannot just use duplicate() because it's a 2 dimensional array
        String[][] aCopy = new String[zoneStrings.length][];
        for (int i = 0; i < zoneStrings.length; i++)
        	aCopy[i] = duplicate(zoneStrings[i]);
        this.zoneStrings = aCopy;
    }

    /**
     * Requires zone strings to have been set, since zoneStrings.length is read without a null
     * check. Rows are copied one by one, as in the setter.
     */
    public String[][] getZoneStrings() {
        // cannot just use duplicate() because it's a 2 dimensional array
        String[][] aCopy = new String[zoneStrings.length][];
        for (int i = 0; i < zoneStrings.length; i++)
        	aCopy[i] = duplicate(zoneStrings[i]);
        return aCopy;
    }

    public void setLocalPatternChars(String localPatternChars) {
        this.localPatternChars = localPatternChars;
    }

    public String getLocalPatternChars() {
        return localPatternChars;
    }

    public void setZeroDigit(char zeroDigit) {
        this.zeroDigit = zeroDigit;
    }

    public char getZeroDigit() {
        return zeroDigit;
    }

    public void setGroupingSeparator(char groupingSeparator) {
        this.groupingSeparator = groupingSeparator;
    }

    public char getGroupingSeparator() {
        return groupingSeparator;
    }

    public void setDecimalSeparator(char decimalSeparator) {
        this.decimalSeparator = decimalSeparator;
    }

    public char getDecimalSeparator() {
        return decimalSeparator;
    }

    public void setPerMill(char perMill) {
        this.perMill = perMill;
    }

    public char getPerMill() {
        return perMill;
    }

    public void setPercent(char percent) {
        this.percent = percent;
    }

    public char getPercent() {
        return percent;
    }

    public void setDigit(char digit) {
        this.digit = digit;
    }

    public char getDigit() {
        return digit;
    }

    public void setPatternSeparator(char patternSeparator) {
        this.patternSeparator = patternSeparator;
    }

    public char getPatternSeparator() {
        return patternSeparator;
    }

    public void setInfinity(String infinity) {
        this.infinity = infinity;
    }

    public String getInfinity() {
        return infinity;
    }

    public void setNaN(String naN) {
        NaN = naN;
    }

    public String getNaN() {
        return NaN;
    }

    public void setMinusSign(char minusSign) {
        this.minusSign = minusSign;
    }

    public char getMinusSign() {
        return minusSign;
    }

    public void setCurrencySymbol(String currencySymbol) {
        this.currencySymbol = currencySymbol;
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public void setInternationalCurrencySymbol(String intlCurrencySymbol) {
        this.intlCurrencySymbol = intlCurrencySymbol;
    }

    public String getInternationalCurrencySymbol() {
        return intlCurrencySymbol;
    }

    public void setMonetaryDecimalSeparator(char monetarySeparator) {
        this.monetarySeparator = monetarySeparator;
    }

    public char getMonetaryDecimalSeparator() {
        return monetarySeparator;
    }

    /**
     * Returns the stored array itself, so changes made by the caller are visible to this element.
     */
    public String[] getDateParsePatterns() {
        return mDateParsePatterns;
    }

    public void setDateParsePatterns(String aDateParsePatterns[]) {
    	mDateParsePatterns = aDateParsePatterns;
    }

    public String[] getTimeParsePatterns() {
        return mTimeParsePatterns;
    }

    public void setTimeParsePatterns(String aTimeParsePatterns[]) {
    	mTimeParsePatterns = aTimeParsePatterns;
    }

    public String[] getDateTimeParsePatterns() {
        return mDateTimeParsePatterns;
    }

    public void setDateTimeParsePatterns(String aDateTimeParsePatterns[]) {
    	mDateTimeParsePatterns = aDateTimeParsePatterns;
    }

	/**
	 *
	 * This method is used to initialize a LocaleElement object with data extracted from the JDK services for date,
	 * time, and number formatting for the given locale.
	 *
	 */
	public void initializeFromJDK(Locale aLocale) {
		setLocaleName(aLocale.toString());
		// The nine slots are allocated here, and the code below writes into dateTimePatterns
		// directly, using the layout documented at the field.
		setDateTimePatterns(new String[9]);
        // This is assigned after setLocaleName, which clears mLocale. Swapping the two lines would
        // leave mLocale null, and the symbol getters would re-parse the name instead of using
        // aLocale itself.
        mLocale     = aLocale;
        // The cast assumes the JDK returns a SimpleDateFormat for this locale. Any other type
        // fails with ClassCastException.
        SimpleDateFormat jFmt = (SimpleDateFormat)DateFormat.getDateInstance(DateFormat.FULL, aLocale);
        dateTimePatterns[4] = jFmt.toPattern();
        DateFormatSymbols jsym = jFmt.getDateFormatSymbols();
        setAmPmStrings(jsym.getAmPmStrings());
		setEras(jsym.getEras());
        setLocalPatternChars(jsym.getLocalPatternChars());
        // JDK month arrays have 13 entries, and the last is often empty. Trimming drops trailing
        // null or empty entries, so 12 names followed by "" become a 12-element array.
        setMonths(duplicateAndTrim(jsym.getMonths()));
		setShortMonths(duplicateAndTrim(jsym.getShortMonths()));
		// Weekday arrays are kept untrimmed. They are indexed from Calendar.SUNDAY (1), so slot 0
		// stays unused, which matches the XML reader's rule of eight entries.
		setShortWeekdays(jsym.getShortWeekdays());
        setWeekdays(jsym.getWeekdays());
        setZoneStrings(jsym.getZoneStrings());
        NumberFormat jnum = jFmt.getNumberFormat();
        if (jnum instanceof DecimalFormat) {
            DecimalFormat dnum = (DecimalFormat)jnum;
            DecimalFormatSymbols jdsym = dnum.getDecimalFormatSymbols();
            setCurrencySymbol(jdsym.getCurrencySymbol());
            setDecimalSeparator(jdsym.getDecimalSeparator());
            setDigit(jdsym.getDigit());
            setGroupingSeparator(jdsym.getGroupingSeparator());
            setInfinity(jdsym.getInfinity());
            setInternationalCurrencySymbol(jdsym.getInternationalCurrencySymbol());
            setMinusSign(jdsym.getMinusSign());
            setMonetaryDecimalSeparator(jdsym.getMonetaryDecimalSeparator());
            setNaN(jdsym.getNaN());
            setPatternSeparator(jdsym.getPatternSeparator());
            setPercent(jdsym.getPercent());
            setPerMill(jdsym.getPerMill());
            setZeroDigit(jdsym.getZeroDigit());
        }
        // The remaining date slots 5-7 and the time slots 0-3 follow the layout LONG, MEDIUM,
        // SHORT after FULL.
        jFmt = (SimpleDateFormat)DateFormat.getDateInstance(DateFormat.LONG, aLocale);
        dateTimePatterns[5] = jFmt.toPattern();
        jFmt = (SimpleDateFormat)DateFormat.getDateInstance(DateFormat.MEDIUM, aLocale);
        dateTimePatterns[6] = jFmt.toPattern();
        jFmt = (SimpleDateFormat)DateFormat.getDateInstance(DateFormat.SHORT, aLocale);
        dateTimePatterns[7] = jFmt.toPattern();
        jFmt = (SimpleDateFormat)DateFormat.getTimeInstance(DateFormat.FULL, aLocale);
        dateTimePatterns[0] = jFmt.toPattern();
        jFmt = (SimpleDateFormat)DateFormat.getTimeInstance(DateFormat.LONG, aLocale);
        dateTimePatterns[1] = jFmt.toPattern();
        jFmt = (SimpleDateFormat)DateFormat.getTimeInstance(DateFormat.MEDIUM, aLocale);
        dateTimePatterns[2] = jFmt.toPattern();
        jFmt = (SimpleDateFormat)DateFormat.getTimeInstance(DateFormat.SHORT, aLocale);
        dateTimePatterns[3] = jFmt.toPattern();
        // Derives the joining pattern from the JDK's FULL date-time pattern by replacing the
        // embedded time pattern with {0} and the date pattern with {1}. For example, "EEEE, d MMMM
        // y HH:mm:ss z" with time "HH:mm:ss z" and date "EEEE, d MMMM y" becomes "{1} {0}".
        jFmt = (SimpleDateFormat)DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, aLocale);
        StringBuffer pat = new StringBuffer(jFmt.toPattern());
        // DateFormat.FULL is 0, so this looks up the FULL time pattern, and FULL+4 below looks up
        // the FULL date pattern.
        String seekPat = dateTimePatterns[DateFormat.FULL];
        int idx = pat.indexOf(seekPat);
        // If either piece cannot be found as a literal substring, an InternalError is thrown and
        // slot 8 stays null.
        if (idx > -1) {
            pat.replace(idx, idx+seekPat.length(), "{0}");
            seekPat = dateTimePatterns[DateFormat.FULL+4];
            idx = pat.indexOf(seekPat);
            if (idx > -1) {
                pat.replace(idx, idx+seekPat.length(), "{1}");
                dateTimePatterns[8] = pat.toString();
            }
            else {
                throw new InternalError("Cannot find DATE pattern in FULL datetime pattern");
            }
        }
        else {
            throw new InternalError("Cannot find TIME pattern in FULL datetime pattern");
        }
        // Allocated directly, with five slots that match the *STYLE constants. The casts assume
        // the JDK returns DecimalFormat instances.
        numberPatterns = new String[5];
        DecimalFormat jNum = (DecimalFormat)NumberFormat.getNumberInstance(aLocale);
        numberPatterns[0] = jNum.toPattern();
        jNum =(DecimalFormat)NumberFormat.getCurrencyInstance(aLocale);
        numberPatterns[1] = jNum.toPattern();
        jNum = (DecimalFormat)NumberFormat.getPercentInstance(aLocale);
        numberPatterns[2] = jNum.toPattern();
        numberPatterns[3] = "";			// This is a dummy placeholder for scientific notation
        jNum = (DecimalFormat)NumberFormat.getIntegerInstance(aLocale);
        numberPatterns[4] = jNum.toPattern();
    }

    public DateFormatSymbols getDateFormatSymbols() {
        if (mLocale == null)
            mLocale = localeForName(localeName);
        // Starting from the JDK's symbols for mLocale, only the stored names are written over
        // them. Every call builds a new object, so changing the result never changes this element.
        DateFormatSymbols jsym = new DateFormatSymbols(mLocale);
        jsym.setAmPmStrings(ampms);
        jsym.setEras(eras);
        jsym.setLocalPatternChars(localPatternChars);
        jsym.setMonths(months);
        jsym.setShortMonths(shortMonths);
        jsym.setShortWeekdays(shortWeekdays);
        jsym.setWeekdays(weekdays);
        jsym.setZoneStrings(zoneStrings);
        return jsym;
    }

    public DecimalFormatSymbols getDecimalFormatSymbols() {
        if (mLocale == null)
            mLocale = localeForName(localeName);
        // Built the same way as the date symbols: the JDK values for mLocale, with each stored
        // separator and symbol written on top.
        DecimalFormatSymbols jsym = new DecimalFormatSymbols(mLocale);
        jsym.setDecimalSeparator(getDecimalSeparator());
		jsym.setDigit(getDigit());
		jsym.setGroupingSeparator(getGroupingSeparator());
    	jsym.setInfinity(getInfinity());
		jsym.setMinusSign(getMinusSign());
        jsym.setMonetaryDecimalSeparator(getMonetaryDecimalSeparator());
    	jsym.setNaN(getNaN());
    	jsym.setPatternSeparator(getPatternSeparator());
    	jsym.setPercent(getPercent());
    	jsym.setPerMill(getPerMill());
    	jsym.setZeroDigit(getZeroDigit());
    	jsym.setInternationalCurrencySymbol(getInternationalCurrencySymbol());
    	jsym.setCurrencySymbol(getCurrencySymbol());
        return jsym;
    }

    /**
     * This method is used to get a pattern String for a SimpleDateFormat instance. Styles range from 0 (full) to 3
     * (short); a style of -1 leaves out the date or time part respectively. If both dateStyle and timeStyle are -1, or
     * either style is out of range, an IllegalArgumentException is thrown. If both styles are given, the time and date
     * patterns are combined using the date-time pattern.
     */
    public String getDateFormatPattern(int dateStyle, int timeStyle) {
        // Example: dateStyle 3 (SHORT) with timeStyle 2 (MEDIUM) formats slot 8 with {slot 2, slot
        // 7}. If only one style is -1, the single matching slot is returned unchanged.
        String pattern = null;
        if (dateStyle < -1 || dateStyle > 3) {
            throw new IllegalArgumentException("Illegal date style " + dateStyle);
        }
        if (timeStyle < -1 || timeStyle > 3) {
            throw new IllegalArgumentException("Illegal time style " + timeStyle);
        }
        if (timeStyle >= 0 && dateStyle >= 0) {
	        Object[] dateTimeArgs = {dateTimePatterns[timeStyle], dateTimePatterns[dateStyle + 4]};
	        // Slot 8 is read as a MessageFormat pattern, so an apostrophe in it acts as
	        // MessageFormat quoting rather than as a literal.
	        pattern = MessageFormat.format(dateTimePatterns[8], dateTimeArgs);
        }
        else if (timeStyle >= 0) {
            pattern = dateTimePatterns[timeStyle];
        }
        else if (dateStyle >= 0) {
            pattern = dateTimePatterns[dateStyle + 4];
        }
        else {
            throw new IllegalArgumentException("No date or time style specified");
        }
        return pattern;
    }

    public String getNumberFormatPattern(int style) {
        String pattern = null;
        // Accepts 0 through numberPatterns.length - 1, which is 0 to 4 for elements built from the
        // JDK or read from XML.
        if (style < NUMBERSTYLE || style >= numberPatterns.length) {
            throw new IllegalArgumentException("Invalid style specified");
        }
        pattern = numberPatterns[style];
        return pattern;
    }

	/**
	 * Splits the name at the first and second underscore. "en_US_POSIX" gives ("en", "US",
	 * "POSIX") and "de" gives ("de", "", ""). Any later underscores stay in the variant, so
	 * "a_b_c_d" gives the variant "c_d".
	 */
	private final Locale localeForName(String aName) {
		String language = "";
		String country  = "";
		String variant  = "";
		int idx1 = aName.indexOf('_');
		if (idx1 < 0)
			language = aName;
		else {
			language = aName.substring(0, idx1);
			++idx1;
			int idx2 = aName.indexOf('_', idx1);
			if (idx2 < 0)
				country = aName.substring(idx1);
			else {
				country = aName.substring(idx1, idx2);
				variant = aName.substring(idx2+1);
			}
		}
		return (new Locale(language, country, variant));
	}

	public String getTextDescription() {
		StringBuffer buf = new StringBuffer(4096);
		Utility xmlHelper = new Utility();
		// The tag names and child names written here ("name", "pattern", "zone") are the same
		// names that LocaleConfigReader accepts.
		xmlHelper.beginXMLElement(buf, "LocaleElement");
        xmlHelper.appendXMLElement(buf, "localename", localeName);
        xmlHelper.appendXMLElement(buf, "datetimepatterns", "pattern", dateTimePatterns);
        xmlHelper.appendXMLElement(buf, "numberpatterns", "pattern", numberPatterns);
        xmlHelper.appendXMLElement(buf, "eras", "name", eras);
        xmlHelper.appendXMLElement(buf, "months", "name", months);
        xmlHelper.appendXMLElement(buf, "shortmonths", "name", shortMonths);
        xmlHelper.appendXMLElement(buf, "weekdays", "name", weekdays);
        xmlHelper.appendXMLElement(buf, "shortweekdays", "name", shortWeekdays);
        xmlHelper.appendXMLElement(buf, "ampm", "name", ampms);
        xmlHelper.appendXMLElement(buf, "localpatternchars", localPatternChars);
        xmlHelper.appendXMLElement(buf, "zonestrings", "zone", "name", zoneStrings);
        xmlHelper.appendXMLElement(buf, "zerodigit", zeroDigit);
        xmlHelper.appendXMLElement(buf, "groupingseparator", groupingSeparator);
        xmlHelper.appendXMLElement(buf, "decimalseparator", decimalSeparator);
        xmlHelper.appendXMLElement(buf, "permill", perMill);
        xmlHelper.appendXMLElement(buf, "percent", percent);
        xmlHelper.appendXMLElement(buf, "digit", digit);
        xmlHelper.appendXMLElement(buf, "patternseparator", patternSeparator);
        xmlHelper.appendXMLElement(buf, "infinity", infinity);
        xmlHelper.appendXMLElement(buf, "nan", NaN);
        xmlHelper.appendXMLElement(buf, "minussign", minusSign);
        xmlHelper.appendXMLElement(buf, "currencysymbol", currencySymbol);
        xmlHelper.appendXMLElement(buf, "intlcurrencysymbol", intlCurrencySymbol);
        xmlHelper.appendXMLElement(buf, "monetaryseparator", monetarySeparator);
        // A null parse-pattern array is written as an empty list. On reading, the reader's size
        // check then leaves the field null again.
        xmlHelper.appendXMLElement(buf, "dateparsepatterns", "pattern", mDateParsePatterns == null ? gEmptyStringArray : mDateParsePatterns);
        xmlHelper.appendXMLElement(buf, "timeparsepatterns", "pattern", mTimeParsePatterns == null ? gEmptyStringArray : mTimeParsePatterns);
        xmlHelper.appendXMLElement(buf, "datetimeparsepatterns", "pattern", mDateTimeParsePatterns == null ? gEmptyStringArray : mDateTimeParsePatterns);

        xmlHelper.endXMLElement(buf, "LocaleElement");
		return buf.toString();
	}

	public Object clone() {
		try {
			// super.clone copies every field, arrays included, by reference. copyMembers then
			// replaces the arrays with copies, so the clone and the original share no mutable
			// arrays. The cached mLocale is carried over as is.
			LocaleElements other = (LocaleElements)super.clone();
			copyMembers(this, other);
			return other;
		} catch (CloneNotSupportedException e) {
			// Never reached, because the class implements Cloneable.
			throw new InternalError();
		}
	}

	/**
	 * Starts from three separator characters, multiplying by 37 at each step, then XORs in the
	 * hash of each non-null name in the first zone row. Example: '0' (48), ',' (44) and '.' (46)
	 * give 48*37+44 = 1820, then 1820*37+46 = 67386. Every field used here is also compared in
	 * equals.
	 */
	public int hashCode() {
		int hashcode = zeroDigit;
		hashcode = hashcode * 37 + groupingSeparator;
		hashcode = hashcode * 37 + decimalSeparator;
		if (zoneStrings != null && zoneStrings.length > 0)
			for (int index = 0; index < zoneStrings[0].length; index++)
				if (zoneStrings[0][index] != null)
					hashcode ^= zoneStrings[0][index].hashCode();
		return hashcode;
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// The exact-class check means a subclass instance never equals a LocaleElements instance.
		if (obj == null || getClass() != obj.getClass())
			return false;
		LocaleElements that = (LocaleElements) obj;
		return (
			arrayEquals(eras, that.eras) &&
			arrayEquals(months, that.months) &&
			arrayEquals(shortMonths, that.shortMonths) &&
			arrayEquals(weekdays, that.weekdays) &&
			arrayEquals(shortWeekdays, that.shortWeekdays) &&
			arrayEquals(ampms, that.ampms) &&
			arrayEquals(zoneStrings, that.zoneStrings) &&
			arrayEquals(localPatternChars, that.localPatternChars) &&
			arrayEquals(dateTimePatterns, that.dateTimePatterns) &&
			arrayEquals(numberPatterns, that.numberPatterns) &&
			zeroDigit == that.zeroDigit &&
			groupingSeparator == that.groupingSeparator &&
			decimalSeparator == that.decimalSeparator &&
			percent == that.percent &&
			perMill == that.perMill &&
			digit == that.digit &&
			minusSign == that.minusSign &&
			patternSeparator == that.patternSeparator &&
			arrayEquals(infinity, that.infinity) &&
			arrayEquals(NaN, that.NaN) &&
			arrayEquals(currencySymbol, that.currencySymbol) &&
			arrayEquals(intlCurrencySymbol, that.intlCurrencySymbol) &&
			monetarySeparator == that.monetarySeparator) &&
			arrayEquals(localeName, that.localeName) &&
			arrayEquals(mDateParsePatterns, that.mDateParsePatterns) &&
			arrayEquals(mTimeParsePatterns, that.mTimeParsePatterns) &&
			arrayEquals(mDateTimeParsePatterns, that.mDateTimeParsePatterns);
	}

	/**
	 * Create a duplicate copy of <code>String[]</code>.
	 *
	 * @param   srcArray  The <code>String[]</code>.
	 * @return  The duplicate as new <code>String[]</code>.
	 */
	private final String[] duplicate(String[] srcArray) {
		// Makes a shallow copy, which is enough because String is immutable. Null in gives null
		// out.
		String[] dstArray = null;
		if (srcArray != null) {
			dstArray = new String[srcArray.length];
			System.arraycopy(srcArray, 0, dstArray, 0, srcArray.length);
		}
		return dstArray;
	}

	/**
	 * Scans backward for the last entry that is non-null and non-empty, then copies up to and
	 * including it. For example, 12 names plus "" give length 12; an array of only empty entries
	 * gives length 0; null gives null.
	 */
	private final String[] duplicateAndTrim(String[] srcArray) {
		String[] dstArray = null;
		if (srcArray != null) {
			int newlen;
			for (newlen = srcArray.length; newlen > 0; newlen--) {
				String elem = srcArray[newlen-1];
				if (elem != null && elem.length() > 0)
					break;
			}
			dstArray = new String[newlen];
			System.arraycopy(srcArray, 0, dstArray, 0, newlen);
		}
		return dstArray;
	}

	private final void copyMembers(LocaleElements src, LocaleElements dst) {
		dst.eras      = duplicate(src.eras);
		dst.months    = duplicate(src.months);
		dst.shortMonths = duplicate(src.shortMonths);
		dst.weekdays = duplicate(src.weekdays);
		dst.shortWeekdays = duplicate(src.shortWeekdays);
		dst.ampms = duplicate(src.ampms);
		// When the source has no zone strings, dst keeps the reference it got from super.clone,
		// which is null as well.
		if (src.zoneStrings != null) {
			dst.zoneStrings = new String[src.zoneStrings.length][];
			for (int i = 0; i < dst.zoneStrings.length; i++)
				dst.zoneStrings[i] = duplicate(src.zoneStrings[i]);
		}
		// Strings and chars are immutable, so assigning them directly is enough.
		dst.localPatternChars  = src.localPatternChars;
		dst.dateTimePatterns   = duplicate(src.dateTimePatterns);
		dst.numberPatterns     = duplicate(src.numberPatterns);
		dst.zeroDigit          = src.zeroDigit;
		dst.groupingSeparator  = src.groupingSeparator;
		dst.decimalSeparator   = src.decimalSeparator;
		dst.percent            = src.percent;
		dst.perMill            = src.perMill;
		dst.digit              = src.digit;
		dst.minusSign          = src.minusSign;
		dst.patternSeparator   = src.patternSeparator;
		dst.infinity           = src.infinity;
		dst.NaN                = src.NaN;
		dst.currencySymbol     = src.currencySymbol;
		dst.intlCurrencySymbol = src.intlCurrencySymbol;
		dst.monetarySeparator  = src.monetarySeparator;
		dst.localeName         = src.localeName;
		dst.mDateParsePatterns = duplicate(src.mDateParsePatterns);
		dst.mTimeParsePatterns = duplicate(src.mTimeParsePatterns);
		dst.mDateTimeParsePatterns = duplicate(src.mDateTimeParsePatterns);
	}

	/**
	 * Two nulls are equal, and a single null is unequal. Otherwise the arrays must have the same
	 * length and the same strings in the same order.
	 */
	private final boolean arrayEquals(String[] current, String[] other) {
		if (current == null && other == null)
			return true;
		if (current == null || other == null)
		    return false;
		int count = current.length;
		if (count != other.length)
			return false;
		for (int i = 0; i < count; i++) {
			if (!current[i].equals(other[i]))
				return false;
		}
		return true;
	}

	/**
	 * Compares row by row and then element by element. A null entry matches only a null entry at
	 * the same position.
	 */
	private final boolean arrayEquals(String[][] current, String[][] other) {
		if (current == null && other == null)
			return true;
		if (current == null || other == null)
			return false;
		int count = current.length;
		if (count != other.length)
			return false;
		for (int i = 0; i < count; i++) {
			String[] cur = current[i];
			String[] oth = other[i];
			int icount = cur.length;
			if (icount != oth.length)
				return false;
			for (int j = 0; j < icount; j++) {
				if (cur[j] == null && oth[j] != null)
				    return false;
				if (cur[j] == null && oth[j] == null)
					continue;
				if (!cur[j].equals(oth[j]))
                    return false;
			}
		}
		return true;
	}

	/**
	 * Null-safe string equality. equals uses this overload for the single-string fields, which
	 * Java picks by the argument type.
	 */
	private final boolean arrayEquals(String current, String other) {
		if (current == null && other == null)
			return true;
		if (current == null || other == null)
			return false;
		return (current.equals(other));
	}

	/**
	 * SAX handler that builds one LocaleElements from a LocaleElement document. Its state sets the
	 * nesting rules: a non-null mCurrentList means a list tag (or a zone) is open and collecting
	 * its name or pattern children, and a non-null mZoneList means a zonestrings tag is open. A
	 * tag counts as top level only when both are null.
	 */
	static class LocaleConfigReader extends DefaultHandler {
		/**
		 * Collects the text received since the most recent start tag. endElement reads it as the
		 * element's content.
		 */
		private CharArrayWriter		mContents;
		/**
		 * Collects the child strings of the open list tag or zone. It is set back to null when
		 * that tag ends, which re-enables top-level tags.
		 */
		private ArrayList			mCurrentList;
		/**
		 * Collects one String[] row for each closed zone while zonestrings is open.
		 */
		private ArrayList			mZoneList;
		/**
		 * The element being filled. A new instance is created for each reader, so each parse
		 * returns a fresh object.
		 */
		LocaleElements				mElement;

		LocaleConfigReader() {
			super();

			mContents	= new CharArrayWriter();
			mElement	= new LocaleElements();
		}

		/**
		 * SAX may split one text run into several calls, so the text is appended instead of
		 * replaced.
		 */
		public void characters(char[] ch, int start, int length) throws SAXException {
			mContents.write(ch, start, length);
		}

		public void endElement(String nameSpaceURI, String localName, String qName) throws SAXException {
			// For list tags, the content is only the text after their last child, and those
			// branches ignore it.
			assesTagEnd(localName, mContents.toString());
		}

		public void startElement(String nameSpaceURI, String localName, String qName, Attributes attributes) throws SAXException {
			// Resetting at every start tag ensures that a leaf element's content excludes the text
			// of earlier siblings.
			mContents.reset();
			assesTagStart(localName, attributes);
		}

		/**
		 * Applies a closed tag's content or collected list to mElement. Each list branch checks
		 * the count before storing, then clears mCurrentList so that the next top-level tag passes
		 * assertTopLevel.
		 */
		private void assesTagEnd(String tagName, String content) {
			if ("name".equals(tagName)) {
				assertEmbedded(tagName);
				if (content != null && content.length() == 0)
					content = "";
				mCurrentList.add(content);
			} else if ("pattern".equals(tagName)) {
				assertEmbedded(tagName);
				mCurrentList.add(content);
			} else if ("zone".equals(tagName)) {
				assertEmbedded(tagName);
				if (mZoneList == null)
					throw new IllegalArgumentException("Must be embedded within a top-level tag: " + tagName);
				// A zone row needs at least five strings. Since the size is at least 5, toArray
				// returns an array of exactly that size.
				if (mCurrentList.size() < 5)
					throw new IllegalArgumentException("zone element must include at least 5 strings");
				String[] zonedata = (String[])mCurrentList.toArray(new String[5]);
				int len = zonedata.length;
				// Only entries from index 5 onward have empty strings turned into null; the first
				// five are kept as given.
				for (int i = 5; i < len; i++)
					if (zonedata[i] != null && zonedata[i].length() == 0)
						zonedata[i] = null;
				mZoneList.add(zonedata);
				mCurrentList = null;
			} else if ("localename".equals(tagName)) {
				assertNonNull(tagName, content);
				mElement.setLocaleName(content);
			} else if ("datetimepatterns".equals(tagName)) {
				assertEmbedded(tagName);
				if (mCurrentList.size() != 9)
					throw new IllegalArgumentException("datetimepatterns must include exactly 9 strings");
				// When the count matches, toArray fills and returns the pre-sized array.
				mElement.setDateTimePatterns((String[]) mCurrentList.toArray(new String[9]));
				mCurrentList = null;
			} else if ("numberpatterns".equals(tagName)) {
				assertEmbedded(tagName);
				if (mCurrentList.size() != 5)
					throw new IllegalArgumentException("numberpatterns must include exactly 5 strings");
				mElement.setNumberPatterns((String[]) mCurrentList.toArray(new String[5]));
				mCurrentList = null;
			} else if ("eras".equals(tagName)) {
				assertEmbedded(tagName);
				if (mCurrentList.size() != 2)
					throw new IllegalArgumentException("eras must include exactly 2 strings");
				mElement.setEras((String[]) mCurrentList.toArray(new String[2]));
				mCurrentList = null;
			} else if ("months".equals(tagName)) {
				assertEmbedded(tagName);
				if (mCurrentList.size() < 12 || mCurrentList.size() > 13)
					throw new IllegalArgumentException("months must include 12 or 13 strings");
				// Both 12 and 13 are accepted. With 13 entries, toArray allocates a new 13-slot
				// array, so the stored length matches the input.
				mElement.setMonths((String[]) mCurrentList.toArray(new String[12]));
				mCurrentList = null;
			} else if ("shortmonths".equals(tagName)) {
				assertEmbedded(tagName);
				if (mCurrentList.size() < 12 || mCurrentList.size() > 13)
					throw new IllegalArgumentException("shortmonths must include 12 or 13 strings");
				mElement.setShortMonths((String[]) mCurrentList.toArray(new String[12]));
				mCurrentList = null;
			} else if ("weekdays".equals(tagName)) {
				assertEmbedded(tagName);
				if (mCurrentList.size() != 8)
					throw new IllegalArgumentException("weekdays must include exactly 8 strings (first entry ignored)");
				// Eight entries follow the Calendar indexing, where slot 0 goes unused, as
				// initializeFromJDK produces.
				mElement.setWeekdays((String[]) mCurrentList.toArray(new String[8]));
				mCurrentList = null;
			} else if ("shortweekdays".equals(tagName)) {
				assertEmbedded(tagName);
				if (mCurrentList.size() != 8)
					throw new IllegalArgumentException("shortweekdays must include exactly 8 strings (first entry ignored)");
				mElement.setShortWeekdays((String[]) mCurrentList.toArray(new String[8]));
				mCurrentList = null;
			} else if ("ampm".equals(tagName)) {
				assertEmbedded(tagName);
				if (mCurrentList.size() != 2)
					throw new IllegalArgumentException("ampm must include exactly 2 strings");
				mElement.setAmPmStrings((String[]) mCurrentList.toArray(new String[2]));
				mCurrentList = null;
			} else if ("localpatternchars".equals(tagName)) {
				assertNonNull(tagName, content);
				mElement.setLocalPatternChars(content);
			} else if ("zonestrings".equals(tagName)) {
				// A zonestrings tag with no zones stores an empty two-dimensional array rather
				// than leaving the previous value.
				if (mZoneList != null && mZoneList.size() > 0)
					mElement.setZoneStrings((String[][])mZoneList.toArray(new String[0][0]));
				else
					mElement.setZoneStrings(new String[0][0]);
				mZoneList = null;
			} else if ("zerodigit".equals(tagName)) {
				// The single-character tags store the only character of their content, after
				// assertOneChar has checked the length.
				assertOneChar(tagName, content);
				mElement.setZeroDigit(content.charAt(0));
			} else if ("groupingseparator".equals(tagName)) {
				assertOneChar(tagName, content);
				mElement.setGroupingSeparator(content.charAt(0));
			} else if ("decimalseparator".equals(tagName)) {
				assertOneChar(tagName, content);
				mElement.setDecimalSeparator(content.charAt(0));
			} else if ("permill".equals(tagName)) {
				assertOneChar(tagName, content);
				mElement.setPerMill(content.charAt(0));
			} else if ("percent".equals(tagName)) {
				assertOneChar(tagName, content);
				mElement.setPercent(content.charAt(0));
			} else if ("digit".equals(tagName)) {
				assertOneChar(tagName, content);
				mElement.setDigit(content.charAt(0));
			} else if ("patternseparator".equals(tagName)) {
				assertOneChar(tagName, content);
				mElement.setPatternSeparator(content.charAt(0));
			} else if ("infinity".equals(tagName)) {
				assertNonNull(tagName, content);
				mElement.setInfinity(content);
			} else if ("nan".equals(tagName)) {
				assertNonNull(tagName, content);
				mElement.setNaN(content);
			} else if ("minussign".equals(tagName)) {
				assertOneChar(tagName, content);
				mElement.setMinusSign(content.charAt(0));
			} else if ("currencysymbol".equals(tagName)) {
				assertNonNull(tagName, content);
				mElement.setCurrencySymbol(content);
			} else if ("intlcurrencysymbol".equals(tagName)) {
				assertNonNull(tagName, content);
				mElement.setInternationalCurrencySymbol(content);
			} else if ("monetaryseparator".equals(tagName)) {
				assertOneChar(tagName, content);
				mElement.setMonetaryDecimalSeparator(content.charAt(0));
			} else if ("dateparsepatterns".equals(tagName)) {
				assertEmbedded(tagName);
				// An empty list leaves the field unchanged, which is null for a freshly created
				// element.
				if (mCurrentList.size() > 0)
					mElement.setDateParsePatterns((String[])mCurrentList.toArray(new String[mCurrentList.size()]));
				mCurrentList = null;
			} else if ("timeparsepatterns".equals(tagName)) {
				assertEmbedded(tagName);
				if (mCurrentList.size() > 0)
					mElement.setTimeParsePatterns((String[])mCurrentList.toArray(new String[mCurrentList.size()]));
				mCurrentList = null;
			} else if ("datetimeparsepatterns".equals(tagName)) {
				assertEmbedded(tagName);
				if (mCurrentList.size() > 0)
					mElement.setDateTimeParsePatterns((String[])mCurrentList.toArray(new String[mCurrentList.size()]));
				mCurrentList = null;
			} else if ("LocaleElement".equals(tagName)) {
				// no-op
			}
		}

		/**
		 * Checks nesting when a tag opens and opens the collecting list for list tags. Any tag
		 * name outside this set throws IllegalArgumentException, which aborts the parse.
		 */
		private void assesTagStart(String tagName, Attributes attributes) {
			if ("name".equals(tagName)) {
				assertEmbedded(tagName);
			} else if ("pattern".equals(tagName)) {
				assertEmbedded(tagName);
			} else if ("zone".equals(tagName)) {
				// A zone must sit inside zonestrings. It opens its own mCurrentList, so its name
				// children pass assertEmbedded.
				if (mZoneList == null)
					throw new IllegalArgumentException("Must be embedded within a zonestrings top-level tag: " + tagName);
				mCurrentList = new ArrayList();
			} else if ("localename".equals(tagName)) {
				assertTopLevel(tagName);
			} else if ("datetimepatterns".equals(tagName)) {
				assertTopLevel(tagName);
				mCurrentList = new ArrayList();
			} else if ("numberpatterns".equals(tagName)) {
				assertTopLevel(tagName);
				mCurrentList = new ArrayList();
			} else if ("eras".equals(tagName)) {
				assertTopLevel(tagName);
				mCurrentList = new ArrayList();
			} else if ("months".equals(tagName)) {
				assertTopLevel(tagName);
				mCurrentList = new ArrayList();
			} else if ("shortmonths".equals(tagName)) {
				assertTopLevel(tagName);
				mCurrentList = new ArrayList();
			} else if ("weekdays".equals(tagName)) {
				assertTopLevel(tagName);
				mCurrentList = new ArrayList();
			} else if ("shortweekdays".equals(tagName)) {
				assertTopLevel(tagName);
				mCurrentList = new ArrayList();
			} else if ("ampm".equals(tagName)) {
				assertTopLevel(tagName);
				mCurrentList = new ArrayList();
			} else if ("localpatternchars".equals(tagName)) {
				assertTopLevel(tagName);
			} else if ("zonestrings".equals(tagName)) {
				assertTopLevel(tagName);
				mZoneList = new ArrayList();
			} else if ("zerodigit".equals(tagName)) {
				assertTopLevel(tagName);
			} else if ("groupingseparator".equals(tagName)) {
				assertTopLevel(tagName);
			} else if ("decimalseparator".equals(tagName)) {
				assertTopLevel(tagName);
			} else if ("permill".equals(tagName)) {
				assertTopLevel(tagName);
			} else if ("percent".equals(tagName)) {
				assertTopLevel(tagName);
			} else if ("digit".equals(tagName)) {
				assertTopLevel(tagName);
			} else if ("patternseparator".equals(tagName)) {
				assertTopLevel(tagName);
			} else if ("infinity".equals(tagName)) {
				assertTopLevel(tagName);
			} else if ("nan".equals(tagName)) {
				assertTopLevel(tagName);
			} else if ("minussign".equals(tagName)) {
				assertTopLevel(tagName);
			} else if ("currencysymbol".equals(tagName)) {
				assertTopLevel(tagName);
			} else if ("intlcurrencysymbol".equals(tagName)) {
				assertTopLevel(tagName);
			} else if ("monetaryseparator".equals(tagName)) {
				assertTopLevel(tagName);
			} else if ("dateparsepatterns".equals(tagName)) {
				assertTopLevel(tagName);
				mCurrentList = new ArrayList();
			} else if ("timeparsepatterns".equals(tagName)) {
				assertTopLevel(tagName);
				mCurrentList = new ArrayList();
			} else if ("datetimeparsepatterns".equals(tagName)) {
				assertTopLevel(tagName);
				mCurrentList = new ArrayList();
			} else if ("LocaleElement".equals(tagName)) {
				// no-op
			} else {
				throw new IllegalArgumentException("Unrecognized tag: " + tagName);
			}
		}

		/**
		 * Fails when a list tag, a zone or zonestrings is still open.
		 */
		private void assertTopLevel(String tagname) {
			if ((mCurrentList != null) || (mZoneList != null))
				throw new IllegalArgumentException("Must be top-level tag: " + tagname);
		}

		/**
		 * Fails unless a list tag or zone has opened mCurrentList.
		 */
		private void assertEmbedded(String tagname) {
			if (mCurrentList == null)
				throw new IllegalArgumentException("Must be embedded within a top-level tag: " + tagname);
		}

		/**
		 * Requires exactly one character, so an empty or multi-character value throws.
		 */
		private void assertOneChar(String tagname, String content) {
			if (content == null || content.length() != 1)
				throw new IllegalArgumentException("value for tag '" + tagname + "' must be exactly one character long");
		}

		/**
		 * Rejects both null and empty content.
		 */
		private void assertNonNull(String tagname, String content) {
			if (content == null || content.length() == 0)
				throw new IllegalArgumentException("value for tag '" + tagname + "' must be supplied");
		}

		/**
		 * Returns the element as filled so far. Fields whose tags never appeared keep their
		 * defaults.
		 */
		LocaleElements getConfigObject() {
			return mElement;
		}
	}

	public static LocaleElements createFromXMLStream(InputStream aStream) throws IOException, ParserConfigurationException, SAXException {
		// A new reader is used for each call, so parses share no state.
		LocaleConfigReader cf = new LocaleConfigReader();
		SAXParserFactory   saxParserFactory = SAXParserFactory.newInstance();
		saxParserFactory.setValidating(false);
		// Namespace awareness makes the parser report localName, which is what the handler matches
		// tags on.
		saxParserFactory.setNamespaceAware(true);
		// do not resolve external entities
		saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser parser = saxParserFactory.newSAXParser();
		InputSource source = new InputSource(aStream);
		// The stream is not closed here; the caller still owns it.
		parser.parse(source, cf);
		return cf.getConfigObject();
	}

	/**
	 * Same as getSimpleDateFormat below, but returns only the pattern string, chosen from the
	 * cached element with the style rules of getDateFormatPattern.
	 */
	public static String getSimpleDateFormatPattern(int dateStyle, int timeStyle, Locale aLocale) {
   		LocaleElements elem = cacheLookupElement(aLocale);
		String pattern = elem.getDateFormatPattern(dateStyle, timeStyle);
		return pattern;
	}

	public static SimpleDateFormat getSimpleDateFormat(int dateStyle, int timeStyle, Locale aLocale) {
   		LocaleElements elem = cacheLookupElement(aLocale);
		String pattern = elem.getDateFormatPattern(dateStyle, timeStyle);
		return getSimpleDateFormat(pattern, aLocale);
	}

	/**
	 * Builds the format with the JDK's data for aLocale, then installs the cached date symbols
	 * and, if the embedded number formatter is a DecimalFormat, the cached decimal symbols as
	 * well.
	 */
	public static SimpleDateFormat getSimpleDateFormat(String pattern, Locale aLocale) {
		SimpleDateFormat jFmt = new SimpleDateFormat(pattern, aLocale);
		Object[] syms = cacheLookupSymbols(aLocale);
		jFmt.setDateFormatSymbols((DateFormatSymbols)syms[0]);
		NumberFormat jnum = jFmt.getNumberFormat();
		if (jnum instanceof DecimalFormat) {
			DecimalFormat dnum = (DecimalFormat)jnum;
			dnum.setDecimalFormatSymbols((DecimalFormatSymbols)syms[1]);
		}
		return jFmt;
	}

	public static DateFormatSymbols getDateFormatSymbols(Locale aLocale) {
		Object[] syms = cacheLookupSymbols(aLocale);
		// A clone is returned, so a caller that changes it does not alter the cached instance that
		// later calls reuse.
		return (DateFormatSymbols)((DateFormatSymbols)syms[0]).clone();
	}

	/**
	 * Picks the pattern by STYLE constant from the cached element, then builds the format with the
	 * cached decimal symbols.
	 */
	public static DecimalFormat getDecimalFormat(int style, Locale aLocale) {
   		LocaleElements elem = cacheLookupElement(aLocale);
		String pattern = elem.getNumberFormatPattern(style);
		return getDecimalFormat(pattern, aLocale);
	}

	public static DecimalFormat getDecimalFormat(String pattern, Locale aLocale) {
		Object[] syms               = cacheLookupSymbols(aLocale);
		DecimalFormat jFmt          = new DecimalFormat(pattern, (DecimalFormatSymbols)syms[1]);
		return jFmt;
	}

	/**
	 * Returns the element's pattern for the style and creates no format object.
	 */
	public static String getDecimalFormatPattern(int style, Locale aLocale) {
   		LocaleElements elem = cacheLookupElement(aLocale);
		String pattern = elem.getNumberFormatPattern(style);
		return pattern;
	}

	public static DecimalFormatSymbols getDecimalFormatSymbols(Locale aLocale) {
		Object[] syms = cacheLookupSymbols(aLocale);
		// A clone is returned for the same reason as getDateFormatSymbols.
		return (DecimalFormatSymbols)((DecimalFormatSymbols)syms[1]).clone();
	}

	/**
	 * Returns the element's stored array itself, or null when it has none or when type is not one
	 * of the PARSE_* values.
	 */
	public static String[] getParsePatterns(int type, Locale aLocale) {
   		LocaleElements elem = cacheLookupElement(aLocale);
   		String[] patterns = null;
   		switch (type) {
   			case LocaleElements.PARSE_DATE_PATTERNS:
   				patterns = elem.getDateParsePatterns();
   				break;
			case LocaleElements.PARSE_TIME_PATTERNS:
   				patterns = elem.getTimeParsePatterns();
   				break;
			case LocaleElements.PARSE_DATETIME_PATTERNS:
   				patterns = elem.getDateTimeParsePatterns();
   				break;
			default:
				break;
   		}
		return patterns;
	}

	/**
	 * Returns a fresh two-slot array: [0] DateFormatSymbols, [1] DecimalFormatSymbols. On a cache
	 * miss, both are built from the element and cached. On a hit, only a slot whose soft reference
	 * was cleared is rebuilt, and the cached array is updated in place.
	 */
	private static Object[] cacheLookupSymbols(Locale aLocale) {
   		LocaleElements elem = null;
		Object[] syms = new Object[2];
		SoftReference[] data = (SoftReference[])gSymbolCache.get(aLocale);
		// if lookup key not found
		if (data == null) {
   			elem = cacheLookupElement(aLocale);
   			syms[0] = elem.getDateFormatSymbols();
   			syms[1] = elem.getDecimalFormatSymbols();
			data = new SoftReference[]{new SoftReference(syms[0]), new SoftReference(syms[1])};
			gSymbolCache.put(aLocale, data);
		}
		// else if data found in the cache
		else {
   			Object r;
   			if ((r = data[0].get()) == null) {
   				elem = cacheLookupElement(aLocale);
   				r = elem.getDateFormatSymbols();
   				data[0] = new SoftReference(r);
   			}
   			syms[0] = r;
   			if ((r = data[1].get()) == null) {
				// The element is reused if it was already looked up for the date symbols, so each
				// call looks it up at most once.
				elem = (elem == null) ? cacheLookupElement(aLocale) : elem;
   				r = elem.getDecimalFormatSymbols();
   				data[1] = new SoftReference(r);
   			}
   			syms[1] = r;
		}
		return syms;
	}

	/**
	 * Returns the cached element for aLocale, building it with createElementForLocale on a miss
	 * and storing it under aLocale. A reference that has been cleared also leads to a rebuild.
	 */
	private static LocaleElements cacheLookupElement(Locale aLocale) {
   		LocaleElements elem = null;
		SoftReference  data = (SoftReference)gElementCache.get(aLocale);
		// if lookup key not found
		if (data == null) {
			elem = createElementForLocale(aLocale);
			data = new SoftReference(elem);
			gElementCache.put(aLocale, data);
		}
		// else if data found in the cache
		else {
   			elem = (LocaleElements)data.get();
   			if (elem == null) {
   				elem  = createElementForLocale(aLocale);
   				data = new SoftReference(elem);
   			}
		}
		return elem;
	}

	/**
	 * Tries aLocale's own resource first, then each locale in the LocaleUtility.fallback chain,
	 * and builds from the JDK only when none of them yields an element.
	 */
	private static LocaleElements createElementForLocale(Locale aLocale) {
		LocaleElements elem = null;
		SoftReference  data = null;
		elem = loadElementForLocale(aLocale);
		if (elem == null) {
			// An element found through a fallback keeps that fallback's localeName, because the
			// stored element is returned as is.
			Locale fallback = LocaleUtility.fallback(aLocale);
			while (fallback != null) {
				// The cache is checked for the fallback before reading its resource, and a freshly
				// loaded fallback element is cached under the fallback locale, so other locales
				// sharing that fallback reuse it.
				data = (SoftReference)gElementCache.get(fallback);
				// if lookup key not found
				if (data == null) {
					elem = loadElementForLocale(fallback);
					if (elem != null) {
						data = new SoftReference(elem);
						gElementCache.put(fallback, data);
					}
				}
				// else if data found in the cache
				else {
		   			elem = (LocaleElements)data.get();
	   				if (elem == null) {
	   					elem  = loadElementForLocale(fallback);
	   					if (elem != null)
	   						data = new SoftReference(elem);
	   				}
				}
				// The search stops at the first fallback that yields an element; otherwise it
				// moves one step further along the chain.
				if (elem != null)
					break;
				fallback = LocaleUtility.fallback(fallback);
			}
			// This runs only when neither aLocale nor any fallback has a resource, and builds the
			// element from the JDK for aLocale.
			if (elem == null) {
				elem = new LocaleElements();
				elem.initializeFromJDK(aLocale);
			}
		}
		return elem;
	}

	private static LocaleElements loadElementForLocale(Locale aLocale) {
		LocaleElements elem = null;
		// When gUseJDKFormats is set, this returns null without reading anything, so
		// createElementForLocale goes on to build from the JDK.
		if (!gUseJDKFormats) {
			String name = aLocale.toString();
			ObjectInputStream istr = null;
			try {
				try {
	    			// The resource name is the Locale's toString, so "en_US" reads
	    			// "com/lanritec/ibm/icu/data/en_US.res" as a serialized LocaleElements.
	    			InputStream rstr = LocaleElements.class.getClassLoader().getResourceAsStream("com/lanritec/ibm/icu/data/" + name + ".res");
	    			if (rstr != null) {
	    				istr = new ObjectInputStream(rstr);
	    		        elem  = (LocaleElements)istr.readObject();
					}
				}
				finally {
					// Closing the ObjectInputStream also closes the resource stream it wraps.
					if (istr != null)
						istr.close();
				}
	        } catch (Exception e) {
	            // Any failure is printed and treated as a missing resource, so null is returned
	            // and the caller moves on to the next fallback.
	            e.printStackTrace();
	        }
		}
        return elem;
	}
}
