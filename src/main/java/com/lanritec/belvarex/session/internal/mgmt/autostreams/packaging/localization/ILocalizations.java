/*
 * Declares one callback that takes a raw map of localizations to add, so the map's key and value
 * types are not checked.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.localization;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;

public interface ILocalizations 
{
    public static final String VERSION = ModuleVersion.register(
            "$Id$");
    
    public void addLocalizations(Map localizations);

}
