/*
 * The two public save methods differ only in the message they build. Each calls save, which
 * creates a fresh product page with PRODUCT_NAME and the build's version and commits it on the
 * given database. getPRPCProductVersion is derived from BuildInfo on every call, so the version
 * field and the version in the message agree.
 */
package com.lanritec.belvarex.deploy.internal.tracking;

import com.lanritec.belvarex.api.util.BuildInfo;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;

/**
 * Writes the platform's product record (Data-Admin-Product, pr_sys_product) of an install or an
 * upgrade: the product name and the version of this build, with a message saying what was done.
 */
public class ProductInfoWriter
{
    private static final String VERSION = ModuleVersion.register("$Id: ProductInfoWriter.java $");

    /**
     * The fixed name that every record and message this class writes carries.
     */
    public static final String PRODUCT_NAME = "BelvaRex Process Commander";

    /**
     * The product version of this build as the product records hold it: the display version,
     * followed by the build label when there is one (e.g. "8.1 build 42").
     */
    public static String getPRPCProductVersion()
    {
        String label = BuildInfo.getLabel();
        // A null or blank label adds nothing, so the version is then the display version alone,
        // such as "8.1".
        return BuildInfo.getDisplayVersion() + (label != null && label.trim().length() > 0 ? " " + label : "");
    }

    public static void saveInstallProductInfo(Database aDB) throws DatabaseException
    {
        save(aDB, "Installed " + PRODUCT_NAME + " " + getPRPCProductVersion());
    }

    public static void saveUpgradeProductInfo(Database aDB, String aUpgradeFromVersion) throws DatabaseException
    {
        // The from-version is inserted as given, for example "from 7.4 to 8.1 build 42".
        save(aDB, "Upgraded " + PRODUCT_NAME + " from " + aUpgradeFromVersion + " to " + getPRPCProductVersion());
    }

    private static void save(Database aDB, String aMessage) throws DatabaseException
    {
        // Every call builds a new page, so each install or upgrade adds its own record instead of
        // changing an earlier one.
        ClipboardPage product = ClipboardPageFactory.acquire();
        product.putString("pxObjClass", "Data-Admin-Product");
        product.putString("pxProductName", PRODUCT_NAME);
        product.putString("pxProductVersion", getPRPCProductVersion());
        product.putString("pyDescription", aMessage);
        product.putString("pxCommitDateTime", PREngineProvider.getExec().getDateTimeUtils().getCurrentTimeStamp());
        // Each call saves the page and commits aDB at once.
        aDB.save(product, false, false);
        aDB.commit();
    }
}
