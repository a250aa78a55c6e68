/*
 * Holds the usage state for one UI component that the processor subclasses share: the id and
 * category from construction, the UI component definition keys, a use flag and counter, the rules
 * using it, and a map of format names to the rules using each format. Callers record a use through
 * setUsed, which is ignored while the component is blocked. reset clears only the flag and counter
 * between runs. Subclasses supply the feature map, and its preset keys decide which names
 * incrementFeatureCount will count.
 */
package com.lanritec.belvarex.priv.ui.componentusage.component;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ui.componentusage.ComponentStore;
import com.lanritec.belvarex.priv.ui.componentusage.FormatWithRules;
import com.lanritec.belvarex.priv.ui.componentusage.IFormatAndRules;
import com.lanritec.belvarex.priv.ui.componentusage.ITraversalReportItem;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class BaseProcessor implements IComponent {
	private static final LogHelper oLog = new LogHelper(BaseProcessor.class);

	private String pegaID = null;

	// keys of the UI component definition
	private String insName = null;
	private String insKey = null;
	private String pyCategory = null;
	private String pyPurpose = null;

	private ComponentStore.ComponentCategory category = null;

	private boolean componentFound = false;
	private int componentUses = 0;
	private boolean useIsBlocked = false;
	protected Set<String> cssFormats = null;
	protected Map<String, Integer> usedFeatures = null;

	// map of formats to the rules referencing them
	private Map<String, IFormatAndRules> mapToCssFormatsExtended = null;

	// rules using the component
	private Set<ITraversalReportItem> usingRules = null;

	// constructors

	public BaseProcessor() {

	}

	/**
	 * When type is null, both id and category stay null, so the given name is dropped too.
	 */
	public BaseProcessor(String componentID, final ComponentStore.ComponentCategory type) {
		if (type != null) {
			pegaID = componentID;
			category = type;
		}
	}

	// IComponent

	public String id() {
		return pegaID;
	}

	public String uiComponentDefinitionPxInsName() {
		return insName;
	}

	public String uiComponentDefinitionPzInsKey() {
		return insKey;
	}

	public String uiComponentDefinitionPyCategory() {
		return pyCategory;
	}

	public String uiComponentDefinitionPyPurpose() {
		return pyPurpose;
	}

	/**
	 * The same fixed class name is returned for every instance, whatever keys were set.
	 */
	public String uiComponentDefinitionPxObjClass() {
		return "Rule-UIComponent-Definition";
	}

	// implemented by sub-classes
	// TODO: make abstract
	public boolean isControl() {
		return false;
	}

	// TODO: make abstract
	public boolean isLayout() {
		return false;
	}

	// TODO: make abstract
	public boolean isAction() {
		return false;
	}

	// TODO: make abstract
	public boolean isProcess() {
		return false;
	}

	// TODO: make abstract
	public boolean isRule() {
		return false;
	}

	public ComponentStore.ComponentCategory getCategory() {
		return category;
	}

	public boolean isBlocked() {
		return useIsBlocked;
	}

	public boolean isUsed() {
		return componentFound;
	}

	public int getUsedCount() {
		return componentUses;
	}

	public Set<ITraversalReportItem> getRules() {
		return usingRules;
	}

	public Map<String, Integer> getFeatures() {
		return null;
	}

	// true if any recorded feature has a positive count
	public boolean hasUsedFeatures() {
		// A map whose counts are all zero, as after usedFeaturesClear, gives false just like a
		// null or empty map.
		boolean used = false;

		if (usedFeatures != null && usedFeatures.size() > 0) {
			for (Integer value : usedFeatures.values()) {
				if (value > 0) {
					used = true;
					break;
				}
			}
		}

		return used;
	}

	// retrieves any components associated with the given ClipboardPage
	// - no action on base
	public List<String> additionalComponents(ClipboardPage model) {
		return null;
	}

	public Set<String> getCSSFormats() {
		return null;
	}

	// indicates whether there are any actually recorded formats
	public boolean hasUsedFormats() {
		// A null set and an empty set both give false.
		return cssFormats != null && cssFormats.size() > 0;
	}

	public Collection<IFormatAndRules> getCSSFormatsWithSource() {
		// Returns the map's values view rather than a copy, or null if addFormatRule was never
		// called.
		return mapToCssFormatsExtended != null ? mapToCssFormatsExtended.values() : null;
	}

	public IFormatAndRules getCSSFormatWithSource(String format) {
		return mapToCssFormatsExtended != null ? mapToCssFormatsExtended.get(format) : null;
	}

	public void setBlocked(boolean blocked) {
		useIsBlocked = blocked;
	}

	public void setUsed() {
		oLog.info(pegaID + ".setUsed()");
		// While blocked, neither the flag nor the counter changes: two unblocked calls followed by
		// setBlocked(true) and one more call leave uses at 2.
		if (!useIsBlocked) {
			componentFound = true;
			componentUses++;
		}
		oLog.info(pegaID + ".setUsed() ... done.  used=" + componentFound + ", uses=" + componentUses);
	}

	public String setUsed(ClipboardPage model) {
		// The model is not read, and the result is always null.
		setUsed();

		// TODO: persisted key when 'model' is non-null
		return null;
	}

	public void setUICmpntDefKeys(final String category, final String purpose, final String insname,
			final String inskey) {
		pyCategory = category;
		pyPurpose = purpose;
		insName = insname;
		insKey = inskey;
	}

	// reset anything recorded for a single run (i.e. accumulated state)
	public void reset() {
		// The blocked flag, definition keys, recorded rules, format map and feature counts all
		// survive a reset.
		componentFound = false;
		componentUses = 0;
	}

	// records a rule using the component
	public void addRule(final ITraversalReportItem usingRule) {
		if (usingRules == null) {
			usingRules = new HashSet<ITraversalReportItem>();
		}

		// Being a set, adding the same rule twice keeps one entry, as judged by the item's equals
		// and hashCode.
		usingRules.add(usingRule);
	}

	// records a rule using the given format
	public void addFormatRule(final String format, final ITraversalReportItem usingRule) {
		if (mapToCssFormatsExtended == null) {
			mapToCssFormatsExtended = new HashMap<String, IFormatAndRules>();
		}

		// The first rule for a format creates its FormatWithRules entry, and later rules are added
		// to it; the cast holds because this method is the only place that puts into the map.
		IFormatAndRules fmtEx = mapToCssFormatsExtended.get(format);
		if (fmtEx == null) {
			FormatWithRules fmt = new FormatWithRules(format, usingRule);
			mapToCssFormatsExtended.put(format, fmt);
		} else {
			((FormatWithRules) fmtEx).add(usingRule);
		}
	}

	// -----------------------------------------------------------------

	protected void usedFeaturesClear() {
		Map.Entry<String, Integer> item = null;
		// Keeps every key and sets each count to zero; usedFeatures must already be non-null.
		for (Iterator<Map.Entry<String, Integer>> it = usedFeatures.entrySet().iterator(); it.hasNext();) {
			item = it.next();
			item.setValue(0);
		}
	}

	// rely on the map to prevent erroneous entries
	protected void incrementFeatureCount(final String newFeature) {
		if (newFeature != null) {
			// Only names already present as keys are counted: with {a=0}, two calls for "a" give
			// a=2, while "b" is logged and dropped and null is ignored.
			Integer count = usedFeatures.get(newFeature);
			if (count == null) {
				oLog.error("unrecognised feature:" + newFeature); // TODO: proper error handling
			} else {
				usedFeatures.put(newFeature, ++count);
			}
		}
	}

	protected void incrementFeatureCount(final Collection<String> newFeatures) {
		if (newFeatures != null) {
			// Each element goes through the single-name overload, so null elements are skipped and
			// repeated names are counted once per occurrence.
			for (Iterator<String> it = newFeatures.iterator(); it.hasNext();) {
				incrementFeatureCount(it.next());
			}
		}
	}
}
