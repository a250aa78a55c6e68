package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPropertyCollection;

import java.util.LinkedList;

/**
 * ClipboardPropertyCollectionImpl provides a concrete implementation of an ordered collection of Clipboard Properties.
 * <p>
 * It is a simple decoration of the <code>java.util.LinkedList</code> class.
 */

public class ClipboardPropertyCollectionImpl extends LinkedList implements ClipboardPropertyCollection
{
    private static final String VERSION = ModuleVersion.register ( "$Id: ClipboardPropertyCollectionImpl.java 594 2009-10-05 15:50:04Z devuser2 $"  );

    /**
     * Version for serialization
     */
    static final long serialVersionUID = 1605070119251920000L;
}
