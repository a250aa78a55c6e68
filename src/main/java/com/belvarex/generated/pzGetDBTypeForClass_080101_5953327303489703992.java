package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * <p>
 * This Java Class represents the generated implementation of the <code>PEGA_RULESENGINE_REPORTINGUTILS.PZGETDBTYPEFORCLASS</code> rule.
 * </p>
 * <p> The specific overload of the "pzGetDBTypeForClass" rule which this Java class represents accepts
 * two arguments which are typed as follows:
 * </p>
 * <ol>
 * <li>The first argument is a <code>String</code> singleton.</li>
 * <li>The second argument is a <code>PublicAPI</code> singleton.</li>
 * </ol>
 * <p> This rule returns a value of type <code>String</code>.</p>
 */
public class pzGetDBTypeForClass_080101_5953327303489703992 extends pega_rulesengine_reportingutils implements Function {
    //  The logger for this rule
    private static final LogHelper oLog = new LogHelper(pega_rulesengine_reportingutils.class);

    /**
     * Invoke the function.
     *
     * @return The return value.
     */
    @Override
    public Object invoke(Object[] aArgs)
            throws Exception {
        String pzReturnValue;
        pzReturnValue = pzGetDBTypeForClass08_01_01((java.lang.String) aArgs[0], (com.lanritec.belvarex.pub.runtime.PublicAPI) aArgs[1]);
        return pzReturnValue;
    }


    /**
     * <p>
     * The rule's code refers to its parameters as follows:
     * <ol>
     * <li>The first argument is denoted by the name &quot;className&quot; and is of type String class.</li>
     * <li>The second argument is denoted by the name &quot;tools&quot; and is of type PublicAPI class.</li>
     * </ol>
     */
    public static final String pzGetDBTypeForClass08_01_01(String className, PublicAPI tools) {
        // Returns "" when the database type code is outside 1 to 9, or when a DatabaseException
        // occurs. That exception is printed, not rethrown.
        String dbType = "";
        try {
            // A null className or unknown class may return null and throw a NullPointerException
            // here. This is not caught, because only DatabaseException is handled.
            ClassDefinition aClassDef = tools.getDatabase().getClassDef(className);
            String dbName = aClassDef.getDatabase();
            int dbTypeNum = tools.getDatabase().getDBInfo(dbName).getDatabaseType();
            // Codes map to names as 1 SQLSERVER, 2 DB2UDB, 3 DB2ZOS, 4 ORACLE, 5 DERBY, 6
            // POSTGRESQL, 7 TERADATA, 8 COUCHBASE and 9 CASSANDRA.
            if (dbTypeNum == 1) {
                dbType = "SQLSERVER";
            } else if (dbTypeNum == 2) {
                dbType = "DB2UDB";
            } else if (dbTypeNum == 3) {
                dbType = "DB2ZOS";
            } else if (dbTypeNum == 4) {
                dbType = "ORACLE";
            } else if (dbTypeNum == 5) {
                dbType = "DERBY";
            } else if (dbTypeNum == 6) {
                dbType = "POSTGRESQL";
            } else if (dbTypeNum == 7) {
                dbType = "TERADATA";
            } else if (dbTypeNum == 8) {
                dbType = "COUCHBASE";
            } else if (dbTypeNum == 9) {
                dbType = "CASSANDRA";
            }
        } catch (DatabaseException dbe) {
            dbe.printStackTrace();
        }
        return dbType;
    }


    //  The resolved metadata for this rule.
    private static final String[] pzMetadataString =
            {
                    "pzGetDBTypeForClass",
                    "RULE-UTILITY-FUNCTION REPORTINGUTILS PZGETDBTYPEFORCLASS #20180713T132724.617 GMT",

                    "08-01-01",
                    "20180713T132724.617 GMT",

                    "Pega-RulesEngine",
                    "Final",
            };

    /**
     * Returns the rule metadata.
     *
     * @return The metadata string.
     */
    @Override
    public final String[] pzGetMetaData() {
        return pzMetadataString;
    }


    public static String[] getRuleSetForUnqualifiedVersion() {
        return new String[]{pzMetadataString[4], pzMetadataString[2]};
    }
}
