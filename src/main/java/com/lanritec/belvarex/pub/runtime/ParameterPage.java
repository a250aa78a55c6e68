package com.lanritec.belvarex.pub.runtime;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.ibm.icu.text.DateFormat;
import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.PRStringFormat;
import com.lanritec.belvarex.pub.clipboard.WrongModeException;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.math.BigInteger;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A ParameterPage is a container for a set of named (String) parameters of mixed types. A parameter may be a String,
 * JavaObject, PageList, or Page.
 * 
 * ParameterPage implements the StringMap interface, and therefor provides a convenient way to pass an arbitrary
 * collection of named parameters to a Java method.
 * 
 * Unlike Properties, ParameterPages can hold non-String Java Objects as values.
 */
public class ParameterPage implements StringMap
{
	/** version string */
	private static final String VERSION = ModuleVersion
			.register("$Id: ParameterPage.java 190888 2016-05-04 13:07:57Z devuser $");

	/**
	 * Parameter values keyed by parameter name
	 */
	private final Map mContent;

	private static final LogHelper oLog = new LogHelper(ParameterPage.class);

	/**
	 * Constructor
	 */
	public ParameterPage()
	{
		mContent = new HashMap();
	}

	/**
	 * Get the internal content Map
	 * 
	 * @return ParameterPage content
	 */
	protected Map getContent()
	{
		return mContent;
	}

	/**
	 * Clear contents of ParameterPage
	 */
	@Override
	public void clear()
	{
		getContent().clear();
	}

	/**
	 * Query if a parameter with a given name exists
	 * 
	 * @param aName
	 *            name of parameter
	 * @return true if a parameter with the given name exists
	 */
	public boolean isDefined(String aName)
	{
		return getContent().containsKey(aName);
	}

	/**
	 * Copy parameter to another entry
	 * 
	 * @param aName
	 *            name of source parameter
	 * @param aNewName
	 *            name of destination parameter
	 */
	public void copyParameter(String aName, String aNewName)
	{
		Object param = getContent().get(aName);
		// A missing or null-valued source leaves the destination untouched. Otherwise both names
		// share the same value object, and aNewName is not checked with validName.
		if (param != null)
		{
			getContent().put(aNewName, param);
		}
	}

	/**
	 * Define a parameter. If its value is null, the parameter value will be defined as an empty string.
	 * 
	 * @param aName
	 *            name of parameter (must be a valid name!)
	 * @param aValue
	 *            string value of parameter
	 */
	public void define(String aName, String aValue)
	{
		if (!ParameterPage.validName(aName))
		{
			throw new IllegalArgumentException();
		}

		// A null value is stored as an empty string, so getString never returns null for a name
		// defined this way.
		if (aValue == null)
		{
			aValue = "";
		}

		getContent().put(aName, aValue);
	}

	/**
	 * Define a parameter. This is used for non-String Java Objects.
	 * 
	 * @param aName
	 *            name of parameter (must be a valid name!)
	 * @param aValue
	 *            Java object value of parameter
	 */
	public void define(String aName, Object aValue)
	{
		if (!ParameterPage.validName(aName))
		{
			throw new IllegalArgumentException();
		}

		getContent().put(aName, aValue);
	}

	/**
	 * Define a parameter from a scalar or JavaObject ClipboardProperty. The ParameterPage parameter is NOT a copy of
	 * the supplied ClipboardProperty, but the ClipboardProperty itself. You should be careful that the Clipboard
	 * contained within the ClipboardProperty is not released when the ParameterPage is used!
	 * 
	 * @param aName
	 *            name of parameter (must be a valid name!)
	 * @param aProperty
	 *            ClipboardProperty to define parameter
	 */
	public void define(String aName, ClipboardProperty aProperty)
	{
		if (!ParameterPage.validName(aName))
		{
			throw new IllegalArgumentException();
		}

		// Mode '?' means the mode is not yet known. Reading the string value loads the property so
		// that isScalar and isJavaObject below test the real mode.
		if ((aProperty != null) && (aProperty.getMode() == '?'))
		{
			// force reloading to determined correct mode of ClipboardProperty
			aProperty.getStringValue();
		}
		// Only scalar or JavaObject properties are accepted. The property itself is stored, so
		// later writes through putString or putObject change the source clipboard.
		if ((aProperty == null) || (!aProperty.isScalar() && !aProperty.isJavaObject()))
		{
			throw new IllegalArgumentException();
		}

		getContent().put(aName, aProperty);
	}

	/**
	 * Get a parameter definition
	 * 
	 * @param aName
	 *            name of parameter
	 * @return definition of parameter as object
	 */
	public Object getDefinition(String aName)
	{
		return getContent().get(aName);
	}

	/**
	 * Get a parameter value converted into a string representation. Returns null if the named parameter does not exist.
	 * 
	 * @param aName
	 *            name of parameter
	 * @return value of parameter as string or null if not defined
	 */
	@Override
	public String getString(String aName)
	{
		Object parm = getContent().get(aName);

		// Types not listed here, such as Long, Double or ClipboardPage, give null just as an
		// absent name does.
		if (parm instanceof String)
		{
			return (String) parm;
		}
		else if (parm instanceof ClipboardProperty)
		{
			return ((ClipboardProperty) parm).getStringValue();
		}
		else if (parm instanceof Boolean)
		{
			return ((Boolean) parm).toString();
		}
		else if (parm instanceof Integer)
		{
			return ((Integer) parm).toString();
		}
		else if (parm instanceof BigDecimal)
		{
			return ((BigDecimal) parm).toString();
		}
		else if (parm instanceof Date)
		{
			return ((Date) parm).toString();
		}

		return null;
	}

	/**
	 * Convenience method to get a parameter value. Returns null if the named parameter does not exist.
	 * 
	 * @param aName
	 *            name of parameter
	 * @return value of parameter as object or null if not defined
	 */
	public Object getParameterValue(String aName)
	{
		Object value = getContent().get(aName);

		if (value instanceof ClipboardProperty)
		{
			ClipboardProperty prop = (ClipboardProperty) value;
			char mode = prop.getMode();

			// An undetermined mode '?' is read as a string, matching how copyValues and putAll
			// treat it.
			if (mode == 's' || mode == '?')
			{
				value = prop.getStringValue();
			}
			else
			{
				value = prop.getObjectValue();
			}
		}

		return value;
	}

	/**
	 * Get a parameter value as BigDecimal. Returns zero if the parameter cannot be converted into a BigDecimal.
	 * 
	 * @param aName
	 *            name of parameter
	 * @return value of parameter as BigDecimal
	 */
	public BigDecimal getAsBigDecimal(String aName)
	{
		return getAsBigDecimal('?', aName);
	}

	/**
	 * Get a parameter value as BigDecimal. Returns zero if the parameter cannot be converted into a BigDecimal.
	 * 
	 * @param aType
	 *            property type of parameter
	 * @param aName
	 *            name of parameter
	 * @return value of parameter as BigDecimal
	 */
	public BigDecimal getAsBigDecimal(char aType, String aName)
	{
		Object parm = get(aName);
		// A missing parameter or an unsupported value type yields zero, not null.
		BigDecimal value = BigDecimal.ZERO;

		if (parm != null)
		{
			if (parm instanceof ClipboardProperty)
			{
				value = ((ClipboardProperty) parm).toBigDecimal();
			}
			else if (parm instanceof String)
			{
				value = PRStringFormat.pegaToBigDecimal(aType, (String) parm, StringUtils.concat(0, "param.", aName));
			}
			else if (parm instanceof BigDecimal)
			{
				value = (BigDecimal) parm;
			}
			else if (parm instanceof BigInteger)
			{
				value = new BigDecimal((BigInteger) parm);
			}
			else if (parm instanceof java.math.BigDecimal)
			{
				value = new BigDecimal((java.math.BigDecimal) parm);
			}
			else if (parm instanceof Number)
			{
				if ((parm instanceof Double) || (parm instanceof Float))
				{
					// Double and Float go through their double value and keep their fraction.
					// Other Number types are truncated through longValue.
					value = BigDecimal.valueOf(((Number) parm).doubleValue());
				}
				else
				{
					value = BigDecimal.valueOf(((Number) parm).longValue());
				}
			}
			else if (parm instanceof char[])
			{
				value = new BigDecimal((char[]) parm);
			}
		}

		return value;
	}

	/**
	 * Get a parameter value as date. Returns the fallback date if the parameter is not defined or cannot be
	 * converted.
	 * 
	 * @param aName
	 *            name of parameter
	 * @return value of parameter as date
	 */
	public Date getAsDate(String aName)
	{
		return getAsDate('?', aName);
	}

	/**
	 * Get a parameter value as date. Returns the fallback date if the parameter is not defined or cannot be
	 * converted.
	 * 
	 * @param aType
	 *            property type of parameter
	 * @param aName
	 *            name of parameter
	 * @return value of parameter as date
	 */
	public Date getAsDate(char aType, String aName)
	{
		Object parm = get(aName);
		// A missing or unconvertible parameter yields this fallback date, not null.
		Date value = PRStringFormat.oFallbackDate;
		DateFormat formatter = DateFormat.getDateTimeInstance();

		if (parm != null)
		{
			if (parm instanceof ClipboardProperty)
			{
				ClipboardProperty cp = (ClipboardProperty) parm;

				value = cp.toDate();
			}
			else if (parm instanceof String)
			{
				// The context name given here has no dot after "param", unlike the other getAs
				// methods.
				value = PRStringFormat.pegaToDate(aType, (String) parm, StringUtils.concat(0, "param", aName));

				// The formatted result is discarded. This call has no effect on the value
				// returned.
				formatter.format(value);
			}
			else if (parm instanceof java.util.Date)
			{
				value = (Date) parm;
			}
			else if (parm instanceof java.util.Calendar)
			{
				value = new java.util.Date(((java.util.Calendar) parm).getTimeInMillis());
			}
		}

		return value;
	}

	/**
	 * Get a parameter value as integer. Returns zero if the parameter is not defined or cannot be converted.
	 * 
	 * @param aName
	 *            name of parameter
	 * @return value of parameter as integer
	 */
	public int getAsInteger(String aName)
	{
		return getAsInteger('?', aName);
	}

	/**
	 * Get a parameter value as integer. Returns zero if the parameter is not defined or cannot be converted.
	 * 
	 * @param aType
	 *            property type of parameter
	 * @param aName
	 *            name of parameter
	 * @return value of parameter as integer
	 */
	public int getAsInteger(char aType, String aName)
	{
		Object parm = get(aName);
		int value = 0;

		if (parm != null)
		{
			if (parm instanceof ClipboardProperty)
			{
				ClipboardProperty cp = (ClipboardProperty) parm;

				value = cp.toInteger();
			}
			else if (parm instanceof String)
			{
				value = PRStringFormat.pegaToInteger(aType, (String) parm, StringUtils.concat(0, "param.", aName));
			}
			else if (parm instanceof BigDecimal)
			{
				value = FUAUtil.intValue((BigDecimal) parm);
			}
			else if (parm instanceof Number)
			{
				// Non-BigDecimal numbers are converted through their double value first, so Long
				// values beyond double precision may lose low digits.
				value = FUAUtil.intValue(((Number) parm).doubleValue());
			}
		}

		return value;
	}

	/**
	 * Get a parameter value as double. Returns zero if the parameter is not defined or cannot be converted.
	 * 
	 * @param aName
	 *            name of parameter
	 * @return value of parameter as double
	 */
	public double getAsDouble(String aName)
	{
		return getAsDouble('?', aName);
	}

	/**
	 * Get a parameter value as double. Returns zero if the parameter is not defined or cannot be converted.
	 * 
	 * @param aType
	 *            property type of parameter
	 * @param aName
	 *            name of parameter
	 * @return value of parameter as double
	 */
	public double getAsDouble(char aType, String aName)
	{
		Object parm = get(aName);
		double value = 0.0D;

		if (parm != null)
		{
			if (parm instanceof ClipboardProperty)
			{
				ClipboardProperty cp = (ClipboardProperty) parm;

				value = cp.toDouble();
			}
			else if (parm instanceof String)
			{
				value = PRStringFormat.pegaToDouble(aType, (String) parm, StringUtils.concat(0, "param.", aName));
			}
			else if (parm instanceof BigDecimal)
			{
				value = (((BigDecimal) parm).doubleValue());
			}
			else if (parm instanceof Number)
			{
				value = ((Number) parm).doubleValue();
			}
		}

		return value;
	}

	/**
	 * Get a parameter value as boolean
	 * 
	 * @param aName
	 *            name of parameter
	 * @return value of parameter as a boolean
	 */
	public boolean getAsBoolean(String aName)
	{
		return getAsBoolean('?', aName);
	}

	/**
	 * Get a parameter value as boolean
	 * 
	 * @param aType
	 *            property type of parameter
	 * @param aName
	 *            name of parameter
	 * @return value of parameter as a boolean
	 */
	public boolean getAsBoolean(char aType, String aName)
	{
		boolean value = false;

		Object parm = get(aName);

		if (parm != null)
		{
			if (parm instanceof ClipboardProperty)
			{
				ClipboardProperty cp = (ClipboardProperty) parm;

				value = cp.toBoolean();
			}
			else if (parm instanceof String)
			{
				value = PRStringFormat.pegaToBoolean(aType, (String) parm, false,
						StringUtils.concat(0, "param.", aName));

			}
			else if (parm instanceof Boolean)
			{
				// Unboxing is safe here because the instanceof test has already excluded null.
				value = (Boolean) parm;
			}
		}

		return value;

	}

	/**
	 * Get a parameter value
	 * 
	 * @param aName
	 *            name of parameter
	 * @return value of parameter as Java object
	 */
	public Object getObject(String aName)
	{
		Object parm = getContent().get(aName);

		if (parm instanceof ClipboardProperty)
		{
			return ((ClipboardProperty) parm).getObjectValue();
		}
		else
		{
			return parm;
		}
	}

	/**
	 * Get a parameter value which is a PageList
	 * 
	 * @param aName
	 *            name of parameter
	 * @return value of parameter as a PageList, or null if value is not a PageList
	 */
	public ClipboardProperty getPageList(String aName)
	{
		Object parm = get(aName);
		ClipboardProperty value = null;

		// Only ClipboardProperty entries of mode 'L' are returned. Anything else gives null, even
		// when the entry exists.
		if ((parm != null) && (parm instanceof ClipboardProperty))
		{
			if (((ClipboardProperty) parm).getMode() == 'L')
			{
				value = (ClipboardProperty) parm;
			}
		}
		return value;
	}

	/**
	 * Get a parameter value which is a Page
	 * 
	 * @param aName
	 *            name of parameter
	 * @return value of parameter as a Page, or null if value is not a Page
	 */
	public ClipboardPage getPage(String aName)
	{
		Object parm = get(aName);
		ClipboardPage value = null;

		if (parm instanceof ClipboardPage)
		{
			value = (ClipboardPage) parm;
		}

		return value;
	}

	/**
	 * Put a string value into a parameter, regardless of whether or not the parameter had been previously defined.
	 * String parameters override any other types.
	 * 
	 * @param aName
	 *            name of parameter
	 * @param aValue
	 *            string value of parameter
	 */
	@Override
	public void putString(String aName, String aValue)
	{
		if (aName == null)
		{
			throw new NullPointerException();
		}

		if (aValue == null)
		{
			aValue = "";
		}

		Object parm = getContent().get(aName);

		// An existing ClipboardProperty entry is written through rather than replaced, so the
		// change reaches the clipboard that owns the property.
		if (parm instanceof ClipboardProperty)
		{
			((ClipboardProperty) parm).setValue(aValue);
		}
		else
		{
			// The name is only validated when no entry exists yet, so an existing entry whose name
			// skipped validation (for example one added through putObject with aSkipValidName) can
			// still be overwritten as a String.
			if ((parm == null) && !validName(aName))
			{
				throw new IllegalArgumentException("Trying to set a parameter with invalid name \""
						+ StringUtils.crossScriptingFilter(aName) + "\"");
			}
			getContent().put(aName, aValue);
		}
	}

	/**
	 * Put a Java object value into a parameter, regardless of whether or not the parameter had been previously defined.
	 * If the parameter is a ClipboardProperty, its value is set; otherwise the entry is replaced.
	 * 
	 * @param aName
	 *            name of parameter
	 * @param aValue
	 *            object value of parameter
	 */
	public void putObject(String aName, Object aValue)
	{
		putObjectInner(aName, aValue, false);
	}

	/**
	 * Put a Java object value into a parameter, regardless of whether or not the parameter had been previously defined.
	 * If the parameter is a ClipboardProperty, its value is set; otherwise the entry is replaced.
	 * 
	 * @param aName
	 *            name of parameter
	 * @param aValue
	 *            object value of parameter
	 * @param aSkipValidName
	 *            Skip the checking for valid name.
	 */
	public void putObject(String aName, Object aValue, boolean aSkipValidName)
	{
		putObjectInner(aName, aValue, aSkipValidName);
	}

	private void putObjectInner(String aName, Object aValue, boolean aSkipValidName)
	{
		if (aName == null)
		{
			throw new NullPointerException();
		}

		// Skipping validation allows names that put and define would reject. Such entries can
		// later be read, but only rewritten through putString or this path.
		if (!aSkipValidName && !validName(aName))
		{
			throw new IllegalArgumentException();
		}

		Object parm = getContent().get(aName);

		// A ClipboardProperty value is written through instead of replaced, which keeps the
		// clipboard link that define(String, ClipboardProperty) set up.
		if (parm instanceof ClipboardProperty)
		{
			// parameter already defined
			((ClipboardProperty) parm).setValue(aValue);
		}
		else
		{
			// new parameter
			getContent().put(aName, aValue);
		}
	}

	/**
	 * Put a BigDecimal value into a parameter, regardless of whether or not the parameter had been previously defined.
	 * BigDecimal parameters do not override exisiting String parameters, but they override other parameter types.
	 * 
	 * @param aName
	 *            name of parameter
	 * @param aType
	 *            character that reflects the property type of the parameter
	 * @param aValue
	 *            object value of parameter
	 */
	public void putParamValue(String aName, char aType, BigDecimal aValue)
	{
		Object parm = get(aName);

		if (parm instanceof ClipboardProperty)
		{
			// parameter already defined
			((ClipboardProperty) parm).setValue(aValue);
		}
		else
		{
			// Rule shared by the typed putParamValue overloads: an existing String stays a String,
			// formatted for aType. Another non-null object is replaced by the typed object. An
			// absent entry is created as a formatted String.
			if (parm instanceof String)
			{
				putString(aName, PRStringFormat.bigDecimalToPega(aType, aValue));
			}
			else if (parm != null)
			{
				// put validates the name, while the String branches go through putString, which
				// validates only for new entries.
				put(aName, aValue);
			}
			else
			{
				// new parameter
				putString(aName, PRStringFormat.bigDecimalToPega(aType, aValue));
			}
		}

	}

	/**
	 * Put a boolean value into a parameter, regardless of whether or not the parameter had been previously defined.
	 * Boolean parameters do not override exisiting String parameters, but they override other parameter types.
	 * 
	 * @param aName
	 *            name of parameter
	 * @param aType
	 *            character that reflects the property type of the parameter
	 * @param aValue
	 *            object value of parameter
	 */
	public void putParamValue(String aName, char aType, boolean aValue)
	{
		Object parm = get(aName);

		if (parm instanceof ClipboardProperty)
		{
			// parameter already defined
			((ClipboardProperty) parm).setValue(aValue);
		}
		else
		{
			if (parm instanceof String)
			{
				putString(aName, PRStringFormat.booleanToPega(aType, aValue));
			}
			else if (parm != null)
			{
				put(aName, aValue ? Boolean.TRUE : Boolean.FALSE);
			}
			else
			{
				// new parameter
				putString(aName, PRStringFormat.booleanToPega(aType, aValue));
			}
		}
	}

	/**
	 * Put a Date value into a parameter, regardless of whether or not the parameter had been previously defined. Date
	 * parameters do not override exisiting String parameters, but they override other parameter types.
	 * 
	 * @param aName
	 *            name of parameter
	 * @param aType
	 *            character that reflects the property type of the parameter
	 * @param aValue
	 *            object value of parameter
	 */
	public void putParamValue(String aName, char aType, java.util.Date aValue)
	{
		Object parm = get(aName);

		if (parm instanceof ClipboardProperty)
		{
			// parameter already defined
			((ClipboardProperty) parm).setValue(aValue);
		}
		else
		{
			if (parm instanceof String)
			{
				putString(aName, PRStringFormat.dateToPega(aType, aValue));
			}
			else if (parm != null)
			{
				put(aName, aValue);
			}
			else
			{
				// new parameter
				putString(aName, PRStringFormat.dateToPega(aType, aValue));
			}
		}
	}

	/**
	 * Put a float or double value into a parameter, regardless of whether or not the parameter had been previously
	 * defined. double parameters do not override exisiting String parameters, but they override other parameter types.
	 * 
	 * @param aName
	 *            name of parameter
	 * @param aType
	 *            character that reflects the property type of the parameter
	 * @param aValue
	 *            object value of parameter
	 */
	public void putParamValue(String aName, char aType, double aValue)
	{
		Object parm = get(aName);

		if (parm instanceof ClipboardProperty)
		{
			// parameter already defined
			((ClipboardProperty) parm).setValue(aValue);
		}
		else
		{
			if (parm instanceof String)
			{
				putString(aName, PRStringFormat.doubleToPega(aType, aValue));
			}
			else if (parm != null)
			{
				put(aName, new Double(aValue));
			}
			else
			{
				// new parameter
				putString(aName, PRStringFormat.doubleToPega(aType, aValue));
			}
		}

	}

	/**
	 * Put an Integer value into a parameter, regardless of whether or not the parameter had been previously defined.
	 * Integer parameters do not override exisiting String parameters, but they override other parameter types.
	 * 
	 * @param aName
	 *            name of parameter
	 * @param aType
	 *            character that reflects the property type of the parameter
	 * @param aValue
	 *            integer value of parameter
	 */
	public void putParamValue(String aName, char aType, int aValue)
	{
		Object parm = get(aName);

		if (parm instanceof ClipboardProperty)
		{
			// parameter already defined
			((ClipboardProperty) parm).setValue(aValue);
		}
		else
		{
			if (parm instanceof String)
			{
				putString(aName, PRStringFormat.intToPega(aType, aValue));
			}
			else if (parm != null)
			{
				// The boxed value comes from IntegerPool instead of a new Integer.
				put(aName, IntegerPool.get(aValue));
			}
			else
			{
				// new parameter
				putString(aName, PRStringFormat.intToPega(aType, aValue));
			}
		}
	}

	/**
	 * Put an param value into a parameter, regardless of whether or not the parameter had been previously defined.
	 * Equivalent to {@link #putObject(String, Object)}.
	 * 
	 * @param aName
	 *            name of parameter
	 * @param aType
	 *            character that reflects the property type of the parameter
	 * @param aValue
	 *            value of parameter
	 */
	public void putParamValue(String aName, char aType, Object aValue)
	{
		putObject(aName, aValue);
	}

	/**
	 * Put a string param value into a parameter, regardless of whether or not the parameter had been previously
	 * defined.
	 * 
	 * @param aName
	 *            name of parameter
	 * @param aType
	 *            character that reflects the property type of the parameter
	 * @param aValue
	 *            value of parameter string
	 */
	public void putParamValue(String aName, char aType, String aValue)
	{
		putString(aName, aValue);
	}

	/**
	 * Put a string param value into a parameter, regardless of whether or not the parameter had been previously
	 * defined.
	 * 
	 * @param aName
	 *            name of parameter
	 * @param aValue
	 *            value of parameter string
	 */
	public void putParamValue(String aName, String aValue)
	{
		putString(aName, aValue);
	}

	/**
	 * Put a PageList into a parameter, regardless of whether or not the parameter had been previously defined.
	 * 
	 * @param aName
	 *            name of parameter
	 * @param aPageList
	 *            PageList put into parameter
	 */
	public void putPageList(String aName, ClipboardProperty aPageList)
	{
		// A null list is allowed. It passes this check and is stored as a null value, or passed to
		// setValue if a PageList entry already exists.
		if ((aPageList != null) && (aPageList.getMode() != 'L'))
		{
			throw new IllegalArgumentException("Value must be a ClipboardProperty of mode PageList");
		}

		Object parm = get(aName);

		// Only an existing PageList property is written through. Any other existing value is
		// replaced in the map.
		if ((parm instanceof ClipboardProperty) && ((ClipboardProperty) parm).getMode() == 'L')
		{
			// parameter already defined, overwrite
			((ClipboardProperty) parm).setValue(aPageList);
		}
		else
		{
			// new parameter
			put(aName, aPageList);
		}

	}

	/**
	 * Put a Page into a parameter, regardless of whether or not the parameter had been previously defined.
	 * 
	 * @param aName
	 *            name of parameter
	 * @param aPage
	 *            Page put into parameter
	 */
	public void putPage(String aName, ClipboardPage aPage)
	{
		Object parm = get(aName);

		// An existing page has its contents replaced in place, so every other holder of that page
		// object sees the change.
		if (parm instanceof ClipboardPage)
		{
			// parameter already defined, overwrite
			((ClipboardPage) parm).replace(aPage);
		}
		else
		{
			// new parameter
			put(aName, aPage);
		}

	}

	/**
	 * Remove a parameter
	 * 
	 * @param aName
	 *            name of parameter
	 */
	public void remove(String aName)
	{
		getContent().remove(aName);
	}

	/**
	 * Copy the value of parameters to another ParameterPage. ClipboardProperty parameters of modes other than String,
	 * JavaObject or PageList are NOT copied.
	 * 
	 * @param ignoreEmbeddedProperties
	 *            A boolean indicating whether we should throw an exception that embedded properties were in the source
	 *            ParameterPage, or ignore those entries.
	 * @return new copied ParameterPage
	 */
	public ParameterPage copyValues(boolean ignoreEmbeddedProperties)
	{
		ParameterPage newParamPage = new ParameterPage();

		Iterator iter = getContent().entrySet().iterator();
		while (iter.hasNext())
		{
			Map.Entry entry = (Map.Entry) iter.next();
			String key = (String) entry.getKey();
			Object value = entry.getValue();

			if (value instanceof String)
			{
				newParamPage.putString(key, (String) value);
			}
			else if (value instanceof ClipboardProperty)
			{
				char mode = ((ClipboardProperty) value).getMode();

				// String-mode and unknown-mode properties are flattened to plain Strings, and
				// JavaObject properties to their object value. The copy therefore no longer writes
				// through to the clipboard.
				if (mode == 's' || mode == '?')
				{
					newParamPage.putString(key, ((ClipboardProperty) value).getStringValue());
				}
				else if (mode == 'J')
				{
					newParamPage.putObject(key, ((ClipboardProperty) value).getObjectValue());
				}
				else if (mode == 'L')
				{
					// PageList properties are passed by reference, not copied. putPageList on the
					// fresh page stores the same property object.
					newParamPage.putPageList(key, (ClipboardProperty) value);
				}
				else
				{
					// With the flag set, properties of other modes are dropped from the copy
					// without notice.
					if (!ignoreEmbeddedProperties)
					{
						throw new WrongModeException(((ClipboardProperty) value).getName(),
								((ClipboardProperty) value).getModeName(), getClass().getName(), "copyValues()",
								"String or JavaObject");
					}
				}
			}
			else if (value instanceof ClipboardPage)
			{
				// On the fresh page no entry exists yet, so putPage stores the same page reference
				// instead of calling replace.
				newParamPage.putPage(key, (ClipboardPage) value);
			}
			else
			{
				newParamPage.putObject(key, value);
			}
		}

		return newParamPage;
	}

	/**
	 * Copy the value of parameters to another ParameterPage, throwing if an unsupported ClipboardProperty mode is
	 * found.
	 * 
	 * @return new copied ParameterPage
	 */
	public ParameterPage copyValues()
	{
		return copyValues(false);
	}

	/**
	 * Returns true if this map contains a mapping for the specified key
	 * 
	 * @param aName
	 *            name of parameter
	 * @return true if entry is defined, otherwise false
	 */
	@Override
	public boolean containsKey(Object aName)
	{
		return getContent().containsKey(aName);
	}

	/**
	 * Returns true if this map conatins a mapping for the specified value.
	 * 
	 * @param aValue
	 *            value of parameter
	 * @return true if entry is defined, otherwise false
	 */
	@Override
	public boolean containsValue(Object aValue)
	{
		return getContent().containsValue(aValue);
	}

	/**
	 * Returns a Set view of the mappings contained in this map
	 * 
	 * @return Set of entries of this ParameterPage
	 */
	@Override
	public Set entrySet()
	{
		return getContent().entrySet();
	}

	/**
	 * Compares the specified object with this map for equality.
	 * 
	 * @return true if specified object is equal to ParameterPage, otherwise false
	 */
	@Override
	public boolean equals(Object aObject)
	{
		// This compares the inner map with the argument, so a ParameterPage never equals another
		// ParameterPage whose contents match, because the argument itself is not a Map of its
		// contents. It does equal a plain Map with the same entries.
		return getContent().equals(aObject);
	}

	/**
	 * Returns the value stored in the map for the given name, as stored (ClipboardProperty values are not
	 * dereferenced).
	 * 
	 * @param aName
	 *            name of parameter
	 * @return object mapped to the specified key, otherwise if this map contains no mapping for the key returns null.
	 */
	@Override
	public Object get(Object aName)
	{
		return getContent().get(aName);
	}

	/**
	 * Returns the hash code value for this map
	 * 
	 * @return hashcode of map
	 */
	@Override
	public int hashCode()
	{
		return getContent().hashCode();
	}

	/**
	 * Returns true if this map contains no mappings.
	 * 
	 * @return true if ParameterPage is empty, false if not
	 */
	@Override
	public boolean isEmpty()
	{
		return getContent().isEmpty();
	}

	/**
	 * Returns a Set view of the keys contained in this map
	 * 
	 * @return Set of keys of this ParameterPage
	 */
	@Override
	public Set keySet()
	{
		return getContent().keySet();
	}

	/**
	 * Put a value under a valid parameter name. The stored value is the supplied object itself, not a copy.
	 * 
	 * @param aName
	 *            name of parameter
	 * @param aValue
	 *            value of parameter
	 */
	@Override
	public Object put(Object aName, Object aValue)
	{
		// Unlike the map's own put, names must be non-null Strings that pass validName, so null
		// keys never enter through this path.
		if (aName == null)
		{
			throw new NullPointerException();
		}
		else if (!(aName instanceof String))
		{
			throw new ClassCastException();
		}
		else if (!validName((String) aName))
		{
			throw new IllegalArgumentException();
		}

		return getContent().put(aName, aValue);
	}

	/**
	 * Copy the entries of a Map, ParameterPage or ClipboardPage into this ParameterPage. Values keep the same
	 * references as in the source.
	 * 
	 * @param aMap
	 *            Map or ParameterPage copied to this ParameterPage
	 */
	@Override
	public void putAll(Map aMap)
	{
		if (aMap == null)
		{
			return;
		}

		if (aMap instanceof ParameterPage)
		{
			// Entries from another ParameterPage are copied without re-validating names, which
			// holds because their names were already accepted there. Values, including
			// ClipboardProperty references, are shared and not copied.
			getContent().putAll(aMap);
		}
		else if (aMap instanceof ClipboardPage)
		{
			// We must access the Clipboard property values directly
			ClipboardPage page = (ClipboardPage) aMap;
			Set keys = page.keySet();
			Iterator i = keys.iterator();
			while (i.hasNext())
			{
				String propName = (String) i.next();
				char mode = page.getMode(propName);
				// Only String-mode, unknown-mode and JavaObject properties are copied from a page.
				// Other modes are skipped silently, unlike the generic Map branch below, which
				// throws.
				if (mode == 's' || mode == '?')
				{
					putString(propName, page.getString(propName));
				}
				else if (mode == 'J')
				{
					putObject(propName, page.getObject(propName));

				}
			}
		}
		else
		{
			// generic Map: entries with invalid names are skipped
			try
			{
				Set keys = aMap.keySet();
				Iterator i = keys.iterator();
				while (i.hasNext())
				{
					// A non-String key raises ClassCastException here. It ends up in the same
					// catch block, which stops the copy part-way through.
					String key = (String) i.next();

					if (!validName(key))
					{
						continue;
					}

					Object node = aMap.get(key);
					if (node instanceof String)
					{
						putString(key, (String) node);
					}
					else if (node instanceof ClipboardProperty)
					{
						Object value = null;
						char mode = ((ClipboardProperty) node).getMode();

						if (mode == 's' || mode == '?')
						{
							value = ((ClipboardProperty) node).getStringValue();
						}
						else if (mode == 'J')
						{
							value = ((ClipboardProperty) node).getObjectValue();
						}
						else
						{
							// This exception is caught by the handler below and only logged, so
							// entries already copied stay in place and the remaining entries are
							// not processed.
							throw new WrongModeException(
									"ClipboardProperty node of aMap with name "
											+ ((ClipboardProperty) node).getName()
											+ " is of mode "
											+ ((ClipboardProperty) node).getModeName()
											+ ", but must be a String or JavaObject");
						}

						putObject(key, value);
					}
					else
					{
						putObject(key, node);
					}
				}
			}
			catch (Exception e)
			{
				oLog.error("Cannot perform putAll on specified map.", e);
			}
		}
	}

	/**
	 * Remove a parameter
	 * 
	 * @param aName
	 *            name of parameter
	 * @return object associated with parameter if defined
	 */
	@Override
	public Object remove(Object aName)
	{
		return getContent().remove(aName);
	}

	/**
	 * Returns the number of objects in the map
	 * 
	 * @return number of entries in the ParameterPage
	 */
	@Override
	public int size()
	{
		return getContent().size();
	}

	/**
	 * Returns true if the name is a valid parameter name, otherwise false
	 * 
	 * @param aName
	 *            name of parameter
	 * @return true if name is a valid parameter name
	 */
	public static boolean validName(String aName)
	{
		if ((aName == null) || (aName.length() == 0))
		{
			return false;
		}

		// A name is a letter followed by letters, digits or underscores. For example "a_1" is
		// valid, while "1a", "_a" and "" are not. Character.isLetter accepts non-ASCII letters
		// too.
		if (!Character.isLetter(aName.charAt(0)))
		{
			return false;
		}

		for (int pos = 1; pos < aName.length(); pos++)
		{
			if (!Character.isLetterOrDigit(aName.charAt(pos)))
			{
				if (aName.charAt(pos) != '_')
				{
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Returns a Collection view of the object values contained in this map
	 * 
	 * @return Collection of object values of this parameter page
	 */
	@Override
	public Collection values()
	{
		return getContent().values();
	}

	/**
	 * Returns a String version of the ParameterPage.
	 * 
	 * @return String representation of ParameterPage.
	 */
	@Override
	public String toString()
	{
		// The initial capacity is 256 chars per entry, so 4 entries reserve 1024. The builder
		// comes from a shared factory and must be handed back through exchangeForString, not
		// toString, so it can be reused.
		StringBuilder sb = StringBuilderFactory.acquire(getContent().size() * 256);
		sb.append("{");

		Iterator keyIter = getContent().keySet().iterator();
		while (keyIter.hasNext())
		{
			String key = (String) keyIter.next();
			Object o = getContent().get(key);

			String value = "";
			if (o instanceof String)
			{
				value = (String) o;
			}
			else if (o instanceof ClipboardProperty)
			{
				ClipboardProperty cp = (ClipboardProperty) o;
				// Non-scalar properties are shown by their mode name rather than their value, so a
				// PageList prints as its mode name instead of its pages.
				if (cp.isScalar())
				{
					// can never get an error here since only scalar types
					value = cp.getStringValue();
				}
				else
				{
					value = cp.getModeName();
				}
			}
			else if (o instanceof ClipboardPage)
			{
				// Pages are shown by name only, and any other object type prints as an empty value
				// after the '='.
				value = ((ClipboardPage) o).getName();
			}

			sb.append(key).append("=").append(value);

			if (keyIter.hasNext())
			{
				sb.append("; ");
			}
		}

		sb.append("}");

		return StringBuilderFactory.exchangeForString(sb);
	}
}
