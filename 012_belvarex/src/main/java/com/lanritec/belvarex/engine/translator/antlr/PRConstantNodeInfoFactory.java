/*
 * Keeps one shared AbstractObjectFactory pool named "PRConstantNodeInfo" in the static field
 * gFactory. The static acquire and release calls both delegate to that one instance. The instance
 * is created when the class loads, and it can be torn down and rebuilt later.
 */
package com.lanritec.belvarex.engine.translator.antlr;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;

public class PRConstantNodeInfoFactory extends AbstractObjectFactory
{
    public static final String COPYRIGHT = "Copyright (c) 2005 Example Corp."; //NON-NLS-1$

    public final static String VERSION =
        ModuleVersion.register("$Id: PRConstantNodeInfoFactory.java,v 1.7 2006/04/26 21:10:44 devuser Exp $"); //NON-NLS-1$

    private static final LogHelper oLog = new LogHelper(PRConstantNodeInfoFactory.class);

    private static final int POOL_MAX = 100;
    private static PRConstantNodeInfoFactory gFactory = new PRConstantNodeInfoFactory();

    private PRConstantNodeInfoFactory()
    {
        // With POOL_MAX at 100, the base constructor receives 100, then 100 * 3 = 300, then 60000.
        super("PRConstantNodeInfo", POOL_MAX, (POOL_MAX * 3), 60000, oLog);
    }

    public static void pzInitializeSelf()
    {
        gFactory = new PRConstantNodeInfoFactory();
    }

    public void pzRemoveSelf()
    {
        super.removeSelf();
        // Clearing the static field means acquire and release throw NullPointerException until
        // pzInitializeSelf runs again.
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
