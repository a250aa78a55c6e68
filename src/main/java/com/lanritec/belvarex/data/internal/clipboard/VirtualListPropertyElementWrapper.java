/*
 * Presents one row of a virtual page list, held as a plain Java list of column values, as a
 * clipboard property so the rest of the platform can treat the row like an ordinary page element.
 * The list keeps one current in-memory row and one current class page, and every wrapper of that
 * list reads and writes through that shared page. Nearly every member first runs
 * validateAndLoadRowIfNeeded, which registers this wrapper as the list's element wrapper and
 * reloads this wrapper's row when a different row is current. It then forwards the call to the
 * page reached through mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.
 * The members near the end answer fixed values, route to another overload, or throw
 * UnsupportedOperationException instead of delegating.
 */
package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.data.external.access.VirtualPageList;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObjectImpl;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyEncryptor;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.clipboard.ReferenceAndContext;
import com.lanritec.belvarex.data.external.clipboard.ReferencePropertyLink;
import com.lanritec.belvarex.data.external.dictionary.PropertyInfoAPI;
import com.lanritec.belvarex.exec.external.util.collections.ListOfObject;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.FilteredClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.PageDirectory;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A class used to wrap Java array list rows of a Virtual Page List, that
 * represent a class page to the current row to the rest of the platform and
 * BelvaRex APIs.
 * 
 * <b>For all the methods in this class, make sure that as a first step, the validateAndLoadRowIfNeeded method is called, to point to the current row</b>
 * 
 */
public class VirtualListPropertyElementWrapper extends ClipboardObjectImpl implements ClipboardPropertyAPI, Serializable
{
	/**
	 * Initialized once per class load by passing the identifier string to ModuleVersion.register;
	 * the field holds whatever that call returns.
	 */
	private static final String VERSION = ModuleVersion.register("$Id: VirtualListPropertyElementWrapper.java 207693 2016-08-11 23:17:59Z devuser $");
	/**
	 * Serializing an instance also writes the non-transient fields mRowReference and
	 * mResultsProperty, so the runtime list and the results property must both be serializable or
	 * writeObject throws NotSerializableException.
	 */
	private static final long serialVersionUID = -4922415444599623468L;

	//Associated RowReference
    protected List<Object> mRowReference; 
    /**
     * Kept as ClipboardPropertyImpl because getmVL and loadRow are called on it. Every forwarding
     * method reaches the shared row page through getmVL() on this field, so a null here fails at
     * the first call.
     */
    protected ClipboardPropertyImpl mResultsProperty;
    /**
     * Becomes true only after removeFromClipboard has forwarded the removal without throwing;
     * nothing in this class resets it.
     */
    protected boolean isRowRemoved;


    /**
     * Keeps the row list by reference, and that matters because validateAndLoadRowIfNeeded
     * compares this exact list object with the list's current row. The cast makes any
     * ClipboardPropertyAPI that is not a ClipboardPropertyImpl fail here with ClassCastException,
     * while a null argument passes the cast and fails only on the first forwarded call.
     */
    public VirtualListPropertyElementWrapper(List<Object> rowAsList, ClipboardPropertyAPI aResultsProperty)
    {
        mRowReference = rowAsList;
        mResultsProperty = (ClipboardPropertyImpl)aResultsProperty;        
    }
        
    /**
     * Ensures that the Results property has this wrapper's row loaded.
     * 
     * This method performs the following actions:
     * 1. Sets this wrapper as the element wrapper hook of the virtual list
     * 2. If the virtual list's current in-memory row is not this wrapper's row, then it reloads
     * this row into the current class page
     */
    public void validateAndLoadRowIfNeeded()
	{
    	// Fetched again on every call rather than cached in a field, so the wrapper always works
    	// against the list object the results property currently holds.
    	ClipboardPropertyBase.VL virtualList = mResultsProperty.getmVL();
    	
    	// Set before the row check on every call, even when no reload follows, so the hook always
    	// names the wrapper that touched the list last; for example, calls through A, then B, then
    	// A leave the hook pointing at A.
    	virtualList.mVLElementWrapperReference = this;
    	// Compares object identity, not contents, so a distinct list with equal values still
    	// triggers loadRow. Example: wrappers A (row rA) and B (row rB) share one list; if
    	// A.getName() leaves rA current, a following B.size() finds rA != rB and calls loadRow(rB)
    	// before size reads the shared page.
    	if(virtualList.mCurrentInMemoryRow != mRowReference)
    	{     		
    		//We need to reload the RowData into the current class page.
    		mResultsProperty.loadRow(mRowReference);
    	}
	}
    
    /**
     * This is used for getting a class page for the current element
     */
    public ClipboardPage getPageValue ()
    {
    	// The row is loaded before construction so the new VirtualClipboardPageImplWrapper starts
    	// out on this row. Each call builds a fresh wrapper object, so two calls never return the
    	// same instance, and an == test between their results is false.
    	validateAndLoadRowIfNeeded();
    	//Need to create the virtual page that wraps this element
        return new VirtualClipboardPageImplWrapper (this);
    }
    
    /**
     * This method is used to expose the properties readable from the API's perspective of the ClipboardObject !
     */
    public ClipboardPropertyImpl getClipboardPropertyImpl(ClipboardProperty aTargetPropertyIfBeingCopied, ClipboardObject aParentPageIfTargetPropIsParentLess)
    {
        //Validate that you are on the right row - safe measure.
        validateAndLoadRowIfNeeded();

    	// Follows the same chain as every forwarding method below: results property, its list, the
    	// list's current class page, then that page's clipboard page object. The chain shows this
    	// row only because of the load just above.
    	return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.getClipboardPropertyImpl(aTargetPropertyIfBeingCopied, aParentPageIfTargetPropIsParentLess);
    }
        
    
    /**
     * As in every forwarding method, the load has to come first: going down the chain without it
     * would act on whichever row another wrapper of the same list loaded most recently.
     */
    public ClipboardPage getPageValue (int aIndex){
    	validateAndLoadRowIfNeeded();
    	return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.getPageValue(aIndex);
	}
    
    /**
     * changeTracking is passed on unchanged; addToList near the end of the class reaches this same
     * page call and hands its track-change flag over as this argument.
     */
    public void add (Object aValue, boolean changeTracking){
    	validateAndLoadRowIfNeeded();
    	mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.add(aValue, changeTracking);
    }
    
    /**
     * The setValue overloads that take aAvoidChangeTracking differ only in value type. Each one
     * calls the page overload of the same static type, so an int stays an int and a Date stays a
     * Date rather than going through the Object form.
     */
    public boolean setValue (Object aValue, boolean aAvoidChangeTracking)
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.setValue(aValue,aAvoidChangeTracking);
    }

    /**
     * A primitive boolean lands here, not in setValue(Object, boolean), because Java picks the
     * exact primitive overload at compile time.
     */
    public boolean setValue (boolean aValue, boolean aAvoidChangeTracking)
	{
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.setValue(aValue,aAvoidChangeTracking);
	}
 
    public boolean setValue (Date aValue, boolean aAvoidChangeTracking)
    {	
    	validateAndLoadRowIfNeeded();
    	return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.setValue(aValue, aAvoidChangeTracking);
    }
    
    public boolean setValue (double aValue, boolean aAvoidChangeTracking)
    {
    	validateAndLoadRowIfNeeded();
    	return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.setValue(aValue, aAvoidChangeTracking);  
    }
  
    public boolean setValue (int aValue, boolean aAvoidChangeTracking)
    {
    	validateAndLoadRowIfNeeded();
    	return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.setValue(aValue, aAvoidChangeTracking);
    }
    
    /**
     * The BigDecimal here is the imported class, not java.math.BigDecimal, so a java.math value
     * has no overload of its own and compiles against setValue(Object, boolean) instead.
     */
    public boolean setValue (BigDecimal aValue, boolean aAvoidChangeTracking) 
    {
    	validateAndLoadRowIfNeeded();
    	return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.setValue(aValue, aAvoidChangeTracking);
    }
    
    /**
     * The set comes from the page after this row is loaded; its raw Set type gives callers
     * unchecked elements.
     */
    public Set getPropertiesThatReference()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.getPropertiesThatReference();
    }
    
    /**
     * The special-Java-property flag is read from and written to the loaded row's page, not to
     * mResultsProperty, so it is per page rather than per whole list.
     */
    public boolean isSpecialJavaProperty(){
        validateAndLoadRowIfNeeded();
    	return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.isSpecialJavaProperty();
    }
    
    public void setAsSpecialJavaProperty(boolean aValue){
    	validateAndLoadRowIfNeeded();
    	mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.setAsSpecialJavaProperty(aValue);
    } 
    
    /**
     * Both the key set and the duplicates flag go to the page as given; this wrapper keeps no copy
     * of the keys.
     */
    public void setListKeys(Set<String> aKeys, boolean aAllowDuplicates)
    {
       validateAndLoadRowIfNeeded();
       mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.setListKeys(aKeys,aAllowDuplicates);
    }
    
    /**
     * The key lookup runs on the page for this row, and the filtered result is whatever that page
     * builds.
     */
    public FilteredClipboardProperty getFromListByKeys(StringMap aKeys)
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.getFromListByKeys(aKeys);
    }
    
    /**
     * Group adds and removes by subscript act on the loaded row's page; the removed value, or
     * whatever the page returns, is passed straight back.
     */
    public void add(String aGroupSubscript, Object aValue)
    {
       validateAndLoadRowIfNeeded();
       mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.add(aGroupSubscript,aValue);
    }
    
    public Object remove(String aGroupSubscript)
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.remove(aGroupSubscript);
    }
    
    /**
     * Index removal passes aIndex through with no range check here; any bounds handling belongs to
     * the page.
     */
    public Object remove(int aIndex)
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.remove(aIndex);
    }

    /**
     * Routes through remove(int), which performs the row load before forwarding.
     */
    @Override
    public Object remove(int aIndex, boolean aTrackChange, boolean aOverrideReadOnly) {
        return remove(aIndex);
    }
    
    /**
     * The removal acts on the page currently loaded, which is why the load must come first;
     * without it another row could be removed.
     */
    public void removeFromClipboard()
    {
       validateAndLoadRowIfNeeded();
       mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.removeFromClipboard();
       // Set only after the forwarded call returns, so if the removal throws, the flag stays
       // false.
       isRowRemoved = true;
    }
    
    /**
     * Mode, type and name are answered for the loaded row's page, not for the results property
     * that holds the whole list.
     */
    public char getMode()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.getMode();
    }
    
    public String getModeName()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.getModeName();
    }
    
    public String getName()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.getName();
    }
    
    /**
     * Reference strings come from the row page after loading; getRelativeReference further down
     * returns this same string.
     */
    public String getReference()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.getReference();
    }
    
    public String getAbsoluteReference()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.getAbsoluteReference();
    }
    
    /**
     * Read-only and attribute checks run on the row page, so two wrappers of one list can answer
     * differently because each loads its own row.
     */
    public boolean isReadOnly()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.isReadOnly();
    }
    
    public char getType()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.getType();
    }
    
    public String getTypeName()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.getTypeName();
    }
    
    /**
     * The length limit is read from the page after the load; setMaxLength further down writes
     * through the same page.
     */
    public int getMaxLength()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.getMaxLength();
    }
    
    public boolean hasAttrError()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.hasAttrError();
    }
    
    public boolean hasAttrIncompatible()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.hasAttrIncompatible();
    }
    
    public boolean hasAttrProtected()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.hasAttrProtected();
    }
    
    public boolean hasAttrUndefined()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.hasAttrUndefined();
    }
    
    /**
     * The value-state predicates are all answered by the loaded row's page, one page call each;
     * none of them combines flags here.
     */
    public boolean hasGoodValue()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.hasGoodValue();
    }
    
    public boolean hasInvalidValue()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.hasInvalidValue();
    }
    
    public boolean hasValidValue()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.hasValidValue();
    }
    
    /**
     * Subscript lookups pass aGroupSubscript through unchanged, and a missing subscript is handled
     * however the page handles it.
     */
    public ClipboardPage getPageValue(String aGroupSubscript)
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.getPageValue(aGroupSubscript);
    }
    
    /**
     * Indexed accessors pass aIndex through with no range check here.
     */
    public ClipboardProperty getPropertyValue(int aIndex)
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.getPropertyValue(aIndex);
    }
    
    public ClipboardProperty getPropertyValue(String aGroupSubscript)
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.getPropertyValue(aGroupSubscript);
    }
    
    public String getStringValue(int aIndex)
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.getStringValue(aIndex);
    }
    
    public String getStringValue(String aGroupSubscript)
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.getStringValue(aGroupSubscript);
    }
    
    /**
     * The no-argument getObjectValue reads the loaded row's value as an Object; the indexed and
     * subscripted forms below ask the page for one element.
     */
    public Object getObjectValue()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.getObjectValue();
    }
    
    public Object getObjectValue(int aIndex)
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.getObjectValue(aIndex);
    }
    
    public Object getObjectValue(String aGroupSubscript)
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.getObjectValue(aGroupSubscript);
    }
    
    /**
     * The position comes from the page after the load, not from any index into mRowReference.
     */
    public int indexOf()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.indexOf();
    }
    
    /**
     * Even a read-only predicate like this one loads the row first, so simply querying a wrapper
     * can change which row the list holds as current.
     */
    public boolean isEmpty()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.isEmpty();
    }
    
    public boolean isList()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.isList();
    }
    
    public boolean isGroup()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.isGroup();
    }
    
    public boolean isJavaObject()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.isJavaObject();
    }
    
    /**
     * isPage is answered by the row page, not fixed to true, even though getPageValue in this
     * class always returns a page wrapper.
     */
    public boolean isPage()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.isPage();
    }
    
    public boolean isBad()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.isBad();
    }
        
    public boolean isModifiable()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.isModifiable();
    }
    
    public boolean isScalar()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.isScalar();
    }
    
    public boolean isSpecial()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.isSpecial();
    }
    
    /**
     * Messages attach to the loaded row's page; calling without the load would attach them to
     * another row.
     */
    public void addMessage(String aMsgDescr)
    {
       validateAndLoadRowIfNeeded();
       mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.addMessage(aMsgDescr);
    }
    
    public void addMessage(String aMsgDescr, String aFieldName)
    {
       validateAndLoadRowIfNeeded();
       mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.addMessage(aMsgDescr, aFieldName);
    }
    
    /**
     * The instance key goes to the page together with the message text and, in the three-argument
     * form, the field name.
     */
    public void addMessageWithKey(String aMsgDescr, String aPzInsKey)
    {
       validateAndLoadRowIfNeeded();
       mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.addMessageWithKey(aMsgDescr, aPzInsKey);
    }
    
    public void addMessageWithKey(String aMsgDescr, String aFieldName, String aPzInsKey)
    {
       validateAndLoadRowIfNeeded();
       mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.addMessageWithKey(aMsgDescr, aFieldName, aPzInsKey);
    }
    
    /**
     * Clearing messages and protection acts on the loaded row only; other rows of the list keep
     * their messages.
     */
    public void clearMessages()
    {
       validateAndLoadRowIfNeeded();
       mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.clearMessages();
    }
    
    public void clearAttrProtected()
    {
       validateAndLoadRowIfNeeded();
       mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.clearAttrProtected();
    }
    
    /**
     * Clears the value of the loaded row's page; it does not remove the row from the list.
     */
    public void clearValue()
    {
       validateAndLoadRowIfNeeded();
       mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.clearValue();
    }
    
    /**
     * Only the creation of the iterator follows a row load; its later next calls go straight to
     * the page's iterator without passing through this wrapper.
     */
    public Iterator iterator()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.iterator();
    }
    /**
     * Routes to iterator(), which performs the row load.
     */
    public Iterator iterator(boolean aAvoidExpand)
    {
       return iterator();
    }
    
    /**
     * Conversions read the loaded row's value, and the overloads taking a default or an API object
     * pass those arguments straight through.
     */
    public boolean toBoolean()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.toBoolean();
    }
    
    public boolean toBoolean(PegaAPI aPega)
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.toBoolean(aPega);
    }
    
    public boolean toBoolean(boolean aDefault)
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.toBoolean(aDefault);
    }
    
    /**
     * The Date and number conversions below follow the same pattern, so their results always
     * describe the row that was just loaded.
     */
    public Date toDate()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.toDate();
    }
    
    public Date toDate(PegaAPI aPega)
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.toDate(aPega);
    }
    
    public double toDouble()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.toDouble();
    }
    
    public double toDouble(PegaAPI aPega)
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.toDouble(aPega);
    }
    
    public BigDecimal toBigDecimal()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.toBigDecimal();
    }
    
    public BigDecimal toBigDecimal(PegaAPI aPega)
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.toBigDecimal(aPega);
    }
    
    public int toInteger()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.toInteger();
    }
    
    public int toInteger(PegaAPI aPega)
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.toInteger(aPega);
    }
    
    public String toString(PegaAPI aPega)
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.toString();
    }
    
    /**
     * The string getters pass the API object or the auto-chain flag through unchanged.
     */
    public String getStringValue()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.getStringValue();
    }
    
    public String getStringValue(PegaAPI aPega)
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.getStringValue(aPega);
    }
    
    public int getDecimalPrecision()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.getDecimalPrecision();
    }
    
    /**
     * All four String getEntryHandle overloads load the row and forward their arguments unchanged;
     * the Object-returning form with a top page sits near the end of the class.
     */
    public String getEntryHandle()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.getEntryHandle();
    }
    
    public String getEntryHandle(String aPropertyReference)
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.getEntryHandle(aPropertyReference);
    }
    
    public String getEntryHandle(boolean aIncludeSubscripts)
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.getEntryHandle(aIncludeSubscripts);
    }
    
    public String getEntryHandle(boolean aIncludeSubscripts, boolean isNoteInputProperty)
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.getEntryHandle(aIncludeSubscripts, isNoteInputProperty);
    }
    
    /**
     * The message text and count both come from the page after one load each, so reading both
     * issues two row checks.
     */
    public String getMessages()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.getMessages();
    }
    
    public int getMessageCount()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.getMessageCount();
    }
    
    /**
     * Protection is set on the row page; clearAttrProtected above undoes it on the same page.
     */
    public void setAttrProtected()
    {
       validateAndLoadRowIfNeeded();
       mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.setAttrProtected();
    }
    
    /**
     * The one-argument setters call the page's one-argument setValue forms, which leave the
     * change-tracking choice to the page, unlike the two-argument overloads earlier.
     */
    public boolean setValue(boolean aValue)
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.setValue(aValue);
    }
    
    public boolean setValue(Date aValue)
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.setValue(aValue);
    }
    
    public boolean setValue(double aValue)
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.setValue(aValue);
    }
    
    public boolean setValue(int aValue)
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.setValue(aValue);
    }
    
    public boolean setValue(BigDecimal aValue)
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.setValue(aValue);
    }
    
    /**
     * A value whose static type is Object lands here even if it is a ClipboardProperty at runtime,
     * because Java chooses the overload at compile time.
     */
    public boolean setValue(Object aValue)
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.setValue(aValue);
    }
    
    /**
     * The locale and the text both go to the page, which does any parsing; nothing is parsed here.
     */
    public boolean setValueFromLocalizedString(String aLocale, String aValue)
    {
       validateAndLoadRowIfNeeded(); 
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.setValueFromLocalizedString(aLocale, aValue);
    }
    
    /**
     * An argument with static type ClipboardProperty selects this overload instead of
     * setValue(Object).
     */
    public boolean setValue(ClipboardProperty aValue)
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.setValue(aValue);
    }
    
    public void add(Object aValue)
    {
       validateAndLoadRowIfNeeded();
       mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.add(aValue);
    }
    
    /**
     * aAtPosition is forwarded exactly as given.
     */
    public void add(int aAtPosition, Object aValue)
    {
       validateAndLoadRowIfNeeded();
       mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.add(aAtPosition,aValue);
    }
    
    /**
     * expandedSize further down reuses this method, so both report the size seen by the loaded
     * row's page.
     */
    public int size()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.size();
    }
    
    /**
     * Reference resolution runs from the loaded row's page, so a relative reference resolves
     * against this row.
     */
    public ClipboardProperty getProperty(String aReference)
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.getProperty(aReference);
    }
        
    /**
     * Parent and top-level lookups start at the loaded row's page, so what they return depends on
     * where that page sits, not on mResultsProperty.
     */
    public ClipboardPage getParentPage()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.getParentPage();
    }
    
    public ClipboardProperty getParentProperty()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.getParentProperty();
    }
    
    public ClipboardPage getTopLevelPage()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.getTopLevelPage();
    }
    
    /**
     * aTools and aAlwaysRecompute pass through unchanged; any computing happens in the page.
     */
    public boolean seekValue(PublicAPI aTools)
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.seekValue(aTools);
    }
    
    public boolean seekValue(PublicAPI aTools, boolean aAlwaysRecompute)
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.seekValue(aTools,aAlwaysRecompute);
    }
    
    /**
     * The entry code is stored on the row page, so it is visible to later calls only while that
     * page serves this row.
     */
    public void setEntryCode(String aEntryCode)
    {
       validateAndLoadRowIfNeeded();
       mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.setEntryCode(aEntryCode);
    }
    
    /**
     * Localized and standard text lookups take their keys straight through to the page.
     */
    public String getLocalizedText()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.getLocalizedText();
    }
    
    public String getLocalizedText(String aString)
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.getLocalizedText(aString);
    }
    
    public String getStandardText(String aKey)
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.getStandardText(aKey);
    }
    
    public String getStringValue(int aIndex, String aPropertyName)
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.getStringValue(aIndex,aPropertyName);
    }
    
    public boolean isLightweight()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.isLightweight();
    }
    
    /**
     * Column names and column infos are listed by the page after the load; both return raw List
     * types.
     */
    public List getColumnNames()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.getColumnNames();
    }

    public List getColumnInfos()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.getColumnInfos();
    }

    /**
     * The move and reorder calls act on the row page with the arguments unchanged; indexes are not
     * checked here.
     */
    public boolean moveValue(Object aSourceValue)
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.moveValue(aSourceValue);
    }
    
    public void reorder(int sourceIndex, int targetIndex)
    {
       validateAndLoadRowIfNeeded();
       mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.reorder(sourceIndex,targetIndex);
    }
    
    public boolean isListElement()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.isListElement();
    }
    
    public boolean isGroupElement()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.isGroupElement();
    }

    /**
     * Qualifiers are set and read on the page after the load, so a qualifier set through one
     * wrapper is read back through the same page.
     */
    public void setQualifier(String aName, String aValue)
    {
       validateAndLoadRowIfNeeded();
       mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.setQualifier(aName,aValue);
    }
    
    public String getQualifier(String aName)
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.getQualifier(aName);
    }
        
    /**
     * Each setAsReference overload loads the row first, then passes on the thread plus either a
     * source property or a page name, with optional parameters.
     */
    public void setAsReference(PRThread aThread, ClipboardProperty aSourceProperty)
    {
       validateAndLoadRowIfNeeded();
       mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.setAsReference(aThread,aSourceProperty);
    }
    
    public void setAsReference(PRThread aThread, ClipboardProperty aSourceProperty, StringMap params)
    {
       validateAndLoadRowIfNeeded();
       mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.setAsReference(aThread,aSourceProperty, params);
    }
    
    /**
     * The reference checks and reset below run on the loaded row's page; each call does its own
     * row check.
     */
    public boolean resetReferenceInformation()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.resetReferenceInformation();
    }
    
    public String getReferenceInformation()
    {
        validateAndLoadRowIfNeeded();
        return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.getReferenceInformation();
    }
    
    public boolean hasReference()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.hasReference();
    }
    
    public String getReferenceString()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.getReferenceString();
    }
    
    public boolean isDefinedAsReference()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.isDefinedAsReference();
    }
    
    /**
     * Both aPage and aGatewayClass go to the page unchanged.
     */
    public String getGatewayPageName(ClipboardPage aPage, String aGatewayClass)
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.getGatewayPageName(aPage,aGatewayClass);
    }
    
    public void setAsReference(PRThread aThread, String aPageName)
    {
       validateAndLoadRowIfNeeded();
       mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.setAsReference(aThread,aPageName);
    }
    
    public void setAsReference(PRThread aThread, String aPageName, ParameterPage aParams)
    {
       validateAndLoadRowIfNeeded();
       mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.setAsReference(aThread,aPageName,aParams);
    }
    
    /**
     * The data transform name goes to the page; the lightweight-list adoption happens there.
     */
    public void adoptLightweightList(String aDataTransFormName)
    {
       validateAndLoadRowIfNeeded();
       mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.adoptLightweightList(aDataTransFormName);
    }
        
    public ClipboardPage getParentPageOrGroup()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.getParentPageOrGroup();
    }
        
    /**
     * getParent and the setParent overloads below act on the row page after the load.
     */
    public ClipboardObject getParent()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.getParent();
    }

    public void setParent (ClipboardObject aParent){
    	validateAndLoadRowIfNeeded();
        mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.setParent(aParent);
     }
    
    /**
     * The page directory comes from the row page.
     */
    public PageDirectory getDirectory()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.getDirectory();
    }
    
    
    /**
     * Top-level searches that exclude or require a class name pass that name straight through.
     */
    public ClipboardPage getTopLevelPage(String aExcludingClass){
    	validateAndLoadRowIfNeeded();
        return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.getTopLevelPage(aExcludingClass);
    }

    
	public String getTopLevelPageClass (String aExcludingClass){
		validateAndLoadRowIfNeeded();
		return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.getTopLevelPageClass(aExcludingClass);
	}
    
    
	public ClipboardPage getTopLevelPageOfClass (String aClass)	{
		validateAndLoadRowIfNeeded();
		return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.getTopLevelPageOfClass(aClass);
	}

	
	public boolean isInThreadFamily(){
		validateAndLoadRowIfNeeded();
		return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.isInThreadFamily();
	}
	
    public void setParent(ClipboardObject aParent, boolean aIsInThreadFamily){
    	validateAndLoadRowIfNeeded();
        mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.setParent(aParent,aIsInThreadFamily);
    }
    
    /**
     * Loads only this wrapper's row before comparing. If o is another wrapper of the same list and
     * the page calls methods on o, each such call loads o's row into the shared page.
     */
    public int compareTo(Object o){
    	validateAndLoadRowIfNeeded();
    	return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.compareTo(o);
    }
    
	/**
	 * The dictionary lookup runs for the page loaded for this row.
	 */
	public void lookupDictionaryDefinition(){
		validateAndLoadRowIfNeeded();
		mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.lookupDictionaryDefinition();
	}

    public void addDuringDatabaseList(Object aValue)
    {
       validateAndLoadRowIfNeeded();
       mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.addDuringDatabaseList(aValue);
    }

    public String getStringValue(boolean aAvoidAutoChain)
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.getStringValue(aAvoidAutoChain);
    }

    public String getRawMessages()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.getRawMessages();
    }

    /**
     * The tracking scope passes through unchanged; clearTracked and alreadyTracked further down
     * use the same page.
     */
    public void setTracked(int aScope)
    {
       validateAndLoadRowIfNeeded();
       mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.setTracked(aScope);
    }

    /**
     * Copying happens after the load, so the page being copied holds this row.
     */
    public ClipboardProperty copy()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.copy();
    }

    public void expandStream()
    {
       validateAndLoadRowIfNeeded();
       mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.expandStream();
    }

    /**
     * Forward and back references are read from the row page with one row check per call.
     */
    public List<ReferenceAndContext> getAllReferences()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.getAllReferences();
    }

    public ReferencePropertyLink.I getForwardReference()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.getForwardReference();
    }

    public void expandStream(boolean aExpandAllLevels)
    {
       validateAndLoadRowIfNeeded();
       mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.expandStream();
    }

    /**
     * The property info is set on the row page, and getPropertyInfo reads it back from the same
     * page.
     */
    public void setPropertyInfo(PropertyInfoAPI.I aPropertyInfo)
    {
       validateAndLoadRowIfNeeded();
       mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.setPropertyInfo(aPropertyInfo);
    }

    public PropertyInfoAPI.I getPropertyInfo()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.getPropertyInfo();
    }

    /**
     * checkMode and checkType are answered by the loaded page.
     */
    public char checkMode()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.checkMode();
    }

    public char checkType()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.checkType();
    }

    /**
     * Both clearMessage forms forward their source-id filters unchanged, and the page's boolean
     * result is returned.
     */
    public boolean clearMessage(String aSourceId)
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.clearMessage(aSourceId);
    }

    public boolean clearMessage(String aSourceIdMustStart, String[] aSourceIdDoesntStart)
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.clearMessage(aSourceIdMustStart, aSourceIdDoesntStart);
    }

    /**
     * aRelativeTo is passed through, so the reference string or object is built by the page
     * relative to that page.
     */
    public String getReference(ClipboardPage aRelativeTo)
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.getReference(aRelativeTo);
    }

    public PropertyReference.I getReferenceObject(ClipboardPage aRelativeTo)
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.getReferenceObject(aRelativeTo);
    }

    /**
     * The read-only flag is set on the row page; isReadOnly above reads it back through the same
     * page.
     */
    public void setIsReadOnly(boolean aValue)
    {
       validateAndLoadRowIfNeeded();
       mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.setIsReadOnly(aValue);
    }

    /**
     * Compatibility, initialization and validity setters each mark the loaded row's page, one page
     * call each.
     */
    public void setAsIncompatible()
    {
       validateAndLoadRowIfNeeded();
       mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.setAsIncompatible();
    }

    public void setAsCompatible()
    {
       validateAndLoadRowIfNeeded();
       mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.setAsCompatible();
    }

    public void setAsInitialized()
    {
       validateAndLoadRowIfNeeded();
       mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.setAsInitialized();
    }

    public void setAsInvalid()
    {
       validateAndLoadRowIfNeeded();
       mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.setAsInvalid();
    }

    public void setAsValid()
    {
       validateAndLoadRowIfNeeded();
       mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.setAsValid();
    }

    /**
     * Stream and value checks come from the row page after the load.
     */
    public boolean hasPropertyStream()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.hasPropertyStream();
    }

    public boolean hasValue()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.hasValue();
    }

    public boolean hasBackReference()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.hasBackReference();
    }

    /**
     * aReturnCopyOfBackRefs goes to the page, which decides whether the returned set is a copy.
     */
    public Set<ReferencePropertyLink.I> getValidBackReferences(boolean aReturnCopyOfBackRefs)
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.getValidBackReferences(aReturnCopyOfBackRefs);
    }

    /**
     * Both isEmpty overloads with flags pass them through unchanged.
     */
    public boolean isEmpty(boolean aAvoidAutoChain)
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.isEmpty(aAvoidAutoChain);
    }

    public boolean isEmpty(boolean aAvoidAutoChain, boolean aAvoidAssociationCheck)
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.isEmpty(aAvoidAutoChain, aAvoidAssociationCheck);
    }

    public boolean isString()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.isString();
    }

    public boolean isUnknown()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.isUnknown();
    }

    public boolean isIndistinctList()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.isIndistinctList();
    }

    public boolean isIndistinctGroup()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.isIndistinctGroup();
    }

    /**
     * Only the creation of this iterator follows a row load, as with iterator().
     */
    public Iterator iterator(int aIndex)
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.iterator(aIndex);
    }

    public boolean hasMessages()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.hasMessages();
    }

    public List getMessageList()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.getMessageList();
    }

    public void setAttrUndefined()
    {
       validateAndLoadRowIfNeeded();
       mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.setAttrUndefined();
    }

    /**
     * The limit, type and mode setters write to the row page without any range or value check
     * here.
     */
    public void setMaxLength(int aNewMaxLength)
    {
       validateAndLoadRowIfNeeded();
       mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.setMaxLength(aNewMaxLength);
    }

    public void setType(char aType)
    {
       validateAndLoadRowIfNeeded();
       mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.setType(aType);
    }

    public void setMode(char aMode)
    {
       validateAndLoadRowIfNeeded();
       mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.setMode(aMode);
    }

    /**
     * Passes null as the native value and routes to the six-argument overload, which performs the
     * row load.
     */
    public boolean setValueOverride(Object aValue, boolean aOverrideReadOnly, boolean aTrackChange, boolean aClearMessages, boolean aSetJavaWrapper)
    {
       return setValueOverride(aValue, null, aOverrideReadOnly, aTrackChange, aClearMessages, aSetJavaWrapper);
    }

    public boolean setValueOverride(Object aValue, Object aNativeValue, boolean aOverrideReadOnly, boolean aTrackChange, boolean aClearMessages, boolean aSetJavaWrapper)
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.setValueOverride(aValue, aNativeValue, aOverrideReadOnly, aTrackChange, aClearMessages, aSetJavaWrapper);
    }

    /**
     * The messages on the loaded row's page are kept by this setter.
     */
    public boolean setValueWithoutClearingMessages(Object aValue)
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.setValueWithoutClearingMessages(aValue);
    }

    public boolean hasAccessReserved()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.hasAccessReserved();
    }

    /**
     * The attribute text goes to the page for parsing, and getAttribute below reads it back.
     */
    public void parseAttribute(String aAttr)
    {
       validateAndLoadRowIfNeeded();
       mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.parseAttribute(aAttr);
    }

    public String getAttribute()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.getAttribute();
    }

    public void clearTracked(int aScope)
    {
       validateAndLoadRowIfNeeded();
       mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.clearTracked(aScope);
    }

    public boolean alreadyTracked(int aScope)
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.alreadyTracked(aScope);
    }

    /**
     * The dictionary definition is fetched by the loaded row's page.
     */
    public ImmutablePropertyInfo getPropertyInfoFromDictionary()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.getPropertyInfoFromDictionary();
    }

    /**
     * Pruning acts on the row page.
     */
    public void prune()
    {
       validateAndLoadRowIfNeeded();
       mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.prune();
    }

    /**
     * Debug text is built by the page after the load, so it describes this row.
     */
    public String toStringDebug()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.toStringDebug();
    }

    /**
     * Goes through toStringDebug, so printing or logging this object loads its row into the shared
     * list page as a side effect.
     */
    public String toString()
    {
       return toStringDebug();
    }

    public boolean hasValueBeenSet()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.hasValueBeenSet();
    }

    /**
     * The raw string comes from the page after the load, alongside the converting getters above.
     */
    public String getRawStringValue()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.getRawStringValue();
    }

    public void addMessage(String aSourceId, String aMsgDescr, String aPropName)
    {
       validateAndLoadRowIfNeeded();
       mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.addMessage(aSourceId, aMsgDescr, aPropName);
    }

    public void addMessageWithKey(String aSourceId, String aMsgDescr, String aFieldName, String aPzInsKey)
    {
       validateAndLoadRowIfNeeded();
       mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.addMessageWithKey(aMsgDescr, aFieldName, aPzInsKey);
    }

    /**
     * The adoptVirtualPageList overloads load the row, then pass on the thread, the container and
     * any mappings or cleanup flag.
     */
    public boolean adoptVirtualPageList(PRThread aThread, VirtualPageList aContainer)
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.adoptVirtualPageList(aThread, aContainer);
    }

    public boolean adoptVirtualPageList(PRThread aThread, VirtualPageList aContainer, boolean aCleanupVirtualList)
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.adoptVirtualPageList(aThread, aContainer, aCleanupVirtualList);
    }

    public boolean adoptVirtualPageList(PRThread aThread, VirtualPageList aContainer, ClipboardProperty aMappings, boolean aCleanupVirtualList)
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.adoptVirtualPageList(aThread, aContainer, aMappings, aCleanupVirtualList);
    }

    public String getReferencePageNameString()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.getReferencePageNameString();
    }

    /**
     * The internal page is created by the row page; this wrapper keeps no reference to it.
     */
    public ClipboardPage createInternalPage()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.createInternalPage();
    }

    public void resolveReferenceProperty()
    {
       validateAndLoadRowIfNeeded();
       mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.resolveReferenceProperty();
    }

    public void resolveReferenceProperty(IPRThread aThread)
    {
       validateAndLoadRowIfNeeded();
       mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.resolveReferenceProperty();
    }

    /**
     * The index and subscript forms of resolveReferenceProperty pass their argument through.
     */
    public void resolveReferenceProperty(int aIndex)
    {
       validateAndLoadRowIfNeeded();
       mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.resolveReferenceProperty(aIndex);
    }

    public void resolveReferenceProperty(String aSubscript)
    {
       validateAndLoadRowIfNeeded();
       mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.resolveReferenceProperty(aSubscript);
    }

    /**
     * The reference parent level is read from the row page.
     */
    public int getReferenceParentLevel()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.getReferenceParentLevel();
    }

    public boolean isVirtualProperty()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.isVirtualProperty();
    }

    /**
     * The virtual stream name and size figures are read from the page after the load.
     */
    public String getVirtualStreamName()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.getVirtualStreamName();
    }

    public int getEstimatedVirtualSize()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.getEstimatedVirtualSize();
    }

    public String getExpectedSize()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.getExpectedSize();
    }

    /**
     * The three arrays go to the page as the same objects, so any check that they line up is left
     * to the page.
     */
    public boolean sortVirtualPageList(String[] aSortKey, boolean[] aSortOrder, Method[] aComparators)
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.sortVirtualPageList(aSortKey, aSortOrder, aComparators);
    }

    /**
     * aRow is passed through; this path does not touch isRowRemoved, which only
     * removeFromClipboard sets.
     */
    public ClipboardProperty removeResultRow(int aRow)
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.removeResultRow(aRow);
    }

    /**
     * The page appends its values to aTarget, so the caller's list is changed in place.
     */
    public void appendValuesToList(ListOfObject aTarget)
    {
       validateAndLoadRowIfNeeded();
       mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.appendValuesToList(aTarget);
    }

    /**
     * Association, class name and transient checks all come from the loaded row's page.
     */
    public boolean isDefinedAsAssociation()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.isDefinedAsAssociation();
    }

    public String getClassName()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.getClassName();
    }

    /**
     * Returns the same string as getReference, row load included.
     */
    public String getRelativeReference()
    {
       return getReference();
    }

    public boolean isDefinedAsTransient()
    {
       validateAndLoadRowIfNeeded();
       return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.isDefinedAsTransient();
    }

    /**
     * Does nothing; the transient flag cannot be set through a row wrapper.
     */
    public void setIsDefinedAsTransient(char aValue){}

    /**
     * Returns the null character without a row load.
     */
    public char getIsTransientProperty(){return '\0';}

    /**
     * Delegates to size(), which performs the row load, so the expanded and plain sizes always
     * agree for a row wrapper.
     */
    public int expandedSize()
    {
       return size();
    }

    /**
     * Fixed false, with no row load.
     */
    public boolean isLightWeightList(){return false;}

    /**
     * Both moveToList overloads throw UnsupportedOperationException before any row load or hook
     * update.
     */
    public void moveToList(Object aValue)
    {
       throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
    }

    public void moveToList(int aAtPosition, Object aValue)
    {
       throw new UnsupportedOperationException("Virtual Page Lists do not support this method");
    }

    /**
     * Answers true without a row load, so callers can test this instead of checking the concrete
     * class.
     */
    public boolean isVirtualListPropertyElementWrapper(){return true;}
	
  //Section below are methods form ClipboardObjectAPI and the associated ClipboardObjectImpl implementation
  	public int getFeaturesApplicable(){return -1;}
  	/**
  	 * Always null, with no row load, whatever aTargetType asks for.
  	 */
  	public Object getNativeValue(boolean aAvoidAutoChain, ClipboardObject.DefaultValueForType aTargetType) {return null;}

  	/**
  	 * Routes to setValue(Object, boolean), which performs the row load.
  	 */
  	public boolean setValue(Object aValue, Object aNativeValue, boolean aAvoidChangeTracking) {
  		return setValue(aValue, aAvoidChangeTracking);
  	}

  	/**
  	 * Fixed true, with no row load.
  	 */
  	public boolean supportsDictionartValidations(){return true;}
  	
    /**
     * Returns null without a row load; the two-argument getValue below routes here, so both
     * overloads always yield null.
     */
    public Object getValue(char aCheckMode) {
    	return null;
    }
  	
  	/**
  	 * Always null; no qualifier map is kept on the wrapper itself.
  	 */
  	public HashStringMap getmRuntimeQualifierMap() {return null;}

	public Object getValue(char aCheckMode, boolean aAvoidAutoChain) {
		return getValue (aCheckMode);
	}
	
    /**
     * Both change-tracking hooks are empty, so calling them records nothing for this wrapper.
     */
    public void trackChangeForAJAXStreams(String aOldValue){}
	public void trackChange (String aOldValue){}
	
    /**
     * Fixed answers with no row load: the reference flag is always true and the duplicates flag
     * always false.
     */
    public boolean isReferenceIsValidFlag(){return true;}
    public boolean isDefAsAllowDuplicates(){return false;}
    
	/**
	 * Collections.emptyList is immutable, so a caller that tries to add to the result gets
	 * UnsupportedOperationException.
	 */
	public List getListValues()
	{
		return Collections.emptyList();
	}
	
	/**
	 * Always false, with no row load and no change to any name.
	 */
	public boolean setName (String aName, boolean aAllowNullName, boolean aFromStorageForm, boolean aSkipValidIdentiferCheck){ return false; }
	public void addToList(boolean aUsePosition, int aAtPosition, Object aValue, boolean aBypassReadOnly, boolean aTrackChange, boolean aExpandingStream){
		//The position is ignored; the value is added to the current row's page.
		validateAndLoadRowIfNeeded();
		// aTrackChange becomes the change-tracking flag of the page's two-argument add.
		mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.add(aValue,aTrackChange);
	}
	/**
	 * Returns Object rather than String, passing back whatever the page's top-page form returns.
	 */
	public Object getEntryHandle (ClipboardPage aTopPage, boolean aIncludeSubscripts){
		validateAndLoadRowIfNeeded();
		return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.getEntryHandle(aTopPage, aIncludeSubscripts);
	}
    
    /**
     * The raw message rows come back as string arrays read after the load.
     */
    public List<String[]> getMessageListInternal (){
    	validateAndLoadRowIfNeeded();
		return mResultsProperty.getmVL().mVirtualCurrentClassPage.mVirtualClipboardPage.getMessageListInternal();
    }
	/**
	 * Fixed false, with no row load.
	 */
	public boolean isNewGenProperty(){return false;}
	/**
	 * Returns this wrapper itself, so the fail-safe form keeps the row-loading behaviour.
	 */
	public ClipboardPropertyAPI getFailSafeProperty(){ return this; }
	/**
	 * Never null from this class: it routes to getPageValue, which always builds a new page
	 * wrapper.
	 */
	public ClipboardPage getPageValueIfPresent(){
		return getPageValue();
	}
	/**
	 * Always null, with no row load.
	 */
	public VirtualPageList getVirtualListContainer() { return null; }

	/**
	 * Throws UnsupportedOperationException before any row load; isEncrypted answers false to
	 * match.
	 */
	public void encrypt(ClipboardPropertyEncryptor aEncryptable) {
		throw new UnsupportedOperationException();
	}
	public boolean isEncrypted() {
		return false;
	}	
}
