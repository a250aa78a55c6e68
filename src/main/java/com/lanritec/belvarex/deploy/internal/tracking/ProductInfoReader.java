/*
 * Builds lists of product name and version pairs from the product records in the database. Both
 * list methods run the same query through a new ProductInfoReaderQueryRunner and pass the
 * resulting page to getProductListFromClipboardPage. The product list puts a platform entry first,
 * built from the build display version, and the application list leaves it out. Because the query
 * runner logs database errors instead of throwing, these methods still receive a page when the
 * query fails.
 */
package com.lanritec.belvarex.deploy.internal.tracking;

import com.lanritec.belvarex.deploy.internal.ProviderFactory;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.updatemanager.ProductReleasePair;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.util.BuildInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Allows reading of the product information from a Pega Installation.
 */
public class ProductInfoReader {

    private static final String VERSION = ModuleVersion.register("$Id: ProductInfoReader.java 180614 2016-03-08 18:21:14Z AlexRivera $");

    /**
     * Each call creates a new runner and runs the query again, so results are never cached between
     * calls.
     */
    public static List<ProductReleasePair> getProductInstallInfoList(Database db) {
        ProductInfoReaderQueryRunner productInfoReaderQueryRunner = new ProductInfoReaderQueryRunner(new ProviderFactory());
        ClipboardPage cp = productInfoReaderQueryRunner.runQuery(db);
        return getProductListFromClipboardPage(cp, true);
    }

    public static List<ProductReleasePair> getApplicationsInstallInfoList(Database db) {
        ProductInfoReaderQueryRunner productInfoReaderQueryRunner = new ProductInfoReaderQueryRunner(new ProviderFactory());
        ClipboardPage cp = productInfoReaderQueryRunner.runQuery(db);
        return getProductListFromClipboardPage(cp, false);
    }

    /**
     * Output order is the platform pair first when includePlatform is true, then one pair per
     * pxResults entry in the order the page holds them; for example, two result rows give three
     * pairs with the flag set and two without.
     */
    protected static List<ProductReleasePair> getProductListFromClipboardPage(ClipboardPage cp, boolean includePlatform) {
        List<ProductReleasePair> installInfoList = new ArrayList<>();
        if (includePlatform) {
            installInfoList.add(getPRPCProductInfo());
        }
        // The property's iterator is raw, so each element is cast to ClipboardProperty before its
        // name and version are read.
        for (Iterator it = cp.getProperty("pxResults").iterator(); it.hasNext(); ) {
            ClipboardProperty prop = (ClipboardProperty) it.next();
            String prName = prop.getStringValue("pxProductName");
            String prVersion = prop.getStringValue("pxProductVersion");
            installInfoList.add(new ProductReleasePair(prName, prVersion));
        }
        return installInfoList;
    }

    public static ProductReleasePair getPRPCProductInfo() {
        return new ProductReleasePair("BelvaRex Process Commander", getCatalogVersionString());
    }

    public static String getCatalogVersionString() {
        return BuildInfo.getDisplayVersion();
    }

    /**
     * The key joins the fixed prefix, a '!' separator and the version from ProductInfoWriter, then
     * upper-cases the whole string, so any lower-case letters in the version come out in capitals.
     */
    public static String getCurrentDataAdminProductKey() {
        return ("Data-Admin-Product BelvaRex Process Commander!" + ProductInfoWriter.getPRPCProductVersion()).toUpperCase();
    }

}
