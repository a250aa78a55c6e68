/*
 * Builds, once per packaging run, a map from each configured offline case class to its opened case
 * type rule, and answers every per-case-type question by reading a boolean or text property of
 * that rule. init must run first: until it does, or when nothing is configured, the map is empty
 * and every query answers false or the empty string. Separately, it sorts the data sync cache's
 * client store items into five maps keyed by instance key. It also keeps flags and an
 * optimistic-case list that callers set during the run, none of which are cleared here.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IDataSyncContext;
import com.lanritec.belvarex.priv.runtime.IPackageRuntime;
import com.lanritec.belvarex.priv.runtime.mobile.IMobileChannelConfiguration;
import com.lanritec.belvarex.priv.runtime.packaging.IDataSyncCache;
import com.lanritec.belvarex.priv.runtime.packaging.IOfflineCase;
import com.lanritec.belvarex.priv.runtime.packaging.IOfflineUtils;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.synchronization.DataSyncContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What one packaging run knows about the offline-enabled case types and about what the client
 * already holds. The offline case types are those listed by the mobile channel of the sync (or,
 * with no channel, by the Application's pyOfflineCases); for each the case type rule is read once
 * and its offline settings (pyOfflineEnabled, pyIsOptimisticPackaging, ...) answer the per-case
 * questions. One instance per packaging runtime, reached through getInstance.
 */
public class OfflineUtils implements IOfflineUtils {

	private static final String VERSION = ModuleVersion.register("$Id:$");
	private static final LogHelper oLog = new LogHelper(OfflineUtils.class);

	private static final String WORKLIST_PAGE_NAME = "D_pyUserWorkList";
	private static final String ASSIGN_CLASS_PREFIX = "Assign-";

	/** The case type rule of each offline case class, in the order the configuration lists them. */
	private final Map<String, ClipboardPage> caseTypes = new LinkedHashMap<>();
	/**
	 * Appended to by addPackagableOptimsticCases and handed out only as a read-only view, which
	 * still reflects later additions.
	 */
	private final List<IOfflineCase> packagableOptimisticCases = new ArrayList<>();

	/**
	 * The five client-store maps stay empty until populateClientStoreSIIPs runs; the getters
	 * return these live maps, not copies.
	 */
	private final Map<String, ClipboardPage> assignmentSIIPs = new LinkedHashMap<>();
	private final Map<String, ClipboardPage> workItemSIIPs = new LinkedHashMap<>();
	private final Map<String, ClipboardPage> signatureSIIPs = new LinkedHashMap<>();
	private final Map<String, ClipboardPage> caseTypeSIIPs = new LinkedHashMap<>();
	private final Map<String, ClipboardPage> flowSIIPs = new LinkedHashMap<>();

	/**
	 * Null before init, and whenever no offline cases are configured.
	 */
	private ClipboardProperty offlineCasesPageGroup;
	/**
	 * These three flags start false and are set by callers during packaging; hasActions can only
	 * be turned on, never off.
	 */
	private boolean hasActions;
	private boolean hasAjaxContainer;
	private boolean hasDynamicContainer;

	/**
	 * The offline utilities of the current thread's packaging runtime.
	 */
	public static IOfflineUtils getInstance() {
		// Casts the thread context to IPRThread to reach the PackageRuntime of this thread.
		IPRThread thread = (IPRThread) ThreadContainer.get();
		return PackageRuntime.getInstance(thread).getOfflineUtils();
	}

	private PublicAPI getTools() {
		return ThreadContainer.get().getPublicAPI();
	}

	/**
	 * Reads the offline case types and their case type rules.
	 */
	public void init() {
		PublicAPI tools = getTools();
		ClipboardProperty configured = null;
		IDataSyncContext context = DataSyncContext.getInstance();
		// The mobile channel's list takes precedence; the Application page is consulted only when
		// there is no sync context, no channel, or the channel returns no list.
		if (context != null) {
			IMobileChannelConfiguration channel = context.getMobileChannelConfiguration();
			if (channel != null) {
				configured = channel.getOfflineCases();
			}
		}
		if (configured == null) {
			ClipboardPage application = tools.findPage("Application");
			if (application != null) {
				configured = application.getIfPresent("pyOfflineCases");
			}
		}

		offlineCasesPageGroup = configured;
		// With nothing configured, caseTypes stays empty, so every has-query answers false.
		if (configured == null) {
			return;
		}
		for (Iterator it = configured.iterator(); it.hasNext();) {
			ClipboardPage entry = ((ClipboardProperty) it.next()).getPageValue();
			String caseClass = entry.getStringIfPresent("pyClassName");
			// Blank classes are skipped, and a class listed twice keeps only its first entry, so
			// the map follows first-listed order.
			if (StringUtils.isBlank(caseClass) || caseTypes.containsKey(caseClass)) {
				continue;
			}
			ClipboardPage caseType = openCaseType(tools, caseClass);
			// A case type rule that fails to open is left out, so that class later answers false
			// to every flag.
			if (caseType != null) {
				caseTypes.put(caseClass, caseType);
			}
		}
	}

	private ClipboardPage openCaseType(PublicAPI tools, String caseClass) {
		StringMap keyMap = new HashStringMap();
		keyMap.putString("pxObjClass", "Rule-Obj-CaseType");
		keyMap.putString("pyClassName", caseClass);
		// The key names the case type rule of the class whose purpose is pyDefault.
		keyMap.putString("pyPurpose", "pyDefault");
		try {
			return tools.getDatabase().open(keyMap, true);
		} catch (DatabaseException e) {
			// Database failures are logged and turned into null instead of aborting init.
			oLog.error("Cannot open case type " + caseClass + " for offline packaging", e);
			return null;
		}
	}

	private ClipboardPage caseType(String caseTypeName) {
		// A null name returns null without touching the map.
		return caseTypeName == null ? null : caseTypes.get(caseTypeName);
	}

	/** A flag of the case type rule; a case type not configured for offline answers false. */
	private boolean flag(String caseTypeName, String prop, boolean whenAbsent) {
		ClipboardPage page = caseType(caseTypeName);
		if (page == null) {
			return false;
		}
		// Worked cases: a configured type lacking the property gives whenAbsent, and one holding
		// it gives its boolean value. An unconfigured type gives false even when whenAbsent is
		// true.
		return page.getIfPresent(prop) == null ? whenAbsent : page.getBoolean(prop);
	}

	private String text(String caseTypeName, String prop) {
		ClipboardPage page = caseType(caseTypeName);
		String value = page == null ? null : page.getStringIfPresent(prop);
		// Unconfigured types and absent properties both read as the empty string.
		return value == null ? "" : value;
	}

	/** Signatures travel only when some offline case type takes attachments. */
	@Override
	public boolean canPackageSignatures() {
		return hasOfflineAttachmentCases();
	}

	/**
	 * Sorts what the client store lists (delta sync) into assignments, work items, signatures,
	 * case types and flows, each keyed by its instance key.
	 */
	@Override
	public void populateClientStoreSIIPs() {
		IPackageRuntime runtime = PackageRuntime.getInstance((IPRThread) ThreadContainer.get());
		IDataSyncCache cache = runtime.getDataSyncCache();
		// WORKITEM items are split by pyActualClass: "Assign-Worklist" goes to the assignments,
		// and any other or missing class goes to the work items. A later item with the same key
		// replaces the earlier one.
		for (ClipboardPage siip : cache.getItems("WORKITEM")) {
			String actualClass = siip.getStringIfPresent("pyActualClass");
			if (actualClass != null && actualClass.startsWith(ASSIGN_CLASS_PREFIX)) {
				assignmentSIIPs.put(key(siip), siip);
			} else {
				workItemSIIPs.put(key(siip), siip);
			}
		}
		for (ClipboardPage siip : cache.getItems(SignaturePackager.CATEGORY)) {
			signatureSIIPs.put(key(siip), siip);
		}
		for (ClipboardPage siip : cache.getItems(CasePackager.CATEGORY)) {
			caseTypeSIIPs.put(key(siip), siip);
		}
		for (ClipboardPage siip : cache.getItems(FlowPackager.CATEGORY)) {
			flowSIIPs.put(key(siip), siip);
		}
	}

	private static String key(ClipboardPage siip) {
		String insKey = siip.getStringIfPresent("pzInsKey");
		// pzInsKey wins; pyKey is used only when pzInsKey is blank or absent.
		return StringUtils.isBlank(insKey) ? siip.getStringIfPresent("pyKey") : insKey;
	}

	@Override
	public String getWorkListPageName() {
		return WORKLIST_PAGE_NAME;
	}

	@Override
	public Map<String, ClipboardPage> getAssignmentSIIPs() {
		return assignmentSIIPs;
	}

	@Override
	public Map<String, ClipboardPage> getWorkItemSIIPs() {
		return workItemSIIPs;
	}

	@Override
	public Map<String, ClipboardPage> getSignatureSIIPs() {
		return signatureSIIPs;
	}

	@Override
	public Map<String, ClipboardPage> getCaseTypeSIIPs() {
		return caseTypeSIIPs;
	}

	@Override
	public Map<String, ClipboardPage> getFlowSIIPs() {
		return flowSIIPs;
	}

	/**
	 * The offline cases as configured (one page per case type), or null when none are.
	 */
	@Override
	public ClipboardProperty getOfflineCasesPageGroup() {
		return offlineCasesPageGroup;
	}

	@Override
	public boolean hasProcessAttachmentsOfflineCases() {
		// Each has-query returns true on the first matching case type, and false for an empty map.
		for (String caseTypeName : caseTypes.keySet()) {
			if (canProcessAttachments(caseTypeName)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean hasOfflineEnabledCases() {
		for (String caseTypeName : caseTypes.keySet()) {
			if (isOfflineEnabled(caseTypeName)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean hasOptimisticOfflineEnabledCases() {
		for (String caseTypeName : caseTypes.keySet()) {
			if (isOptimisticOfflineEnabled(caseTypeName)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean hasOfflineAttachmentCases() {
		for (String caseTypeName : caseTypes.keySet()) {
			if (isOfflineAttachmentEnabled(caseTypeName)) {
				return true;
			}
		}
		return false;
	}

	/** Attachments are processed offline unless the case type turns it off. */
	@Override
	public boolean canProcessAttachments(String caseTypeName) {
		// Needs pyOfflineEnabled true; after that, a missing pyProcessAttachmentsOffline counts as
		// true, and only an explicit false turns attachments off.
		return isOfflineEnabled(caseTypeName) && flag(caseTypeName, "pyProcessAttachmentsOffline", true);
	}

	@Override
	public boolean isOfflineEnabled(String caseTypeName) {
		return flag(caseTypeName, "pyOfflineEnabled", false);
	}

	@Override
	public boolean isOptimisticOfflineEnabled(String caseTypeName) {
		// Unlike attachments, optimism defaults to off: pyIsOptimisticPackaging must be present
		// and true.
		return isOfflineEnabled(caseTypeName) && flag(caseTypeName, "pyIsOptimisticPackaging", false);
	}

	/** An optimistic case is created on the client as a temporary object until it syncs. */
	@Override
	public boolean createsTemporaryObject(String caseTypeName) {
		return isOptimisticOfflineEnabled(caseTypeName);
	}

	@Override
	public Boolean isOfflineAttachmentEnabled(String caseTypeName) {
		// Returns a boxed Boolean but never null, since both operands are primitive.
		return isOfflineEnabled(caseTypeName) && flag(caseTypeName, "pyOfflineAttachmentsEnabled", true);
	}

	@Override
	public Boolean isOnlyPostProcessOnClient(String caseTypeName) {
		// Does not require pyOfflineEnabled, unlike the other flag queries.
		return flag(caseTypeName, "pyOnlyPostProcessOnClient", false);
	}

	@Override
	public String getSyncErrorWorkBasketName(String caseTypeType) {
		return text(caseTypeType, "pyOfflineSyncIssuesWorkbasket");
	}

	/**
	 * True when the case type's first stage is its initialization stage (pyStageType
	 * "Initialization"), which then creates the case on the client instead of pyStartCase.
	 */
	@Override
	public boolean isCaseTypeWithInitializationStage(String caseTypeName) {
		ClipboardPage page = caseType(caseTypeName);
		if (page == null) {
			// Case types outside the offline configuration are opened directly. The page is not
			// added to caseTypes, so each such call opens the rule again.
			ClipboardPage opened = openCaseType(getTools(), caseTypeName);
			if (opened == null) {
				return false;
			}
			page = opened;
		}
		ClipboardProperty stages = page.getIfPresent("pyStages");
		if (stages == null || stages.size() == 0) {
			return false;
		}
		ClipboardPage first = stages.iterator().next().getPageValue();
		// Only the first stage counts, compared case-insensitively, so "initialization" also
		// matches.
		return "Initialization".equalsIgnoreCase(first.getStringIfPresent("pyStageType"));
	}

	@Override
	public void setHasActions() {
		hasActions = true;
	}

	@Override
	public boolean hasActions() {
		return hasActions;
	}

	@Override
	public boolean hasAjaxContainer() {
		return hasAjaxContainer;
	}

	@Override
	public boolean hasDynamicContainer() {
		return hasDynamicContainer;
	}

	@Override
	public void setHasAjaxContainer(boolean hasAjaxContainer) {
		this.hasAjaxContainer = hasAjaxContainer;
	}

	@Override
	public void setHasDynamicContainer(boolean hasDynamicContainer) {
		this.hasDynamicContainer = hasDynamicContainer;
	}

	@Override
	public List<String> getOfflineEnabledOptimizedCaseList() {
		List<String> result = new ArrayList<>();
		for (String caseTypeName : caseTypes.keySet()) {
			if (isOptimisticOfflineEnabled(caseTypeName)) {
				result.add(caseTypeName);
			}
		}
		return result;
	}

	@Override
	public List<String> getOfflineEnabledNonOptimizedCaseList() {
		List<String> result = new ArrayList<>();
		for (String caseTypeName : caseTypes.keySet()) {
			// Selects offline-enabled types that are not optimistic. Together with
			// getOfflineEnabledOptimizedCaseList, this splits the offline-enabled types in
			// configuration order.
			if (isOfflineEnabled(caseTypeName) && !isOptimisticOfflineEnabled(caseTypeName)) {
				result.add(caseTypeName);
			}
		}
		return result;
	}

	@Override
	public List<IOfflineCase> getPackagableOptimsticCases() {
		return Collections.unmodifiableList(packagableOptimisticCases);
	}

	@Override
	public void addPackagableOptimsticCases(IOfflineCase offlineCase) {
		packagableOptimisticCases.add(offlineCase);
	}

	@Override
	public String getAdditionalCasesDataPageForCase(String caseTypeName) {
		return text(caseTypeName, "pyAdditionalCasesDataPage");
	}

	@Override
	public boolean isAssignmentList(String handle) {
		// Matches the worklist page name case-insensitively; null gives false.
		return WORKLIST_PAGE_NAME.equalsIgnoreCase(handle);
	}

	/**
	 * A data page is the assignment list when it is the worklist page, found by its name.
	 */
	@Override
	public boolean isAssignmentList(ClipboardPage assignmentSIIP) {
		return assignmentSIIP != null && isAssignmentList(assignmentSIIP.getName());
	}
}
