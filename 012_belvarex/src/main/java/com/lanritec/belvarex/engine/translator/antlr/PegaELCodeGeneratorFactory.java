/*
 * Wraps one static AbstractObjectFactory pool named "PegaELCodeGenerator" that lives in gFactory.
 * Callers borrow and return objects through the static acquire and release methods. The pool
 * exists from class load and is replaced or dropped by pzInitializeSelf and pzRemoveSelf.
 */
package com.lanritec.belvarex.engine.translator.antlr;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;

public class PegaELCodeGeneratorFactory extends AbstractObjectFactory
{
    public static final String COPYRIGHT = "Copyright (c) 2005 Example Corp."; //NON-NLS-1$

    public final static String VERSION =
        ModuleVersion.register("$Id: PegaELCodeGeneratorFactory.java,v 1.6 2006/04/26 21:10:44 devuser Exp $"); //NON-NLS-1$

    private static final LogHelper oLog = new LogHelper(PegaELCodeGeneratorFactory.class);

    private static final int POOL_MAX = 10;
    private static PegaELCodeGeneratorFactory gFactory = new PegaELCodeGeneratorFactory();

    private PegaELCodeGeneratorFactory()
    {
        // POOL_MAX is only 10 here, so the base constructor receives 10, 10 * 2 = 20 and 60000.
        super("PegaELCodeGenerator", POOL_MAX, (POOL_MAX * 2), 60000, oLog);
    }

    public static void pzInitializeSelf()
    {
        gFactory = new PegaELCodeGeneratorFactory();
    }

    public void pzRemoveSelf()
    {
        super.removeSelf();
        // After this, acquire and release throw NullPointerException until pzInitializeSelf sets a
        // new instance.
        gFactory = null;
    }

    public static Object acquire()
    {
        return gFactory.acquireObject();
    }

    public static void release(Object sb)
    {
        // Calls the one-argument releaseObject, unlike the node info pools in this package, which
        // pass false and true.
        gFactory.releaseObject(sb);
    }

    protected Object newProduct()
    {
        return null;
    }
}
