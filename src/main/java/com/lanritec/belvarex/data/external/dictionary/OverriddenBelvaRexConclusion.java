package com.lanritec.belvarex.data.external.dictionary;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.dictionary.Conclusion;
import com.lanritec.belvarex.pub.util.StringMap;

/**
 * The cached conclusion telling, for a shipped rule family and application version, which rule
 * types have been overridden (and whether uniquely). Static facade whose methods forward to the
 * data provider's StaticI.
 */
public class OverriddenBelvaRexConclusion
{
    /**
     * Read once in the static initializer, so the data provider must be ready before this class is
     * first used, and a later change of provider is not seen here.
     */
    private static StaticI si = PREngineProvider.getData().getOverriddenBelvaRexConclusionStaticCaller();

    /**
     * Returns a new, uninitialized conclusion of this type; creating it registers the type with
     * the conclusion cache.
     */
    public static I get()
    {
        return si.get();
    }

    public interface I extends Conclusion
    {
        /**
         * Returns the dependency key of the rule whose keys are given, or null when a rule of
         * that kind does not bear on this conclusion.
         */
        String deriveDependencyKey(StringMap aKeys);
    }

    /**
     * The provider-side contract that si holds.
     */
    public interface StaticI
    {
        I get();
    }
}
