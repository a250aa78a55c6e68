/*
 * Runs one SQL query against the product framework table and returns its rows on a clipboard page
 * supplied by the ProviderFactory.
 */
package com.lanritec.belvarex.deploy.internal.tracking;

import com.lanritec.belvarex.deploy.internal.ProviderFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;

public class ProductInfoReaderQueryRunner {
    private static final String VERSION = ModuleVersion.register("$Id: $");
    private static final LogHelper LOG = new LogHelper(ProductInfoReaderQueryRunner.class);
    private final ProviderFactory providerFactory;

    public ProductInfoReaderQueryRunner(ProviderFactory providerFactory) {
        this.providerFactory = providerFactory;
    }

    ClipboardPage runQuery(Database db) {
        ClipboardPage listPage = providerFactory.getClipboardPage();
        // This property is put on the page before executeRDB receives it.
        listPage.putString("pyMaxRecords", "0");
        try {
            // The inner select groups exact Data-Admin-Product-Framework rows by product name and
            // keeps each product's latest commit time, and the outer join fetches pzPVStream for
            // the rows matching that time; the IS NULL branch is needed because NULL = NULL is not
            // true in SQL, so products with only null commit times would otherwise be lost, and
            // two rows tied on the latest time are both returned.
            db.executeRDB("Select pzPVStream from {class:Data-Admin-Product-Framework} pr2 RIGHT OUTER JOIN (Select pxProductName, max(pxCommitDateTime) as pxCommitDateTime from {class:Data-Admin-Product-Framework} where pxObjClass = 'Data-Admin-Product-Framework' group by pxProductName) pr1 on pr2.pxProductName = pr1.pxProductName and (pr2.pxCommitDateTime = pr1.pxCommitDateTime or (pr2.pxCommitDateTime IS NULL AND pr1.pxCommitDateTime IS NULL))", listPage);
        } catch (DatabaseException e) {
            // The exception is logged and not rethrown, so the caller gets the page as it stands
            // after the failed call.
            LOG.error(e);
        }
        return listPage;
    }
}
