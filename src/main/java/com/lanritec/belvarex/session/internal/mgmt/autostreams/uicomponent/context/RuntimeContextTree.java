/*
 * Builds the client-side context data for templated UI rendering and emits it as an inline script.
 * Inside a repeating structure the tree is in an analysis phase: each add, load and begin call
 * records onto the top node of contextStack, building a tree of context nodes. When the outermost
 * repeating structure ends, that root node is handed to ContextProcessor. Outside analysis, calls
 * go straight to ContextProcessor, and VisibilityHandler keeps hidden components from adding
 * anything. In offline packaging most calls return at once, and some only record data source
 * names. Begin and end calls must be balanced, because both contextStack and the visibility state
 * are popped in call order.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.uicomponent.context;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.runtime.IUIComponentRuntime;
import com.lanritec.belvarex.priv.runtime.ui.IRuntimeContextTree;
import com.lanritec.belvarex.priv.runtime.ui.ISectionNode;
import com.lanritec.belvarex.priv.runtime.ui.UIComponentConstants;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.IUIComponent;
import com.lanritec.belvarex.pub.runtime.IUIComponentMetadata;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.security.ABACSecurityPolicyEngine;
import com.lanritec.belvarex.pub.security.PropertySecurityInfo;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.internal.authorization.access.ABACSecurityPolicyEngineImpl;
import com.lanritec.belvarex.session.internal.mgmt.StreamBuilderTools;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.uicomponent.json.NonTemplateHandler;

import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This is the concrete implementation for Run time context tree for UI
 * components.
 */
public class RuntimeContextTree implements IRuntimeContextTree {
	/**
	 * Parameter name of the section read-only flag
	 */
	private static final String SECTION_READ_ONLY = "SectionReadOnly";
	/**
	 * Version number
	 */
	private static final String VERSION = ModuleVersion.register("$Id$");

	/**
	 * Stack of nodes being built during analysis. The head is the top, since push and pop work at
	 * the front of the LinkedList. The bottom entry is the outermost ListContextNode. While the
	 * analysis phase is on, the stack is never empty, so the peek calls there do not return null.
	 */
	private Deque<IContextNode> contextStack = new LinkedList<>();

	/**
	 * Hash of the section most recently left, set by popSection or setLastAccesedSectionHash.
	 */
	private String accessedSectionHash;

	private IUIComponentRuntime uiComponentRuntime;

	/**
	 * True from the first beginRepeatingStructure until the matching outermost
	 * endRepeatingStructure. It selects record-into-tree (true) or write-context-data (false) in
	 * nearly every method.
	 */
	private boolean isAnalysisPhase = false;

	private String sectionContextHash;

	private boolean isRepeating = false;

	/**
	 * Receives finished analysis trees and, outside analysis, every direct update. It also holds
	 * the section stack that getCurrentSectionNode reads.
	 */
	private ContextProcessor contextProcessor;

	/**
	 * Depth of nested repeating structures. Only when it returns to 0 is the tree processed and
	 * the analysis phase left.
	 */
	private int nestedListComponents = 0;

	/**
	 * Serves two roles. It is a set of component hashes already seen (add/contains, used by
	 * isProcessed), and a map from section hash to its SectionContextNode, so a section met again
	 * during analysis reuses its node.
	 */
	private AtomicComponentCache atomicComponentCache;

	private NonTemplateHandler nonTemplateHandler;

	/**
	 * Tracks whether the component being rendered is visible. begin and end calls are nested by
	 * the visible-when and view-privilege pairs.
	 */
	private VisibilityHandler visibilityHandler;

//	Flag to check whether offline packaging is in progress.
	private boolean isOfflinePackagingContext = false;

	/**
	 * UI components opened by beginVisibleWhen, so that endVisibleWhen closes the matching
	 * pxVisible component.
	 */
	private Deque<IUIComponent> visibleStack = new LinkedList<>();

	/**
	 * Per-render scratch values such as pxUniqueStreamHash and instanceId. A key is absent rather
	 * than mapped to null.
	 */
	private Map<String, String> globalValues = new HashMap<>();

	/**
	 * Logger
	 */
	protected static final LogHelper oLog = new LogHelper(RuntimeContextTree.class);

	/**
	 * Rule class passed to the circumstanced-version lookup in isSectionCircumstanced.
	 */
	private static String SECTION_OBJ_CLASS = "RULE-HTML-SECTION";

	/**
	 * The same AtomicComponentCache and VisibilityHandler instances are given to ContextProcessor,
	 * so both objects see the same processed hashes and visibility state.
	 */
	public RuntimeContextTree(IUIComponentRuntime uiComponentRuntime) {
		this.uiComponentRuntime = uiComponentRuntime;
		this.atomicComponentCache = new AtomicComponentCache(uiComponentRuntime);
		this.visibilityHandler = new VisibilityHandler(uiComponentRuntime);
		this.contextProcessor = new ContextProcessor(uiComponentRuntime, atomicComponentCache, visibilityHandler);
		// Read once here; the offline mode stays fixed for the life of this tree.
		this.isOfflinePackagingContext = uiComponentRuntime.getAutoRuntime().isOffline();
	}

	@Override
	public void addProperty(ClipboardProperty property) {
		if (this.isOfflinePackagingContext) {
			return;
		}
		if (isAnalysisPhase()) {
			contextStack.peek().addProperty(property.getName());
		} else if (this.visibilityHandler.isComponentVisible()) {
			String securedPropValue = null;
			ABACSecurityPolicyEngine abacInstance = ABACSecurityPolicyEngineImpl.getInstance();
			PropertySecurityInfo propInfoObj = null;
			if (abacInstance != null) {
				propInfoObj = abacInstance.getPropertyInfoForDisplay(getTools().getStepPage(), property,
						getTools());
				if (propInfoObj != null) {
					securedPropValue = propInfoObj.getPropValue();
				}
			}
			// A null secured value means either no ABAC engine, no security info, or no override,
			// and all three fall back to the clipboard value.
			if (securedPropValue == null) {
				contextProcessor.updateContextData(property.getReference(), property.getStringValue(), null);
			} else {
				contextProcessor.updateContextData(property.getReference(), securedPropValue, null);
				if (propInfoObj != null && propInfoObj.isObfuscated() == true) {
					contextProcessor.addMaskedFlag(property.getReference(), null);
				}
			}

			// yet to implement, registerChange.
			if (uiComponentRuntime.getStreamTools().hasInputEnabled()) {
				property.getEntryHandle();
			}
		}
	}

	/**
	 * String form of addProperty. At render time it first builds the full reference that the
	 * client will use. Example: step page "pyWorkPage" and ".Name" give "pyWorkPage.Name". A
	 * reference not starting with "." is used as given. A reference containing <LAST> or <FIRST>
	 * takes the resolved reference instead, because those index markers are resolved to a concrete
	 * position.
	 */
	@Override
	public void addProperty(String propertyRef) {
		if (this.isOfflinePackagingContext) {
			return;
		}
		if (isAnalysisPhase()) {
			contextStack.peek().addProperty(propertyRef);
		} else if (this.visibilityHandler.isComponentVisible()) {
			ClipboardPage stepPage = getTools().getStepPage();
			ClipboardProperty property = getTools().getProperty(propertyRef);
			String resolvedRef = property.getReference();
			String fullRef;
			if (propertyRef.indexOf("<LAST>") != -1 || propertyRef.indexOf("<FIRST>") != -1) {
				fullRef = resolvedRef;
			} else {
				if (!propertyRef.startsWith(".")) {
					fullRef = propertyRef;
				} else {
					StringBuilder sb = new StringBuilder();
					sb.append(stepPage.getReference()).append(propertyRef);
					fullRef = sb.toString();
				}
				// Check that the resolved property reference
				// and given reference are pointing to the same datapage.
				if (!resolvedRef.endsWith(fullRef)) {
					contextProcessor.updateReferencedPages(fullRef, resolvedRef);
				}
			}

			String securedPropValue = null;
			ABACSecurityPolicyEngine abacInstance = ABACSecurityPolicyEngineImpl.getInstance();
			PropertySecurityInfo propInfoObj = null;

			PublicAPI tools = getTools();
			// The cast requires the tools object to be a StreamBuilderTools; any other PublicAPI
			// would throw ClassCastException here.
			StreamBuilderTools sbTools = (StreamBuilderTools) tools;
			// In live design view, preview text replaces the real value and ABAC is not consulted.
			if (sbTools.isLiveDesignViewMode()) {
				contextProcessor.updateContextData(fullRef, sbTools.getLivePreviewText(property, false), null);
			} else {
				if (abacInstance != null) {
					propInfoObj = abacInstance.getPropertyInfoForDisplay(getTools().getStepPage(), property, getTools());
					if (propInfoObj != null) {
						securedPropValue = propInfoObj.getPropValue();
					}
				}
				if (securedPropValue == null) {
					contextProcessor.updateContextData(fullRef, property.getStringValue(), null);
				} else {
					contextProcessor.updateContextData(fullRef, securedPropValue, null);
					if (propInfoObj != null && propInfoObj.isObfuscated() == true) {
						contextProcessor.addMaskedFlag(fullRef, null);
					}
				}
			}
			// yet to implement, registerChange.
			if (uiComponentRuntime.getStreamTools().hasInputEnabled()) {
				String isAlteredInput = tools.getParamValue("isControlEditableOriginal");
				// The entry handle is skipped only when isControlEditableOriginal is exactly
				// "false"; an absent or other value still takes it.
				if (!"false".equals(isAlteredInput)) {
					property.getEntryHandle();
				}
			}
		}
	}

	/**
	 * Localized-value counterpart of addProperty, with the same analysis, visibility and offline
	 * gating. No ABAC lookup is made.
	 */
	@Override
	public void addLocalizedValue(String propertyReference, String fieldName, byte mode) {
		if (this.isOfflinePackagingContext) {
			return;
		}
		if (isAnalysisPhase()) {
			contextStack.peek().addLocalizedProperty(propertyReference, fieldName, mode);
		} else if (this.visibilityHandler.isComponentVisible()) {
			contextProcessor.addLocalizedValue(propertyReference, fieldName, mode, null, null);
		}
	}

	@Override
	public void addErrors(String strPropName, String errorId) {
		if (this.isOfflinePackagingContext) {
			return;
		}
		if (isAnalysisPhase()) {
			contextStack.peek().addErrors(strPropName, errorId);
		} else if (this.visibilityHandler.isComponentVisible()) {
			contextProcessor.addErrors(strPropName, errorId, null, null);
		}
	}

	@Override
	public void addSubscriptionId(String channel, String refSubscriptionId) {
		if (this.isOfflinePackagingContext) {
			return;
		}
		if (isAnalysisPhase()) {
			contextStack.peek().addSubscriptionId(channel, refSubscriptionId);
		} else if (this.visibilityHandler.isComponentVisible()) {
			contextProcessor.addSubscriptionId(channel, refSubscriptionId, null, null);
		}
	}

	/**
	 * At render time only a non-empty condition value is recorded. A non-literal value is replaced
	 * by the property's string value when that property exists, otherwise it is passed on as
	 * written. A quoted literal loses its outer quotes: "\"Open\"" becomes "Open".
	 */
	@Override
	public void addSubscriptionId(String channel, String conditionProp, String conditionVal,
			String refSubscriptionId) {
		if (this.isOfflinePackagingContext) {
			return;
		}
		if (isAnalysisPhase()) {
			contextStack.peek().addSubscriptionId(channel, conditionProp, conditionVal, refSubscriptionId);
		} else if (this.visibilityHandler.isComponentVisible()) {
			if (conditionVal != null && conditionVal.length() > 0) {
				if (!StringUtils.isLiteral(conditionVal)) {
					if (getTools().getIfPresent(conditionVal) != null) {
						conditionVal = getTools().getProperty(conditionVal).getStringValue();
					}
				} else {
					conditionVal = conditionVal.replaceAll("^\"(.*)\"$", "$1");
				}
				contextProcessor.addSubscriptionId(channel, conditionProp, conditionVal, refSubscriptionId, null, null);
			}
		}
	}

	@Override
	public void addSubscriptionId(String channel, String conditionProp, List<String> conditionValList,
			String refSubscriptionId) {
		if (this.isOfflinePackagingContext) {
			return;
		}
		if (isAnalysisPhase()) {
			contextStack.peek().addSubscriptionId(channel, conditionProp, conditionValList, refSubscriptionId);
		} else if (this.visibilityHandler.isComponentVisible()) {
			contextProcessor.addSubscriptionId(channel, conditionProp, conditionValList, refSubscriptionId, null,
					null);
		}
	}

	/**
	 * Uses mode 0 for the localized value.
	 */
	@Override
	public void addLocalizedValue(String propertyReference, String fieldName) {
		addLocalizedValue(propertyReference, fieldName, (byte) 0);
	}

	/**
	 * Starts or nests a repeating structure, which switches on the analysis phase. The new
	 * ListContextNode becomes a child of the current top node, if any, and then the new top. In
	 * offline packaging no node is made. A listed data source id maps "$pxDataSource.<id>" to the
	 * text before the first dot of contextPageRef, for example "D_Orders.pxResults" gives
	 * "D_Orders". That reference must contain a dot here.
	 */
	@Override
	public void beginRepeatingStructure(String contextPageRef, int startIndex, int endIndex,
			Map<String, Object> listInfo) {
		if (this.isOfflinePackagingContext) {
			if (listInfo.get("pxDataSourceId") != null) {
				contextProcessor.updateContextData(
						"$pxDataSource." + String.valueOf(listInfo.get("pxDataSourceId")),
						contextPageRef.substring(0, contextPageRef.indexOf(".")), null);
			}
			return;
		}
		isAnalysisPhase = true;
		isRepeating = true;

		IContextNode listContextNode = new ListContextNode(contextPageRef, startIndex, endIndex, listInfo);

		if (contextStack.isEmpty()) {
			contextStack.push(listContextNode);
		} else {
			contextStack.peek().addContextNode(listContextNode);
			contextStack.push(listContextNode);
		}
		nestedListComponents++;
	}

	/**
	 * Must pair with beginRepeatingStructure. At depth 0 the remaining top is the root
	 * ListContextNode when all nested begin and end calls balanced. It is removed, the analysis
	 * phase ends, and the whole tree is processed. Inner ends just pop back to the parent.
	 */
	@Override
	public void endRepeatingStructure() {
		if (this.isOfflinePackagingContext) {
			return;
		}
		nestedListComponents--;

		if (nestedListComponents == 0) {
			IContextNode contextNode = contextStack.remove();
			isAnalysisPhase = false;
			contextProcessor.process(contextNode);
		} else {
			contextStack.pop();
		}
	}

	/**
	 * Writes the collected data as an inline script calling mergeBigData, or nothing when the data
	 * is empty. Online the server thread name is embedded. Offline the client's own thread name is
	 * used, with "STANDARD" as fallback.
	 */
	@Override
	public void emitRuntimeContextTree() {
		if (contextProcessor.isContextDataEmpty()) {
			return;
		}

		StringBuilder sb = new StringBuilder();
		if (this.isOfflinePackagingContext == true)
		{
			sb.append("<script>pega.ui.jittemplate.mergeBigData(").append(contextProcessor.getContextData())
					.append(", pega.u.d.getThreadName()? pega.u.d.getThreadName(): \"STANDARD\");</script>");
		} else {
			sb.append("<script>pega.ui.jittemplate.mergeBigData(").append(contextProcessor.getContextData())
					.append(",\"").append(uiComponentRuntime.getTools().getThread().getName()).append("\")")
					.append(";</script>");
		}
		uiComponentRuntime.getScriptLoader().includeInlineScript(sb.toString());
	}

	@Override
	public String getContextData() {
		return contextProcessor.getContextData();
	}

	public ContextProcessor getContextProcessor() {
		return contextProcessor;
	}

	/**
	 * Without templating UI, the compiled when is evaluated directly and no tree or visibility
	 * state is touched. In analysis the when is recorded and a VisibleWhenContextNode is pushed.
	 * It returns true so the guarded body is always walked and its contents are captured. At
	 * render time the outcome from ContextProcessor also opens a visibility scope, which
	 * endVisibleWhen closes.
	 */
	private boolean executeVisibleWhen(String whenCode, String whenId) {
		if (!uiComponentRuntime.isTemplatingUIEnabled()) {
			return uiComponentRuntime.getAutoRuntime().evaluateCompiledWhen(whenCode);
		}
		if (isAnalysisPhase()) {
			contextStack.peek().addWhen(whenCode, whenId);

			IContextNode visibleNode = new VisibleWhenContextNode(whenCode, uiComponentRuntime);
			contextStack.peek().addContextNode(visibleNode);
			contextStack.push(visibleNode);
			return true;
		}
		boolean visibilityResult = contextProcessor.updateWhenInContextData(whenCode, whenId, null);
		this.visibilityHandler.begin(visibilityResult);
		return visibilityResult;
	}

	/**
	 * Resets collected data, the cache, the visible stack and saved values. contextStack, the
	 * phase flag and the nesting counter are left unchanged.
	 */
	@Override
	public void clear() {
		contextProcessor.clear();
		atomicComponentCache.clear();
		visibleStack.clear();
		globalValues.clear();
	}

	/**
	 * Returns true if UI metadata creation is disabled.
	 */
	@Override
	public boolean ignoreUIMetadataCreation() {
		return !contextProcessor.isUIMetaCreationEnabled();
	}

	/**
	 * Set the specified id as a dynamic id in metadata.
	 * 
	 * @param staticUniqueId
	 * @param dynamicUniqueId
	 */
	@Override
	public void addNonTemplateInfo(String staticUniqueId, String dynamicUniqueId) {
		// During analysis the ids are not stored; the enclosing section context node is marked
		// dynamic instead.
		if (isAnalysisPhase) {
			markAsDynamic();
		} else if (this.visibilityHandler.isComponentVisible()) {
			contextProcessor.addNonTemplateId(staticUniqueId, dynamicUniqueId, null);
		}
	}

	/**
	 * In analysis a SectionContextNode is reused from the cache by hash or created, cached and
	 * linked to the current section node. It is then attached under the top node and pushed, so it
	 * must be closed with endSection. At render time section info is written only when a current
	 * section node exists. In both phases the hash is marked processed, which isProcessed later
	 * reports.
	 */
	@Override
	public void beginSection(String sectionName, String sectionUniqueHash, boolean isNonTemplateStream,
			String instanceId) {
		ISectionNode sectionNode = getCurrentSectionNode();

		if (isAnalysisPhase()) {
			SectionContextNode sectionContextNode;
			if (this.atomicComponentCache.containsContextNode(sectionUniqueHash)) {
				sectionContextNode = (SectionContextNode) this.atomicComponentCache.getContextNode(sectionUniqueHash);
			} else {
				sectionContextNode = new SectionContextNode(sectionName, sectionUniqueHash);
				this.atomicComponentCache.put(sectionUniqueHash, sectionContextNode);
				sectionContextNode.setSectionNode(getCurrentSectionNode());
			}

			if (isNonTemplateStream) {
				sectionContextNode.markAsDynamic();
			}

			if (!contextStack.isEmpty()) {
				contextStack.peek().addContextNode(sectionContextNode);
			}
			contextStack.push(sectionContextNode);
		} else if (sectionNode != null) {
			contextProcessor.updateSectionsInContext(sectionName, getCurrentSectionNode().getContextHash(),
					sectionUniqueHash, getReadOnlyStatus(), getTools().getStepPage(), instanceId,
					getCurrentSectionNode().getSectionIncludeInfo());
		}
		this.atomicComponentCache.add(sectionUniqueHash);
	}

	// 2 = undefined, 1 = read-only, 0 = editable
	private int getReadOnlyStatus() {
		ISectionNode sectionNode = getCurrentSectionNode();
		if (sectionNode == null) {
			return 2;
		}
		int readOnlyStatus = sectionNode.getReadOnlyStatus();

		// A section node status of 2 (undefined) is derived from the SectionReadOnly parameter or
		// from input being disabled. Example: parameter "TRUE" gives 1, while "false" with input
		// enabled gives 0.
		if (readOnlyStatus == 2) {
			readOnlyStatus = readOnlyParamtoBoolean(
					getTools().getParamValue(SECTION_READ_ONLY)) || !uiComponentRuntime.getStreamTools().hasInputEnabled()
							? 1 : 0;
		}
		return readOnlyStatus;
	}

	/**
	 * Case-insensitive match on "-1" or "true"; any other string gives false. A null argument
	 * would throw, so callers must pass a non-null value.
	 */
	private boolean readOnlyParamtoBoolean(String inputStr) {
		boolean boolvalue = false;
		if (inputStr.equalsIgnoreCase("-1") || inputStr.equalsIgnoreCase("true")) {
			boolvalue = true;
		}
		return boolvalue;
	}

	/**
	 * Pops the node pushed by beginSection when there is one, and switches UI metadata creation
	 * back on for what follows.
	 */
	@Override
	public void endSection() {
		if (!contextStack.isEmpty()) {
			contextStack.pop();
		}
		contextProcessor.enableUIMetaCreation();
	}

	@Override
	public String getLastAccesedSectionHash() {
		return this.accessedSectionHash;
	}

	@Override
	public void setLastAccesedSectionHash(String hashToSet) {
		this.accessedSectionHash = hashToSet;
	}

	/**
	 * Walks from the head, which is the most recent push, toward the root. It therefore finds the
	 * innermost enclosing section, skipping list, visible-when and include nodes above it. The
	 * cast relies on contextStack being the LinkedList created at the field.
	 */
	private IContextNode getCurrentSectionContextNode() {
		int size = contextStack.size();
		for (int i = 0; i < size; i++) {
			IContextNode contextNode = ((LinkedList<IContextNode>) contextStack).get(i);
			if (contextNode instanceof SectionContextNode) {
				return contextNode;
			}
		}
		return null;
	}

	/**
	 * Requires a current section node; with none this dereferences null.
	 */
	@Override
	public String getCurrentSectionHash() {
		return getCurrentSectionNode().getContextHash();
	}

	@Override
	public boolean isAnalysisPhase() {
		return isAnalysisPhase;
	}

	/**
	 * Returns null for null. A "param." prefix (any case) looks up the whole string as a parameter
	 * name. Other non-literals are read as property values, and literals are returned unchanged.
	 */
	private String getResolvedValue(String configValue) {
		if (configValue == null)
			return configValue;

		if (configValue.toLowerCase().startsWith("param.")) {
			configValue = uiComponentRuntime.getTools().getParamValue(configValue);
		} else if (!StringUtils.isLiteral(configValue)) {
			configValue = uiComponentRuntime.getTools().getProperty(configValue).getStringValue();
		}
		return configValue;
	}

	/**
	 * In analysis a SectionIncludeNode is pushed only for the duration of this call, then popped,
	 * so it is the top node while the include is resolved. A section name or using page given as a
	 * property reference is resolved now and registered as a section reference. Otherwise the
	 * section is processed normally. At render time the section is processed directly with the
	 * extra false flag.
	 */
	@Override
	public void loadSection(String aUniqueId, String sectionName, Map<String, Object> secIncInfo) {
		if (isAnalysisPhase()) {
			IContextNode sectionIncludeContext = new SectionIncludeNode(aUniqueId, sectionName, secIncInfo);
			contextStack.peek().addContextNode(sectionIncludeContext);
			contextStack.push(sectionIncludeContext);

			// If the section name is a property reference then resolved the property
			// reference during metadata in context data creation stage for the harness,
			// so that during render stage it won't evaluate.
			// If using-page is a property reference, then resolve during metadata
			// creation stage for sections, so that during render stage it won't evaluate.
			if (contextProcessor.isPropertyReference(sectionName) || secIncInfo.get("isUsingPagePropertyRef") != null
					&& secIncInfo.get("isUsingPagePropertyRef").equals(true)) {

				String tempUsingPage = contextProcessor.getIfUsingPageIsPropRef(secIncInfo);
				// A blank property-ref using page, or offline packaging, falls back to the
				// context-based using page, registered without the property-ref flag. Otherwise
				// the resolved page is registered with the flag set.
				if (StringUtils.isBlank(tempUsingPage) || this.isOfflinePackagingContext == true) {
					String usingPage = contextProcessor.getUsingPage(secIncInfo);
					usingPage = contextProcessor.getContextBasedUsingPage(usingPage, secIncInfo,
							aUniqueId);
					uiComponentRuntime.addSectionReference(aUniqueId, usingPage, false);
				} else
					uiComponentRuntime.addSectionReference(aUniqueId, tempUsingPage, true);
			} else
				contextProcessor.processSection(aUniqueId, sectionName, secIncInfo);
			contextStack.pop();
		} else {
			contextProcessor.processSection(aUniqueId, sectionName, secIncInfo, false);
		}
	}

	/**
	 * Opens a pxVisible component carrying the when id before evaluating. The component is pushed
	 * on visibleStack so that endVisibleWhen can close it in nested order.
	 */
	@Override
	public boolean beginVisibleWhen(String whenCode, String whenId) {
		IUIComponent visibleComponent = uiComponentRuntime.getUIComponentInstance();
		visibleStack.push(visibleComponent);

		IUIComponentMetadata visibleMetadata = uiComponentRuntime.createMetadata();
		visibleMetadata.put("whenId", whenId);
		visibleComponent.beginComponent("pxVisible", visibleMetadata);

		return executeVisibleWhen(whenCode, whenId);
	}

	/**
	 * Closes the visibility scope, then the pxVisible component, then any pushed context node. The
	 * isEmpty guards let this run at render time or without templating, when nothing was pushed.
	 */
	@Override
	public void endVisibleWhen() {
		this.visibilityHandler.end();
		if (!visibleStack.isEmpty()) {
			visibleStack.pop().endComponent();
		}
		if (!contextStack.isEmpty()) {
			contextStack.pop();
		}
	}

	@Override
	public String getCurrentContextPageRef() {
		return contextProcessor.getCurrentSectionContext();
	}

	@Override
	public boolean isProcessed(String uniqueHash) {
		return this.atomicComponentCache.contains(uniqueHash);
	}

	/**
	 * Read-only status 2 (no section node) still applies defaults; only status 1 skips them.
	 * Example: an empty .Status with default "New" is set to "New" and written as "New". A
	 * non-empty value is written unchanged.
	 */
	@Override
	public void addDefaultValue(String propertyRef, String defaultValue) {
		int readOnlyStatus = getReadOnlyStatus();
		// Defaults are skipped for read-only sections. At render time a default fills the property
		// only when it is empty, and the property's resulting value is written to the context
		// data.
		if (readOnlyStatus != 1) {
			if (isAnalysisPhase()) {
				contextStack.peek().addPropertyDefaultValue(propertyRef, defaultValue);
			} else {
				ClipboardProperty property = uiComponentRuntime.getTools().getStepPage().getProperty(propertyRef);
				if (property.isEmpty()) {
					property.setValue(defaultValue);
				}
				contextProcessor.updateContextData(property.getReference(), property.getStringValue(), null);
			}
		}
	}

	/**
	 * Unlike most render-time calls, this one and addToAddDeleteTrackProperty are not gated by
	 * visibility.
	 */
	@Override
	public void addChangeTrackProperty(String propertyRef) {
		if (isAnalysisPhase()) {
			contextStack.peek().addChangeTrackProperty(propertyRef);
		} else {
			contextProcessor.changeTrackProperty(propertyRef);
		}
	}

	@Override
	public void addToAddDeleteTrackProperty(String propertyRef) {
		if (isAnalysisPhase()) {
			contextStack.peek().addToAddDeleteTrackProperty(propertyRef);
		} else {
			contextProcessor.trackAddDeleteProperty(propertyRef);
		}
	}

	/**
	 * Section is marked as non Auto.
	 * 
	 */
	@Override
	public void markAsDynamic() {
		// Has effect only during analysis, and only when a SectionContextNode is on the stack.
		if (isAnalysisPhase()) {
			IContextNode currentSectionContextNode = getCurrentSectionContextNode();
			if (currentSectionContextNode != null)
				currentSectionContextNode.markAsDynamic();
		}
	}

	/**
	 * Returns true if atomic updates are not allowed.
	 */
	@Override
	public boolean ignoreAtomicUpdate() {
		return !contextProcessor.isAtomicUpdateAllowed();
	}

	/**
	 * Skipped entirely in live design view, in both phases.
	 */
	@Override
	public void addWhen(String whenCode, String whenId) {
		if (((StreamBuilderTools) getTools()).isLiveDesignViewMode()) {
			return;
		}
		if (isAnalysisPhase()) {
			contextStack.peek().addWhen(whenCode, whenId);
		} else if (this.visibilityHandler.isComponentVisible()) {
			contextProcessor.updateWhenInContextData(whenCode, whenId, null);
		}
	}

	@Override
	public void addParameterPage(String uniqueId) {
		if (isAnalysisPhase()) {
			contextStack.peek().addParameterPage(uniqueId);
		} else if (this.visibilityHandler.isComponentVisible()) {
			contextProcessor.updateParameterPageInContextData(uniqueId, null);
		}

	}

	/**
	 * The readable when string reaches only the render path; analysis records the compiled form,
	 * id, section id and expand-on-load flag.
	 */
	@Override
	public void addExpandWhen(String compiledWhen, String whenStr, String whenId, String sectionId,
			boolean expandOnLoad) {
		if (isAnalysisPhase()) {
			contextStack.peek().addWhen(compiledWhen, whenId, sectionId, expandOnLoad);
		} else if (this.visibilityHandler.isComponentVisible()) {
			contextProcessor.updateExpandWhenInContextData(compiledWhen, whenStr, whenId, null, sectionId,
					expandOnLoad);
		}
	}

	private ClipboardPage getStepPage() {
		return uiComponentRuntime.getTools().getStepPage();
	}

	private PublicAPI getTools() {
		return uiComponentRuntime.getTools();
	}

	/**
	 * Mirrors beginVisibleWhen for privileges. Without templating, the privilege is checked
	 * directly against the primary page. In analysis a ViewPrivilegeContextNode is pushed and true
	 * is returned so the body is walked. At render time the result also opens a visibility scope,
	 * which endViewPrivilege must close.
	 */
	@Override
	public boolean beginViewPrivilege(String privilegeName, String uniqueId) {
		if (!uiComponentRuntime.isTemplatingUIEnabled()) {
			return getTools().getAuthorizationHandle().havePrivilege(getTools(), privilegeName, "",
					getTools().getPrimaryPage());
		}

		if (isAnalysisPhase()) {
			contextStack.peek().addPrivilege(privilegeName, uniqueId);
			IContextNode visibleNode = new ViewPrivilegeContextNode(privilegeName, uiComponentRuntime);
			contextStack.peek().addContextNode(visibleNode);
			contextStack.push(visibleNode);
			return true;
		}
		boolean visibilityResult = contextProcessor.updatePrivilegeInContextData(privilegeName, uniqueId, null);
		this.visibilityHandler.begin(visibilityResult);
		return visibilityResult;
	}

	@Override
	public void endViewPrivilege() {
		this.visibilityHandler.end();
		if (!contextStack.isEmpty()) {
			contextStack.pop();
		}
	}

	@Override
	public void beginNonTemplateComponent(String staticUniqueId) {
		getNonTemplateHandler().beginNonTemplateComponent(staticUniqueId);
	}

	/**
	 * Always opens the non-template component. It returns false during analysis and true
	 * otherwise.
	 */
	@Override
	public boolean beginNonTemplate(String staticUniqueId) {
		beginNonTemplateComponent(staticUniqueId);
		if (isAnalysisPhase()) {
			return false;
		}
		return true;
	}

	@Override
	public void endNonTemplateComponent() {
		getNonTemplateHandler().endNonTemplateComponent();
	}

	/**
	 * Created on first use and kept for the life of this tree.
	 */
	private NonTemplateHandler getNonTemplateHandler() {
		if (nonTemplateHandler == null) {
			nonTemplateHandler = new NonTemplateHandler(uiComponentRuntime);
		}
		return nonTemplateHandler;
	}

	@Override
	public LogHelper getLogger() {
		return oLog;
	}

	/**
	 * Offline, only the mapping "$pxDataSource.<uniqueid>" to the page name is recorded. Otherwise
	 * the data page is recorded or processed like the other loaders.
	 */
	@Override
	public void loadDataPage(String pageName, Set<String> keys, String uniqueid, Map<String, String> params) {
		if (this.isOfflinePackagingContext) {
			contextProcessor.updateContextData("$pxDataSource." + uniqueid, pageName, null);
			return;
		}
		if (isAnalysisPhase()) {
			contextStack.peek().addDatapageNode(pageName, keys, null, uniqueid, params);
		} else if (this.visibilityHandler.isComponentVisible()) {
			contextProcessor.processDatapage(pageName, keys, null, uniqueid, params, null);
		}
	}

	/**
	 * Only for a parameterized data page as step page: records its base page name and a "true"
	 * parameterized marker under the step page reference.
	 */
	@Override
	public void addDataPageInfo() {
		if (this.visibilityHandler.isComponentVisible()) {
			String referenceString = getTools().getStepPage().getReference();
			boolean isParameterizedDeclarePage = ((PegaAPI) getTools()).getDeclarativePageUtils()
					.isParameterizedDPName(referenceString);
			if (isParameterizedDeclarePage) {
				String pzPageNameBase = getTools().getStepPage().getString("pzPageNameBase");
				contextProcessor.updateContextData(referenceString + ".$pzPageNameBase", pzPageNameBase, null);
				contextProcessor.updateContextData(referenceString + ".$isParameterized", "true", null);
			}
		}
	}

	@Override
	public void loadReportDefinition(String rdName, String rdClass, Set<String> properties, String uniqueId,
			Map<String, Object> rdInfo) {
		if (this.isOfflinePackagingContext) {
			return;
		}
		if (isAnalysisPhase()) {
			contextStack.peek().addReportDefinitionNode(rdName, rdClass, properties, null, uniqueId, rdInfo);
		} else if (this.visibilityHandler.isComponentVisible()) {
			contextProcessor.processReportDefinition(rdName, rdClass, properties, null, uniqueId, rdInfo, null);
		}

	}

	@Override
	public void loadClipboardPage(String pageName, Set<String> properties, String uniqueId,
			Map<String, Object> pageInfo) {
		if (this.isOfflinePackagingContext) {
			return;
		}
		if (isAnalysisPhase()) {
			contextStack.peek().addClipboardPageNode(pageName, properties, null, uniqueId, pageInfo);
		} else if (this.visibilityHandler.isComponentVisible()) {
			contextProcessor.processClipboardPage(pageName, properties, null, uniqueId, pageInfo, null);
		}
	}

	@Override
	public void loadDataPage(String pageName, Map<String, Object> properties, String uniqueId,
			Map<String, String> params) {
		if (this.isOfflinePackagingContext) {
			contextProcessor.updateContextData("$pxDataSource." + uniqueId, pageName, null);
			return;
		}
		if (isAnalysisPhase()) {
			contextStack.peek().addDatapageNode(pageName, null, properties, uniqueId, params);
		} else if (this.visibilityHandler.isComponentVisible()) {
			contextProcessor.processDatapage(pageName, null, properties, uniqueId, params, null);
		}
	}

	@Override
	public void loadReportDefinition(String rdName, String rdClass, Map<String, Object> properties, String uniqueId,
			Map<String, Object> rdInfo) {
		if (this.isOfflinePackagingContext) {
			return;
		}
		if (isAnalysisPhase()) {
			contextStack.peek().addReportDefinitionNode(rdName, rdClass, null, properties, uniqueId, rdInfo);
		} else if (this.visibilityHandler.isComponentVisible()) {
			contextProcessor.processReportDefinition(rdName, rdClass, null, properties, uniqueId, rdInfo, null);
		}

	}

	@Override
	public void loadClipboardPage(String pageName, Map<String, Object> properties, String uniqueId,
			Map<String, Object> pageInfo) {
		if (this.isOfflinePackagingContext) {
			return;
		}
		if (isAnalysisPhase()) {
			contextStack.peek().addClipboardPageNode(pageName, null, properties, uniqueId, pageInfo);
		} else if (this.visibilityHandler.isComponentVisible()) {
			contextProcessor.processClipboardPage(pageName, null, properties, uniqueId, pageInfo, null);
		}
	}

	/**
	 * At render time the navigation rule is handed to the auto runtime's control rather than to
	 * ContextProcessor. The page name is used only there.
	 */
	@Override
	public void loadNavigationPage(String navName, String navPageName, String navEntryHandle, String uniqueId,
			Map<String, Boolean> options) {
		if (this.isOfflinePackagingContext) {
			return;
		}
		if (isAnalysisPhase()) {
			contextStack.peek().addNavigationNode(navName, navEntryHandle, uniqueId, options);
		} else if (this.visibilityHandler.isComponentVisible()) {
			uiComponentRuntime.getAutoRuntime().getControl().processNavRule(navName, navPageName, navEntryHandle, uniqueId,
					options);
		}
	}

	@Override
	public void addActionString(String actionString, String uniqueId) {
		if (((StreamBuilderTools) getTools()).isLiveDesignViewMode()) {
			return;
		}
		if (isAnalysisPhase()) {
			contextStack.peek().addActionString(actionString, uniqueId);
		} else if (this.visibilityHandler.isComponentVisible()) {
			contextProcessor.updateActionStringInContextData(actionString, uniqueId, null);
		}
	}


	/**
	 * Online, the property is registered and its current value returned. Offline, a placeholder is
	 * returned instead, for example ".Name" gives "$NT$.Name$NT$".
	 */
	@Override
	public String generateContextToken(String propertyName) {
		if (!isOfflinePackagingContext)	{
			addProperty(propertyName);

			return getTools().getProperty(propertyName).getStringValue();
		}
		return "$NT$"+propertyName+"$NT$";
	}

	
	@Override
	public boolean isLiveDesignViewMode() {
		return ((StreamBuilderTools) getTools()).isLiveDesignViewMode();
	}

	/**
	 * At render time this is not gated by visibility.
	 */
	@Override
	public void addPrivilege(String privilegeName, String privilegeId) {
		if (isAnalysisPhase()) {
			contextStack.peek().addPrivilege(privilegeName, privilegeId);
		} else {
			contextProcessor.updatePrivilegeInContextData(privilegeName, privilegeId, null);
		}
	}

	@Override
	public ISectionNode getCurrentSectionNode() {
		return contextProcessor.getCurrentSectionNode();
	}

	/**
	 * Builds "<step page class>!<section name>" in upper case, for example "WORK-CASE!HEADER", and
	 * asks the rule engine for a circumstanced section version. Any exception is treated as false.
	 */
	@Override
	public boolean isSectionCircumstanced(String sectionName) {
		StringBuilder insName = new StringBuilder();
		insName.append(getTools().getStepPage().getClassName()).append("!").append(sectionName);
		boolean isCircumstanced = false;
		try {
			isCircumstanced = PREngineProvider.getData().hasCircumstancedVersion(SECTION_OBJ_CLASS,
					insName.toString().toUpperCase(), getTools().getThread());
		} catch (Exception e) {
			;
		}

		return isCircumstanced;
	}

	@Override
	public boolean canProcessSection(boolean isNonTemplate) {
		return canProcessSection(isNonTemplate, false, null);
	}

	@Override
	public boolean canProcessSection(boolean isNonTemplate, boolean avoidAddSectionReference,
			String nonTemplateUniqueHash) {
		return canProcessSection(isNonTemplate, avoidAddSectionReference, nonTemplateUniqueHash, false);
	}

	/**
	 * Decides whether the caller should render a section, and registers its section reference as a
	 * side effect. Outside template rendering it answers true only when not in analysis. With
	 * template rendering, a non-template section during analysis returns false after registering.
	 * Every other case registers when allowed and returns true.
	 */
	@Override
	public boolean canProcessSection(boolean isNonTemplate, boolean avoidAddSectionReference,
			String nonTemplateUniqueHash, boolean isGadget) {
		boolean isUsingPagePropRef = false;
		if (!uiComponentRuntime.isTemplateRendering()) {
			return !isAnalysisPhase();
		}

		ISectionNode secNode = getCurrentSectionNode();
		boolean isParentNT = uiComponentRuntime.isParentNonTemplate();
		String instanceId = null;
		if (secNode != null && getTools() != null) {
			// Stamps the current section node with the stream hash saved earlier under
			// pxUniqueStreamHash.
			getCurrentSectionNode().setUniqueHash(getSaveValue("pxUniqueStreamHash"));
			Map<String, Object> secIncInfo = secNode.getSectionIncludeInfo();
			if (secIncInfo != null) {
				boolean doNotAddToMetadataTree = secIncInfo.containsKey("doNotAddToMetadataTree")
						? (Boolean) secIncInfo.get("doNotAddToMetadataTree")
						: false;

				// doNotAddToMetadataTree overrides the caller and suppresses the section
				// reference. The section is then marked non-auto below.
				if (doNotAddToMetadataTree)
					avoidAddSectionReference = true;

				if (!StringUtils
						.isBlank((String) secIncInfo.get(UIComponentConstants.SECACTIONSTRID.getNormalizedName()))) {
					getTools().putParamValue(UIComponentConstants.SECACTIONSTRID.getNormalizedName(),
							(String) secIncInfo.get(UIComponentConstants.SECACTIONSTRID.getNormalizedName()));
				}
			}
		}

		if (avoidAddSectionReference && secNode != null) {
			secNode.markSectionNonAuto();
		}

		if (isAnalysisPhase() && isNonTemplate) {
			if (!avoidAddSectionReference && getCurrentSectionNode() != null) {
				String usingPage = "";

				// Under a non-template parent, a fresh instance id is generated and saved, and the
				// current step page is used as the using page.
				if (isParentNT) {
					instanceId = uiComponentRuntime.generateUniqueId();
					saveValue("instanceId", instanceId);
					usingPage = getTools().getStepPage().getReference();
				} else {
					usingPage = contextProcessor
							.getIfUsingPageIsPropRef(getCurrentSectionNode().getSectionIncludeInfo());
					if (StringUtils.isBlank(usingPage))
						usingPage = getCurrentSectionNode().getUsingPage();
					else
						isUsingPagePropRef = true;
				}

				// Offline, the saved stream hash keys the reference; online, the section's context
				// hash does.
				if (this.isOfflinePackagingContext)
					uiComponentRuntime.addSectionReference(getSaveValue("pxUniqueStreamHash"), usingPage, false);
				else
					uiComponentRuntime.addSectionReference(getCurrentSectionNode().getContextHash(), usingPage,
							isUsingPagePropRef);
			} else if (nonTemplateUniqueHash != null) {
				uiComponentRuntime.addNonTemplateReference(nonTemplateUniqueHash);
				if (isGadget && getCurrentSectionContextNode() != null) {
					getCurrentSectionContextNode().markAsDynamic();
				}
			}
			return false;
		}
		if (!avoidAddSectionReference && getCurrentSectionNode() != null) {
			String usingPage = "";

			if (isParentNT) {
				instanceId = uiComponentRuntime.generateUniqueId();
				saveValue("instanceId", instanceId);

				String configuredUsingPage = contextProcessor.getConfiguredUsingPage();
				String currentStepPage = getTools().getStepPage().getReference();

				// Under a non-template parent the step page is used only when no using page is
				// configured or the step page does not end with it. Otherwise the using page stays
				// "".
				if (StringUtils.isBlank(configuredUsingPage) || !currentStepPage.endsWith(configuredUsingPage)) {
					usingPage = currentStepPage;
				}
			} else {
				usingPage = contextProcessor.getIfUsingPageIsPropRef(getCurrentSectionNode().getSectionIncludeInfo());
				if (StringUtils.isBlank(usingPage))
					usingPage = getCurrentSectionNode().getUsingPage();
				else
					isUsingPagePropRef = true;
			}

			if (this.isOfflinePackagingContext)
				uiComponentRuntime.addSectionReference(getSaveValue("pxUniqueStreamHash"), usingPage, false);
			else
				uiComponentRuntime.addSectionReference(getCurrentSectionNode().getContextHash(), usingPage,
						isUsingPagePropRef);
		}

		return true;
	}

	/**
	 * Has effect only for a templatized harness. It is paired with popSection.
	 */
	@Override
	public void pushSection(String sectionName, String contextHash) {
		if (uiComponentRuntime.isHarnessTemplatized()) {
			contextProcessor.pushSection(sectionName, contextHash);
		}
	}

	/**
	 * Records the leaving section's unique hash as the last accessed hash before popping it.
	 */
	@Override
	public void popSection() {
		if (uiComponentRuntime.isHarnessTemplatized()) {
			ISectionNode sectionNode = getCurrentSectionNode();
			if (sectionNode != null) {
				accessedSectionHash = sectionNode.getUniqueHash();
			}
			contextProcessor.popSection();
		}
	}

	/**
	 * A null value removes the key, so getSaveValue then returns null, as for a key never saved.
	 */
	@Override
	public void saveValue(String key, String value) {
		if (value == null) {
			globalValues.remove(key);
			return;
		}
		globalValues.put(key, value);
	}

	@Override
	public String getSaveValue(String key) {
		return globalValues.get(key);

	}

	/**
	 * A null reference returns null without registering anything.
	 */
	@Override
	public String getDataBindingToken(String aReference) {
		String reference = null;
		if (null != aReference) {
			addProperty(aReference);
			reference = generateContextToken(aReference);
		}
		return reference;
	}

	@Override
	public void addDataSource(String dataSourceName) {
		if (this.isOfflinePackagingContext) {
			return;
		}
		if (isAnalysisPhase()) {
			contextStack.peek().addDataSource(dataSourceName);
		} else if (this.visibilityHandler.isComponentVisible()) {
			contextProcessor.updateDataSource(dataSourceName, null);
		}
	}

	/**
	 * Records a key/value pair with a constant flag, using the same offline, analysis and
	 * visibility gating as the other recorders.
	 */
	@Override
	public void addDynamicValue(String key, String value, boolean isConstant) {
		if (this.isOfflinePackagingContext) {
			return;
		}
		if (isAnalysisPhase()) {
			contextStack.peek().addDynamicValue(key, value, isConstant);
		} else if (this.visibilityHandler.isComponentVisible()) {
			contextProcessor.updateDynamicValue(key, value, isConstant, null);
		}
	}
	
	@Override
	public boolean isOfflinePackaging() {
		return this.isOfflinePackagingContext;
	}
}
