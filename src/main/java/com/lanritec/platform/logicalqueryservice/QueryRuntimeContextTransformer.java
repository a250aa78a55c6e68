package com.lanritec.platform.logicalqueryservice;

import java.util.function.UnaryOperator;

/**
 * O is the context type produced and B the builder type the customizer receives and returns.
 */
public interface QueryRuntimeContextTransformer<O extends QueryRuntimeContext, B extends QueryRuntimeContextBuilder<B>> {
    /**
     * Transforms a QueryRuntimeContext by applying context settings and returning the new context.
     * Leaves the old context unchanged.
     * @param oldContext The source context.
     * @param customizer Customizes the builder of the new context.
     */
    O transform(QueryRuntimeContext oldContext, UnaryOperator<B> customizer);
}
