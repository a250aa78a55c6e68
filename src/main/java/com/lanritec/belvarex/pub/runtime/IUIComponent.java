package com.lanritec.belvarex.pub.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.IUIComponentRuntime;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.Map;

/**
 * Contract for a UI component being rendered: lifecycle, scripts and bundles, reload control and
 * identity hashes.
 */
public interface IUIComponent {
	public static final String VERSION = ModuleVersion
			.register("$Id: IUIComponent.java 204294 2016-07-20 10:10:43Z cwhite $");
	/**
	 * Key name used to carry a reload instance id.
	 */
	public static final String RELOAD_INSTANCEID = "reloadInstanceId";

	public String getName();

	public boolean isActionable();

	public boolean isCurrentRootsRequire();

	public boolean isTemplate();

	public ClipboardPage getMetaPage();

	public String getComponentUniqueId();

	public Map getConfigMap();

	public void setTrackedProperties(String[] paramArrayOfString);

	public String[] getTrackedProperties();

	public boolean isRootMarkerRequire();

	public String getChildRefPath();

	public void setChildPathReference(String paramString);

	public void addPreLoadScript(String paramString1, String paramString2);

	public void setCustomOnlyOnce(String paramString);

	public String getCustomOnlyOnce();

	/**
	 * The variable-argument forms accept any number of names, including none.
	 */
	public void addDependentScripts(String... paramVarArgs);

	public void addDependentBundles(String... paramVarArgs);

	public void addAdditionalScripts(String paramString,
			String... paramVarArgs);

	public void addAdditionalBundles(String paramString,
			String... paramVarArgs);

	public void addAdditionalFragment(String paramString1, String paramString2);

	public StringMap getDefaultPropertyValueMap();

	public void setDefaultPropertyValueMap(StringMap paramStringMap);

	public boolean isUIComponentRendered();

	public void addDynamicProperty(String paramString1, String paramString2);

	public void addDynamicProperties(Map<String, String> paramMap);

	public Map<String, String> getDynamicProperties();

	/**
	 * Three reload forms exist: with no arguments, with criteria, or applied to children. Read the
	 * outcome through getForceReloadType and getForceReloadCriteria.
	 */
	public void forceReload();

	public void forceReload(StringMap paramStringMap);

	public void forceReloadChildren(StringMap paramStringMap);

	public ForceReloadType getForceReloadType();

	public StringMap getForceReloadCriteria();

	public void setUIComponentRuntime(IUIComponentRuntime paramIUIComponentRuntime);

	public boolean addPropertyToMetadata(String paramString1,
			String paramString2);

	public void beginComponent(String paramString,
			IUIComponentMetadata paramIUIComponentMetadata);

	public void resetMetadata(IUIComponentMetadata paramIUIComponentMetadata);

	/**
	 * Overloads that return a String, as opposed to the void forms that take metadata directly.
	 */
	public String beginComponent(String paramString,
			ClipboardPage paramClipboardPage, Map paramMap);

	public String beginComponent(String paramString1,
			ClipboardPage paramClipboardPage, String paramString2, Map paramMap);

	public String beginComponent(String paramString);

	/**
	 * Ends the current component without completing it, as an alternative to endComponent.
	 */
	public void abortComponent();

	public void endComponent();

	public void endComponent(Map paramMap);

	public void beginComponent(String paramString,
			IUIComponentMetadata paramIUIComponentMetadata, Map paramMap);

	public void markAsAtomic();

	public boolean isAtomic();

	public String getLocation();

	public IUIComponentMetadata getMetadata();

	/**
	 * Set and read the unique hash through this pair.
	 */
	public String getUniqueHash();

	public void setUniqueHash(String paramString);

	public String getSectionContextHash();

	public void setSectionContextHash(String paramString);

	public String getContextPageRef();

	/**
	 * The flag set here is what isCircularReference reports.
	 */
	public void markAsCircularReference();

	public boolean isCircularReference();

	public void disablePlaceholder();

	public boolean isPlaceholderEnabled();

	public boolean isAdvancedParamSection();

	public void setAdvancedParamSection(boolean advancedParamSection);

	/**
	 * Kinds of component a runtime may report.
	 */
	public enum ComponentType {
		BASE_COMPONENT, HTML_COMPONENT, SECTION, CONTAINER, MENU, GRID, RDL, DLG, LAYOUT, NON_TEMPLATE, TIMELINE, NEWPAGE;
	}
}
