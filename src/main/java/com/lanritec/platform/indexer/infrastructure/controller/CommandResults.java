package com.lanritec.platform.indexer.infrastructure.controller;

import com.google.common.collect.ClassToInstanceMap;
import com.google.common.collect.MutableClassToInstanceMap;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

/**
 * Provides type-safe access to the results returned from a command
 */
public class CommandResults {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    /**
     * Holds at most one result per exact runtime class; a lookup by a supertype or interface does
     * not find a subclass instance.
     */
    private final ClassToInstanceMap results;

    public CommandResults() {
        this.results = MutableClassToInstanceMap.create();
    }

    /**
     * Convenience factory for a bundle holding a single result; null is rejected as in addResult.
     */
    public static CommandResults with(Object result) {
        final CommandResults instance = new CommandResults();
        instance.addResult(result);

        return instance;
    }


    /**
     * Adds a result to this bundle
     * @param result cannot be null
     */
    public void addResult(Object result) {
        Objects.requireNonNull(result, "The results cannot be empty");
        // Keyed by the concrete class, so adding a second result of the same class replaces the
        // first.
        this.results.putInstance(result.getClass(), result);
    }

    /**
     * @param resultType the result type to look for
     * @return true if this result list contains a result matching a given type
     */
    public boolean hasResult(Class<?> resultType) {
        return this.results.containsKey(resultType);
    }

    /**
     * Inserts or updates the result of the given type
     * @param type the result type
     *
     * @param ifNew what to do if a result of the given type is not present in the result set
     * @param ifExists what to do if a result of the given type is already present in the result set
     *
     * @param <T> the type of the result
     */
    public <T> void upsert(Class<T> type, Supplier<T> ifNew, UnaryOperator<T> ifExists) {
        // Either branch overwrites the entry; ifExists receives the current value and its return
        // becomes the stored one.
        final T result = (T) results.getInstance(type);
        if(null != result) {
            results.putInstance(type, ifExists.apply(result));
        } else {
            // The map rejects null values, so a supplier returning null fails here.
            results.putInstance(type, ifNew.get());
        }
    }


    /**
     * Invokes the provided consumer if the result of the given type is present, otherwise has no effect
     *
     * @param type the type of the result to match
     * @param action the code to execute if a result of the given type is present
     * @param <T> the type of the result
     */
    public <T> void accept(Class<T> type, Consumer<T> action) {
        // A missing result is silently ignored, unlike transform and fetchResult, which throw.
        final T result = (T) results.getInstance(type);
        if(null != result) {
            action.accept(result);
        }
    }


    /**
     * Invokes the provided transformation over the result of the given type. If the result is not present, an Exception will be raised.
     *
     * @param type the type of the result to transform
     * @param transformation the code to execute over the result, if a result of the given type is present
     * @param <T> the type of the input
     * @param <R> the type of the output resulted from applying the transformation
     *
     * @return the type transformed from the original type
     */
    public <T, R> R transform(Class<T> type, Function<T, R> transformation) throws ControllerException {
        final T result = (T) results.getInstance(type);
        if(null != result) {
            return transformation.apply(result);
        } else {
            // Absence is treated as a contract breach between command and caller, reported as a
            // checked ControllerException.
            throw new ControllerException("The controller results were supposed to contain '" + type.getSimpleName() + "', " +
                                          "but there is no such result.");
        }
    }


    /**
     * Fetches the the result of the given type
     * @param type the type of the desired result
     *
     * @param <T> the type of the result
     * @return the result of the desired type
     */
    public <T> T fetchResult(Class<T> type) throws ControllerException {
        final T result = (T) results.getInstance(type);

        if(null == result) {
            throw new ControllerException("No such result returned from the controller: '" + type.getSimpleName() + "'");
        }

        return result;
    }
}
