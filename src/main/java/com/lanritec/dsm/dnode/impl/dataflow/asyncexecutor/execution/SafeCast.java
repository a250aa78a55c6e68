/*
 * Binds a Class so objects can be tested against it and cast to it, returning an Optional instead
 * of throwing.
 */
package com.lanritec.dsm.dnode.impl.dataflow.asyncexecutor.execution;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Optional;

class SafeCast<T> {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    private final Class<T> clazz;

    static <T> SafeCast<T> on(Class<T> clazz) {
        return new SafeCast<>(clazz);
    }

    private SafeCast(Class<T> clazz) {
        this.clazz = clazz;
    }

    Optional<T> cast(Object instance) {
        // Null input, or an object of another type, gives an empty Optional.
        return Optional.ofNullable(instance).filter(clazz::isInstance).<T>map(clazz::cast);
    }
}
