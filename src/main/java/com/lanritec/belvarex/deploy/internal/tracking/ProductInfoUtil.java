/*
 * The setters collect the product's details, which generateProductInfo then turns into one page
 * saved on the current thread's database. The instance keeps these values between calls, so the
 * setters must run before generateProductInfo. A second call writes another record with the same
 * values.
 */
package com.lanritec.belvarex.deploy.internal.tracking;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.Database;

import java.io.IOException;

/**
 * Records the product an application bundle installs: a Data-Admin-Product-Framework instance with
 * the product's name, version and build, the version it was upgraded from (when it was), and the
 * commit time that the product list reads the latest record of a product by.
 */
public class ProductInfoUtil
{
    private static final String VERSION = ModuleVersion.register("$Id: ProductInfoUtil.java $");

    private String mBuildName;
    private String mProductName;
    private String mProductVersion;
    private String mPreviousVersion;

    public void setBuildName(String aBuildName)
    {
        mBuildName = aBuildName;
    }

    public void setProductName(String aProductName)
    {
        mProductName = aProductName;
    }

    public void setProductVersion(String aProductVersion)
    {
        mProductVersion = aProductVersion;
    }

    public void setPreviousVersion(String aPreviousVersion)
    {
        mPreviousVersion = aPreviousVersion;
    }

    /**
     * Saves and commits the product record on the current thread's database. The record goes to
     * the database only; IOException is part of the form the bundle calls it in.
     */
    public void generateProductInfo() throws PRException, IOException
    {
        // The name is the only required value. A null or empty name fails before anything is
        // written.
        if (mProductName == null || mProductName.length() == 0)
        {
            throw new PRException("No product name to record");
        }
        ClipboardPage product = ClipboardPageFactory.acquire();
        product.putString("pxObjClass", "Data-Admin-Product-Framework");
        product.putString("pxProductName", mProductName);
        // A missing version is stored as empty text.
        product.putString("pxProductVersion", mProductVersion == null ? "" : mProductVersion);
        // The build name is written only when set. An empty string still gets stored.
        if (mBuildName != null)
        {
            product.putString("pyBuildName", mBuildName);
        }
        // A null or empty previous version picks the install wording, such as "Installed App 2.1".
        // Otherwise the upgrade wording is used, such as "Upgraded App from 2.0 to 2.1".
        if (mPreviousVersion != null && mPreviousVersion.length() > 0)
        {
            product.putString("pyPreviousVersion", mPreviousVersion);
            product.putString("pyDescription", "Upgraded " + mProductName + " from " + mPreviousVersion + " to " + mProductVersion);
        }
        else
        {
            product.putString("pyDescription", "Installed " + mProductName + " " + mProductVersion);
        }
        // The commit time comes from the engine's current timestamp, so the latest record of a
        // product is the one saved last.
        product.putString("pxCommitDateTime", PREngineProvider.getExec().getDateTimeUtils().getCurrentTimeStamp());
        Database db = ThreadContainer.get().getDatabase();
        // The record is saved and committed here, so it is persisted when the method returns.
        db.save(product, false, false);
        db.commit();
    }
}
