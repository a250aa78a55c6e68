package com.lanritec.platform.executionengine.intrinsic;

import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

/**
 * Utility to manage attribute of properties
 *
 */
public interface PropertyUtility {

    /** Class version */
    public static final String VERSION = "$Id:$";
    
    /**
      * Removes the given ClipboardProperty {@code clipboardProperty} from the clipboard.
      * 
      * @param clipboardProperty
      *            Clipboardproperty object which is to be removed
      */
    public void removePropertyFromClipboard(ClipboardProperty clipboardProperty);
    
}
