package com.lanritec.belvarex.pub.database;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Exception when there is a problem with the DbKit cache.
 *
 * @see DatabaseException
 */
public class CacheException extends DatabaseException {
    
    /**
     * Registering the revision string makes it known to the version registry when the class loads.
     */
    private static final String VERSION = ModuleVersion.register("$Id: CacheException.java 31 2009-06-24 13:38:04Z ernsg $");


    /** Automatically generated serial version UID */
    static final long serialVersionUID = 1605070119251920000L;

    /**
     * Constructor which takes a descr of the cache problem and one of the action
     * that had a problem because of it.
     * @param aProblemDescr cause of the problem
     * @param aActionDescr description of an action that had a problem as the result of this aProblemDescr.
     */
    public CacheException(String aProblemDescr, String aActionDescr) {
        // The problem text becomes the only message insert, and the action text becomes the
        // description with severity 30; no cause and no SQL are kept.
        super(null, "Database-Cache", new String[]{aProblemDescr}, 30, aActionDescr, null, null); 
    }

    
    /**
     * Constructor with a generic action description.
     * @param aProblemDescr cause of the problem
     */
    public CacheException(String aProblemDescr) {
        // This uses the same message ID and severity as the two-argument form, with a fixed
        // English action description.
        super(null, "Database-Cache",  new String[]{aProblemDescr}, 30,
                 "Encountered a problem with the cache", null, null); //$NON-NLS-1$
    }

    
}
