package com.lanritec.belvarex.pub.clipboard;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.ibm.icu.util.Currency;
import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.crypto.IPRCrypto;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.PRNumberFormat;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Converts between the internal Pega string representation of property values and Java values.
 */
public class PRStringFormat
{		
    private static final String VERSION = ModuleVersion.register("$Id: PRStringFormat.java 203249 2016-07-13 10:06:34Z jsmith $");
	
    /** Logging **/
    private static final LogHelper oLog = new LogHelper(PRStringFormat.class);
	
    /**
     * Twenty-four hours of milliseconds is 86,400,000, which is well inside int range, so the int
     * arithmetic here does not overflow before widening to long.
     */
    private static final long gLMillisecondsPerDay = 1000 * 60 * 60 * 24;

    /**
	 * Fallback dates when reading empty-string date properties.
	 */
	public static final Date oFallbackDate = new Date(0);

	/**
	 * Day count to milliseconds and back: 1.5 days times this is 129,600,000 ms.
	 */
	private static final BigDecimal gBDMillisecondsPerDay = BigDecimal.valueOf(gLMillisecondsPerDay);

	/**
	 * Valid dates must lie before 01/01/10000 (GMT).
	 */
    private static Date oReferenceMaxDate;

    /**
     * The upper bound is fixed once at class load in GMT, so the time zone of the running JVM does
     * not move it.
     */
    static
    {
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("GMT"));
        cal.set(10000, 0, 1, 0, 0, 0);
        // Calendar.set leaves the current milliseconds in place, so they are cleared to make the
        // bound exactly midnight.
        cal.set(Calendar.MILLISECOND, 0);
        oReferenceMaxDate = cal.getTime();
    }

	/**
	 * Converts a {@link BigDecimal} to a Pega string value.
	 * @param aType		Type of Pega property.
	 * @param aValue	BigDecimal value to be converted.
	 * @return String representing the Pega property <code>aValue</code>
	 */
	public static final String bigDecimalToPega(char aType, BigDecimal aValue)
	{
		BigDecimal useValue;
		long msec;
		switch (aType)
		{
		case 'D':
			// Flooring rather than truncating keeps negative day values on the earlier day: -0.5
			// becomes day -1, not day 0.
			useValue = aValue.setScale(0, BigDecimal.ROUND_FLOOR);
			BigDecimal dateOnly = useValue.multiply(gBDMillisecondsPerDay);
			// format(-1, 0) prints the product with no fraction digits so that Long.parseLong
			// accepts it; a product beyond long range makes the parse throw.
			msec = Long.parseLong(dateOnly.format(-1, 0));
			return PRDateFormat.formatInternalDate(new Date(msec));

		case 'C':
			// keep only the fraction of the day
			useValue = aValue.setScale(0, BigDecimal.ROUND_FLOOR);
			// The fraction is taken after flooring, so -0.25 floors to -1 and gives 0.75 of a day,
			// not 0.25.
			useValue = aValue.subtract(useValue).abs();
			BigDecimal timeOnly = useValue.multiply(gBDMillisecondsPerDay);
			msec = Long.parseLong(timeOnly.format(-1, 0));
			return PRDateFormat.formatInternalTime(new Date(msec));

		case 'M':
			useValue = aValue.multiply(gBDMillisecondsPerDay);
			// Date-time values are rounded to the nearest millisecond, while date and time values
			// are cut by flooring.
			useValue = useValue.setScale(0, BigDecimal.ROUND_HALF_UP);
			msec = Long.parseLong(useValue.format(-1, 0));
			return PRDateFormat.formatInternalDateTime(new Date(msec));

		case 'B':
			// compareTo ignores scale, so a zero written with a different scale also gives "N".
			return aValue.compareTo(BigDecimal.ZERO) == 0 ? "N" : "Y";

		case 'N':
			return FUAUtil.toString(aValue.doubleValue(), 0);

		case 'S':
			return aValue.compareTo(BigDecimal.ZERO) == 0 ? "false" : "true";
		}

		// All other types, decimal included, go through FUAUtil with a -1 digit count.
		return FUAUtil.toString(aValue, -1);
	}

	/**
	 * Converts a <code>boolean</code> value to a Pega String value.
	 * @param aType		Type of Pega property.
	 * @param aValue	Boolean value to be converted.
	 * @return String representing the Pega property <code>aValue</code>
	 */
	public static final String booleanToPega(char aType, boolean aValue)
	{
		switch (aType)
		{
		case 'A':
		case 'E':
		case 'N':
		case 'R':
			return aValue ? "1" : "0";
		case 'B':
			return aValue ? "Y" : "N";
		default:
			return aValue ? "true" : "false";
		}
	}

	/**
	 * Converts a {@link Date} value to a Pega String value.
	 * @param aType		Type of Pega property.
	 * @param aValue	Date value to be converted.
	 * @return String representing the Pega property <code>aValue</code>
	 */
	public static final String dateToPega(char aType, Date aValue)
	{
		switch (aType)
		{
		case 'D':
			return PRDateFormat.formatInternalDate(aValue);

		case 'C':
			return PRDateFormat.formatInternalTime(aValue);

		// numeric properties receive the date as fractional days
		case 'A':
		case 'E':
		case 'R':
			// Numeric types get fractional days since the epoch: 36 hours gives "1.5".
			return Double.toString(aValue.getTime() / (double) gLMillisecondsPerDay);

		case 'N': // whole days
			// Integer division truncates toward zero, so instants before the epoch round up toward
			// day 0.
			return Long.toString(aValue.getTime() / gLMillisecondsPerDay);

		default:
			return PRDateFormat.formatInternalDateTime(aValue);
		}
	}

	/**
	 * Converts a <code>double</code> value to a Pega String value.
	 * @param aType		Type of Pega property.
	 * @param aValue	double value to be converted.
	 * @return String representing the Pega property <code>aValue</code>
	 */
	public static final String doubleToPega(char aType, double aValue)
	{
		switch (aType)
		{
		case 'N':
			return FUAUtil.toString(aValue, 0);

		case 'D':
			return PRDateFormat.formatInternalDate(PRDateFormat.toDateAsDateOnly(aValue));

		case 'C':
			return PRDateFormat.formatInternalTime(PRDateFormat.toDateAsTimeOnly(aValue));

		case 'M':
			return PRDateFormat.formatInternalDateTime(PRDateFormat.toDateAsDateTime(aValue));

		case 'B':
			return (aValue!=0) ? "Y" : "N";

		case 'S':
			return (aValue!=0) ? "true" : "false";
		}

		return FUAUtil.toString(aValue, -1);
	}

	/**
	 * Converts a <code>int</code> value to a Pega String value.
	 * @param aType		Type of Pega property.
	 * @param aValue	int value to be converted.
	 * @return String representing the Pega property <code>aValue</code>
	 */
	public static final String intToPega(char aType, int aValue)
	{
		switch (aType)
		{
		case 'D':
			return PRDateFormat.formatInternalDate(PRDateFormat.toDateAsDateOnly(aValue));
		case 'C':
			return PRDateFormat.formatInternalTime(PRDateFormat.toDateAsTimeOnly(aValue));
		case 'M':
			return PRDateFormat.formatInternalDateTime(PRDateFormat.toDateAsDateTime(aValue));
		case 'B':
			return (aValue!=0) ? "Y" : "N";
		case 'S':
			return (aValue!=0) ? "true" : "false";
		}

		return Integer.toString(aValue);
	}

	/**
	 * Converts a localized String value to a internal Pega String value.
	 *
	 * @param aType				Type of Pega property.
	 * @param aValue			Localized value.
	 * @param aLocale			Locale that should be used for conversion; if null default locale.
	 * @param aDecimalDigits	The number of digits to be used for Decimal fraction digits, if -1 Pega adds the needed digits.
	 * @return internal representation (Pega) as String.
	 */
	public static final String localizedStringToPega(char aType, String aValue, String aLocale, int aDecimalDigits)
	{
		// encrypted values are kept as they are, everything else is trimmed
		boolean isEncrypted = isTextOrPasswordEcprypted(aValue);
		// A null aValue fails here before the try block, so it is not caught below.
		String value = isEncrypted ? aValue : aValue.trim();
		try
		{
			if (value.length() > 0)
			{
				switch (aType)
				{
				case 'D':
					// The null check is always true at this point, because value has already been
					// trimmed and found non-empty.
					if (value != null && value.length() > 0)
					{
						Date temp = PRDateFormat.parseAsDate(aLocale, "GMT", null, value);
                        // Dates at or after the year-10000 bound are not formatted; the trimmed
                        // input is returned unchanged.
                        if (isValidDate(temp)) 
                        {
                            value = PRDateFormat.formatInternalDate(temp);
                        }
					}

					break;
				case 'C':
					if (value != null && value.length() > 0)
					{
						Date temp = PRDateFormat.parseAsTime(aLocale, "GMT", null, value);
						value = PRDateFormat.formatInternalTime(temp);
					}
					break;
				case 'M':
					if (value != null && value.length() > 0)
					{
						// Unlike the date and time cases, this parse passes a null time zone
						// rather than "GMT".
						Date temp = PRDateFormat.parseAsDateTime(aLocale, null, null, value);
                        if (isValidDate(temp)) 
                        {
                            value = PRDateFormat.formatInternalDateTime(temp);
                        }
					}

					break;
				case 'N':
					try
					{
						// The number cases parse the untrimmed aValue, not value; only the result
						// of a successful parse is returned.
						int iValue = PRNumberFormat.parseLocalizedAsInteger(aLocale, aValue);
						value = Integer.toString(iValue);
					}
					catch (NumberFormatException nfe)
					{
						// leave the value as entered
					}
					break;
				case 'E':
					double dValue = PRNumberFormat.parseLocalizedAsDouble(aLocale, aValue);
					value = FUAUtil.toString(dValue);
					break;
				case 'R':
					BigDecimal bdValue = PRNumberFormat.parseLocalizedAsBigDecimal(aLocale, aValue);
					value = FUAUtil.toString(bdValue);
					break;
				case 'A':
					// optional currency code before ':'
					String numberPart;
					int pos = aValue.indexOf (":");

					String currencyPart = null;
					boolean validCurrency = false;

					if (pos == -1)
					{
						numberPart = aValue;
					}
					else
					{
						numberPart = aValue.substring(pos + 1);
					}
					BigDecimal _value = PRNumberFormat.parseLocalizedAsBigDecimal(aLocale, numberPart);

					// The second test always holds once pos is found, so any ':' marks a currency
					// part, including an empty one.
					if (pos > -1 && pos < aValue.length())
					{
						currencyPart = aValue.substring(0, pos);
						validCurrency = true;
					}
					int digits = aDecimalDigits;
					// Only when the caller passes -1 are the fraction digits taken from the
					// currency: "USD:3" gives 2 digits.
					if (currencyPart != null && digits == -1 && validCurrency)
					{
						Currency theCurrency = PRNumberFormat.getCurrency(null, currencyPart);
						digits = theCurrency.getDefaultFractionDigits();
					}

					numberPart = _value.format(-1 , digits);

					if (pos == -1)
					{
						value = numberPart;
					}
					else
					{
						value = currencyPart + ':' + numberPart;
					}
					break;
				}
			}
		}
		catch (Exception e)
		{
			// values that cannot be parsed are returned as entered
		}

		// Any parse failure caught above leaves value as the trimmed input, or as the raw input
		// when it is encrypted.
		return value;
	}
    private static boolean isTextOrPasswordEcprypted(String aValue)
    {
        return IPRCrypto.CryptoPrefix.isEncrypted(aValue);
    }

   public static final boolean isValidDate(Date inputDate) 
   {
        // A date equal to the bound is rejected; any earlier instant, negative years included,
        // passes.
        return inputDate.before(oReferenceMaxDate);
    }

    /**
	 * Converts a Pega String value to a {@link BigDecimal} value.
	 * @param aType		 Type of Pega property.
	 * @param aValue     Date value to be converted.
	 * @param aName      Name of Pega property.
	 * @return BigDecimal representing the Pega property <code>aValue</code>
	 */
	public static final BigDecimal pegaToBigDecimal(char aType, String aValue, String aName)
	{
		String value = aValue.trim();
		// An empty or blank value is read as zero rather than rejected.
		if (value.equals(""))
		{
			return BigDecimal.ZERO;
		}
		String tempValue = value;
		try
		{
			switch (aType)
			{
			case ' ':
			case 'T':
			case 'I':
			case 'R':
			case 'N':
			case 'E':
				// For these types tempValue equals value and is parsed after the switch.
				break;

			case 'A':
				int pos = value.indexOf(':');
				if (pos >= 0)
				{
					tempValue = value.substring(pos+1);
				}
				break;

			case 'S':
			case 'B':
			{
				boolean byn = FUAUtil.parseBoolean(tempValue);
				if (byn)
					return BigDecimal.ONE;
				else
					return BigDecimal.ZERO;
			}
			case 'C':
			{
				int tpos = value.length();
				// pad short time values with zeros
				if(tpos<6){
					// Short HHmmss text is padded on the right: "93" becomes "930000", so it reads
					// as 93:00:00 rather than 00:00:93.
					tempValue += "000000".substring(tpos);
				}

				Date todd = PRDateFormat.parseInternalTime(tempValue);
				long ltod = 0;
				if(todd != null){
					ltod = todd.getTime();
				}

				if(todd == null)
					throw new InvalidValueException(aName, "", "pegaToBigDecimal()", "Invalid number/timeofday format", value);

				BigDecimal tod = new BigDecimal(ltod);
				// Time of day as a fraction of a day to nine places: noon gives 0.500000000.
				return tod.divide(gBDMillisecondsPerDay, 9, BigDecimal.ROUND_HALF_UP);
			}

			case 'D':
			{
				Date theDate = PRDateFormat.parseInternalDate(tempValue);
				long ltod = 0;
				if(theDate != null){
					ltod = theDate.getTime();
				}

				if (theDate == null)
					throw new InvalidValueException(aName, "", "pegaToBigDecimal()", "Invalid number/date format", value);

				BigDecimal tod = new BigDecimal(ltod);
				// Dates become whole days since the epoch, floored so that dates before 1970 do
				// not round toward zero.
				return tod.divide(gBDMillisecondsPerDay, 0, BigDecimal.ROUND_FLOOR);
			}

			case 'M':
			{
				Date theDate = PRDateFormat.parseInternalDateTime(tempValue);
				long ltod = 0;
				if(theDate != null){
					ltod = theDate.getTime();
				}

				if (theDate == null)
					throw new InvalidValueException(aName, "", "pegaToBigDecimal()", "Invalid number/datetime format", value);

				BigDecimal tod = new BigDecimal(ltod);
				return tod.divide(gBDMillisecondsPerDay, 9, BigDecimal.ROUND_HALF_UP);
			}

			case 'H':
			case 'P':
				throw new InvalidValueException(aName, "", "pegaToBigDecimal()", "Properties of type (" + aType + ") may not be converted to BigDecimal");

			default:
				return new BigDecimal(value);
			}

			// fall through
			return new BigDecimal(tempValue);
		}
		catch (NumberFormatException nfe){
			throw new InvalidValueException(aName, "", "pegaToBigDecimal()", "Invalid number format", value);
		}
	}

	/**
	 * Converts a Pega String value to a <code>boolean</code> value.
	 * @param aType		 Type of Pega property.
	 * @param aValue     String value to be converted.
	 * @param aDefault	 The default Boolean value (if the Pega String is empty).
	 * @param aName      Name of Pega property.
	 * @return Boolean representing the Pega property <code>aValue</code>
	 */
	public static final boolean pegaToBoolean(char aType, String aValue, boolean aDefault, String aName)
	{
		String value = aValue.trim();
		if (value.equals(""))
		{
			// An empty value returns aDefault whatever the type, even for types that otherwise
			// throw.
			return aDefault;
		}
		try
		{
			switch (aType)
			{
			case 'S':
			case 'B':
				return StringUtils.interpretBoolean(value);
			case 'A':
				{
					String tempValue = value;
					int pos = tempValue.indexOf(':');
					if (pos >= 0)
					{
						tempValue = tempValue.substring(pos+1);
					}
					// The amount is truncated to int before the test, so "USD:0.5" reads as false.
					return Double.valueOf(tempValue).intValue() != 0;
				}
			case 'N':
				return Integer.parseInt(value) != 0;
			case 'E':
				return Double.valueOf(value).doubleValue() != 0;
			case 'C':
			case 'D':
			case 'M':
			case 'P':
			case 'H':
				throw new InvalidValueException(aName, "", "pegaToBoolean()", "Properties of type (" + aType + ") cannot be converted to boolean", value);
			case 'R':
				BigDecimal theValue = new BigDecimal(value);
				return BigDecimal.ZERO.compareTo(theValue) != 0;

			default:
				return FUAUtil.parseBoolean(value);
			}
		}
		catch (NumberFormatException nfe)
		{
			throw new InvalidValueException(aName, "", "pegaToBoolean()", "Invalid number format", value);
		}
	}

	/**
	 * Converts a Pega String value to a {@link Date} value.
	 * @param aType		 Type of Pega property.
	 * @param aValue     String value to be converted.
	 * @param aName      Name of Pega property.
	 * @return Date value representing the Pega property <code>aValue</code>
	 * @throws InvalidValueException if the value cannot be read as a date, date-time or time
	 */
	@SuppressWarnings("boxing")
	public static final Date pegaToDate(char aType, String aValue, String aName)
	{
		String value = aValue.trim();
		if (value.equals(""))
		{
			// An empty value gives the shared epoch Date; callers that change it change it for
			// every later caller.
			return oFallbackDate;
		}
		Date dateValue;
		String tempValue = value;
		try
		{
			switch (aType)
			{
			case 'D':
				dateValue = PRDateFormat.parseAsDate(null, null, null, tempValue);
				if (dateValue == null)
					throw new InvalidValueException(aName, "", "pegaToDate()", "Property was not a date", value);
				return dateValue;

			case 'M':
				dateValue = PRDateFormat.parseAsDateTime(null, null, null, value);
				if (dateValue == null)
					throw new InvalidValueException(aName, "", "pegaToDate()", "Property was not a date-time", value);
				return dateValue;

			case 'C':
				dateValue = PRDateFormat.parseAsTime(null, null, null, value);
				if (dateValue == null)
					throw new InvalidValueException(aName, "", "pegaToDate()", "Property was not a time", value);
				return dateValue;

				// numeric values are a number of days
			case 'R':
				double milliseconds1 = new BigDecimal(tempValue).doubleValue();
				// The cast truncates toward zero, dropping any fraction of a millisecond.
				return new Date((long) (milliseconds1 * gLMillisecondsPerDay));

			case 'N':
			case 'E':
				if(tempValue.indexOf(".") == -1)
					tempValue = tempValue + ".";
				double numValue = Double.valueOf(tempValue);
				long milliseconds = (long) (numValue * gLMillisecondsPerDay);
				return new Date(milliseconds);
			case 'A':
				int pos = tempValue.indexOf(':');
				if (pos >= 0)
				{
					tempValue = tempValue.substring(pos+1);
				}
				dateValue = PRDateFormat.parseAsDateTime(null, null, null, tempValue);
				if (dateValue == null)
					throw new InvalidValueException(aName, "", "pegaToDate()", "Property was not a date-time", value);
				return dateValue;

			case 'H':
			case 'P':
			case 'S':
			case 'B':
				throw new InvalidValueException(aName, "", "pegaToDate()", "Properties of type (" + aType + ") cannot be converted to Dates", value);

			default:
				// Untyped values are read as date-times in GMT.
				dateValue = PRDateFormat.parseAsDateTime(null, "GMT", null, value);
				if (dateValue == null)
					throw new InvalidValueException(aName, "", "pegaToDate()", "Property was not a date/date-time", value);
				return dateValue;
			}
		}
		catch (NumberFormatException nfe)
		{
			throw new InvalidValueException(aName, "", "pegaToDate()", "Invalid number format", value);
		}
	}

	/**
	 * Converts a Pega String value to a <code>double</code> value
	 * @param aType		 Type of Pega property.
	 * @param aValue     String value to be converted.
	 * @param aName      Name of Pega property.
	 * @return double representing the Pega property <code>aValue</code>
	 */
	public static final double pegaToDouble(char aType, String aValue, String aName)
	{
		String value = aValue.trim();
		if (value.equals(""))
		{
			return 0.0;
		}
		String tempValue = value;
		try
		{
			switch (aType)
			{
			case ' ':
			case 'I':
			case 'T':
				if(tempValue.indexOf(".") == -1)
				{
					tempValue = tempValue + ".";
				}
				return Double.valueOf(tempValue);
			case 'A':
				int pos = value.indexOf(':');
				if (pos >= 0)
				{
					tempValue = value.substring(pos+1);
				}
				return Double.valueOf(tempValue);
			case 'S':
			case 'B':
			{
				boolean byn = FUAUtil.parseBoolean(value);
				if (byn)
					return 1;
				else
					return 0;
			}
			case 'N':
				return Double.valueOf(value);
			case 'C':
			{
				int tpos = value.length();
				// pad short time values with zeros
				if(tpos<6){
					tempValue +="000000".substring(tpos);
				}
				return PRDateFormat.toDoubleAsTime(PRDateFormat.parseInternalTime(tempValue));
			}
			case 'D':
				return PRDateFormat.toDoubleAsDate(PRDateFormat.parseInternalDate(tempValue));
			case 'M':
				return PRDateFormat.toDoubleAsDateTime(PRDateFormat.parseInternalDateTime(tempValue));

			case 'R':
				try
				{
					return new BigDecimal(value).doubleValue();
				}
				catch (ArithmeticException ae)
				{
					// An out-of-range decimal raises ArithmeticException here, which the
					// NumberFormatException handler would not catch.
					throw new InvalidValueException(aName, "", "pegaToDouble()", "BigDecimal out of range of double", value);
				}

			case 'E':
				return FUAUtil.parseDouble(value);

			case 'P':
			case 'H':
				throw new InvalidValueException(aName, "", "pegaToDouble()", "Properties of type (" + aType + ") cannot be converted to doubles", value);

			default:
				if (value.indexOf(".") < 0)
				{
					tempValue = value + ".";
				}
				return FUAUtil.parseDouble(tempValue);
			}
		}
		catch (NumberFormatException nfe)
		{
			throw new InvalidValueException(aName, "", "pegaToDouble()", "Invalid number format", value);
		}
	}

	/**
	 * Converts a Pega String value to an <code>int</code> value
	 * @param aType		 Type of Pega property.
	 * @param aValue     String value to be converted.
	 * @param aName      Name of Pega property.
	 * @return int representing the Pega property <code>aValue</code>
	 */
	public static final int pegaToInteger(char aType, String aValue, String aName)
	{
		String value = aValue.trim();
		if (value.equals(""))
		{
			return 0;
		}
		String tempValue = value;
		try
		{
			switch (aType)
			{
			case 'E':
				return FUAUtil.parseInt(tempValue);
			case 'A':
				int pos = value.indexOf(':');
				if (pos >= 0)
				{
					tempValue = tempValue.substring(pos+1);
				}
				break;
			case 'S':
			case 'B':
			{
				boolean byn = FUAUtil.parseBoolean(value);
				if (byn)
					return 1;
				else
					return 0;
			}
			case 'N':
				return FUAUtil.parseInt(value);
			case 'C':
				// The cast truncates, so a time of day, which is always under one day, gives 0.
				return (int) PRDateFormat.toDoubleAsTime(PRDateFormat.parseInternalTime(tempValue));
			case 'D':
				return (int) PRDateFormat.toDoubleAsDate(PRDateFormat.parseInternalDate(tempValue));
			case 'M':
				return (int) PRDateFormat.toDoubleAsDateTime(PRDateFormat.parseInternalDateTime(tempValue));

			case 'P':
			case 'H':
				throw new InvalidValueException(aName, "", "pegaToInteger()", "Properties of type (" + aType + ") cannot be converted to integers", value);
			default:
				// Text and unknown types go through BigDecimal, so "3.7" is accepted here where
				// the 'N' case would reject it.
				return FUAUtil.intValue(FUAUtil.parseBigDecimal(tempValue));
			}
			// Only the 'A' case reaches this line, so "USD:12" gives 12, while a fractional amount
			// throws NumberFormatException.
			return FUAUtil.parseInt(tempValue);
		}
		catch (NumberFormatException nfe)
		{
			throw new InvalidValueException(aName, "", "pegaToInteger()", "Invalid number format", value);
		}
	}

	/**
	 * Converts a Pega String value to an <code>Object</code>
	 * @param aType		 Type of Pega property.
	 * @param aValue     String value to be converted.
	 * @param aName      Name of Pega property.
	 * @param aTargetType  Type to use instead if different than property type.
	 * @return Object representing the Pega property <code>aValue</code>
	 */
	public static final Object pegaToAny (char aType, String aValue, String aName, char aTargetType)
	{
		return pegaToAny(aType, aValue, aName, aTargetType, false);
	}

	/**
	 * Converts a Pega String value to an <code>Object</code>
	 * @param aType		 Type of Pega property.
	 * @param aValue     String value to be converted.
	 * @param aName      Name of Pega property.
	 * @param aTargetType  Type to use instead if different than property type.
	 * @param returnDefaultIfEmpty If a null value is provided, convert an empty string instead of returning null.
	 * @return Object representing the Pega property <code>aValue</code>
	 */
	public static final Object pegaToAny (char aType, String aValue, String aName, char aTargetType, boolean returnDefaultIfEmpty)
	{
		// Map from Pega types to Java classes/primitives.  Handles primitive types and passes everything else along as a string.
		//
		// Date is used for Date and DateTime
		// double is used for Time and Double
		// int is used for Integer
		// boolean is used for Boolean
		// BigDecimal is used for Decimal

		if (aTargetType == 'T')
		{
			// Text targets return the raw value without trimming, and null is kept as null unless
			// a default is asked for.
			if( null == aValue && returnDefaultIfEmpty) {
				return "";
			}
			return aValue;
		}

		if (aValue == null) {
			// Without returnDefaultIfEmpty a null value gives null; with it the empty-string
			// defaults of each converter apply: epoch, 0, 0.0, false or ZERO.
			if(!returnDefaultIfEmpty) return null;
			aValue = "";
		}

		switch (aTargetType)
		{
		case 'D':
		case 'M':
			return pegaToDate(aType, aValue, aName);
		case 'C':
		case 'E':
			return pegaToDouble(aType, aValue, aName);
		case 'N':
			return pegaToInteger(aType, aValue, aName);
		case 'S':
			return pegaToBoolean(aType, aValue, false,aName);
		case 'R':
			return pegaToBigDecimal(aType, aValue, aName);
		default:
			return aValue; // return simple string
		}
	}

	public static String anyToPega(final char aExpectedType, Object aValue)
	{
		// A String is returned as it is, with no check against the expected type.
		if(String.class.isInstance(aValue))
			return (String) aValue;
		if (isMappedToTextType(aExpectedType))
		{
			// A null value gives null for text types, as it does for the other types.
			return aValue == null ? null : aValue.toString();
		}

		return nativeToPega(aExpectedType, aValue);
	}

	private static String nativeToPega(final char aExpectedType, Object aScalarValue)
	{
		if (aScalarValue == null)
			return null;

		if (String.class.isInstance(aScalarValue))
			return (String) aScalarValue;

        // The order of these checks decides which converter handles a value; the instanceof tests
        // do not overlap.
        if (Date.class.isInstance(aScalarValue))
            return dateToPega(aExpectedType, (Date)aScalarValue);

		if (Integer.class.isInstance(aScalarValue))
			return intToPega(aExpectedType, (Integer)aScalarValue);

		if (Boolean.class.isInstance(aScalarValue))
			return booleanToPega(aExpectedType, (Boolean)aScalarValue);

		if (BigDecimal.class.isInstance(aScalarValue))
			return bigDecimalToPega(aExpectedType, (BigDecimal)aScalarValue);

		if (Double.class.isInstance(aScalarValue))
			return doubleToPega(aExpectedType, (Double)aScalarValue);

		return aScalarValue.toString();
	}

	/**
	 * Tells whether values of the given type are stored as their plain <code>toString()</code> text.
	 *
	 * @return true if the value is stored as plain text, false if it needs a type-specific conversion
	 */
	private static boolean isMappedToTextType(final char aExpectedType)
	{
		// '?' is excluded explicitly so that it always takes the type-specific conversion path.
		if(aExpectedType == '?')
		{
			return false;
		}
        // 'A' is listed as text, so a number given for an 'A' property is stored with plain
        // toString and no currency prefix.
        return (aExpectedType == 'T' || aExpectedType == 'I' ||
				aExpectedType == ' ' || aExpectedType == 'i' || aExpectedType== 'P' 
				|| aExpectedType == 'H' || aExpectedType == 'A');
	}
}
