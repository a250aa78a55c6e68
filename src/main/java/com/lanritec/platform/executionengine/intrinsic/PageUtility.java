package com.lanritec.platform.executionengine.intrinsic;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Utility to manage attributes of pages
 *
 */
public interface PageUtility {

    /** Class version */
    public static final String VERSION = "$Id:$";
    /** Copyright string */
    public static final String COPYRIGHT = "Copyright (c) 2019  Acme Corp." ;
    
    /**
      * Removes the given ClipboardPage {@code clipboardPage} from the clipboard.
      * 
      * @param clipboardPage
      *            ClipboardPage object which is to be removed.
      */
    public void removePageFromClipboard(ClipboardPage clipboardPage);
    
}
