package com.lanritec.belvarex.engine.context.base;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

@SuppressWarnings("all")
abstract public class NodeImpl extends NodeRequestorMgt  {

    /**
     * Registered with ModuleVersion when the class is loaded.
     */
    public static final String COPYRIGHT = "Copyright (c) 2005  Example Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: NodeImpl.java,v 1.3 2006/04/26 21:10:52 devuser Exp $") ;

    /**
     * Declared per class so log output names NodeImpl.
     */
    private static final LogHelper oLog = new LogHelper(NodeImpl.class) ;

}
