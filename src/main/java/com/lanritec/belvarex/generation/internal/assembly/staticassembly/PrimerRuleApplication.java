/*
 * Holds the two class-name pattern lists of a request; the has methods treat a null list and an
 * empty list alike.
 */
package com.lanritec.belvarex.generation.internal.assembly.staticassembly;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;

/**
 * The application part of a priming request: the applies-to class name patterns whose rules are
 * included, or else excluded, when rules are selected for assembly.
 */
public class PrimerRuleApplication
{
    private static final String VERSION = ModuleVersion.register("$Id: PrimerRuleApplication.java $"); //$NON-NLS-1$

    private final List<String> mPyClassNameIncludes;

    private final List<String> mPyClassNameExcludes;

    public PrimerRuleApplication(List<String> aPyClassNameIncludes, List<String> aPyClassNameExcludes)
    {
        // Both lists are kept as passed, and either one may be null.
        mPyClassNameIncludes = aPyClassNameIncludes;
        mPyClassNameExcludes = aPyClassNameExcludes;
    }

    public boolean hasPyClassExcludes()
    {
        return mPyClassNameExcludes != null && !mPyClassNameExcludes.isEmpty();
    }

    /**
     * True when either list has an entry, while hasPyClassExcludes answers for the exclude list
     * alone; for example, a request with includes only gives true here and false there.
     */
    public boolean hasPyClassNameFilters()
    {
        return hasPyClassExcludes() || (mPyClassNameIncludes != null && !mPyClassNameIncludes.isEmpty());
    }

    public List<String> getPyClassNameIncludes()
    {
        return mPyClassNameIncludes;
    }

    public List<String> getPyClassNameExcludes()
    {
        return mPyClassNameExcludes;
    }
}
