/*
 * Lists the value types a property can have, each with a display label, and maps a label back to a
 * constant regardless of case. Unrecognised labels give INVALID instead of failing.
 */
package com.lanritec.belvarex.priv.database.sqlgen.constants;

import com.lanritec.belvarex.priv.ModuleVersion;

public enum PropertyType {

	
	TEXT("Text"), LITERAL ("Literal"), STRING ("String"), IDENTIFIER ("Identifier"), PASSWORD ("Password"), TEXTENCRYPTED ("TextEncrypted"),
	DOUBLE ("Double"), DECIMAL ("Decimal"), INTEGER ("Integer"),NUMBER ("Number"), AMOUNT ("Amount"), 
	DATE ("Date"), TIMEOFDAY ("TimeOfDay"), DATETIME ("DateTime"), 
	TRUEFALSE ("TrueFalse"),
	INVALID ("Invalid"), 
	STRING_LIST("String List"), STRING_GROUP("String Group"), PAGE_LIST("Page List"), PAGE_GROUP("Page Group");
	private static final String VERSION = ModuleVersion.register("$Id: PropertyType.java 161517 2015-11-04 06:47:18Z jdoe $");

	
	private final String type;

	PropertyType(String type) {
		this.type = type;
	}
	public String asString() {
		return type;
	}
	public static PropertyType enumOf(String propertyType )
	{
		// Alternate spellings are checked before the stored labels: "Date Time" maps to DATETIME,
		// and "True-False" or "boolean" maps to TRUEFALSE.
		if(propertyType.equalsIgnoreCase("Date Time"))
			return PropertyType.DATETIME;
		if (propertyType.equalsIgnoreCase("True-False") || propertyType.equalsIgnoreCase("boolean"))
			return PropertyType.TRUEFALSE;
		for (PropertyType p: values())
			if (p.type.equalsIgnoreCase(propertyType))
				return p;
		// Reached for any unknown label; a null argument never gets here, because the first
		// equalsIgnoreCase call on it throws NullPointerException.
		return INVALID;
	}
	
}
