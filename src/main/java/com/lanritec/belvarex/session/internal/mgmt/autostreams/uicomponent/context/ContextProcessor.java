/*
 * Accumulates one JSON document, contextData, and hands it out as a string through getContextData.
 * clear starts a fresh document, and nothing else in this class empties it. The public update
 * methods write into either a caller's object or contextData, creating nested objects and arrays
 * on demand through child, putAtPath and addToList. process recurses over a context node tree and
 * dispatches each recorded item to the matching update method, with references resolved against
 * the enclosing list row. A separate stack of section nodes, fed by pushSection and popSection,
 * supplies the current page for resolving using pages and for the atomic-refresh check.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.uicomponent.context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IUIComponentRuntime;
import com.lanritec.belvarex.priv.runtime.ui.ISectionNode;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds the context data of templated UI (the "big data" that the client merges with
 * pega.ui.jittemplate.mergeBigData): the values of the properties the components show, nested
 * by clipboard reference ("pyWorkPage.pyID" is {"pyWorkPage":{"pyID":...}}), and, under
 * "$"-keys, what the client needs besides values: when and privilege results, localized values,
 * errors, subscriptions, data sources, sections and actions, each keyed by the component's unique
 * id.
 *
 * While the harness is analysed the runtime context tree records context nodes; process walks
 * such a node tree afterwards and fills the data from the clipboard. The last argument of the
 * update methods is the JSON object to fill; null means the context data itself.
 */
public class ContextProcessor
{
	private static final String VERSION = ModuleVersion.register("$Id$");

	protected static final LogHelper oLog = new LogHelper(ContextProcessor.class);

	/**
	 * Most of these keys hold an object keyed by component id, when id or reference. DATA_SOURCES,
	 * CHANGE_TRACK and ADD_DELETE_TRACK hold arrays without duplicates, and SUBSCRIPTIONS holds
	 * one array per channel.
	 */
	static final String WHENS = "$pxWhens";
	static final String EXPAND_WHENS = "$pxExpandWhens";
	static final String PRIVILEGES = "$pxPrivileges";
	static final String LOCALIZED = "$pxLocalized";
	static final String ERRORS = "$pxErrors";
	static final String SUBSCRIPTIONS = "$pxSubscriptions";
	static final String MASKED = "$pxMasked";
	static final String REFERENCED_PAGES = "$pxReferencedPages";
	static final String NON_TEMPLATE_IDS = "$pxNonTemplateIds";
	static final String SECTIONS = "$pxSections";
	static final String ACTIONS = "$pxActions";
	static final String PARAMETER_PAGES = "$pxParameterPages";
	static final String DATA_SOURCES = "$pxDataSources";
	static final String DYNAMIC_VALUES = "$pxDynamicValues";
	static final String REPORT_DEFINITIONS = "$pxReportDefinitions";
	static final String NAVIGATION = "$pxNavigation";
	static final String CHANGE_TRACK = "$pxChangeTrack";
	static final String ADD_DELETE_TRACK = "$pxAddDeleteTrack";

	/**
	 * Every clipboard read, step page, parameter page, authorization check and when evaluation
	 * goes through this runtime.
	 */
	private final IUIComponentRuntime uiComponentRuntime;

	/**
	 * Shared with the caller: processSection adds include ids to it, and isAtomicUpdateAllowed
	 * reads its exception marks. clear leaves it untouched.
	 */
	private final AtomicComponentCache atomicComponentCache;

	private final VisibilityHandler visibilityHandler;

	/**
	 * Not final because clear swaps in a new object instead of emptying this one.
	 */
	private JsonObject contextData = new JsonObject();

	/**
	 * Innermost open section on top. An empty stack makes getCurrentSectionNode answer null, which
	 * the methods below treat as no section.
	 */
	private final Deque<ISectionNode> sectionStack = new ArrayDeque<ISectionNode>();

	private boolean uiMetaCreationEnabled = false;

	public ContextProcessor(IUIComponentRuntime uiComponentRuntime, AtomicComponentCache atomicComponentCache,
			VisibilityHandler visibilityHandler) {
		this.uiComponentRuntime = uiComponentRuntime;
		this.atomicComponentCache = atomicComponentCache;
		this.visibilityHandler = visibilityHandler;
	}

	private PublicAPI getTools() {
		return uiComponentRuntime.getTools();
	}

	/**
	 * Every update method routes its last argument through here, so a null target always means
	 * contextData.
	 */
	private JsonObject target(JsonObject aTarget) {
		return aTarget == null ? contextData : aTarget;
	}

	/**
	 * Returns the object under the key, creating it when absent. A key holding a primitive or an
	 * array is overwritten with an empty object, and its value is lost. For example, a value
	 * stored at "A" is replaced once "A.B" is put.
	 */
	private static JsonObject child(JsonObject parent, String key) {
		JsonElement element = parent.get(key);
		if (element == null || !element.isJsonObject()) {
			JsonObject object = new JsonObject();
			parent.add(key, object);
			return object;
		}
		return element.getAsJsonObject();
	}

	/**
	 * Puts the value at the reference's path, one nested object per page: "A.B(1).C" sets
	 * {"A":{"B(1)":{"C":value}}}.
	 */
	private static void putAtPath(JsonObject root, String reference, JsonElement value) {
		// For example, "A.B(1).C" splits into A, B(1) and C: the loop descends into A, then B(1),
		// and C takes the value. ".pyName" yields a leading empty part, which the loop skips, so
		// the value lands at top level under pyName.
		String[] parts = reference.split("\\.");
		JsonObject node = root;
		int last = parts.length - 1;
		while (last > 0 && parts[last].isEmpty()) {
			last--;
		}
		for (int i = 0; i < last; i++) {
			if (!parts[i].isEmpty()) {
				node = child(node, parts[i]);
			}
		}
		// An existing value under the final key is replaced, so the last put for a reference wins.
		node.add(parts[last], value);
	}

	/**
	 * A reference relative to a page (".pyName") is made full with the given page, else with the
	 * step page; full references are kept.
	 */
	private String resolve(String reference, String contextPageRef) {
		// For example, ".pyName" with context pyWorkPage.Items(2) gives
		// pyWorkPage.Items(2).pyName. With no context but step page pyWorkPage it gives
		// pyWorkPage.pyName, and with neither the dot is dropped to give pyName. A null reference
		// comes back unchanged.
		if (reference == null || !reference.startsWith(".")) {
			return reference;
		}
		if (StringUtils.isNotBlank(contextPageRef)) {
			return contextPageRef + reference;
		}
		ClipboardPage stepPage = getTools().getStepPage();
		return stepPage == null ? reference.substring(1) : stepPage.getReference() + reference;
	}

	/**
	 * A missing property reads as "", so callers cannot tell an absent property from an empty
	 * value.
	 */
	private String valueOf(String fullReference) {
		ClipboardProperty property = getTools().getProperty(fullReference);
		return property == null ? "" : property.getStringValue();
	}

	// ------------------------------------------------------------------ values

	public void updateContextData(String reference, String value, JsonObject aTarget) {
		// A null value is stored as "", which keeps the JSON value a string rather than JSON null.
		putAtPath(target(aTarget), reference, new JsonPrimitive(value == null ? "" : value));
	}

	public void addMaskedFlag(String reference, JsonObject aTarget) {
		// The flag is keyed by the reference exactly as given; nothing resolves it.
		child(target(aTarget), MASKED).addProperty(reference, true);
	}

	/**
	 * Notes that the reference given in the section resolves to another page (a data page
	 * reached through a property, say), so the client reads one through the other.
	 */
	public void updateReferencedPages(String reference, String resolvedReference) {
		// Always written to contextData, never to a caller's target.
		child(contextData, REFERENCED_PAGES).addProperty(reference, resolvedReference);
	}

	public void addLocalizedValue(String reference, String fieldName, byte mode, String contextPageRef, JsonObject aTarget) {
		String fullRef = resolve(reference, contextPageRef);
		// The text is keyed by the resolved reference, so two components showing the same property
		// share one entry, and the later call wins.
		String localized = getTools().getLocalizedTextForString(fieldName, valueOf(fullRef), mode);
		child(target(aTarget), LOCALIZED).addProperty(fullRef, localized);
	}

	/**
	 * Records the messages of the property under the component's error id.
	 */
	public void addErrors(String reference, String errorId, String contextPageRef, JsonObject aTarget) {
		String fullRef = resolve(reference, contextPageRef);
		ClipboardProperty property = getTools().getProperty(fullRef);
		String messages = property == null ? "" : property.getMessages();
		// Nothing is recorded when the property is absent or has no messages, so $pxErrors appears
		// only once some field carries a message.
		if (StringUtils.isNotBlank(messages)) {
			JsonObject error = new JsonObject();
			error.addProperty("reference", fullRef);
			error.addProperty("messages", messages);
			child(target(aTarget), ERRORS).add(errorId, error);
		}
	}

	public void addSubscriptionId(String channel, String refSubscriptionId, String contextPageRef, JsonObject aTarget) {
		addSubscription(channel, new JsonObject(), refSubscriptionId, aTarget);
	}

	public void addSubscriptionId(String channel, String conditionProp, String conditionVal, String refSubscriptionId,
			String contextPageRef, JsonObject aTarget) {
		JsonObject subscription = new JsonObject();
		// The condition property is resolved against the context page, so inside a list row
		// ".Status" becomes that row's own property.
		subscription.addProperty("conditionProp", resolve(conditionProp, contextPageRef));
		subscription.addProperty("conditionVal", conditionVal);
		addSubscription(channel, subscription, refSubscriptionId, aTarget);
	}

	public void addSubscriptionId(String channel, String conditionProp, List<String> conditionValList, String refSubscriptionId,
			String contextPageRef, JsonObject aTarget) {
		JsonObject subscription = new JsonObject();
		subscription.addProperty("conditionProp", resolve(conditionProp, contextPageRef));
		// A null list still records an empty conditionValues array rather than leaving the field
		// out.
		JsonArray values = new JsonArray();
		if (conditionValList != null) {
			for (String value : conditionValList) {
				values.add(new JsonPrimitive(value));
			}
		}
		subscription.add("conditionValues", values);
		addSubscription(channel, subscription, refSubscriptionId, aTarget);
	}

	private void addSubscription(String channel, JsonObject subscription, String refSubscriptionId, JsonObject aTarget) {
		// Calls accumulate: each one appends to the channel's array. For example, two calls on
		// channel X with ids a and b give {"X":[{"id":"a"},{"id":"b"}]}, and a repeated id is
		// appended again.
		subscription.addProperty("id", refSubscriptionId);
		JsonObject byChannel = child(target(aTarget), SUBSCRIPTIONS);
		JsonElement list = byChannel.get(channel);
		if (list == null || !list.isJsonArray()) {
			list = new JsonArray();
			byChannel.add(channel, list);
		}
		list.getAsJsonArray().add(subscription);
	}

	public void addNonTemplateId(String staticUniqueId, String dynamicUniqueId, JsonObject aTarget) {
		// Maps a component's fixed id to the id it carries in this render; a repeated call for the
		// same static id overwrites the earlier one.
		child(target(aTarget), NON_TEMPLATE_IDS).addProperty(staticUniqueId, dynamicUniqueId);
	}

	/**
	 * Evaluates the compiled when and records its result under the when's id.
	 */
	public boolean updateWhenInContextData(String compiledWhen, String whenId, JsonObject aTarget) {
		// The when is evaluated now, at recording time. The stored boolean is what the client
		// sees, and the same result is returned so the caller can branch on it.
		boolean result = uiComponentRuntime.getAutoRuntime().evaluateCompiledWhen(compiledWhen);
		child(target(aTarget), WHENS).addProperty(whenId, result);
		return result;
	}

	/**
	 * Records an expand-when of a collapsible section: its result, the when as written, the
	 * section and whether it expands on load.
	 */
	public void updateExpandWhenInContextData(String compiledWhen, String whenString, String whenId, JsonObject aTarget,
			String sectionId, boolean expandOnLoad) {
		JsonObject when = new JsonObject();
		// The result is stored but, unlike updateWhenInContextData, not returned.
		when.addProperty("result", uiComponentRuntime.getAutoRuntime().evaluateCompiledWhen(compiledWhen));
		when.addProperty("when", whenString);
		when.addProperty("sectionId", sectionId);
		when.addProperty("expandOnLoad", expandOnLoad);
		child(target(aTarget), EXPAND_WHENS).add(whenId, when);
	}

	/**
	 * Checks the privilege against the primary page and records the result under the id.
	 */
	public boolean updatePrivilegeInContextData(String privilegeName, String uniqueId, JsonObject aTarget) {
		PublicAPI tools = getTools();
		// The privilege is always checked against the primary page with an empty second argument,
		// whatever page the component renders on.
		boolean result = tools.getAuthorizationHandle().havePrivilege(tools, privilegeName, "", tools.getPrimaryPage());
		child(target(aTarget), PRIVILEGES).addProperty(uniqueId, result);
		return result;
	}

	public void updateActionStringInContextData(String actionString, String uniqueId, JsonObject aTarget) {
		child(target(aTarget), ACTIONS).addProperty(uniqueId, actionString);
	}

	/**
	 * Records the current parameter page's values under the component's id.
	 */
	public void updateParameterPageInContextData(String uniqueId, JsonObject aTarget) {
		JsonObject params = new JsonObject();
		// Each value is read as a string through a fresh getParameterPage call. With no parameter
		// page, an empty object is still recorded under the id.
		Map parameters = getTools().getParameterPage();
		if (parameters != null) {
			for (Iterator it = parameters.keySet().iterator(); it.hasNext();) {
				String name = String.valueOf(it.next());
				params.addProperty(name, getTools().getParameterPage().getString(name));
			}
		}
		child(target(aTarget), PARAMETER_PAGES).add(uniqueId, params);
	}

	public void updateDataSource(String dataSourceName, JsonObject aTarget) {
		JsonObject root = target(aTarget);
		JsonElement list = root.get(DATA_SOURCES);
		if (list == null || !list.isJsonArray()) {
			list = new JsonArray();
			root.add(DATA_SOURCES, list);
		}
		JsonPrimitive name = new JsonPrimitive(dataSourceName);
		// A name already present is not added again, so the array lists each data source once, in
		// first-seen order.
		if (!list.getAsJsonArray().contains(name)) {
			list.getAsJsonArray().add(name);
		}
	}

	/**
	 * A constant is recorded as it is; otherwise the value is a property reference whose current
	 * value is recorded.
	 */
	public void updateDynamicValue(String key, String value, boolean isConstant, JsonObject aTarget) {
		// A reference is resolved against the step page only, since no context page is passed, and
		// a missing property records "".
		String resolved = isConstant ? value : valueOf(resolve(value, null));
		child(target(aTarget), DYNAMIC_VALUES).addProperty(key, resolved);
	}

	public void changeTrackProperty(String reference) {
		// The entry is the resolved reference, deduplicated by addToList.
		addToList(CHANGE_TRACK, resolve(reference, null));
	}

	public void trackAddDeleteProperty(String reference) {
		addToList(ADD_DELETE_TRACK, resolve(reference, null));
	}

	private void addToList(String key, String value) {
		// Takes no target, so both tracking arrays always live in contextData. A non-array value
		// under the key is replaced by a new array.
		JsonElement list = contextData.get(key);
		if (list == null || !list.isJsonArray()) {
			list = new JsonArray();
			contextData.add(key, list);
		}
		JsonPrimitive element = new JsonPrimitive(value);
		if (!list.getAsJsonArray().contains(element)) {
			list.getAsJsonArray().add(element);
		}
	}

	// ------------------------------------------------------------------ data sources

	/**
	 * Records the data page as the component's data source and copies the values of the listed
	 * properties (the keys, or else the keys of the properties map) from the page.
	 */
	public void processDatapage(String dataPageName, Set<String> keys, Map<String, Object> propertiesMap, String uniqueId,
			Map<String, String> params, JsonObject aTarget) {
		// The page name is stored as a value under $pxDataSource, keyed by the component id; for
		// example, {"$pxDataSource":{"id7":"D_Orders"}}.
		updateContextData("$pxDataSource." + uniqueId, dataPageName, aTarget);
		// keys wins over propertiesMap. With neither, only the data-source entry is written.
		copyPageValues(dataPageName, keys != null ? keys : propertiesMap == null ? null : propertiesMap.keySet(), aTarget);
	}

	public void processClipboardPage(String pageName, Set<String> properties, Map<String, Object> propertiesMap, String uniqueId,
			Map<String, Object> pageInfo, JsonObject aTarget) {
		updateContextData("$pxDataSource." + uniqueId, pageName, aTarget);
		copyPageValues(pageName, properties != null ? properties : propertiesMap == null ? null : propertiesMap.keySet(), aTarget);
	}

	/**
	 * The page is looked up by its own name, not through resolve. If the page is not found,
	 * nothing is written beyond the data-source entry.
	 */
	private void copyPageValues(String pageName, Set<String> properties, JsonObject aTarget) {
		ClipboardPage page = getTools().findPage(pageName);
		if (page == null || properties == null) {
			return;
		}
		for (String property : properties) {
			// For example, on page D_Orders both "Total" and ".Total" become ".Total" and are
			// stored at D_Orders.Total. A null from getStringIfPresent is stored as "" by
			// updateContextData.
			String relative = property.startsWith(".") ? property : "." + property;
			String value = page.getStringIfPresent(relative);
			updateContextData(pageName + relative, value, aTarget);
		}
	}

	/**
	 * A report runs on the client's request; here its name, class and the properties it shows
	 * are recorded under the component's id.
	 */
	public void processReportDefinition(String rdName, String rdClass, Set<String> properties, Map<String, Object> propertiesMap,
			String uniqueId, Map<String, Object> rdInfo, JsonObject aTarget) {
		JsonObject report = new JsonObject();
		report.addProperty("name", rdName);
		report.addProperty("class", rdClass);
		JsonArray columns = new JsonArray();
		// Same precedence as for data pages: the explicit set, else the map's keys, else an empty
		// properties array.
		Set<String> names = properties != null ? properties : propertiesMap == null ? null : propertiesMap.keySet();
		if (names != null) {
			for (String name : names) {
				columns.add(new JsonPrimitive(name));
			}
		}
		report.add("properties", columns);
		child(target(aTarget), REPORT_DEFINITIONS).add(uniqueId, report);
	}

	// ------------------------------------------------------------------ sections

	/**
	 * Opens a section rendered on the current step page, which becomes its using page.
	 */
	public void pushSection(String sectionName, String contextHash) {
		// The section starts with no using page. When a step page exists, it becomes both the
		// node's step page and its using page, and getCurrentSectionContext reads that back.
		SectionNode section = new SectionNode(contextHash, sectionName, null);
		ClipboardPage stepPage = getTools().getStepPage();
		if (stepPage != null) {
			section.setStepPage(stepPage);
			section.setUsingPage(stepPage.getReference());
		}
		sectionStack.push(section);
	}

	public void popSection() {
		// A pop with no open section is ignored instead of throwing.
		if (!sectionStack.isEmpty()) {
			sectionStack.pop();
		}
	}

	public ISectionNode getCurrentSectionNode() {
		return sectionStack.peek();
	}

	/**
	 * The page the current section renders on: its using page if it has one, else the step page.
	 */
	public String getCurrentSectionContext() {
		// For example, a section whose using page is pyWorkPage.Order answers that page.
		// Otherwise, with step page pyWorkPage, it answers pyWorkPage, and with neither a section
		// nor a step page it answers "".
		ISectionNode section = getCurrentSectionNode();
		if (section != null && StringUtils.isNotBlank(section.getUsingPage())) {
			return section.getUsingPage();
		}
		ClipboardPage stepPage = getTools().getStepPage();
		return stepPage == null ? "" : stepPage.getReference();
	}

	/**
	 * The using page configured on the include of the current section, "" when none.
	 */
	public String getConfiguredUsingPage() {
		ISectionNode section = getCurrentSectionNode();
		if (section == null || section.getSectionIncludeInfo() == null) {
			return "";
		}
		Object usingPage = section.getSectionIncludeInfo().get("usingPage");
		return usingPage == null ? "" : usingPage.toString();
	}

	public boolean isPropertyReference(String name) {
		return name != null && name.startsWith(".");
	}

	public String getUsingPage(Map<String, Object> secIncInfo) {
		Object usingPage = secIncInfo == null ? null : secIncInfo.get("usingPage");
		return usingPage == null ? "" : usingPage.toString();
	}

	/**
	 * When the include's using page is a property reference, the reference of the page it names
	 * now; "" otherwise.
	 */
	public String getIfUsingPageIsPropRef(Map<String, Object> secIncInfo) {
		// Only Boolean.TRUE turns this on; the string "true" in the map does not.
		if (secIncInfo == null || !Boolean.TRUE.equals(secIncInfo.get("isUsingPagePropertyRef"))) {
			return "";
		}
		String usingPage = getUsingPage(secIncInfo);
		if (StringUtils.isBlank(usingPage)) {
			return "";
		}
		// The using page is a property that holds a page name, and its current value is returned.
		// For example, .TargetPage holding D_Customer gives D_Customer.
		String pageName = valueOf(resolve(usingPage, null));
		return StringUtils.isBlank(pageName) ? "" : pageName;
	}

	/**
	 * A using page given relative to the current section (".pyOrder") is made full with the
	 * section's context; a blank one is the section's context itself.
	 */
	public String getContextBasedUsingPage(String usingPage, Map<String, Object> secIncInfo, String uniqueId) {
		if (StringUtils.isBlank(usingPage)) {
			return getCurrentSectionContext();
		}
		// For example, ".pyOrder" inside a section on pyWorkPage gives pyWorkPage.pyOrder, while
		// an absolute name comes back unchanged.
		if (usingPage.startsWith(".")) {
			return getCurrentSectionContext() + usingPage;
		}
		return usingPage;
	}

	public void processSection(String uniqueId, String sectionName, Map<String, Object> secIncInfo) {
		processSection(uniqueId, sectionName, secIncInfo, true);
	}

	/**
	 * Records a section include: the section (a property reference is resolved to the name it
	 * holds) and the page it renders on; with addToCache the include is also kept among the
	 * atomic components, so that it can be refreshed on its own.
	 */
	public void processSection(String uniqueId, String sectionName, Map<String, Object> secIncInfo, boolean addToCache) {
		// The property is read against the step page, and a missing property gives an empty name.
		String name = isPropertyReference(sectionName) ? valueOf(resolve(sectionName, null)) : sectionName;
		JsonObject section = new JsonObject();
		section.addProperty("name", name);
		// The using page is resolved against the section on top of the stack, so the enclosing
		// section must already be pushed for its page to apply.
		section.addProperty("usingPage", getContextBasedUsingPage(getUsingPage(secIncInfo), secIncInfo, uniqueId));
		// Keyed by the include's unique id. updateSectionsInContext writes to the same $pxSections
		// object keyed by hash, so both kinds of key share one namespace.
		child(contextData, SECTIONS).add(uniqueId, section);
		if (addToCache) {
			atomicComponentCache.add(uniqueId);
		}
	}

	/**
	 * Records a section rendered in the harness with its context and read-only state, and makes
	 * the current section node carry them.
	 */
	public void updateSectionsInContext(String sectionName, String contextHash, String uniqueHash, int readOnlyStatus,
			ClipboardPage stepPage, String instanceId, Map<String, Object> secIncInfo) {
		ISectionNode section = getCurrentSectionNode();
		// With no open section only the JSON entry is written, and no node field changes.
		if (section != null) {
			section.setUniqueHash(uniqueHash);
			section.setStepPage(stepPage);
			section.setReadOnlyStatus(readOnlyStatus);
		}
		JsonObject entry = new JsonObject();
		entry.addProperty("name", sectionName);
		entry.addProperty("contextHash", contextHash);
		// The context is the step page passed in, not the using page from the section stack.
		entry.addProperty("context", stepPage == null ? "" : stepPage.getReference());
		entry.addProperty("readOnly", readOnlyStatus);
		if (instanceId != null) {
			entry.addProperty("instanceId", instanceId);
		}
		// A second call with the same hash replaces the earlier entry.
		child(contextData, SECTIONS).add(uniqueHash, entry);
	}

	/**
	 * A section may be refreshed on its own when it was rendered without an exception and its
	 * section node allows it.
	 */
	public boolean isAtomicUpdateAllowed() {
		ISectionNode section = getCurrentSectionNode();
		// False when no section is open. A section whose hash the cache marked as having thrown
		// stays non-atomic even if its node allows atomic updates.
		return section != null && section.isAtomicUpdateEnabled()
				&& !atomicComponentCache.isExceptionThrownSection(section.getUniqueHash());
	}

	// ------------------------------------------------------------------ state

	public void enableUIMetaCreation() {
		uiMetaCreationEnabled = true;
	}

	public boolean isUIMetaCreationEnabled() {
		return uiMetaCreationEnabled;
	}

	public boolean isContextDataEmpty() {
		// True only for a fresh or cleared document; any update, even one that stores "", makes it
		// non-empty.
		return contextData.entrySet().isEmpty();
	}

	public String getContextData() {
		// Serialized anew on each call, so later updates show up in later strings.
		return contextData.toString();
	}

	public void clear() {
		// Resets all three pieces of per-render state; the atomic component cache keeps its
		// contents.
		contextData = new JsonObject();
		sectionStack.clear();
		uiMetaCreationEnabled = false;
	}

	// ------------------------------------------------------------------ context node trees

	/**
	 * Fills the context data from a context node tree recorded during analysis.
	 */
	public void process(IContextNode contextNode) {
		// Starts with no context page, so relative references at the top level resolve against the
		// step page.
		process(contextNode, null);
	}

	private void process(IContextNode node, String contextPageRef) {
		// A node that cannot be processed skips its whole subtree, children included.
		if (!node.canProcess()) {
			return;
		}
		if (node.isListNode()) {
			// A list node handles its own children once per row, so the generic child loop below
			// never runs for it.
			processList((ListContextNode) node, contextPageRef);
			return;
		}
		processContent(node, contextPageRef);
		// Children inherit the parent's context page unchanged; only list nodes introduce a new
		// one.
		for (IContextNode childNode : each(node.getContextNodes())) {
			process(childNode, contextPageRef);
		}
	}

	/**
	 * A list node's content and children are processed once per row in its range (all rows when
	 * the range ends at 0), relative to the row's page.
	 */
	private void processList(ListContextNode node, String contextPageRef) {
		// The list reference is resolved with the enclosing context, so nested lists chain: .Lines
		// under row Orders(2) becomes Orders(2).Lines.
		String listRef = resolve(node.getContextPage(), contextPageRef);
		ClipboardProperty list = getTools().getProperty(listRef);
		if (list == null) {
			return;
		}
		// Rows are 1-based. For example, size 5 with start 0 and end 0 processes rows 1 to 5,
		// start 2 and end 3 processes rows 2 and 3, and end 9 is capped at 5. If start is past
		// end, no row is processed.
		int size = list.size();
		int start = Math.max(1, node.getStartIndex());
		int end = node.getEndIndex() <= 0 ? size : Math.min(size, node.getEndIndex());
		for (int row = start; row <= end; row++) {
			// The row's page, such as pyWorkPage.Items(2), becomes the context for the node's own
			// items and for its children.
			String rowRef = listRef + "(" + row + ")";
			processContent(node, rowRef);
			for (IContextNode childNode : each(node.getContextNodes())) {
				process(childNode, rowRef);
			}
		}
	}

	/** The node keeps no list until something is added to it. */
	private static <T> List<T> each(List<T> list) {
		return list == null ? Collections.<T>emptyList() : list;
	}

	private void processContent(IContextNode node, String contextPageRef) {
		for (String property : each(node.getProperties())) {
			// Each property is recorded at its full path with its current clipboard value.
			String fullRef = resolve(property, contextPageRef);
			updateContextData(fullRef, valueOf(fullRef), null);
		}
		for (PropertyDefaultNode defaultNode : each(node.getPropertyDefaultValues())) {
			String fullRef = resolve(defaultNode.getPropertyRef(), contextPageRef);
			String value = valueOf(fullRef);
			// The default applies both when the value is blank and when the property is missing,
			// since valueOf turns both into "".
			updateContextData(fullRef, StringUtils.isBlank(value) ? defaultNode.getDefaultValue() : value, null);
		}
		for (LocalizedNode localized : each(node.getLocalizedList())) {
			addLocalizedValue(localized.getPropertyRef(), localized.getFieldValue(), localized.getMode(), contextPageRef, null);
		}
		for (ErrorNode error : each(node.getErrorList())) {
			addErrors(error.getPropertyRef(), error.getErrorId(), contextPageRef, null);
		}
		for (SubscriptionNode subscription : each(node.getSubscriptionList())) {
			// The overload is picked by what the node carries: condition values first, then a
			// single condition property, else the id alone.
			if (subscription.getConditionValues() != null) {
				addSubscriptionId(subscription.getChannel(), subscription.getConditionProp(), subscription.getConditionValues(),
						subscription.getRefSubscriptionId(), contextPageRef, null);
			} else if (subscription.getConditionProp() != null) {
				addSubscriptionId(subscription.getChannel(), subscription.getConditionProp(), (String) null,
						subscription.getRefSubscriptionId(), contextPageRef, null);
			} else {
				addSubscriptionId(subscription.getChannel(), subscription.getRefSubscriptionId(), contextPageRef, null);
			}
		}
		for (WhenNode when : each(node.getWhens())) {
			// A when with a section id goes to $pxExpandWhens, and every other when goes to
			// $pxWhens.
			if (when.getSectionId() != null) {
				updateExpandWhenInContextData(when.getCompiledWhen(), when.getCompiledWhen(), when.getWhenId(), null,
						when.getSectionId(), when.isExpandOnLoad());
			} else {
				updateWhenInContextData(when.getCompiledWhen(), when.getWhenId(), null);
			}
		}
		for (PrivilegeNode privilege : each(node.getPrivileges())) {
			// Whens and privileges are evaluated during this walk, so they reflect the clipboard
			// at that moment.
			updatePrivilegeInContextData(privilege.getPrivilegeName(), privilege.getUniqueId(), null);
		}
		for (DatapageNode datapage : each(node.getDatapageNodes())) {
			processDatapage(datapage.getDpName(), datapage.getKeys(), datapage.getPropertiesMap(), datapage.getUniqueId(),
					datapage.getDatapageParams(), null);
		}
		for (ReportDefinitionNode report : each(node.getRDNodes())) {
			processReportDefinition(report.getRdName(), report.getRdClass(), report.getProperties(), report.getPropertiesMap(),
					report.getUniqueId(), report.getRdInfo(), null);
		}
		for (ClipboardPageNode page : each(node.getClipboardPageNodes())) {
			processClipboardPage(page.getPageName(), page.getProperties(), page.getPropertiesMap(), page.getUniqueId(),
					page.getPageInfo(), null);
		}
		for (SectionIncludeNode include : each(node.getSectionIncludes())) {
			// The three-argument overload passes addToCache as true, so every include found here
			// also enters the atomic component cache.
			processSection(include.getUniqueId(), include.getSectionName(), include.getSectionIncludeInfo());
		}
		for (ActionNode action : each(node.getActionNodes())) {
			updateActionStringInContextData(action.getActionString(), action.getUniqueId(), null);
		}
		// This list holds component ids, and each id receives its own copy of the current
		// parameter page.
		for (String uniqueId : each(node.getParamPage())) {
			updateParameterPageInContextData(uniqueId, null);
		}
		for (String dataSource : each(node.getDataSources())) {
			updateDataSource(dataSource, null);
		}
		for (DynamicValueNode dynamicValue : each(node.getDynamicValues())) {
			updateDynamicValue(dynamicValue.getKey(), dynamicValue.getValue(), dynamicValue.isConstant(), null);
		}
		for (String property : each(node.getChangeTrackProperties())) {
			// The property is resolved with the row context here. changeTrackProperty resolves it
			// again, and that leaves a reference without a leading dot unchanged.
			changeTrackProperty(resolve(property, contextPageRef));
		}
		for (String property : each(node.getAddDeleteTrackProperties())) {
			trackAddDeleteProperty(resolve(property, contextPageRef));
		}
		for (NavigationPageNode navigation : each(node.getNavigationNode())) {
			JsonObject entry = new JsonObject();
			entry.addProperty("name", navigation.getNavName());
			entry.addProperty("entryHandle", navigation.getNavEntryHandle());
			if (navigation.getOptions() != null) {
				for (Map.Entry<String, Boolean> option : navigation.getOptions().entrySet()) {
					// Each option becomes a boolean field of the entry, beside name and
					// entryHandle.
					entry.addProperty(option.getKey(), option.getValue());
				}
			}
			// Navigation entries always go to contextData, keyed by the navigation node's unique
			// id.
			child(contextData, NAVIGATION).add(navigation.getUniqueID(), entry);
		}
	}
}
