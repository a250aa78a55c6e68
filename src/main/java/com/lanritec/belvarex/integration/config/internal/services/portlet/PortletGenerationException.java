/*
 * Checked exception carrying only a message, so callers must catch or declare it; initializing the
 * class also calls ModuleVersion.register with its version string.
 */
package com.lanritec.belvarex.integration.config.internal.services.portlet;

import com.lanritec.belvarex.priv.ModuleVersion;

public class PortletGenerationException extends Exception
{
    private static final long serialVersionUID = 4287414112010347131L;
    private static final String VERSION = ModuleVersion.register("$Id: PortletGenerationException.java 440 2009-08-14 16:16:39Z DevUserC $");
    
    public PortletGenerationException(String aMessage)
    {
        super(aMessage);    
    }
        
}
