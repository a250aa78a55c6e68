package com.lanritec.belvarex.priv.clipboard;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.FilteredClipboardProperty;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Date;
import java.util.Set;

/**
 * Property operations beyond ClipboardProperty, where traceChange decides whether each change is
 * recorded.
 */
public interface PegaClipboardProperty extends ClipboardProperty {
  public static final String VERSION = ModuleVersion.register("$Id: PegaClipboardProperty.java 186951 2016-04-12 09:18:18Z DeveloperThree $");
 
  public void add(Object aValue, boolean traceChange);

  public boolean setValue( Object aValue, boolean traceChange );

  public boolean setValue( boolean aValue, boolean traceChange );
  public boolean setValue( Date aValue, boolean traceChange );
  public boolean setValue( double aValue, boolean traceChange );
  public boolean setValue( int aValue, boolean traceChange );
  public boolean setValue( BigDecimal aValue, boolean traceChange );

  /** Change the position of an item.
   * 
   * @param from The current position of the item.
   * @param to   The new position of the item.
   */
  public void reorder(int from, int to);

  public Set getPropertiesThatReference();

  public void setMode( char aMode ) ;
  
  public boolean isSpecialJavaProperty();
  /**
   * AbstractPRObjectWrapperExtended.prPut clears this flag around each element read and then sets
   * it again.
   */
  public void setAsSpecialJavaProperty(boolean b);

  /**  
   * 
   * @param aListKeys    Names of the key properties of the list.
   * @param aTraceChange Whether the change is tracked.
   */
  public void setListKeys(Set<String> aListKeys, boolean aTraceChange);
  /**
   * Looks up list entries whose key properties match the values in aKeys.
   */
  public FilteredClipboardProperty getFromListByKeys(StringMap aKeys);

public void moveToList(Object aValuebyRef);

public void moveToList(int aOriginIndex, Object aValue);

  /**
   * Returns the raw messages.
   */
  public String getRawMessages();

  /**
   * Method used to determine whether the Property is encrypted
   * @return boolean
   */
  public boolean isEncrypted();

}
