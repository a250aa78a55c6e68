package com.lanritec.belvarex.engine.context;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;

public class PRRequestorFactory extends AbstractObjectFactory {

	/** Copyright statement. */
	public static final String COPYRIGHT = "Copyright (c) 2005 Example Corp.";

	/** Version number. */
	public static final String VERSION = ModuleVersion.register(
			"$Id: PRRequestorFactory.java,v 1.8 2006/05/18 21:35:44 dev2 Exp $");

	/** Logging facility. */
	private static final LogHelper oLog =
      new LogHelper(PRRequestorFactory.prRequestorFactoryClass == null ? PRRequestorFactory.prRequestorFactoryClass = classForName("com.lanritec.belvarex.engine.context.PRRequestorFactory") : PRRequestorFactory.prRequestorFactoryClass);


	/** The maximum number of requestor instances passed to the factory. */
	private static final int REQUESTOR_MAX = 20;
	  
	/** The singleton factory instance */
    private static PRRequestorFactory gRequestorFactory = new PRRequestorFactory();


    /**
     * Constructs a new instance of the factory object.
     */
    private PRRequestorFactory() {
        // The pool holds up to REQUESTOR_MAX (20) PRRequestorBase objects; the meaning of 100 and
        // 60000 depends on AbstractObjectFactory.
        super("PRRequestorBase", REQUESTOR_MAX, 100, 60000, oLog);
    }
    
    /**
     * Instantiate the singleton factory instance.
     */
    public static void pzInitializeSelf() {
        // Replaces the singleton, for example after pzRemoveSelf has set it to null.
        gRequestorFactory = new PRRequestorFactory();
    }
    
    /**
     * Completely removes this singleton instance.
     */
    public void pzRemoveSelf() {
        super.removeSelf();
        // After this, acquire() fails with a NullPointerException until pzInitializeSelf runs
        // again.
        gRequestorFactory = null;
    }

    /**
     * Obtains a new instance of a requestor, ready for configuration.
     * @return New instance ready for configuration
     */
    public static PRRequestorBase acquire() {
    	return (PRRequestorBase)gRequestorFactory.acquireObject();
    }


    /**
     * Creates a new instance of a requestor.
     * @return a new instance of a requestor
     * @see AbstractObjectFactory#newProduct
     */
	protected Object newProduct() {
        // Each new product is a fresh PRRequestorBase whose constructor registers it as its own
        // base.
        return new PRRequestorBase();
    }

    /**
     * Disposes of an instance.
     * @param requestor the requestor instance being released.
     */
    public static void release(PRRequestorBase requestor) {
    	// Only the instance is cleared for disposal here; this static method does not hand it back
    	// to the pool.
    	requestor.clearForDisposal();
    }

	/**
     * Clears a requestor for reuse.
     * @param requestor the requestor instance being cleared for reuse
     * @see AbstractObjectFactory#clearObject(Object)
     */
	protected void clearObject(Object requestor) {
		((PRRequestorBase)requestor).clearForReuse();
	}

    /**
     * Clears the state of a requestor for disposal.
     * @param requestor The state of this requestor should be cleared.
     */
    protected void disposeObject(Object requestor)
    {
    	((PRRequestorBase)requestor).clearForDisposal();
    }
    
    static Class prRequestorFactoryClass;
    
    static Class classForName(String className) {
      try {
        return Class.forName(className);
      }
      catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
    }
    
}
