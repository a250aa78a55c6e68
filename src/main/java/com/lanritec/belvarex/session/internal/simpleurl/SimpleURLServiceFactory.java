/*
 * Enum singleton that chooses the simple URL service once. When the settings report the feature as
 * enabled, it builds the full implementation from a pattern store, a mapper and a generator;
 * otherwise it builds the dummy with only a mapper.
 */
package com.lanritec.belvarex.session.internal.simpleurl;

import com.lanritec.belvarex.priv.ModuleVersion;

public enum SimpleURLServiceFactory
{
    INSTANCE;
    
    private static final String VERSION = ModuleVersion.register("$Id:$");
    SimpleURLService service = null;
    
    /**
     * Runs once when INSTANCE is created, so a later change to the enable setting does not switch
     * the service.
     */
    private SimpleURLServiceFactory()
    {
        SimpleURLServiceSettings settings = getSettings();
        if (settings.isEnabled())
        {
            service = new SimpleURLServiceImpl(getPatternStore(), getURLMapper(), getGenerator());
        }
        else
        {
            service = new SimpleURLServiceDummy(getURLMapper());
        }
    }
    public SimpleURLService getService()
    {
        return service;
    }

    protected SimpleURLServiceSettings getSettings()
    {
        return new SimpleURLServiceSettings();
    }
    protected SimpleURLMapper getURLMapper()
    {
        return new SimpleURLMapper();
    }
    protected PatternStore getPatternStore() {
        return new PatternStore(new SimpleURLPageHandlerImpl());
    }

    protected SimpleURLGenerator getGenerator() {
        return new SimpleURLGenerator();
    }
}
