/*
 * Pairs a column name with a property reference; the no-argument constructor leaves both unset
 * until they are assigned.
 */
package com.lanritec.belvarex.schemabuilder.classmetadata

class ExternalMapping() {
    lateinit var column: String
    lateinit var propRef: String

    constructor(column: String, propRef: String) : this() {
        this.column = column
        this.propRef = propRef
    }
}
