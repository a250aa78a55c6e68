package com.lanritec.belvarex.priv.services.jsr94;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import javax.rules.Handle;

/**
 * Handle marker with no state of its own; it only sets up logging.
 */
public class PRHandle
    implements Handle
    {
  /**
   * Copyright statement for PRHandle.java.
   */
  public final static String COPYRIGHT =
    "Copyright (c) 2003  Example Vendor";

  /** Identification tag for this class.
   */
  public final static String VERSION =
    ModuleVersion.register("$Id: PRHandle.java,v 1.1 2006/05/01 20:46:40 user2 Exp $");

  /** Serialization UID.
   */
  static final long serialVersionUID =
    1605070119251920000L;

  /** Cached class object used to create the log. */
  static Class handleClass;

  /** The log for this class. */
  private static final LogHelper oLog =
    new LogHelper(handleClass == null
                  ? (handleClass = classForName("com.lanritec.belvarex.priv.services.jsr94.PRHandle"))
                  : handleClass);
                  
  /** Class-loading helper for the log field initializer above.
   */
  static Class classForName(String pClassName)
  {
    // The name is a literal, so a missing class here means the deployment is broken. That is
    // reported as an error rather than a checked exception.
    try {
      return Class.forName(pClassName);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
