package com.lanritec.belvarex.engine.context;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;

/**
 * This class implements the object factory for PRRequestor objects.
 *
 */
public class PRRequestorFactory extends AbstractObjectFactory
	{

	// Copyright and Version
	public  final static String	 COPYRIGHT		   = "Copyright (c) 2005 Example Corp.";
	public  final static String	 VERSION		   = ModuleVersion.register("$Id: PRRequestorFactory.java,v 1.9 2006/09/11 13:19:48 devuser2 Exp $");

	// Log Helper
	private static final LogHelper oLog = new LogHelper(PRRequestorFactory.prRequestorFactoryClass == null ? (PRRequestorFactory.prRequestorFactoryClass = loadClass("com.lanritec.belvarex.engine.context.PRRequestorFactory")) : PRRequestorFactory.prRequestorFactoryClass);
	static Class prRequestorFactoryClass;

	// maximum number of pooled requestor objects
	private static final int REQUESTOR_MAX = 20;

    // singleton for this factory
    private static final PRRequestorFactory gRequestorFactory = new PRRequestorFactory();
    
    
    /**
     * Constructor.
     */
    private PRRequestorFactory()
        {
        super("PRRequestorBase", REQUESTOR_MAX, oLog);
        }  
    

    /**
     * Acquire a new <code>PRRequestor</code> object.
     * @return a <code>PRRequestor</code> object
     */
    public static PRRequestorBase acquire()
        {
        // The instance may be a pooled one cleared by clearObject or a new one from newProduct.
        return((PRRequestorBase) gRequestorFactory.acquireObject());
        }

        
    /**
     * Create a new <code>PRRequestorBase</code> object instance.
     */
    protected Object newProduct()
        {
         return new PRRequestorBase();
        }


    /**
     * Clear the given <code>PRRequestorBase</code> object for disposal.
     * @param aRequestorBase - the <code>PRRequestorBase</code> to dispose
     */
    public static void release(PRRequestorBase aRequestorBase)
        {
        aRequestorBase.clearForDisposal();
        }

        
    /**
     * Applies methods on an instance of this class to prepare it for reuse
     */
    protected void clearObject(Object object)
        {
        ((PRRequestorBase) object).clearForReuse();
        }

        
    /**
     * Applies methods on an instance of this class to prepare it for disposal
     */
    protected void disposeObject(Object object)
        {
        ((PRRequestorBase) object).clearForDisposal();
        }

    /**
     * A missing class is rethrown as an Error so static initialization fails outright.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch(ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
