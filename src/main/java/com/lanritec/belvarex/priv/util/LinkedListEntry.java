/*
 * One node of LinkedList, holding its element, both links and the time it was last touched. init
 * splices the node between two existing nodes, and cleanForReuse wipes every field so that the
 * pool can hand out the node again.
 */
package com.lanritec.belvarex.priv.util;

import com.lanritec.belvarex.priv.ModuleVersion;

public class LinkedListEntry
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Ltd.";
    public static final String VERSION = ModuleVersion.register("$Id: LinkedListEntry.java 0 2019-10-10 14:59:52Z - $");

    protected Object element;
    protected LinkedListEntry next;
    protected LinkedListEntry previous;
    protected long age;

    protected LinkedListEntry() {
     cleanForReuse();
    }

    public Object getElement() { return element; }
    
    /**
     * Both neighbours must be non-null; for the header, passing itself twice gives a one-node
     * ring.
     */
    protected void init(Object element, LinkedListEntry next, LinkedListEntry previous) 
    {
        this.element = element;
        this.next = next;
        this.previous = previous;
        previous.next = this;
        next.previous = this;    
    }

    protected void touch()
    {
        // Wall-clock milliseconds; ages compare against this value.
        age = System.currentTimeMillis();
    }
    
    protected void cleanForReuse() 
    {
        element = null;
        next = null;
        previous = null;
        age = 0L;
    }

    protected long getAccessedTime()
    {
        return age;
    }
}
