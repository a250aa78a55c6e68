package com.lanritec.belvarex.monitor.internal.pal;

import com.lanritec.belvarex.monitor.external.pal.LUSnapShot;
import com.lanritec.belvarex.monitor.external.pal.PALSnapshots;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.KeybasedLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Contains a list of PAL snapshots.
 * 
 */
public class PALSnapshotsImpl implements PALSnapshots
{
    private static final String VERSION = ModuleVersion.register("$Id: PALSnapshotsImpl.java 596 2009-10-05 15:57:42Z developer4 $");
    private final static LogHelper oLog = new LogHelper(PALSnapshotsImpl.class);

	private static PALSnapshots mInstance = null;
	private ArrayList mSnapshotList = null;
	private Map<String, List<LUSnapShot>> mQueueProcessorSnapshots = null;
	private ReentrantReadWriteLock mlock = new ReentrantReadWriteLock();
	private final KeybasedLock qpNames = new KeybasedLock();

	static
	{
		/* Create an instance of PALSnapshots. */
		mInstance = new PALSnapshotsImpl();
	}

	/**
	 * Constructor - internal use only!
	 */
	private PALSnapshotsImpl()
	{
		mSnapshotList = new ArrayList();
		mQueueProcessorSnapshots = new HashMap<String, List<LUSnapShot>>();
	}

	/**
	 * The singleton accessor.
	 * 
	 * @return - the singleton instance
	 */
    public static PALSnapshots getInstance()
	{
		return mInstance;
	}

	/**
	 * Add a snapshot to the end of the list.
	 * @param aSnapshot
	 */
	public synchronized void addSnapShot(LUSnapShot aSnapshot)
	{
		mSnapshotList.add(aSnapshot);
	}

	/**
	 * Remove content of list, clear it and return it as a list.
	 * 
	 * @return a list of PAL snapshots, or null if there are none
	 */
	public synchronized List removeContent()
	{
		int nListSize = mSnapshotList.size();

		// Returns null, not an empty list, when nothing has been collected.
		if (nListSize == 0)
			return null;

		// The list itself is handed over and a fresh one takes its place, so callers own the
		// returned list.
		List listRetVal = mSnapshotList;
		mSnapshotList = new ArrayList<LUSnapShot>();

		return listRetVal;
	}

	@Override
	public void addQueueProcessorSnapShot(String queueProcessorName, LUSnapShot aSnapshot) 
	{
		// get a readLock to prevent add, if remove is in progress.
		mlock.readLock().lock();
		qpNames.lock(queueProcessorName);

		try
		{
			// Adds for different names can run at the same time, because the key lock covers only
			// one name, so access to the shared HashMap is synchronized on the map.
			List<LUSnapShot> snapshotsForQP;
			synchronized (mQueueProcessorSnapshots)
			{
				snapshotsForQP = mQueueProcessorSnapshots.get(queueProcessorName);
				if (null == snapshotsForQP)
				{
					snapshotsForQP = new ArrayList<LUSnapShot>();
					mQueueProcessorSnapshots.put(queueProcessorName, snapshotsForQP);
				}
			}
			snapshotsForQP.add(aSnapshot);
		}
		finally
		{
			qpNames.unlock(queueProcessorName);
			mlock.readLock().unlock();
		}
	}

	@Override
	public Map<String, List<LUSnapShot>> getQueueProcessorSnapshotsAndClear()
	{
		// get a write lock to prevent add, if removal is in progress.
		mlock.writeLock().lock();

		try
		{
			Map<String, List<LUSnapShot>> qpSnapshots = mQueueProcessorSnapshots;
			// The caller receives the old map, and later adds go into the new one.
			mQueueProcessorSnapshots = new HashMap<String, List<LUSnapShot>>();
			
			return qpSnapshots;
		}
		finally
		{
			mlock.writeLock().unlock();
		}
	}
}
