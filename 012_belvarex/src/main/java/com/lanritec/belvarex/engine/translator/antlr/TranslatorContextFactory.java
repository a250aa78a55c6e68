package com.lanritec.belvarex.engine.translator.antlr;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;

/**
 * This class provides a single point of exposure and management of
 * pooled translator context objects.
 * 
 */
public class TranslatorContextFactory extends AbstractObjectFactory
{
    public static final String COPYRIGHT = "Copyright (c) 2005 Example Software Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: TranslatorContextFactory.java,v 1.6 2006/04/26 21:10:44 devuser Exp $");

    private static final LogHelper oLog = new LogHelper(TranslatorContextFactory.class);

    // Maximum number of objects we'll have in our pool
    private static final int POOL_MAX = 10;
    
    // Provide a default instance of the factory.
    private static TranslatorContextFactory gFactory = new TranslatorContextFactory();

    private TranslatorContextFactory()
    {
        // The pool holds up to POOL_MAX (10) contexts, with 20 as the second limit; 60000 is
        // passed through unchanged.
        super("TranslatorContext", POOL_MAX, POOL_MAX * 2, 60000, oLog);
    }

	public static void pzInitializeSelf() 
    {
        // Replaces the shared factory. Contexts pooled by the earlier instance are not moved to
        // the new one.
        gFactory = new TranslatorContextFactory();
    }

    public void pzRemoveSelf()
    {
        super.removeSelf();
        // With the factory null, acquire and release throw NullPointerException until
        // pzInitializeSelf is called.
        gFactory = null;
    }

    public static Object acquire()
    {
        // Each acquired context should be returned through release so the pool stays within its
        // limits.
        return gFactory.acquireObject();
    }

    public static void release(Object sb)
    {
        gFactory.releaseObject(sb);
    }

    protected Object newProduct()
    {
        return null;
    }
}
