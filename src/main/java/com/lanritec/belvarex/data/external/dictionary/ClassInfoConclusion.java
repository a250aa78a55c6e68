package com.lanritec.belvarex.data.external.dictionary;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.dictionary.Conclusion;

/**
 * The cached conclusion about a class: its ancestor, label, category, form settings and the
 * Java-valued properties. Static facade whose methods forward to the data provider's StaticI.
 */
public class ClassInfoConclusion
{
    /**
     * Resolved once at class load, from the data provider.
     */
    private static StaticI si = PREngineProvider.getData().getClassInfoConclusionStaticCaller();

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
        String[] getJavaProperties();

        String getAncestorClassName();

        String getApplet();

        boolean usesQualifiedRuleResolution();

        String getFormType();

        String getAppletHarness();

        String getLabel();

        String getCategory();

        String getMethodStatus();
    }

    public interface StaticI
    {
        I get();
    }
}
