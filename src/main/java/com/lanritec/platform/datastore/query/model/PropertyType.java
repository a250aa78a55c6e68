/*
 * Maps the property type names of the rule base to constants and back. asString gives the name,
 * and enumOf parses a name regardless of case, accepting a few alias spellings.
 */
package com.lanritec.platform.datastore.query.model;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * The type of a property as the query model sees it, by the names the rule base gives them
 * ("Text", "DateTime", "TrueFalse", ...).
 */
public enum PropertyType {

    TEXT("Text"), LITERAL("Literal"), STRING("String"), IDENTIFIER("Identifier"), PASSWORD("Password"),
    TEXTENCRYPTED("TextEncrypted"), DOUBLE("Double"), DECIMAL("Decimal"), INTEGER("Integer"), NUMBER("Number"),
    AMOUNT("Amount"), DATE("Date"), TIMEOFDAY("TimeOfDay"), DATETIME("DateTime"), TRUEFALSE("TrueFalse"),
    INVALID("Invalid"), STRING_LIST("String List"), STRING_GROUP("String Group"), PAGE_LIST("Page List"),
    PAGE_GROUP("Page Group");

    public static final String VERSION = ModuleVersion.register("$Id:$");

    private final String type;

    PropertyType(String aType) {
        type = aType;
    }

    public String asString() {
        return type;
    }

    /**
     * The type of the given name, ignoring case; "Date Time" is DATETIME, "True-False" and
     * "boolean" are TRUEFALSE, and an unknown name gives INVALID.
     */
    public static PropertyType enumOf(String aPropertyType) {
        // The aliases are tested first because their spellings match no constant's name; for
        // example, Date Time has a space where DateTime has none. A null argument throws a
        // NullPointerException here.
        if (aPropertyType.equalsIgnoreCase("Date Time")) {
            return DATETIME;
        }
        if (aPropertyType.equalsIgnoreCase("True-False") || aPropertyType.equalsIgnoreCase("boolean")) {
            return TRUEFALSE;
        }
        // A linear search in declaration order; for example, string list matches STRING_LIST
        // through its name String List.
        for (PropertyType p : values()) {
            if (p.type.equalsIgnoreCase(aPropertyType)) {
                return p;
            }
        }
        // This is also the result for the name Invalid itself.
        return INVALID;
    }
}
