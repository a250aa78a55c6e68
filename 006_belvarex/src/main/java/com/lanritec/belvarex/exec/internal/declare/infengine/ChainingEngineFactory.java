package com.lanritec.belvarex.exec.internal.declare.infengine;

import com.lanritec.belvarex.exec.internal.declare.infengine.cbi.DeclarativeCacheManagerImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * A factory for ChainingEngines.
 */
public class ChainingEngineFactory extends AbstractObjectFactory {
    public static final String COPYRIGHT = "Copyright (c) 2004  Example Vendor Ltd.";

    public static final String VERSION = ModuleVersion.register("$Id: ChainingEngineFactory.java 0 2019-10-10 14:59:00Z - $");

    // ==================== Static constants ================================
    private static final LogHelper oLog = new LogHelper(ChainingEngineFactory.class);

    /**
     * Limit handed to AbstractObjectFactory together with the type name and logger.
     */
    private static final int MAX = 50;
    private static final String TYPE = "ChainingEngine";

    // ==================== Static variables ================================
    private static final ChainingEngineFactory gFactory = new ChainingEngineFactory();

    // ==================== Public ================================

    /**
     * Private constructor; the single instance is held statically.
     */
    private ChainingEngineFactory() {
        super(TYPE, MAX, oLog);
    }

    /**
     * Gets an initialized ce object from the cache, creating it if needed.
     */
    public static ChainingEngine acquire(PublicAPI aTools, DeclarativeCacheManagerImpl aManager) {
        // The returned engine may be a reused one, so it is initialized with the current tools and
        // manager on every acquire, not only when first created.
        ChainingEngine ce = (ChainingEngine) gFactory.acquireObject();
        ce.initialize(aTools, aManager);
        return ce;
    }

    /**
     * Each engine from acquire should come back here. It is cleared as it is released, so the
     * caller must not keep using it.
     */
    public static void release(ChainingEngine ce) {
        gFactory.releaseObject(ce);
    }

    /**
     * AbstractObjectFactory creates the new product.
     */
    protected Object newProduct() {
        // Returns an uninitialized engine. Acquire supplies the tools and manager.
        return (new ChainingEngine());
    }

    /**
     * Called to clear the object as it's being released.
     */
    protected void clearObject(Object ce) {
        ((ChainingEngine) ce).clear();
    }

}
