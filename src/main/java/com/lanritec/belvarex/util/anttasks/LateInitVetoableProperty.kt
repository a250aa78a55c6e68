/*
 * Stores the value in one nullable field. setValue calls veto with the old and new values and
 * stores customSetter's result only when veto returns true. getValue passes the field through
 * customGetter and throws when that gives null.
 */
package com.lanritec.belvarex.util.anttasks

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A property delegate that, like `lateinit`, holds no value until one is set, and, like
 * [kotlin.properties.Delegates.vetoable], lets [veto] refuse a new value: a refused value leaves
 * the property as it was.
 *
 * @param veto called with the current value (null while unset) and the new one; true accepts it
 * @param customGetter maps the stored value (null while unset) to the value read
 * @param customSetter maps an accepted value to the value stored
 */
class LateInitVetoableProperty<T : Any>(
    private val veto: (T?, T) -> Boolean,
    private val customGetter: (T?) -> T? = { it },
    private val customSetter: (T) -> T = { it }
) : ReadWriteProperty<Any?, T> {

    private var field: T? = null

    // A customGetter that returns a value for null makes the property readable before any value is
    // set.
    override fun getValue(thisRef: Any?, property: KProperty<*>): T =
        customGetter(field) ?: throw UninitializedPropertyAccessException(
            "Property ${property.name} has not been set"
        )

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        if (veto(field, value)) {
            field = customSetter(value)
        }
    }
}
