/*
 * Gives static access to the property info conclusion type: get and getType forward to the StaticI
 * in si, which PREngineProvider's data provider supplies once when the class is initialized. The
 * per-class definitions such a conclusion holds are described by PropertyInfoDatum.
 */
package com.lanritec.belvarex.data.external.dictionary;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.dictionary.Conclusion;

/**
 * The cached conclusion about a property name: the property definitions of that name on the
 * classes that define it. Static facade whose methods forward to the data provider's StaticI.
 */
public class PropertyInfoConclusion
{
    /**
     * Set in the static initializer, so the data provider must be ready before the first get or
     * getType call.
     */
    private static StaticI si = PREngineProvider.getData().getPropertyInfoConclusionStaticCaller();

    /**
     * Returns a new, uninitialized conclusion of this type; creating it registers the type with
     * the conclusion cache.
     */
    public static I get()
    {
        return si.get();
    }

    /**
     * Returns the type name under which these conclusions are registered.
     */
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
