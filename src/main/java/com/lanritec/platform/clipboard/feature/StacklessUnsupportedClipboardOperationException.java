/*
 * Unchecked exception for an unsupported clipboard operation; the constructor hands the message
 * and the affected property reference unchanged to its superclass.
 */
package com.lanritec.platform.clipboard.feature;

import com.lanritec.belvarex.data.external.clipboard.StacklessUnsupportedOperationException;
import com.lanritec.belvarex.priv.ModuleVersion;

public class StacklessUnsupportedClipboardOperationException extends StacklessUnsupportedOperationException
{
  private static final long serialVersionUID = 1L;
  /** Version information */
  private static final String VERSION = ModuleVersion.register("$Id:$");

  public StacklessUnsupportedClipboardOperationException(String aMessage, String aPropReference)
  {
    super(aMessage, aPropReference);
  }
}
