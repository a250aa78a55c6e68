/*
 * A thin facade that forwards to the rule-management formatter, taking either the int database
 * code or a DBPlatform.
 */
package com.lanritec.platform.schemageneration.ddl;

import com.lanritec.platform.schemageneration.dbinfo.DBPlatform;

/**
 * Schema generation's entry to the DDL pretty printer of rule management
 * ({@link com.lanritec.belvarex.priv.rulemgmt.schema.DDLFormatter}): drops blank lines and, for
 * DB2 z/OS, wraps lines at the SPUFI limit.
 */
public final class DDLFormatter
{
    public static final String VERSION = "$Id:$";

    private DDLFormatter()
    {
    }

    /**
     * @param aDBType the legacy database type code (3 is DB2 z/OS)
     */
    public static String formatDDL(int aDBType, String aRawDDL)
    {
        return com.lanritec.belvarex.priv.rulemgmt.schema.DDLFormatter.formatDDL(aDBType, aRawDDL);
    }

    public static String formatDDL(DBPlatform aPlatform, String aRawDDL)
    {
        // The platform is turned into its int code, so the two overloads always format alike.
        return formatDDL(aPlatform.getLegacyInt(), aRawDDL);
    }
}
