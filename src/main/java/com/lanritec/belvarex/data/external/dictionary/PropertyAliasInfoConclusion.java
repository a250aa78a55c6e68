/*
 * Gives static access to the property alias conclusion type: get and getType forward to the
 * StaticI in si, which PREngineProvider's data provider supplies once when the class is
 * initialized.
 */
package com.lanritec.belvarex.data.external.dictionary;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.dictionary.Conclusion;

/**
 * The cached conclusion about a property alias name. Static facade whose methods forward to the
 * data provider's StaticI.
 */
public class PropertyAliasInfoConclusion
{
    /**
     * Set in the static initializer; the data provider must exist before first use.
     */
    private static StaticI si = PREngineProvider.getData().getPropertyAliasInfoConclusionStaticCaller();

    public static I get()
    {
        return si.get();
    }

    public static String getType()
    {
        return si.getType();
    }

    /**
     * Declares nothing beyond Conclusion.
     */
    public interface I extends Conclusion
    {
    }

    public interface StaticI
    {
        I get();

        String getType();
    }
}
