/*
 * Reads and replaces the DeclarativePageInstanceContainer held in the mDataPages field of the
 * given AbstractDataPageHandler, using package field access. It keeps no container of its own, so
 * each call sees the handler's current value.
 */
package com.lanritec.belvarex.session.internal.mgmt.base;

import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageInstanceContainer;
import com.lanritec.belvarex.priv.ModuleVersion;

public class JunitProvisioner implements IJunitProvisioner
{
    private static final String VERSION = ModuleVersion.register("$Id: JunitProvisioner.java 96379 2014-07-03 10:51:56Z AuthorThree $");

    //handler holding the DeclarativePageInstanceContainer
    AbstractDataPageHandler dpHandler;
    
    /**
     * The handler is not checked; a null handler makes both getContainer and setContainer throw
     * NullPointerException.
     */
    public JunitProvisioner(AbstractDataPageHandler aHandler) {
        this.dpHandler = aHandler;
    }

    public DeclarativePageInstanceContainer getContainer() {
        return dpHandler.mDataPages;
    }

    public void setContainer(DeclarativePageInstanceContainer aContainer) {
        // Writes straight into the handler, so the handler itself uses the new container from then
        // on.
        dpHandler.mDataPages = aContainer;
    }
}
