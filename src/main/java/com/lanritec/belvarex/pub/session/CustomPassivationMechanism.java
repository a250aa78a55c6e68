package com.lanritec.belvarex.pub.session;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Date;
import java.util.Iterator;

/**
 * A mechanism for saving records from the clipboard in a Requestor Session. These records can 
 * be retrieved subsequently using their PassivationKey or key prefix. 
 *
 */
public interface CustomPassivationMechanism 
{
	/**
	 * Registers this file's version string with ModuleVersion when the interface is first
	 * initialized.
	 */
	public static final String VERSION = ModuleVersion.register( "$Id: CustomPassivationMechanism.java 0 2019-10-10 14:59:56Z - $" );
    public static final String COPYRIGHT = "Copyright (c) 2012 Example Software Corp.";
    
    /**
     * Enumerate the Passivation Records items by the provided key as PassivationDigests. 
     * @param aKey - key, possibly partial, of the records to enumerate
     * @param aOperatorId - optional "filter", if not the empty string, only those objects associated with the given Operator ID are enumerated
     * @param aSystemId - optional "filter", if not the empty string, only those objects associated with the given System ID are enumerated
     * @param aWhenOlder - optional "filter", if not null, only those objects saved before the given date are enumerated
     * @return an Iterator over the matching PassivationDigests
     */
    public Iterator<PassivationDigest> list( PassivationKey aKey, String aOperatorId, String aSystemId, Date aWhenOlder ) throws Exception;
    
    /**
     * Delete an entry from Clipboard Suspensions
     * @param aKey - key of the entry to delete
     */
    public void delete( PassivationKey aKey ) throws Exception;
    
    /**
     * Load and re-hydrate an entry from Clipboard Suspensions
     * @param aKey - key of the entry to load
     */
    public PassivationRecord load( PassivationKey aKey ) throws Exception;
    
    /**
     * Save a given entry to Clipboard Suspensions
     * @param aPassivationRecord - the entry to save
     */
    public void save( PassivationRecord aPassivationRecord ) throws Exception;
    
    /**
     * No contract is stated for initialize; callers of list, load, save or delete should not
     * assume they work before it has run.
     */
    public void initialize() throws Exception;
    
    /**
     * Declares no checked exception, unlike the other operations, so an implementation must handle
     * its own failures during shutdown.
     */
    public void shutdown();

}
