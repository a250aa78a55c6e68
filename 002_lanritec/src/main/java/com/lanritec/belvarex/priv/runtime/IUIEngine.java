package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.ui.IUIWhenEvaluator;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.ui.IPWMashupGenerator;
import com.lanritec.belvarex.pub.ui.IPegaUIProxy;

import java.util.Map;
import java.util.Set;

/**
 * Entry point to UI engine services: utilities, when evaluation, UI actions and proxies.
 */
public interface IUIEngine {
	public static final String VERSION = ModuleVersion.register("$Id: IUIEngine.java 0 2019-10-10 14:59:49Z - $");

	/**
	 * DynamicContainer
	 */
	public IDynamicContainerDataModel getDCInstance();

	/**
	 * Reports whether the current UI orientation is right to left.
	 */
	public boolean isOrientationRTL();

	public IPWMashupGenerator getPWMashup();

	public IPushServiceUtils getPushServiceUtils();

	public IFieldValueInspectorUtils getFVInspectorUtils();

	public IUIComponentUtils getUIComponentUtils();

	public ISectionUtils getSectionUtils();

	public IExpressEditing getExpressEditing();

	public ICellToFieldModelUtils getCellToFieldModelUtils();

	public IFieldToCellModelUtils getFieldToCellModelUtils();

	public IPropertyToFieldModelUtils getPropertyToFieldModelUtils();

	/**
	 * Method to re-define templating to false. This is used in case where we need to
	 * disable templating while executing some uistreamables like sections.
	 */
	public void disableTemplating();

	/**
	 * Method to re-define templating back to its original value. Use this after
	 * disabling templating.
	 */
	public void restoreTemplating();

	public IUIWhenEvaluator getWhenEvaluator();

	public IRoboticAutomation getRoboticAutomationAPI();

	public IGridUtilities getGridUtilities();

	/**
	 * 
	 * @return Set<String> of already registered OnlyOnce flags
	 */
	public Set<String> getInitialOnlyOnceEncountered();

	/**
	 * Gets an {@link IUIAction} for the given action name and scope.
	 * 
	 * @param actionName
	 * @param scope
	 * @return the configured action object.
	 */
	public IUIAction getUIAction(String actionName, Map<String, String> scope);

	/**
	 * Gets an {@link IUIActionAssemblytime} for the given action name.
	 * 
	 * @param actionName
	 *            the action name.
	 * @return the configured action object.
	 */
	public IUIActionAssemblytime getUIAction(String actionName);

	/**
	 * Gets an {@link IUIAction} for the given {@link ClipboardPage} page.
	 * <p>
	 * This method will return a non-<code>null</code> value where the passed
	 * parameters are also non-<code>null</code>. In any other case the result will
	 * be <code>null</code>. It is up to the caller to ensure all conditions are
	 * met.
	 * </p>
	 * 
	 * @param config_action
	 *            the configuration action.
	 * @return the configured action object.
	 */
	public IUIAction getUIAction(ClipboardPage config_action);

	/**
	 * Returns the action configuration page for the given instance name.
	 */
	public ClipboardPage getUIActionPage(String instanceName);

	/**
	 * The helper getters above each return the service their name gives.
	 */
	public IPegaUIProxy getPegaUIProxy();

}
