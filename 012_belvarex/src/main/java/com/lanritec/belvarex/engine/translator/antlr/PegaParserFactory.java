package com.lanritec.belvarex.engine.translator.antlr;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;

/**
 * This class provides a single point of exposure and management of
 * pooled parser objects. Use the static acquire and release methods
 * to retrieve and return pooled objects. The static pzInitializeSelf
 * method creates a new shared factory and pzRemoveSelf removes it.
 * 
 */
public class PegaParserFactory extends AbstractObjectFactory
{
    public static final String COPYRIGHT = "Copyright (c) 2005 Example Software Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: PegaParserFactory.java,v 1.6 2006/04/26 21:10:44 devuser Exp $");

    private static final LogHelper oLog = new LogHelper(PegaParserFactory.class);

    // Maximum number of objects we'll have in our pool
    private static final int POOL_MAX = 10;
    
    // Provide a default instance of the factory.
    private static PegaParserFactory gFactory = new PegaParserFactory();

    private PegaParserFactory()
    {
        // The pool holds up to POOL_MAX (10) objects, with POOL_MAX * 2, that is 20, as the second
        // limit; 60000 is passed through unchanged.
        super("PegaParser", POOL_MAX, POOL_MAX * 2, 60000, oLog);
    }

	/**
	 * Replaces the shared factory. Objects pooled by the earlier instance stay with that instance.
	 */
	public static void pzInitializeSelf() 
    {
        gFactory = new PegaParserFactory();
    }

    public void pzRemoveSelf()
    {
        super.removeSelf();
        // After this call, acquire and release need pzInitializeSelf to run first, or they fail
        // with NullPointerException on the null factory.
        gFactory = null;
    }

    public static Object acquire()
    {
        // Pooled parser objects come from the shared factory; each one should go back through
        // release.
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
