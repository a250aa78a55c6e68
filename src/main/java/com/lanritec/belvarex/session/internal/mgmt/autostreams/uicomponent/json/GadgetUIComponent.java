/*
 * Stands in as an IUIComponent that does nothing. Every method declared here either ignores its
 * arguments or returns a fixed null, false or true, and no field records any call. Because nothing
 * is kept between calls, the begin, end and abort methods can come in any order or count without
 * effect. Callers that read results back get null maps, names, ids and arrays, so they must handle
 * null.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.uicomponent.json;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IUIComponentRuntime;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ForceReloadType;
import com.lanritec.belvarex.pub.runtime.IUIComponent;
import com.lanritec.belvarex.pub.runtime.IUIComponentMetadata;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Map;

/**
 * No-op UI component used for gadgets.
 */


public class GadgetUIComponent implements IUIComponent {
    /**
     * Registers the id string with ModuleVersion when the class loads; no method here reads it.
     */
    private static final String VERSION = ModuleVersion.register("$Id$");

	public void beginComponent(String name, IUIComponentMetadata metadata) {}

	/**
	 * Returns null instead of a generated id, as does the overload below; a caller that uses the
	 * result as an id must handle null.
	 */
	public String beginComponent(String name, ClipboardPage metaPage, Map configMap) { return null;}

	public String beginComponent(String name, ClipboardPage metaPage, String componentUniqueId, Map configMap) { return null;}

	public void endComponent() {}

	public void abortComponent() {}

	public String getLocation() { return null;}

	public void setTrackedProperties(String[] trackedProperties) {}

	public void setChildPathReference(String childPathRef) {}

	/**
	 * Like every other flag query except isPlaceholderEnabled, this reports false, so the
	 * component claims to be no template, not actionable, not atomic and not rendered.
	 */
	public boolean isTemplate() { return false;}

	public boolean isCurrentRootsRequire() { return false;}

	public boolean isActionable() { return false;}

	public String getName() { return null;}

	public ClipboardPage getMetaPage() { return null;}

	public String getComponentUniqueId() { return null;}

	public Map getConfigMap() { return null;}

	public boolean isRootMarkerRequire() { return false;}

	public String getChildRefPath() { return null;}

	public String[] getTrackedProperties() { return null;}

	public void addPreLoadScript(String aHtmlFragment, String aOnlyOnceName) {}

	public void addDependentScripts(String... scripts) {}

	public void addDependentBundles(String... bundles) {}

	public void addAdditionalScripts(String aOnlyOnceName, String... scripts) {}

	public void addAdditionalBundles(String aOnlyOnceName, String... bundles) {}

	public void addAdditionalFragment(String aOnlyOnceName, String htmlFragment) {}

	public StringMap getDefaultPropertyValueMap() { return null;}

	public boolean isUIComponentRendered() { return false;}

	public void setDefaultPropertyValueMap(StringMap nonTrackedProperties) {}

	public void addDynamicProperty(String name, String value) {}

	public void addDynamicProperties(Map<String, String> dynamicProperties) {}

	public Map<String, String> getDynamicProperties() { return null;}

	public void forceReload() {}

	public void forceReload(StringMap criteria) {}

	public void forceReloadChildren(StringMap criteria) {}

	public ForceReloadType getForceReloadType() { return null;}

	public StringMap getForceReloadCriteria() { return null;}

	public void setUIComponentRuntime(IUIComponentRuntime uiComponentRuntime) {}

	/**
	 * Returns false and stores nothing, so getMetadata still returns null afterwards.
	 */
	public boolean addPropertyToMetadata(String name, String value) { return false;}

	public IUIComponentMetadata getMetadata() { return null;}

	public void markAsAtomic() {}

	public boolean isAtomic() { return false;}

	public String getUniqueHash() { return null;}

	public void setUniqueHash(String uniqueHash) {}

	public String getContextPageRef() { return null;}

	public String beginComponent(String name) { return null;}

	public void endComponent(Map configMap) {}

	public void beginComponent(String name, IUIComponentMetadata metadata, Map configMap) {}

	public String getSectionContextHash() { return null;}

	public void setSectionContextHash(String uniqueHash) {}

	public void resetMetadata(IUIComponentMetadata metadata) {}

	/**
	 * The mark is dropped, so isCircularReference still returns false after this call.
	 */
	public void markAsCircularReference() {}

	public boolean isCircularReference() { return false;}

	/**
	 * No flag is kept, so isPlaceholderEnabled below still returns true after this is called.
	 */
	public void disablePlaceholder() {}

	/**
	 * The only query that answers true: a placeholder is reported as enabled whatever was called
	 * before.
	 */
	public boolean isPlaceholderEnabled() { return true;}

	public boolean isAdvancedParamSection() { return false;}

	public void setAdvancedParamSection(boolean advParamSection) {}

	public void setCustomOnlyOnce(String onlyOnce) {}

	public String getCustomOnlyOnce() { return null;}

}
