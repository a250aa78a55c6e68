/*
 * Maps a stream rule "type" keyword and a numeric class code to the name of a correspondence
 * class, and maps a class definition back to a class code. The codes JSP_STANDARD through
 * STREAM_STANDARD double as indexes into CLASS_NAMES, so assignType looks names up by code and
 * assignClassCode returns the index of the first matching name. Unrecognized combinations yield
 * the string "invalid" or the code INVALID rather than an exception.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.database.ClassDefinitionImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * 
 * This class contains a set of utilities for dealing with stream rule
 * correspondences.
 * 
 */
public class StreamTools {

    public static final String COPYRIGHT = "Copyright (c) 2005 Example Software Inc.";

    public static final String VERSION = ModuleVersion
            .register("$Id: StreamTools.java,v 1.6 2006/04/26 21:10:23 devuser Exp $");

    /**
     * cachedStreamToolsClass is still null while this initializer runs, so the class is loaded
     * here and stored in the field for the logger.
     */
    private static final LogHelper oLog = new LogHelper(StreamTools.cachedStreamToolsClass==null?(cachedStreamToolsClass=loadClass("com.lanritec.belvarex.engine.generator.StreamTools")) : StreamTools.cachedStreamToolsClass);

    public static final String STANDARD = "standard";

    public static final String NOINPUT = "noinput";

    public static final String FRAGMENT = "fragment";

    public static final String PROPERTY = "property";

    public static final String INVALID_CLASS = "invalid";

    public static final String RULE_OBJ_JSP = "Rule-Obj-JSP";

    public static final String RULE_OBJ_HTML = "Rule-Obj-HTML";

    public static final String RULE_HTML_PROPERTY = "Rule-HTML-Property";

    public static final String RULE_HTML_FRAGMENT = "Rule-HTML-Fragment";

    public static final String RULE_OBJ_CORR = "Rule-Obj-Corr";

    public static final String RULE_CORR_FRAGMENT = "Rule-Corr-Fragment";

    public static final String RULE_OBJ_XML = "Rule-Obj-XML";

    public static final String RULE_STREAM = "Rule-Stream";

    public static final String RULE_OBJ_FLOWACTION = "Rule-Obj-FlowAction";

    /**
     * Lies outside the 0..7 index range of CLASS_NAMES, so it can never be confused with a real
     * code.
     */
    public static final int INVALID = -2;

    /**
     * Each code from here to STREAM_STANDARD must equal the position of its name in CLASS_NAMES;
     * reordering either side breaks both methods.
     */
    public static final int JSP_STANDARD = 0;

    public static final int HTML_STANDARD = 1;

    public static final int HTML_FRAGMENT = 2;

    public static final int HTML_PROPERTY = 3;

    public static final int CORR_STANDARD = 4;

    public static final int CORR_FRAGMENT = 5;

    public static final int XML_STANDARD = 6;

    public static final int STREAM_STANDARD = 7;

    /*
     * String names for various correspondence classes. Note that this list
     * corresponds with the class codes above.
     */
    private static final String CLASS_NAMES[] = { RULE_OBJ_JSP, RULE_OBJ_HTML,
            RULE_HTML_FRAGMENT, RULE_HTML_PROPERTY, RULE_OBJ_CORR,
            RULE_CORR_FRAGMENT, RULE_OBJ_XML, RULE_STREAM };
    
    /**
     * Has no initializer of its own, so the value assigned while oLog is built is not overwritten
     * afterwards.
     */
    static Class cachedStreamToolsClass; 

    /**
     * Returns the correspondence class based on given type and class code. For
     * instance, if someone passes "property" for the atype and 1 for aClassCode,
     * have HTML-Property as return argument.
     */
    public static String assignType(String aType, int aClassCode) {

        String thisClass = null;
        // With no type, fragment-style classes are preferred: code 0, 1 or 2 all give
        // Rule-HTML-Fragment, and code 7 returns aType, which is null here.
        if (aType == null) { // if no type specified, choose based on class code
        	switch(aClassCode) {
	        	case JSP_STANDARD:
	        	case HTML_STANDARD: 
	        	case HTML_FRAGMENT: thisClass = CLASS_NAMES[HTML_FRAGMENT]; break;
	        	case HTML_PROPERTY: thisClass = CLASS_NAMES[HTML_PROPERTY]; break;
	        	case CORR_STANDARD: 
	        	case CORR_FRAGMENT: thisClass = CLASS_NAMES[CORR_FRAGMENT]; break;
	        	case XML_STANDARD: thisClass = CLASS_NAMES[XML_STANDARD]; break;
	        	case STREAM_STANDARD: thisClass = aType; break;
	        	default: 
	                thisClass = INVALID_CLASS;
        	}

        } else if (aType.equalsIgnoreCase(STANDARD)
                || aType.equalsIgnoreCase(NOINPUT)) {
            // Matched case-insensitively; for example "NoInput" with code 3 gives Rule-Obj-HTML,
            // while code 7 returns the keyword itself as passed.
            switch (aClassCode) {
                case JSP_STANDARD: 
                    thisClass = CLASS_NAMES[JSP_STANDARD];
                    break;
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
                    thisClass = aType;
                    break;
                default: thisClass = INVALID_CLASS;
            }
 
        } else if (aType.equalsIgnoreCase(PROPERTY)) { // designation for HTML property
            // The class code is ignored here, so even an out-of-range code yields
            // Rule-HTML-Property.
            thisClass = RULE_HTML_PROPERTY;
        } else if (aType.equalsIgnoreCase(FRAGMENT)) { // designation for fragment
        	// Stream code 7 falls back to the HTML fragment class, while XML code 6 has no
        	// fragment form and becomes "invalid".
        	switch (aClassCode) {
	            case JSP_STANDARD:
	            case HTML_STANDARD:
	            case HTML_FRAGMENT: 
	            case HTML_PROPERTY: 
	            case STREAM_STANDARD: thisClass = CLASS_NAMES[HTML_FRAGMENT]; break;
	            case CORR_STANDARD: 
	            case CORR_FRAGMENT: thisClass = CLASS_NAMES[CORR_FRAGMENT]; break;
	            default: thisClass = INVALID_CLASS;
        	}
        } else if (aType.equalsIgnoreCase(RULE_HTML_PROPERTY) 
        		|| aType.equalsIgnoreCase(RULE_HTML_FRAGMENT) 
                || aType.equalsIgnoreCase(RULE_OBJ_HTML) 
                || aType.equalsIgnoreCase(RULE_OBJ_JSP) 
                || aType.equalsIgnoreCase(RULE_CORR_FRAGMENT) 
                || aType.equalsIgnoreCase(RULE_OBJ_XML) 
                || aType.equalsIgnoreCase(RULE_OBJ_CORR) 
                || aType.equalsIgnoreCase(RULE_STREAM)) { // explicit class specification
        	// Returned exactly as given, so a caller passing "rule-obj-xml" gets that lower-case
        	// spelling back, not the constant.
        	thisClass = aType;

        } else { // custom class derived from Rule-Stream
            // The class code plays no part here; any other name is accepted only if its class
            // definition exists and is an instance of Rule-Stream.
            ClassDefinitionImpl classDef = ClassDefinitionImpl.getClass(aType);
            if(classDef != null && classDef.isInstanceOf(RULE_STREAM)) {
                thisClass = aType;
            }
            if (thisClass==null)  
            	thisClass = INVALID_CLASS;
        }
        // Every branch assigns a value, so null comes back only for a null type with code 7.
        return thisClass;
    }

    /**
     * Assigns a class code based on the given class name.
     */
    public static int assignClassCode(ClassDefinitionImpl aClassName) {
    	// Stays INVALID for a null definition or one matching none of the names.
    	int code = INVALID;
        if (aClassName != null) {
	        for (int i=0; i<CLASS_NAMES.length; i++) {
        		// Names are tried in code order and the first match wins, so a class that is an
        		// instance of several of them gets the lowest code.
        		if (aClassName.isInstanceOf(CLASS_NAMES[i])) {
        			code = i; break;
        		}
        	}
        }
        return code;
    }

// --------------------------- 
    static Class loadClass(String className) {
        try {
            // A checked exception cannot escape a static field initializer, so a missing class is
            // rethrown as an Error.
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
}
