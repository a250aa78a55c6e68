/*
 * Provides one process-wide pool named "PRFunctionNodeInfo" on top of AbstractObjectFactory. The
 * static acquire and release both go through the instance held in gFactory. That instance is built
 * at class load, released by pzRemoveSelf, and rebuilt by pzInitializeSelf.
 */
package com.lanritec.belvarex.engine.translator.antlr;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;

public class PRFunctionNodeInfoFactory extends AbstractObjectFactory
{
    public static final String COPYRIGHT = "Copyright (c) 2005 Example Corp."; //NON-NLS-1$

    public final static String VERSION =
        ModuleVersion.register("$Id: PRFunctionNodeInfoFactory.java,v 1.7 2006/04/26 21:10:45 devuser Exp $"); //NON-NLS-1$

    private static final LogHelper oLog = new LogHelper(PRFunctionNodeInfoFactory.class);

    private static final int POOL_MAX = 100;
    private static PRFunctionNodeInfoFactory gFactory = new PRFunctionNodeInfoFactory();

    private PRFunctionNodeInfoFactory()
    {
        // The base constructor gets 100, 100 * 3 = 300 and 60000, all derived from POOL_MAX or
        // fixed here.
        super("PRFunctionNodeInfo", POOL_MAX, (POOL_MAX * 3), 60000, oLog);
    }

    public static void pzInitializeSelf()
    {
        gFactory = new PRFunctionNodeInfoFactory();
    }

    public void pzRemoveSelf()
    {
        super.removeSelf();
        // Once this is null, acquire and release fail with NullPointerException until
        // pzInitializeSelf installs a fresh factory.
        gFactory = null;
    }

    public static Object acquire()
    {
        return gFactory.acquireObject();
    }

    public static void release(Object sb)
    {
        gFactory.releaseObject(sb,false,true);
    }

    protected Object newProduct()
    {
        return null;
    }
}
