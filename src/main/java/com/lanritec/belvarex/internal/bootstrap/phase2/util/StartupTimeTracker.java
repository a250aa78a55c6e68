/*
 * Records how long named startup tasks take, per thread, in a shared concurrent map held by a
 * singleton. Callers wrap work in trackTime, or call start and then end on the same thread,
 * because the key combines thread id and task name. details prints the records sorted by start
 * time, then empties the map and drops the singleton, so the next getInstance starts afresh.
 */
package com.lanritec.belvarex.internal.bootstrap.phase2.util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class StartupTimeTracker
{
	private static final String VERSION = "$Id: StartupTimeTracker.java $";

	public static final String SERVER_STARTUP_TIME = "TOTAL_SERVER_STARTUP_TIME";
	public static final String VTABLE_INITIALIZATION = "INITIALIZE_VIRTUAL_TABLE";
	public static final String CMAP_INITIALIZATION = "INITIALIZE_CLASSMAP";

	private ConcurrentMap<String, TaskRecord> startUpTimeMap = new ConcurrentHashMap<>();

	private static StartupTimeTracker startUpTimeTrackerInstance = new StartupTimeTracker();

	private StartupTimeTracker() {
	}

	public static StartupTimeTracker getInstance()
	{
		// Rebuilds the instance after cleanup has set it to null, so tracking can resume after
		// details.
		if(startUpTimeTrackerInstance == null)
		{
			startUpTimeTrackerInstance = new StartupTimeTracker();
		}
		return startUpTimeTrackerInstance;
	}

	/**
	 * end runs in finally, so the time is recorded even when the supplier throws.
	 */
	public <T> T trackTime(Supplier<T> taskRunner, String taskName)
	{
		StartupTimeTracker.getInstance().start(taskName);
		try
		{
			return taskRunner.get();
		}
		finally
		{
			StartupTimeTracker.getInstance().end(taskName);
		}
	}

	public abstract static class TimeTracker<T>
	{

		public void trackTime(String task)
		{
			StartupTimeTracker.getInstance().start(task);
			try
			{
				runTask();
			}
			finally
			{
				StartupTimeTracker.getInstance().end(task);
			}
		}

		abstract protected T runTask();
	}

	public void start(String task)
	{
		String key = makeKeyUsingCurrentThread(task);
		// putIfAbsent keeps the first start time if a task is started twice on one thread before
		// the map is cleared.
		startUpTimeMap.putIfAbsent(key, new TaskRecord(task, System.currentTimeMillis(), 0));
	}

	public void end(String task)
	{
		String key = makeKeyUsingCurrentThread(task);
		TaskRecord taskRecord = startUpTimeMap.get(key);
		if(taskRecord != null)
		{
			taskRecord.end = System.currentTimeMillis();
			// Example: start 1000 and end 1250 give a duration of 250 ms; a second end overwrites
			// this with a later time.
			taskRecord.duration = taskRecord.end - taskRecord.start;
		}

	}

	void log(String task, long start, long end)
	{
		String key = makeKeyUsingCurrentThread(task);
		startUpTimeMap.putIfAbsent(key, new TaskRecord(task, start, end));
	}

	/**
	 * Thread id 1 and task INITIALIZE_CLASSMAP give the key 1_INITIALIZE_CLASSMAP.
	 */
	public String makeKeyUsingCurrentThread(String task)
	{
		return String.format("%s_%s", Thread.currentThread().getId(), task);
	}

	public String details()
	{
		String mapAsString =
				startUpTimeMap.entrySet().stream().filter(entry -> !entry.getKey().endsWith(SERVER_STARTUP_TIME))
						.sorted((o1, o2) -> (int) (o1.getValue().start - o2.getValue().start))
						.map(entry -> prepareEntry(entry.getValue()))
						.collect(Collectors.joining("\n", "\nThread, Task, Start, End, Duration(ms)\n", "\n"));

		mapAsString = appendServerStartupTime(mapAsString);
		cleanup();
		return mapAsString;
	}

	private String prepareEntry(TaskRecord value)
	{
		return value.toString();
	}

	private String appendServerStartupTime(String details)
	{
		// The total startup record is appended last and only when the calling thread recorded it.
		String serverStartupKey = makeKeyUsingCurrentThread(SERVER_STARTUP_TIME);
		if(startUpTimeMap.containsKey(serverStartupKey))
		{
			details = details.concat(prepareEntry(startUpTimeMap.get(serverStartupKey)));
		}
		return details;
	}

	private void cleanup()
	{
		startUpTimeMap.clear();
		startUpTimeTrackerInstance = null;
	}

	class TaskRecord
	{
		/**
		 * Set at construction, so it names the thread that called start or log.
		 */
		String threadName = Thread.currentThread().getName();
		String task;
		long start, end, duration;

		public TaskRecord(String task, long start, long end)
		{
			this.task = task;
			this.start = start;
			this.end = end;
			this.duration = end - start;
		}

		public String toString()
		{
			return String.join(",", threadName, task, String.valueOf(start), String.valueOf(end),
					String.valueOf(duration));
		}
	}

}
