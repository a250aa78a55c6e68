package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IPackageRuntime;
import com.lanritec.belvarex.priv.runtime.packaging.ICache;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.Iterator;

/**
 * Will package the components of the DataTransform rule. This involves packaging referenced rules (DataTransform,
 * Function), also it will remove the expression gadgets from the properties of the DataTransform rule definition.
 */
public class DataTransformPackager
        extends BaseComponentPackager
{
    /**
     * Registers the source revision identifier with ModuleVersion; the field itself is never read
     * in this class.
     */
    private static final String VERSION = ModuleVersion.register("$Id: DataTransformPackager.java 208969 2016-09-20 13:13:49Z jsmith $");
    private static final String CATEGORY_DATATRANSFORM = "RULE-OBJ-MODEL";
    private static final String DATATRANSFORM_CLASS = "RULE-OBJ-MODEL";
    private static final String FUNCTION_CLASS = "RULE-UTILITY-LIBRARY";
    private static final String PX_RULEREFERENCES = "pxRuleReferences";
    private static final String PX_RULECLASSNAME = "pxRuleClassName";
    private static final String PY_RULENAME = "pyRuleName";
    /**
     * Only these two properties of the rule travel in the offline package; anything else on the
     * data transform page is dropped by copyRequiredPropsToPage.
     */
    protected static final String[] COPYPROPS = { "pyProperties", "pyPagesAndClasses" };
    private static final String PY_OFFLINE_VALIDATION_MESSAGE = "pyOfflineValidationMessage";
    private String className;
    private String dataTransformName;
    private ClipboardPage dataTransformPage;
    private boolean whiteListed;
    private ClipboardPage pageToPackage;
    private ICache unsupportedDTCache;
    private ICache nonWorkDTCache;

    public DataTransformPackager(String className, String dataTransformName) {
        this(className, dataTransformName, false);
    }

    public DataTransformPackager(String className, String dataTransformName, boolean whiteListed) {
        this.className = className;
        this.dataTransformName = dataTransformName;
        this.whiteListed = whiteListed;
    }

    /**
     * Will package the components of the DataTransform rule. Removes the expression gadgets from the properties of the
     * DataTransform. Will copy the required properties into a clipboard page and package it.
     */
    @Override
    public void packageComponent() {
        // Remove the expression gadget from each property to save space
        ClipboardProperty dTProperties = dataTransformPage.getIfPresent("pyProperties");
        // Assumes pyProperties is present; getIfPresent returning null here would throw before
        // anything is packaged.
        Iterator prop_iter = dTProperties.iterator();
        while (prop_iter.hasNext()) {
            ClipboardPage prop = ((ClipboardProperty) prop_iter.next()).getPageValue();
            prop.remove("pyExpressionGadget");
        }

        // Referenced rules are queued before the copy so that the packaged page and its
        // dependencies are produced in the same pass.
        packageReferencedRules();
        copyRequiredPropsToPage();
        // add the temporary page to the offline package
        ClipboardPage offlinePackagePage = getTools().findPage("OfflinePackage");
        // On delta sync a "remove" item is appended ahead of the "add" item, so the client drops
        // its old copy of this key before taking the new one.
        if (getPackageRuntime().isDeltaSync()) {
            ClipboardPage removeOfflineItemPage = getTools().createPage("Embed-OfflinePackedItem", "pyOfflineItems");
            removeOfflineItemPage.putString("pyCategory", "RULE-OBJ-MODEL");
            removeOfflineItemPage.putString("pyKey", getKey());
            removeOfflineItemPage.putString("pyOperation", "remove");

            offlinePackagePage.putPage(".pyOfflineItems(<APPEND>)", removeOfflineItemPage);
        }

        ClipboardPage offlineItemPage = getTools().createPage("Embed-OfflinePackedItem", "pyOfflineItems");
        offlineItemPage.putString("pyCategory", "RULE-OBJ-MODEL");

        // Serialized after the expression gadgets were stripped above, so the JSON carries the
        // reduced properties.
        String dataStr = pageToPackage.getJSON(false);

        offlineItemPage.putString("pyData", dataStr);
        offlineItemPage.putString("pyKey", getKey());
        offlineItemPage.putString("pyOperation", "add");
        offlineItemPage.putString("pyClassName", className);

        offlinePackagePage.putPage(".pyOfflineItems(<APPEND>)", offlineItemPage);
        // Must run before the pages are removed, since it reads only the names but is part of the
        // same packaging step.
        recordDataTransform();

        // Both temporary pages are removed last; once removed, this packager cannot package again
        // without reopening the rule in canProcess.
        pageToPackage.removeFromClipboard();
        dataTransformPage.removeFromClipboard();
    }

    @Override
    public String getKey() {
        // For example class "Work-A" and name "init" give the key "WORK-A!INIT", so lookups ignore
        // case.
        return (this.className + "!" + this.dataTransformName).toUpperCase();
    }

    @Override
    public String getKeyWithCategory() {
        return CATEGORY_DATATRANSFORM + "!" + getKey();
    }

    /**
     * Opens the DataTransform rule and checks validation message on the rule. If DataTransform can't be packaged,
     * returns false, else true. Datatransform can't be packaged if they are invalid due to unsupported conditions
     * or methods used.
     */
    @Override
    public boolean canProcess() {
        // A key already found unsupported is rejected without opening the rule again.
        if (getUnsupportedDTCache().contains(getKey())) {
            return false;
        }
        // The rule is opened only once; later calls reuse the page loaded here and return true.
        if (dataTransformPage == null) {
            if (StringUtils.isBlank(className) || StringUtils.isBlank(dataTransformName)) {
                oLog.error("ENGINE API:Keys for opening data trasnform invalid[" + dataTransformName + ", " + className
                        + "]");
                return false;
            }

            StringMap keyMap = new HashStringMap();
            keyMap.putString("pxObjClass", "RULE-OBJ-MODEL");
            keyMap.putString("pyClassName", className);
            keyMap.putString("pyModelName", dataTransformName);

            try {
                this.dataTransformPage = getTools().getDatabase().open(keyMap, false);
                if (dataTransformPage == null) {
                    oLog.debug("%s Error opening DataTransform from DB for inputs : [%s,%s] does not exist",
                            "ENGINE API:", dataTransformName, className);
                    return false;
                }
                String dtOfflineSupporttMessage = dataTransformPage
                        .getString(DataTransformPackager.PY_OFFLINE_VALIDATION_MESSAGE);

                // Only an empty validation message means offline support; a non-empty message
                // marks the rule unsupported.
                if ("".equals(dtOfflineSupporttMessage))
                    return true;

                if (oLog.isDebugEnabled()) {
                    oLog.debug(new StringBuilder().append("ENGINE API:").append("Error while packaging - [")
                            .append(dataTransformName).append(", ").append(className).append("]").append(" ")
                            .append(dtOfflineSupporttMessage).toString());
                }
                // Key is cached as both key and value so later canProcess calls for the same rule
                // fail fast.
                getUnsupportedDTCache().put(getKey(), getKey());
                return false;
            } catch (DatabaseException e) {
                oLog.error("ENGINE API:Error opening DataTransform from DB for inputs. DT name : " + dataTransformName
                        + ", " + className + "; " + e);
                return false;
            }
        }
        return true;
    }

    /**
     * Gets the cache of the UNSUPPORTED_DT_CACHE
     */
    public static ICache getUnsupportedDTCache() {
        // Both caches live in the package runtime of the current thread, so they are shared by all
        // packagers on that thread.
        IPRThread iThread = (IPRThread) ThreadContainer.get();
        IPackageRuntime packageRT = iThread.getPackageRuntimeContext();
        return packageRT.getCacheManager().getCache("UNSUPPORTED_DT_CACHE");
    }

    /**
     * Gets the cache of the NONWORK_DT_CACHE
     */
    public static ICache getNonWorkDTCache() {
        IPRThread iThread = (IPRThread) ThreadContainer.get();
        IPackageRuntime packageRT = iThread.getPackageRuntimeContext();
        return packageRT.getCacheManager().getCache("NONWORK_DT_CACHE");
    }

    public void recordDataTransform() {
        ClipboardPage casePg = getTools().findPage("Cases", true);

        // Whitelisted transforms, or those packaged with no Cases page, go to the non-work cache
        // instead of the case list.
        if ((casePg != null) && (!whiteListed)) {
            ClipboardPage embedDTPg = getTools().createPage("Rule-Obj-Model", "");
            embedDTPg.putString("pyModelName", dataTransformName);
            embedDTPg.putString("pyClassName", className);

            // Assumes the Cases page already holds pyCaseDTForOffline; the cast and add fail if it
            // does not.
            ClipboardProperty embedDTList = (ClipboardProperty) casePg.get("pyCaseDTForOffline");
            embedDTList.add(embedDTPg);
        } else {
            getNonWorkDTCache().put(getKey(), getKey());
        }
    }

    /**
     * Package whitelisted data transforms
     * 
     * @param dTArr
     *            List of whitelisted data transforms
     */
    public static void packageDataTransforms(String[] dTArr) {
        IPRThread iThread = (IPRThread) ThreadContainer.get();
        IPackageRuntime packageRT = iThread.getPackageRuntimeContext();
        for (String dTKey : dTArr) {
            // Entries without "!" are skipped; for "Work-A!init" the class is "Work-A" and the
            // name "init", and any text after a second "!" is ignored.
            if (!dTKey.contains("!"))
                continue;
            String[] keyArr = dTKey.split("!");
            // The final true marks these transforms as whitelisted, which routes them to the
            // non-work cache in recordDataTransform.
            packageRT.packageDataTransform(keyArr[0], keyArr[1], true);
        }
    }

    /**
     * Will package the referenced rules of types 'Rule-Obj-Model' and 'Rule-Utility-Library'
     */
    private void packageReferencedRules() {
        // get list of referenced rules
        ClipboardProperty dTRuleRef = dataTransformPage.getIfPresent(PX_RULEREFERENCES);
        // A rule without pxRuleReferences references no other rules, so there is nothing to package.
        if (dTRuleRef == null) {
            return;
        }
        Iterator ruleRefIterator = dTRuleRef.iterator();
        while (ruleRefIterator.hasNext()) {
            ClipboardPage ruleRef = ((ClipboardProperty) ruleRefIterator.next()).getPageValue();

            String ruleObjClass = ruleRef.getString("pxRuleObjClass");
            // Upper-casing lets the switch match the upper-case class constants whatever case the
            // reference uses.
            switch (ruleObjClass.toUpperCase()) {
            // in case of datatransform reference
            case DATATRANSFORM_CLASS:
                String ruleClassName = ruleRef.getString(PX_RULECLASSNAME);
                // A referenced class outside this class's prefix is packaged under this packager's
                // class instead, e.g. "Data-X" under "Work-A" becomes "Work-A".
                String packageClassName = ruleClassName.startsWith(className) ? ruleClassName : className;

                String ruleName = ruleRef.getString(PY_RULENAME);
                // package datatransform referenced from the datatransform rule
                getPackageRuntime().packageDataTransform(packageClassName, ruleName);
                break;
            // in case of function rule reference
            case FUNCTION_CLASS:
                String rawFunctionName = ruleRef.getString(PY_RULENAME);

                // split on whitespace: the first part is passed as the second argument and vice versa
                String[] partiallyParsedFunctionName = rawFunctionName.split("\\s");
                // package the function rule
                getPackageRuntime().packageFunction(partiallyParsedFunctionName[1], partiallyParsedFunctionName[0]);
                break;
            default:
                // ignore rest of the components for now
                oLog.info("Rule with class " + ruleObjClass + "are not supported in data transform for packaging");
                break;
            }
        }
    }

    /**
     * Checks if the given rule was of Function rule category or not
     */
    private boolean isFunctionRule(ClipboardPage rule) {
        return rule.getString("pxRuleObjClass").equals("Rule-Utility-Library");
    }

    /**
     * Copy the Datatransform rule required properties to a clipboard page.
     */
    private void copyRequiredPropsToPage() {
        // The copy keeps the rule's own pxObjClass so the packaged JSON is typed like the source
        // rule.
        pageToPackage = getTools().createPage(dataTransformPage.getString("pxObjClass"), "TempPageCopy");
        for (String propName : COPYPROPS) {
            ClipboardProperty propRef = dataTransformPage.getIfPresent(propName);
            // Properties absent on the rule are simply left off the copy.
            if (propRef != null) {
                pageToPackage.put(propRef);
            }
        }
    }
}
