/*
 * Abstracts property storage that can be addressed by name or by integer index, with indexOf
 * turning a name into the index that the index-based methods accept. Implementations offer two
 * kinds of copy: duplicate keeps the content, and clearCopy keeps only minimal information.
 */
package com.lanritec.decision.dsm.strategy.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Set;

/**
 * Wrapper for clipboard property inner storage.
 */
interface ClipboardStorage {

    public static final String COPYRIGHT = "Copyright (c) 2016  Pegasystems Inc.";

    public static final String VERSION = ModuleVersion.register("$Id: ClipboardStorage.java 0 2019-10-10 14:59:39Z - $");

    /**
     * Returns a second storage holding the same content as this one, unlike clearCopy, which drops
     * nearly everything.
     */
    public ClipboardStorage duplicate();

    public Set<String>getNames();

    public int indexOf(String name);

    public boolean isNullByIndex(int index);

    public boolean isNullByname(String name);

    public Object getByIndex(int index);

    public Object getByName(String name);

    public Object removeByIndex(int index);

    public Object removeByName(String name);

    public void putByIndex(int index, Object object);

    public void putByName(String name, Object object);

    public void clear();

    /**
     * Create a copy of this storage, keeping only the minimal information
     */
    public ClipboardStorage clearCopy();

}
