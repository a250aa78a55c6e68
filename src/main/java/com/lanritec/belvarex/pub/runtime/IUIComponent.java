/*
 * Declares the contract for a UI component being rendered: its name, meta page, unique id and
 * hashes, the scripts, bundles and fragments it adds, dynamic and default property values, reload
 * requests, and atomic, circular-reference and placeholder marks. beginComponent has five
 * overloads, taking a name with metadata, a meta page with a config map, or only a name; the three
 * overloads without metadata return a String. endComponent, with or without a config map, and
 * abortComponent are the counterparts to begin.
 */
package com.lanritec.belvarex.pub.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IUIComponentRuntime;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Map;

public interface IUIComponent {
	public static final String VERSION = ModuleVersion
			.register("$Id: IUIComponent.java 204294 2016-07-20 10:10:43Z cwhite $");
	/**
	 * Constant String key; implicitly public, static and final like every interface field.
	 */
	public static final String RELOAD_INSTANCEID = "reloadInstanceId";

	public String getName();

	public boolean isActionable();

	public boolean isCurrentRootsRequire();

	public boolean isTemplate();

	public ClipboardPage getMetaPage();

	public String getComponentUniqueId();

	public Map getConfigMap();

	public void setTrackedProperties(String[] trackedProperties);

	public String[] getTrackedProperties();

	public boolean isRootMarkerRequire();

	public String getChildRefPath();

	public void setChildPathReference(String childPathRef);

	/**
	 * aOnlyOnceName is a name passed alongside the fragment; addAdditionalScripts,
	 * addAdditionalBundles and addAdditionalFragment take the same kind of name.
	 */
	public void addPreLoadScript(String aHtmlFragment, String aOnlyOnceName);

	public void setCustomOnlyOnce(String onlyOnce);

	public String getCustomOnlyOnce();

	/**
	 * Varargs, so callers may pass zero or more script names or an array.
	 */
	public void addDependentScripts(String... scripts);

	public void addDependentBundles(String... bundles);

	public void addAdditionalScripts(String aOnlyOnceName,
			String... scripts);

	public void addAdditionalBundles(String aOnlyOnceName,
			String... bundles);

	public void addAdditionalFragment(String aOnlyOnceName, String htmlFragment);

	public StringMap getDefaultPropertyValueMap();

	public void setDefaultPropertyValueMap(StringMap nonTrackedProperties);

	public boolean isUIComponentRendered();

	public void addDynamicProperty(String name, String value);

	public void addDynamicProperties(Map<String, String> dynamicProperties);

	public Map<String, String> getDynamicProperties();

	public void forceReload();

	/**
	 * The criteria-taking form is paired with getForceReloadCriteria, and getForceReloadType
	 * reports the ForceReloadType.
	 */
	public void forceReload(StringMap criteria);

	public void forceReloadChildren(StringMap criteria);

	public ForceReloadType getForceReloadType();

	public StringMap getForceReloadCriteria();

	public void setUIComponentRuntime(IUIComponentRuntime uiComponentRuntime);

	public boolean addPropertyToMetadata(String name,
			String value);

	/**
	 * Three beginComponent overloads take an IUIComponentMetadata, and resetMetadata takes the
	 * same type.
	 */
	public void beginComponent(String name,
			IUIComponentMetadata metadata);

	public void resetMetadata(IUIComponentMetadata metadata);

	public String beginComponent(String name,
			ClipboardPage metaPage, Map configMap);

	public String beginComponent(String name,
			ClipboardPage metaPage, String componentUniqueId, Map configMap);

	public String beginComponent(String name);

	public void abortComponent();

	public void endComponent();

	public void endComponent(Map configMap);

	public void beginComponent(String name,
			IUIComponentMetadata metadata, Map configMap);

	public void markAsAtomic();

	public boolean isAtomic();

	public String getLocation();

	public IUIComponentMetadata getMetadata();

	public String getUniqueHash();

	public void setUniqueHash(String uniqueHash);

	public String getSectionContextHash();

	public void setSectionContextHash(String uniqueHash);

	public String getContextPageRef();

	public void markAsCircularReference();

	public boolean isCircularReference();

	public void disablePlaceholder();

	public boolean isPlaceholderEnabled();

	public boolean isAdvancedParamSection();

	public void setAdvancedParamSection(boolean advancedParamSection);

	/**
	 * Twelve constants; ordinal and values order follow the declaration order.
	 */
	public enum ComponentType {
		BASE_COMPONENT, HTML_COMPONENT, SECTION, CONTAINER, MENU, GRID, RDL, DLG, LAYOUT, NON_TEMPLATE, TIMELINE, NEWPAGE;
	}
}
