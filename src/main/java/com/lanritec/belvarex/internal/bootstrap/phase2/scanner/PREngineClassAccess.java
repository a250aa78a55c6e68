package com.lanritec.belvarex.internal.bootstrap.phase2.scanner;

import com.lanritec.belvarex.internal.bootstrap.phase2.util.ResourceDescriptor;

import java.util.List;

/**
 * Allows access to a group of related {@link ResourceDescriptor}s.
 */
@FunctionalInterface
public interface PREngineClassAccess
{
    static final String VERSION = "$Id: PREngineClassAccess.java 28668 2012-06-04 10:41:17Z AuthorB $";

    /**
     * Receives all rows for one file; returning true stops the scan at once.
     */
    public boolean onClass(List<ResourceDescriptor> aResultList);
}
