package com.lanritec.platform.clipboard.query.internal;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Generates the function for a query
 */
public class QueryFunctionGenerator {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Keys are int hashes of MethodHandles; cacheKeys holds the handles each entry was built from,
     * so an entry is reused only when those handles match.
     */
    private static final Map<Integer, MethodHandle> methodHandleCache = new HashMap<>();
    private static final Map<Integer, List<Object>> cacheKeys = new HashMap<>();




    /**
     * Chains the MethodHandles of the operations and converts the result to a QueryBiFunction.
     *
     * We return a QueryBiFunction, rather than the last Method in the chain,
     * to ensure type safety from here on out.
     */
    public static <T, U, R> QueryBiFunction<T, U, R> getQueryFunction(final List<Operation> operations, final Function<Operation, MethodHandle> mapper, final int numberOfExpectedParameters) {

        // The reduce folds left: each step feeds the result of the chain so far into argument 0 of
        // the next handle, so operations run in list order.
        final MethodHandle mh = operations.stream().map(mapper)

                // Reducing with this method forms a function chain in the order push the args onto the stack, then pop it off.
                // ScalarListOperation arg1, arg2 | ScalarListOperation arg2 | scalarOperation arg2| return arg2
                .reduce((lhs, rhs) -> {
                    // Measure these in order
                    final int hash = (lhs.hashCode() + 13) * 13 + rhs.hashCode();
                    // Look in the cache to see if we've compiled this set already.
                    final List<Object> key = Arrays.asList(lhs, rhs);
                    MethodHandle result;
                    // Lookup and insert both run under the lock.
                    synchronized (methodHandleCache) {
                        result = methodHandleCache.get(hash);
                        if (null == result || !key.equals(cacheKeys.get(hash))) {
                            result = MethodHandles.collectArguments(rhs, 0, lhs);
                            methodHandleCache.put(hash, result);
                            cacheKeys.put(hash, key);
                        }
                    }
                    return result;
                }
                )

                .map(it -> {
                    // Multiplying by 17 keeps spreader entries apart from the combined-chain keys
                    // in the shared cache.
                    final int hash = it.hashCode() * 17;
                    final List<Object> key = Arrays.asList(it, numberOfExpectedParameters);
                    MethodHandle result;
                    synchronized (methodHandleCache) {
                        result = methodHandleCache.get(hash);
                        if (null == result || !key.equals(cacheKeys.get(hash))) {
                            // The spreader turns the trailing arguments into one Object[] of
                            // exactly numberOfExpectedParameters elements; an array of another
                            // length fails when the handle is invoked.
                            result =  it.asSpreader(Object[].class, numberOfExpectedParameters);
                            methodHandleCache.put(hash, result);
                            cacheKeys.put(hash, key);
                        }
                    }
                    return result;

                })
                .orElseThrow(java.lang.IllegalStateException::new);
        return (page, params) -> (R) mh.invoke(page, params);
    }
    /**
     * Copies source[i] into destination[mapping[i]] only where that slot is still null, so values
     * already set are kept.
     */
    public static void setDynamicParameters(final     Object[] destination,final Object[] source, final int[] mapping){
        for(int i = 0;i< mapping.length;i++){
            if(null==destination[mapping[i]]){
                destination[mapping[i]] = source[i];
            }
        }
    }

}
