/*
 * Runs startup tasks on their own thread in the web tier, or inline elsewhere. Web-tier tasks are
 * tracked in a static array of StartupTaskStatus indexed by action ordinal. Outcomes arrive
 * through markFinishStartupTask, and awaitStartupTasks blocks on each registered entry. It then
 * throws a PRRuntimeException for the first waited-on action whose status is false. A separate
 * concurrent map counts retries per action type.
 */
package com.lanritec.belvarex.session.internal.async.startup;

import com.lanritec.belvarex.internal.bootstrap.phase2.util.StartupTimeTracker;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.session.external.PRSessionProvider;
import com.lanritec.belvarex.session.external.async.IStartupTask;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 ** Utility class for running and monitoring of startup tasks
 ** 
 */
public class StartupTaskUtil {
    public static final LogHelper oLog = new LogHelper(IStartupTask.class);
    
    public static final String WAIT_TIME = "WAIT_TIME";

    private static final String VERSION = ModuleVersion.register("$Id: StartupTaskUtil.java 157749 2015-10-09 09:00:02Z DevUserB $"); 
           
    /**
     * Retry counts are keyed by action type, and an entry appears on the first read or increment.
     */
    private static final Map<IStartupTask.ACTION, Integer> RETRY_COUNT  = new ConcurrentHashMap<IStartupTask.ACTION, Integer>();
    
    /**
	 * Status of every registered task, indexed by the ordinal of its action.
	 */
	protected static volatile StartupTaskStatus[] mTaskStatus;
	
	/**
	 * Flag for if the tasks are done
	 */
	protected static boolean sAllTasksComplete;
	
	/**
	 * Flag for if any task has a problem
	 */
	protected static boolean sAnyTaskHasError;
	
	/**
	 * Error reported by a task.
	 */
	protected static Throwable sAnyTaskError;
	
	//Counter to append to task name to uniquely identify the time taken
	private static int waitCounter = 0;
    
    public static void runTask(final IStartupTask.ACTION aAction) {
    	IStartupTask task = StartupTaskFactory.getStartupTask(aAction);
    	
    	// In the web tier the status is registered before the thread starts, so awaitStartupTasks
    	// already sees the entry and blocks on it. Otherwise the task runs on the calling thread
    	// and no status is registered.
    	if (PRSessionProvider.bWebTier) {
    		//Register task as in-progress 
    		StartupTaskUtil.registerStartupTask(aAction);
			
    	    if (oLog.isInfoEnabled()) {
    	    	oLog.info("StartupTaskUtil : " + aAction + " in web-tier.");
    	    }
    	    
    	    Thread lThread = new Thread(task);
    	    lThread.setName("StartupTaskUtil " + aAction);
    	    lThread.start();
    	} else {
    		task.runTask();
    	}
    }
    
    public static Integer getRetryCount(final IStartupTask aStartupTask) {    	
    	Integer count = RETRY_COUNT.get(aStartupTask.getType());
    	
    	// A missing entry is stored as 0, so the first call for a type returns 0.
    	if (null == count) 
    		RETRY_COUNT.put(aStartupTask.getType(), 0);
    	
    	return RETRY_COUNT.get(aStartupTask.getType());
    }
    
    public static void incrementRetryCount(final IStartupTask aStartupTask) {    	
    	Integer count = RETRY_COUNT.get(aStartupTask.getType());
    	
    	// An absent type is stored as 0 rather than 1, and a stored 1 becomes 2.
    	if (null == count) 
    		RETRY_COUNT.put(aStartupTask.getType(), 0);
    	else 
    		RETRY_COUNT.put(aStartupTask.getType(), ++count);
    }
      
    /**
     * Waits for all StartupTasks to complete
     */
    public static void awaitStartupTasks() {
		waitCounter++;
		// The key is WAIT_TIME plus the call number, for example WAIT_TIME_3 on the third call.
		// The end call in the finally block builds the same key.
		StartupTimeTracker.getInstance().start(String.format("%s_%d", WAIT_TIME, waitCounter));
				
    	try {
    		oLog.infoForced("Awaiting for StartupTasks (parallel cache loading to finish)...");
    		
    		// Waits on entries in ordinal order, skipping slots that hold null because they were
    		// never registered.
    		for (StartupTaskStatus taskStatus : mTaskStatus) {
        				if (null != taskStatus)
        					taskStatus.await();
    		}
    	} catch (InterruptedException e) {
    		// An interrupt is rethrown unchecked, and the failure check below is then skipped.
    		throw new PRRuntimeException(e);
    	} finally {
	    	StartupTimeTracker.getInstance().end("WAIT_TIME_" + waitCounter);
    	}
    			
		oLog.infoForced("All registered 'StartupTasks' (parallel cache loading) have finished.");
        
		int i=0;
		// The counter i follows the array index, which is the action ordinal, so values()[i] names
		// the failed action. Only the first failing entry is reported.
		for (StartupTaskStatus taskStatus: mTaskStatus) {
			if (null != taskStatus) {
    			if (!taskStatus.getStatus() && taskStatus.isWaitForCompletion()) {
    				String message = "Startup Task: [" + IStartupTask.ACTION.values()[i] + "] has failed after retries or with error";
    				if (taskStatus.getProblem() != null) 
    					throw new PRRuntimeException(message, taskStatus.getProblem());
    				else
    					throw new PRRuntimeException(message);
    			}
			}
			i++;
		}
    }

    
    public static void registerStartupTask(final IStartupTask.ACTION action) {
    	// A second registration for the same action keeps the existing status and latch.
    	if (mTaskStatus[action.ordinal()] != null)
    		return;
    	
    	// Just-in-time creation
    	StartupTaskStatus startupTaskStatus = new StartupTaskStatus(action);
    	mTaskStatus[action.ordinal()] = startupTaskStatus; 
    }
    	
	
	public static void markFinishStartupTask(final IStartupTask.ACTION action, final Boolean status) {
		markFinishStartupTask(action, status, null);		
	}
	
	public static void markFinishStartupTask(final IStartupTask.ACTION action, final Boolean status, final Throwable problem) {
		
		// Actions with no registered status are ignored, such as those run inline outside the web
		// tier.
		if (null != mTaskStatus[action.ordinal()]) {
			StartupTaskStatus taskStatus = mTaskStatus[action.ordinal()];
			taskStatus.setStatus(status);
			// The status is set before the latch is released, so threads woken from await read the
			// reported value.
			taskStatus.countDown();
			
			// The cause is kept only for a failed outcome.
			if (!status && problem != null) 
				taskStatus.setProblem(problem);
		}
	}
	
	public static StartupTaskStatus getStartupTaskStatus(final IStartupTask.ACTION action) {
		StartupTaskStatus taskStatus = mTaskStatus[action.ordinal()];
		return taskStatus; 
	}
	
	static {
		// One slot per action constant, each null until registerStartupTask fills it.
		mTaskStatus = new StartupTaskStatus[IStartupTask.ACTION.values().length];
	}
}
