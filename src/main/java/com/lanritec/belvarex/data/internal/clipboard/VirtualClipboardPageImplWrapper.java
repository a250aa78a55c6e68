/*
 * Presents one row of a virtual list as a full clipboard page by passing nearly every
 * ClipboardPage, ClipboardPageAPI and Map call on to a page object that it looks up on demand. The
 * wrapper's only state is its parent list-element wrapper. getPageValue first asks that parent to
 * validate and load its row, then walks from the parent's results property to the current class
 * page's virtual page and returns that page's value. Nothing is cached, so every forwarded call
 * runs the row check again and reads whatever page the chain holds at that moment. A few members
 * answer locally instead: the parent accessors return the wrapper itself, and the change-indicator
 * and back-reference members return fixed values.
 */
package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.data.external.clipboard.ChangedPropertyLists;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.MergeStrategy;
import com.lanritec.belvarex.data.external.clipboard.PageEncodeParameters;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.clipboard.ReferencePropertyLink;
import com.lanritec.belvarex.data.external.clipboard.StorageStream;
import com.lanritec.belvarex.exec.external.util.collections.ListOfObject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.clipboard.IClipboardPageChangeIndicator;
import com.lanritec.belvarex.priv.clipboard.PegaClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.clipboard.PRObjectWrapper;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.PageDirectory;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.RulesetContext;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Wrapper on the VirtualClipboardPage object. 
 * This class is For 'clipboard' property pages.
 */
public class VirtualClipboardPageImplWrapper implements ClipboardPageAPI, ClipboardPage, Serializable {
	/**
     * Version id.
     */
    private static final String VERSION = ModuleVersion.register("$Id: VirtualClipboardPageImplWrapper.java 207693 2016-08-11 23:17:59Z AlexSample $");

    /**
     * Fixed serialization id; changing it makes instances serialized under the old value fail to
     * deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 9215013547969327034L;

	/**
	 * The only link to the data behind this page: every delegating method reaches the real page
	 * through this wrapper's results property. As a non-transient field it is written out with
	 * this object during Java serialization, so that serialization succeeds only if the referenced
	 * wrapper can be serialized too.
	 */
	private VirtualListPropertyElementWrapper mParentWrapper;
	
	/**
	 * No null check is made; a null parent makes every call that goes through getPageValue throw
	 * NullPointerException, and getParent and getParentProperty then return null.
	 */
	public VirtualClipboardPageImplWrapper(VirtualListPropertyElementWrapper aParentWrapper) {
		mParentWrapper = aParentWrapper;
	}

	/**
	 * Runs the full getPageValue lookup, including the row check, then casts the page to
	 * VirtualClipboardPageImpl to read its field directly; if the chain yields any other
	 * ClipboardPageBase subtype the cast throws ClassCastException.
	 */
	public ClipboardPropertyBase getResultsProperty() {
		return ((VirtualClipboardPageImpl)getPageValue()).mResultsProperty;
	}
	
	/**
	 * Passes straight to the parent wrapper. getPageValue calls this before every lookup, so each
	 * delegating method in this class runs the parent's check without calling it explicitly.
	 */
	public void validateAndLoadRowIfNeeded() {
		mParentWrapper.validateAndLoadRowIfNeeded();
	}
	
	/**
	 * Uses the same cast as getResultsProperty, so it depends on the looked-up page being a
	 * VirtualClipboardPageImpl; the name is handed over unchanged.
	 */
	public ClipboardProperty getVirtualPropertyIfPresent(String aName) {
		return ((VirtualClipboardPageImpl)getPageValue()).getVirtualPropertyIfPresent(aName);
	}

	/**
	 * Described by Interface ClipboardPageAPI
	 */
	@Override
	public String getString(PegaAPI aPega, String aReference, boolean aAvoidAutoChain) {
		// The typed getters pass the PegaAPI, reference and auto-chain flag through unchanged; how
		// a value is converted, and what happens when it is missing, is decided by the underlying
		// page, not here.
		return getPageValue().getString(aPega, aReference, aAvoidAutoChain);
	}
	
	/**
	 * Described by Interface ClipboardPageAPI
	 */
	@Override
	public int getInteger(PegaAPI aPega, String aReference, boolean aAvoidAutoChain) {
		return getPageValue().getInteger(aPega, aReference, aAvoidAutoChain);
	}
	
	/**
	 * Described by Interface ClipboardPageAPI
	 */
	@Override
	public double getDouble(PegaAPI aPega, String aReference, boolean aAvoidAutoChain) {
		return getPageValue().getDouble(aPega, aReference, aAvoidAutoChain);
	}
	
	/**
	 * Described by Interface ClipboardPageAPI
	 */
	@Override
	public Date getDate(PegaAPI aPega, String aReference, boolean aAvoidAutoChain) {
		return getPageValue().getDate(aPega, aReference, aAvoidAutoChain);
	}
	
	/**
	 * Described by Interface ClipboardPageAPI
	 */
	@Override
	public boolean getBoolean(PegaAPI aPega, String aReference, boolean aAvoidAutoChain) {
		return getPageValue().getBoolean(aPega, aReference, aAvoidAutoChain);
	}
	
	/**
	 * Described by Interface ClipboardPageAPI
	 */
	@Override
	public BigDecimal getBigDecimal(PegaAPI aPega, String aReference, boolean aAvoidAutoChain) {
		return getPageValue().getBigDecimal(aPega, aReference, aAvoidAutoChain);
	}
	
	@Override
	public String toString() {
		// Delegates rather than printing the wrapper, so logging or inspecting this object in a
		// debugger triggers the parent's row check and page lookup as a side effect.
		return getPageValue().toString();
	}
	
	/**
	 * Described by Interface ClipboardPageAPI
	 */
	@Override
	public int estimateDataSize() {
		// Reports the size of the underlying page's data; the wrapper's own footprint, which is a
		// single reference, is not counted.
		return getPageValue().estimateDataSize();
	}
	
	/**
	 * Described by Interface ClipboardPageAPI
	 */
	@Override
	public int estimateDataSize(Map aMetaData) {
		return getPageValue().estimateDataSize(aMetaData);
	}

	/**
	 * Described by Interface ClipboardPage
	 */
	@Override
	public boolean isGatewayPage() {
		// Flag queries such as this one read state stored on the underlying page, so two wrappers
		// whose chains reach the same page report the same value.
		return getPageValue().isGatewayPage();
	}

	/**
	 * Described by Interface ClipboardPage
	 */
	@Override
	public boolean isThisAnAsyncLoadedDeclarePage() {
		return getPageValue().isThisAnAsyncLoadedDeclarePage();
	}

	/**
	 * Described by Interface ClipboardPage
	 */
	@Override
	public void setIsThisAnAsyncLoadedDeclarePage(boolean aIsThisAnAsyncLoadedDeclarePage) {
		// The flag is written onto the underlying page, not onto this wrapper, which keeps nothing
		// but its parent link.
		getPageValue().setIsThisAnAsyncLoadedDeclarePage(aIsThisAnAsyncLoadedDeclarePage);
	}

	/**
	 * Described by Interface ClipboardPage
	 */
	@Override
	public ClipboardProperty getProperty(String aReference, boolean aIgnoreDeclaratives) {
		return getPageValue().getProperty(aReference, aIgnoreDeclaratives);
	}
	
	/**
	 * Described by Interface ClipboardPage
	 */
	@Override
	public void setAsSpecialJavaPage(boolean aValue, boolean aRecursively) {
		getPageValue().setAsSpecialJavaPage(aValue, aRecursively);
	}

	/**
	 * Described by Interface ClipboardPage
	 */
	@Override
	public String getTenantId() {
		return getPageValue().getTenantId();
	}
	
	/**
	 * Described by Interface ClipboardPage
	 */
	@Override
	public ClipboardPage getParentPageOrGroup() {
		// Delegated, unlike getParent, which answers from the wrapper's own field; the two can
		// therefore return different objects.
		return getPageValue().getParentPageOrGroup();
	}
	
	/**
	 * Described by Interface ClipboardPage
	 */
	@Override
	public ClipboardObject getParent() {
		// Answers without calling getPageValue, so no row check or load takes place here; the
		// result is the list-element wrapper passed to the constructor.
		return mParentWrapper;
	}
	
	/**
	 * Described by Interface ClipboardPage
	 */
	@Override
	public void setParent(ClipboardObject aParent) {
		// Changes the parent recorded on the underlying page only; mParentWrapper is final in
		// practice, so getParent keeps returning the original wrapper after this call.
		getPageValue().setParent(aParent);
	}

	/**
	 * Described by Interface ClipboardPage
	 */
	@Override
	public String getTopLevelPageClass(String aExcludingClass) {
		return getPageValue().getTopLevelPageClass(aExcludingClass);
	}

	/**
	 * Described by Interface ClipboardPage
	 */
	@Override
	public ClipboardPage getTopLevelPageOfClass(String aClass) {
		return getPageValue().getTopLevelPageOfClass(aClass);
	}
	
	/**
	 * Described by Interface ClipboardPage
	 */
	@Override
	public boolean isInThreadFamily() {
		return getPageValue().isInThreadFamily();
	}
	

	/**
	 * Described by Interface ClipboardPage
	 */
	@Override
	public void setParent(ClipboardObject aParent, boolean aIsInThreadFamily) {
		// Same as the one-argument form, with the thread-family flag also handed to the page; the
		// wrapper's own parent link is left untouched.
		getPageValue().setParent(aParent, aIsInThreadFamily);
	}
	
	/**
	 * Described by Interface ClipboardPage
	 */
	@Override
	public String getEntryHandle(String aPropertyReference) {
		// The entry handle comes from the underlying page for the given property reference; the
		// wrapper does not build it from the parent wrapper's position.
		return getPageValue().getEntryHandle(aPropertyReference);
	}
	
	/**
	 * Described by Interface ClipboardPage
	 */
	@Override
	public Map getMessagesMap() {
		// Message maps are taken from the underlying page as returned, so changes to the map
		// follow whatever sharing the page itself applies.
		return getPageValue().getMessagesMap();
	}
	
	/**
	 * Described by Interface ClipboardPage
	 */
	@Override
	public Map getMessagesMap(boolean aSeparatePageMessages) {
		return getPageValue().getMessagesMap(aSeparatePageMessages);
	}
	
	/**
	 * Described by Interface ClipboardPage
	 */
	@Override
	public Map getMessagesMapByEntryHandle() {
		return getPageValue().getMessagesMapByEntryHandle();
	}

	/**
	 * Described by Interface ClipboardPage
	 */
	@Override
	public boolean addMessage(String aMsgDescr) {
		return getPageValue().addMessage(aMsgDescr);
	}
	
	@Override
	public boolean addMessages(ClipboardPage aSourcePage) {
		// Copies messages from the source page into the underlying page, which is looked up before
		// the copy runs.
		return getPageValue().addMessages(aSourcePage);
	}

	/**
	 * Described by Interface ClipboardPage
	 */
	@Override
	public boolean addMessage(String aMsgDescr, String aReference) {
		// Each addMessage variant returns the underlying page's boolean result unchanged; the
		// wrapper adds no handling of its own.
		return getPageValue().addMessage(aMsgDescr, aReference);
	}
	
	/**
	 * Described by Interface ClipboardPage
	 */
	@Override
	public boolean addMessage(String aMsgDescr, String aFieldName, String aClassName) {
		return getPageValue().addMessage(aMsgDescr, aFieldName, aClassName);
	}

	/**
	 * Described by Interface ClipboardPage
	 */
	@Override
	public boolean addMessageWithKey(String aMsgDescr, String aPzInsKey) {
		return getPageValue().addMessageWithKey(aMsgDescr, aPzInsKey);
	}
	
	/**
	 * Described by Interface ClipboardPage
	 */
	@Override
	public boolean addMessageWithKey(String aMsgDescr, String aFieldName, String aClassName, String aPzInsKey) {
		return getPageValue().addMessageWithKey(aMsgDescr, aFieldName, aClassName, aPzInsKey);
	}
	
	/**
	 * Described by Interface ClipboardPage
	 */
	@Override
	public String getJSON(boolean aEncode) {
		// The JSON overloads all build output from the underlying page; the wrapper adds no fields
		// of its own to it.
		return getPageValue().getJSON(aEncode);
	}
	
	/**
	 * Described by Interface ClipboardPage
	 */
	@Override
	public String getJSON(String aReference, boolean aEncode) {
		return getPageValue().getJSON(aReference, aEncode);
	}
	
	/**
	 * Described by Interface ClipboardPage
	 */
	@Override
	public String getJSON(String aReference, boolean aEncode, boolean aAllowEmptyProperties) {
		return getPageValue().getJSON(aReference, aEncode, aAllowEmptyProperties);
	}
	
	/**
	 * Described by Interface ClipboardPage
	 */
	@Override
	public String getJSON(StringMap aOptions) {
		return getPageValue().getJSON(aOptions);
	}
	
	/**
	 * Described by Interface ClipboardPage
	 */
	@Override
	public String getJSON(boolean aForDisplay, StringMap aOptions) {
		return getPageValue().getJSON(aForDisplay, aOptions);
	}
	
	/**
	 * Described by Interface ClipboardPage
	 */
	@Override
	public void adoptJSONObject(String aJSON) throws InvalidStreamError {
		// The row check and lookup happen before the text is parsed; any InvalidStreamError thrown
		// while adopting the JSON reaches the caller unchanged.
		getPageValue().adoptJSONObject(aJSON);
	}
	
	/**
	 * Described by Interface ClipboardPage
	 */
	@Override
	public void adoptJSONArray(String aJSON, String aReference) throws InvalidStreamError {
		getPageValue().adoptJSONArray(aJSON, aReference);
	}
	
	/**
	 * Described by Interface ClipboardPage
	 */
	@Override
	public void adoptXMLForm(String aXML)
	throws InvalidStreamError {
		// Each adoptXMLForm overload loads XML from a different source type into the underlying
		// page; parse errors surface as InvalidStreamError from the page.
		getPageValue().adoptXMLForm(aXML);
	}
	
	/**
	 * Described by Interface ClipboardPage
	 */
	@Override
	public void adoptXMLForm(byte[] aXML)
	throws InvalidStreamError {
		getPageValue().adoptXMLForm(aXML);
	}
	
	/**
	 * Described by Interface ClipboardPage
	 */
	@Override
	public void adoptXMLForm(InputStream aXML)
	throws InvalidStreamError {
		getPageValue().adoptXMLForm(aXML);
	}
	
	/**
	 * Described by Interface ClipboardPage
	 */
	@Override
	public void adoptXMLForm(Reader aXML)
	throws InvalidStreamError {
		getPageValue().adoptXMLForm(aXML);
	}
		
	/**
	 * Described by Interface ClipboardPage
	 */
	@Override
	public String getReference() {
		return getPageValue().getReference();
	}
	
	/**
	 * Described by Interface ClipboardPage
	 */
	@Override
	public void clear() {
		// Empties the underlying page's content; the wrapper and its parent link stay as they are.
		getPageValue().clear();
	}
	
	/**
	 * Described by Interface ClipboardPage
	 */
	@Override
	public void clearValue(String aReference) {
		getPageValue().clearValue(aReference);
	}
	
	/**
	 * Described by Interface ClipboardPage
	 */
	@Override
	public ClipboardPage copy() {
		// The page's copy is returned as is, not wrapped in a new VirtualClipboardPageImplWrapper.
		return getPageValue().copy();
	}
	
	/**
	 * Describe by Interface ClipboardObject
	 */
	@Override
	public void considerVLCopyAlert(ClipboardProperty aTargetPage, ClipboardObject aProspectiveParentifTargetPropParentLess) {
		// Passes both the target property and the prospective parent to the underlying page, which
		// makes any decision about the copy.
		getPageValue().considerVLCopyAlert(aTargetPage, aProspectiveParentifTargetPropParentLess);
			
	}
	
	/**
	 * Described by Interface ClipboardPage
	 */
	@Override
	public ClipboardPage copy(boolean aReadOnlyCopy, boolean aAvoidChangeTracking) {
		// The read-only and change-tracking flags are passed to the page's own copy logic in the
		// same order.
		return getPageValue().copy(aReadOnlyCopy, aAvoidChangeTracking);
	}

	/**
	 * Described by Interface ClipboardPage
	 */
	@Override
	public ClipboardPage copy(boolean aReadOnlyCopy, boolean aAvoidChangeTracking, ClipboardObject aProspectiveParent) {
		return getPageValue().copy(aReadOnlyCopy, aAvoidChangeTracking, aProspectiveParent);
	}

	/**
	 * Described by Interface ClipboardPage
	 */
	@Override
	public void clearMessages() {
		getPageValue().clearMessages();
	}
	
	/**
	 * Described by Interface ClipboardPage
	 */
	@Override
	public void clearMessages(String aReference) {
		getPageValue().clearMessages(aReference);
	}
		
	/**
	 * Describe by Interface Map
	 */
	@Override
	public boolean containsKey(Object aName) {
		// The Map interface methods go to the underlying page, so key lookups see that page's
		// properties, not any wrapper state.
		return getPageValue().containsKey(aName);
	}
	
	/**
	 * Describe by Interface Map
	 */
	@Override
	public boolean containsValue(Object aValue) {
		return getPageValue().containsValue(aValue);
	}
	
	/**
	 * Described by Interface ClipboardPage
	 */
	@Override
	public void copyParameterValues(ParameterPage aParmPage) {
		getPageValue().copyParameterValues(aParmPage);
	}
	
	/**
	 * Describe by Interface Map
	 */
	@Override
	public Set entrySet() {
		// The set returned comes from the underlying page, so whether changes to it write through
		// depends on that page's implementation.
		return getPageValue().entrySet();
	}
	
	/**
	 * Describe by Interface Map
	 */
	@Override
	public Object get(Object aReference) {
		return getPageValue().get(aReference);
	}		
		
	/**
	 * Described by interface ClipboardPage
	 */
	@Override
	public ClipboardPage getPage(String aReference) {
		// Reference resolution for getPage, getProperty and related lookups is done entirely by
		// the underlying page, including any auto-chaining.
		return getPageValue().getPage(aReference);
	}

	/**
	 * Described by Interface ClipboardPage
	 */
	@Override
	public ClipboardProperty getProperty(String aReference) {
		return getPageValue().getProperty(aReference);
	}
	
	/**
	 * Described by interface ClipboardPage
	 */
	@Override
	public ClipboardProperty getLightweightListProperty(String aReference, String aDataTransformName) {
		// The reference and data transform name go to the page unchanged; building the lightweight
		// list is the page's work.
		return getPageValue().getLightweightListProperty(aReference, aDataTransformName);
	}

	/**
	 * Described by Interface ClipboardPage
	 */
	@Override
	public ClipboardProperty getProperty(PegaAPI aPega, String aReference) {
		return getPageValue().getProperty(aPega, aReference);
	}
	
	/**
	 * Described by Interface ClipboardPage
	 */
	@Override
	public Object getObject(String aReference) {
		return getPageValue().getObject(aReference);
	}
	
	/**
	 * Described by Interface ClipboardPage
	 */
	@Override
	public String getString(String aReference) {
		return getPageValue().getString(aReference);
	}
	
	/**
	 * Described by Interface ClipboardPage
	 */
	@Override
	public String getString(String aReference, boolean aAvoidAutoChain) {
		return getPageValue().getString(aReference, aAvoidAutoChain);
	}

	/**
	 * Described by Interface ClipboardPage
	 */
	@Override
	public ClipboardProperty getIfPresent(String aReference, boolean aAvoidAutoChain) {
		// The auto-chain flag is passed on to the page; the two-argument form lets callers ask for
		// the property without auto-chaining.
		return getPageValue().getIfPresent(aReference, aAvoidAutoChain);
	}
	
	/**
	 * Described by Interface ClipboardPage
	 */
	@Override
	public int getInteger(String aReference, boolean aAvoidAutoChain) {
		return getPageValue().getInteger(aReference, aAvoidAutoChain);
	}
	
	/**
	 * Described by Interface ClipboardPage
	 */
	@Override
	public boolean getBoolean(String aReference, boolean aAvoidAutoChain) {
		return getPageValue().getBoolean(aReference, aAvoidAutoChain);
	}

	/**
	 * Described by Interface ClipboardPage
	 */
	@Override
	public String getString(PegaAPI aPega, String aReference) {
		return getPageValue().getString(aPega, aReference);
	}
	
	/**
	 * Described by Interface ClipboardPage 
	 */	
	@Override
	public String getStringIfPresent(String aReference) {
		return getPageValue().getStringIfPresent(aReference);
	}

	/**
	 * Described by Interface ClipboardPage
	 */
	@Override
	public String getSubscript() {
		// Read from the underlying page, not worked out from the parent list-element wrapper.
		return getPageValue().getSubscript();
	}
	
	/**
	 * Described by Interface ClipboardPage
	 */
	@Override
	public String getClassName() {
		return getPageValue().getClassName();
	}
	
	/**
	 * Described by Interface ClipboardPage
	 */
	@Override
	public ClipboardProperty getIfPresent(String aReference) {
		return getPageValue().getIfPresent(aReference);
	}
	
	/**
	 * Described by Interface ClipboardPage
	 */
	@Override
	public String getMessages(String aReference) {
		return getPageValue().getMessages(aReference);
	}

	/**
	 * Described by Interface ClipboardPage
	 */
	@Override
	public String getMessagesAll() {
		return getPageValue().getMessagesAll();
	}
	
	/**
	 * Described by Interface ClipboardPage
	 */
	@Override
	public String getMessagesObject() {
		return getPageValue().getMessagesObject();
	}
		
	/**
	 * Described by Interface ClipboardPage
	 */
	@Override
	public int getMessageCountAll() {
		return getPageValue().getMessageCountAll();
	}
	
	/**
	 * Described by Interface ClipboardPage
	 */					
	@Override
	public String getName() {
		return getPageValue().getName();
	}
  
	/**
	 * Described by Interface ClipboardPage
	 */
	@Override
	public ClipboardPage getParentPage() {
		// Delegated, while getParentProperty returns the wrapper field directly, so these two
		// lookups follow different paths.
		return getPageValue().getParentPage();
	}
  
	/**
	 * Describe by Interface ClipboardObject
	 */
	@Override
	public ClipboardProperty getParentProperty() {
		// Returns the same object as getParent, typed as ClipboardProperty, again without loading
		// the row.
		return mParentWrapper;
	}

	/**
	 * Described by Interface ClipboardPage
	 */
	@Override
	public PageDirectory getDirectory() {
		return getPageValue().getDirectory();
	}
	
	/**
	 * Described by Interface ClipboardPage
	 */
	@Override
	public void writeXML(OutputStream aTarget) throws IOException {
		// The writeXML overloads stream the underlying page to the target; IOException from the
		// stream reaches the caller without being caught here.
		getPageValue().writeXML(aTarget);
	}
	
	/**
	 * Described by Interface ClipboardPage
	 */
	@Override
	public void writeXML(OutputStream aTarget, byte aXMLOption) throws IOException {
		getPageValue().writeXML(aTarget, aXMLOption);
	}
	
    /**
     * Describe by Interface ClipboardPage
     */
	@Override
	public String getXML() {
		// The getXML overloads return the underlying page's XML text; the XML option byte and the
		// flags are passed to the page unchanged.
		return getPageValue().getXML();
	}
	
	/**
	 * Describe by Interface ClipboardPage
	 */
	@Override
	public String getXML(String aReference) {
		return getPageValue().getXML(aReference);
	}
	
	/**
	 * Describe by Interface ClipboardPage
	 */
	@Override
	public String getXML(byte aXMLOption) {	
		return getPageValue().getXML(aXMLOption);
	}
	
	/**
	 * Describe by Interface ClipboardPage
	 */
	@Override
	public String getXML(byte aXMLOption, boolean aForDisplay) {	
		return getPageValue().getXML(aXMLOption, aForDisplay);
	}
	
	/**
	 * Described by Interface ClipboardPage
	 */
	@Override
	public boolean hasMessages() {
		return getPageValue().hasMessages();
	}

	/**
	 * Described by Interface ClipboardPage
	 */
	@Override
	public boolean hasMessages(boolean aConsiderPropMessages) {
		return getPageValue().hasMessages(aConsiderPropMessages);
	}
	
	/**
	 * Described by Interface ClipboardPage
	 */
	@Override
	public boolean hasMessages(String aReference) {
		return getPageValue().hasMessages(aReference);
	}
	
	/**
	 * Described by Interface ClipboardPage
	 */
	@Override
	public boolean isEmbedded() {
		return getPageValue().isEmbedded();
	}
	
	/**
	 * Describe by Interface Map
	 */
	@Override
	public boolean isEmpty() {
		// Reports whether the underlying page is empty, which is decided after the row check has
		// run.
		return getPageValue().isEmpty();
	}
	
	/**
	 * Describe by Interface ClipboardPage
	 */
	@Override
	public boolean isEmpty(String aReference) {
		return getPageValue().isEmpty(aReference);
	}
	
	/**
	 * Describe by Interface ClipboardPage
	 */
	@Override
	public boolean isReadOnly() {
		return getPageValue().isReadOnly();
	}
	
	/**
	 * Described by Interface ClipboardPage
	 */
	@Override
	public boolean isValid() {
		return getPageValue().isValid();
	}
	
	/**
	 * Described by Interface ClipboardPage
	 */
	@Override
	public boolean needsValidation() {
		return getPageValue().needsValidation();
	}

	/**
	 * Describe by Interface Map
	 */
	@Override
	public Set keySet() {
		return getPageValue().keySet();
	}
	
	/**
	 * Described by Interface Map
	 */
	@Override
	public Object put(Object aReference, Object aProperty) {
		// Map-style put goes through the underlying page and returns what that page returns for
		// the replaced entry.
		return getPageValue().put(aReference, aProperty);
	}

	/**
	 * Describe by Interface ClipboardPage
	 */
	@Override
	public void put(ClipboardProperty aProperty) {
		// The property is added to the underlying page, keyed as that page decides from the
		// property.
		getPageValue().put(aProperty);
	}
	
	/**
	 * Describe by Interface ClipboardPage
	 */
	@Override
	public void putString(String aReference, String aValue) {
		getPageValue().putString(aReference, aValue);
	}
	
	/**
	 * Described by Interface ClipboardPage
	 */
	@Override
	public void putString(String aName, String aValue, boolean aAtomicName) {
		// The atomic-name flag is passed on unchanged; how it affects the way the name is parsed
		// is decided by the page.
		getPageValue().putString(aName, aValue, aAtomicName);
	}
	
	/**
	 * Describe by Interface ClipboardPage
	 */
	@Override
	public void putObject(String aReference, Object aValue) {
		getPageValue().putObject(aReference, aValue);
	}
	
	/**
	 * Describe by Interface ClipboardPage
	 */
	@Override
	public void putPage(String aReference, ClipboardPage aValue) {
		getPageValue().putPage(aReference, aValue);
	}

	/**
	 * Describe by Interface Map
	 */
	@Override
	public void putAll(Map aSource) {
		// The putAll overloads merge the source map into the underlying page; the option byte or
		// merge strategy is passed along unchanged.
		getPageValue().putAll(aSource);
	}
	
	/**
	 * Described by Interface ClipboardPage
	 */
	@Override
	public void putAll(Map aSource, byte aPutAllOption) {
		getPageValue().putAll(aSource, aPutAllOption);	
	}
	
	/**
	 * Described by Interface ClipboardPage
	 */
	@Override
	public void putAll(Map aSource, byte aPutAllOption, boolean aAvoidChangeTracking, PegaClipboardPage aTopLevelDestinationPage) {
		// The change-tracking flag and the top-level destination page are both passed through to
		// the page's merge.
		getPageValue().putAll(aSource, aPutAllOption, aAvoidChangeTracking, aTopLevelDestinationPage);
	}
	
	/**
	 * Described by Interface ClipboardPage
	 */
	@Override
	public void putAll(Map aSource, MergeStrategy strategy) {
		getPageValue().putAll(aSource, strategy);
	}

	/**
	 * Describe by Interface Map
	 */
	@Override
	public Object remove(Object aReference) {
		// Removes from the underlying page and returns that page's removed value.
		return getPageValue().remove(aReference);
	}
	
	/**
	 * Describe by Interface ClipboardPage
	 */
	@Override
	public boolean removeFromClipboard() {
		// Removal acts on the page reached through the parent wrapper; the wrapper object itself
		// stays usable and still points to the same parent.
		return getPageValue().removeFromClipboard();
	}

	/**
	 * Describe by Interface ClipboardPage
	 */
	@Override
	public boolean rename(String aNewPageName) {
		// Renaming changes the underlying page's name; the wrapper holds no name of its own.
		return getPageValue().rename(aNewPageName);
	}
	
	/**
	 * Describe by Interface ClipboardPage
	 */
	@Override
	public boolean replace(ClipboardPage aSource) {
		return getPageValue().replace(aSource);
	}
	
	/**
	 * Describe by Interface ClipboardPage
	 */
	@Override
	public boolean replace(ClipboardPage aSource, boolean aAvoidChangeTracking) {
		return getPageValue().replace(aSource, aAvoidChangeTracking);
	}
	
	/**
	 * Describe by Interface ClipboardPage
	 */
	@Override
	public boolean retainAll(Collection aRetainCollection) {
		return getPageValue().retainAll(aRetainCollection);
	}

	/**
	 * Describe by Interface Map
	 */
	@Override
	public int size() {
		// Counts the underlying page's entries after the row check.
		return getPageValue().size();
	}
	
	/**
	 * Described by Interface ClipboardPage
	 */
	@Override
	public int expandedSize() {
		// Routes through this wrapper's size(), so both give the same count; if the page's size()
		// returns 5, expandedSize also returns 5.
		return size();
	}
		
	/**
	 * Describe by Interface ClipboardPage
	 */
	@Override
	public int size(String aReference) {
		return getPageValue().size(aReference);
	}
	
	/**
	 * Describe by Interface Map
	 */
	@Override
	public Collection values() {
		// Returns the underlying page's values collection.
		return getPageValue().values();
	}

	/**
	 * Described by Interface ClipboardPage
	 */
	@Override
	public Collection values(boolean aAvoidExpand) {
		// Both flagged overloads call the page's no-argument values(), so for this wrapper the
		// result is the same as values() whatever flags are given.
		return getPageValue().values();
	}
	
	/**
	 * Described by Interface ClipboardPage
	 */	
	@Override
	public Collection values(boolean aAvoidExpand, boolean aSkipPropCreationForJavaPage) {
		return getPageValue().values();
	}
	
	/**
	 * Described by Interface ClipboardPage		
	 */
	@Override
	public ClipboardPage getTopLevelPage() {
		return getPageValue().getTopLevelPage();
	}

	/**
	 * Described by Interface ClipboardPage
	 */
	@Override
	public boolean attachJavaObject(PRObjectWrapper aJavaObject) {
		// The attach call and the getters that follow all work on the Java object held by the
		// underlying page.
		return getPageValue().attachJavaObject(aJavaObject);
	}

	/**
	 * Described by Interface ClipboardPage
	 */
	@Override
	public PRObjectWrapper getAttachedJavaObject() {
		return getPageValue().getAttachedJavaObject();
	}

	/**
	 * Described by Interface ClipboardPage
	 */
	@Override
	public PRObjectWrapper getAttachedJavaObject(boolean aCreateIfMissing) {
		// With aCreateIfMissing set, the page decides whether to create the object; the wrapper
		// only passes the flag along.
		return getPageValue().getAttachedJavaObject(aCreateIfMissing);	    
	}
	
	/**
	 * Described by Interface ClipboardPage
	 */
	@Override
	public PRObjectWrapper getAttachedJavaObjectIfPresent() {
		return getPageValue().getAttachedJavaObjectIfPresent();
	}

	/**
	 * Described by Interface ClipboardPageAPI
	 */
	@Override
	public int getInteger(String aReference) {
		// The single-reference typed getters use the page's default auto-chain behaviour; the
		// PegaAPI forms also pass the API object.
		return getPageValue().getInteger(aReference);
	}

	/**
	 * Described by Interface ClipboardPageAPI
	 */
	@Override
	public int getInteger(PegaAPI aPega, String aReference) {
		return getPageValue().getInteger(aPega, aReference);	
	}
	
	/**
	 * Described by Interface ClipboardPageAPI
	 */
	@Override
	public double getDouble(String aReference) {
		return getPageValue().getDouble(aReference);
	}

	/**
	 * Described by Interface ClipboardPageAPI
	 */
	@Override
	public double getDouble(PegaAPI aPega, String aReference) {
		return getPageValue().getDouble(aPega, aReference);	
	}
	
	/**
	 * Described by Interface ClipboardPageAPI
	 */
	@Override
	public Date getDate(String aReference) {
		return getPageValue().getDate(aReference);
	}

	/**
	 * Described by Interface ClipboardPageAPI
	 */
	@Override
	public Date getDate(PegaAPI aPega, String aReference) {
		return getPageValue().getDate(aPega, aReference);	
	}
	
	/**
	 * Described by Interface ClipboardPageAPI
	 */
	@Override
	public boolean getBoolean(String aReference) {
		return getPageValue().getBoolean(aReference);
	}

	/**
	 * Described by Interface ClipboardPageAPI
	 */
	@Override
	public boolean getBoolean(PegaAPI aPega, String aReference) {
		return getPageValue().getBoolean(aPega, aReference);	
	}
	
	/**
	 * Described by Interface ClipboardPageAPI
	 */
	@Override
	public BigDecimal getBigDecimal(String aReference) {
		return getPageValue().getBigDecimal(aReference);
	}

	/**
	 * Described by Interface ClipboardPageAPI
	 */
	@Override
	public BigDecimal getBigDecimal(PegaAPI aPega, String aReference) {
		return getPageValue().getBigDecimal(aPega, aReference);	
	}
	
	/**
	 * Describe by Interface ClipboardPage
	 */
	@Override
	public char getMode(String aReference) {
		// Returns the mode character the page records for the reference; its meaning is defined by
		// the page.
		return getPageValue().getMode(aReference);
	}
	
	/**
	 * Describe by Interface ClipboardPage
	 */
	@Override
	public char getType(String aReference) {
		return getPageValue().getType(aReference);
	}
		
	/**
	 * Describe by Interface ClipboardPage
	 */
	@Override
	public void move(String aReference, ClipboardProperty aSourceProperty) {
		// The move overloads move the source property into the underlying page, optionally under a
		// new reference.
		getPageValue().move(aReference, aSourceProperty);
	}
	
	/**
	 * Describe by Interface ClipboardPage
	 */
	@Override
	public void move(ClipboardProperty aSourceProperty) {
		getPageValue().move(aSourceProperty);
	}
	
	/**
	 * Describe by Interface ClipboardPage
	 */
	@Override
	public void movePage(String aReference, ClipboardPage aSourcePage) {
		// Moves the source page under the given reference in the underlying page.
		getPageValue().movePage(aReference, aSourcePage);	    
	}
	
	/**
	 * Describe by Interface ClipboardPage
	 */
	@Override
	public boolean isLoadOnly() {
		return getPageValue().isLoadOnly();
	}
	
	/**
	 * Described by Interface ClipboardPageAPI
	 */
	@Override
	public double getDouble(String aReference, boolean aAvoidAutoChain) {
		return getPageValue().getDouble(aReference, aAvoidAutoChain);
	}

	@Override
	public Date getDate(String aReference, boolean aAvoidAutoChain) {
		return getPageValue().getDate(aReference, aAvoidAutoChain);
	}

	@Override
	public BigDecimal getBigDecimal(String aReference, boolean aAvoidAutoChain) {
		return getPageValue().getBigDecimal(aReference, aAvoidAutoChain);
	}
		
	/**
	 * Described by Interface ClipboardPage
	 */	
	@Override
	public void setName(String aName) {
		// Both setName forms rename the underlying page; the second can skip the identifier check.
		getPageValue().setName(aName);
	}
	
	/**
	 * Described by Interface ClipboardPage
	 */	
	@Override
	public void setName(String aName, boolean aSkipValidIdentiferCheck) {
		getPageValue().setName(aName, aSkipValidIdentiferCheck);
	}
	
	/**
	 * Describe by Interface ClipboardPage
	 */
	@Override
	public boolean isStreamInRuleCache() {
		return getPageValue().isStreamInRuleCache();
	}

	@Override
	public byte[] getActiveStream() {
		// Returns the page's active stream as given, without copying it here.
		return getPageValue().getActiveStream();
	}

	@Override
	public String getXML(byte aXMLOption, boolean aSortProperties, boolean aSerializeJavaProperties) {
		return getPageValue().getXML(aXMLOption, aSortProperties, aSerializeJavaProperties);
	}

	@Override
	public String getXML(byte aXMLOption, boolean aSortProperties, boolean aSerializeJavaProperties, boolean aProcessRuleMessages) {
		return getPageValue().getXML(aXMLOption, aSortProperties, aSerializeJavaProperties, aProcessRuleMessages);
	}

	/**
	 * Internal use only.
	 * 
	 * @param aXMLOption Standard XML option
	 * @param aSortProperties boolean true = sort the properties
	 * @param aSerializeJavaProperties boolean true = include transient Java properties
	 * @param aProcessRuleMessages boolean true = process rule messages for inclusion or omission.
	 * @param serializeJavaObjects boolean true = will serialize the attached java object
	 * @return String The XML object form.
	 */
	@Override
	public String getXML(byte aXMLOption, boolean aSortProperties, boolean aSerializeJavaProperties, boolean aProcessRuleMessages, boolean serializeJavaObjects) {
		// All five flags reach the page in the same order as they are declared here.
		return getPageValue().getXML(aXMLOption, aSortProperties, aSerializeJavaProperties, aProcessRuleMessages, serializeJavaObjects );
	}
	
	@Override
	public String _getXMLNoHeader(byte aXMLOption) {
	    // Returns the page's XML for the given option without a header.
	    return getPageValue()._getXMLNoHeader(aXMLOption);
	}
	
	/**
	 * Internal use only.
	 * 
	 * @param aXMLOption Standard XML option 
	 * @param aRetainProperties collection of property references
	 * @param aWriter to receive output
	 */
	@Override
	public void  writeXMLNoHeader(byte aXMLOption, Collection<String> aRetainProperties, Writer aWriter) {
		// The retain collection and writer go straight to the page, which writes the XML into the
		// writer.
		getPageValue().writeXMLNoHeader(aXMLOption, aRetainProperties, aWriter);
	}
	
	@Override
	public byte[] getStreamForm(char aVersion, boolean aSortProperties)	throws InvalidStreamError {
	    // The version character and sort flag decide the encoding inside the page;
	    // InvalidStreamError from encoding reaches the caller unchanged.
	    return getPageValue().getStreamForm(aVersion, aSortProperties);
	}

	@Override
	public  ChangedPropertyLists	getChangeLists() {
		// Change lists are read from the underlying page.
		return getPageValue().getChangeLists();
	}
	
	@Override
	public boolean isJavaPage() {
		return getPageValue().isJavaPage();
	}
	
	@Override
	public boolean isSpecialJavaPage() {
		return getPageValue().isSpecialJavaPage();
	}

	@Override
	public boolean extendsEmbedJavaClass() {
		return getPageValue().extendsEmbedJavaClass();
	}
	
	@Override
	public boolean isGroup() {
		return getPageValue().isGroup();
	}

	@Override
	public ClipboardPage copy(boolean aReadOnlyCopy) {
		return getPageValue().copy(aReadOnlyCopy);
	}
	
	@Override
	public boolean setUseDictionaryLookup(boolean aValue) {
		// Sets the dictionary lookup flag on the underlying page and returns the page's result.
		return getPageValue().setUseDictionaryLookup(aValue);
	}

	@Override
	public void adoptStreamForm(byte[] aStream) throws InvalidStreamError {
		// The adoptStreamForm overloads load encoded content into the underlying page, optionally
		// tagged with an owner id or taken from a StorageStream.
		getPageValue().adoptStreamForm(aStream);
	}

    @Override
    public void adoptStreamForm(byte[] aStream, String aOwnerId) throws InvalidStreamError {
        getPageValue().adoptStreamForm(aStream, aOwnerId);
    }   

	@Override
	public void adoptStreamForm(StorageStream aStream) throws InvalidStreamError {
		getPageValue().adoptStreamForm(aStream);
	}

	@Override
	public void adoptXMLForm(String aXML, boolean aAssumeValid) throws InvalidStreamError {
		getPageValue().adoptXMLForm(aXML, aAssumeValid);
	}

	@Override
	public ClipboardProperty getProperty(String aReference, String aEntryCodes) {
		return getPageValue().getProperty(aReference, aEntryCodes);
	}

	@Override
	public void expandAll() {
		// The expandAll overloads expand the underlying page; the level and stream flags are
		// passed through.
		getPageValue().expandAll();
	}

	@Override
	public void expandAll(boolean aExpandAllLevels) {
		getPageValue().expandAll(aExpandAllLevels);	
	}

	@Override
	public void expandAll(boolean aExpandAllLevels, boolean aExpandStreamProperties) {
		getPageValue().expandAll(aExpandAllLevels, aExpandStreamProperties);
	}

	@Override
	public ClipboardProperty getIfPresent(String aReference, boolean aAvoidAutoChain, boolean aAvoidJavaPropLookup) {
		// All three flags reach the page; the four-argument form near the end of the class sends
		// the same call while dropping its atomic flag.
		return getPageValue().getIfPresent(aReference, aAvoidAutoChain, aAvoidJavaPropLookup);
	}

	@Override
	public String getAttribute(String aReference) {
		return getPageValue().getAttribute(aReference);
	}

	@Override
	public boolean removeFromClipboard(boolean aOverrideReserved) {
		// The override flag is passed on so the page can decide about reserved pages.
		return getPageValue().removeFromClipboard(aOverrideReserved);
	}	
	
	@Override
	public boolean retainAll(Collection aRetainCollection, boolean aTracked) {
		return getPageValue().retainAll(aRetainCollection, aTracked);
	}
	
	@Override
	public byte[] getStreamForm(PageEncodeParameters aParameterObject) throws InvalidStreamError {
		// Each getStreamForm overload encodes the underlying page; parameters are passed to the
		// page unchanged.
		return getPageValue().getStreamForm(aParameterObject);
	} 

	@Override
	public byte[] getStreamForm(boolean aIsPassivation) throws InvalidStreamError {
		return getPageValue().getStreamForm(aIsPassivation);
	}
	
	@Override
	public byte[] getStreamForm() throws InvalidStreamError {
		return getPageValue().getStreamForm();
	}

	@Override
	public boolean isSerializableByDirectStream() {
		return getPageValue().isSerializableByDirectStream();
	}

	@Override
	public void clearPageMessages(boolean aClearEmbeddedPageMessages) {
		// Clears page-level messages, including those on embedded pages when the flag is set.
		getPageValue().clearPageMessages(aClearEmbeddedPageMessages);
	}

	@Override
	public List getMessageList() {
		// Message lists and raw messages are read from the underlying page after the row check.
		return getPageValue().getMessageList();	
	}

	@Override
	public List getMessageListWithSourceIDs() {
		return getPageValue().getMessageListWithSourceIDs();	
	}
	
	@Override
	public String getRawMessages() {
		return getPageValue().getRawMessages();	
	}
	
	@Override
	public byte[] getOriginalStream() {
		// The original stream and property streams are whatever the underlying page retains.
		return getPageValue().getOriginalStream();
	}

	@Override
	public StorageStream getOriginalPropertyStream() {
		return getPageValue().getOriginalPropertyStream();
	}

	@Override
	public StorageStream getPropertyStream() {
		return getPageValue().getPropertyStream();
	}

	@Override
	public void writeXML(OutputStream aTarget, byte aXMLFormat, String aEncoding) throws IOException {
		getPageValue().writeXML(aTarget, aXMLFormat, aEncoding);
	}

	@Override
	public boolean setIsReadOnly(boolean aValue) {
		// Sets the read-only state on the underlying page and returns the page's result.
		return getPageValue().setIsReadOnly(aValue);
	}
	
	  /**
     * Describe by Interface ClipboardPage
     */
    @Override
    public boolean setIsReadOnly( boolean aValue, Set<String> exceptedProperties )
    {
        // The set of excepted property names is handed to the page, which applies read-only to all
        // other properties.
        return getPageValue().setIsReadOnly(aValue , exceptedProperties);
    }

	
	@Override
	public void setValid(boolean aValid) {
		// Validity lives on the underlying page; isValid and needsValidation read the same state.
		getPageValue().setValid(aValid);
	}

	@Override
	public boolean rename(String aNewPageName, boolean aOverrideReserved) {
		return getPageValue().rename(aNewPageName, aOverrideReserved);
	}

	@Override
	public boolean isShortcut() {
		// The shortcut flag is stored on the underlying page.
		return getPageValue().isShortcut();
	}

	@Override
	public void setIsShortcut(boolean aValue) {
		getPageValue().setIsShortcut(aValue);
	}
 
	@Override
	public ClassInfo getClassInfo() {
		// Class information comes from the underlying page's class.
		return getPageValue().getClassInfo();
	}

	@Override
	public Date getDBOpenTime() {
		return getPageValue().getDBOpenTime();
	}

	@Override
	public void setDBOpenTime(Date aDBOpenTime) {
		getPageValue().setDBOpenTime(aDBOpenTime);
	}

	@Override
	public RulesetContext getRulesetContext() throws DatabaseException {
		// Both ruleset lookups may throw DatabaseException, which reaches the caller unchanged.
		return getPageValue().getRulesetContext();
	}

	@Override
	public RulesetContext getRulesetContext(String aRuleSetNameProperty, String aRuleSetVersionProperty) throws DatabaseException {
		return getPageValue().getRulesetContext(aRuleSetNameProperty, aRuleSetVersionProperty);
	}

	@Override
	public void prune() {
		// Pruning is done on the underlying page.
		getPageValue().prune();
	}

	@Override
	public boolean modifiedSinceStreamAdoption() {
		return getPageValue().modifiedSinceStreamAdoption();
	}
	
	@Override
	public boolean isObjectGroup() {
		// The group checks ask the underlying page what kind of group it is.
		return getPageValue().isObjectGroup();
	}
	
	@Override
	public boolean isPageGroup() {
		return getPageValue().isPageGroup();
	}
	
	@Override
	public boolean isStringGroup() {
		return getPageValue().isStringGroup();
	}
	
	@Override
	public boolean addMessage(String aSourceID, String aMsgDescr, String aPropName, String aClassName) {
		// Adds a message tagged with a source id, which clearMessage can later use to remove it.
		return getPageValue().addMessage(aSourceID, aMsgDescr, aPropName, aClassName);
	}
	
	@Override
	public boolean addLocalizedMessageWithKey(String aSourceID, String aMsgDescr, String aPropName, String aPzInsKey) {
		return getPageValue().addLocalizedMessageWithKey(aSourceID, aMsgDescr, aPropName, aPzInsKey);
	}
	
	@Override
	public boolean clearMessage(String aSourceId) {
		// Removes messages by source id; the second form narrows this by required and excluded
		// prefixes.
		return getPageValue().clearMessage(aSourceId);
	}

	@Override
	public boolean clearMessage(String aSourceIdMustStart, String[] aSourceIdDoesntStart) {
		return getPageValue().clearMessage(aSourceIdMustStart, aSourceIdDoesntStart);
	}

	@Override
	public boolean isInXML() {
		return getPageValue().isInXML();
	}

	@Override
	public String getStringIndirect(String aReference) {
		// Indirect string resolution is done entirely by the underlying page.
		return getPageValue().getStringIndirect(aReference);
	}

	@Override
	public String getStringIfPresent(String aReference, boolean aAvoidAutoChain) {
		return getPageValue().getStringIfPresent(aReference, aAvoidAutoChain);
	}

	@Override
	public String getRawString(String aPropertyName, boolean aIfPresent) {
		// Returns the stored string without further handling by the wrapper; aIfPresent is passed
		// to the page.
		return getPageValue().getRawString(aPropertyName, aIfPresent);
	}

	@Override
	public void setInDeclarativeLoad(boolean aNewValue) {
		// The declarative-load flag is stored on the underlying page and read back by
		// isInDeclarativeLoadFlag.
		getPageValue().setInDeclarativeLoad(aNewValue);
	}

	@Override
	public boolean isInDeclarativeLoadFlag() {
		return getPageValue().isInDeclarativeLoadFlag();
	}
	
	@Override
	public void appendValuesToList(ListOfObject aTarget) {
		// Adds the underlying page's values to the target list.
		getPageValue().appendValuesToList(aTarget);
	}
	
	@Override
	public void putStringNoIdentifierCheck(String aReference, String aValue) {
		// Stores the value without the identifier check on the reference.
		getPageValue().putStringNoIdentifierCheck(aReference, aValue);
	}
		
    @Override
    public int estimateDataSizeWithExpansion() {
        // Estimates the page's size including expansion, as computed by the page.
        return getPageValue().estimateDataSizeWithExpansion();
    }
    
    @Override
    public void checkNamedPageForwardLinks() {
    	getPageValue().checkNamedPageForwardLinks();
    }
    
    @Override
    public void clear(boolean aAvoidChangeTracking, boolean aBypassReadOnly) {
    	// Clears the page with control over change tracking and read-only bypass.
    	getPageValue().clear(aAvoidChangeTracking, aBypassReadOnly);
    }
    
	@Override
	public void setPendingPassivation(boolean aPending) {
		// The passivation flag is kept on the underlying page.
		getPageValue().setPendingPassivation(aPending);
	}
	
	@Override
	public boolean getPendingPassivation() {
		return getPageValue().getPendingPassivation();
	}

	@Override
	public boolean hasPageMessagesInChildPages() {
		// Reads the child-page message flag from the underlying page.
		return getPageValue().hasPageMessagesInChildPages();
	}
	
	@Override
	public void setFlagForPageMessagesInChildPages(boolean aFlag) {
		getPageValue().setFlagForPageMessagesInChildPages(aFlag);
	}

	@Override
	public void setGatewayPage(boolean aIsGateway) {
		// Sets the gateway flag that isGatewayPage reports.
		getPageValue().setGatewayPage(aIsGateway);
	}
	
	@Override
	public void setLoadOnly(boolean loadOnly) {
		// Sets the load-only flag that isLoadOnly reports.
		getPageValue().setLoadOnly(loadOnly);
	}
	
	@Override
	public void setDeclarePageLoadTime(long aLoadDateTime) {
		// The load time is a long passed through and read back unchanged by
		// getDeclarePageLoadTime.
		getPageValue().setDeclarePageLoadTime(aLoadDateTime);
	}
	
	@Override
	public long getDeclarePageLoadTime() {
		return getPageValue().getDeclarePageLoadTime();
	}
	
	@Override
	public void setTenantId(String aTenantId) {
		// The tenant id is stored on the underlying page and read back by getTenantId.
		getPageValue().setTenantId(aTenantId);
	}

	@Override
	public ClipboardPage getCachedTopLevelPage() {
		// The cached top-level page is held by the underlying page, not by this wrapper.
		return getPageValue().getCachedTopLevelPage() ;
	}

	@Override
	public void setCachedTopLevelPage(ClipboardPage aTopLevelPage) {
		getPageValue().setCachedTopLevelPage(aTopLevelPage);;
	}

	@Override
	public ClipboardPage getTopLevelPage(String aExcludingClass) {
		// The top-level page lookups, with or without an excluded class, are resolved by the page.
		return getPageValue().getTopLevelPage(aExcludingClass) ;
	}

	@Override
	public PRThread getThread() {
		// Returns the thread the underlying page belongs to.
		return getPageValue().getThread() ;
	}

	@Override
	public boolean isSynchronized() {
		return getPageValue().isSynchronized() ;
	}

	@Override
	public void setSynchronized(boolean aIsSynchronized) {
		// The synchronized flag is stored on and read from the underlying page.
		getPageValue().setSynchronized(aIsSynchronized);
	}

	@Override
	public void setIsBeingEncoded(boolean aIsBeingEncoded) {
		// The encode and decode flags are set on the page and read back by isBeingEncoded and
		// isBeingDecoded.
		getPageValue().setIsBeingEncoded(aIsBeingEncoded);
	}

	@Override
	public void setIsBeingDecoded(boolean aIsBeingDecoded) {
		getPageValue().setIsBeingDecoded(aIsBeingDecoded);
	}

	@Override
	public boolean isBeingEncoded() {
		return getPageValue().isBeingEncoded() ;
	}

	@Override
	public boolean isBeingDecoded() {
		return getPageValue().isBeingDecoded() ;
	}

	@Override
	public Dictionary getDictionary() {
		// The dictionary comes from the underlying page.
		return getPageValue().getDictionary();
	}

	@Override
	public boolean useDictionaryLookup() {
		return getPageValue().useDictionaryLookup() ;
	}
	
	// **************************** Special Methods for this Wrapper ****************************
	
	/**
	 *  Get the underlying page for all of the ClipboardPage methods to rely on.
	 */ 
	ClipboardPageBase getPageValue() {
		// Runs before the chain is read so that any row loading done by the parent has finished
		// before the page is looked up.
		validateAndLoadRowIfNeeded();
		// Walks from the parent wrapper's results property to its VL object, its current class
		// page, that page's virtual page and finally its page value. A null link at any step
		// throws NullPointerException, and a value that is not a ClipboardPageBase throws
		// ClassCastException.
		return (ClipboardPageBase) mParentWrapper.mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.getPageValue();
	}
	
	@Override
	public void putStringOverride(String aReference, String aValue, boolean aOverrideReadOnly, boolean aClearMessages, boolean aTrackChanges, boolean aSkipValidIdentifierCheck, boolean aAtomicName) {
		// All seven control flags are passed to the page in declaration order.
		getPageValue().putStringOverride(aReference, aValue, aOverrideReadOnly, aClearMessages, aTrackChanges, aSkipValidIdentifierCheck, aAtomicName);
	}
	
	/**
	 * Described by Interface ClipboardPageAPI
	 */
	@Override
	public boolean isVirtualPage() {
		// Answers with a constant true and skips getPageValue, so it triggers no row check.
		return true;
	}
	
	@Override
	public String getString(boolean aIsSimpleReference, String aReference, boolean aAvoidAutoChain) {
		// Passes the simple-reference flag to the page with the reference and auto-chain flag.
		return getPageValue().getString(aIsSimpleReference, aReference, aAvoidAutoChain);
	}
	
	@Override
	public ClipboardProperty getIfPresent(boolean aIsAtomic, String aReference) {
		// The atomic flag is dropped; the call goes to this wrapper's one-argument getIfPresent,
		// which does its own page lookup.
		return getIfPresent(aReference);
	}

	@Override
	public ClipboardProperty getProperty(boolean aIsAtomic, String aReference) {
		// Same pattern: the atomic flag is dropped and the call goes to getProperty(String).
		return getProperty(aReference);
	}

	@Override
	public ClipboardProperty getProperty(boolean aIsAtomicReference, String aReference, boolean aIgnoreDeclaratives) {
		// Drops the atomic flag and uses the declarative-aware getProperty of this wrapper.
		return getProperty(aReference, aIgnoreDeclaratives);
	}	
	
	@Override
	public IClipboardPageChangeIndicator getPageChangeIndicator(String aID) {
		// No change indicator is available from this wrapper: each of the three indicator methods
		// returns null without a page lookup, so callers must accept null.
		return null;
	}

	@Override
	public IClipboardPageChangeIndicator getPageChangeIndicator() {
		return null;
	}

	@Override
	public IClipboardPageChangeIndicator attachPageChangeIndicator() {
		return null;
	}

	@Override
	public ClipboardProperty getIfPresent(boolean aIsAtomic, String aReference, boolean aAvoidAutoChain, boolean aAvoidJavaPropLookup) {
		// The atomic flag is dropped and the other flags go to the page's three-argument
		// getIfPresent.
		return getPageValue().getIfPresent(aReference, aAvoidAutoChain, aAvoidJavaPropLookup);
	}

	@Override
	public void putStringNoIdentifierCheck(String aReference, String aValue, boolean aForceBlank) {
		getPageValue().putStringNoIdentifierCheck(aReference, aValue);
	}

	@Override
	public String getStringIfPresent(String aReference, boolean aAvoidAutoChain, PropertyReference.I ref) {
		// The PropertyReference.I argument is not passed on; the lookup uses the reference string
		// and auto-chain flag only.
		return getPageValue().getStringIfPresent(aReference, aAvoidAutoChain);
	}

	@Override
	public String getString(String aReference, boolean aAvoidAutoChain, PropertyReference.I ref) {
		// As above, only the reference string and auto-chain flag reach the page.
		return getPageValue().getString(aReference, aAvoidAutoChain);
	}

	@Override
	public String getStringIfPresent(String aReference, boolean aAvoidAutoChain, boolean aIsSimpleReference) {
		// The simple-reference flag is not passed on; the two-argument lookup is used.
		return getPageValue().getStringIfPresent(aReference, aAvoidAutoChain);
	}

	@Override
	public Object getValueInTypeIfPresent(String aReference, boolean aAvoidAutoChain, PropertyReference.I ref, char type, boolean aCreateLeafProperty) {
		// Returns the property object that getIfPresent finds, typed as Object; the type and
		// leaf-creation arguments are not passed on.
		return getPageValue().getIfPresent(aReference, aAvoidAutoChain);
	}

	@Override
	public Object getValueInType(String aReference, boolean aAvoidAutoChain, PropertyReference.I ref, char type, boolean aCreateLeafProperty) {
		return getPageValue().getProperty(aReference, aAvoidAutoChain);
	}

	@Override
	public String getString(boolean aIsSimpleReference, String aReference, boolean aAvoidAutoChain, PropertyReference.I ref) {
		// The PropertyReference.I argument is dropped; the other three go to the page.
		return getPageValue().getString(aIsSimpleReference, aReference, aAvoidAutoChain);
	}

	@Override
	public void convertISODateTimeToPegaInternalFormat() {
		// Date-time conversion is done on the underlying page.
		getPageValue().convertISODateTimeToPegaInternalFormat();
	}

	@Override
	public String getJSON(String aReference, boolean aEncode, boolean aAllowEmptyProperties, boolean aEnableNumericJsonData) {
		// Adds the numeric JSON flag to the three-argument form and passes all four to the page.
		return getPageValue().getJSON(aReference, aEncode, aAllowEmptyProperties, aEnableNumericJsonData);
	}

	@Override
	public String getJSONWithMetaData() {
		// Metadata JSON is produced by the underlying page.
		return getPageValue().getJSONWithMetaData();
	}

	@Override
	public void clearChangeLists() {
	}

	@Override
	public Set<ReferencePropertyLink.I> getValidBackReferences(boolean aReturnCopyOfBackRefs) {
		// Returns null when no copy of the back references is requested.
		if (!aReturnCopyOfBackRefs)
			return null;
		// When a copy is requested the result is the immutable empty set, so adding to it throws
		// UnsupportedOperationException; callers that need to add must copy it first.
		return Collections.emptySet();
	}

	@Override
	public boolean hasBackReferences() {
		// Constant false, matching getValidBackReferences, which never returns any elements.
		return false;
	}

	@Override
	public boolean addLocalizedMessage(String aMsgDescr, String aFieldName) {
		// Passes null as the class name to the page's three-argument addMessage.
		return getPageValue().addMessage(aMsgDescr, aFieldName, null);
	}

	@Override
	public boolean addLocalizedMessageWithKey(String aMsgDescr, String aFieldName, String aPzInsKey) {
		// Likewise passes a null class name to the four-argument addMessageWithKey.
		return getPageValue().addMessageWithKey(aMsgDescr, aFieldName, null, aPzInsKey);
	}

	@Override
	public Object removeOverride(String aReference, boolean aOverrideProtection, boolean aTrackChange, boolean aBypassReadOnly) {
		// All override flags reach the page; the page's removal result is returned.
		return getPageValue().removeOverride(aReference, aOverrideProtection, aTrackChange, aBypassReadOnly);
	}

	@Override
	public boolean extendsEmbedJavaClassUnknown() {
		// Gives the same answer as extendsEmbedJavaClass, including its page lookup.
		return extendsEmbedJavaClass();
	}

	@Override
	public boolean isExpandedProperty(String aPropName) {
		// Reports true exactly when containsKey does for the name, so for this wrapper a property
		// counts as expanded whenever the page holds it.
		return containsKey(aPropName);
	}

	@Override
	public void expandPropertiesWithMessages() {
		// Expands the properties that carry messages on the underlying page.
		getPageValue().expandPropertiesWithMessages();
	}

	@Override
	public String getMessagesAll(ClipboardPage aPageRelativeTo) {
		return getPageValue().getMessagesAll();
	}

    @Override
    public void adoptJSONObjectWithMetaData(String json) throws InvalidStreamError {
       // Metadata JSON is adopted by the underlying page; InvalidStreamError reaches the caller
       // unchanged.
       getPageValue().adoptJSONObjectWithMetaData(json); 
    }

    @Override
    public void adoptJSONArrayWithMetaData(String json, String reference) throws InvalidStreamError {
       // The array JSON and its target reference go to the page together.
       getPageValue().adoptJSONArrayWithMetaData(json, reference);
    }

}
