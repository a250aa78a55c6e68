/*
 * The three methods fail in two ways. syncComponent puts an UnsupportedOperationException inside a
 * SyncComponentException, the type its signature declares. createComponentSchema and
 * getComponentDefinition throw the unchecked exception itself, not the DatabaseException or
 * PRException they declare. A caller that handles only the declared types therefore catches the
 * sync failure but not the other two.
 */
package com.lanritec.platform.constellationui.internal.dev;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.platform.constellationui.dev.IDefinitionValidator;
import com.lanritec.platform.constellationui.dev.IRuleComponentUtil;
import com.lanritec.platform.constellationui.dev.SyncComponentException;

/**
 * Component rule utilities, handed out by ConstellationUIImpl (UIEngine.getConstellationRuleComponentUtil())
 * to the integration engine's component automations. What syncing, schema creation and the
 * definition look-up do was not shipped in any part, so each method throws
 * UnsupportedOperationException (syncComponent wraps it in SyncComponentException, as its interface
 * says of every sync failure).
 */
public class RuleComponentUtil implements IRuleComponentUtil {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * The validator is what the definitions would be checked with; nothing here uses it yet.
     */
    public RuleComponentUtil(IDefinitionValidator validator) {
    }

    @Override
    public void syncComponent(PegaAPI pv, String pzInsKey) throws SyncComponentException {
        throw new SyncComponentException(new UnsupportedOperationException("RuleComponentUtil.syncComponent: not shipped"));
    }

    @Override
    public void createComponentSchema(PegaAPI pv, String pzInsKey) throws DatabaseException {
        // Whatever pzInsKey holds, the throw comes first, and no schema is written.
        throw new UnsupportedOperationException("RuleComponentUtil.createComponentSchema: not shipped");
    }

    @Override
    public String getComponentDefinition(PegaAPI pv, String pzInsKey) throws PRException {
        // No definition text is returned, and a PRException handler alone does not stop this
        // exception.
        throw new UnsupportedOperationException("RuleComponentUtil.getComponentDefinition: not shipped");
    }
}
