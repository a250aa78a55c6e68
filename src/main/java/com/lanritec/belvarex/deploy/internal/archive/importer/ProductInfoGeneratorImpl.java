package com.lanritec.belvarex.deploy.internal.archive.importer;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.database.DatabaseException;

/**
 * Product information of the engine's install or upgrade. The version upgraded from is the one the
 * deploy provider's rule management utilities read from the latest Data-Admin-Product instances.
 * Writing the install and upgrade messages of pr_sys_product has no writer in any part: those calls
 * fail naming it.
 */
public class ProductInfoGeneratorImpl implements ProductInfoGenerator
{
    public final static String VERSION = ModuleVersion.register("$Id:$");

    /**
     * @return the product version upgraded from, or null when the latest product records none
     */
    @Override
    public String getUpgradeFromVersion() throws DatabaseException
    {
        try
        {
            return PREngineProvider.getDeploy().getRuleMgmtUtils().getUpgradeFromVersion().orElse(null);
        }
        catch (DatabaseException e)
        {
            throw e;
        }
        catch (PRException e)
        {
            throw new DatabaseException(e, "Unable to read the product version upgraded from");
        }
    }

    @Override
    public void saveUpgradeProductInfo(String upgradeFromVersion) throws DatabaseException
    {
        throw new UnsupportedOperationException("No part holds the writer of the pr_sys_product upgrade message");
    }

    @Override
    public void saveInstallProductInfo() throws DatabaseException
    {
        throw new UnsupportedOperationException("No part holds the writer of the pr_sys_product install message");
    }
}
