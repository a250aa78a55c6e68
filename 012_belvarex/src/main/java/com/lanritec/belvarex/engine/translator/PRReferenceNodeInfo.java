/*
 * Holds the extra typing facts a reference node carries during translation: a class name, an entry
 * code, a Java object class and a page-parameter flag, on top of the value form, mode and type
 * codes kept by PRNodeInfo. Instances come from getInstance, which reuses an object handed out by
 * AntlrFactory when one is available and otherwise builds one. The two setTypesFor methods turn a
 * declared type word into a matching set of mode, class name and type codes, one for parameter
 * definitions and one for local variables. Equality compares class names first and falls back to
 * the type code and mode.
 */
package com.lanritec.belvarex.engine.translator;

import com.lanritec.belvarex.engine.translator.antlr.AntlrFactory;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * Add additional attributes to a reference ast.
 */
public class PRReferenceNodeInfo extends PRNodeInfo {
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
	public static final String VERSION =
		ModuleVersion.register("$Id: PRReferenceNodeInfo.java,v 1.29 2006/04/26 21:10:40 jdoe Exp $");

    /**
     * Every branch of both setTypesFor methods sets this to "$any"; equals treats two matching
     * non-null values as equal whatever the other fields hold.
     */
    private String mClassName;
    private String mEntryCode;
	private String mJavaObjectClass;
    private boolean mIsPageParam; //used to determine if the PRNode is a page param node or not

	/**
	 * Reinitialize this object.
	 */
	public void initialize() {
        // The superclass state is reset first, then each field here goes back to its default so a
        // reused instance carries nothing from its previous node; a field added to this class must
        // be cleared here too.
        super.initialize();
        mClassName = null;
        mEntryCode = null;
        mIsPageParam = false;
		mJavaObjectClass = null;
	}
		
	/**
	 * Private so that instances are obtained only through getInstance.
	 */
	private PRReferenceNodeInfo() {
	}

	/**
	 * Retrieves an unused PRReferenceNodeInfo object from the cache,
	 * or creates and initializes a new one.
	 */
	public static PRReferenceNodeInfo getInstance() {
		// AntlrFactory may hand back a cached instance; a null result means none is free, so a
		// fresh one is built and initialized here.
		PRReferenceNodeInfo ni = AntlrFactory.getPRReferenceNodeInfo();
		if (ni == null) {
			ni = new PRReferenceNodeInfo();
			ni.initialize();
		}
		return ni;
	}
		
	/**
	 * Retrieves an unused PRReferenceNodeInfo object from the cache
	 * or creates one and sets the text to the parameter
	 */
	public static PRReferenceNodeInfo getInstance(String aText) {
		// Same lookup as the no-argument form, after which the text is set on whichever instance
		// was obtained, cached or new.
		PRReferenceNodeInfo ni = AntlrFactory.getPRReferenceNodeInfo();
		if (ni == null) {
			ni = new PRReferenceNodeInfo();
		}
		ni.setText(aText);
		return ni;
	}
		
	public void setClassName(String aClassName) {
		mClassName = aClassName;
	}
	
	public String getClassName() {
		return mClassName;
	}
	
	/**
	 * Perform an equivalence comparison of the given objects.
	 * 
	 * @return boolean
	 * @param aPRReferenceNodeInfo com.lanritec.belvarex.engine.translator.PRReferenceNodeInfo
	 * @param aOtherPRReferenceNodeInfo com.lanritec.belvarex.engine.translator.PRReferenceNodeInfo
	 */
	private boolean equals(
		PRReferenceNodeInfo aPRReferenceNodeInfo,
		PRReferenceNodeInfo aOtherPRReferenceNodeInfo) {
		// The result stays false when either argument is null.
		boolean blnFlag = false;
	
		if (aPRReferenceNodeInfo != null && aOtherPRReferenceNodeInfo != null) {
			// Matching non-null class names decide equality on their own; if either name is null
			// or the names differ, the nodes still count as equal when both the type code and the
			// mode match, so class names "A" and "B" with the same type code and mode 's' compare
			// equal.
			if (aPRReferenceNodeInfo.getClassName() != null
				&& aOtherPRReferenceNodeInfo.getClassName() != null
				&& aPRReferenceNodeInfo.getClassName().equals(aOtherPRReferenceNodeInfo.getClassName()))
				blnFlag = true;
			else if ((aPRReferenceNodeInfo.getPegaType() == aOtherPRReferenceNodeInfo.getPegaType())
				&& (aPRReferenceNodeInfo.getMode() == aOtherPRReferenceNodeInfo.getMode()))
				blnFlag = true;
		}
	
		return blnFlag;
	}
	
	/**
	 * Returns a string representation of the receiver.
	 * 
	 * @return java.lang.String
	 */
	public String toString() {
		// Appends the entry code and Java object class after the superclass text; a null field
		// prints as "null" through StringBuffer.append.
		StringBuffer sb = new StringBuffer();
		sb.append(super.toString());
		sb.append(" Entry code = ");
		sb.append(getEntryCode());
		sb.append(" JavaObjectClass = ");
		sb.append(getJavaObjectClass());
		return sb.toString();
	}
	
	/**
	 * Compares this object with another PRReferenceNodeInfo.
	 * @return boolean
	 * @param aObject java.lang.Object
	 */
	public boolean equals(Object aObject){
		boolean blnEqual = false;
	
		// A null argument or one of another class fails the instanceof test, so the result is
		// false.
		if (aObject instanceof PRReferenceNodeInfo){
			blnEqual = equals(this, (PRReferenceNodeInfo)aObject);
		}
	
		return blnEqual;
	}
	
	public String getEntryCode(){
		return mEntryCode;
	}
	
	public void setEntryCode(String aEntryCode){
		mEntryCode = aEntryCode;
	}
	
	/** 
	 * @return java.lang.String
	 */
	public String getJavaObjectClass() {
		return mJavaObjectClass;
	}
	/** 
	 * @param aJavaObjectClass java.lang.String
	 */
	public void setJavaObjectClass(String aJavaObjectClass) {
		mJavaObjectClass = aJavaObjectClass;
	}
    
    /**
	 * Set PRNode types for top level parameter/property reference definition.
	 */
	public void setTypesForParamDefinition(String aTypeString) {
		// The node is marked as a parameter reference before the type word is read, so the value
		// form is set whatever the word turns out to be.
		setValueForm(TypeCodesValueForm.VFORM_PEGA_PARAM_REFERENCE);
        // A null type word becomes the empty string, which matches no branch and falls to the text
        // default; matching ignores case, so "DateTime" lowers to "datetime" and yields a
        // BIG_DECIMAL Java type with the DATETIME type code.
        String typeLC = (aTypeString == null) ? "" : StringUtils.toLowerCase(null, aTypeString);

        if (typeLC.equals("page")) {
            // Page is the only parameter type given mode 'S' and the INCLUDED_PAGE code; its Java
            // type is still STRING.
            setClassName("$any");
            setMode('S');
            setPegaType(TypeCodesPega.INCLUDED_PAGE);
            setJavaType(TypeCodesJava.STRING);
        } else if (typeLC.equals("string")) {
            setClassName("$any");
            setMode('s');
            setJavaType(TypeCodesJava.STRING);
            setPegaType(TypeCodesPega.TEXT);
        } else if (typeLC.equals("boolean")) {
            // Both "boolean" and "trueorfalse" map to the same BOOLEAN and TRUEFALSE pair.
            setClassName("$any");
            setMode('s');
            setJavaType(TypeCodesJava.BOOLEAN);
            setPegaType(TypeCodesPega.TRUEFALSE);
        } else if (typeLC.equals("integer")) {
            setClassName("$any");
            setMode('s');
            setJavaType(TypeCodesJava.INT);
            setPegaType(TypeCodesPega.INTEGER);
        }
        else if (typeLC.equals("datetime")) {
            // The date and time kinds, along with decimal and double, all share the BIG_DECIMAL
            // Java type and differ only in the type code.
            setClassName("$any");
            setMode('s');
            setJavaType(TypeCodesJava.BIG_DECIMAL);
            setPegaType(TypeCodesPega.DATETIME);
        }
        else if (typeLC.equals("date")) {
            setClassName("$any");
            setMode('s');
            setJavaType(TypeCodesJava.BIG_DECIMAL);
            setPegaType(TypeCodesPega.DATE);
        }
        else if (typeLC.equals("timeofday")) {
            setClassName("$any");
            setMode('s');
            setJavaType(TypeCodesJava.BIG_DECIMAL);
            setPegaType(TypeCodesPega.TIMEOFDAY);
        }
        else if (typeLC.equals("decimal")) {
            setClassName("$any");
            setMode('s');
            setJavaType(TypeCodesJava.BIG_DECIMAL);
            setPegaType(TypeCodesPega.DECIMAL);
        }
        else if (typeLC.equals("double")) {
            setClassName("$any");
            setMode('s');
            setJavaType(TypeCodesJava.BIG_DECIMAL);
            setPegaType(TypeCodesPega.DOUBLE);
        }
        else if (typeLC.equals("trueorfalse")) {
            setClassName("$any");
            setMode('s');
            setJavaType(TypeCodesJava.BOOLEAN);
            setPegaType(TypeCodesPega.TRUEFALSE);
        }
        else if (typeLC.equals("javaobject")) {
            setClassName("$any");
            // Mode 'J' with the OBJECT and JAVA_OBJECT codes is given here only for "javaobject".
            setMode('J');
            setJavaType(TypeCodesJava.OBJECT);
            setPegaType(TypeCodesPega.JAVA_OBJECT);
        }
        else {
            // default to $any as string
            setClassName("$any");
            // Any unrecognised word, including an empty one, is typed as text with a STRING Java
            // type.
            setMode('s');
            setJavaType(TypeCodesJava.STRING);
            setPegaType(TypeCodesPega.TEXT);
        }
	}
    /**
     * Set PRNode types for local variable reference definition.
     */
    public void setTypesForLocalDefinition(String aTypeString) {
        // Local variables get their own value form and a vocabulary closer to Java names, such as
        // "int", "char" and "stringbuffer", where the parameter method has "integer" and "page".
        setValueForm(TypeCodesValueForm.VFORM_PEGA_LOCAL_REFERENCE);
        // Same null-to-empty and lowercase handling as the parameter method, so a null word ends
        // in the text default.
        String typeLC = (aTypeString == null) ? "" : StringUtils.toLowerCase(null, aTypeString);

        if (typeLC.equals("string")) {
            setClassName("$any");
            setMode('s');
            // Most branches pass only the type code to setTypesFromPegaType to fill in the rest,
            // where the parameter method sets the Java type directly.
            setTypesFromPegaType(TypeCodesPega.TEXT);
        } else if (typeLC.equals("stringbuffer")) {
            setClassName("$any");
            setMode('s');
            setTypesFromPegaType(TypeCodesPega.STRING_BUFFER);
        } else if (typeLC.equals("boolean")) {
            setClassName("$any");
            setMode('s');
            setTypesFromPegaType(TypeCodesPega.TRUEFALSE);
        } else if (typeLC.equals("int")) {
            setClassName("$any");
            setMode('s');
            setTypesFromPegaType(TypeCodesPega.INTEGER);
        }
        else if (typeLC.equals("double")) {
            setClassName("$any");
            setMode('s');
            setTypesFromPegaType(TypeCodesPega.DOUBLE);
        }
        else if (typeLC.equals("decimal")) {
            setClassName("$any");
            setMode('s');
            setTypesFromPegaType(TypeCodesPega.DECIMAL);
        }
        else if (typeLC.equals("char")) {
            setClassName("$any");
            setMode('s');
            // char has no type code of its own, so it is stored as TEXT and given the CHAR Java
            // type explicitly.
            setPegaType(TypeCodesPega.TEXT);
            setJavaType(TypeCodesJava.CHAR);
        }
        else if (typeLC.equals("object")) {
            setClassName("$any");
            // object is the one local type given mode 'J'; both codes are set directly rather than
            // derived.
            setMode('J');
            setJavaType(TypeCodesJava.OBJECT);
            setPegaType(TypeCodesPega.JAVA_OBJECT);
        }
        else {
            // default to $any as string
            setClassName("$any");
            setMode('s');
            // An unknown or empty word is typed as text, the same fallback as the "string" branch.
            setTypesFromPegaType(TypeCodesPega.TEXT);
        }
    }
    /**
     * Reports the flag set by setPageParam; initialize resets it to false.
     */
    public boolean getPageParam() {
        return mIsPageParam;
    }
    public void setPageParam(boolean aIsPageParam) {
        mIsPageParam = aIsPageParam;
    }
}
