/*
 * createSettings walks the requested codes. For each code that has a value, it writes one setting
 * per entry of DATABASES through saveSetting, which loads the stored setting or builds a new page.
 * All saves go through the DeployDataModel and are committed once at the end. On a
 * DatabaseException the pending saves are rolled back instead.
 */
package com.lanritec.belvarex.deploy.internal.settings;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.deploy.internal.util.DeployDataModel;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.Map;
import java.util.Set;

/**
 * Writes the DB2 z/OS settings of the base databases ("database/databases/&lt;db&gt;/db2zos/&lt;code&gt;",
 * which the JDBC configuration and schema generation read) as dynamic system settings of the
 * engine ("prconfig/.../default" of PEGA-ENGINE): for each z/OS override code given, the value
 * the override properties hold for it. A setting already stored is updated.
 */
public class ZosDatabaseSettingsCreator
{
    private static final String VERSION = ModuleVersion.register("$Id: ZosDatabaseSettingsCreator.java $");
    private static final LogHelper oLog = new LogHelper(ZosDatabaseSettingsCreator.class);

    /**
     * The owner under which every setting is looked up and saved.
     */
    static final String OWNER = "PEGA-ENGINE";
    /** The rules and the data database. */
    static final String[] DATABASES = { "BelvaRex", "PegaDATA" };

    private final DeployDataModel mModel;

    public ZosDatabaseSettingsCreator(DeployDataModel aModel)
    {
        mModel = aModel;
    }

    /**
     * @param aOverrideProperties the z/OS values by code (e.g. "tsplck" = "ROW")
     * @param aOverrideCodes the codes whose values are applied; a code without a value is skipped
     */
    public void createSettings(Map<String, String> aOverrideProperties, Set<String> aOverrideCodes)
    {
        try
        {
            for (String code : aOverrideCodes)
            {
                String value = aOverrideProperties.get(code);
                // A requested code missing from the map is logged and skipped, and the remaining
                // codes are still written.
                if (value == null)
                {
                    oLog.warn("No value for the z/OS override " + code + "; it is not set");
                    continue;
                }
                for (String database : DATABASES)
                {
                    // The code is lower-cased inside the purpose. For example, code TSPLCK with
                    // value ROW is saved as .../db2zos/tsplck/default once for each database.
                    saveSetting(purpose(database, code.toLowerCase()), value);
                }
            }
            // A single commit follows the loop, so no setting is committed until all of them are
            // saved.
            mModel.commit();
        }
        catch (DatabaseException e)
        {
            // The failure is logged and the batch rolled back rather than thrown to the caller. A
            // failed rollback is only logged as well.
            oLog.error("Could not write the z/OS database settings", e);
            try
            {
                mModel.rollback();
            }
            catch (DatabaseException rollbackFailure)
            {
                oLog.error("Rollback failed", rollbackFailure);
            }
        }
    }

    static String purpose(String aDatabase, String aCode)
    {
        return "prconfig/database/databases/" + aDatabase + "/db2zos/" + aCode + "/default";
    }

    private void saveSetting(String aPurpose, String aValue) throws DatabaseException
    {
        // Looking the setting up by owner and purpose first makes a rerun update the stored value
        // instead of adding a second setting.
        ClipboardPage setting = mModel.getSystemSettingPageFromDB(OWNER, aPurpose);
        if (setting == null)
        {
            setting = ClipboardPageFactory.acquire();
            setting.putString("pxObjClass", "Data-Admin-System-Settings");
            setting.putString("pyOwner", OWNER);
            setting.putString("pyPurpose", aPurpose);
        }
        // Only pySetting changes on an existing page. The owner and purpose stay as stored.
        setting.putString("pySetting", aValue);
        mModel.save(setting);
    }
}
