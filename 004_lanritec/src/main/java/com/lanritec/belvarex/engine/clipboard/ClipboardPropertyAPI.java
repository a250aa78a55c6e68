/*
 * Declares the engine-side contract for a clipboard property, layered on the public
 * ClipboardProperty view, ClipboardObject and Comparable. It groups value setters with override
 * switches, validity markers, message handling, property-info and dictionary access, stream
 * expansion and reference resolution. It also fixes single-character status codes and a shared
 * fallback date for implementations to use.
 */
package com.lanritec.belvarex.engine.clipboard;

import com.lanritec.belvarex.engine.dictionary.PropertyInfoImpl;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Comparable is used raw, so implementations provide compareTo(Object) and must cast the argument
 * themselves.
 */
public interface ClipboardPropertyAPI extends ClipboardProperty, ClipboardObject, Comparable 
{
    String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  public static final String VERSION = "$Id: ClipboardPropertyAPI.java,v 1.15 2006/10/02 18:01:55 devtwo Exp $";
   
    /**
     * Status codes are single characters, and VALUEIS_NONE is a space rather than '\0', so code
     * comparing against it must treat a blank character as that value.
     */
    public static final char VALUEIS_NONE          = ' ';
    public static final char VALUEIS_INITIALIZED   = 'I';
    public static final char VALUEIS_VALID         = 'V';
    public static final char VALUEIS_EXTERNAL      = 'X';

    /**
     * Zero milliseconds from the epoch; because java.util.Date is mutable and this is one shared
     * instance, calling a setter on it changes the value every user of the constant sees.
     */
    public static final Date oFallbackDate         = new Date(0L);

    public void addDuringDatabaseList(Object v);

    public String getRawMessages();
    public void setTracked(int flag);
    public ClipboardProperty copy();
    public void expandStream();
    public void expandStream(boolean forceExpand);
    public void setPropertyInfo(PropertyInfoImpl pi);
    public PropertyInfoImpl getPropertyInfo();
    public char checkMode();
    public char checkType();
    public boolean clearMessage(String fieldName);
    public String getReference(ClipboardPage basePage);
    public PropertyReference getReferenceObject(ClipboardPage basePage);
    public void setIsReadOnly(boolean b);
    public void setAsIncompatible();
    public void setAsCompatible();
    public void setAsInitialized();
    public void setAsInvalid();
    public void setAsValid();
    public boolean hasPropertyStream();
    public boolean hasValue();
    /**
     * This variant lets the caller decide whether cached objects count toward emptiness.
     */
    public boolean isEmpty(boolean ignoreCacheObjects);
    public boolean isString();
    public boolean isUnknown();
    public boolean isIndistinctList();
    public boolean isIndistinctGroup();
    public Iterator iterator(int iteratorMode);
    public boolean hasMessages();
    public List getMessageList();
    public void setAttrUndefined();
    public void setMaxLength(int length);
    public void setType(char aType);
    public void setMode(char aMode);

    /**
     * The boolean switches are positional and all of the same type, so swapping two arguments
     * still compiles; the six-argument overload adds a final force flag.
     */
    public boolean setValueOverride(Object newValue, boolean clearMessages, boolean checkEntryCodes, boolean skipValidation, boolean doNotUseDatabase);
  public boolean setValueOverride(Object newValue, boolean clearMessages, boolean checkEntryCodes, boolean skipValidation, boolean doNotUseDatabase, boolean force);

    public boolean setValueWithoutClearingMessages(Object newValue);

  public boolean hasAccessReserved();
  public void parseAttribute(String attrName);

  public String getAttribute();

  public void clearTracked(int flag);
  public boolean alreadyTracked(int flag);
  
  public ImmutablePropertyInfo getPropertyInfoFromDictionary();  
  
  public void prune();
  public String toStringDebug();
  public boolean hasValueBeenSet();
  public String getRawStringValue();
  
  public void addMessage(String keyString, String msg, String level);
  
  public String getReferencePageNameString();
  public ClipboardPage createInternalPage();
  
  public void resolveReferenceProperty();
  public void resolveReferenceProperty(int newRefLevel);
  public void resolveReferenceProperty(String newRefClassName);
  public int getReferenceParentLevel();
}
