/*
 * Maps the local names of built-in XML Schema types to the property types of the rule generators,
 * through a table filled once when the class loads. It tests a namespace for XML Schema by handing
 * it to the Axis Constants class. Every schema component builder overload ends in a PRException
 * from one shared factory, whatever its source (location string, URL, PRFile, File or Reader), and
 * that factory puts the source into the message.
 */
package com.lanritec.belvarex.integration.config.internal.mapping.xsd;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.services.xsd.XSDComponentBuilder;
import com.lanritec.belvarex.pub.util.PRFile;

import java.io.File;
import java.io.Reader;
import java.net.URL;

import java.util.HashMap;
import java.util.Map;

import org.apache.axis.Constants;

/**
 * XML Schema helpers of the rule generators: the property type a built-in schema type maps to,
 * and whether a namespace is that of XML Schema itself.
 */
public final class XSDUtils
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /** Property type of a schema type that has no mapping of its own. */
    public static final String DEFAULT_TYPE = "Text";

    /**
     * Keys are local names compared case-sensitively, so "xsd:int" or "Int" find nothing and fall
     * back to Text. Only the static block below fills it; this initializer runs first because it
     * comes earlier in the class text.
     */
    private static final Map<String, String> gStringTypes = new HashMap<String, String>();

    private XSDUtils()
    {
    }

    /**
     * The property type (Text, Identifier, Integer, Decimal, Double, TrueFalse, Date, DateTime,
     * TimeOfDay) of a built-in XML Schema type given by its local name; Text for any other type.
     */
    public static String getStringType(String aXSDType)
    {
        // A null name gets Text, the same as any name the table lacks.
        if (aXSDType == null)
        {
            return DEFAULT_TYPE;
        }
        String stringType = gStringTypes.get(aXSDType);
        // For example "short" gives Integer, "long" gives Decimal and "anySimpleType" gives Text.
        return stringType != null ? stringType : DEFAULT_TYPE;
    }

    /**
     * True for the namespaces of XML Schema (the 2001 recommendation and its 1999 and 2000 drafts).
     */
    public static boolean isSchemaXSD(String aNamespaceURI)
    {
        return Constants.isSchemaXSD(aNamespaceURI);
    }

    /**
     * Fills gStringTypes once at class load; nothing writes to the map afterwards, so every lookup
     * sees a fixed table.
     */
    static
    {
        gStringTypes.put("string", "Text");
        gStringTypes.put("normalizedString", "Text");
        gStringTypes.put("base64Binary", "Text");
        gStringTypes.put("hexBinary", "Text");
        gStringTypes.put("token", "Identifier");
        gStringTypes.put("Name", "Identifier");
        gStringTypes.put("NCName", "Identifier");
        gStringTypes.put("NMTOKEN", "Identifier");
        gStringTypes.put("NMTOKENS", "Identifier");
        gStringTypes.put("IDREF", "Identifier");
        gStringTypes.put("IDREFS", "Identifier");
        gStringTypes.put("ENTITY", "Identifier");
        gStringTypes.put("ENTITIES", "Identifier");
        gStringTypes.put("NOTATION", "Identifier");
        gStringTypes.put("QName", "Identifier");
        gStringTypes.put("anyURI", "Identifier");
        // The duration and Gregorian partial-date types map to Identifier, not to Date or
        // DateTime.
        gStringTypes.put("duration", "Identifier");
        gStringTypes.put("gYear", "Identifier");
        gStringTypes.put("gYearMonth", "Identifier");
        gStringTypes.put("gMonth", "Identifier");
        gStringTypes.put("gMonthDay", "Identifier");
        gStringTypes.put("gDay", "Identifier");
        gStringTypes.put("int", "Integer");
        gStringTypes.put("short", "Integer");
        gStringTypes.put("byte", "Integer");
        gStringTypes.put("unsignedInt", "Integer");
        gStringTypes.put("unsignedShort", "Integer");
        gStringTypes.put("unsignedByte", "Integer");
        gStringTypes.put("integer", "Integer");
        gStringTypes.put("negativeInteger", "Integer");
        gStringTypes.put("positiveInteger", "Integer");
        gStringTypes.put("nonNegativeInteger", "Integer");
        gStringTypes.put("nonPositiveInteger", "Integer");
        // long and unsignedLong map to Decimal, whereas the whole unbounded integer family above
        // maps to Integer.
        gStringTypes.put("long", "Decimal");
        gStringTypes.put("unsignedLong", "Decimal");
        gStringTypes.put("decimal", "Decimal");
        gStringTypes.put("float", "Double");
        gStringTypes.put("double", "Double");
        gStringTypes.put("boolean", "TrueFalse");
        gStringTypes.put("date", "Date");
        gStringTypes.put("dateTime", "DateTime");
        gStringTypes.put("time", "TimeOfDay");
    }

    /*
     * The schema component builders: an XSDComponentBuilder reads a schema document (and those it
     * imports and includes) into the XSD component model of pub.services.xsd (element, type,
     * group and attribute declarations with their substitutions). No part of this version holds
     * an implementation of that model, so these fail naming it.
     */

    public static XSDComponentBuilder getComponentBuilder(String aLocation) throws PRException
    {
        // Each overload turns its source into text for the message only; nothing is read from it
        // before the exception is thrown.
        throw noComponentModel(aLocation);
    }

    public static XSDComponentBuilder getComponentBuilder(URL aURL) throws PRException
    {
        throw noComponentModel(String.valueOf(aURL));
    }

    public static XSDComponentBuilder getComponentBuilder(PRFile aFile) throws PRException
    {
        throw noComponentModel(String.valueOf(aFile));
    }

    public static XSDComponentBuilder getComponentBuilder(File aFile) throws PRException
    {
        throw noComponentModel(String.valueOf(aFile));
    }

    public static XSDComponentBuilder getComponentBuilder(Reader aReader) throws PRException
    {
        // A Reader carries no location, so the message names it with a fixed label.
        throw noComponentModel("(reader)");
    }

    /**
     * Returns the exception rather than throwing it, so each caller writes throw and the compiler
     * sees that no builder returns normally.
     */
    private static PRException noComponentModel(String aSource)
    {
        return new PRException("Cannot read schema " + aSource + ": the XSD component model (an XSDComponentBuilder implementation) is held by no part of this version");
    }
}
