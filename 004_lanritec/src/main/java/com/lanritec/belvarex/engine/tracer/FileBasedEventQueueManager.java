/*
 * Manages file-based tracer queues on disk, each stored as a directory named after its source id
 * under FileBasedEventQueue.TRACER_PATH. destroyQueue deletes one directory and the files in it.
 * destroyAllQueues and destroySessionlessQueues list the root and call destroyQueue for each queue
 * they select, the latter keeping protected names and recently modified queues. createBuilder
 * hands out a FileBasedOutputStreamBuilder for a source.
 */
package com.lanritec.belvarex.engine.tracer;

import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.util.OutputStreamBuilder;

import java.util.List;

public class FileBasedEventQueueManager implements TracerEventQueueManager
{
	public static final String COPYRIGHT = "Copyright (c) 2007  Pegasystems Inc.";
	public static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: FileBasedEventQueueManager.java,v 1.4 2007/02/13 19:36:17 rroe Exp $");

	// cached class reference used to create the logger
	static Class fileBasedEventQueueManagerClass;

	private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(fileBasedEventQueueManagerClass == null ? fileBasedEventQueueManagerClass = loadClass("com.lanritec.belvarex.engine.tracer.FileBasedEventQueueManager") : fileBasedEventQueueManagerClass);

	/**
	 * Deletes the files directly inside the source's directory, then the directory; a null or
	 * empty sourceId returns false without touching disk.
	 */
	public boolean destroyQueue(String sourceId)
	{
		long fileSize = 0;
		if (sourceId != null && sourceId.length() > 0)
		{
			PRFile directory = new PRFile(FileBasedEventQueue.TRACER_PATH + sourceId);
			if (directory.exists())
			{
				if (directory.isDirectory())
				{
					PRFile[] files = directory.listFiles();
					for (int i = 0; i < files.length; i++)
					{
						// The sizes of the deleted files are summed only for the debug log.
						fileSize = fileSize + files[i].length();
						files[i].delete();
					}
				}
				directory.delete();
			}
			if (oLog.isDebugEnabled() && fileSize > 0)
			{
				oLog.debug("QUEUESIZE for " + sourceId + " is " + fileSize);
			}
			// Success means the directory is gone afterwards, so a source with no directory also
			// returns true.
			return !directory.exists();
		}
		return false;
	}

	public OutputStreamBuilder createBuilder(String sourceId)
	{
		return new FileBasedOutputStreamBuilder(sourceId);
	}

	public boolean destroyAllQueues()
	{
		PRFile directory = new PRFile(FileBasedEventQueue.TRACER_PATH);
		boolean success = true;
		if (directory.exists() && directory.isDirectory())
		{
			PRFile[] queueDirs = directory.listFiles();
			for (int i = 0; i < queueDirs.length; i++)
			{
				// destroyQueue is called for every directory, even after an earlier deletion
				// has failed.
				success = destroyQueue(queueDirs[i].getName()) && success;
			}
		}
		return success;
	}

	/**
	 * Removes every queue directory not named in protectedList whose newest file is older than
	 * timeout; a null list protects none, and the result is false if any removal left its
	 * directory behind.
	 */
	public boolean destroySessionlessQueues(List protectedList, long curTime, long timeout)
	{
		PRFile directory = new PRFile(FileBasedEventQueue.TRACER_PATH);
		boolean success = true;
		if (directory.exists() && directory.isDirectory())
		{
			PRFile[] queueDirs = directory.listFiles();
			for (int i = 0; i < queueDirs.length; i++)
			{
				if (queueDirs[i].isDirectory())
				{
					if (protectedList == null || !protectedList.contains(queueDirs[i].getName()))
					{
						PRFile[] queueFiles = queueDirs[i].listFiles();
						long lastUpdate = 0;
						// lastUpdate ends as the newest modification time among the directory's
						// files.
						for (int j = 0; j < queueFiles.length; j++)
						{
							if (queueFiles[j].lastModified() > lastUpdate)
							{
								lastUpdate = queueFiles[j].lastModified();
							}
						}
						// E.g. curTime 10000, newest file 4000 and timeout 5000 give 6000 > 5000,
						// so the queue is removed; an empty directory keeps lastUpdate at 0 and is
						// never removed.
						if (lastUpdate != 0 && curTime - lastUpdate > timeout)
						{
							success = destroyQueue(queueDirs[i].getName()) && success;
						}
					}
				}
			}
		}
		return success;
	}

	static Class loadClass(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
