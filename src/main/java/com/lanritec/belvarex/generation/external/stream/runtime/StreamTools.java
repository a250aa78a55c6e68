package com.lanritec.belvarex.generation.external.stream.runtime;

import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.PegaStreamAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;

import java.lang.reflect.Method;
import java.util.ArrayList;

import javax.servlet.jsp.JspTagException;

/**
 * Interface used to surface utility functions in the prpc.stream.runtime
 * module through PRThread.getTools()
 */

public interface StreamTools {
	/** CVS version # */
	String VERSION = ModuleVersion.register("$Id: StreamTools.java 113561 2014-11-20 08:56:33Z AlekhyaGumudavelli $");

	/*
	 * Rule Types
	 */
	String STANDARD    = "standard";      /* '.jsp', Rule-Obj-Stream/.jsp */
	/**
	 * The rule type strings below are values passed to assignType, which maps each one to a
	 * generator method name.
	 */
	String NOINPUT     = "noinput";       /* Rule-Obj-Stream/.jsp, noInput="true" */
	String FRAGMENT    = "fragment";      /* Rule-Obj-Stream/.jsp, 
	                                       Include tag containing 'fragment' */
	String PROPERTY    = "property";      /* Rule-Obj-Property */
	/**
	 * Returned as the type for a rule whose class is not one of the supported stream classes.
	 */
	String INVALID_CLASS = "invalid";     /* Not of a supported class */
	/**
	 * Rule class names for each kind of stream rule kept in the database; they must match the
	 * stored class names exactly.
	 */
	String RULE_OBJ_JSP   = "Rule-Obj-JSP";   /*  For every Rule-Obj-JSP in the database */
	String RULE_OBJ_HTML   = "Rule-Obj-HTML";   /*  For every Rule-Obj-HTML in the database */
	String RULE_HTML_PROPERTY = "Rule-HTML-Property"; /* For every Rule-HTML-Property in the database */
	String RULE_HTML_FRAGMENT = "Rule-HTML-Fragment"; /* For every Rule-HTML-Fragment in the database */
	String RULE_OBJ_CORR = "Rule-Obj-Corr"; /* For every Rule-Obj-Corr in the database */
	String RULE_CORR_FRAGMENT = "Rule-Corr-Fragment"; /* For every Rule-Corr-Fragment in the database */
	String RULE_OBJ_XML = "Rule-Obj-XML"; /* For every Rule-Obj-XML in the database */
	String RULE_STREAM = "Rule-Stream"; /* For every Rule-Stream in the database */
	String RULE_HTML_PARAGRAPH = "Rule-HTML-Paragraph"; /* For every Rule-HTML-Paragraph in the database */
	String RULE_OBJ_FLOWACTION = "Rule-Obj-FlowAction"; /* For every Rule-Obj-FlowAction JSPs in the database */

	/**
	 * Returned as the class code for an unsupported class; the valid codes run upward from
	 * JSP_STANDARD = 0, so a negative code means invalid.
	 */
	int INVALID = -2;
	/*
	 * Assembled Class Code
	 */
	int JSP_STANDARD      = 0;        /* Type of Rule-Obj-JSP */
	/**
	 * Assembled class codes are small consecutive integers from 0 to 8 and are likely used as
	 * indexes or switch cases, so renumbering one means checking every place that reads it.
	 */
	int HTML_STANDARD     = 1;        /* Type of Rule-Obj-HTML */
	
    /**
     * The fragment code is shared by Rule-Obj-HTML fragments, no-input HTML rules and
     * Rule-HTML-Fragment, so all three assemble the same way.
     */
    int HTML_FRAGMENT     = 2;		  /* For HTML Rule-Obj-HTML, Fragment or NOINPUT /
                                     	 Type for Rule-HTML-Fragment */
	int HTML_PROPERTY     = 3;        /* For HTML Rule-Obj-HTML, Property */
	/**
	 * Applies only to correspondence whose type is html; other correspondence types do not get
	 * this code.
	 */
	int CORR_STANDARD     = 4;        /* For Correspondence Rule-Obj-Corr of Type html */
	int CORR_FRAGMENT     = 5;        /* For Correspondence Rule-Corr-Fragment of Type html or/and inline */
	int XML_STANDARD       = 6;       /* For Rule-Obj-XML */
	int STREAM_STANDARD    = 7;       /* For Rule-Stream */
	/**
	 * Rule-HTML-Paragraph gets its own code, 8, so it is not treated as a fragment.
	 */
	int HTML_PARAGRAPH    = 8;		  /* For HTML Rule-HTML-Paragraph, NOINPUT /
                                      	 Type for Rule-HTML-Paragraph */
	/*
	 * Directives 
	 */

	String sAssertTag       = "assert";
	/**
	 * Directive tag names are matched against tag names in stream source, so the casing used here,
	 * as in "forEach" and "withEmbedded", is part of the syntax.
	 */
	String sChooseTag       = "choose";
	String sForEachTag      = "forEach";
	String sLookupTag       = "lookup";
	String sGetSavedTag     = "getSaved";
	String sIncludeTag      = "include";
	String sOptionTag       = "option";
	String sOtherwiseTag    = "otherwise";
	String sReferenceTag    = "reference";
	/**
	 * "r" is a short alias for the reference tag, so both spellings must be recognized.
	 */
	String sShortReferenceTag = "r";
	String sSaveTag         = "save";
	String sURLTag          = "url";
	String sWhenTag         = "when";
	String sWithEmbeddedTag  = "withEmbedded";
	String sWithReferenceTag = "withReference";
	String sWithTargetTag   = "withTarget";
	String sWithPageTag     = "withPage";
	String sListViewTag     = "listView";
	String sChartTag        = "chart";
	String sStaticTag       = "static";
	String sBundleTag       = "bundle";
	String sFileTag         = "file";
	String sContentURLTag   = "contentURL";
	String sListToListTag   = "listToList";
	String sAutoCompleteTag = "autoComplete";
	String sDataSourceTag = "dataSource";
	String sACDataSourceTag = "acDataSource";
	String sDataSourceFieldsTag = "dsFields";
	String sDataSourceFieldTag = "dsField";
	String sKeyTag = "key";    
    String sParamTag = "param";



	/*
	 * Tokens in expressions, or location parameters for reference/save
	 */

	String sNone            = "$none";  //for activity
	/**
	 * Tokens that begin with $ are reserved names inside references; user property names must not
	 * collide with them.
	 */
	String sIndex   = "$INDEX";
	String sThis            = "$THIS";
	/**
	 * "$THIS." with its trailing dot is a separate token from "$THIS", used to strip the prefix
	 * off a nested reference such as "$THIS.Name".
	 */
	String sThisDot         = "$THIS.";
	String sThisColon       = "$this:";
	String sThisName        = "$this-name";
	String sThisValue       = "$this-value";
	String sThisMessage     = "$this-message";
	String sThisDef         = "$this-definition";
	String sThisQualifier   = "$this-qualifier"; // Used for clustered property
	String sPageName        = "$page-name";
	String sPageClass       = "$page-class";
	String sPageMessage     = "$page-message";
	/**
	 * Two spellings, "$page-allmessages" and "$page-all-messages", are both defined and share the
	 * single code PAGE_ALL_MESSAGES_REF.
	 */
	String sPageAllMessagesAlt  = "$page-allmessages";
	String sPageAllMessages   = "$page-all-messages";
	String sPageDef         = "$page-definition";
	String sStreamDef       = "$stream-definition";
	String sStreamHandle    = "$stream-handle";
	/**
	 * "PARAM." and "PRIMARY." end with a dot because they are used as prefixes on a following
	 * name, not as whole tokens.
	 */
	String sParamName       = "PARAM."; // For "Set-Param" section
	String sPrimaryName = "PRIMARY.";
	String sSaveName        = "$SAVE";
	// Plugin related tokens.
	String sDollarInputEnabled = "$input-enabled";	
	String sDollarIsPresent = "$is-present";
	String sDollarHasValue  = "$has-value";
	/**
	 * "$mode-" is the common prefix of "$mode-input" and "$mode-display", so it can be matched as
	 * a prefix test.
	 */
	String sDollarMode      = "$mode-";
    String sDollarModeInput   = "$mode-input";
    String sDollarModeDisplay = "$mode-display";

                                  
	/*
	 * Arginfo slimmed down references 
	 */

	byte THIS_REF             = 0;
	/**
	 * Byte codes for the reserved references, numbered 0 to 15 in the same order as the $ tokens
	 * above; they stand in for the full strings in compact argument info.
	 */
	byte THIS_DOT_REF         = 1;
	byte THIS_NAME_REF        = 2;
	byte THIS_VALUE_REF       = 3;
	byte THIS_MESSAGE_REF     = 4;
	byte THIS_DEFINITION_REF  = 5;
	byte THIS_QUALIFIER_REF  = 6;
	byte PAGE_NAME_REF        = 7;
	byte PAGE_CLASS_REF       = 8;
	byte PAGE_MESSAGE_REF     = 9;
	byte PAGE_ALL_MESSAGES_REF = 10;
	byte PAGE_DEFINITION_REF  = 11;
	byte STREAM_DEFINITION_REF = 12;
	byte STREAM_HANDLE_REF    = 13;
	byte PARAM_NAME_REF       = 14;
	byte SAVE_NAME_REF        = 15;
	/**
	 * Returned by the ref-type lookups when a name is none of the reserved references; -1 is
	 * outside the valid range 0 to 15.
	 */
	byte UNRECOGNIZED_NAME    = -1;

	/**
	 * Format names are compared as lower-case strings, for example "javascript" and "richtext".
	 */
	String sDisplayFormat = "display";
	String sInputFormat   = "input";
	String sLiteralFormat = "literal";
	String sTextFormat    = "text";
	String sBlockFormat   = "block";
	String sStreamFormat  = "stream";
	String sNormalFormat  = "normal";
	String sJavaScriptFormat  = "javascript";
	String sRichTextFormat    = "richtext";
	String sEditableFormat    = "editable";

    /**
     * Transform jsp rule type into generator method name.
     *
     * @param    oType
     *                  jsp rule type.
     * @return   Generator method name.
     */
    String assignType(
            String oType,
            int iCode);

    /**
     * Assigns a code depending on the class and type of
     * the property.
     * @param property - definition
     * @return assigned class code
     */
    int assignClassCode(EngineClassDefinition.I property);

    /**
     * Maps a reference string to one of the byte reference codes above, or to UNRECOGNIZED_NAME.
     */
    byte getRefType(
            String oItem);

    /**
     * Returns a byte reference code, not a boolean, despite the "is" prefix; callers must compare
     * it against the codes.
     */
    byte isNestedThis(
            String oRef);

    /**
     * Determine if a reference that has the top "$THIS." or "$THIS" removed is a special reference
     * for detecting the $this-message, $this-name,... etc, either without the - prefix such as
     * "definition" instead of "$this-definition" when the reference is the whole part being tested,
     * such as "definition.maxlength", or when the part being tested is under the top page level,
     * such as "$page.definition", the reserved word "definition" is not eligible, otherwise the
     * code would consititute to return an old bug where a property called "message" would throw
     * an exception when doing "$this.message", this is because the "this" would become "" and
     * the "message" would be a special reference.
     * @param oReference - reference to be tested to see if it is a nested reference that is special (definition,
     *                     qualifier, message, name, value), which HTMLTag and PDSMHelper behaves specially.
     * @return how reference is a nested reference that is special (definition, qualifier, message, name, value), which
     * HTMLTag and PDSMHelper behave different for.
     */
    byte isReservedStringRef(String oReference);



    /**
     * normalize parameter name
     *
     * @param    oName           parameter name
     * @return   normalized parameter name
     */
    String normalizeParamName(String oName);


    /**
     * Get localized hash key or rule key
     *
     * @param oName - hash key name
     * @param oArg - context information "RULE-" rule class name "RULE-" name of rule
     * @return   the localized hash key
     */
    String getLocalizedHashKey(String oName, String oArg);

    /**
     * Get parameter value.
     *
     * @param        sName      Name of parameter.
     * @param       iToolKit
     *                   required for getting to the right place on the clipboard.
     * @return      Value as String, or null if parameter not found.
     */
    String getParameter(String sName, StreamBuilderToolKit iToolKit);


    /**
     * Get saved value on clipboad (NOTE: does NOT check the "save" clipboard.)
     *
     * @param        sName      Name of saved page.
     * @param       iToolKit 
     *                   required for getting to the right place on the clipboard.
     * @return      Property value as Object, or null if parameter not found.
     */
    String getSaved(
                    String sName,
                    StreamBuilderToolKit iToolKit);

    /**
     * Gets the string value of a reference.
     *
     * @param   oReference
     *          the reference to resolve.
     * @param   thisAPI
     *          The stream context.
     * @param   refType
     *          the kind of reference.
     * @return  the value as a String.
     */
    String getStringValue(String oReference, PegaStreamAPI thisAPI, byte refType) throws JspTagException;
    
    /**
     * Gets the property requested.
     *
     * @param   oPropertyName
     *          the name of the property wanted. Can be the name of
     *          the current page.
     * @return   ClipboardProperty object for the property.
     */
    ClipboardProperty getProperty(
            String oPropertyName,
            PegaStreamAPI thisAPI);


    /**
     * Get property for nested property references.
     *
     * @param   oPropertyName
     *          the name of the property to retrieve.                  
     * @param   thisAPI
     *          The stream context.
     * @param incomingRefType
     * 		   byte value which helps in determining the Property value to be considered.
     * @return   ClipboardProperty object for the property.
     */
    ClipboardProperty getNestedProperty(String oPropertyName, PegaStreamAPI thisAPI, byte incomingRefType);

    /**
     * Gets the property requested.
     *
     * @param   oPropertyName
     *          the name of the property wanted. Can be the name of
     *          the current page.
     * @return   ClipboardProperty object for the property, if property not found then returns null without throwing
     * 		   exception or logging error.
     */
    ClipboardProperty getIfPresent(
            String oPropertyName,
            PegaStreamAPI thisAPI);

    /**
     * Resolves a reference within the given stream context and returns its value as a string; a
     * failure is raised as JspTagException.
     */
    String getValue(String oReference, PegaStreamAPI iThisApi) throws JspTagException;

    /**
     * Joins a property name and an index into one string that acts as the key for an indexed
     * property definition.
     */
    String buildPropDefIndex(String oPropName, String oIndex);
    
    /**
     * Returns a boolean value indicating if the page is JSP.
     * 
     * @param page
     * @return
     */
    boolean isJSPRule(ClipboardPage page);
    
    /**
     * Returns the subscript references found inside a property reference such as "a(b)", so each
     * one can be resolved before the outer property is.
     */
    ArrayList<String> getListOfPropertySubscriptRef(String sRef);
    
    /**
     * This method ia wrapper over isJSPRule(ClipboardPage page) and makes a call to this if possible. If not, creates a
     * temp clipboard page and calls isJSPRule(ClipboardPage page).
     * 
     * @param ruleName
     * @param className
     * @return
     */
    boolean isJSPRule(String ruleName, String className);
    
    /**
     * The boolean fieldPath chooses whether name is treated as a field path or as a plain when
     * name.
     */
    boolean evaluateWhen(PegaStreamAPI api,String name,String value, boolean fieldPath)throws JspTagException;
    
    
    /**
     * Looks up a read accessor on the given class for the reference, so a value can be read from a
     * Java object instead of a clipboard property.
     */
    Method getReadMethod(Class<?> oClazz, String sRef);
    
    /**
     * Takes a property already obtained through iAPI and applies the missing-property handling
     * when that property does not exist.
     */
    void checkIfPropertyMissing(PegaStreamAPI iAPI, ClipboardProperty iProperty);
}
