/*
 * Caches the parsed URL mappings per application page. getGroups fetches the page through the page
 * handler and compares its update stamp with the cached entry under its instance key. It reparses
 * with readGroups only when the stamp differs. getByClass and getByAlias scan the groups getGroups
 * returns, so every lookup also refreshes a stale entry. Entries are replaced whole rather than
 * edited, so a caller holding an older map keeps a consistent view.
 */
package com.lanritec.belvarex.session.internal.simpleurl;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.internal.simpleurl.data.SimpleURL;
import com.lanritec.belvarex.session.internal.simpleurl.exception.SimpleURLException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The URL mappings of the applications, grouped by the prefix (first path element) of their
 * pattern, as the mapper looks them up.  The mappings are the page list .pyURLMappings of the page
 * the page handler gives (pyPatternGroup, pyPattern, pyOutbound, pyClassName, pyAlias and the value
 * list pyPathElements); they are read once per version of that page (pzInsKey, pxUpdateDateTime).
 */
public class PatternStore
{
    private static final String VERSION = ModuleVersion.register("$Id: PatternStore.java $");
    private static final LogHelper oLog = new LogHelper(PatternStore.class);

    private final SimpleURLPageHandler mPageHandler;
    private final SimpleURLHelper mHelper = new SimpleURLHelper();
    /**
     * Keyed by the page's pzInsKey. A concurrent map lets threads read and replace entries without
     * locking; if two threads both see a stale entry, both reparse and the last put stays.
     */
    private final Map<String, Entry> mEntries = new ConcurrentHashMap<String, Entry>();

    /**
     * Pairs the version stamp a parse came from with the groups parsed from it, so one map lookup
     * yields both together.
     */
    private static final class Entry
    {
        final String mVersion;
        final Map<String, List<SimpleURL>> mGroups;

        Entry(String aVersion, Map<String, List<SimpleURL>> aGroups)
        {
            mVersion = aVersion;
            mGroups = aGroups;
        }
    }

    public PatternStore(SimpleURLPageHandler aPageHandler)
    {
        mPageHandler = aPageHandler;
    }

    /** @return the mappings of the thread's application by prefix, empty when it has none */
    public Map<String, List<SimpleURL>> getGroups(IPRThread aThread)
    {
        ClipboardPage page = mPageHandler.getPage(aThread);
        if (page == null)
        {
            return Collections.emptyMap();
        }
        String key = page.getString("pzInsKey");
        String version = page.getString("pxUpdateDateTime");
        Entry entry = mEntries.get(key);
        // Any change of pxUpdateDateTime triggers a reparse, not only a newer stamp. For example,
        // a cached stamp T1 and a page stamp T2 rebuild the entry.
        if (entry == null || !entry.mVersion.equals(version))
        {
            entry = new Entry(version, readGroups(page));
            mEntries.put(key, entry);
        }
        // The returned map is the cached one itself, shared by all callers, so it must not be
        // modified.
        return entry.mGroups;
    }

    /** @return the first mapping of the class, or null */
    public SimpleURL getByClass(IPRThread aThread, String aClassName)
    {
        for (List<SimpleURL> group : getGroups(aThread).values())
        {
            for (SimpleURL url : group)
            {
                // Matching ignores case. Groups are visited in the order their prefixes first
                // appear in the page, then in page order within a group. With two mappings for one
                // class, the winner is the first found in that order, which is not always the
                // earlier one in the page.
                if (aClassName != null && aClassName.equalsIgnoreCase(url.getClassName()))
                {
                    return url;
                }
            }
        }
        return null;
    }

    /** @return the mapping of the alias, or null */
    public SimpleURL getByAlias(IPRThread aThread, String aAlias)
    {
        for (List<SimpleURL> group : getGroups(aThread).values())
        {
            for (SimpleURL url : group)
            {
                // Same scan as getByClass but compared on the alias, also ignoring case. A null
                // alias matches nothing.
                if (aAlias != null && aAlias.equalsIgnoreCase(url.getAlias()))
                {
                    return url;
                }
            }
        }
        return null;
    }

    private Map<String, List<SimpleURL>> readGroups(ClipboardPage aPage)
    {
        // Insertion order keeps the groups, and so the lookups above, in the order prefixes first
        // appear in the page.
        Map<String, List<SimpleURL>> groups = new LinkedHashMap<String, List<SimpleURL>>();
        ClipboardProperty mappings = aPage.getIfPresent("pyURLMappings");
        if (mappings == null)
        {
            return groups;
        }
        Iterator it = mappings.iterator();
        while (it.hasNext())
        {
            ClipboardPage mapping = ((ClipboardProperty) it.next()).getPageValue();
            String pattern = mapping.getString("pyPattern");
            try
            {
                // A mapping whose pattern fails sanitizing is left out of every group rather than
                // failing the whole read.
                pattern = mHelper.sanitizeURL(pattern);
            }
            catch (SimpleURLException e)
            {
                oLog.debug("URL mapping without a pattern skipped");
                continue;
            }
            List<String> pathElements = new ArrayList<String>();
            ClipboardProperty elements = mapping.getIfPresent("pyPathElements");
            if (elements != null)
            {
                // Clipboard value lists are indexed from 1. For example, three elements give a
                // list of size 3 whose index 0 serves {param1}.
                for (int i = 1; i <= elements.size(); i++)
                {
                    pathElements.add(elements.getStringValue(i));
                }
            }
            SimpleURL url = new SimpleURL(mapping.getString("pyPatternGroup"), pattern, mapping.getString("pyOutbound"),
                    mapping.getString("pyClassName"), mapping.getString("pyAlias"), pathElements);
            // Mappings that share a first path element go into one list, keyed by that prefix;
            // this map is what getGroups hands to the mapper.
            String prefix = mHelper.getPrefix(pattern);
            List<SimpleURL> group = groups.get(prefix);
            if (group == null)
            {
                group = new ArrayList<SimpleURL>();
                groups.put(prefix, group);
            }
            group.add(url);
        }
        return groups;
    }
}
