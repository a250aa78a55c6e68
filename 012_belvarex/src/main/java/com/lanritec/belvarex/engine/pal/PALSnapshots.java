/*
 * Keeps one process-wide queue of LU snapshots: producers append with addSnapShot and a consumer
 * drains everything at once with removeContent, both synchronized on the single instance. The
 * string constants label why a snapshot was taken; PALImpl.clearStats passes PALCLEAR.
 */
package com.lanritec.belvarex.engine.pal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores LU snapshots for later processing
 */
public class PALSnapshots {
    public static final String COPYRIGHT =
    "Copyright (c) 2003  Example Corp.";

    public static final String VERSION = ModuleVersion.register(
        	"$Id: PALSnapshots.java,v 1.6 2006/04/26 21:10:49 devuser Exp $");


	private static final LogHelper oLog = new LogHelper(PALSnapshots.class);

    
    /**
     * Set by the static initializer at the end of the class; getInstance reads it without locking.
     */
    private static PALSnapshots mInstance = null;
    private ArrayList mSnapshotList = null;

    // Constructors
    private PALSnapshots() {
        mSnapshotList = new ArrayList();
    }
    
    public static PALSnapshots getInstance() {
        return mInstance;
    }
    
    public synchronized void addSnapShot(LUSnapShot aSnapshot) {
        mSnapshotList.add(aSnapshot);
    }
    
    public synchronized List removeContent() {
        int nListSize = mSnapshotList.size();
        if(nListSize == 0) {
            // Callers must check for null; an empty queue never yields an empty list.
            return null;   // returning null as a signal that nothing has been done.
        }
        List listRetVal = mSnapshotList;
        // Swapping in a new list under the lock hands each snapshot to exactly one drain; later
        // additions land in the new list.
        mSnapshotList = new ArrayList();
        
        return listRetVal;
    }
	
	///////////////////////////////////////////////////////
	// Constants
	///////////////////////////////////////////////////////
	public static final String INTERVAL = "INTERVAL";
	public static final String PALCLEAR = "PALCLEAR";
    
	public static final String INITIALIZE = "INITIALIZE";
	public static final String TERMINATED= "TERMINATED";
	public static final String MERGED_AGENTS= "MERGED_AGENTS";
	public static final String PASSIVATED = "PASSIVATED";

  static
  {
    mInstance = new PALSnapshots();
  }
}
