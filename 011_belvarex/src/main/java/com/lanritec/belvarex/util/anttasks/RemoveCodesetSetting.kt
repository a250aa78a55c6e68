/*
 * Deletes one fixed system-settings row, matched exactly by pzInsKey, by giving the base
 * mapped-table task the settings class name, an error message and the delete statement.
 */
package com.lanritec.belvarex.util.anttasks

import java.sql.Connection

class RemoveCodesetSetting : AbstractMappedTableQueryTask() {

    companion object {
        private const val SYSTEM_SETTINGS_CLASS_NAME = "Data-Admin-System-Settings"
        const val SETTING_KEY =
            "DATA-ADMIN-SYSTEM-SETTINGS PEGA-ENGINE!PROPERTIES/COM.PEGA.BELVAREX.BOOTSTRAP.CODESET.VERSION.PEGA-ENGINECODE/DEFAULT"
    }

    override val className = SYSTEM_SETTINGS_CLASS_NAME

    override val errorMessage = "Error deleting $SETTING_KEY"

    /**
     * Always returns a statement; the key goes into the schema-qualified table as a literal, so
     * only that exact instance key matches.
     */
    override fun generateQueryWithTableName(tableName: String, conn: Connection): String? =
            "delete from ${dataSchema}.$tableName where pzInsKey = '$SETTING_KEY'"
}
