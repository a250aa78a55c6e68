package com.lanritec.belvarex.pub.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

/**
 * This is a parent class for exceptions thrown when a reference cannot be resolved.
 * 
 * @see com.lanritec.belvarex.pub.clipboard.NoSuchParentForReferenceException
 */
@SuppressWarnings({ "WeakerAccess", "StaticVariableName" })
public class NoSuchReferenceException extends PRRuntimeException
{

  // Registered at class load, so every subclass loading also registers this class first.
  static private final String VERSION =
      ModuleVersion.register("$Id: NoSuchReferenceException.java 31 2009-06-24 13:38:04Z jsmith $");

  // Shares its serialVersionUID value with the other clipboard exceptions; changing it breaks
  // deserialization of previously serialized instances.
  static final long serialVersionUID = 1605070119251920000L;

  /**
   * Constructs a NoSuchReferenceException with the default detail message.
   */
  public NoSuchReferenceException()
  {
    super("NoSuchReference");
  }

  /**
   * Constructs a NoSuchReferenceException with the specified detail message.
   * 
   * @param aMessage the detail message
   */
  public NoSuchReferenceException(String aMessage)
  {
    // The two-argument superclass form is used here, so a supplied message is paired with the
    // fixed "NoSuchReference" key rather than replacing it.
    super("NoSuchReference",aMessage);
  }
}
