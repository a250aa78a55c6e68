package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Date;

/**
 * Utility class for method used in processing the datetime and other string
 * function related methods, used in extract export flows.
 */
public class ExtractFormattingUtils {

	private static final String VERSION = ModuleVersion.register("$Id: ExtractFormattingUtils.java 196736 2016-06-09 06:36:38Z DevUserThree $");
	private static final LogHelper oLog = new LogHelper(ExtractFormattingUtils.class);

	/**
	 * Gets the datetime property in the user specified format.
	 * 
	 * @param value
	 *            value to format based on the user specified property
	 * @param timeZone
	 *            specified timezone of the user; no formatting when null
	 * @return formatted value if configured for teh property, else the input
	 *         value is returned
	 */
	public static String getFormattedDateTime(String value, String timeZone) {
		// The value is returned unchanged when no time zone is set or when it matches neither the
		// internal format nor the ISO-like fallback pattern. The output keeps a literal 'Z' suffix
		// even when it is formatted for a non-GMT zone.
		String formattedValue = value;
		if (timeZone != null) {
			// converting input value to a datetime object
			Date parseDate = PRDateFormat.parseInternalDateTime(value);
			if (null == parseDate) {
				String[] patterns = { "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" };
				parseDate = PRDateFormat.parseAsDateTime(null, "GMT", patterns[0],
						value);
			}
			// formatting value for the time zone sent
			if (parseDate != null) {
				formattedValue = PRDateFormat.format(null, timeZone,
						"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", parseDate);
			} else {
				oLog.error("Datetime property is in unexpected format");
			}
		}
		return formattedValue;
	}

	/**
	 * Process the property value and if a boolean property is mapped to
	 * T/F,returns boolean value, else the orginal value is returned
	 * 
	 * @param value
	 *            the origanl value
	 * @param trueBooleanVal
	 *            the value to use for true; when null the value is kept
	 * @param falseBooleanVal
	 *            the value to use for false
	 * @return the Boolean value , else the orginal value
	 */
	private static String preProcessBooleanValue(String value,
			String trueBooleanVal, String falseBooleanVal) {
		String result = value;
		// Only trueBooleanVal is checked, because setBooleanFormat sets both values or neither.
		// Any value that interpretBoolean does not read as true becomes the false value.
		if (trueBooleanVal != null) {
			if (StringUtils.interpretBoolean(value)) {
				result = trueBooleanVal;
			} else {
				result = falseBooleanVal;
			}
		}
		return result;
	}

	/**
	 * decrption is performed on the encrypted property
	 * 
	 * @param value
	 *            encrypted string to be decrypted
	 * @return clearText the decrypted text, in case of exception happen during
	 *         dcryption orginal(encrypted) value is returned
	 */
	public static String decrypt(String value) {
		// On failure the encrypted input is returned as it is, so a failed decryption still
		// produces output instead of stopping the extract.
		String clearText = value;
		try {
			clearText = PREngineProvider.getExec().getCrypto()
					.decryptPropertyValue(value);
		} catch (Exception e) {
			oLog.error("Exception in getting the decrypted value", e);
		}
		return clearText;
	}

	/**
	 * This helper method postprocesses the string value read out of the database 
	 * depending upon whether string represents a boolean or a datetime value.
	 * 
	 * @param value
	 * @param isBooleanProp
	 * @param isDateTimeProp
	 * @param cmdLineArgs
	 * @return String
	 */
	public static String preProcessValue(String value, boolean isBooleanProp,
			boolean isDateTimeProp, boolean isEncryptedProp,
			ExtractCmdLineArgs cmdLineArgs) {
		String retValue = value;
		// if the value in DB is blank, no datetime processing is done.
		if (cmdLineArgs != null && !StringUtils.isBlank(value)) {
			if (isEncryptedProp) {
				retValue = decrypt(value);
			}
			if (isDateTimeProp) {
					retValue = getFormattedDateTime(retValue,
							cmdLineArgs.getTimeZone());
			} else {
				if (isBooleanProp) {
						retValue = preProcessBooleanValue(retValue,
								cmdLineArgs.getBooleanValueWhenTrue(),
								cmdLineArgs.getBooleanValueWhenFalse());
		
				} 
			}						
		}
		return retValue;		
	}
}
