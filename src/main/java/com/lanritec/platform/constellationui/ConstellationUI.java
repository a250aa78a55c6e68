/*
 * Gathers the UI platform's services behind one interface, so callers obtain runtime request
 * handling, view data, design-time tooling, security and static content through a single object.
 * It only exposes accessors, and whether the returned objects are shared or created per call is
 * left to the implementation.
 */
package com.lanritec.platform.constellationui;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.constellationui.dev.IDevPublisher;
import com.lanritec.platform.constellationui.dev.IRuleComponentUtil;
import com.lanritec.platform.constellationui.generation.IMetadataTranslator;
import com.lanritec.platform.constellationui.generation.ISemanticURLGenerator;
import com.lanritec.platform.constellationui.generation.IViewEditing;
import com.lanritec.platform.constellationui.guardrails.IViewMigrationGuardrails;
import com.lanritec.platform.constellationui.security.ISecurity;

public interface ConstellationUI {
    public static final String VERSION = ModuleVersion.register("$Id:$");

    public IRuntime getRuntime();

    public IUIRuntime getUIRuntime();

    public IMetadataTranslator getMetadataTranslator();

    public IDevPublisher getDevPublisher();

    public ISecurity getSecurity();

    public IViewEditing getViewEditing();

    public ISemanticURLGenerator getSemanticURLGenerator();

    public IRuleComponentUtil getRuleComponentUtil();

    public IViewMigrationGuardrails getViewMigrationGuardrails();
    
    public IStaticContentService getStaticContentService();
    
}
