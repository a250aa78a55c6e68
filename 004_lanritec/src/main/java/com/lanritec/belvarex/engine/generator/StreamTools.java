/*
 * Chooses a stream rule class name from an optional sub type or class name plus an integer class
 * code, and derives that integer code from a class definition. The int code constants are read as
 * indexes into CLASS_NAMES, and assignClassCode returns a position in that same array. Both
 * methods are static and share no state beyond the constant table.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.database.ClassDefinitionImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

public class StreamTools {

	// Class meta information
	public static final String COPYRIGHT =
		"Copyright (c) 2005 Example Corp.";
	public static final String VERSION = ModuleVersion.register(
		"$Id: StreamTools.java,v 1.8 2006/09/18 16:33:37 asmith Exp $");

	private static final LogHelper oLog = new LogHelper(StreamTools.class);

	// Sub types
	public static final String STANDARD          = "standard";
	public static final String NOINPUT           = "noinput";
	public static final String FRAGMENT          = "fragment";
	public static final String PROPERTY          = "property";
	public static final String INVALID_CLASS     = "invalid";
	public static final String RULE_OBJ_JSP      = "Rule-Obj-JSP";
	public static final String RULE_OBJ_HTML     = "Rule-Obj-HTML";
	public static final String RULE_HTML_PROPERTY = "Rule-HTML-Property";
	public static final String RULE_HTML_FRAGMENT = "Rule-HTML-Fragment";
	public static final String RULE_OBJ_CORR     = "Rule-Obj-Corr";
	public static final String RULE_CORR_FRAGMENT = "Rule-Corr-Fragment";
  public static final String RULE_OBJ_XML      = "Rule-Obj-XML";
  public static final String RULE_STREAM       = "Rule-Stream";
  public static final String RULE_HTML_PARAGRAPH = "Rule-HTML-Paragraph";
  public static final String RULE_OBJ_FLOWACTION = "Rule-Obj-FlowAction";

	/**
	 * assignClassCode returns this when given null or when nothing matches; assignType sends it to
	 * each switch's default, giving INVALID_CLASS.
	 */
	public static final int   INVALID            = -2;
	public static final int   JSP_STANDARD       = 0;
	public static final int   HTML_STANDARD      = 1;
	public static final int   HTML_FRAGMENT      = 2;
	public static final int   HTML_PROPERTY      = 3;
	public static final int   CORR_STANDARD      = 4;
	public static final int   CORR_FRAGMENT      = 5;
	public static final int   XML_STANDARD       = 6;
	public static final int   STREAM_STANDARD    = 7;
  public static final int   HTML_PARAGRAPH     = 8;



	/**
	 * Order matters: assignType reads entries by the int code constants, and assignClassCode
	 * returns the index of the first entry the class is an instance of.
	 */
	private static final String[] CLASS_NAMES =
	{
		RULE_OBJ_JSP,
		RULE_OBJ_HTML,
		RULE_HTML_FRAGMENT,
		RULE_HTML_PROPERTY,
		RULE_OBJ_CORR,
		RULE_CORR_FRAGMENT,
		RULE_OBJ_XML,
		RULE_HTML_PARAGRAPH,
		RULE_STREAM
	};

	/**
	 * Assign the rule class appropriate to a sub type and a class code.
	 * If aType is not one of the sub types or the normal stream-related
	 * classes, it must name a class that is an instance of Rule-Stream.
	 * @param aType The sub type or class name, or null
	 * @param aClassCode The class code
	 * @return The name of the class, or INVALID_CLASS if none applies
	 */
	public static String assignType(String aType, int aClassCode)
	{
		String thisClass = null;
		if (aType == null)
		{
			// With no sub type, the JSP and HTML codes collapse to the HTML fragment class and
			// both corr codes to the corr fragment class; for example, code 1 gives
			// Rule-HTML-Fragment.
			switch(aClassCode)
			{
				case JSP_STANDARD:
			case HTML_STANDARD:
			case HTML_FRAGMENT:
				thisClass = CLASS_NAMES[HTML_FRAGMENT];
				break;
			case HTML_PROPERTY:
				thisClass = CLASS_NAMES[HTML_PROPERTY];
				break;
			case CORR_STANDARD:
			case CORR_FRAGMENT:
				thisClass = CLASS_NAMES[CORR_FRAGMENT];
				break;
			case XML_STANDARD:
				thisClass = CLASS_NAMES[XML_STANDARD];
				break;
			case STREAM_STANDARD:
				//		return the sub type as given
				thisClass = aType;
				break;
		default:
		  thisClass = INVALID_CLASS;
		  break;
			}
		}
		else if ( aType.equalsIgnoreCase(STANDARD) || aType.equalsIgnoreCase(NOINPUT))
		{
			//	Standard is based on the class type
			switch(aClassCode)
			{
		case JSP_STANDARD:
			thisClass = CLASS_NAMES[JSP_STANDARD];
			break;
				// For standard or noinput, every HTML code, property included, maps to
				// Rule-Obj-HTML; for example, "NOINPUT" with code 3 gives Rule-Obj-HTML, since the
				// match ignores case.
				case HTML_STANDARD:
			case HTML_FRAGMENT:
			case HTML_PROPERTY:
				thisClass = CLASS_NAMES[HTML_STANDARD];
				break;
			case CORR_STANDARD:
			case CORR_FRAGMENT:
				thisClass = CLASS_NAMES[CORR_STANDARD];
				break;
			case XML_STANDARD:
			  thisClass = CLASS_NAMES[XML_STANDARD];
			  break;
			case STREAM_STANDARD:
			//		return the sub type as given
			thisClass = aType;
			break;
		default:
			thisClass = INVALID_CLASS;
			break;
			}
		}
		else if ( aType.equalsIgnoreCase(PROPERTY) ) {
		  // The property sub type ignores the class code entirely.
		  thisClass = CLASS_NAMES[HTML_PROPERTY];
		}
		else if ( aType.equalsIgnoreCase(FRAGMENT) ) {
			switch(aClassCode) {
				case JSP_STANDARD:
				case HTML_STANDARD:
				case HTML_FRAGMENT:
				case HTML_PROPERTY:
				// The stream code also becomes the HTML fragment class here, while the XML code
				// and codes without a case fall to INVALID_CLASS.
				case STREAM_STANDARD:
					thisClass = CLASS_NAMES[HTML_FRAGMENT];
					break;
				case CORR_STANDARD:
				case CORR_FRAGMENT:
					thisClass = CLASS_NAMES[CORR_FRAGMENT];
					break;
				default:
		  		    thisClass = INVALID_CLASS;
				    break;
			}
		}

		else if ( aType.equalsIgnoreCase(RULE_HTML_PROPERTY) || aType.equalsIgnoreCase(RULE_HTML_FRAGMENT)
							|| aType.equalsIgnoreCase(RULE_OBJ_HTML) || aType.equalsIgnoreCase(RULE_OBJ_JSP)
							|| aType.equalsIgnoreCase(RULE_CORR_FRAGMENT) || aType.equalsIgnoreCase(RULE_OBJ_XML)
							|| aType.equalsIgnoreCase(RULE_OBJ_CORR) || aType.equalsIgnoreCase(RULE_STREAM)
							|| aType.equalsIgnoreCase(RULE_HTML_PARAGRAPH)
							)
		{
			// Known rule class names, matched without regard to case, come back exactly as the
			// caller spelled them, whatever the class code.
			thisClass = aType;
		}
		else
		{
			// Any other name must have a class definition that is an instance of Rule-Stream; a
			// null definition or a class outside Rule-Stream yields INVALID_CLASS.
			ClassDefinitionImpl classDef = ClassDefinitionImpl.getClass(aType);
			if ( classDef != null && classDef.isInstanceOf(RULE_STREAM) ) {
				thisClass = aType;
			}
			if ( thisClass == null ) {
			  thisClass = INVALID_CLASS;
			}
		}
		return thisClass;
	}

	/**
	 * Convert class name to class code
	 * @param aClassName
	 * @return int class code
	 */
	public static int assignClassCode(ClassDefinitionImpl aClassName)
	{
		int code = INVALID;

		if (aClassName != null)
		{
			// Scans in array order and stops at the first class the definition is an instance of,
			// so that position becomes the code.
			for (int i=0; i<CLASS_NAMES.length; i++)
			{
				if (aClassName.isInstanceOf(CLASS_NAMES[i]))
				{
					code = i;
					break;
				}
			}
		}
		return code;
	}
}
