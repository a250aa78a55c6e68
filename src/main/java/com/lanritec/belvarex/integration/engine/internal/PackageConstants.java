/*
 * Builds fixed lookup tables that turn type names written as text into Java classes, boxed wrapper
 * classes, array classes, reflective java.lang.reflect.Array setter methods and JVM descriptor
 * letters, and holds string constants for the package. Each table is a private HashMap filled once
 * in the static initializer. Code in the same package reads it only through an unmodifiable view,
 * so it can read the entries but not change them. Most keys are stored in lower case, so a lookup
 * matches only when the caller passes the same case; a few array keys are mixed case. The class
 * has only static members.
 */
package com.lanritec.belvarex.integration.engine.internal;

import org.apache.axis.types.Day;
import org.apache.axis.types.Duration;
import org.apache.axis.types.Month;
import org.apache.axis.types.MonthDay;
import org.apache.axis.types.NCName;
import org.apache.axis.types.NMToken;
import org.apache.axis.types.Name;
import org.apache.axis.types.NegativeInteger;
import org.apache.axis.types.NonNegativeInteger;
import org.apache.axis.types.NonPositiveInteger;
import org.apache.axis.types.NormalizedString;
import org.apache.axis.types.PositiveInteger;
import org.apache.axis.types.Time;
import org.apache.axis.types.Token;
import org.apache.axis.types.URI;
import org.apache.axis.types.UnsignedByte;
import org.apache.axis.types.UnsignedInt;
import org.apache.axis.types.UnsignedLong;
import org.apache.axis.types.UnsignedShort;
import org.apache.axis.types.Year;
import org.apache.axis.types.YearMonth;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

public class PackageConstants {
	/**
	 * Private so the class cannot be instantiated; everything is reached statically.
	 */
	private PackageConstants() {
		// no-args constructor.
	}

	/**
	 * Variable for holding the repository version stamp.
	 */
	private static final String VERSION = ModuleVersion.register("$Id: PackageConstants.java 207693 2016-08-11 23:17:59Z AlexMorgan $"); //$NON-NLS-1$
	/**
	 * Local log.
	 */
	private static final LogHelper oLog = new LogHelper(PackageConstants.class);

	/**
	 * These private maps are the only writable references to the tables, and only the static block
	 * below writes to them.
	 */
	private static Map arrayTypesPrivate = new HashMap<>();
	private static Map decodedArrayTypesPrivate = new HashMap<>();
	private static Map encodedArrayTypesPrivate = new HashMap<>();
	private static Map wrapperTypesPrivate = new HashMap<>();
	private static Map scalarTypesPrivate = new HashMap<>();
	private static Map arrayMethodMapPrivate = new HashMap<>();
	private static Map arrayTypeMapPrivate = new HashMap<>();


	/**
	 * Static field initializers and static blocks run in textual order, so each view wraps its map
	 * while the map is still empty. Collections.unmodifiableMap returns a live view, so the
	 * entries the static block adds later show through. A put on any view throws
	 * UnsupportedOperationException.
	 */
	final static Map ARRAY_TYPES = Collections.unmodifiableMap(arrayTypesPrivate);
	
	final static Map DECODED_ARRAY_TYPES = Collections.unmodifiableMap(decodedArrayTypesPrivate);
	
	final static Map ENCODED_ARRAY_TYPES = Collections.unmodifiableMap(encodedArrayTypesPrivate);
	
	final static Map WRAPPER_TYPES = Collections.unmodifiableMap(wrapperTypesPrivate);	
	
	final static Map SCALAR_TYPES = Collections.unmodifiableMap(scalarTypesPrivate);
	
	final static Map ARRAY_METHOD_MAP = Collections.unmodifiableMap(arrayMethodMapPrivate);

	final static Map ARRAY_TYPE_MAP = Collections.unmodifiableMap(arrayTypeMapPrivate);

    static {
    	// Maps a scalar type name to its class, including void. Several names share one class; for
    	// example "string", "java.lang.string", "allchars" and "literal" all give String.class.
    	scalarTypesPrivate.put("void", void.class);
        // string-based ones
        scalarTypesPrivate.put("string", String.class);
        scalarTypesPrivate.put("java.lang.string", String.class);
        scalarTypesPrivate.put("allchars", String.class);
        scalarTypesPrivate.put("literal", String.class);
        scalarTypesPrivate.put("stringbuffer", StringBuffer.class);
        scalarTypesPrivate.put("stringbuilder", StringBuilder.class);
        // primitive ones
        scalarTypesPrivate.put("boolean", boolean.class);
        scalarTypesPrivate.put("byte", byte.class);
        // byte[] aliases
        scalarTypesPrivate.put("bytes", byte[].class);
        // Binary and attachment names all resolve to byte[] even though this table otherwise holds
        // scalars, so a caller gets an array class back for these keys.
        scalarTypesPrivate.put("allbytes", byte[].class);
        scalarTypesPrivate.put("base64binary", byte[].class);
        scalarTypesPrivate.put("hexbinary", byte[].class);
        scalarTypesPrivate.put("attachment", byte[].class);
        scalarTypesPrivate.put("char", char.class);
        scalarTypesPrivate.put("short", short.class);
        scalarTypesPrivate.put("int", int.class);
    	scalarTypesPrivate.put("long", long.class);
    	scalarTypesPrivate.put("float", float.class);
    	// "single" is an alias for float, so it gives the same float.class as "float".
    	scalarTypesPrivate.put("single", float.class);
    	scalarTypesPrivate.put("double", double.class);
        // temporal ones
        scalarTypesPrivate.put("date", Date.class);
        scalarTypesPrivate.put("java.util.date", Date.class);
        // "date" gives java.util.Date but "datetime" gives Calendar, so the two names produce
        // different value types.
        scalarTypesPrivate.put("datetime", Calendar.class);
        // big value objects
        scalarTypesPrivate.put("decimal", BigDecimal.class);
        // Here "integer" gives BigInteger, while WRAPPER_TYPES maps "integer" to Integer. The
        // class returned for a name therefore depends on which table is asked.
        scalarTypesPrivate.put("integer", BigInteger.class);
        scalarTypesPrivate.put("qname", QName.class);
        scalarTypesPrivate.put("duration", Duration.class);
        scalarTypesPrivate.put("time", Time.class);
        // XML Schema date-part and restricted-number names map to their Apache Axis value types.
        scalarTypesPrivate.put("gyear", Year.class);
        scalarTypesPrivate.put("gyearmonth", YearMonth.class);
        scalarTypesPrivate.put("gmonth", Month.class);
        scalarTypesPrivate.put("gmonthday", MonthDay.class);
        scalarTypesPrivate.put("gday", Day.class);
        scalarTypesPrivate.put("negativeinteger", NegativeInteger.class);
        scalarTypesPrivate.put("positiveinteger", PositiveInteger.class);
        scalarTypesPrivate.put("nonnegativeinteger", NonNegativeInteger.class);
        scalarTypesPrivate.put("nonpositiveinteger", NonPositiveInteger.class);
        scalarTypesPrivate.put("unsignedint", UnsignedInt.class);
        scalarTypesPrivate.put("unsignedshort", UnsignedShort.class);
        scalarTypesPrivate.put("unsignedlong", UnsignedLong.class);
        scalarTypesPrivate.put("unsignedbyte", UnsignedByte.class);
        scalarTypesPrivate.put("normalizedstring", NormalizedString.class);
        scalarTypesPrivate.put("token", Token.class);
        scalarTypesPrivate.put("anyuri", URI.class);
        scalarTypesPrivate.put("name", Name.class);
        scalarTypesPrivate.put("ncname", NCName.class);
        scalarTypesPrivate.put("nmtoken", NMToken.class);
        
        // add array entries
        arrayTypesPrivate.put("string[]", String[].class);
        arrayTypesPrivate.put("[ljava.lang.string;", String[].class);
        arrayTypesPrivate.put("date[]", Date[].class);
        arrayTypesPrivate.put("[ljava.util.date;", Date[].class);
        arrayTypesPrivate.put("boolean[]", boolean[].class);
	    arrayTypesPrivate.put("[ljava.lang.boolean;", boolean[].class);
        arrayTypesPrivate.put("byte[]", byte[].class);
        arrayTypesPrivate.put("[ljava.lang.byte;", byte[].class);
    	arrayTypesPrivate.put("char[]", char[].class);
		arrayTypesPrivate.put("[ljava.lang.char;", char[].class);
	    arrayTypesPrivate.put("short[]", short[].class);
    	arrayTypesPrivate.put("[ljava.lang.short;", short[].class);
	    arrayTypesPrivate.put("int[]", int[].class);
	    arrayTypesPrivate.put("[ljava.lang.int;", int[].class);
	    arrayTypesPrivate.put("long[]", long[].class);
        arrayTypesPrivate.put("[ljava.lang.long;", long[].class);
        arrayTypesPrivate.put("float[]", float[].class);
        arrayTypesPrivate.put("[ljava.lang.float;", float[].class);
        arrayTypesPrivate.put("double[]", double[].class);
        arrayTypesPrivate.put("[ljava.lang.double;", double[].class);
        // The big-number and temporal arrays have only the "name[]" key.
        arrayTypesPrivate.put("integer[]", BigInteger[].class);
        arrayTypesPrivate.put("decimal[]", BigDecimal[].class);
        arrayTypesPrivate.put("time[]", Time[].class);
        arrayTypesPrivate.put("datetime[]", Calendar[].class);
        
        // Maps primitive names, and lower-cased fully qualified wrapper names, to boxed classes.
        // Both "char" and "character" give Character, and "int" and "integer" give Integer.
        wrapperTypesPrivate.put("boolean", Boolean.class);
        wrapperTypesPrivate.put("byte", Byte.class);
        wrapperTypesPrivate.put("char", Character.class);
        wrapperTypesPrivate.put("character", Character.class);
        wrapperTypesPrivate.put("short", Short.class);
        wrapperTypesPrivate.put("int", Integer.class);
        wrapperTypesPrivate.put("integer", Integer.class);
        wrapperTypesPrivate.put("long", Long.class);
        wrapperTypesPrivate.put("float", Float.class);
        wrapperTypesPrivate.put("double", Double.class);
        wrapperTypesPrivate.put("java.lang.boolean", Boolean.class);
        wrapperTypesPrivate.put("java.lang.byte", Byte.class);
        wrapperTypesPrivate.put("java.lang.character", Character.class);
        wrapperTypesPrivate.put("java.lang.short", Short.class);
        wrapperTypesPrivate.put("java.lang.integer", Integer.class);
        wrapperTypesPrivate.put("java.lang.long", Long.class);
        wrapperTypesPrivate.put("java.lang.float", Float.class);
        wrapperTypesPrivate.put("java.lang.double", Double.class);
        // Class.getMethod throws NoSuchMethodException when no public method matches. Because
        // every put is inside one try, a failure stops the remaining puts but keeps the earlier
        // ones. For example, a failure at the "long" lookup would leave "string" through "int"
        // registered and everything from "long" onward missing.
        try {
        	// Each value is a static Method taking (array, index, value). Reference element types
        	// use the generic set(Object, int, Object); primitives use the typed setter, so the
        	// value is written without boxing into an Object array.
        	arrayMethodMapPrivate.put("string", Array.class.getMethod("set", new Class[] {Object.class, int.class, Object.class}));
        	arrayMethodMapPrivate.put("byte", Array.class.getMethod("setByte", new Class[] {Object.class, int.class, byte.class}));
        	arrayMethodMapPrivate.put("short", Array.class.getMethod("setShort", new Class[] {Object.class, int.class, short.class}));
        	arrayMethodMapPrivate.put("int", Array.class.getMethod("setInt", new Class[] {Object.class, int.class, int.class}));
        	arrayMethodMapPrivate.put("long", Array.class.getMethod("setLong", new Class[] {Object.class, int.class, long.class}));
        	arrayMethodMapPrivate.put("float", Array.class.getMethod("setFloat", new Class[] {Object.class, int.class, float.class}));
        	arrayMethodMapPrivate.put("double", Array.class.getMethod("setDouble", new Class[] {Object.class, int.class, double.class}));
        	arrayMethodMapPrivate.put("boolean", Array.class.getMethod("setBoolean", new Class[] {Object.class, int.class, boolean.class}));
        	arrayMethodMapPrivate.put("integer", Array.class.getMethod("set", new Class[] {Object.class, int.class, Object.class}));
        	arrayMethodMapPrivate.put("decimal", Array.class.getMethod("set", new Class[] {Object.class, int.class, Object.class}));
        	arrayMethodMapPrivate.put("date", Array.class.getMethod("set", new Class[] {Object.class, int.class, Object.class}));
        	// The keys "dateTime" and "Object" are mixed case, unlike the lower-case keys in the
        	// other tables, so a lower-cased lookup will not find them.
        	arrayMethodMapPrivate.put("dateTime", Array.class.getMethod("set", new Class[] {Object.class, int.class, Object.class}));
        	arrayMethodMapPrivate.put("time", Array.class.getMethod("set", new Class[] {Object.class, int.class, Object.class}));
        	arrayMethodMapPrivate.put("Object", Array.class.getMethod("set", new Class[] {Object.class, int.class, Object.class}));
        } catch (NoSuchMethodException tr) {
            oLog.warn("Couldn't resolve parse method", tr);
        }
	    
        // Uses the same fourteen keys as the setter map, so every key that has a setter here also
        // has an element class. "date", "dateTime" and "time" all give java.util.Date, whereas
        // SCALAR_TYPES maps "time" to the Axis Time type and "datetime" to Calendar.
        arrayTypeMapPrivate.put("string", String.class);
        arrayTypeMapPrivate.put("byte", byte.class);
        arrayTypeMapPrivate.put("short", short.class);
        arrayTypeMapPrivate.put("int", int.class);
        arrayTypeMapPrivate.put("long", long.class);
        arrayTypeMapPrivate.put("float", float.class);
        arrayTypeMapPrivate.put("double", double.class);
        arrayTypeMapPrivate.put("boolean", boolean.class);
        arrayTypeMapPrivate.put("integer", BigInteger.class);
        arrayTypeMapPrivate.put("decimal", BigDecimal.class);
        arrayTypeMapPrivate.put("date", Date.class);
        arrayTypeMapPrivate.put("dateTime", Date.class);
        arrayTypeMapPrivate.put("time", Date.class);
        arrayTypeMapPrivate.put("Object", Object.class);

        // Maps a type name to its JVM descriptor letter. The letters follow the class-file format,
        // where long is J, boolean is Z and a class reference starts with L.
        encodedArrayTypesPrivate.put("byte", "B");
        encodedArrayTypesPrivate.put("char", "C");
        encodedArrayTypesPrivate.put("double", "D");
        encodedArrayTypesPrivate.put("float", "F");
        encodedArrayTypesPrivate.put("int", "I");
        encodedArrayTypesPrivate.put("long", "J");
        encodedArrayTypesPrivate.put("class", "L");
        encodedArrayTypesPrivate.put("short", "S");
        encodedArrayTypesPrivate.put("boolean", "Z");
        
        // The exact inverse of the encoding table. Each of its nine letters maps back to the name
        // that encodes to it, so "J" decodes to "long" and "long" encodes to "J".
        decodedArrayTypesPrivate.put("B", "byte");
        decodedArrayTypesPrivate.put("C", "char");
        decodedArrayTypesPrivate.put("D", "double");
        decodedArrayTypesPrivate.put("F", "float");
        decodedArrayTypesPrivate.put("I", "int");
        decodedArrayTypesPrivate.put("J", "long");
        decodedArrayTypesPrivate.put("L", "class");
        decodedArrayTypesPrivate.put("S", "short");
        decodedArrayTypesPrivate.put("Z", "boolean");
    }    

	
	// *******************************************************
	// * Definition: Strings and Constants
	// *******************************************************
	final static String RS_INT_ENGINE = "Pega-IntegrationEngine"; //$NON-NLS-1$
	/**
	 * A slash-separated key string, used by code that reads settings outside this class.
	 */
	final static String DASS_DISABLE_PATH_DECODE = "connect/DisablePathDecoding"; //$NON-NLS-1$

	// data type
	final static String STRING = "string"; //$NON-NLS-1$
	/**
	 * These type-name constants equal keys of the tables above, so callers can use them for
	 * lookups instead of literal strings.
	 */
	final static String BOOLEAN = "boolean"; //$NON-NLS-1$
	final static String MIXED_VALUE_TYPE = "mixedValueType"; //$NON-NLS-1$
	final static String MIXED_VALUE = "mixedValue"; //$NON-NLS-1$
	final static String EXTERNAL_TABLE_MAP = "externalTableMap"; //$NON-NLS-1$
	/**
	 * Unlike the other type names, this one is capitalized.
	 */
	final static String NUMBER = "Number"; //$NON-NLS-1$
	final static String QUALIFIER_NAME = "pzExternalName"; //$NON-NLS-1$
	final static String BYTE = "byte"; //$NON-NLS-1$
	final static String CHAR = "char"; //$NON-NLS-1$
	final static String SHORT = "short"; //$NON-NLS-1$
	final static String INT = "int"; //$NON-NLS-1$
	final static String LONG = "long"; //$NON-NLS-1$
	final static String FLOAT = "float"; //$NON-NLS-1$
	final static String DOUBLE = "double"; //$NON-NLS-1$
	final static String DECIMAL = "decimal"; //$NON-NLS-1$
	final static String INTEGER = "integer"; //$NON-NLS-1$
	final static String DATE = "date"; //$NON-NLS-1$
	final static String TIME = "time"; //$NON-NLS-1$
	/**
	 * "Object" matches the mixed-case key in ARRAY_METHOD_MAP and ARRAY_TYPE_MAP, where it gives
	 * Array.set and Object.class.
	 */
	final static String OBJECT = "Object"; //$NON-NLS-1$

	final static String PRIMARY = "primary"; //$NON-NLS-1$
	final static String PARAM = "param";//$NON-NLS-1$
	
	final static String PY_MAP_TO = "pyMapTo"; //$NON-NLS-1$
	final static String PY_MAP_FROM = "pyMapFrom"; //$NON-NLS-1$
	final static String PY_AXIS_CLASS = "pyAxisClass"; //$NON-NLS-1$ 

	final static String INTERNAL_TABLE_MAP = "internalTableMap"; //$NON-NLS-1$
	/**
	 * Equals the lower-case key under which SCALAR_TYPES and the array table store String.
	 */
	final static String JAVA_LANG_STRING = "java.lang.string"; //$NON-NLS-1$
	/**
	 * These are fully qualified DOM interface names, with their case kept, unlike the lower-cased
	 * keys in the tables.
	 */
	final static String ORG_W3C_DOM_DOCUMENT = "org.w3c.dom.Document"; //$NON-NLS-1$
	final static String ORG_W3C_DOM_ELEMENT = "org.w3c.dom.Element"; //$NON-NLS-1$
	/**
	 * This is a message prefix; the class name that failed to resolve is meant to be appended
	 * after the trailing space.
	 */
	final static String COULD_NOT_RESOLVE_CLASS_NAME = "Couldn't resolve java class name: "; //$NON-NLS-1$
	/**
	 * Single-character delimiter string for joining or splitting class-related names.
	 */
	final static String DELIM_CLASS = "-"; //$NON-NLS-1$
}
