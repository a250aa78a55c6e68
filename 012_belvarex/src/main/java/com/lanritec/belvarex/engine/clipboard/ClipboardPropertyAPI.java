/*
 * Declares the engine-side operations of a clipboard property beyond the public ClipboardProperty:
 * stream expansion, dictionary property info, mode and type codes, value state marking, messages,
 * tracking levels and read-only control. ClipboardPropertyFactory casts the properties it builds
 * to this type to set their entry code and read-only flag.
 */
package com.lanritec.belvarex.engine.clipboard;

import com.lanritec.belvarex.engine.dictionary.PropertyInfoImpl;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

//
// Interface ClipboardPropertyAPI
//

public interface ClipboardPropertyAPI extends ClipboardProperty, ClipboardObject, Comparable 
{ 
	final String  COPYRIGHT      =   "Copyright (c) 2003  Example Corp.";
	final String  VERSION        =  "$Id: ClipboardPropertyAPI.java,v 1.9 2006/04/28 19:31:39 jdoe Exp $";
	/**
	 * Value-state codes, each a single character.
	 */
	static final char VALUEIS_NONE = ' ';
	static final char VALUEIS_INITIALIZED = 'I';
	static final char VALUEIS_VALID = 'V';
	static final char VALUEIS_EXTERNAL = 'X';
	/**
	 * Interface fields are implicitly public, static and final, so every implementer shares this
	 * single Date at time zero.
	 */
	final Date oFallbackDate = new Date(0);

	public void addDuringDatabaseList(Object aElement);

	public String getRawMessages();

	public void setTracked(int aTrackingLevel);

	ClipboardProperty copy();

	void expandStream();

	void expandStream(boolean aUseDictionaryLookupAllowed);

	void  setPropertyInfo(PropertyInfoImpl aPropertyInfo);

	PropertyInfoImpl getPropertyInfo();

	char checkMode( );

	char checkType( );

	boolean clearMessage( String aCategory );

	String getReference(ClipboardPage aRootPage);

	PropertyReference getReferenceObject(ClipboardPage aRootPage);

	void setIsReadOnly(boolean aIsReadOnly);

	void setAsIncompatible();

	void setAsCompatible();

	void setAsInitialized();

	void setAsInvalid();

	void setAsValid();

	boolean hasPropertyStream();

	boolean hasValue();

	boolean isEmpty(boolean aIncludeEmptyString);

	boolean isString();

	boolean isUnknown();

	boolean isIndistinctList();

	boolean isIndistinctGroup();

	Iterator iterator(int aCur);

	boolean hasMessages();

	List getMessageList();

	void setAttrUndefined();

	void setMaxLength(int theMaxLength);

	void setType(char aType);

	void setMode(char aMode);

	/**
	 * Lets the caller choose each effect of setting a value separately: marking it initialized,
	 * marking it valid, clearing messages and flagging the value as external.
	 */
	boolean setValueOverride(Object aNewValue,
							boolean aSetValueAsInitialized,
							boolean aSetValueAsValid,
							boolean aClearMessage,
							boolean aValueIsExternal);

	boolean setValueWithoutClearingMessages(Object aNewValue);

      boolean hasAccessReserved();

	void parseAttribute(String aAttributeString);

	String getAttribute();

	/**
	 * clearTracked and alreadyTracked pair with setTracked through the same int tracking level.
	 */
	void clearTracked(int  aTrackingLevel);

	boolean alreadyTracked(int aTrackingLevel);

	ImmutablePropertyInfo getPropertyInfoFromDictionary();

	void prune();

	String toStringDebug();

	boolean hasValueBeenSet();

	String getRawStringValue();

        void addMessage( String aTextIndex, String aText, String aCategory );


}// interface ClipboardPropertyAPI
