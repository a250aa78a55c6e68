package com.lanritec.belvarex.engine.translator.antlr;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;

/**
 * This class provides a single point of exposure and management of
 * pooled semantic analyzer objects.
 * 
 */
public class SemanticAnalyzerFactory extends AbstractObjectFactory
{
    public static final String COPYRIGHT = "Copyright (c) 2005 Example Software Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: SemanticAnalyzerFactory.java,v 1.6 2006/04/26 21:10:44 devuser Exp $");

    private static final LogHelper oLog = new LogHelper(SemanticAnalyzerFactory.class);

    // Maximum number of objects we'll have in our pool
    private static final int POOL_MAX = 10;
    
    // Provide a default instance of the factory.
    private static SemanticAnalyzerFactory gFactory = new SemanticAnalyzerFactory();

    private SemanticAnalyzerFactory()
    {
        // The pool holds up to POOL_MAX (10) analyzers, with 20 as the second limit; 60000 is
        // passed through unchanged.
        super("SemanticAnalyzer", POOL_MAX, POOL_MAX * 2, 60000, oLog);
    }

	/**
	 * Builds a fresh shared factory. Any analyzers pooled by the earlier one are not carried over.
	 */
	public static void pzInitializeSelf() 
    {
        gFactory = new SemanticAnalyzerFactory();
    }

    public void pzRemoveSelf()
    {
        super.removeSelf();
        // Once this has run, acquire and release throw NullPointerException until pzInitializeSelf
        // runs again.
        gFactory = null;
    }

    public static Object acquire()
    {
        // Returned analyzers should be handed back through release so the pool can reuse them.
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
