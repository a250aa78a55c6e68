/*
 * Scans pages for search strings, keeps each page that has finds together with those finds, and
 * can rewrite the matched text in place. Recording goes through record and scan, which fill the
 * results map and the scan counters. The filtered views (results page, tab-separated text, counts,
 * page iterator) and the selection methods all read that same map. copy and both refactor methods
 * then write out each page that still has a selected find, and mark every find of a page that
 * could not be written as failed.
 */
package com.lanritec.belvarex.deploy.internal.inventory;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.FindInfo;
import com.lanritec.belvarex.priv.rulemgmt.Inventory;
import com.lanritec.belvarex.priv.rulemgmt.PegaArchive;
import com.lanritec.belvarex.priv.rulemgmt.SearchInventory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.clipboard.PegaArchiveException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * An inventory of the instances a search found: each page searched has its text properties (those
 * of its embedded pages too, when the search descends) scanned for the search strings; a page with
 * finds is listed with them and, when replacements are given, has them replaced in place. The
 * finds can be selected, filtered, listed as results or as tab-separated lines, and applied:
 * copied (the changed pages saved, originals kept), refactored (saved, and originals whose key
 * changed deleted when asked) or written to an archive.
 */
public class SearchInventoryImpl extends ParInventory implements SearchInventory
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final long serialVersionUID = 1L;
    private static final LogHelper oLog = new LogHelper(SearchInventoryImpl.class);

    /**
     * Results are keyed by the page's key after any replacement, in the order first recorded;
     * recording a page under a key already present replaces its result but keeps its place.
     */
    private final Map<String, Result> mResults = new LinkedHashMap<String, Result>();
    /**
     * Counts every page recorded, with finds or not; the next field counts non-page properties
     * scanned, embedded ones included.
     */
    private int mPagesScanned = 0;
    private int mPropertiesScanned = 0;

    public SearchInventoryImpl()
    {
        super(Inventory.MAPORDER_NATURAL);
    }

    /** One occurrence of a search string in a property of an instance. */
    public static class Find implements FindInfo, Serializable
    {
        private static final long serialVersionUID = 1L;
        private final String mProperty;
        private final String mValue;
        private final String mFound;
        private final String mReplacement;
        /**
         * Every find starts selected, so everything found is applied until the selection changes.
         */
        private boolean mSelected = true;
        /**
         * markFailed sets this to failed when the page could not be saved or archived.
         */
        private int mStatus = STATUS_GOOD;

        Find(String aProperty, String aValue, String aFound, String aReplacement)
        {
            mProperty = aProperty;
            mValue = aValue;
            mFound = aFound;
            mReplacement = aReplacement;
        }

        public String getProperty() { return mProperty; }
        public String getValue() { return mValue; }
        public String getFound() { return mFound; }
        public String getReplacement() { return mReplacement; }
        public boolean isSelected() { return mSelected; }
        public int getStatus() { return mStatus; }
    }

    private static class Result implements Serializable
    {
        private static final long serialVersionUID = 1L;
        /**
         * The key read before the scan, so it still names the stored original when a replacement
         * changed pzInsKey.
         */
        final String mOriginalKey;
        /**
         * The same page that was scanned, already holding any replacements.
         */
        final ClipboardPage mPage;
        final List<Find> mFinds;

        Result(String aOriginalKey, ClipboardPage aPage, List<Find> aFinds)
        {
            mOriginalKey = aOriginalKey;
            mPage = aPage;
            mFinds = aFinds;
        }

        /**
         * True when at least one find is selected; a result with none selected is skipped by the
         * selected-only views and by the writes.
         */
        boolean isSelected()
        {
            return mFinds.stream().anyMatch(Find::isSelected);
        }
    }

    /** Scans (and replaces in) the text properties of the page; the embedded pages too when descending. */
    private void scan(ClipboardPage aPage, String aPrefix, List aSearches, List aReplaces, boolean aDescend, boolean aReplace,
            List<Find> aFinds)
    {
        // Walks a snapshot of the property names rather than the live key set while values are
        // being set.
        for (Object name : new ArrayList<Object>(aPage.keySet()))
        {
            ClipboardProperty property = aPage.getIfPresent(String.valueOf(name));
            if (property == null)
                continue;
            // References are dotted paths: property pyNote on embedded page pyData becomes
            // "pyData.pyNote".
            String reference = aPrefix + name;
            if (property.isPage())
            {
                // When not descending, or when there is no page value, embedded pages are passed
                // over entirely and add nothing to the counters.
                if (aDescend && property.getPageValue() != null)
                    scan(property.getPageValue(), reference + ".", aSearches, aReplaces, aDescend, aReplace, aFinds);
                continue;
            }
            String value = property.getStringValue();
            mPropertiesScanned++;
            String replaced = value;
            for (int i = 0; i < aSearches.size(); i++)
            {
                String search = String.valueOf(aSearches.get(i));
                // An empty search would be contained in every value, so it is skipped.
                if (search.isEmpty() || !value.contains(search))
                    continue;
                // With no replacement at this position, the search text replaces itself and the
                // value stays as it was.
                String replacement = aReplaces != null && i < aReplaces.size() ? String.valueOf(aReplaces.get(i)) : search;
                aFinds.add(new Find(reference, value, search, replacement));
                // Finds are tested against the original value while replacements build on each
                // other: with searches a and ab and replacements x and y, value abc records both
                // finds but becomes xbc.
                replaced = replaced.replace(search, replacement);
            }
            // In search-only mode the page is left untouched, even though replacements were
            // computed.
            if (aReplace && !replaced.equals(value))
                property.setValue(replaced);
        }
    }

    private boolean record(ClipboardPage aPage, List aSearches, List aReplaces, boolean aDescend, boolean aReplace)
            throws InvalidStreamError
    {
        mPagesScanned++;
        // Read before the scan, since a replacement may change pzInsKey.
        String originalKey = aPage.getString("pzInsKey");
        List<Find> finds = new ArrayList<Find>();
        scan(aPage, "", aSearches, aReplaces, aDescend, aReplace, finds);
        // A page with no finds is counted but neither listed nor kept.
        if (finds.isEmpty())
            return false;
        add(aPage);
        // Keyed by the key after replacement, which is the key the filter lookups and
        // setIsSelected use.
        mResults.put(aPage.getString("pzInsKey"), new Result(originalKey, aPage, finds));
        return true;
    }

    @Override
    public boolean searchPageForString(ClipboardPage page, String text) throws InvalidStreamError
    {
        List<String> texts = new ArrayList<String>();
        texts.add(text);
        return record(page, texts, null, true, false);
    }

    @Override
    public boolean searchPageForStringList(ClipboardPage page, ArrayList texts, boolean flag) throws InvalidStreamError
    {
        // The flag decides whether embedded pages are scanned; nothing is replaced.
        return record(page, texts, null, flag, false);
    }

    @Override
    public boolean searchAndReplace(ClipboardPage page, String searchText, String replaceText) throws InvalidStreamError
    {
        List<String> searches = new ArrayList<String>();
        searches.add(searchText);
        List<String> replaces = new ArrayList<String>();
        replaces.add(replaceText);
        return record(page, searches, replaces, true, true);
    }

    @Override
    public boolean searchAndReplaceList(ClipboardPage page, ArrayList searchTexts, ArrayList replaceTexts, boolean flag)
            throws InvalidStreamError
    {
        // The flag decides descending; replacement texts pair with search texts by position.
        return record(page, searchTexts, replaceTexts, flag, true);
    }

    private boolean passes(Result aResult, Find aFind, SearchInventoryFilter aFilter)
    {
        // With no filter, every find counts.
        if (aFilter == null)
            return true;
        // The filter judges the inventory entry stored under the page's current key; when no entry
        // is found there, the find fails.
        Inventory.InventoryInstance instance = get(aResult.mPage.getString("pzInsKey"));
        return instance != null && aFilter.pass(instance, null, aFind);
    }

    private List<Result> matching(boolean aSelectedOnly, SearchInventoryFilter aFilter)
    {
        List<Result> matching = new ArrayList<Result>();
        for (Result result : mResults.values())
        {
            // Selection and filter are tested separately: a result qualifies when some find is
            // selected and some find, possibly another one, passes.
            if (aSelectedOnly && !result.isSelected())
                continue;
            if (result.mFinds.stream().anyMatch(find -> passes(result, find, aFilter)))
                matching.add(result);
        }
        return matching;
    }

    @Override
    public ClipboardPage getAsResultsPage(boolean flag)
    {
        return getAsResultsPage(flag, null);
    }

    /** A Code-Pega-List page with a result (pzInsKey, pxObjClass, pyFindCount, pySelected) per instance. */
    @Override
    public ClipboardPage getAsResultsPage(boolean flag, SearchInventoryFilter filter)
    {
        // One row per qualifying result, in recording order.
        ClipboardPage list = ClipboardPageFactory.acquire();
        list.putString("pxObjClass", "Code-Pega-List");
        ClipboardProperty results = list.getProperty("pxResults");
        for (Result result : matching(flag, filter))
        {
            ClipboardPage row = ClipboardPageFactory.acquire();
            row.putString("pzInsKey", result.mPage.getString("pzInsKey"));
            row.putString("pxObjClass", result.mPage.getString("pxObjClass"));
            // Counts all finds of the page, not only those that passed the filter.
            row.putString("pyFindCount", String.valueOf(result.mFinds.size()));
            row.putString("pySelected", String.valueOf(result.isSelected()));
            results.add(row);
        }
        return list;
    }

    /** A line per find: key, property, text found, replacement (tab separated). */
    @Override
    public String getAsASV(SearchInventoryFilter filter) throws IOException
    {
        StringBuilder text = new StringBuilder();
        // Every passing find is listed, selected or not, in recording order.
        for (Result result : mResults.values())
            for (Find find : result.mFinds)
                if (passes(result, find, filter))
                    text.append(result.mPage.getString("pzInsKey")).append('\t').append(find.getProperty()).append('\t')
                        .append(find.getFound()).append('\t').append(find.getReplacement()).append('\n');
        return text.toString();
    }

    @Override
    public int getFindCount(SearchInventoryFilter filter)
    {
        // Counts finds rather than pages and ignores selection; a null filter counts them all.
        int count = 0;
        for (Result result : mResults.values())
            for (Find find : result.mFinds)
                if (passes(result, find, filter))
                    count++;
        return count;
    }

    @Override
    public Iterator getPageIterator(boolean flag, SearchInventoryFilter filter)
    {
        // Pages of the results that qualify, chosen the same way as for the results page.
        List<ClipboardPage> pages = new ArrayList<ClipboardPage>();
        for (Result result : matching(flag, filter))
            pages.add(result.mPage);
        return pages.iterator();
    }

    @Override public int getPagesScannedCount() { return mPagesScanned; }
    @Override public int getPropertiesScannedCount() { return mPropertiesScanned; }

    /** The concrete work classes (Work-) of the instances found. */
    @Override
    public TreeSet getConcreteWorkClasses()
    {
        TreeSet<String> classes = new TreeSet<String>();
        // With no thread context no class definition can be read, so the set stays empty.
        com.lanritec.belvarex.pub.context.PRThread thread = com.lanritec.belvarex.pub.context.ThreadContainer.get();
        for (Result result : mResults.values())
        {
            String className = result.mPage.getString("pxObjClass");
            ClassDefinition classDef = thread == null ? null : thread.getDatabase().getClassDef(className);
            // The prefix check ignores case; the set is sorted and holds each class once, so two
            // pages of Work-A give one entry.
            if (className.toUpperCase().startsWith("WORK-") && classDef != null && classDef.isConcrete())
                classes.add(className);
        }
        return classes;
    }

    /** Saves the selected changed instances; the originals stay. */
    @Override
    public void copy(Database database)
    {
        apply(database, false);
    }

    /** Saves the selected changed instances and, when asked, deletes the originals whose key changed. */
    @Override
    public void refactor(Database database, boolean flag)
    {
        apply(database, flag);
    }

    private void apply(Database aDB, boolean aDeleteOriginals)
    {
        for (Result result : mResults.values())
        {
            // Selection picks the pages to write; replacements were already made on the page
            // during the scan, so deselecting one find of a selected page does not undo it.
            if (!result.isSelected())
                continue;
            try
            {
                // Saved before the delete, so a failed save leaves the original in place.
                aDB.save(result.mPage, true, false);
                String newKey = result.mPage.getString("pzInsKey");
                // Deletes only when an original key was read and it differs from the new one by
                // more than case.
                if (aDeleteOriginals && result.mOriginalKey.length() > 0 && !result.mOriginalKey.equalsIgnoreCase(newKey))
                    aDB.delete(result.mOriginalKey, true, false, false, null);
                // Each page has its own commit, so a failure rolls back only that page and the
                // loop goes on.
                aDB.commit();
            }
            catch (DatabaseException e)
            {
                markFailed(result);
                oLog.error("Unable to save the changed " + result.mOriginalKey, e);
                try
                {
                    // A failed rollback is only logged; the remaining pages are still tried.
                    aDB.rollback();
                }
                catch (DatabaseException re)
                {
                    oLog.error("Rollback failed", re);
                }
            }
        }
    }

    /** Writes the selected changed instances to the archive. */
    @Override
    public void refactor(Database database, PegaArchive archive)
    {
        for (Result result : mResults.values())
        {
            if (!result.isSelected())
                continue;
            try
            {
                // Nothing is committed here; a page that cannot be written marks its finds failed,
                // and the rest are still written.
                archive.putPage(result.mPage);
            }
            catch (PegaArchiveException e)
            {
                markFailed(result);
                oLog.error("Unable to write the changed " + result.mOriginalKey + " to " + archive.getFileName(), e);
            }
        }
    }

    private static void markFailed(Result aResult)
    {
        // Failing all finds lets a status filter pick out, or drop, the pages that were not
        // written.
        for (Find find : aResult.mFinds)
            find.mStatus = STATUS_FAIL;
    }

    /** Selects the finds of the instance (first: its key) in the property (second, all when empty) of the text (third, all when empty). */
    @Override
    public boolean setIsSelected(String first, String second, String third, boolean selected)
    {
        // Looked up by the key after replacement; an unknown key changes nothing and returns
        // false.
        Result result = mResults.get(first);
        if (result == null)
            return false;
        boolean any = false;
        for (Find find : result.mFinds)
        {
            // Property and text compare exactly and case-sensitively; when both are empty, every
            // find of the instance changes.
            if ((second == null || second.isEmpty() || second.equals(find.getProperty()))
                    && (third == null || third.isEmpty() || third.equals(find.getFound())))
            {
                find.mSelected = selected;
                any = true;
            }
        }
        return any;
    }

    @Override
    public int setIsSelected(boolean selected, SearchInventoryFilter filter)
    {
        // A null filter changes every find; the count is of finds changed.
        int count = 0;
        for (Result result : mResults.values())
            for (Find find : result.mFinds)
                if (passes(result, find, filter))
                {
                    find.mSelected = selected;
                    count++;
                }
        return count;
    }
}
