/*
 * Packages a flow action rule for offline use. canProcess opens the rule from the database and
 * keeps it in flowActionPage, and packageComponent relies on that page, so canProcess must have
 * returned true first. packageComponent copies the COPYPROPS properties into a temporary page,
 * adds the validate rule's name and class, and appends offline items holding that page's JSON to
 * OfflinePackage. It then records the rule on the Cases page and queues the pre- and
 * post-processing data transforms and the confirm harness. Both clipboard pages are removed at the
 * end.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

/**
 * Will package the components of the flow Action rule. This involves packaging the pre and post processing
 * Datatransforms, the validate rule and the confirm harness configured on the FlowAction, labels of the buttons etc.
 */
public class FlowActionRulePackager
        extends BaseComponentPackager
{
    private static final String VERSION = ModuleVersion.register("$Id: FlowActionRulePackager.java 208918 2016-09-16 13:19:33Z jsmith $");
    /**
     * Used by getKeyWithCategory; the offline items written in packageComponent carry the same
     * literal as their pyCategory.
     */
    private static final String CATEGORY_FLOWACTION = "flowactionrule";
    private static final String FLOWACTION_CLASS = "RULE-OBJ-FLOWACTION";
    private static final String PX_RULEREFERENCES = "pxRuleReferences";
    private static final String PY_SOURCESTREAM = "pySourceStream";
    public static final String RULE_OBJ_VALIDATE = "Rule-Obj-Validate";
    public static final String PY_VALIDATEACTIVITY = "pyValidateActivity";
    public static final String PX_VALIDATENAME = "pxValidateName";
    public static final String PX_VALIDATECLASSNAME = "pxValidateClassName";
    private String className;
    private String flowActionName;
    /**
     * Loaded once by canProcess and reused, so later canProcess calls skip the database.
     */
    private ClipboardPage flowActionPage;
    /**
     * Created by copyRequiredPropsToPage and serialized as the pyData of the offline item.
     */
    private ClipboardPage pageToPackage;
    /**
     * Only these properties reach the packaged JSON; any that are absent on the rule are skipped.
     */
    public static final String[] COPYPROPS = { "pyCancelLabel", "pySubmitLabel", "pyNextLabel", "pyPreviousLabel", "pyLabel",
                                               "pyShowFAButtons", "pyCustomizeFALabels", "pyActionTransformRule",
                                               "pyPreProcessingTransformRule", "pyconfirmchoice", "pyConfirmHarness"};

    public FlowActionRulePackager(String className, String flowActionName) {
        this.className = className;
        this.flowActionName = flowActionName;
    }

    public FlowActionRulePackager(IPRThread thread, String className, String flowActionName) {
        super(thread);
        this.className = className;
        this.flowActionName = flowActionName;
    }

    /**
     * Will package the components of the FlowAction rule. Will copy only the required properties of the FlowAction
     * Rule into a temporary clipboard page and then package all the relevant components in the page.
     */
    @Override
    public void packageComponent() {
        // This must run before packageValidate, which writes the validate name and class onto
        // pageToPackage.
        copyRequiredPropsToPage();

        String validateName = this.flowActionPage.getString(PY_VALIDATEACTIVITY);
        if (!StringUtils.isBlank(validateName)) {
            packageValidate(validateName);
        }

        // add the temporary page to the offline package
        ClipboardPage offlinePackagePage = getTools().findPage("OfflinePackage");
        // In delta sync a remove item with the same key is appended ahead of the add item, so the
        // package carries both operations for this key in that order.
        if (getPackageRuntime().isDeltaSync()) {
            ClipboardPage removeOfflineItemPage = getTools().createPage("Embed-OfflinePackedItem", "pyOfflineItems");
            removeOfflineItemPage.putString("pyCategory", "flowactionrule");
            removeOfflineItemPage.putString("pyKey", getKey());
            removeOfflineItemPage.putString("pyOperation", "remove");

            offlinePackagePage.putPage(".pyOfflineItems(<APPEND>)", removeOfflineItemPage);
        }

        ClipboardPage offlineItemPage = getTools().createPage("Embed-OfflinePackedItem", "pyOfflineItems");
        offlineItemPage.putString("pyCategory", "flowactionrule");

        // The JSON is taken after the validate fields were written, so pxValidateName and
        // pxValidateClassName are included when a validate rule exists.
        String data = this.pageToPackage.getJSON(false);

        offlineItemPage.putString("pyData", data);
        offlineItemPage.putString("pyKey", getKey());
        offlineItemPage.putString("pyOperation", "add");
        offlineItemPage.putString("pyClassName", className);

        offlinePackagePage.putPage(".pyOfflineItems(<APPEND>)", offlineItemPage);
        recordFlowActionRule();
        // Package pre and post processing data transforms
        String preDT = this.flowActionPage.getString("pyPreProcessingTransformRule");
        String postDT = this.flowActionPage.getString("pyActionTransformRule");
        // Both data transforms are resolved against this flow action's class; blank names are
        // skipped.
        if (!StringUtils.isBlank(preDT)) {
            getPackageRuntime().packageDataTransform(this.className, preDT);
        }
        if (!StringUtils.isBlank(postDT)) {
            getPackageRuntime().packageDataTransform(this.className, postDT);
        }
        // Package Confirm Harness from the flow action
        String harnessName = this.flowActionPage.getString("pyConfirmHarness");
        // The confirm harness is packaged for pyWorkPage with the "Confirm" and "-1" arguments.
        if (!harnessName.isEmpty())
        	getPackageRuntime().packageHarness(harnessName, "pyWorkPage", 
        							className, "Confirm", "-1");
        
        // Removed only after every value has been read from flowActionPage and the JSON taken from
        // pageToPackage.
        this.pageToPackage.removeFromClipboard();
        this.flowActionPage.removeFromClipboard();
    }

    /**
     * Records the FlowAction rule in the Case.
     */
    private void recordFlowActionRule() {
        ClipboardPage casePg = getTools().findPage("Cases", true);

        // The rule is recorded only when a Cases page exists; otherwise nothing is recorded.
        if (casePg != null) {
            ClipboardPage embedDTPg = getTools().createPage("Rule-Obj-FlowAction", "");
            embedDTPg.putString("pyActionName", this.flowActionName);
            embedDTPg.putString("pyClassName", this.className);

            // Each call appends one entry to pyCaseFAForOffline holding the action name and class.
            ClipboardProperty embedDTList = (ClipboardProperty) casePg.get("pyCaseFAForOffline");
            embedDTList.add(embedDTPg);
        }
    }

    @Override
    public String getKey() {
        // For class "Work-A" and action "Submit" the key is "WORK-A!SUBMIT".
        return (this.className + "!" + this.flowActionName).toUpperCase();
    }

    @Override
    public String getKeyWithCategory() {
        // For the same inputs this gives "flowactionrule!WORK-A!SUBMIT".
        return CATEGORY_FLOWACTION + "!" + getKey();
    }

    @Override
    public boolean canProcess() {
        if (this.flowActionPage == null) {
            // Blank keys are rejected before any database access.
            if (StringUtils.isBlank(className) || StringUtils.isBlank(flowActionName)) {
                this.oLog.error("ENGINE API:Keys for opening flow rule invalid[" + this.flowActionName + ", " + this.className + "]");
                return false;
            }

            StringMap keyMap = new HashStringMap();
            keyMap.putString("pxObjClass", FLOWACTION_CLASS);
            keyMap.putString("pyClassName", this.className);
            keyMap.putString("pyActionName", this.flowActionName);
            try {
                this.flowActionPage = getTools().getDatabase().open(keyMap, false);
            } catch (DatabaseException e) {
                this.oLog.error("flow action not found : " + this.flowActionName + " " + this.className);
                return false;
            }
            // A null result from open means the rule cannot be processed; this case returns false
            // without logging.
            if (this.flowActionPage == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Copy the FlowAction rule required properties to a clipboard page.
     */
    private void copyRequiredPropsToPage() {
        // The temporary page has the same class as the rule and is named TempPageCopy.
        this.pageToPackage = getTools().createPage(this.flowActionPage.getString("pxObjClass"), "TempPageCopy");
        for (String propName : COPYPROPS) {
            ClipboardProperty propRef = this.flowActionPage.getIfPresent(propName);
            if (propRef != null)
                this.pageToPackage.put(propRef);
        }
    }

    /**
     * Will package the Validate Rule. Opens the validate rule, records its name and class on the page to package and
     * packages it.
     */
    private void packageValidate(String validateName) {
        StringMap keyMap = new HashStringMap();
        // The validate rule is looked up in the flow action's class, with the validate name used
        // as pyActivityName.
        keyMap.putString("pxObjClass", RULE_OBJ_VALIDATE);
        keyMap.putString("pyClassName", this.className);
        keyMap.putString("pyActivityName", validateName);
        try {
            ClipboardPage validatePage = getTools().getDatabase().open(keyMap, false);
            // Unlike canProcess, a missing validate rule is fatal: the exception stops
            // packageComponent before any offline item is appended.
            if (validatePage == null) {
                oLog.error("Validate rule not found: " + validateName + " " + className);
                throw new RuntimeException("Error while packaging validate rule: " + validateName + " " + className);
            }
            // The names stored are the ones on the opened validate rule page, not the input
            // arguments.
            pageToPackage.putString(PX_VALIDATENAME, validatePage.getString("pyActivityName"));
            pageToPackage.putString(PX_VALIDATECLASSNAME, validatePage.getString("pyClassName"));
            getPackageRuntime().packageValidate(validatePage);
        } catch (DatabaseException e) {
            oLog.error("Error while openning validate rule from database: " + validateName + " " + className);
            // A database failure is rethrown unchecked with the original exception as its cause.
            throw new RuntimeException("Error while packaging validate rule: " + validateName + " " + className, e);
        }
    }
}
