/*
 * Wraps one list of rule keys for the primer's queue or, when built from null, the marker that
 * ends the queue.
 */
package com.lanritec.belvarex.generation.internal.assembly.staticassembly;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Collections;
import java.util.List;

/**
 * A batch of rule keys handed to the assembly cache primer through its queue. A batch marked as the
 * end of data carries no keys and tells the primer that no more batches follow.
 */
public class AssemblyData
{
    private static final String VERSION = ModuleVersion.register("$Id: AssemblyData.java $"); //$NON-NLS-1$

    private final List<StringMap> mRuleInsKeys;

    private final boolean mEndOfData;

    /**
     * @param aRuleInsKeys the keys (pxObjClass, pyClassName and the rule's other keys) of the rules to assemble,
     *        or null for the end-of-data marker
     */
    public AssemblyData(List<StringMap> aRuleInsKeys)
    {
        // Null becomes an empty list, so getRuleInsKeys never returns null. A non-null empty list
        // is an ordinary batch, not the end marker, because the flag tests the argument and not
        // the list.
        mRuleInsKeys = aRuleInsKeys == null ? Collections.<StringMap>emptyList() : aRuleInsKeys;
        mEndOfData = aRuleInsKeys == null;
    }

    public List<StringMap> getRuleInsKeys()
    {
        return mRuleInsKeys;
    }

    public boolean isEndOfData()
    {
        return mEndOfData;
    }
}
