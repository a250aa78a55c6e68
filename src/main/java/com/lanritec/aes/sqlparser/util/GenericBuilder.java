/*
 * Collects setter calls as deferred actions and replays them in order on a fresh instance from the
 * supplier each time build is called; for example GenericBuilder.of(Foo::new).with(Foo::setA,
 * 1).build() makes a Foo and then calls setA(1) on it.
 */
package com.lanritec.aes.sqlparser.util;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Builds an object from a constructor and a chain of setter calls; the setters run in the order
 * they were given, on a new instance for each build.
 */
public class GenericBuilder<T> {

    private final Supplier<T> instantiator;
    private final List<Consumer<T>> modifiers = new ArrayList<>();

    private GenericBuilder(Supplier<T> instantiator) {
        this.instantiator = instantiator;
    }

    public static <T> GenericBuilder<T> of(Supplier<T> instantiator) {
        return new GenericBuilder<>(instantiator);
    }

    public <U> GenericBuilder<T> with(BiConsumer<T, U> setter, U value) {
        // The value is captured now, so each later build passes the same value object to the
        // setter.
        modifiers.add(instance -> setter.accept(instance, value));
        return this;
    }

    public T build() {
        T value = instantiator.get();
        modifiers.forEach(modifier -> modifier.accept(value));
        return value;
    }
}
