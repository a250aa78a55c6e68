/*
 * Applies a batch of change messages from the Pulse service to this node's caches and class map.
 * Each message is a tab-separated string of class name, instance key and an &-separated parameter
 * list, and in multi-tenant mode it also ends in a tenant id. processChangesFromPulse groups the
 * messages by tenant and runs processChanges on each group, with the shared group first.
 * processChanges makes two passes: the first handles configuration classes and a few special
 * classes, and the second clears rule and instance caches and gathers family keys for the security
 * and ABA caches. The raw messages then go to the async executor and the indexing consumer, and
 * the requestor's tenant and the thread's cache flag are restored.
 */
package com.lanritec.belvarex.data.internal.access;

import com.google.common.annotations.VisibleForTesting;
import org.bushe.swing.event.EventBus;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.businessCalendar.CalendarUtility;
import com.lanritec.belvarex.priv.context.OutOfMemoryReporter;
import com.lanritec.belvarex.priv.context.PegaNode;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.search.external.dispatcher.RemoteChangeConsumer;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.util.ITenantInformation;
import com.lanritec.platform.executor.PegaExecutor;
import com.lanritec.platform.executor.PulseEvent;
import com.lanritec.platform.modules.PRModulesProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.function.Supplier;

/**
 * This class provides the convenience functions to handle instances that the
 * Pulse service tells us has changed.
 */
public class ProcessChangesFromPulse {

    private static final String VERSION = ModuleVersion.register("$Id: ProcessChangesFromPulse.java 202681 2016-07-11 06:52:16Z asmith $");

    /**
     * The log for this class
     */
    static final LogHelper oLog = new LogHelper(ProcessChangesFromPulse.class);
    /**
     * Database the changes are applied to; the constructor also takes its thread, which is used
     * for page creation, tenant switching and cache toggling throughout a run.
     */
    private DatabaseImpl mDBImpl = null;
    private IPRThread mThread = null;

    // RULE-related
    private static final String SRULE_OBJ_CLASS = "Rule-Obj-Class";

    // DATA-related
    private static final String SDATA_ADMIN_DB_NAME = "Data-Admin-DB-Name";
    private static final String SDATA_ADMIN_DB_TABLE = "Data-Admin-DB-Table";
    private static final String SDATA_ADMIN_DB_CLASSGROUP = "Data-Admin-DB-ClassGroup";

    // Common stuff
    private static final String PZINSKEY = "pzInsKey";
    /**
     * Flag put as "true" on the pages built for configuration instances that were deleted or no
     * longer exist.
     */
    private static final String PULSE_DEL_PAGE = "pzPulseDeletePage";

    // Others
    private static final String SRULE_OBJ_PROP = "Rule-Obj-Property";
    private static final String DATA_AGENT_QUEUE = "Data-Agent-Queue";

    // Exception logging
    private static final String SUNHANDLED_EXCEPTION = "Unhandled exception on ";
    private static final String SCLASS_MAP_ERR = "Error while persisting class map";

    // Pulse message values
    private static final String WASDELETE = "wasdelete";
    /**
     * Prefix of the ruleset token in the parameter list, so "pyRuleSet=RS" yields the ruleset
     * "RS".
     */
    private static final String PY_RULE_SETEQUAL = "pyRuleSet=";
    private static final String PYRULESET = "pyRuleSet";
    protected static final String SRULE_APPLICATION = "Rule-Application";

    /**
     * Every later call works on the thread taken here, not on whatever thread the database holds
     * at that time.
     */
    public ProcessChangesFromPulse(DatabaseImpl aDBImpl) {
        mDBImpl = aDBImpl;
        mThread = aDBImpl.getThread();
    }

    /**
     * <p>
     * Processes the passed in changes.
     * </p>
     *
     * @param aChangesFromPulse A <code>List</code> of the changes reported by Pulse.
     */
    @SuppressWarnings("rawtypes")
    final void processChangesFromPulse(List aChangesFromPulse) {

        // Checked once per batch to decide on grouping; processChanges checks it again per message
        // to decide whether to strip the tenant id.
        boolean isMultinantEnvironment = ((PegaNode) mDBImpl.getThread().getRequestor().getNode()).isMultiTenantEnvironment();
        String mTabSeparator = "\t";

        if (isMultinantEnvironment) {
            // Group the list of changes by Tenant
            Map<String, List<String>> changesByTenant = groupByTenantId(aChangesFromPulse, mTabSeparator);
            // Process first the shared changes
            if (changesByTenant.get("shared") != null) {
                processChanges(changesByTenant.get("shared"));
                // Removed so the loop below does not process the shared group a second time.
                changesByTenant.remove("shared");
            }
            // The remaining tenants follow in HashMap order, which is unspecified.
            for (Map.Entry<String, List<String>> tenantChange : changesByTenant.entrySet()) {
                List<String> changes = tenantChange.getValue();
                processChanges(changes);
            }
        } else {
            processChanges(aChangesFromPulse);
        }
    }

    @SuppressWarnings("rawtypes")
    private void processChanges(List aChangesFromPulse) {
        // The size is read once and used by both passes, so the list must not change during the
        // run.
        int nSize = aChangesFromPulse.size();
        Collection<ClipboardPage> configSaves = new ArrayList<>(); // List of configuration instances to be saved in Pulse
        Collection<ClipboardPage> configDeletes = new ArrayList<>(); // List of configuration instances to be deleted in Pulse
        String sSeperator = "\t";
        // One family key might have more than one personal and we need to track that
        // in order to connect up the right parents and kid Agent Access Caches (ABAs).
        // Unfortunately, when we get the call back the first time we do not know how
        // many personal access caches are associated to this family key so we need to
        // build an object so we can track it all later.
        Map<String, List<String>> familyKeysToPersonalRulesets = new HashMap<>();
        // Class-and-key strings already cleared from the node cache, so a change repeated within
        // one batch is cleared only once.
        Set<String> insKeysProcessed = new HashSet<>();
        // Key map of the first change recorded for each family key; this is what the security and
        // ABA caches receive.
        Map<String, StringMap> keyMap = new HashMap<>();
        // Shared across iterations of the second pass and replaced for each change by the key
        // lookup.
        StringMap keys = null;
        // Caching stays off for the whole run and is turned back on in the finally block, even if
        // a pass throws.
        mThread.setCacheEnabled(false);
        // Saved so the finally block can undo the tenant switches made by extractAndSetTenantId.
        String tenantName = mThread.getRequestor().getTenantName();
        try {
            // ************************************************************************
            // Handle deletes and saves of configuration settings (class,property,db)
            // ************************************************************************
            for (int i = 0; i < nSize; i++) {
                String combined = (String) aChangesFromPulse.get(i);
                // Set tenantName
                if (((PegaNode) mThread.getRequestor().getNode()).isMultiTenantEnvironment()) {
                    // Strips the trailing tenant id and switches the requestor to that tenant
                    // before the change is acted on.
                    combined = extractAndSetTenantId(sSeperator, combined);
                }

                // For "Rule-Obj-Class\tKEY A\ttrue&pyRuleSet=RS" the last tab splits off
                // "true&pyRuleSet=RS", and the first tab in the rest splits the class
                // "Rule-Obj-Class" from the key "KEY A", so a key may itself hold tabs.
                int index = combined.lastIndexOf(sSeperator);
                String classAndInsKey = combined.substring(0, index);
                // class name
                index = classAndInsKey.indexOf(sSeperator);
                String className = classAndInsKey.substring(0, index);
                // inskey
                String insKey = classAndInsKey.substring(index + 1);
                String operationAndRS = combined.substring( combined.lastIndexOf(sSeperator) + 1);
                // A change counts as a delete when its parameter list starts with "true".
                boolean wasDelete = operationAndRS.startsWith("true");
                // Null when the parameter list has no pyPurpose=value token.
                String pyPurposeStr = getTokenParamValue(operationAndRS, "pyPurpose");

                // Each change has its own try, so one failing entry is logged and the rest of the
                // batch still runs.
                try {
                    if (SRULE_OBJ_CLASS.equalsIgnoreCase(className) || SDATA_ADMIN_DB_NAME.equalsIgnoreCase(className) || SDATA_ADMIN_DB_TABLE.equalsIgnoreCase(className) || SDATA_ADMIN_DB_CLASSGROUP.equalsIgnoreCase(className)) {
                        // A deleted configuration instance cannot be opened, so a page holding
                        // only its key and the delete flag is queued instead.
                        if (wasDelete) {
                            ClipboardPage page = mThread.createPage(className, "");
                            page.putString(PZINSKEY, insKey);
                            page.putString(PULSE_DEL_PAGE, "true");
                            configDeletes.add(page);
                        } else {
                            // Reload the saved instance
                            ClipboardPage page = mDBImpl.open(insKey, false);
                            // If the instance cannot be opened, the change is dropped from this
                            // pass.
                            if (page != null) {
                                // Only deletes queued earlier in the batch are checked, and at
                                // most one of them, the first with the same key, is removed.
                                Iterator itr = configDeletes.iterator();
                                while (itr.hasNext()) {
                                    ClipboardPage cp = (ClipboardPage) itr.next();
                                    // If an instance is found in both configSaves and configDeletes, trust the saves
                                    if (cp.getString(PZINSKEY).equals(insKey)) {
                                        oLog.debug("Deleting entry from configDeletes - " + insKey);
                                        itr.remove();
                                        break;
                                    }
                                }
                                configSaves.add(page);
                            }
                        }
                    } else if (SRULE_OBJ_PROP.equalsIgnoreCase(className)) {
                        ClipboardPage page = mThread.createPage(SRULE_OBJ_PROP, null);
                        page.putString(PZINSKEY, insKey);
                        // Whether the property was saved or deleted is decided by
                        // whether the instance still exists.
                        if (mDBImpl.doesInstanceExist(insKey)) {
                            // Property instance is saved
                            configSaves.add(page);
                        } else {
                            // Property instance no longer exists
                            page.putString(PULSE_DEL_PAGE, "true");
                            configDeletes.add(page);
                        }
                    } else if ("Rule-Agent-Queue".equalsIgnoreCase(className) || DATA_AGENT_QUEUE.equalsIgnoreCase(className)) {
                        debugLog("DatabaseImpl.processChangesFromPulse() -- wizth pzInskey: " + insKey + " and wasDelete: " + wasDelete + " on Node: " + ((IPRNode) mThread.getRequestor().getNode()).getNodeUniqueID());
                        // Only raises the agent flag; the key and the delete flag are used for the
                        // debug line alone.
                        mDBImpl.setAgentUpdated(true);

                    } else if (UpdateProcessor.isDataModelPageUpdate(className, pyPurposeStr)) {
                        // Data model and data tag updates reach the search caches only when the
                        // parameters carry a non-blank pyClassName.
                        debugLog("DatabaseImpl.processChangesFromPulse() -- wizth pzInskey: " + insKey + " and wasDelete: " + wasDelete + " on Node: " + ((IPRNode) mThread.getRequestor().getNode()).getNodeUniqueID());
                        // If page has pyClassName extract it
                        String pyClassName = getTokenParamValue(operationAndRS, "pyClassName");

                        if (!StringUtils.isBlank(pyClassName)) {
                            PREngineProvider.getSearch().removeFromCache(mThread, wasDelete, pyClassName);
                        }
                    } else if (UpdateProcessor.isDataTagRelevantRecordUpdate(className)) {
                        debugLog("DatabaseImpl.processChangesFromPulse() -- wizth pzInskey: " + insKey + " and wasDelete: " + wasDelete + " on Node: " + ((IPRNode) mThread.getRequestor().getNode()).getNodeUniqueID());
                        // If page has pyClassName extract it
                        String pyClassName = getTokenParamValue(operationAndRS, "pyClassName");

                        if (!StringUtils.isBlank(pyClassName)) {
                            PREngineProvider.getSearch().updateRelevantCache(mThread, wasDelete, pyClassName);
                        }
                    } else if("Data-Admin-Kafka".equals(className)){
                        // Publish the changed Kafka instance key to its topic
                        EventBus.publish("KafkaInstanceUpdateTopic", insKey);
                    }
                } catch (Throwable thr) {
                    // Out-of-memory errors are reported first; any Throwable is then logged and
                    // swallowed so the loop continues.
                    OutOfMemoryReporter.reportIfOutOfMemory(thr);
                    oLog.error(SUNHANDLED_EXCEPTION + className + " " + insKey + " (" + (thr.getClass().getName()) + "): " + thr.getMessage(), thr);
                }
            }

            try {
                // Saves are applied to the class map right after the first pass, with no deletes;
                // the deletes follow only after the instance caches are cleared.
                mDBImpl.noteConfigChangesInClassMap(configSaves, new ArrayList<ClipboardPage>());
            } catch (DatabaseException e) {
                oLog.error(SCLASS_MAP_ERR, e);
            }

            // ************************************************************************
            // Handle changes to instances
            // ************************************************************************
            InstanceKey instanceKeys[] = new InstanceKey[nSize];
            List<String> libraryChanges = null;
            // Second pass over the same messages; the tenant is switched again for each message
            // because the first pass left the requestor on the last message's tenant.
            for (int i = 0; i < nSize; i++) {
                String combined = (String) aChangesFromPulse.get(i);
                // Set the tenantName before proceeding
                if (((PegaNode) mThread.getRequestor().getNode()).isMultiTenantEnvironment()) {
                    combined = extractAndSetTenantId(sSeperator, combined);
                }
                // Each change is the class name, the insKey and the params, separated by tabs.
                // We separate the above into "classAndInsKey" and "params".
                int index = combined.lastIndexOf(sSeperator);
                String params = combined.substring(index + 1);
                String classAndInsKey = combined.substring(0, index);
                // class name
                index = classAndInsKey.indexOf(sSeperator);
                String className = classAndInsKey.substring(0, index);
                // inskey
                String insKey = classAndInsKey.substring(index + 1);
                boolean wasDelete = params.startsWith("true");

                // Virtual table entries pass on the text after the first '=' of their parameters,
                // so "name=ABC" gives "ABC", and they skip all further handling, including the key
                // and cache work.
                if ("System-Vtable-Cache-Entry".equals(className)) {
                    String[] ruleHandleParam = params.split("=");
                    PREngineProvider.getGen().noteVirtualTableChange(ruleHandleParam[1]);
                    continue;
                }
                if ("Rule-Utility-Library".equals(className) || "Rule-Utility-Function".equals(className)) {
                    if (libraryChanges == null) {
                        libraryChanges = new ArrayList<>();
                    }
                    libraryChanges.add(combined);
                }

                // Only rule classes get an InstanceKey; the other slots of instanceKeys stay null
                // and are passed on as null at the end.
                ClassDefinition clazz = mDBImpl.getClassDef(className);
                if (clazz != null && clazz.isRule()) {
                    instanceKeys[i] = InstanceKey.createFromKey(clazz, insKey);
                }
                try {
                    keys = DataProviderBridge.get().getInstanceName().getKeysFromRuleInsKey(insKey);
                    // The parsed key map gets pzInsKey filled in when it is absent, and the delete
                    // flag stored as "true" or "false".
                    if (keys != null) {
                        if (keys.getString(PZINSKEY) == null) {
                            keys.putString(PZINSKEY, insKey);
                        }
                        keys.put(WASDELETE, wasDelete + "");
                    }
                } catch (BadClassDefinitionException badClassEx) {
                    // A bad class skips the change entirely: no family key work and no cache
                    // removal.
                    oLog.warn("Bad class encountered while processing changes from pulse: " + badClassEx.getBadClassName());
                    continue;
                } catch (BadInputException ex) {
                    // Continue with empty keys
                    keys = new HashStringMap();
                    oLog.warn("Bad input provided to database while processing changes from pulse", ex);
                } // catch
                // Work out the family key and whether the rule is personal or checked out
                try {
                    // A null family key skips the family and ruleset bookkeeping, which leaves
                    // ruleSet empty and the checked-out flag false for the cache removal below.
                    String familyKey = PREngineProvider.getGen().getFUAHelper().getFamilyKeyFromInsKey(DataProviderBridge.get().getClass(className), insKey, params);
                    boolean bThisIsAnOriginalRuleThatIsCheckedOut = false;
                    String ruleSet = "";
                    if (familyKey != null) {
                        boolean familyKeyPreviouslyEncountered = familyKeysToPersonalRulesets.containsKey(familyKey);
                        List<String> personalRuleSets = familyKeysToPersonalRulesets.get(familyKey);

                        // A later change for a known family key copies its pzInvalidateCss value
                        // into the key map stored first for that key; the value runs from just
                        // after "pzInvalidateCss=" to the end of params, so
                        // "...&pzInvalidateCss=Y" gives "Y".
                        if (familyKeyPreviouslyEncountered && params.indexOf("pzInvalidateCss") != -1) {
                            StringMap tempKeys = keyMap.get(familyKey);
                            tempKeys.putString("pzInvalidateCss", params.substring(params.indexOf("pzInvalidateCss") + "pzInvalidateCss".length() + 1));
                        }

                        // Skip family keys already recorded as non-personal.
                        if (!familyKeyPreviouslyEncountered || personalRuleSets != null) {
                            // Respect encoding convention for delimited value string
                            StringTokenizer stk = new StringTokenizer(params, "&");
                            // Tokens are parsed only for a new family key or one that has personal
                            // rulesets; a key already marked non-personal keeps ruleSet empty.
                            String pxInstanceLockedBy = "";
                            while (stk.hasMoreTokens()) {
                                String aToken = stk.nextToken();
                                // The ruleset is taken from this token, while the key map keeps
                                // any pyRuleSet it already had.
                                if (aToken.startsWith(PY_RULE_SETEQUAL)) {
                                    ruleSet = aToken.substring(PY_RULE_SETEQUAL.length());
                                    if (keys != null && keys.getString(PYRULESET) == null) {
                                        keys.putString(PYRULESET, ruleSet);
                                    }
                                } else if (aToken.startsWith("pxInstanceLockedBy=")) {
                                    pxInstanceLockedBy = aToken.substring("pxInstanceLockedBy=".length());
                                } else if (aToken.indexOf("pzInvalidateCss") != -1) {
                                    String pzInvalidateCss = aToken.substring("pzInvalidateCss=".length());
                                    keys.putString("pzInvalidateCss", pzInvalidateCss);
                                }
                            }

                            // Is the rule currently checked out?

                            bThisIsAnOriginalRuleThatIsCheckedOut = pxInstanceLockedBy.trim().length() > 0;
                            // Checked-out rules are left out of the family map. Otherwise a
                            // ruleset with '@', such as "RS@X", is added to the key's list, while
                            // a plain "RS" sets the value to null and replaces any earlier list.
                            if (!bThisIsAnOriginalRuleThatIsCheckedOut) {
                                if (ruleSet.indexOf('@') >= 0) {
                                    if (!familyKeyPreviouslyEncountered) {
                                        personalRuleSets = new ArrayList<>(4);
                                        familyKeysToPersonalRulesets.put(familyKey, personalRuleSets);
                                        keyMap.put(familyKey, keys);
                                    }
                                    personalRuleSets.add(ruleSet);
                                } else {
                                    familyKeysToPersonalRulesets.put(familyKey, null);
                                    keyMap.put(familyKey, keys);
                                } // if pers or not
                            } // if not checked out
                        } // if we have not seen this one before
                    } // if family key

                    // If the pulse call tells us this rule was changed as a result of an import.
                    if (params.indexOf("pxLockedRuleOnImport") != -1) {
                        // Imported changes take the import form of the node cache removal and skip
                        // the security, calendar, alias and duplicate handling below.
                        CacheUtil.removeFromNodeCache_( mDBImpl, className, ruleSet, insKey, false, bThisIsAnOriginalRuleThatIsCheckedOut, true );
                        continue;
                    }

                    // remove from cache the obj and properties page
                    if (!insKeysProcessed.contains(classAndInsKey)) {
                        // Pass the changed keys on to the security cache
                        for (Map.Entry<String, List<String>> entry : familyKeysToPersonalRulesets.entrySet()) {
                            // Sends every family key gathered so far, not only this change's, so
                            // earlier keys are sent again for each later new instance.
                            PREngineProvider.getExec().getSecurityCacheProvider().pulseChange(keyMap.get(entry.getKey()), mThread);
                        }

                        debugLog("Pulse encountered instance of class " + className + ": " + insKey);

                        // Calendar instances also drop their entry from the business calendar
                        // cache.
                        if (UpdateProcessor.isCalendarInstance(className)) {
                            CalendarUtility.getInstance().invalidateCalendarCache(insKey);
                        }

                        // Handle changes in rule type Rule-Application.
                        if (SRULE_APPLICATION.equalsIgnoreCase(className)) {
                            // Uses the tenant set for this message, so the alias entry is
                            // invalidated in that tenant's scope.
                            String tenant = mThread.getRequestor().getTenantName();
                            // Invalidate cache
                            oLog.debug("Invalidating entry in alias cache with tenant: %s and insKey: %s", tenant, insKey);
                            PRModulesProvider.get().getWeb().getAppAliasCache().invalidateAppAliasEntry(tenant, insKey);
                        }

                        // Removes the instance from the node cache using the ruleset and
                        // checked-out flag worked out above, then records it so repeats in this
                        // batch are skipped.
                        CacheUtil.removeFromNodeCache_( mDBImpl, className, ruleSet, insKey, false, bThisIsAnOriginalRuleThatIsCheckedOut, false);
                        insKeysProcessed.add(classAndInsKey);
                    } // if
                } catch (Throwable thr) {
                    // Errors here are logged and the loop moves on to the next change.
                    OutOfMemoryReporter.reportIfOutOfMemory(thr);
                    oLog.error(SUNHANDLED_EXCEPTION + className + " " + insKey + " (" + (thr.getClass().getName()) + "): " + thr.getMessage(), thr);
                    continue;
                }
            } // for

            // ABA updates run only outside pure virtual-table mode. A non-personal family key is
            // noted once with a null ruleset, and a personal one once per collected ruleset, so
            // two '@' rulesets give two calls.
            if (!PREngineProvider.getGen().usePureVTable()) {
                // For every changed family key, tell the ABA cache that it has changed.
                for (Map.Entry<String, List<String>> entry : familyKeysToPersonalRulesets.entrySet()) {
                    List<String> personalRuleSets = entry.getValue();
                    if (personalRuleSets == null) {
                        PREngineProvider.getGen().noteChangeABAOnly( mDBImpl, entry.getKey(), null, keyMap.get(entry.getKey()), false, true);
                    } else {
                        for (int i = 0; i < personalRuleSets.size(); i++) {
                            PREngineProvider.getGen().noteChangeABAOnly(mDBImpl, entry.getKey(), personalRuleSets.get(i), keyMap.get(entry.getKey()), false, true);
                        }
                    }
                }
            }
            try {
                // Configuration deletes are applied last, after the ABA updates.
                mDBImpl.noteConfigChangesInClassMap(new ArrayList<ClipboardPage>(), configDeletes);
            } catch (DatabaseException e) {
                oLog.error(SCLASS_MAP_ERR, e);
            }

            ((CacheContainerImpl) DataProviderBridge.get().getCacheContainer()).noteInstanceFilterChanges(instanceKeys);

            // Both notifiers get the raw messages, tenant id included, rather than the parts
            // parsed above.
            notifyAsyncExecutor(aChangesFromPulse, sSeperator);
            notifyIndexing(aChangesFromPulse, sSeperator);
        } finally {
            // Restores caching and the tenant saved at the start, whatever the passes changed.
            mThread.setCacheEnabled(true);
            mThread.getRequestor().setTenantName(tenantName);
        }

    }

    private void notifyIndexing(List aChangesFromPulse, String sSeperator) {
        // Hands each raw message, together with the separator, to the remote change consumer, in
        // list order.
        RemoteChangeConsumer consumer = PRModulesProvider.get().getRemoteChangeConsumer();
        aChangesFromPulse.forEach(change -> consumer.consumeRemoteChange((String) change, sSeperator));
    }

    private void notifyAsyncExecutor(List aChangesFromPulse, String sSeperator) {
        // Wraps the list as a stream for the notifier, which maps each message through
        // toPulseEvent.
        new StringAsyncExecutorNotifier(sSeperator).accept(aChangesFromPulse.stream());
    }

    // Returns the value of matchStr in an &-separated list of name=value pairs, or null
    private String getTokenParamValue(String params, String matchStr) {
        String retval = null;
        // Tokens that do not split into exactly one name and one value are skipped, so for
        // "true&pyPurpose=X" the leading "true" is ignored and "X" is returned; the first match
        // wins.
        String[] tokens = params.split("&");
        for (String token : tokens) {
            String[] paramTokens = token.split("=");
            if (paramTokens.length == 2 && (paramTokens[0].equals(matchStr))) {
                retval = paramTokens[1];
                break;
            }
        }
        return retval;
    }

    /*
     * When requestor operations on multiple tenants and there are pulse changes for
     * different tenants, then tenant scoped from the Pulse header is different from the
     * requestor scoping in DI. The below method extracts tenant id from the pulse message
     * and uses the tenant information cache to replace tenant name in DI requestor
     * enabling operations in the correct scope.
     */
    private String extractAndSetTenantId(String sSeperator, String combined) {// Extract string after last occurrence of sSeparator
        // The text after the last tab is looked up as a tenant hash. For "C\tK\tfalse\tH" with a
        // known H, the requestor takes that tenant's name and "C\tK\tfalse" is returned.
        int index = combined.lastIndexOf(sSeperator);
        String tenantId = combined.substring(index + 1);
        ITenantInformation tenantInfo = PREngineProvider.getSession().getTenantInformationCache().getInfoFromHash(tenantId);
        if (tenantInfo != null) {
            mThread.getRequestor().setTenantName(tenantInfo.getTenantName());
            combined = combined.substring(0, index);
        } else {
            // An unknown hash switches the requestor to "shared" and returns the message
            // unchanged, last segment included.
            mThread.getRequestor().setTenantName("shared");
        }
        return combined;
    }

    private static Map<String, List<String>> groupByTenantId(List aChangesFromPulse, String sSeperator) {
        // Keeps each tenant's messages in arrival order and creates the list the first time a
        // tenant id is seen.
        Map<String, List<String>> tenantChanges = new HashMap<>();
        for (Object item : aChangesFromPulse) {
            String change = (String) item;
            String tenantId = extractTenantId(sSeperator, change);

            if (tenantChanges.get(tenantId) == null) {
                tenantChanges.put(tenantId, new ArrayList<String>());
            }
            tenantChanges.get(tenantId).add(change);
        }
        return tenantChanges;
    }

    private static String extractTenantId(String sSeparator, String pulseMsg) {
        String tenantId;
        // Returns the text after the last separator. An empty tail maps to "shared" and logs an
        // error, and a null or empty message maps to the empty string.
        if (pulseMsg != null && pulseMsg.length() != 0) {
            int index = pulseMsg.lastIndexOf(sSeparator);
            tenantId = pulseMsg.substring(index + 1);
            if (tenantId == null || tenantId.length() == 0) {
                tenantId = "shared";
                oLog.error("Multitenant Environment. Tenant ID missing in pulse change: [" + pulseMsg + "]");
            }
        }else {
            tenantId ="";
        }
        return tenantId;
    }



    private static void debugLog(String msg) {
        // Guards only the debug call; callers build the message text before this check.
        if (oLog.isDebugEnabled()) {
            oLog.debug(msg);
        }
    }

    /**
     * Feeds the raw tab-separated messages to AsyncExecutorNotifier, mapping each one to a
     * PulseEvent.
     */
    @VisibleForTesting
    static class StringAsyncExecutorNotifier extends AsyncExecutorNotifier<String> {

        StringAsyncExecutorNotifier(String sSeparator) {
            // The default suppliers look up the node container and the executor only when they are
            // called, not when the notifier is built.
            this(() -> (IPRNode) PREngineProvider.getSession().getNodeContainer(),
                    () -> PRModulesProvider.get().getPegaExecutor(),
                    sSeparator);
        }

        StringAsyncExecutorNotifier(Supplier<IPRNode> nodeSupplier,
                                    Supplier<PegaExecutor> pegaExecutorSupplier,
                                    String separator) {
            // Lets the caller supply the node and the executor, while each message is mapped by
            // toPulseEvent with the given separator.
            super(nodeSupplier,
                    pegaExecutorSupplier,
                    m -> toPulseEvent(m, separator)
            );
        }

        private static PulseEvent toPulseEvent(Object message, String sSeparator) {
            // A message with at least three separated tokens becomes a PulseEvent built from the
            // second, third and first tokens plus true, so "C\tK\tP" gives (K, P, C, true). A
            // fourth token, such as a tenant id, is ignored, and fewer than three tokens give
            // null.
            return Optional.of(message)
                    .map(String.class::cast)
                    .map(s -> s.split(sSeparator))
                    .filter(tokens -> tokens.length >= 3)
                    .map(tokens -> new PulseEvent(
                                    tokens[1],
                                    tokens[2],
                                    tokens[0],
                                    true
                            )
                    ).orElse(null);
        }
    }
}
