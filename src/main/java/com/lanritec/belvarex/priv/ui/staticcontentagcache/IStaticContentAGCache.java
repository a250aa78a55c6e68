package com.lanritec.belvarex.priv.ui.staticcontentagcache;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.ArrayList;

/**
 * The public interface for the <code>StaticContentAGCache</code> class, which
 * caches static content ArrayLists.
 */
public interface IStaticContentAGCache
{
    /**
     * Registers this file's revision string with ModuleVersion when the interface is first
     * initialized.
     */
    public static final String VERSION = ModuleVersion.register("$Id$");

    /**
     * Adds a cache entry for the given key and clipboard Page.
     *
     * @param sKey
     *            A String that lists the INS keys, delimited by /
     * @param cp
     *            The clipboard Page to cache
     */
    public void putClipboardPage(String sKey, ClipboardPage cp);

    /**
     * Returns the ArrayList that is the value of the cache entry with the given
     * key.
     *
     * @param sKey
     *            The key for the cache entry
     * @return The ArrayList that is the value of the cache entry
     */
    public ArrayList<String> get(String sKey);

    /**
     * Removes the cache entry with the given key.
     *
     * @param sKey
     *            The key for the cache entry
     * @return <tt>true</tt> if the cache entry was removed
     */
    public boolean remove(String sKey);
}
