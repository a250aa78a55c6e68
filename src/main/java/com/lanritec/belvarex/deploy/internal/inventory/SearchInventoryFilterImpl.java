/*
 * Decides whether a find of a search inventory counts. It tests the instance key against include
 * and exclude references and, for finds made by the search inventory, their status, their
 * selection and where the text was found. Settings live in fields that reset restores. Flag bits
 * can be switched one by one or replaced all at once, and the result of the tests is inverted when
 * asked.
 */
package com.lanritec.belvarex.deploy.internal.inventory;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.FindInfo;
import com.lanritec.belvarex.priv.rulemgmt.SearchInventory;
import com.lanritec.belvarex.pub.dictionary.PropertyInfo;

import java.util.ArrayList;

/**
 * Which finds of a search inventory count: by the instance's key (references to include or
 * exclude), by where the find is (in a key part: pzInsKey; exact: the whole value), the status of
 * its instance and its selection; inverted when asked. The depth tells what is counted (finds,
 * properties or pages).
 */
public class SearchInventoryFilterImpl implements SearchInventory.SearchInventoryFilter
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    private boolean mInvert;
    private int mDepth;
    private int mFlags;
    private int mStatuses;
    /**
     * Null means no restriction; an empty list lets no key through, since none of its references
     * can match.
     */
    private ArrayList mIncludeReferences;
    private ArrayList mExcludeReferences;

    public SearchInventoryFilterImpl()
    {
        reset();
    }

    @Override
    public void reset()
    {
        mInvert = false;
        mDepth = DEPTH_FINDS;
        mFlags = FLAG_NONE;
        mStatuses = STATUS_ALL;
        mIncludeReferences = null;
        mExcludeReferences = null;
    }

    private boolean has(int aFlag)
    {
        return (mFlags & aFlag) != 0;
    }

    private void set(int aFlag, boolean aOn)
    {
        mFlags = aOn ? mFlags | aFlag : mFlags & ~aFlag;
    }

    @Override
    public boolean pass(SearchInventory.InventoryInstance instance, PropertyInfo propertyInfo, FindInfo findInfo)
    {
        // Inequality acts as exclusive or: with invert on, a find that fails the tests passes and
        // one that passes them fails.
        return mInvert != passes(instance, findInfo);
    }

    private boolean passes(SearchInventory.InventoryInstance aInstance, FindInfo aFindInfo)
    {
        // Key and references are both uppercased, so a reference matches anywhere in the key
        // regardless of case: "abc" matches the key "RULE-X ABC".
        String key = aInstance.getKey().toUpperCase();
        if (mIncludeReferences != null && mIncludeReferences.stream().noneMatch(ref -> key.contains(String.valueOf(ref).toUpperCase())))
            return false;
        if (mExcludeReferences != null && mExcludeReferences.stream().anyMatch(ref -> key.contains(String.valueOf(ref).toUpperCase())))
            return false;
        // Other kinds of find info are judged on the key alone.
        if (aFindInfo instanceof SearchInventoryImpl.Find)
        {
            SearchInventoryImpl.Find find = (SearchInventoryImpl.Find) aFindInfo;
            // Statuses is a bit mask: the find is kept only if its status shares a bit with it.
            if ((find.getStatus() & mStatuses) == 0)
                return false;
            if (has(FLAG_SELECTED) && !find.isSelected())
                return false;
            if (has(FLAG_KEYPART) && !"pzInsKey".equalsIgnoreCase(find.getProperty()))
                return false;
            // Exact match means the whole property value must equal the text found.
            if (has(FLAG_EXACTMATCH) && !find.getValue().equals(find.getFound()))
                return false;
            if (has(FLAG_STARTSWITH) && !find.getValue().startsWith(find.getFound()))
                return false;
        }
        return true;
    }

    @Override public int getDepth() { return mDepth; }
    @Override public void setInvert(boolean invert) { mInvert = invert; }
    @Override public void setDepth(int depth) { mDepth = depth; }
    /**
     * Replaces every flag at once, including those switched by the setIs methods, so call it
     * before them.
     */
    @Override public void setFlags(int flags) { mFlags = flags; }
    @Override public void setStatuses(int statuses) { mStatuses = statuses; }
    @Override public void setIsSelected(boolean selected) { set(FLAG_SELECTED, selected); }
    @Override public void setIsExactMatch(boolean exactMatch) { set(FLAG_EXACTMATCH, exactMatch); }
    @Override public void setIsBounded(boolean bounded) { set(FLAG_BOUNDEDFORCLASS, bounded); }
    @Override public void setIsKeyPart(boolean keyPart) { set(FLAG_KEYPART, keyPart); }
    @Override public void setIsNewKey(boolean newKey) { set(FLAG_NEWKEY, newKey); }
    @Override public void setIncludeReferences(ArrayList references) { mIncludeReferences = references; }
    @Override public void setExcludeReferences(ArrayList references) { mExcludeReferences = references; }
}
