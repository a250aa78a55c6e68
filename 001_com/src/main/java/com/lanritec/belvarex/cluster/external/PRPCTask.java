/*
 * Packages a job class name and a serializable payload, along with the tenant and user taken from
 * the creating thread, so the job can run as a distributed task on another node. The constructor
 * reads that context from ThreadContainer when the task is created. call() later instantiates the
 * job by reflection and either executes it directly or hands this object, as the EngineRunnable,
 * to a locked "BATCH" requestor in the stored tenant. The requestor then invokes run(), which
 * prepares a thread and authentication and executes the job passed to it as the first input.
 */
package com.lanritec.belvarex.cluster.external;

import com.google.common.base.MoreObjects;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.authorization.PegaAuthorization;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.session.Job;
import com.lanritec.belvarex.pub.session.UnauthenticatedJob;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.EngineRunnable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.remoteexecution.Task;

import java.io.Serializable;
import java.util.Map;

/***
 * Executes in-pega processing as a distributed task
 *
 */
public final class PRPCTask<P extends Serializable, R extends Serializable> implements Task, EngineRunnable
{

    /**
     * All versions.
     */
    private static final long serialVersionUID = -4146543817029120124L;

    /**
     * The version.
     */
    private static final String VERSION = ModuleVersion.register("$Id: PRPCTask.java 194494 2016-05-25 12:09:27Z JaneDoe $");

    /**
     * The Logger
     */
    private static final LogHelper oLog = new LogHelper(PRPCTask.class);

    /**
     * The classname of the job to execute. This class must conform to Job<R>.
     */
    private final String  className;

    /**
     * The data passed to the job when it executes.
     */
    private final P       jobData;

    /**
     * The PRPC user name identifier. As needed, this can be used to produce a thread with a
     * requestor that is authenticated as this id.
     */
    private final String  userId;

    /**
     * The PRPC access group that will be assumed by the requestor ID that processes this task.
     */
    private final String  accessGroup;

    /**
     * The tenant from which this task originated. Processing will be hosted within the same tenant.
     */
    private final String  mTenantName;

    /**
     * Ctor to force field initialization
     */
    public PRPCTask (String className, P jobData)
    {
        // This default tenant is used when there is no current thread, or when the requestor
        // reports a null tenant name.
        String tenantName = "shared";

        // With a current thread, the tenant and user name come from its requestor and are stored
        // in final fields, so they travel with the serialized task to the executing node.
        if (ThreadContainer.get() != null)
        {
            IPRThread thread = (IPRThread) ThreadContainer.get();
            if (thread != null)
            {
                tenantName = thread.getRequestor().getTenantIdentifier().getTenantName();
                if(tenantName == null)
                {
                  oLog.infoForced("Null tenant name, defaulting to Shared");
                  tenantName = "shared";
                }
            }

            PRRequestor requestor = ThreadContainer.get().getRequestor();

            // The user name is read whether or not the requestor is authenticated; run() forces
            // authentication as this id whenever it is not blank.
            userId = ((IPRRequestor)requestor).getAuthentication().getUserName();

            // This constructor always sets it to null; run() switches the access group only when
            // the value is non-empty.
            accessGroup = null;
            String  requestorType = requestor.getTypeName();

            // This block only logs; the guard avoids building the requestor details when debug
            // logging is off.
            if (oLog.isDebugEnabled())
            {
                oLog.debug("userId: %s", userId );
                oLog.debug("requestorType: %s", requestorType );
                oLog.debug("requestorID: %s", requestor.getId());
                oLog.debug("UserName of Requestor: %s", ((IPRRequestor)requestor).getAuthentication().getUserName());
                oLog.debug("Requestor Authentication state: %s", ((IPRRequestor)requestor).getAuthentication().isAuthenticated());
            }
        }
        else
        {
            // Without a current thread the task carries no user, so run() leaves the executing
            // requestor's authentication as it is.
            userId       = null;
            accessGroup  = null;
            String requestorType = null;
        }

        mTenantName    = tenantName;
        this.className = className;
        this.jobData   = jobData;

    }

    /**
     * Executes the job on the node where this is hosted. Unauthenticated jobs run directly;
     * other jobs run within a locked batch requestor of the originating tenant.
     *
     *
     * @return the job's result, or null if the job could not be instantiated.
     */
    @SuppressWarnings("unchecked")
    @Override
    public R call() throws Exception
    {
        Job<P,R> job;

        // This is null when the class cannot be loaded or instantiated (see instantiateJob).
        job = instantiateJob();

        // instanceof is false for null, so a failed instantiation falls through to the null check
        // below. Unauthenticated jobs run on the calling thread with no requestor, tenant switch
        // or background status check.
        if (job instanceof UnauthenticatedJob)
        {
            return job.execute(jobData);
        }

        // The job is passed as the only element of the inputs array, which run() reads back as
        // aInputs[0]; this task is passed as the runnable, and the requestor is opened in the
        // tenant stored at construction.
        if (null != job)
        {
            // at this point we know we have a valid job object

            Object result = PREngineProvider.getSession().doWithRequestorLocked(
                    "BATCH",
                    0,
                    -1L,
                    this,
                    null,
                    new Object[] { job },
                    null,
                    this,
                    true,
                    false,
                    new TenantIdentifier(mTenantName));

            // This cast to the erased R checks nothing at runtime, so a value of the wrong type
            // fails only where the caller uses it as R.
            return (R)result;

        }
        else
        {
             return null;
        }
    }

    /**
     * Expects aInputs[0] to hold the Job that call() supplies; aBase1, aBase2 and aInfo are not
     * read.
     */
    @Override
    public Object run(IPRRequestor aRequestor, Object aBase1, Object aBase2, Object[] aInputs, Map aInfo)
    {

        // When the node's background processing status is not good, the method returns null and
        // the job is not executed.
        if (!PREngineProvider.getSession().getBackgroundProcessingStatus().isStatusGood())
        {
            oLog.error("Background tasks are not allowed to run on this node");
            return null;
        }

        // Makes sure the requestor has a "STANDARD" thread, so the job has a thread context to run
        // in.
        PRThread theThread = aRequestor.getOrCreateThread("STANDARD", false, true);

        // A thread already in ThreadContainer is kept; the requestor's thread is put there only
        // when the container is empty.
        if (null == ThreadContainer.get())
        {
            ThreadContainer.put(theThread);
        }

        aRequestor.setDeleteTimeout(0);


        // Authentication is forced as the user captured at construction; a null or blank user
        // leaves the requestor's authentication unchanged.
        if(StringUtils.isBlank(userId) == false)
        {
            aRequestor.getAuthentication().forceAuthentication(userId, true);

            if (null != accessGroup && accessGroup.length() > 0)
            {
                try
                {
                    ((PegaAuthorization) theThread.getAuthorization()).replaceAccessGroup(theThread, accessGroup);
                }
                catch (PRException ex)
                {
                    oLog.error(ex, "Distributed Batch Requestor unable to switch to access group: '%s' to execute: '%s'",
                            accessGroup,
                            className );

                    // If the access group switch fails, the task returns null instead of executing
                    // the job.
                    return null;
                }
            }
        }

        // The job instance comes from the inputs and is not loaded again; its payload is this
        // task's jobData.
        @SuppressWarnings("unchecked")
        Job<P,R> job = (Job<P,R>)(aInputs[0]);

        return job.execute(jobData);
    }

    /**
     * Loads className with Class.forName and creates an instance through its accessible
     * no-argument constructor. Load and instantiation failures are logged and give null. A loaded
     * class that does not implement Job makes the cast throw ClassCastException to the caller.
     */
    @SuppressWarnings("unchecked")
    private Job<P, R> instantiateJob()
    {
        Class<?> clazz = null;

        try
        {
            clazz = Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            oLog.error(e, "Failed to load class '%s'.", className);
            clazz = null;
        }

        if (null == clazz)
        {
            return null;
        }

        Job<P, R> newInstance = null;

        try
        {
            // Class.newInstance also passes on any exception thrown by the constructor itself, and
            // the catch clauses below do not handle those.
            newInstance = (Job<P, R>) clazz.newInstance();
        }
        catch (InstantiationException e)
        {
            oLog.error(e, "Failed to instantiate class '%s'.", className);
        }
        catch (IllegalAccessException e)
        {
            oLog.error(e, "Access Failure on class '%s' during instantiation.", className);
        }

        return newInstance;
    }

    @Override
    public String getClassName()
    {
        return className;
    }

    @Override
    public P getJobData()
    {
        return jobData;
    }

    @Override
    public String toString()
    {
        // omitNullValues drops null fields, so a task created without a current thread shows no
        // user-id, and a null access-group is never shown.
        return MoreObjects.toStringHelper(this)
                          .omitNullValues()
                          .add("tenant-name", mTenantName)
                          .add("class", className)
                          .add("user-id", userId)
                          .add("access-group",accessGroup)
                          .add("data", jobData)
                          .toString();
    }

}
