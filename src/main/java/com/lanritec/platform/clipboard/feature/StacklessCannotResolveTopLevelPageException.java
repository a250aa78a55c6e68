/*
 * Unchecked exception for a property whose top-level page cannot be resolved; it only forwards the
 * message and the property reference unchanged to its superclass.
 */
package com.lanritec.platform.clipboard.feature;

import com.lanritec.belvarex.data.external.clipboard.StacklessUnsupportedOperationException;
import com.lanritec.belvarex.priv.ModuleVersion;

public class StacklessCannotResolveTopLevelPageException extends StacklessUnsupportedOperationException {
    private static final long serialVersionUID = 1L;
    /** Version information */
    private static final String VERSION = ModuleVersion.register("$Id:$");
    
    public StacklessCannotResolveTopLevelPageException(String aMessage, String aPropReference)
    {
      super(aMessage, aPropReference);
    }
}
