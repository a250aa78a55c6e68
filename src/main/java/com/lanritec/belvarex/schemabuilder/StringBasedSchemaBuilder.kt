package com.lanritec.belvarex.schemabuilder

import java.util.jar.JarOutputStream

/**
 * A base class that abstracts generating schema jar. It defines [TableDefinition] - a simple object containing
 * fields which represent a table of a module database schema. It is used by subclasses
 * to return in their implementations of [AbstractSchemaBuilder]'s [collectArchiveContents] method.
 */
abstract class StringBasedSchemaBuilder<S>(
    schemaArchive: S,
    classesForViewOrdering: List<String>?
) : AbstractSchemaBuilder<StringBasedSchemaBuilder.TableDefinition, S>(schemaArchive, classesForViewOrdering) {

    /**
     * Simple class representing table def of a single table that is to be written to a jar file.
     */
    data class TableDefinition(val fileName: String, val contents: String)

    /**
     * [AbstractSchemaBuilder]'s implementation which allows storing data of objects representing different tables of a schema
     * just as a string in member [SchemaArchiveContents.tableDefinitions] and then
     * writes each table definition's contents as a jar entry named by its file name.
     *
     * @see AbstractSchemaBuilder.writeSchemaToFile
     * @see writeContent
     */
    override fun writeSchemaToFile(
        schemaObject: TableDefinition,
        jarOutputStream: JarOutputStream
    ) {
        /**
         * The entry path is fileName exactly as given; two definitions with the same fileName but
         * different contents both stay in the set and the second write fails on the duplicate
         * entry name.
         */
        writeContent(jarOutputStream, schemaObject.fileName, schemaObject.contents)
    }

}
