/*
 * Package-private unchecked exception that takes only a message. Because it extends
 * IllegalStateException, it can be thrown without a throws clause and still be caught by its own
 * type.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine.cbi;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Internal use only - signals that an authorization change requires a retry
 */
class AuthorizationChangeRequiresRetry extends IllegalStateException {

  public static final String COPYRIGHT = "Copyright (c) 2010  Example Vendor";
  public static final String VERSION = ModuleVersion.register("$Id: AuthorizationChangeRequiresRetry.java 0 2019-10-10 14:59:00Z - $");

  static final long serialVersionUID = -1848914784093119416L;

  public AuthorizationChangeRequiresRetry(String aMessage) {
    super(aMessage);
  }
} // AuthorizationChangeRequiresRetry
