/*
 * Maintains one static AbstractObjectFactory pool named "PegaLexer", held in gFactory and used by
 * the static acquire and release methods. The pool is created when the class loads. It can be
 * discarded with pzRemoveSelf and rebuilt with pzInitializeSelf.
 */
package com.lanritec.belvarex.engine.translator.antlr;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;

public class PegaLexerFactory extends AbstractObjectFactory
{
    public static final String COPYRIGHT = "Copyright (c) 2005 Example Corp."; //NON-NLS-1$

    public final static String VERSION =
        ModuleVersion.register("$Id: PegaLexerFactory.java,v 1.6 2006/04/26 21:10:45 devuser Exp $"); //NON-NLS-1$

    private static final LogHelper oLog = new LogHelper(PegaLexerFactory.class);

    private static final int POOL_MAX = 10;
    private static PegaLexerFactory gFactory = new PegaLexerFactory();

    private PegaLexerFactory()
    {
        // From POOL_MAX of 10, the base constructor is given 10, 10 * 2 = 20 and 60000.
        super("PegaLexer", POOL_MAX, (POOL_MAX * 2), 60000, oLog);
    }

    public static void pzInitializeSelf()
    {
        gFactory = new PegaLexerFactory();
    }

    public void pzRemoveSelf()
    {
        super.removeSelf();
        // The static field is shared, so acquire and release throw NullPointerException for every
        // caller until pzInitializeSelf runs.
        gFactory = null;
    }

    public static Object acquire()
    {
        return gFactory.acquireObject();
    }

    public static void release(Object sb)
    {
        // Uses the one-argument releaseObject, as the code generator pool does, not the
        // three-argument form.
        gFactory.releaseObject(sb);
    }

    protected Object newProduct()
    {
        return null;
    }
}
