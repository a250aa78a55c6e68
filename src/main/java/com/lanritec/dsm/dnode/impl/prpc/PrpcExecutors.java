package com.lanritec.dsm.dnode.impl.prpc;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Executors;

/**
 * An overload of the Executors factory methods
 * which provides executors where all threads are bound to a PRPC session.
 * <p>
 */
public class PrpcExecutors {

	/**
	 * Only static factory methods are offered, so the class is never instantiated.
	 */
	private PrpcExecutors() {}

	/**
	 * Create an ExecutorService which behaves in the same way as Executors.newCachedThreadPool.
	 * All threads created will be bound to the provided access group.
	 *
	 * @param accessGroup Optional access group for threads created by the executor.
	 * @param threadJobPrefix Prefix of the standard name for new threads.
     *
     * @return New cached thread pool.
     *
	 */
	public static ListeningExecutorService newCachedThreadPool(String accessGroup, String threadJobPrefix) {
		// The listening decorator lets callers attach callbacks to the returned futures, while the
		// PrpcThreadFactory gives each pool thread a session with the given access group and no
		// user.
		return MoreExecutors.listeningDecorator(
			Executors.newCachedThreadPool(new PrpcThreadFactory(accessGroup, threadJobPrefix))
		);
	}

	/**
	 * PrpcThreadFactory based overload of Executors.newFixedThreadPool.
	 * <p>
	 * Creates a thread pool that reuses a fixed number of threads operating off a shared unbounded queue.
	 * At any point, at most nThreads threads will be active processing tasks.
	 * If additional tasks are submitted when all threads are active, they will wait in the queue until a thread is available.
	 * If any thread terminates due to a failure during execution prior to shutdown, a new one will take its place
	 * if needed to execute subsequent tasks. The threads in the pool will exist until it is explicitly shutdown.
	 * </p><p>
	 * Created threads do not have access group assigned to them.
	 * </p>
	 *
	 *
	 * @param nThreads Number of threads to create.
     *
     * @return New fixed size thread pool.
     *
	 */
	public static ListeningExecutorService newFixedThreadPool(int nThreads) {
		// This passes an empty prefix and a null access group, so thread names come out as ":N",
		// where N is the shared counter.
		return newFixedThreadPool(null, "", nThreads);
	}

	/**
	 * PrpcThreadFactory based overload of Executors.newFixedThreadPool.
	 * <p>
	 * Creates a thread pool that reuses a fixed number of threads operating off a shared unbounded queue.
	 * At any point, at most nThreads threads will be active processing tasks.
	 * If additional tasks are submitted when all threads are active, they will wait in the queue until a thread is available.
	 * If any thread terminates due to a failure during execution prior to shutdown, a new one will take its place
	 * if needed to execute subsequent tasks. The threads in the pool will exist until it is explicitly shutdown.
	 * </p><p>
	 * Created threads do not have access group assigned to them.
	 * </p>
	 *
	 * @param threadJobPrefix Prefix of the standard name for new threads.
	 * @param nThreads Number of threads to create.
     *
     * @return New fixed size thread pool.
     *
	 */
	public static ListeningExecutorService newFixedThreadPool(String threadJobPrefix, int nThreads) {
		// The access group is null, so thread names follow the short "prefix:N" pattern with no
		// access group suffix.
		return newFixedThreadPool(null, threadJobPrefix, nThreads);
	}

	/**
	 * PrpcThreadFactory based overload of Executors.newFixedThreadPool.
	 * <p>
	 * Creates a thread pool that reuses a fixed number of threads operating off a shared unbounded queue.
	 * At any point, at most nThreads threads will be active processing tasks.
	 * If additional tasks are submitted when all threads are active, they will wait in the queue until a thread is available.
	 * If any thread terminates due to a failure during execution prior to shutdown, a new one will take its place
	 * if needed to execute subsequent tasks. The threads in the pool will exist until it is explicitly shutdown.
	 * </p>
	 * 
	 * @param accessGroup Optional access group for threads created by the executor.
	 * @param threadJobPrefix Prefix of the standard name for new threads.
	 * @param nThreads Number of threads to create.
     *
     * @return New fixed size thread pool.
     *
	 */
	public static ListeningExecutorService newFixedThreadPool(String accessGroup, String threadJobPrefix, int nThreads) {
		// A null user is passed explicitly, so this matches the two-argument PrpcThreadFactory
		// constructor without going through it.
		return MoreExecutors.listeningDecorator(
			Executors.newFixedThreadPool(nThreads, new PrpcThreadFactory(null, accessGroup, threadJobPrefix))
		);
	}
	/**
	 * PrpcThreadFactory based overload of Executors.newFixedThreadPool.
	 * <p>
	 * Creates a thread pool that reuses a fixed number of threads operating off a shared unbounded queue.
	 * At any point, at most nThreads threads will be active processing tasks.
	 * If additional tasks are submitted when all threads are active, they will wait in the queue until a thread is available.
	 * If any thread terminates due to a failure during execution prior to shutdown, a new one will take its place
	 * if needed to execute subsequent tasks. The threads in the pool will exist until it is explicitly shutdown.
	 * </p>
	 *
	 * @param userId ID of the user created threads should be initially bound to.
	 * @param accessGroup Optional access group for threads created by the executor.
	 * @param threadJobPrefix Prefix of the standard name for new threads.
	 * @param nThreads Number of threads to create.
     *
     * @return New fixed size thread pool.
     *
	 */
	public static ListeningExecutorService newFixedThreadPool(String userId, String accessGroup, String threadJobPrefix, int nThreads) {
		// The four-argument form is the only fixed pool variant that binds a user. The other fixed
		// pool overloads delegate here or to the three-argument factory with a null user.
		return MoreExecutors.listeningDecorator(
			Executors.newFixedThreadPool(nThreads, new PrpcThreadFactory(userId, accessGroup, threadJobPrefix))
		);
	}

	/**
	 * PrpcThreadFactory based overload of Executors.newSingleThreadExecutor.
	 * <p>
	 * Creates an Executor that uses a single worker thread operating off an unbounded queue.
	 * (Note however that if this single thread terminates due to a failure during execution prior to shutdown,
	 * a new one will take its place if needed to execute subsequent tasks.)
	 * Tasks are guaranteed to execute sequentially, and no more than one task will be active at any given time.
	 * Unlike the otherwise equivalent newFixedThreadPool(1) the returned executor is guaranteed not to be reconfigurable to use additional threads.
	 * <p>
	 * </p>
	 * Created threads do not have access group assigned to them.
	 * </p>
	 *
	 * @param threadJobPrefix Prefix of the standard name for new threads.
     *
     * @return New single-threaded Executor.
	 *
	 */
	public static ListeningExecutorService newSingleThreadExecutor(String threadJobPrefix) {
		// Both user and access group are null, so threads get the short name form, and
		// getUserForCurrentThread and getAccessGroupForCurrentThread return null inside tasks.
		return newSingleThreadExecutor(null, null, threadJobPrefix);
	}

	
	/**
	 * PrpcThreadFactory based overload of Executors.newSingleThreadExecutor.
	 * <p>
	 * Creates an Executor that uses a single worker thread operating off an unbounded queue.
	 * (Note however that if this single thread terminates due to a failure during execution prior to shutdown,
	 * a new one will take its place if needed to execute subsequent tasks.)
	 * Tasks are guaranteed to execute sequentially, and no more than one task will be active at any given time.
	 * Unlike the otherwise equivalent newFixedThreadPool(1) the returned executor is guaranteed not to be reconfigurable to use additional threads.
	 * <p>
	 * </p>
	 *
	 * @param accessGroup Optional access group for threads created by the executor.
	 * @param threadJobPrefix Prefix of the standard name for new threads.
     *
     * @return New single-threaded Executor.
	 *
	 */
	public static ListeningExecutorService newSingleThreadExecutor(String accessGroup, String threadJobPrefix) {
		// The user is null here, so only the access group is carried into the wrapped runnable.
		return newSingleThreadExecutor(null, accessGroup, threadJobPrefix);
	}
	
	/**
	 * PrpcThreadFactory based overload of Executors.newSingleThreadExecutor.
	 * <p>
	 * Creates an Executor that uses a single worker thread operating off an unbounded queue.
	 * (Note however that if this single thread terminates due to a failure during execution prior to shutdown,
	 * a new one will take its place if needed to execute subsequent tasks.)
	 * Tasks are guaranteed to execute sequentially, and no more than one task will be active at any given time.
	 * Unlike the otherwise equivalent newFixedThreadPool(1) the returned executor is guaranteed not to be reconfigurable to use additional threads.
	 * <p>
	 * 
	 * @param userId ID of the user created threads should be initially bound to.
	 * @param accessGroup Optional access group for threads created by the executor.
	 * @param threadJobPrefix Prefix of the standard name for new threads.
     *
     * @return New single-threaded Executor.
	 *
	 */
	public static ListeningExecutorService newSingleThreadExecutor(String userId, String accessGroup, String threadJobPrefix) {
		// Because the single thread is replaced after a failure, each replacement is again
		// produced by the same factory and keeps the same user, access group and prefix.
		return MoreExecutors.listeningDecorator(
			Executors.newSingleThreadExecutor(new PrpcThreadFactory(userId, accessGroup, threadJobPrefix))
		);
	}

	/**
	 * PrpcThreadFactory based overload of Executors.newSingleThreadExecutor.
	 * <p>
	 * Creates an Executor that uses a single worker thread operating off an unbounded queue.
	 * (Note however that if this single thread terminates due to a failure during execution prior to shutdown,
	 * a new one will take its place if needed to execute subsequent tasks.)
	 * Tasks are guaranteed to execute sequentially, and no more than one task will be active at any given time.
	 * Unlike the otherwise equivalent newFixedThreadPool(1) the returned executor is guaranteed not to be reconfigurable to use additional threads.
	 * <p>
	 * 
	 * @param userId ID of the user created threads should be initially bound to.
	 * @param accessGroup Optional access group for threads created by the executor.
	 * @param threadJobPrefix Prefix of the standard name for new threads.
	 * @param exceptionHandler Uncaught exception handler.
     *
     * @return New single-threaded Executor.
	 *
	 */
	public static ListeningExecutorService newSingleThreadExecutor(String userId, String accessGroup, String threadJobPrefix, Thread.UncaughtExceptionHandler exceptionHandler) {
		// The handler is set only on threads the factory creates. Exceptions from tasks submitted
		// through the listening service are captured in their futures and do not reach it.
		return MoreExecutors.listeningDecorator(
			Executors.newSingleThreadExecutor(new PrpcThreadFactory(userId, accessGroup, threadJobPrefix, exceptionHandler))
		);
	}

	/**
	 * PrpcThreadFactory based overload of Executors.newScheduledThreadPool
	 * <p>
	 * Creates a thread pool that can schedule commands to run after a given delay, or to execute periodically.
	 * </p>
	 *
	 * @param accessGroup Optional access group for threads created by the executor.
	 * @param threadJobPrefix Prefix of the standard name for new threads.
	 * @param corePoolSize Number of threads to keep in the pool, even if they are idle.
     *
     * @return New thread pool.
	 *
	 */
	public static ListeningScheduledExecutorService newScheduledThreadPool(String accessGroup, String threadJobPrefix, int corePoolSize) {
		// Every pool thread, including replacements, comes from the same factory, so all of them
		// share one user-less session configuration.
		return MoreExecutors.listeningDecorator(
			Executors.newScheduledThreadPool(corePoolSize, new PrpcThreadFactory(accessGroup, threadJobPrefix))
		);
	}

	/**
	 * PrpcThreadFactory based overload of Executors.newSingleThreadScheduledExecutor
	 * <p>
	 * Creates a single-threaded executor that can schedule commands to run after a given delay, or to execute periodically.
	 * Note that if this single thread terminates due to a failure during execution prior to shutdown,
	 * a new one will take its place if needed to execute subsequent tasks.
	 * Tasks are guaranteed to execute sequentially, and no more than one task will be active at any given time.
	 * Unlike the otherwise equivalent newScheduledThreadPool(1) the returned executor is guaranteed not to be reconfigurable to use additional threads.
	 * </p>
	 *
	 * @param accessGroup Optional access group for threads created by the executor.
	 * @param threadJobPrefix Prefix of the standard name for new threads.
     *
     * @return New executor which schedules tasks.
	 *
	 */
	public static ListeningScheduledExecutorService newSingleThreadScheduledExecutor(String accessGroup, String threadJobPrefix) {
		// The user is null here. Use the three-argument overload to bind a user to the scheduler
		// thread.
		return MoreExecutors.listeningDecorator(
			Executors.newSingleThreadScheduledExecutor(new PrpcThreadFactory(accessGroup, threadJobPrefix))
		);
	}

	/**
	 * PrpcThreadFactory based overload of Executors.newSingleThreadScheduledExecutor
	 * <p>
	 * Creates a single-threaded executor that can schedule commands to run after a given delay, or to execute periodically.
	 * Note that if this single thread terminates due to a failure during execution prior to shutdown,
	 * a new one will take its place if needed to execute subsequent tasks.
	 * Tasks are guaranteed to execute sequentially, and no more than one task will be active at any given time.
	 * Unlike the otherwise equivalent newScheduledThreadPool(1) the returned executor is guaranteed not to be reconfigurable to use additional threads.
	 * </p>
	 *
	 * @param userId ID of the user created threads should be initially bound to.
	 * @param accessGroup Optional access group for threads created by the executor.
	 * @param threadJobPrefix Prefix of the standard name for new threads.
     *
     * @return New executor which schedule tasks.
	 *
	 */
	public static ListeningScheduledExecutorService newSingleThreadScheduledExecutor(String userId, String accessGroup, String threadJobPrefix) {
		// Periodic tasks all run on this one thread, so they all execute under the same user and
		// access group.
		return MoreExecutors.listeningDecorator(
				Executors.newSingleThreadScheduledExecutor(new PrpcThreadFactory(userId, accessGroup, threadJobPrefix))
		);
	}

	/**
	 * PrpcThreadFactory based overload of Executors.newSingleThreadScheduledExecutor
	 * <p>
	 * Creates a single-threaded executor that can schedule commands to run after a given delay, or to execute periodically.
	 * Note that if this single thread terminates due to a failure during execution prior to shutdown,
	 * a new one will take its place if needed to execute subsequent tasks.
	 * Tasks are guaranteed to execute sequentially, and no more than one task will be active at any given time.
	 * Unlike the otherwise equivalent newScheduledThreadPool(1) the returned executor is guaranteed not to be reconfigurable to use additional threads.
	 * </p>
	 *
	 * @param threadJobPrefix Prefix of the standard name for new threads.
     *
     * @return New executor which schedule tasks.
	 *
	 */
	public static ListeningScheduledExecutorService newSingleThreadScheduledExecutor(String threadJobPrefix) {
		// A null access group makes the threads use the "prefix:N" name form with no access group
		// suffix.
		return MoreExecutors.listeningDecorator(
				Executors.newSingleThreadScheduledExecutor(new PrpcThreadFactory(null, threadJobPrefix))
		);
	}

}
