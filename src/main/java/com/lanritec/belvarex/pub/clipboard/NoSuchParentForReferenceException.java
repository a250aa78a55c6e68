package com.lanritec.belvarex.pub.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Thrown when a reference has no parent to resolve against.
 *
 * @see ClipboardProperty
 */
@SuppressWarnings({ "StaticVariableName", "WeakerAccess" })
public class NoSuchParentForReferenceException extends NoSuchReferenceException
{
  // Registering the revision string in a static initializer records this class with ModuleVersion
  // as soon as the class is loaded.
  static private final String VERSION =
      ModuleVersion.register("$Id: NoSuchParentForReferenceException.java 31 2009-06-24 13:38:04Z jsmith $");

  static final long serialVersionUID = 1605070119251920000L;

  /**
   * Constructs a NoSuchParentForReferenceException with the default detail message.
   */
  public NoSuchParentForReferenceException()
  {
    // Only the default constructor uses the fixed text "NoSuchReference"; passing it as the
    // message keeps it visible in getMessage.
    super("NoSuchReference");
  }

  /**
   * Constructs a NoSuchParentForReferenceException with the specified detail message.
   *
   * @param aMessage the detail message
   */
  public NoSuchParentForReferenceException(String aMessage)
  {
    super(aMessage);
  }
}
