/*
 * Operations on a rule component identified by its instance key, each given an API handle:
 * synchronising it, creating its database schema, and reading its definition.
 */
package com.lanritec.platform.constellationui.dev;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.database.DatabaseException;

public interface IRuleComponentUtil {
    public void syncComponent(PegaAPI pv, String pzInsKey) throws SyncComponentException;
    public void createComponentSchema(PegaAPI pv, String pzInsKey) throws DatabaseException;	
    public String getComponentDefinition(PegaAPI pv, String pzInsKey)throws PRException;
}
