/*
 * Checked exception for multichannel operations, with the usual constructors that take a message,
 * a message and a cause, or only a cause.
 */
package com.lanritec.belvarex.priv.multichannel;

import com.lanritec.belvarex.priv.ModuleVersion;

public class MultichannelException extends Exception {
  public static final String COPYRIGHT = "Copyright (c) 2018 Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: MultichannelException.java 0 2019-10-10 14:59:47Z - $");
  
  /**
   * A fixed serialVersionUID keeps serialized instances compatible across builds of this class.
   */
  private static final long serialVersionUID = 7859011858481166877L;

  public MultichannelException(String message) {
    super(message);
  }

  public MultichannelException(String message, Throwable cause) {
    super(message, cause);
  }

  public MultichannelException(Throwable cause) {
    super(cause);
  }
}
