/*
 * Builds clipboard pages that record restore data for code and rule instances and records of
 * installed products. Each public builder acquires a fresh page from ClipboardPageFactory, sets
 * pxObjClass plus its properties, and returns the page to the caller. The rule-instance builders
 * share one private method and differ only in class name and whether an old key is passed. The
 * product builders share getBaseProductPage, which stamps create and update times from
 * uniqueCurrentTimeInSeconds. That method draws on one static counter, so timestamps keep
 * increasing across all instances and threads.
 */
package com.lanritec.belvarex.deploy.internal.util;

import com.google.common.base.Strings;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.deploy.external.archive.IInstalledProdsMgmtConstants;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.util.Base64Util;

import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Implementation for {@link IRestorableComponentFactory}.
 *
 */
public class RestorableComponentFactoryImpl implements IRestorableComponentFactory
{
    private static final String VERSION = ModuleVersion.register("$Id: RestorableComponentFactoryImpl.java 187262 2016-04-13 09:28:13Z mlee $");
    /**
     * Last value returned by uniqueCurrentTimeInSeconds, shared by every caller in the JVM; it
     * starts at 0, so the first call returns the clock value unchanged.
     */
    private static final AtomicLong LAST_TIME_Seconds = new AtomicLong();

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.deploy.internal.util.IRestorableComponentFactory#getRestorableCodePage(java.lang.String, java.lang.String, java.lang.String, java.util.Date, java.util.Date, int)
     */
    @Override
    public ClipboardPage getRestorableCodePage(String jar, String className, String packageName, Date patchDate, Date patchDateOld, int installOrder)
    {
        ClipboardPage page = ClipboardPageFactory.acquire();
        page.putString("pxObjClass", "Data-Admin-Products-Restore-Code");
        page.putString("pzJar", jar);
        page.putString("pzclass", className);
        page.putString("pzpackage", packageName);
        page.putString("pzPatchDate", PREngineProvider.getExec().getDateTimeUtils().formatDateTimeStamp(patchDate));
        // patchDateOld is optional and its property is left off the page when null, while
        // patchDate is always formatted into pzPatchDate.
        if (patchDateOld != null)
        {
            page.putString("pzPatchDateOld", PREngineProvider.getExec().getDateTimeUtils().formatDateTimeStamp(patchDateOld));
        }
        // installOrder goes through getProperty().setValue as an int rather than putString, so the
        // property keeps a numeric value.
        page.getProperty("pyInstallOrder").setValue(installOrder);
        return page;
    }

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.deploy.internal.util.IRestorableComponentFactory#getRestorableStagedInstancePage(com.lanritec.belvarex.pub.clipboard.ClipboardPage, java.lang.String, java.util.Date, int)
     */
    @Override
    public ClipboardPage getRestorableStagedInstancePage(ClipboardPage ruleContent, String ruleKey, Date patchDate, int installOrder)
    {
        // Staged instances pass null for the old key, so their pages never carry pyRuleKeyOld.
        return getRestorablePRPCInstancePage(ruleContent, ruleKey, null, patchDate, installOrder, "Data-Admin-Products-Restore-Staged");
    }

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.deploy.internal.util.IRestorableComponentFactory#getRestorablePRPCInstancePage(com.lanritec.belvarex.pub.clipboard.ClipboardPage, java.lang.String, java.lang.String, java.util.Date, int)
     */
    @Override
    public ClipboardPage getRestorablePRPCInstancePage(ClipboardPage ruleContent, String ruleKey, String ruleKeyOld, Date patchDate, int installOrder)
    {
        return getRestorablePRPCInstancePage(ruleContent, ruleKey, ruleKeyOld, patchDate, installOrder, "Data-Admin-Products-Restore-Rule");
    }

    /**
     * Builds a restore page of the given class for a rule instance.
     * @param ruleContent
     * @param ruleKey
     * @param ruleKeyOld
     * @param patchDate
     * @param installOrder
     * @param className
     * @return the restore page
     */
    private ClipboardPage getRestorablePRPCInstancePage(ClipboardPage ruleContent, String ruleKey, String ruleKeyOld, Date patchDate, int installOrder, String className)
    {
        // The key is checked before a page is acquired, so a rejected call acquires no page.
        if (Strings.isNullOrEmpty(ruleKey))
        {
            throw new IllegalArgumentException("ruleKey cannot be null or empty");
        }

        ClipboardPage page = ClipboardPageFactory.acquire();
        page.putString("pxObjClass", className);
        page.putString("pyRuleKey", ruleKey);

        // The rule content is stored as its XML text; with no content the pyRuleContent property
        // is not set.
        if (ruleContent != null)
        {
            page.putString("pyRuleContent", ruleContent.getXML());
        }

        // Don't put in a missing rule key Old
        if (ruleKeyOld != null)
        {
            page.putString("pyRuleKeyOld", ruleKeyOld);
        }

        page.getProperty("pyInstallOrder").setValue(installOrder);
        // Restore pages take their create time from the caller's patch date, unlike product pages,
        // which use the generated current time.
        page.getProperty("pxCreateDateTime").setValue(patchDate);
        return page;
    }

    /**
     * Builds a product page of the common properties.
     * @param uniqueID
     * @param productID
     * @param productName
     * @param productVersion
     * @param status
     * @param operatorID
     * @param operatorName
     * @return complete product page
     */
    private ClipboardPage getBaseProductPage(String uniqueID, String productID, String productName, String productVersion, String status, String operatorID, String operatorName)
    {
        ClipboardPage page = ClipboardPageFactory.acquire();

        page.putString("pyUniqueID", uniqueID);
        page.putString("pyStatus", status);

        page.putString("pyProductID", productID);
        page.putString("pyProductName", productName);
        page.putString("pyProductVersion", productVersion);

        // The unique seconds value is scaled back to milliseconds, so the Date has whole-second
        // precision; e.g. 5000 seconds becomes new Date(5000000). Create and update times get the
        // same Date object.
        Date currentDate = new Date(uniqueCurrentTimeInSeconds() * 1000);
        page.getProperty("pxCreateDateTime").setValue(currentDate);
        page.getProperty("pxUpdateDateTime").setValue(currentDate);
        // The operator ID is stored only as the creator, while the operator name fills both create
        // and update name properties.
        page.putString("pxCreateOperator", operatorID);
        page.putString("pxCreateOpName", operatorName);
        page.putString("pxUpdateOpName", operatorName);

        return page;

    }

    /**
     * Returns the current time in seconds, always greater than any value
     * this method returned before, so the values are unique and sortable.
     *
     * @return unique time displayed in seconds.
     */
    public static long uniqueCurrentTimeInSeconds()
    {
        long now = TimeUnit.MILLISECONDS.toSeconds(PREngineProvider.getExec().getDateTimeUtils().getCurrentTimeUnique() / 1000);
        long lastTime;
        // Compare-and-set loop: read the last value, and if the clock has not moved past it, use
        // last + 1. For example, with last = 100 and now = 100 the call stores and returns 101,
        // and a second call in the same second returns 102. With now = 105 it returns 105. Values
        // can thus run ahead of the clock when calls come faster than one per second.
        do
        {
            lastTime = LAST_TIME_Seconds.get();
            if (lastTime >= now)
            {
                now = lastTime + 1;
            }
        } while (!LAST_TIME_Seconds.compareAndSet(lastTime, now));
        return now;
    }

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.deploy.internal.util.IRestorableComponentFactory#getHotFixStagingProductPage(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public ClipboardPage getHotFixStagingProductPage(String uniqueID, String productID, String productName, String productVersion, String description, String parentID, String operatorID, String operatorName)
    {
        // Staged product pages always carry the STAGED status and the Installed-Staged class; the
        // caller cannot choose a status.
        return getHotfixProductPageWithClass(uniqueID, productID, productName, productVersion, description, parentID, IInstalledProdsMgmtConstants.ProductStatus.STAGED.getValue(), operatorID, operatorName, "Data-Admin-Products-Installed-Staged");
    }

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.deploy.internal.util.IRestorableComponentFactory#getHotFixProductPage(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public ClipboardPage getHotFixProductPage(String uniqueID, String productID, String productName, String productVersion, String description, String parentID, String status, String operatorID, String operatorName)
    {
        // Unlike the staged variant, the status comes from the caller and the class is
        // Installed-HFix.
        ClipboardPage page = getHotfixProductPageWithClass(uniqueID, productID, productName, productVersion, description, parentID, status, operatorID, operatorName, "Data-Admin-Products-Installed-HFix");
        return page;
    }

    /**
     * Shared by both hotfix builders: it starts from the base product page, then adds the class,
     * the description as pyLabel and an optional parent product ID.
     */
    private ClipboardPage getHotfixProductPageWithClass(String uniqueID, String productID, String productName, String productVersion, String description, String parentID, String status, String operatorID, String operatorName, String className)
    {
        ClipboardPage page = getBaseProductPage(uniqueID, productID, productName, productVersion, status, operatorID, operatorName);

        page.putString("pxObjClass", className);
        page.putString("pyLabel", description);

        // With no parent, pyParentProductID is left unset rather than set to null.
        if (parentID != null)
        {
            page.putString("pyParentProductID", parentID);
        }

        return page;
    }
    /* (non-Javadoc)
     * @see com.lanritec.belvarex.deploy.internal.util.IRestorableComponentFactory#getMLProductPage(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public ClipboardPage getMLProductPage(String uniqueID, String productID, String productName, String productVersion, String status, String operatorID, String operatorName)
    {
        ClipboardPage page = getBaseProductPage(uniqueID, productID, productName, productVersion, status, operatorID, operatorName);
        // The label is built from productID, e.g. productID "P1" gives "Product rollback
        // information for P1".
        page.putString("pyLabel", "Product rollback information for " + productID);
        page.putString("pxObjClass", "Data-Admin-Products-Installed-ML");
        return page;
    }

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.deploy.internal.util.IRestorableComponentFactory#getRestorableRemovedCodePage(java.lang.String, java.lang.String, java.lang.String, java.util.Date, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.util.Date, int, byte[], int)
     */
    @Override
    public ClipboardPage getRestorableRemovedCodePage(String jar, String className, String packageName, Date lastModified, String sha, String moduleversion, String codeSetName, String codeSetVersion, Date patchDate, int state, byte[] content, int installOrder)
    {
        // Unlike getRestorableCodePage, this page holds the removed class's full bytes and
        // metadata (SHA, module and code-set versions, state) and has no old patch date.
        ClipboardPage page = ClipboardPageFactory.acquire();
        page.putString("pxObjClass", "Data-Admin-Products-Restore-Code-Removed");
        page.putString("pzJar", jar);
        page.putString("pzclass", className);
        page.putString("pzpackage", packageName);
        page.putString("pzPatchDate", PREngineProvider.getExec().getDateTimeUtils().formatDateTimeStamp(patchDate));
        page.putString("pyModuleVersion", moduleversion);
        // The raw class bytes are Base64-encoded so they can be kept in a string property.
        page.putString("pzCodeContent", Base64Util.encodeToString(content));
        page.putString("pzCodeSet", codeSetName);
        page.putString("pzCodeSetVersion", codeSetVersion);
        // lastModified and state are set as typed values via getProperty rather than as formatted
        // strings like pzPatchDate.
        page.getProperty("pzLastModified").setValue(lastModified);
        page.getProperty("pzState").setValue(state);
        page.putString("pzSha", sha);
        page.getProperty("pyInstallOrder").setValue(installOrder);
        return page;
    }
}
