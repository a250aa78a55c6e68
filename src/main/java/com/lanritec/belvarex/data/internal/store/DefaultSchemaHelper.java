package com.lanritec.belvarex.data.internal.store;

import com.lanritec.belvarex.data.external.access.DatabaseInformationMap;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;

/**
 * This class is to fetch Default Schema information for a database
 * @see com.lanritec.belvarex.data.external.access.DatabaseInformationMap
 *
 */
public class DefaultSchemaHelper {

    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog =  new LogHelper(DefaultSchemaHelper.class);

    private final DatabaseInformationMap databaseInformationMap;

    public DefaultSchemaHelper(DatabaseInformationMap databaseInformationMap){
        this.databaseInformationMap = databaseInformationMap;
    }

    /**
     * Returns the default schema for the connection of the given database.
     * @param DbName : Name of database for which default schema information need to fetch
     * @return the default schema, or null if the database is unknown, not a DatabaseInformationImpl
     *         or its information could not be fetched.
     */

    public String getDefaultSchema (String DbName)
    {
        String defaultSchema = null;
        DataStoreInformation  baseDBInfo;
        try{
            // The lookup passes null for the two extra arguments, so only the database name
            // selects the entry; the cast assumes the map hands back DataStoreInformation objects.
            baseDBInfo = (DataStoreInformation) databaseInformationMap.getDataStoreInfo(DbName, null, null);
            if(baseDBInfo == null)
            {
                return defaultSchema;
            }
            // Other DataStoreInformation kinds leave the result null, so a null return does not
            // mean the database is missing.
            if (baseDBInfo instanceof DatabaseInformationImpl)
                defaultSchema = (baseDBInfo).getDefaultSchemaForConnection();
        }
        catch(DatabaseException dbEx){
            // Failures are logged and swallowed, so callers see null rather than an exception.
            oLog.error("Exception while fetching Schema information for database : " + DbName ,dbEx);
        }
        return defaultSchema;
        }
}
