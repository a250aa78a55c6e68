/*
 * Declares the UI engine mostly as a set of getters, each returning one helper: dynamic container
 * data, push services, grid utilities, editing and model-conversion utilities, and the
 * Constellation UI runtimes, translator, publisher, security, view editing, semantic URL generator
 * and static content service. Besides the getters it offers isOrientationRTL and the void pair
 * disableTemplating and restoreTemplating. UI actions are looked up by a type string, by a type
 * together with a config map, or by a ClipboardPage.
 */
package com.lanritec.belvarex.priv.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.runtime.ui.IUIWhenEvaluator;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.IDesignTemplateEditing;
import com.lanritec.belvarex.pub.ui.IPWMashupGenerator;
import com.lanritec.belvarex.pub.ui.IPegaUIProxy;
import com.lanritec.platform.constellationui.IRuntime;
import com.lanritec.platform.constellationui.IStaticContentService;
import com.lanritec.platform.constellationui.IUIRuntime;
import com.lanritec.platform.constellationui.dev.IDevPublisher;
import com.lanritec.platform.constellationui.dev.IRuleComponentUtil;
import com.lanritec.platform.constellationui.generation.IMetadataTranslator;
import com.lanritec.platform.constellationui.generation.ISemanticURLGenerator;
import com.lanritec.platform.constellationui.generation.IViewEditing;
import com.lanritec.platform.constellationui.guardrails.IViewMigrationGuardrails;
import com.lanritec.platform.constellationui.security.ISecurity;

import java.util.Map;
import java.util.Set;

public interface IUIEngine
{
	public static final String VERSION = ModuleVersion.register("$Id: IUIEngine.java 203873 2016-07-18 09:00:34Z AlexMorgan $");
	
	public IDynamicContainerDataModel getDCInstance();
	
	public boolean isOrientationRTL();
	
	public IPWMashupGenerator getPWMashup();
	
	public IPushServiceUtils getPushServiceUtils();
	
	public IFieldValueInspectorUtils getFVInspectorUtils();
	
	public IUIComponentUtils getUIComponentUtils();
	
	public ISectionUtils getSectionUtils();
	
	public IDesignTemplateEditing getDesignTemplateEditing();
	
	public IExpressEditing getExpressEditing();
	
	public ICellToFieldModelUtils getCellToFieldModelUtils();
	
	public IFieldToCellModelUtils getFieldToCellModelUtils();
	
	public IPropertyToFieldModelUtils getPropertyToFieldModelUtils();
	
	public void disableTemplating();
	
	public void restoreTemplating();

    public IUIWhenEvaluator getWhenEvaluator();
    
    public IRoboticAutomation getRoboticAutomationAPI();
    
    public IGridUtilities getGridUtilities();

    public Set<String> getInitialOnlyOnceEncountered();

	public IRuntime getConstellationUIRuntime();

	public IUIRuntime getConstellationUINewRuntime();

	public IMetadataTranslator getConstellationUITranslator();

	public IDevPublisher getConstellationUIDevPublisher();

	public ISecurity getConstellationUISecurity();

	public IViewEditing getConstellationUIViewEditing();

	public ISemanticURLGenerator getConstellationUISemanticURLGenerator();

    public IRuleComponentUtil getConstellationRuleComponentUtil();
    public IStaticContentService getConstellationUIStaticContentService();

	public IViewMigrationGuardrails getViewMigrationGuardrails();

    /**
     * Only the one-argument String form returns IUIActionAssemblytime instead of IUIAction. A bare
     * null passed on its own is ambiguous between the String and ClipboardPage forms and needs a
     * cast to compile.
     */
    public IUIAction getUIAction(String type, Map<String, String> config);
    public IUIActionAssemblytime getUIAction(String type);
    /**
     * Accepts a ClipboardPage of the kind IUIActionRuntime.getDefaultActionPage returns, while
     * getUIActionPage produces a page from a type string.
     */
    public IUIAction getUIAction(ClipboardPage cbp) ;
    public ClipboardPage getUIActionPage(String type);

    public IPegaUIProxy getPegaUIProxy();

}
