package com.lanritec.belvarex.pub.clipboard;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * 
 * <p>
 * Covers most everything you could do with Pega-Rules-Property, except:
 * PropertyAttributes (many done w "getMode" tho), PropName, ClassID, some
 * messaging, get/set list, ValueListRef, PropOverrideValue. This is a
 * programmatic interface to Rule-Data-Objects, vaguely similar to all Rule-Html
 * stuff (uses methods) incl ElementAttrs.
 * 
 */
public interface ClipboardProperty extends Iterable<ClipboardProperty>
{
    /**
     * The interface constant registers the revision string at initialisation.
     */
    public final static String VERSION = ModuleVersion.register("$Id: ClipboardProperty.java 207693 2016-08-11 23:17:59Z devuser4 $"); //$NON-NLS-1$

    // LIST addition constants
    public final static int LIST_APPEND = -1;
    
    /**
     * Add an element to a group with the specified name.
     * If the element is a single value, then it will be added using setProperty
     * and setString depending on the type of object. If it is of class
     * Page or Property, then add will be used. If a group is being updated,
     * then the object can also be a Map, in which case values will be read
     * from the Map and added to the group. Keys are expected to match simple
     * field names in this general case. If the key is a Map which itself
     * contains one or more key-value pairs, then it will be updated and
     * then added to the group.
     * 
     * @param sKey the key value for the element
     * @param oElement the object to be added.
     * @throws InvalidParameterException when an object is added that was
     *   not of a supported type.
     * @throws IncompatibleClassException when a Map is passed in and the
     *   property being updated is not a group.
     */
    public void add(String sKey, Object oElement);

    /**
     * Remove an element from a group, using the provided key.
     * <p/>
     * When the underlying storage for the ClipboardProperty is a PropertyMap,
     * then each propIndex is unique and can be used to fetch a specific
     * element. When underlying storage is a List then this call is fully
     * functional when the provided key is numeric and represents the ordinal
     * value of the requested element (starting at 1), but the provided key is
     * ignored when the provided key is non-numeric, and the first element in
     * the list is removed.
     * 
     * @param key
     *            the key value for the element
     * @return the removed element
     */
    public Object remove(String key);

    /**
     * Remove an element from a group, using the provided index.
     * <p/>
     * The ClipboardProperty storage may be Map based or List based, the index
     * will be used as the ordinal value of the element. Indexing is 1 based
     * where the first element can be indexed with the value '1'. Using an index
     * of '0' for an element will yield an exception.
     * 
     * @param index the index of the element to be removed
     * @return the removed element
     * @throws IndexOutOfBoundsException when the provided index is outside the
     *        bounds of the ClipboardProperty.
     */
    public Object remove(int index);

    /**
     * This removes the property itself from the clipboard, not just its value.
     */
    public void removeFromClipboard(); //  = remove property from Clipboard

    /**
     * The result is a mode character code, so comparisons must use the character constants, not
     * mode names.
     */
    public char getMode(); // CharStatics PROP_MODE_INDIRECT etc.

    public String getModeName();

    /**
     * List elements and single properties have no name, so callers must not rely on a non-null
     * result from them.
     */
    public String getName(); // only (Map) group elements have a name, lists and
                             // single props do not

    public String getReference();

    public String getAbsoluteReference();

    public String getRelativeReference();
   
    public boolean isReadOnly();

    public char getType(); // CharStatics.TYPE_TEXT etc. (g-l)

    public String getTypeName(); // Text, FirstName, Page

    public int getMaxLength();

    public boolean hasAttrError(); // Error=true

    public boolean hasAttrIncompatible(); // IncompatibleValue=true

    public boolean hasAttrProtected(); // Protected=true

    /**
     * True means the property is defined rather than unknown.
     */
    public boolean hasAttrUndefined(); // NOT Undefined=false (ie not unknown,
                                       // ie absolutedict)

    public boolean hasGoodValue(); // BAD=false AND MISSING=false

    /**
     * Invalid here means defined and not in error, exactly as the trailing note reads; it is not
     * simply the opposite of hasValidValue.
     */
    public boolean hasInvalidValue(); // NOT Undefined(unknown) AND NOT Error

    public boolean hasValidValue(); // true if no errors, messages, missing etc.
                                   // (but defined and good)

    public ClipboardPage getPageValue(int i);

    public ClipboardPage getPageValue(String sSeekKey);

    public ClipboardProperty getPropertyValue(int i);

    public ClipboardProperty getPropertyValue(String sSeekKey);

    public String getStringValue(int i);

    public String getStringValue(String sSeekKey);

    public Object getObjectValue();
    public Object getObjectValue(int i);
    public Object getObjectValue(String sSeekKey);
    
    public int indexOf();

    /**
     * Empty covers missing, empty, bad and undefined alike, so a true result does not tell which
     * of these applies.
     */
    public boolean isEmpty(); // a PROPERTY is ISEMPTY if it MISSING or EMPTY
                              // or BAD or UNDEFINED

    public boolean isList();

    public boolean isGroup();

    public boolean isJavaObject();

    public boolean isPage();

    public boolean isBad(); // is defined but not much else either

    public boolean isModifiable(); // mode/type wise, PROP_MODE_KEY

    public boolean isScalar();

    public boolean isSpecial();

    public void addMessage(String sOverrideValue);

    public void addMessage(String sOverrideValue, String sCat);

    public void addMessageWithKey(String messageKey, String messageText);

    public void addMessageWithKey(String messageKey, String messageText,
            String qualifierName);

    public void clearMessages();

    public void clearAttrProtected();

    public void clearValue();

    public Iterator<ClipboardProperty> iterator();

    /**
     * The PegaAPI and uselenient overloads change only the conversion context or leniency, not the
     * stored value.
     */
    public boolean toBoolean();
    public boolean toBoolean(PegaAPI pega);
    public boolean toBoolean(boolean uselenient);
    
    public Date toDate();
    public Date toDate(PegaAPI pega);

	public double toDouble();
	public double toDouble(PegaAPI pega);
    
    public BigDecimal toBigDecimal();
    public BigDecimal toBigDecimal(PegaAPI pega);
    
    public int toInteger();
    public int toInteger(PegaAPI pega);

    @Override
    public String toString();
    public String toString(PegaAPI pega);

    public ClipboardPage getPageValue();

    public String getStringValue();
    public String getStringValue(boolean isBeanConversion);
    public String getStringValue(PegaAPI pega);

    /**
     * The precision applies to floating-point types such as doubles.
     */
    public int getDecimalPrecision(); // BelvaRex-PropertyMetaData-DecimalP
                                 // (g-l), for floats like doubles

    public String getEntryHandle(); // gets entry reference. connectname+
                                     // .Claimant.PxPriorPageInstructions*
                                     // (g,s)

    public String getEntryHandle(String suffix); // gets more complex entry
                                                  // reference. connectname+
                                                  // .Claimant.PxPriorPageInstructions*
                                                  // (g,s)
    
    public String getEntryHandle(boolean addName);
    
    public String getEntryHandle(boolean addName, boolean addIdxExpression);

    public String getMessages();
    public int getMessageCount();

    /**
     * Protection can be set on scalars only.
     */
    public void setAttrProtected(); // Protected = true (scalars only)

    public boolean setValue(boolean Value);

    public boolean setValue(Date lValue);

    public boolean setValue(double lValue);
    
    public boolean setValue(int lValue);

    public boolean setValue(BigDecimal dValue);

    public boolean setValue(Object oValue);
    
    public boolean setValueFromLocalizedString(String aLocale, String aValue);

    public boolean setValue(ClipboardProperty oValue);

    public void add(Object oValue);
    
    /**
     * The index starts at 1, and LIST_APPEND adds at the end.
     */
    public void add(int index, Object oValue);

    public int size();

    public ClipboardProperty getProperty(String sSeekKeyOrIndex);

    public ClipboardPage getParentPage();

    public ClipboardProperty getParentProperty();


    public ClipboardPage getTopLevelPage();

    public boolean seekValue(PublicAPI thr);

    public boolean seekValue(PublicAPI thr, boolean returnHidden);

    /**
     * This sets the entry code given by the caller for this property.
     */
    public void setEntryCode(String checkOutBoxCode);

    public String getLocalizedText();
    
    public String getLocalizedText(String sFormat);

    public String getStandardText(String sFormat);


    /**
     * Returns the string value of the element at the given index, starting from 1.
     * 
     * @param i the index of the element
     * @param sOverrideFlagOrder
     */
    public String getStringValue(int i, String sOverrideFlagOrder);


    public boolean isLightweight();
    
    /**
     * 
     * @return column names from a lightweight list
     */
    public List getColumnNames();
    
    public List getColumnInfos();
    
    public boolean moveValue(Object oObject);
    
    public boolean isListElement();
    
    public boolean isGroupElement();

    public void setQualifier(String sQualifier, String compareColumn);
    
    public String getQualifier( String sQualifier );
    /**
     * A reference property points at another clipboard location through a gateway rather than
     * holding its own value.
     */
    public void setAsReference(PRThread oThread, ClipboardProperty oFirstElement);
    
    public void setAsReference(PRThread oThread, ClipboardProperty oFirstElement, StringMap additionalQualifiers);

	public boolean resetReferenceInformation();
	public String getReferenceInformation();
	public boolean hasReference();
	
	public String getReferenceString();
	
	public boolean isDefinedAsReference();
	
	public String getGatewayPageName(ClipboardPage oPage, String sRelativeReference);
	
	/**
	 * Point the property to the provided reference string. 
	 * 
	 * @param oContextThread The main thread the new gateway is a part of.
	 * @param sReference A reference string like ".Name" or "Name" or ".Page.Name" or "Page.Name"
	 */
	public void setAsReference(PRThread oContextThread, String sReference);
	
	/**
	 * 
	 * Same as {@link ClipboardProperty#setAsReference(PRThread, String)}.
	 * with additional parameters.
	 * Uses these parameters to override any parameters set up in the thread.
	 * 
	 * @param oContextThread
	 * @param sReference
	 * @param oParameters
	 */
	public void setAsReference(PRThread oContextThread, String sReference, ParameterPage oParameters);

	/**
	 * 
	 * @param sJson JSON encoding of the lightweight list
	 */

	public void adoptLightweightList(String sJson);
	
	
}
