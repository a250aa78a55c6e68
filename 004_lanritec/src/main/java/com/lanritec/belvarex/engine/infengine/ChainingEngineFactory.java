/*
 * Keeps one static pooled factory for ChainingEngine objects. acquire takes an engine from
 * AbstractObjectFactory, where newProduct builds new ones, and initializes it with the caller's
 * PublicAPI. release hands the engine back, and clearObject resets it through
 * ChainingEngine.clear. Callers pair each acquire with a release.
 */
package com.lanritec.belvarex.engine.infengine;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class ChainingEngineFactory extends AbstractObjectFactory
{
    public static final String COPYRIGHT = "Copyright (c) 2004  Example Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: ChainingEngineFactory.java,v 1.7 2006/09/11 13:19:47 asmith Exp $");

    private static final LogHelper oLog = new LogHelper(ChainingEngineFactory.ownClass == null
            ? (ChainingEngineFactory.ownClass = classForName("com.lanritec.belvarex.engine.infengine.ChainingEngineFactory"))
            : ChainingEngineFactory.ownClass);

    private static final int MAX = 50;

    private static final String TYPE = "ChainingEngine";

    /**
     * The constructor passes oLog to the superclass. gFactory must therefore be declared after
     * oLog in static initialization order, or it would hand over null.
     */
    private static final ChainingEngineFactory gFactory = new ChainingEngineFactory();

    static Class ownClass;


    private ChainingEngineFactory()
    {
        super(TYPE,MAX,oLog);
    }

    public static ChainingEngine acquire(PublicAPI aTools)
    {
        ChainingEngine ce = (ChainingEngine) gFactory.acquireObject();
        // Every engine handed out, whether newly built or reused, is initialized with this
        // caller's tools before it is returned.
        ce.initialize(aTools);
        return ce;
    }

    public static void release(ChainingEngine ce)
    {
        gFactory.releaseObject(ce);
    }

    protected Object newProduct()
    {
        return new ChainingEngine();
    }

    protected void clearObject(Object ce)
    {
        ((ChainingEngine) ce).clear();
    }

    static Class classForName(String className)
    {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // translate checked Exception to unchecked Error
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
