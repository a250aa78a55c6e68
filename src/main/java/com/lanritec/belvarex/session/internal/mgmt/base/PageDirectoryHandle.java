package com.lanritec.belvarex.session.internal.mgmt.base;

import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A PageDirectoryHandle implementer is responsible to return a ClipboardLevel (node, requestor, thread) page directory given a ClipboardObject
 *
 */
public abstract class PageDirectoryHandle {
	
	private static final String VERSION = ModuleVersion.register("$Id: PageDirectoryHandle.java 105705 2014-09-19 07:00:19Z UserCharlie $");
	
    /**
     * Returns the page directory of the level that owns the given object.
     */
    protected abstract PageDirectoryInternal getPageDirectoryInternal(ClipboardObject owner);
    
    /**
     * Returns null unless a subclass supports thread families.
     */
    protected PageDirectoryInternal getPageDirectoryInternalForFamily(String aFamilyName, ClipboardObject owner) { 
    	return null;
    }
}
