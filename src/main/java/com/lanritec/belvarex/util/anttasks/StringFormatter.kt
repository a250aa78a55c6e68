/*
 * Base task that takes the string attribute, or else the named project property, and sets that
 * property to format's result.
 */
package com.lanritec.belvarex.util.anttasks

import org.apache.tools.ant.Task

abstract class StringFormatter : Task() {

    var property: String by LateInitVetoableProperty<String>({ _, value -> value.isNotEmpty() })

    var string: String? = null

    abstract fun format(s: String): String

    override fun execute() {
        if (string == null) {
            string = project.getProperty(property)
        }
        // When neither the attribute nor the property has a value, nothing is set.
        string?.apply { project.setProperty(property, format(string!!)) }
    }

}
