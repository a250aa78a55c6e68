package com.lanritec.belvarex.priv.services.jsr94;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Holds the transaction codes placed in slot 0 of the request array passed to invokeEngine; the
 * engine side must agree on these values.
 */
public class JSR94Transaction
{
  /**
   * Copyright statement for JSR94Transaction.java.
   */
  public final static String COPYRIGHT =
    "Copyright (c) 2006 Example Vendor";

  /** Identification tag for this class.
   */
  public final static String VERSION =
    ModuleVersion.register("$Id: JSR94Transaction.java,v 1.3 2006/06/06 20:49:41 user1 Exp $");
    
  //
  // Transaction codes passed to the engine by the JSR94 implementation.
  //
  public static final int REGISTERRULEEXECUTIONSET = 0;
  /**
   * Values are positional and distinct; renumbering any of them changes what the engine executes.
   */
  public static final int DEREGISTERRULEEXECUTIONSET = 1;
  public static final int CREATERULESESSION = 2;
  public static final int GETREGISTRATIONS = 3;
  public static final int RELEASE = 4;
  public static final int RESET = 5;
  public static final int EXECUTERULES = 6;

}
