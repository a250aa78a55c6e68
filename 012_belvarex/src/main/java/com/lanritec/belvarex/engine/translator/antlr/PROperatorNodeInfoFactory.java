/*
 * Keeps a single static pool named "PROperatorNodeInfo", built from AbstractObjectFactory. Objects
 * come out through acquire and go back through release, both via gFactory. The pool can be dropped
 * with pzRemoveSelf and recreated with pzInitializeSelf.
 */
package com.lanritec.belvarex.engine.translator.antlr;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;

public class PROperatorNodeInfoFactory extends AbstractObjectFactory
{
    public static final String COPYRIGHT = "Copyright (c) 2005 Example Corp."; //NON-NLS-1$

    public final static String VERSION =
        ModuleVersion.register("$Id: PROperatorNodeInfoFactory.java,v 1.7 2006/04/26 21:10:44 devuser Exp $"); //NON-NLS-1$

    private static final LogHelper oLog = new LogHelper(PROperatorNodeInfoFactory.class);

    private static final int POOL_MAX = 100;
    private static PROperatorNodeInfoFactory gFactory = new PROperatorNodeInfoFactory();

    private PROperatorNodeInfoFactory()
    {
        // This pool multiplies POOL_MAX by 2 rather than 3, so it passes 100, 200 and 60000.
        super("PROperatorNodeInfo", POOL_MAX, (POOL_MAX * 2), 60000, oLog);
    }

    public static void pzInitializeSelf()
    {
        gFactory = new PROperatorNodeInfoFactory();
    }

    public void pzRemoveSelf()
    {
        super.removeSelf();
        // Setting the shared static field to null makes later acquire and release calls throw
        // NullPointerException until pzInitializeSelf runs.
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
