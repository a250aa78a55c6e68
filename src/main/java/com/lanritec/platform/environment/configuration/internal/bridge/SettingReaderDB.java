package com.lanritec.platform.environment.configuration.internal.bridge;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

/*
 * An adapter on the traditional SettingReaderDB functionality in BelvaRex.
 */
public class SettingReaderDB {
    private static final String VERSION = ModuleVersion.register("$Id:$");       // VERSION is used by bootstrap framework to track versions

    public SettingReaderDB () {
        //nothing to implement here
    }

    /**
     * Gets the prconfig settings stored in the database.
     * @param classfication  - comma delimited list of the Node type classifications
     * @param connection     - a java.sql.Connection object to utilize in reading DB settings.
     * @param dataSchemaName - the schema where to get settings from
     * @return              A map containing settings.
     * @throws SQLException SQLException.
    */
    public Map<String, String> getConfig(String classfication, Connection connection, String dataSchemaName) throws SQLException {
        // The settings group is always "prconfig". The classification is the comma-delimited node
        // type list, as built by DefaultConfigurationSource.getClassification. SQLException is
        // passed on to the caller.
        return com.lanritec.belvarex.internal.bootstrap.SettingReaderDB.getSettingsDB("prconfig", classfication, connection, dataSchemaName);
    }
}
