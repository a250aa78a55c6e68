package com.lanritec.belvarex.deploy.internal.importable;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRException;

import java.io.Serializable;

public interface ImportExtension extends Serializable {

    public final static String VERSION = ModuleVersion.register("$Id$");

    /**
     * The work an extension must execute, in order to do its job.
     */
    void execute() throws PRException;

}
