package com.lanritec.platform.startup.taskexecutor;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.lanritec.belvarex.internal.bootstrap.phase2.util.StartupTimeTracker;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * A generic implementation of the startup task executor that can asynchronously load data which can be consumed at the
 * later stage. The data can be loaded first which can be consumed at later stages.
 */
public class StartupTaskExecutorImpl implements StartupTaskExecutor
{

    public final static String START_UP_THREAD_FORMAT = "StartUp-TaskExecutor";
    private static final String VERSION = ModuleVersion.register("$Id:$");
    /**
     * The Log helper.
     */
    private static final LogHelper oLog = new LogHelper(StartupTaskExecutorImpl.class);
    /**
     * Map of the tasks that needs to load the startup data
     */
    private final Map<String, Task> tasks;

    /**
     * The time tracker.
     */
    final StartupTimeTracker timeTracker;

    /**
     * The statup data executor configuration which contains the data to execute or not
     */
    private final StartupTaskExecutorConfig config;

    /**
     * Results of the executions. This is to get/await the data
     */
    private Map<String, Future<?>> results = null;

    /**
     * the executor service used to load the data
     */
    private ExecutorService executorService = null;

    /**
     * Constructor for the StartupTaskExecutorImpl class.
     *
     * @param tasks the map of Task class and its names that needs to be executed
     * @param config the config to determine whether the task should be run or not
     * @param timeTracker the startup time tracker
     */
    @Inject
    public StartupTaskExecutorImpl(@Named("StartupTasks") Map<String, Task> tasks, StartupTaskExecutorConfig config,
                                   StartupTimeTracker timeTracker)
    {
        this.tasks = tasks;
        this.config = config;
        this.timeTracker = timeTracker;
    }

    @Override
    public void executeTasks()
    {
        // only load the data if the config is enabled
        if (!config.isStartupTaskExecutorEnabled())
        {
            if (oLog.isInfoEnabled())
            {
                oLog.info("Execute start tasks is disabled via the config: " +
                          StartupTaskExecutorConfigImpl.SETTING_STARTUP_TASKEXECUTOR_ENABLED);
            }
            return;
        }

        // An enabled executor with no tasks is treated as a wiring error rather than a no-op.
        if (tasks == null || tasks.isEmpty())
        {
            throw new IllegalStateException("There are no registered start up tasks");
        }

        executeAllTasks();
    }

    /**
     * It will iterate the set of loading classes that need to be loaded during the start up and start to load the data
     * asynchronously using the threadpool executor service.
     */
    private void executeAllTasks()
    {
        if (oLog.isDebugEnabled())
        {
            oLog.debug("Submitting tasks for start up: " + tasks.keySet());
        }

        // The service is kept in a field so that shutDown can stop it later.
        executorService = getExecutorService();

        try
        {
            // Only tasks that are allowed to execute get a future, so a filtered-out name behaves
            // like an unknown name in getData.
            results = submitTasks(executorService, tasks);
            // Logged at forced level so the submitted task names appear even when info logging is
            // off.
            oLog.infoForced("Submitted tasks as part of startup task executor: " + results.keySet());
        }
        finally
        {
            //no new tasks are accepted; the submitted ones still run
            executorService.shutdown();
        }
    }

    /**
     * Will return the executor service object
     *
     * @return a cached thread pool with named threads
     */
    private ExecutorService getExecutorService()
    {
        // Every thread gets the same name, because the format has no placeholder.
        ExecutorService executorService = Executors.newCachedThreadPool(new ThreadFactoryBuilder()
                .setNameFormat(START_UP_THREAD_FORMAT).build());
        //keep five core threads alive in the cached pool
        ((ThreadPoolExecutor) executorService).setCorePoolSize(5);

        return executorService;
    }

    /**
     * Load the startup Tasks
     *
     * @param executor the executor the tasks are submitted to
     * @param tasksToExecute the tasks by name
     * @return the futures of the submitted tasks by task name
     */
    private Map<String, Future<?>> submitTasks(ExecutorService executor, Map<String, Task> tasksToExecute)
    {
        // Map keys are unique, so toMap never sees duplicate names. Each task is submitted while
        // the stream is collected.
        return tasksToExecute.entrySet().stream()
                .filter(entry -> entry.getValue().isAllowedToExecute())  // only execute if the task allowed to execute
                .map(this::createLoadDataTask)
                .collect(Collectors.toMap(LoadDataTask::getTaskName, executor::submit));
    }

    @Override
    public Supplier getData(String taskName)
    {

        // The lookup is deferred until get() is called. A supplier obtained before executeTasks
        // still works once the results exist.
        return () ->
        {
            // Null is returned when the executor is disabled, the task was filtered out, or
            // shutDown cleared the results.
            if (results == null || !results.containsKey(taskName))
            {
                return null;
            }
            else
            {
               // The time spent waiting is recorded under the task name with a "_WAIT" suffix,
               // apart from the "_DATA" execution time.
               return timeTracker.trackTime(() ->
                {
                    try
                    {
                        Future<?> future = results.get(taskName);
                        // The future is polled every 300 ms, so a result can arrive up to 300 ms
                        // before it is noticed. There is no upper bound on the wait.
                        while (!future.isDone())
                        {
                            //wait for the task completion
                            Thread.sleep(300);
                            if (oLog.isDebugEnabled())
                            {
                                oLog.debug(("Retrying... to get data for: " + taskName));
                            }
                        }
                        if (oLog.isDebugEnabled())
                        {
                            oLog.debug("Retrieving result for task: " + taskName);
                        }
                        // The future is already done here, so get() returns at once or throws the
                        // task's own exception.
                        return future.get();
                    }
                    catch (InterruptedException | ExecutionException e)
                    {
                        // The interrupt status is not restored after an InterruptedException; the
                        // caller just receives null.
                        oLog.warnForced("Startup Task Failed: " + taskName, e);
                        return null;//ignore the exception coming from here as it will again retry in main thread
                    }
                }, taskName + "_WAIT");
            }
        };

    }

    /**
     * Creates the callable that loads the data for the given entry
     * @param entry the entry to create the load data task
     * @return Object for the callable. This will load data
     */
    private LoadDataTask createLoadDataTask(Map.Entry<String, Task> entry)
    {
        return new LoadDataTask(entry.getKey(), entry.getValue());
    }


    @Override
    public void awaitForCompletion(String... tasks)
    {
        for (String task : tasks)
        {
            if(results != null && results.containsKey(task))
            {
                if (oLog.isInfoEnabled())
                {
                    oLog.info("Waiting for task " + task + "to complete.");
                }
                // The value is discarded; this call only blocks until the task finishes. Task
                // failures are logged, not thrown.
                getData(task).get();
                if (oLog.isInfoEnabled())
                {
                    oLog.info("Task " + task + "completed.");
                }
            }
        }
    }

    @Override
    public void shutDown()
    {

        // The results are cleared first, so any later getData call returns null instead of
        // blocking on a cancelled future.
        clearData();
        //shut down the executors
        if (executorService != null)
        {
            // Running tasks are interrupted. awaitTermination then blocks for up to 10 minutes for
            // them to stop.
            executorService.shutdownNow();
            try
            {
                executorService.awaitTermination(10, TimeUnit.MINUTES);
            }
            catch (InterruptedException e)
            {
                oLog.warnForced("Exception while loading task start up tasks", e);
            }
        }
    }

    /**
     * clear data in this class
     */
    private void clearData()
    {
        if (results != null)
        {
            results.clear();
            oLog.infoForced("Results in startup task executor cleared");
        }
    }
    /**
     * Callable that loads the data for a task
     */
    public class LoadDataTask implements Callable<Object> {

        /**
         * the task to execute
         */
        private final Task task;

        /**
         * the task name
         */
        private final String taskName;

        /**
         * Constructor to populate the task
         *
         * @param taskName the task name to load the data
         * @param task the task to load the data
         */
        public LoadDataTask(String taskName, Task task) {
            this.taskName = taskName;
            this.task = task;
        }

        /**
         * return the task name
         *
         * @return the task name
         */
        public String getTaskName() {
            return taskName;
        }

        @Override
        public Object call() throws Exception {
            // The execution time is recorded under the task name with a "_DATA" suffix.
            return timeTracker.trackTime(task::execute, taskName + "_DATA");
        }
    }

}
