package com.lanritec.belvarex.pub.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * PRObjectWrapper interface is intended to wrap an Object
 * into a managed object that can then be accessed from within Pega applications.
 */
public interface PRObjectWrapper
{
  /**
   * The registered identifier is fixed when the interface is first loaded and is shared by all
   * implementations.
   */
  public static final String VERSION
    = ModuleVersion.register("$Id: PRObjectWrapper.java 0 2019-10-10 14:59:53Z - $");
  public static final String COPYRIGHT = "Copyright (c) 2003  Acme Software Ltd.";

  /**
   * Method called to add a value to a 1D list of objects (PagePropertyList)
   * 
   * @param thread Handle to the implementation of PublicAPI.
   * @param aProperty Property handle.
   * @param propName Property to access within this wrap object.
   * @param index Index within propname to add the specified value.
   * @param anObject Object to add to the 1D list.
   */
  public void prAdd(PublicAPI thread, ClipboardProperty aProperty, String propName, int index, PRObjectWrapper anObject);
  /**
   * Method called to add a value to a 1D list of objects (PagePropertyList)
   * 
   * @param thread Handle to the implementation of PublicAPI.
   * @param aProperty Property handle.
   * @param propName Property to access within this wrap object.
   * @param index Index within propname to add the specified value.
   * @param anObject String value for the object's add
   */
  public void prAdd(PublicAPI thread, ClipboardProperty aProperty, String propName, int index, String anObject);
  /**
   * Method called to clear a 1D list of objects (PagePropertyList)
   * 
   * @param thread Handle to the implementation of PublicAPI.
   * @param aProperty Property handle.
   * @param propName Property to access within this wrap object.
   */
  public void prClear(PublicAPI thread, ClipboardProperty aProperty, String propName);
  /**
   * Method called to copy this object
   * 
   * @return a copy of the PRObjectWrapper.
   */
  public PRObjectWrapper prCopy();
  /**
   * Method called to retrieve a string value from a field of the object
   * 
   * @param thread Handle to the implementation of PublicAPI.
   * @param aProperty Property handle.
   * @param propName Property to access within this wrap object.
   * @return A string value of the named property.
   */
  public String prGet(PublicAPI thread, ClipboardProperty aProperty, String propName);
  /**
   * Method called to retrieve a string value from a 1D list within this PRObjectWrapper instance
   * 
   * @param thread Handle to the implementation of PublicAPI.
   * @param aProperty Property handle.
   * @param propName Property to access within this wrap object.
   * @param index Index within propname to retrieve the sub-object.
   * @return A string value of the named property.
   */
  public String prGet(PublicAPI thread, ClipboardProperty aProperty, String propName, int index);
  /**
   * Method called to construct a new PRObjectWrapper instance from a field of this object.
   * 
   * @param thread Handle to the implementation of PublicAPI.
   * @param aProperty Property handle.
   * @param propName Property to access within this wrap object.
   * @return A new PRObjectWrapper handle that can be returned to Pega Applications.
   */
  public PRObjectWrapper prGetNew(PublicAPI thread, ClipboardProperty aProperty, String propName);
  /**
   * Method called to retrieve a handle to an object within this instance
   * 
   * @param thread Handle to the implementation of PublicAPI.
   * @param aProperty Property handle.
   * @param propName Property to access within this wrap object.
   * @return A new Object handle that can be returned to Pega Applications.
   */
  public PRObjectWrapper prGetObject(PublicAPI thread, ClipboardProperty aProperty, String propName);
  /**
   * Method called to retrieve a handle to an object within a 1D list in this 
   * PRObjectWrapper instance
   * 
   * @param thread Handle to the implementation of PublicAPI.
   * @param aProperty Property handle.
   * @param propName Property to access within this wrap object.
   * @param index Index within propname to retrieve the sub-object.
   * @return A new Object handle that can be returned to Pega Applications.
   */
  public PRObjectWrapper prGetObject(PublicAPI thread, ClipboardProperty aProperty, String propName, int index);
  /**
   * Returns the underlying wrapped object.
   */
  public Object prGetWrappedObject();
  /**
   * Method called to remove a value from a 1D list of objects (PagePropertyList)
   * 
   * @param thread Handle to the implementation of PublicAPI.
   * @param aProperty Property handle.
   * @param propName Property to access within this wrap object.
   * @param index Index within propname of the value to remove.
   */
  public void prRemove(PublicAPI thread, ClipboardProperty aProperty, String propName, int index);
  /**
   * Method called to accept a value from Pega Applications and set this
   * to a named field within the underlying object.
   * 
   * @param thread Handle to the implementation of PublicAPI.
   * @param aProperty Property handle.
   * @param propName Property to access within this wrap object.
   * @param value String value for this object's member.
   * @return returns true if the value was set, returns false otherwise.
   */
  public boolean prSet(PublicAPI thread, ClipboardProperty aProperty, String propName, String value);
  /**
   * Method called to accept a value from Pega Applications and set this
   * to a named field within the underlying object.
   * 
   * @param thread Handle to the implementation of PublicAPI.
   * @param aProperty Property handle.
   * @param propName Property to access within this wrap object.
   * @param index Index within propname to set the sub-object.
   * @param value String value for this object's member.
   * @return returns true if the value was set, returns false otherwise.
   */
  public boolean prSet(PublicAPI thread, ClipboardProperty aProperty, String propName, int index, String value);
  /**
   * Method called to accept a value from Pega Applications and set this
   * to a named field within the underlying object.
   * 
   * @param thread Handle to the implementation of PublicAPI.
   * @param aProperty Property handle.
   * @param propName Property to access within this wrap object.
   * @param sub_object Object for this object's member.
   * @return returns true if the value was set, returns false otherwise.
   */
  public boolean prSet(PublicAPI thread, ClipboardProperty aProperty, String propName, PRObjectWrapper sub_object);
  /**
   * Method called to accept a value from Pega Applications and set this
   * to a named field within the underlying object.
   * 
   * @param thread Handle to the implementation of PublicAPI.
   * @param aProperty Property handle.
   * @param propName Property to access within this wrap object.
   * @param index Index within propname to set the sub-object.
   * @param sub_object Object for this object's member.
   * @return returns true if the value was set, returns false otherwise.
   */
  public boolean prSet(PublicAPI thread, ClipboardProperty aProperty, String propName, int index, PRObjectWrapper sub_object);
  /**
   * Method called to get the cardinality of a 1D list in this 
   * PRObjectWrapper instance
   * 
   * @param thread Handle to the implementation of PublicAPI.
   * @param aProperty Property handle.
   * @param propName Property to access within this wrap object.
   * @return size of the 1D list returned by the propName.
   */
  public int prSize(PublicAPI thread, ClipboardProperty aProperty, String propName);
}
