/*
 * Holds one class's name, database location, view and core flags and external mappings, and
 * derives the XML file names used for it. The no-argument constructor leaves the four lateinit
 * strings unset, so reading them before assignment throws.
 */
package com.lanritec.belvarex.schemabuilder.classmetadata

class PegaClassMetadata() {

    lateinit var name: String
    lateinit var databaseName: String
    lateinit var schemaName: String
    lateinit var tableName: String
    var isView = false
    var isCoreClass = false
    var externalMappings = arrayOf<ExternalMapping>()


    constructor(name: String,
                databaseName: String,
                schemaName: String,
                tableName: String,
                isView: Boolean,
                isCoreClass: Boolean,
                externalMappings: Array<ExternalMapping>) : this() {
        this.name = name
        this.databaseName = databaseName
        this.schemaName = schemaName
        this.tableName = tableName
        this.isView = isView
        this.isCoreClass = isCoreClass
        this.externalMappings = externalMappings
    }

    fun getFileName(): String {
        return getFileNameForClass(name)
    }

    /**
     * Database D, schema S, table T gives "d..s.t.xml"; the whole name is lower-cased, unlike
     * getFileName, which keeps the class name's case.
     */
    fun tableDefinitionFileName(): String {
        return "${databaseName}..${schemaName}.${tableName}.xml".toLowerCase()
    }

    companion object {
        fun getFileNameForClass(className: String): String {
            return "$className.xml"
        }
    }
}
