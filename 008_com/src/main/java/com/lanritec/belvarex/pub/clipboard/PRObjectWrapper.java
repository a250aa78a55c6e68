package com.lanritec.belvarex.pub.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * Implement for an object that can be stored in a {@link ClipboardProperty} and manipulated through it.
 */
public interface PRObjectWrapper
{
   /** Class file version tracking */
  static public final String VERSION = ModuleVersion.register("$Id: PRObjectWrapper.java 69724 2013-09-24 19:19:02Z DanaWhite $");

  /**
   * Append the given {@link PRObjectWrapper} <code>value</code> into this complex object at the specified
   * {@code indexOrName}.
   * 
   * @param ctxThis the current runtime context
   * @param ownerProperty the ownerProperty responsible for creating the object in the clipboard
   * @param indexOrName the desired index or canonical name of the sub-object
   * @param oxType the object type for creating new sub-objects
   * @param value the object to set at the specified index or name
   */
  void prAdd(PublicAPI ctxThis, ClipboardProperty ownerProperty, String indexOrName, int oxType, PRObjectWrapper value);

  /**
   * Add the specified {@code value} to a PageList property identified by {@code indexOrName}.
   */
  void prAdd(PublicAPI ctxThis, ClipboardProperty ownerProperty, String indexOrName, int oxType, String value);

  /**
   * Remove all entries from a PageList property identified by {@code indexOrName}.
   */
  void prClear(PublicAPI ctxThis, ClipboardProperty ownerProperty, String indexOrName);

  /**
   * Create a deep copy of the PRObjectWrapper and return it
   */
  PRObjectWrapper prCopy();

  /**
   * Get the String value associated with the specified {@code indexOrName}.
   */
  String prGet(PublicAPI ctxThis, ClipboardProperty ownerProperty, String indexOrName);

  /**
   * Get the String value of a PageList property identified by {@code indexOrName} for the given {@code oxType}.
   */
  String prGet(PublicAPI ctxThis, ClipboardProperty ownerProperty, String indexOrName, int oxType);

  /**
   * Get a defined object value as if it were just newly created.
   */
  PRObjectWrapper prGetNew(PublicAPI ctxThis, ClipboardProperty ownerProperty, String indexOrName);

  /**
   * Get the {@link PRObjectWrapper} attached to this object at the specified canonical name.
   */
  PRObjectWrapper prGetObject(PublicAPI ctxThis, ClipboardProperty ownerProperty, String indexOrName);

  /**
   * Get the {@link PRObjectWrapper} value of the element at the specified index or name.
   * 
   * @param indexOrName the desired index or name of the sub-object
   */
  PRObjectWrapper prGetObject(PublicAPI ctxThis, ClipboardProperty ownerProperty, String indexOrName, int oxType);

  /**
   * Get the wrapped object
   */
  Object prGetWrappedObject();

  /**
   * Removes the item identified by {@code indexOrName} of the given {@code oxType}.
   */
  void prRemove(PublicAPI ctxThis, ClipboardProperty ownerProperty, String indexOrName, int oxType);

  /**
   * Set the String value associated with the specified {@code indexOrName}.
   */
  boolean prSet(PublicAPI ctxThis, ClipboardProperty ownerProperty, String indexOrName, String aValue);

  /**
   * Add the specified {@code value} to a PageList property identified by {@code indexOrName} at the specified {@code
   * index}.
   */
  boolean prSet(PublicAPI ctxThis, ClipboardProperty ownerProperty, String indexOrName, int index, String aValue);

  /**
   * Set the PRObject value associated with the specified {@code indexOrName}.
   * 
   * @param indexOrName the desired index or name of the sub-object
   * @param value the object to set at the specified index or name
   */
  boolean prSet(PublicAPI ctxThis, ClipboardProperty ownerProperty, String indexOrName, PRObjectWrapper value);

  /**
   * Add the specified {@code value} to a PageList property identified by {@code indexOrName} at the specified {@code
   * index}.
   */
  boolean prSet(PublicAPI ctxThis, ClipboardProperty ownerProperty, String indexOrName, int index,
                PRObjectWrapper value);

  /**
   * Returns the size of a PageList property identified by {@code indexOrName}
   */
  int prSize(PublicAPI ctxThis, ClipboardProperty ownerProperty, String indexOrName);
}
