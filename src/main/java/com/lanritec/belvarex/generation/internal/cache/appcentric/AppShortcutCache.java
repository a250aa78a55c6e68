/*
 * Declares a per-application store of shortcut entries looked up by AppCentricEntry.Key, with add,
 * lookup, single and bulk removal, and a view of all stored values. getAppHash names the one
 * application a given cache belongs to.
 */
package com.lanritec.belvarex.generation.internal.cache.appcentric;

import com.lanritec.belvarex.generation.external.cache.appcentric.AppCentricEntry;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.SequencedEntry;

import java.util.Collection;

public interface AppShortcutCache extends SequencedEntry
{
    public static final String VERSION = ModuleVersion.register("$Id: AppShortcutCache.java 37230 2012-10-20 19:59:38Z DevUser $");

    public AppCentricEntry addShortcutToCache(AppCentricEntry toAdd);

    public AppCentricEntry getShortcutFromCache(AppCentricEntry.Key key);

    public AppCentricEntry removeShortcutFromCache(AppCentricEntry shortcutToRemove, boolean delete);

    public int removeAllShortcuts();


    //Each shortcut cache is tied to an application.
    public String getAppHash();

    public Collection<AppCentricEntry>values();

}
