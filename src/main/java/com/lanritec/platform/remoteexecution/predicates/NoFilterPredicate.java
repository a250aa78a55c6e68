/*
 * Applicability predicate that matches everything: test ignores its argument and returns true, and
 * apply just calls test, so both always yield true.
 */
package com.lanritec.platform.remoteexecution.predicates;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.remoteexecution.ApplicabilityPredicate;

public class NoFilterPredicate implements ApplicabilityPredicate
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final long serialVersionUID = 1L;

    @Override
    public boolean test(String all)
    {
        return true;
    }

    @Override
    public boolean apply()
    {
        return test("");
    }
}
