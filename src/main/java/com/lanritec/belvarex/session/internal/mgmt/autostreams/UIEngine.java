/*
 * Serves as the per-thread hub through which UI rendering code reaches its helper services.
 * getInstance stores one engine on each requestor thread. Most getters build their helper on the
 * first call and return the same object afterwards, while the dynamic container model and the
 * mashup generator sit in static fields and so are shared by every engine. The constellation and
 * robotic automation getters keep nothing and look up their service on each call.
 * disableTemplating and restoreTemplating work as a pair that share the saved status in an
 * instance field, and UI actions are built by the action factory from either an action name or an
 * action page.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime;
import com.lanritec.belvarex.priv.runtime.ICellToFieldModelUtils;
import com.lanritec.belvarex.priv.runtime.IDynamicContainerDataModel;
import com.lanritec.belvarex.priv.runtime.IExpressEditing;
import com.lanritec.belvarex.priv.runtime.IFieldToCellModelUtils;
import com.lanritec.belvarex.priv.runtime.IFieldValueInspectorUtils;
import com.lanritec.belvarex.priv.runtime.IGridUtilities;
import com.lanritec.belvarex.priv.runtime.IPropertyToFieldModelUtils;
import com.lanritec.belvarex.priv.runtime.IPushServiceUtils;
import com.lanritec.belvarex.priv.runtime.IRoboticAutomation;
import com.lanritec.belvarex.priv.runtime.ISectionUtils;
import com.lanritec.belvarex.priv.runtime.IUIAction;
import com.lanritec.belvarex.priv.runtime.IUIActionAssemblytime;
import com.lanritec.belvarex.priv.runtime.IUIActionRuntime;
import com.lanritec.belvarex.priv.runtime.IUIComponentUtils;
import com.lanritec.belvarex.priv.runtime.IUIEngine;
import com.lanritec.belvarex.priv.runtime.ui.IUIWhenEvaluator;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.IDesignTemplateEditing;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.ui.IPWMashupGenerator;
import com.lanritec.belvarex.pub.ui.IPegaUIProxy;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.actions.UIActionFactory;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.pwmashup.PWMashupGeneratorImpl;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.ui.PegaUIProxyImpl;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.uicomponent.json.UIComponentUtils;
import com.lanritec.belvarex.session.internal.mgmt.fieldmodel.CellToFieldModelUtils;
import com.lanritec.belvarex.session.internal.mgmt.fieldmodel.FieldToCellModelUtils;
import com.lanritec.belvarex.session.internal.mgmt.fieldmodel.PropertyToFieldModelUtils;
import com.lanritec.belvarex.session.internal.serverpush.RoboticAutomationImpl;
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
import com.lanritec.platform.modules.PRModulesProvider;

import java.util.Map;
import java.util.Set;

public class UIEngine implements IUIEngine {

	private static final String VERSION = ModuleVersion.register("$Id: UIEngine.java 203872 2016-07-18 09:00:15Z RobinHale $");

	
    /**
     * Static, so one model is created for the whole JVM and getDCInstance returns it from every
     * engine, unlike the per-engine helpers below.
     */
    private static DynamicContainerDataModel dcDataModel = null;
    /**
     * Also static; it is filled from the generator's own getInstance on first use and then kept.
     */
    private static IPWMashupGenerator pwmashup = null;
	
	private static final LogHelper oLog = new LogHelper(UIEngine.class);
	
	/**
	 * Each helper field below starts null, is filled by the first call to its getter and is then
	 * reused for the life of this engine, which getInstance ties to one thread.
	 */
	private IPushServiceUtils pushServiceUtils = null;
	
	private IFieldValueInspectorUtils mFieldValueUtils = null;
	
	private IUIComponentUtils uiComponentUtils = null;
	
	private ISectionUtils   sectionUtils   = null;

	private IExpressEditing expressEditing = null;
	
	private ICellToFieldModelUtils      cellToFieldModelUtils      = null;
	private IFieldToCellModelUtils      fieldToCellModelUtils      = null;
	private IPropertyToFieldModelUtils  propertyToFieldModelUtils  = null;
	
	/**
	 * Saved by disableTemplating and read back by restoreTemplating as the string form of the
	 * earlier status. Each disable overwrites it, so disable/restore pairs do not nest.
	 */
	private String prevTemplatingStatus = null;

	private IUIWhenEvaluator whenEvaluator = null;
    
    private IPegaUIProxy pegaUIProxy = null;
    
    private IDesignTemplateEditing designTemplateEditing = null;
	
	/**
	 * Private so that engines are obtained only through getInstance.
	 */
	private UIEngine ()
	{
	}
	
	public static IUIEngine getInstance(IPRThread mThread)
	{
		// The engine is cached on the thread, so later calls on the same thread return the same
		// object along with its lazily built helpers.
		IUIEngine context = mThread.getUIEngine();
		if ( context == null)
		{
			context = new UIEngine();
			mThread.setUIEngine(context);
		}
	
		return context;
	}

    /**
     * 
     * @return PegaUIProxy
     */
    @Override
    public IPegaUIProxy getPegaUIProxy()
    {
        if (pegaUIProxy == null)
        {
            pegaUIProxy = new PegaUIProxyImpl();
        }
        
        return pegaUIProxy;
    }
    /**
     * Need to confirm if DynamicContainerDataModel is a singleton
     */
    @Override
    public IDynamicContainerDataModel getDCInstance()
    {
        if (dcDataModel == null)
        {
            dcDataModel = new DynamicContainerDataModel();
        }
        
        return dcDataModel;
    }

    /**
     * Checks if the current rendering language is RTL or not
     * 
     * @return boolean true if currently rendering language is RTL, else returns false
     */
    @Override
    public boolean isOrientationRTL()
    {
        /* returns true only when the rendering language orientation is RTL, else (i.e if no language requested or language orientation in LTL) returns false */
        return ( 1 == ThreadContainer.get().getRequestor().getTextOrientation() );
    }
    /**
     * Need to confirm if PWMashup is a singleton
     */
	@Override
	public IPWMashupGenerator getPWMashup() {
	    if(pwmashup==null)
	    {
	        pwmashup = PWMashupGeneratorImpl.getInstance();
	    }
        
        return pwmashup;
	}

	@Override
	public IPushServiceUtils getPushServiceUtils() {
		if ( pushServiceUtils == null )
		     pushServiceUtils = new PushServiceUtilsImpl();
		
		return pushServiceUtils;
	}

	
	
    @Override
    public IFieldValueInspectorUtils getFVInspectorUtils()
    {
    	if ( mFieldValueUtils == null )
    		mFieldValueUtils = new FieldValueInspectorUtilsImpl();
    		
    	return mFieldValueUtils;
    }

    @Override
    public IUIComponentUtils getUIComponentUtils()
    {
    	if ( uiComponentUtils == null )
    		uiComponentUtils = new UIComponentUtils();
    		
    	return uiComponentUtils;
    }
    
    @Override
    public ISectionUtils getSectionUtils()
    {
    	if ( sectionUtils == null )
    		sectionUtils = new SectionUtils();
    		
    	return sectionUtils;
    }
    
	@Override
	public IDesignTemplateEditing getDesignTemplateEditing() {
		if ( designTemplateEditing == null )
			designTemplateEditing = new DesignTemplateEditing();
			
		return designTemplateEditing;
	}
    
    @Override
    public IExpressEditing getExpressEditing()
    {
    	if ( expressEditing == null )
    		expressEditing = new ExpressEditing();
    		
    	return expressEditing;
    }

    @Override
    public ICellToFieldModelUtils getCellToFieldModelUtils()
    {
    	if ( cellToFieldModelUtils == null )
    		cellToFieldModelUtils = new CellToFieldModelUtils();
    		
    	return cellToFieldModelUtils;
    }
    
    @Override
    public IFieldToCellModelUtils getFieldToCellModelUtils()
    {
    	if ( fieldToCellModelUtils == null )
    		fieldToCellModelUtils = new FieldToCellModelUtils();
    		
    	return fieldToCellModelUtils;
    }
    
    @Override
    public IPropertyToFieldModelUtils getPropertyToFieldModelUtils()
    {
    	if ( propertyToFieldModelUtils == null )
    		propertyToFieldModelUtils = new PropertyToFieldModelUtils();
    		
    	return propertyToFieldModelUtils;
    }
    
    @Override
    public IRoboticAutomation getRoboticAutomationAPI(){
    	// Not cached here; each call asks the implementation's own getInstance.
    	return RoboticAutomationImpl.getInstance();
    }


	/**
	 * Temporarily disables the templating status of the Stream/Section so that any components inside the Stream/Section will be rendered
	 * using standard behaviors based on normal component level rules.  The templating status normally is restored when the Stream/Section ends,
	 * but in certain cases (ex: HF grids) we need to disabled the parent Stream/Section's templating behavior during processing.  After processing
	 * is complete, the {@link #restoreTemplating} method should be called.
	 */
	@Override
	public void disableTemplating()
	{
		// The UI component runtime is used when the thread has an auto-stream runtime that carries
		// one. Otherwise the status is kept as the UITemplatingStatus parameter of the frame that
		// follows the root of the stack. Any exception along the way is discarded and the call
		// returns normally.
		try
        {
			IPRThread            mThread       = (IPRThread)ThreadContainer.get();
	        IAutoStreamRuntime   autoRuntime   = mThread.getAutoStreamRuntimeContext();

	        if ((autoRuntime != null) && (autoRuntime.getUIComponentRuntime() != null))
			{
	        	// Saves the current status as a one-character string before forcing it to 'N'.
	        	prevTemplatingStatus = String.valueOf(autoRuntime.getUIComponentRuntime().getTemplatingUIStatus());
	        	autoRuntime.getUIComponentRuntime().resetTemplatingUIStatus('N');
			}
			else 
			{
	        
		        PegaAPI      mTools        = (PegaAPI) mThread.getPublicAPI();
		        
		        prevTemplatingStatus = mTools.getStackFrame().getRootOfStack().getNext().getParameterPage().getString("UITemplatingStatus");
		        
		        // An empty parameter is saved as "N", so a later restore writes "N" back rather
		        // than an empty value.
		        if ("".equals(prevTemplatingStatus))
		        		prevTemplatingStatus = "N";
		            
		        mTools.getStackFrame().getRootOfStack().getNext().getParameterPage().putString("UITemplatingStatus","N");
			}
		}
		catch (Exception e)
		{
			// Do nothing
		}
	
	}
	

	/**
	 * Restores the original templating status for the Stream/Section that was set using {@link #disableTemplating}.
	 * 
     */
	@Override
	public void restoreTemplating()
	{
		// Call this only after disableTemplating on the same engine. It picks its path with the
		// same test, so the saved value goes back to the place it came from as long as the runtime
		// state has not changed in between.
		try
		{
			IPRThread            mThread       = (IPRThread)ThreadContainer.get();
	        IAutoStreamRuntime   autoRuntime   = mThread.getAutoStreamRuntimeContext();

	        if ((autoRuntime != null) && (autoRuntime.getUIComponentRuntime() != null))
			{
	        	// Only an exact "Y" restores 'Y'. Any other saved value, including null when
	        	// nothing was disabled, resets the status to 'N'.
	        	autoRuntime.getUIComponentRuntime().resetTemplatingUIStatus("Y".equals(prevTemplatingStatus) ? 'Y' : 'N');
			}
			else 
			{
				 PegaAPI      mTools        = (PegaAPI) mThread.getPublicAPI();
			        
				 // Writes the saved string back unchanged.
				 mTools.getStackFrame().getRootOfStack().getNext().getParameterPage().putString("UITemplatingStatus",prevTemplatingStatus);
			}
		}
		catch (Exception e)
		{
			// Do nothing
		}
	
	}

	@Override
	public IUIWhenEvaluator getWhenEvaluator() {
		// One evaluator per engine, so its cache of when results lasts as long as this engine
		// does.
		if ( whenEvaluator == null )
			whenEvaluator = new UIWhenEvaluator();
		
		return whenEvaluator;
	}
	
	@Override
	public synchronized IGridUtilities getGridUtilities()
	{
        // Delegates to the static factory; the method is synchronized on this engine instance.
        return GridUtilities.getGridUtilities();
    }

	@Override
	public Set<String> getInitialOnlyOnceEncountered() {
        // Read from whichever thread ThreadContainer reports as current.
        IPRThread      mThread  = (IPRThread)ThreadContainer.get();
        return mThread.getInitialOnlyOnceEncountered();
	}
	
	@Override
	public IRuntime getConstellationUIRuntime() {
		// This getter and the constellation getters after it keep no field; each call goes through
		// the modules provider again.
		return PRModulesProvider.get().getConstellationUI().getRuntime();
	}
	
	@Override
	public IUIRuntime getConstellationUINewRuntime(){
		return PRModulesProvider.get().getConstellationUI().getUIRuntime();
	}

	@Override
	public IStaticContentService getConstellationUIStaticContentService() {
		return PRModulesProvider.get().getConstellationUI().getStaticContentService();
	}

	@Override
	public IMetadataTranslator getConstellationUITranslator() {
		return PRModulesProvider.get().getConstellationUI().getMetadataTranslator();
	}

	@Override
	public IDevPublisher getConstellationUIDevPublisher() {
		return PRModulesProvider.get().getConstellationUI().getDevPublisher();
	}

	@Override
	public ISecurity getConstellationUISecurity() {
		return PRModulesProvider.get().getConstellationUI().getSecurity();
	}

	@Override
	public IViewEditing getConstellationUIViewEditing() {
		return PRModulesProvider.get().getConstellationUI().getViewEditing();
	}

	@Override
	public ISemanticURLGenerator getConstellationUISemanticURLGenerator() {
		return PRModulesProvider.get().getConstellationUI().getSemanticURLGenerator();
	}

	@Override
	public IRuleComponentUtil getConstellationRuleComponentUtil() {
		return PRModulesProvider.get().getConstellationUI().getRuleComponentUtil();
	}

	@Override
	public IViewMigrationGuardrails getViewMigrationGuardrails() {
		return PRModulesProvider.get().getConstellationUI().getViewMigrationGuardrails();
	}

    @Override
    public IUIAction getUIAction(String actionName, Map<String, String> actionConfig)
    {
        // The name is mapped to an action type, and the factory receives the given config and the
        // current thread.
        return UIActionFactory.getAction(IUIAction.ActionType.getType(actionName), actionConfig, (IPRThread)ThreadContainer.get());
    }
    
    @Override
    public IUIAction getUIAction(ClipboardPage actionPage)
    {
        // Stays empty when the page is null, so the type lookup gets "" instead of null.
        String actionName = "";
        if (actionPage != null)
        {
            // Read the action name from the action page
            actionName = actionPage.getStringIfPresent("pyAction");
        }
        
        // Built with no config map, because the page supplies the configuration in the next step.
        // The factory's result must implement IUIActionRuntime or the cast fails.
        IUIAction uiAction = UIActionFactory.getAction(IUIAction.ActionType.getType(actionName), null, (IPRThread)ThreadContainer.get());
        ((IUIActionRuntime)uiAction).prepareConfigRuntime(actionPage); //configuring UIAction instance from the action page after instantiation at runtime
        return uiAction;
    }

    @Override
    public IUIActionAssemblytime getUIAction(String actionName)
    {
        // Same factory call with no config, but the result is cast to the assembly-time view, so
        // the action class must implement that interface.
        return (IUIActionAssemblytime)UIActionFactory.getAction(IUIAction.ActionType.getType(actionName), null, (IPRThread)ThreadContainer.get());
    }
    
    @Override
    public ClipboardPage getUIActionPage(String actionName)
    {
        // A null name is replaced with "" before the type lookup.
        if (actionName == null)
        {
            actionName = "";
        }
        
        IUIActionRuntime action = (IUIActionRuntime)UIActionFactory.getAction(IUIAction.ActionType.getType(actionName), null, (IPRThread)ThreadContainer.get());
        // The default page comes from a freshly built action of that type.
        return action.getDefaultActionPage();
    }

}
