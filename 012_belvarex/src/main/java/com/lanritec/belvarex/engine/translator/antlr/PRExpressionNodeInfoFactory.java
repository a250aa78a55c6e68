/*
 * Wraps a single static AbstractObjectFactory pool named "PRExpressionNodeInfo", reached only
 * through gFactory. Callers take objects out with acquire and hand them back with release.
 * pzRemoveSelf and pzInitializeSelf drop the shared pool and replace it.
 */
package com.lanritec.belvarex.engine.translator.antlr;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;

public class PRExpressionNodeInfoFactory extends AbstractObjectFactory
{
    public static final String COPYRIGHT = "Copyright (c) 2005 Example Corp."; //NON-NLS-1$

    public final static String VERSION =
        ModuleVersion.register("$Id: PRExpressionNodeInfoFactory.java,v 1.7 2006/04/26 21:10:44 devuser Exp $"); //NON-NLS-1$

    private static final LogHelper oLog = new LogHelper(PRExpressionNodeInfoFactory.class);

    private static final int POOL_MAX = 100;
    private static PRExpressionNodeInfoFactory gFactory = new PRExpressionNodeInfoFactory();

    private PRExpressionNodeInfoFactory()
    {
        // POOL_MAX is 100, so the arguments passed up are 100, 100 * 3 = 300 and 60000.
        super("PRExpressionNodeInfo", POOL_MAX, (POOL_MAX * 3), 60000, oLog);
    }

    public static void pzInitializeSelf()
    {
        gFactory = new PRExpressionNodeInfoFactory();
    }

    public void pzRemoveSelf()
    {
        super.removeSelf();
        // The field is static, so this clears the pool for every caller, whichever instance ran
        // it; pzInitializeSelf must run before the next acquire or release.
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
