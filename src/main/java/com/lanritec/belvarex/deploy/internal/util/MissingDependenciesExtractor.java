/*
 * Checks an archive's export metadata against the engine database and collects what the archive
 * needs but the system lacks. getMissingDependencies first walks the product dependencies, looking
 * each one up as a stored instance through isProductPresent. It then walks the hotfix
 * dependencies, querying each through isHotfixInstalled, and both helpers use the current thread's
 * database. The two lists go into one MissingDependencies result, which is logged only when it
 * holds something.
 */
package com.lanritec.belvarex.deploy.internal.util;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.deploy.external.archive.IInstalledProdsMgmtConstants;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.ArchiveInfo;
import com.lanritec.belvarex.priv.rulemgmt.HFixMetadata;
import com.lanritec.belvarex.priv.rulemgmt.IExportMetadata;
import com.lanritec.belvarex.priv.rulemgmt.MissingDependencies;
import com.lanritec.belvarex.priv.rulemgmt.PegaArchive;
import com.lanritec.belvarex.priv.rulemgmt.ProductMetadata;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.ArrayList;
import java.util.List;

/**
 * The dependencies an archive's export metadata names and the system lacks: products
 * (applications or products of the given class, by name and version) not stored, and hotfixes
 * not installed (applied or committed).
 */
public class MissingDependenciesExtractor
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(MissingDependenciesExtractor.class);

    /**
     * Class of the installed-hotfix records; the query in isHotfixInstalled substitutes it into
     * {Class:} to reach their rows.
     */
    static final String HFIX_CLASS = "Data-Admin-Products-Installed-HFix";

    private final PegaArchive mArchive;

    public MissingDependenciesExtractor(PegaArchive aArchive)
    {
        mArchive = aArchive;
    }

    public MissingDependencies getMissingDependencies() throws PRException
    {
        MissingDependencies missing = new MissingDependencies();
        ArchiveInfo info = mArchive.getArchiveInfo();
        IExportMetadata metadata = info == null ? null : info.getExportMetadata();
        // An archive without archive info or without export metadata yields an empty result rather
        // than an error, and no database is touched.
        if (metadata == null)
            return missing;
        // The database comes from the thread container, so this must run on a thread that has one.
        Database db = ThreadContainer.get().getDatabase();
        List<ProductMetadata> products = new ArrayList<ProductMetadata>();
        for (ProductMetadata product : metadata.getProductDependencyMetadata())
            if (!isProductPresent(db, product))
                products.add(product);
        List<HFixMetadata> hotfixes = new ArrayList<HFixMetadata>();
        for (HFixMetadata hotfix : metadata.getHFixDependencyMetadata())
            if (!isHotfixInstalled(db, hotfix.getHotFixId()))
                hotfixes.add(hotfix);
        missing.setMissingProductDependencies(products);
        missing.setMissingHotfixDependencies(hotfixes);
        if (missing.hasDependencies())
            oLog.infoForced(mArchive.getFileName() + " lacks " + products.size() + " products and " + hotfixes.size() + " hotfixes");
        return missing;
    }

    private boolean isProductPresent(Database aDB, ProductMetadata aProduct) throws DatabaseException
    {
        ClipboardPage template = ClipboardPageFactory.acquire();
        template.putString("pxObjClass", aProduct.getProductObjClass());
        template.putString("pyProductName", aProduct.getProductName());
        template.putString("pyProductVersion", aProduct.getProductVersion());
        // The template holds class, name and version, so a product counts as present only when all
        // three match a stored instance; null from open means none does.
        return aDB.open(template, false) != null;
    }

    private boolean isHotfixInstalled(Database aDB, String aHotfixId) throws DatabaseException
    {
        ClipboardPage query = ClipboardPageFactory.acquire();
        query.putString("pxObjClass", "Code-Pega-List");
        // One row is enough to show that the hotfix is installed, so the list is capped at one
        // record.
        query.putString("pyMaxRecords", "1");
        query.putString("pyProductID", aHotfixId);
        query.putString("pyApplied", IInstalledProdsMgmtConstants.ProductStatus.APPLIED.getValue());
        query.putString("pyCommitted", IInstalledProdsMgmtConstants.ProductStatus.COMMITTED.getValue());
        // The hotfix ID and the two status values are bound through {.property} references on the
        // query page rather than joined into the SQL text; a status of applied and a status of
        // committed both count as installed.
        aDB.executeRDB("SELECT pzInsKey AS \"pzInsKey\" FROM {Class:" + HFIX_CLASS + "} WHERE pyProductID = {.pyProductID}"
                + " AND (pyStatus = {.pyApplied} OR pyStatus = {.pyCommitted})", query);
        // executeRDB leaves the rows in the query page's pxResults list, so any result page means
        // the hotfix is installed.
        return new PXResultsIterator(query).hasNext();
    }
}
