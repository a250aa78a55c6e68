/*
 * Acts as a single access point that hands out one lazily created implementation for each UI
 * service interface. Every getter checks its own field, builds the concrete class on the first
 * call, and returns that same object on later calls. Callers holding one instance of this class
 * therefore share state across calls, such as the setters on the metadata translator. The getters
 * do not depend on each other, so they can be called in any order.
 */
package com.lanritec.platform.constellationui.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.constellationui.ConstellationUI;
import com.lanritec.platform.constellationui.IRuntime;
import com.lanritec.platform.constellationui.IStaticContentService;
import com.lanritec.platform.constellationui.IUIRuntime;
import com.lanritec.platform.constellationui.dev.IDevPublisher;
import com.lanritec.platform.constellationui.dev.IRuleComponentUtil;
import com.lanritec.platform.constellationui.generation.IMetadataTranslator;
import com.lanritec.platform.constellationui.generation.ISemanticURLGenerator;
import com.lanritec.platform.constellationui.generation.IViewEditing;
import com.lanritec.platform.constellationui.guardrails.IViewMigrationGuardrails;
import com.lanritec.platform.constellationui.internal.dev.DefinitionValidator;
import com.lanritec.platform.constellationui.internal.dev.DevPublisher;
import com.lanritec.platform.constellationui.internal.dev.RuleComponentUtil;
import com.lanritec.platform.constellationui.internal.generation.MetadataTranslator;
import com.lanritec.platform.constellationui.internal.generation.ViewEditing;
import com.lanritec.platform.constellationui.internal.generation.url.SemanticURLGenerator;
import com.lanritec.platform.constellationui.internal.guardrails.ViewMigrationGuardrails;
import com.lanritec.platform.constellationui.internal.security.SecurityImpl;
import com.lanritec.platform.constellationui.internal.staticcontentservice.StaticContentService;
import com.lanritec.platform.constellationui.security.ISecurity;

public class ConstellationUIImpl implements ConstellationUI{
	
	private static final String VERSION = ModuleVersion.register("$Id:$");
	private IRuntime runtime;
	private IUIRuntime newRuntime;
	private IMetadataTranslator translator;
	private IDevPublisher publisher;
	private ISecurity security;
	private IViewEditing viewEditing;
	private ISemanticURLGenerator semanticUrlGenerator;
	private IRuleComponentUtil componentUtil;
	private IViewMigrationGuardrails viewMigrationGuardrails;
	private IStaticContentService pullService;

	public ConstellationUIImpl()
	{
	}

	/**
	 * Created on the first call; every later call returns the same object.
	 */
	@Override
	public IRuntime getRuntime() {
		if(runtime == null){
			runtime = new Runtime();
		}
		return runtime;
	}
	
	@Override
	public IUIRuntime getUIRuntime() {
		if(newRuntime == null){
			newRuntime = new UIRuntime();
		}
		return newRuntime;
	}

	@Override
	public IMetadataTranslator getMetadataTranslator(){
		if(translator == null){
			translator = new MetadataTranslator();
		}
		return translator;
	}

	@Override
	public IDevPublisher getDevPublisher() {
		if( publisher == null ){
			publisher = new DevPublisher();
		}
		return publisher;
	}

	@Override
	public ISecurity getSecurity() {
		if( security == null ){
			security = new SecurityImpl();
		}
		return security;
	}

	@Override
	public IViewEditing getViewEditing() {
		if( viewEditing == null ){
			viewEditing = new ViewEditing();
		}
		return viewEditing;
	}

	@Override
	public ISemanticURLGenerator getSemanticURLGenerator() {
		if( semanticUrlGenerator == null ){
			semanticUrlGenerator = new SemanticURLGenerator();
		}
		return semanticUrlGenerator;
	}

	@Override
	public IViewMigrationGuardrails getViewMigrationGuardrails() {
		if( viewMigrationGuardrails == null ){
			viewMigrationGuardrails = new ViewMigrationGuardrails();
		}
		return viewMigrationGuardrails;
	}

	@Override
	public IStaticContentService getStaticContentService() {
		if( pullService == null) {
			pullService = new StaticContentService();
		}
		
		return pullService;
	}

	@Override
	public IRuleComponentUtil getRuleComponentUtil() {
		if( componentUtil == null)
		{
			// The rule component util is the only service here that is built with a collaborator,
			// a new definition validator handed to its constructor.
			componentUtil = new RuleComponentUtil(new DefinitionValidator());
		}
		
		return componentUtil;
	}
}
