/*
 * Serializes clipboard data to JSON with type metadata and reads such JSON back. On write,
 * writeXMLPage and writeXMLStringValue wrap qualifying pages and string values in an extra object.
 * That object holds a "t" property with the entry code and a "v" property with the real content.
 * beginMetaAndWritePRType opens the wrapper, and endMeta must close it after the content is
 * written. On read, startJSONElement and putJSONStringValue recognise "t" and "v" and move their
 * data onto a stream element further down the shared mPropertyStack.
 */
package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.internal.dictionary.PropertyInfoBase;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.util.StringMap;

import java.io.IOException;
import java.io.Writer;

public class JSONStreamWithMetaData extends JSONStream {

	private static final String VERSION = ModuleVersion.register("$Id: JSONStream.java 205517 2016-07-27 12:06:03Z devuser1 $");
	
	/**
	 * Option key set to "true" only while the "t" property is written, so the nested
	 * writeXMLStringValue call for the type value does not wrap it in a second wrapper.
	 */
	private static final String IS_META = "aIsMeta";
	private static final String PR_VALUE = "v";
	private static final String PR_TYPE = "t";

    JSONStreamWithMetaData(PropertyStream aTopPropertyStream, boolean aAssumeValid)
    {
        super(aTopPropertyStream, aAssumeValid);
    }

	JSONStreamWithMetaData(ClipboardPage aPage, String aReference, boolean aSortProperties, boolean aSerializeJavaProperties, boolean aExpandReferenceProperties, boolean aExpandVirtualList, Writer aTarget, boolean aProcessRuleMessages, StringMap aOptions) throws IOException {
		super(aPage, aReference, aSortProperties, aSerializeJavaProperties, aExpandReferenceProperties, aExpandVirtualList, aTarget, aProcessRuleMessages, aOptions);
	}

	@Override
	void writeXMLPage(ClipboardPage aPage, String aReference, boolean aTopPage,
			boolean aInAggregate, String aReferenceInfo, StringMap aOptions,boolean serializeJavaObjects) throws IOException {
		//if this page is Page Group page, then write meta start element
		if(shouldWriteMetaDataForPage(aPage, aTopPage)){
			// Inside this branch the page cannot be a top page, because a null info fails
			// shouldWriteMetaDataForPage; the parent property's info supplies the entry code.
			ImmutablePropertyInfo aInfo = aTopPage ? null : ((ClipboardPropertyAPI)aPage.getParentProperty()).getPropertyInfo();
			// Opens the wrapper and its "v" property; the page is then written inside it with
			// aTopPage forced to false, and endMeta closes both in reverse order.
			ClipboardProperty prop = beginMetaAndWritePRType(aOptions, aInfo);
			//write page
			super.writeXMLPage(aPage, aReference, false, aInAggregate, aReferenceInfo, aOptions,serializeJavaObjects);
			//end meta
			endMeta(prop);
		}else{
			super.writeXMLPage(aPage, aReference, aTopPage, aInAggregate,
					aReferenceInfo, aOptions,serializeJavaObjects);
		}

	}

	/**
	 * A page gets a wrapper only when its parent property's info exists and reports group mode, so
	 * top pages never get one.
	 */
	private boolean shouldWriteMetaDataForPage(ClipboardPage aPage, boolean aTopPage) {
		ImmutablePropertyInfo aInfo = aTopPage ? null : ((ClipboardPropertyAPI)aPage.getParentProperty()).getPropertyInfo();
		return aInfo != null && aInfo.isModeGroup();
	}

	/**
	 * Writes the wrapper opening, the indented "t" property, and the opening of a "v" property
	 * built on a freshly acquired page; the returned property must be handed to endMeta so the
	 * closing output matches.
	 */
	private ClipboardProperty beginMetaAndWritePRType(StringMap aOptions, ImmutablePropertyInfo aInfo) throws IOException {
		//write begin element
		writeXMLBeginPage(false, null, null);
		//write type
		increaseIndentation();
        writeTypeInfo(aOptions, aInfo);

        ClipboardProperty prop  = ClipboardPropertyFactory.acquire((ClipboardPageAPI) ClipboardPageFactoryImpl.acquire(), 's');
		((ClipboardPropertyBase)prop).setName(PR_VALUE);
		writeIndentation();
        writeXMLBeginProperty(prop, false, null);
		return prop;
	}

	private void writeTypeInfo(StringMap aOptions,
			ImmutablePropertyInfo aInfo) throws IOException {
		String entryCode = aInfo.getEntryCode();
		ClipboardProperty prop  = createPropertyForMetaData(entryCode);
		// IS_META is put before the write and removed after it, so only the nested write of the
		// "t" value sees it.
		aOptions.put(IS_META, "true");
		writeXMLProperty(prop, true, prop.getName(), aOptions, true);
		aOptions.remove(IS_META);
	}

	private ClipboardProperty createPropertyForMetaData(String value) {
        ClipboardProperty prop  = ClipboardPropertyFactory.acquire((ClipboardPageAPI) ClipboardPageFactoryImpl.acquire(), 's');
		((ClipboardPropertyBase)prop).setName(PR_TYPE);
        prop.setValue(value);
		return prop;
	}

	/**
	 * Closes in the reverse order of beginMetaAndWritePRType: the "v" property, then the CDATA
	 * step, then the indentation, then the wrapper page.
	 */
	private void endMeta(ClipboardProperty prop) throws IOException {
		 writeXMLEndProperty(prop, false);
		 writeXMLCDATA();
		 decreaseIndentation();
		 writeXMLEndPage(false, null);
	}

	
	@Override
	void writeXMLStringValue(ClipboardProperty property, String aString,
			boolean isNumeric, StringMap aOptions) throws IOException {
		// Every string value, including the "t" value written by writeTypeInfo, passes through
		// here, and the checks decide whether it gets a wrapper.
		boolean writeMetaData = shouldWriteMetaDataForProperty(property, aOptions);
		if(writeMetaData){
			ImmutablePropertyInfo aInfo = property != null ? ((ClipboardPropertyAPI)property).getPropertyInfo() : null;
			ClipboardProperty prop = beginMetaAndWritePRType(aOptions,aInfo);
			super.writeXMLStringValue(aString, isNumeric);
			endMeta(prop);
		} else {
			super.writeXMLStringValue(aString, isNumeric);
		}

	}

	/**
	 * The checks run in order and the first match suppresses the wrapper; a value that passes all
	 * five is wrapped. For example, a property named pxObjClass with mode 's' and type 'T' is
	 * stopped by the fourth check before its entry code is read.
	 */
	private boolean shouldWriteMetaDataForProperty(ClipboardProperty property,
			StringMap aOptions) {
		boolean shouldWrite = true;
		/* skip status property*/
		if(isASuppressedProperty(property)){
			shouldWrite = false;
		}
		/* property is of unknown type, then meta data is not written*/
		else if(isPropertyTypeUnKnown(property)){ 
			shouldWrite = false;
		}
		/* property is a meta property, then meta data is not written*/
		else if(isMetaProperty(property, aOptions)){
			shouldWrite = false;
		}
		/*if prop name is pxSubscript or pxObjClass, then no need to write type info*/
		else if(canThePropertyModeBeInferredFromData(property)){
			shouldWrite = false;
		}
		/* single value text property with a three character entry code needs no type info */
		else if(canThisPropBeAvoided(property)){
			shouldWrite = false;
		}
		return shouldWrite;
	}

	/**
	 * Example: mode 's', type 'T' and an entry code of length 3 return true; the same property
	 * with a four-character code returns false and is wrapped.
	 */
	private boolean canThisPropBeAvoided(ClipboardProperty property) {
		boolean canBeAvoided = false;
		String entryCode = ((ClipboardPropertyAPI)property).getPropertyInfo().getEntryCode();
		if(entryCode.length() == 3 && ((ClipboardPropertyAPI)property).getPropertyInfo().getMode() == 's' && ((ClipboardPropertyAPI)property).getPropertyInfo().getType() == 'T'){
			canBeAvoided = true;
		}
		return canBeAvoided;
	}

	private boolean canThePropertyModeBeInferredFromData(
			ClipboardProperty property) {
		return property.getName().equals("pxSubscript") || property.getName().equals("pxObjClass");
	}

	/**
	 * Depends only on the IS_META option, which is "true" solely during writeTypeInfo;
	 * parseBoolean yields false for anything but a case-insensitive "true".
	 */
	private boolean isMetaProperty(ClipboardProperty property, StringMap aOptions) {
		return Boolean.parseBoolean(aOptions.getString(IS_META));
	}

	/**
	 * Mode '?' is unknown whatever the type; for mode 's', type '?' is also unknown, while other
	 * modes with type '?' are not.
	 */
	private boolean isPropertyTypeUnKnown(ClipboardProperty property) {
		char mode = property.getMode();
		char type = property.getType();
		boolean isUnknown = false;
		if(mode == '?'){
			isUnknown = true;
		} else if(mode == 's' && type == '?'){
			isUnknown = true;
		}
		return isUnknown;
	}

	private boolean isASuppressedProperty(ClipboardProperty property) {
		return "pzStatus".equals(property.getName());
	}

	@Override
	protected boolean startJSONElement(String aName, char aType) {
		boolean emptyProp = super.startJSONElement(aName, aType);
		// The three top entries are popped so the fourth can be reached. That element takes the
		// top entry as its object data, and the three are pushed back in their original order,
		// leaving the stack as it was.
		if(aName != null && aName.equals(PR_VALUE)){
			Object actualPropertyStream = mPropertyStack.pop();
			Object prValueStreamElement = mPropertyStack.pop();
			Object dummyPropertyStream = mPropertyStack.pop();
			PropertyStream.PropertyStreamElement prop = (PropertyStream.PropertyStreamElement) mPropertyStack.peek();
			prop.mObjData = actualPropertyStream;
			/* push back removed elements */
			mPropertyStack.push(dummyPropertyStream);
			mPropertyStack.push(prValueStreamElement);
			mPropertyStack.push(actualPropertyStream);
		}
		return emptyProp;
	}
	@Override
	protected void putJSONStringValue(String aName, char aValueType, String aValue) {
		// A "t" value is turned into an attribute from its entry code by PropertyInfoBase and set
		// on the element one below the top; a "v" value becomes that element's object data. In
		// both cases the top entry is restored, and other names go to the parent class.
		if (mPropertyStack.empty())
	        throw new PRRuntimeException("property must be contained within a top-level page");
		if(aName != null && aName.equals(PR_TYPE)){
			Object parent = mPropertyStack.pop();
			Object grandParent = mPropertyStack.peek();
			PropertyStream.PropertyStreamElement prop = (PropertyStream.PropertyStreamElement) grandParent;
			prop.setAttribute(PropertyInfoBase.createAttributeUsingEntryCode(aValue));
			mPropertyStack.push(parent);
		}else if(aName != null && aName.equals(PR_VALUE)){
			Object parent = mPropertyStack.pop();
			Object grandParent = mPropertyStack.peek();
			PropertyStream.PropertyStreamElement prop = (PropertyStream.PropertyStreamElement) grandParent;
			prop.mObjData = aValue;
			mPropertyStack.push(parent);
		}else{
			super.putJSONStringValue(aName, aValueType, aValue);
		}
	}
}
