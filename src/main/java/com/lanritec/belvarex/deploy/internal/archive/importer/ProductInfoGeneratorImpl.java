/*
 * Reads the product version an upgrade starts from through the deploy provider, and writes the
 * install and upgrade product information through ProductInfoWriter on the current thread's
 * database. Failures reach the caller only as DatabaseException.
 */
package com.lanritec.belvarex.deploy.internal.archive.importer;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.deploy.internal.tracking.ProductInfoWriter;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;

/**
 * Product information of the engine's install or upgrade. The version upgraded from is the one the
 * deploy provider's rule management utilities read from the latest Data-Admin-Product instances.
 * The install and upgrade messages of pr_sys_product are written by the product info writer, on the
 * current thread's database.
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
            // An empty Optional becomes null, so callers test for null rather than for an
            // Optional.
            return PREngineProvider.getDeploy().getRuleMgmtUtils().getUpgradeFromVersion().orElse(null);
        }
        catch (DatabaseException e)
        {
            // A DatabaseException passes through unchanged. Any other PRException is wrapped with
            // a message, so callers see only DatabaseException.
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
        // The version is passed on as given, and it may be the null returned above.
        ProductInfoWriter.saveUpgradeProductInfo(ThreadContainer.get().getDatabase(), upgradeFromVersion);
    }

    @Override
    public void saveInstallProductInfo() throws DatabaseException
    {
        ProductInfoWriter.saveInstallProductInfo(ThreadContainer.get().getDatabase());
    }
}
