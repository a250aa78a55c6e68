package com.lanritec.dsm.dnode.impl.prpc;

import com.google.common.base.Throwables;
import com.lanritec.dsm.dnode.util.PrpcRunnable;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.session.external.PRSessionProvider;
import com.lanritec.belvarex.session.external.authorization.RequestDescriptor;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each created thread borrows its own batch requestor and PRPC thread for the whole run, and
 * returns them when the run ends.
 */
public class PrpcThreadFactory implements ThreadFactory {

	private static final Logger log = LoggerFactory.getLogger(PrpcThreadFactory.class);

	/**
	 * The counter is static, so thread numbers are unique across all factories, not per prefix.
	 */
	private static final AtomicLong COUNTER = new AtomicLong();	
	private static final String FORMAT = "%s:%d, Access group: [%s]";
	private static final String FORMAT_WITHOUT_AG = "%s:%d";

	private final String accessGroup;
	private final String threadJobPrefix;
	private final String userId;
	private final Thread.UncaughtExceptionHandler exceptionHandler;
	
    /**
     * PrpcThreadFactory which creates threads bound in the specified access group.
     *
     * @param accessGroup Optional access group for threads created by the factory.
     * @param threadJobPrefix Prefix of the standard name for new threads.
     */
    public PrpcThreadFactory(String accessGroup, String threadJobPrefix) {
        this(null, accessGroup, threadJobPrefix);
    }

	/**
	 * PrpcThreadFactory which creates threads bound in the specified user and access group.
	 * 
	 * @param userId Optional user bound to this thread. 
	 * @param accessGroup Optional access group for threads created by the factory.
	 * @param threadJobPrefix Prefix of the standard name for new threads.
	 */	
	public PrpcThreadFactory(String userId, String accessGroup, String threadJobPrefix) {
		this(userId, accessGroup, threadJobPrefix, null);
	}

	/**
	 * Constructs a new PrpcThreadFactory with the given user authentication, access group, thread name and exception handler.
	 * 
	 * @param userId Optional user bound to this thread. 
	 * @param accessGroup Optional access group for threads created by the factory.
	 * @param threadJobPrefix Prefix of the standard name for new threads.
	 * @param exceptionHandler Uncaught exception handler.
	 */
	public PrpcThreadFactory(String userId, String accessGroup, String threadJobPrefix, Thread.UncaughtExceptionHandler exceptionHandler) {
		this.accessGroup = accessGroup;
		this.userId = userId;
		this.threadJobPrefix = threadJobPrefix;
		this.exceptionHandler = exceptionHandler;
	}
		
	/**
	 * Helper used internally to retrieve the user bound to the current thread.
	 * 
	 * @return User bound to the current thread if current thread was created
	 *         by thread factory.
	 *         Null otherwise.
	 */
	public static String getUserForCurrentThread() {
		Thread thread = Thread.currentThread();
		if (thread instanceof PrpcThread) {
			return ((PrpcThread)thread).getUser();
		} else {
			return null;
		}
	}
	
	/**
	 * Helper used internally to retrieve the access group bound to the current thread.
	 * 
	 * @return Access group bound to the current thread if current thread was created
	 *         by thread factory.
	 *         Null otherwise.
	 */
	public static String getAccessGroupForCurrentThread() {
		Thread thread = Thread.currentThread();
		if (thread instanceof PrpcThread) {
			return ((PrpcThread)thread).getAccessGroup();
		} else {
			return null;
		}
	}	

    /**
     * Creates a "wrapper" thread configured to provide PRPC resources to the runnable.
     *
     * @param runnable Work that requires PRPC session.
     */
	@Override
    public Thread newThread(Runnable runnable) {

		// The counter is incremented only on the branch that runs, so each thread consumes exactly
		// one number. For example, "Job:7, Access group: [AG]" or "Job:7".
		String threadName = StringUtils.isNotBlank(accessGroup) ?
				String.format(FORMAT, threadJobPrefix, COUNTER.getAndIncrement(), accessGroup):
				String.format(FORMAT_WITHOUT_AG, threadJobPrefix, COUNTER.getAndIncrement());

        // A new ThreadGroup is created per thread. The thread is a daemon, so pool threads do not
        // keep the JVM alive.
        Thread thread = new PrpcThread(new ThreadGroup(threadJobPrefix), threadName, runnable);
        thread.setDaemon(true);
		if (exceptionHandler != null) {
			thread.setUncaughtExceptionHandler(exceptionHandler);
		}
        return thread;
    }

    private final class PrpcThread extends Thread {

        private final PrpcRunnable<Void> runnable;
        private final String name;

        private PrpcThread(ThreadGroup threadGroup, String name, Runnable runnable) {
            super(threadGroup, name);
            // The name is kept separately so that interrupt logging can use it even if the Thread
            // name is later changed.
            this.name = name;
            // Gaining privileged (prpc) context
            this.runnable = PrpcRunnable.fromRunnable(runnable, userId, accessGroup);
        }


        @Override
        public void run() {

            // Operations bellow are heavy weight (expensive),
            // we should only run them when really need it,
            // this is case with PrpcRunnable.
            final PRSessionProvider session = PREngineProvider.getSession();

            final RequestDescriptor requestDescriptor
                    = new RequestDescriptor(PRRequestor.RequestorType.BATCH, TenantIdentifier.oDefaultShared);

            // This runs on the new thread itself, so the session lookup costs occur when the
            // thread starts, not when the factory creates it.
            final IPRRequestor requestor = (IPRRequestor) session.borrowRequestor(requestDescriptor);
            requestor.setDeleteTimeout(0);
            final IPRThread thread = (IPRThread) requestor.getOrCreateThread("STANDARD", false, true);

            // The PRPC thread must be placed in ThreadContainer before the task runs, so that code
            // such as PrpcSettingsProvider.getDatabase finds it.
            ThreadContainer.put(thread);
            final IExecutable tools = session.getExecutableInstance(thread);
            thread.updateContext(tools);

            try {
                runnable.execute(tools);
            } catch (Exception e) {
                // The exception is rethrown unchecked and terminates the thread. The finally block
                // still returns the thread and the requestor.
                Throwables.propagate(e);
            } finally {
                // The thread is returned before the requestor that owns it. Keep this order.
                session.returnThread(thread);
                session.returnRequestor(requestor);
            }
        }

        @Override
        public void interrupt() {
            super.interrupt();
            log.debug("Thread interrupted [{}]", name );
        }

        public String getUser() {
            return userId;
        }

        public String getAccessGroup() {
            return accessGroup;
        }
    }

    /**
     * This exception is thrown when we are not able to bind thread to PRPC session.
     */	
	public static class UnauthenticatedThreadException extends RuntimeException {

		private static final long serialVersionUID = -3233230364408492951L;

		/**
		 * Creates new UnauthenticatedThreadException.
		 * 
		 * @param accessGroup Access group.
		 * @param userId Requested operator.
		 * @param e Root cause.
		 */
		public UnauthenticatedThreadException(String accessGroup, String userId, Throwable e) {
			// A blank user leaves the user out of the message, and the access group is always
			// included, even when it is null.
			super(StringUtils.isBlank(userId) ?
					String.format("Could not authenticate thread with access group [%s]", accessGroup):
					String.format("Could not authenticate thread with access group [%s] and user [%s]", accessGroup, userId)
					, e);
		}

	}

}
