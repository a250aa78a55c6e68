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

/**
 * The class that is used to send a callback method to be executed by one of the
 * nodes in the distributed execution service.
 */
public final class PRPCTask<P extends Serializable, R extends Serializable>
  implements Task, EngineRunnable
{
  /**
   * Fixed because tasks are serialized to other nodes; changing it or the field set breaks
   * compatibility with tasks sent by nodes that still use the old form.
   */
  private static final long serialVersionUID = -4146543817029120124L;

  private static final String VERSION = ModuleVersion.register("$Id: PRPCTask.java 194494 2016-05-25 12:09:27Z SampleAuthorTwo $");
  private static final LogHelper oLog = new LogHelper(PRPCTask.class);

  private final String className;
  private final P jobData;
  private final String userId;
  private final String accessGroup;
  private final String mTenantName;

  /**
   * Creates a new task. The task will automatically acquire the
   * authentication the current requestor had.
   *
   * @param className the fully qualified name of the class that implements
   *                  com.lanritec.belvarex.pub.session.Job. It
   *                  must have a default constructor.
   * @param jobData   Object that further specifies the job to be run.
   */
  public PRPCTask(String className, P jobData)
  {
    // Shared is the default tenant to run background on.
    String tenantName = "shared";

    // Without a thread context both userId and accessGroup stay null, so run() skips forcing
    // authentication and the job runs unauthenticated.
    if (ThreadContainer.get() != null)
    {
      IPRThread thread = (IPRThread) ThreadContainer.get();
      if (thread != null)
      {
        tenantName = thread.getRequestor().getTenantIdentifier().getTenantName();
        // A requestor with no tenant name falls back to "shared" instead of sending a null tenant
        // to the remote node.
        if (tenantName == null)
        {
          oLog.infoForced("Null tenant name, defaulting to Shared");
          tenantName = "shared";
        }
      }

      final PRRequestor requestor = ThreadContainer.get().getRequestor();

      // Extract information from current requestor.
      this.userId = ((IPRRequestor) requestor).getAuthentication().getUserName();
      // Always null here, so the access group switch in run() never happens for tasks built by
      // this constructor.
      this.accessGroup = null;

      final String requestorType = requestor.getTypeName();
      if (oLog.isDebugEnabled())
      {
        oLog.debug("userId: %s", userId);
        oLog.debug("requestorType: %s", requestorType);
        oLog.debug("requestorID: %s", requestor.getId());
        oLog.debug("UserName of Requestor: %s", ((IPRRequestor) requestor).getAuthentication().getUserName());
        oLog.debug("Requestor Authentication state: %s", ((IPRRequestor) requestor).getAuthentication().isAuthenticated());
      }
    }
    else
    {
      userId = null;
      accessGroup = null;
    }
    this.mTenantName = tenantName;

    this.className = className;
    this.jobData = jobData;
  }

  /**
   * This code will be executed by one of the executor nodes.
   * 1. Remote node will instantiate the class given by enclosed className.
   * 2. If instantiated class is UnauthenticatedJob, job is executed directly
   * 3. Otherwise the job is run with a locked BATCH requestor, authenticated as the original user
   *
   * @return <R> any serializable result.
   */
  @Override
  public R call() throws Exception
  {
    // Returns null when the class cannot be loaded or instantiated; call() then also returns null
    // and does not throw.
    Job<P, R> job = instantiateJob();
    // An UnauthenticatedJob runs on the calling thread, with no requestor, tenant or user switch.
    if (job instanceof UnauthenticatedJob)
    {
      return job.execute(jobData);
    }
    else
    {
      if (job != null)
      {
        // Passes this task as the runnable and the job as aInputs[0]; run() reads the job from
        // that slot.
        return (R) PREngineProvider.getSession().doWithRequestorLocked("BATCH", 0, -1, this, null,
                                                                       new Object[]{job}, null, this,
                                                                       true, false, new TenantIdentifier(mTenantName));
      }
    }
    return null;
  }

  /**
   * This method is called by the doWithRequestorLocked
   */
  @Override
  public Object run(IPRRequestor aRequestor, Object aBase1, Object aBase2, Object[] aInputs, Map aInfo)
  {
    /* Check if there are any background actions we can execute*/
    if (!PREngineProvider.getSession().getBackgroundProcessingStatus().isStatusGood())
    {
      // Returns null, the same value as a missing job, so callers cannot tell the two cases apart.
      oLog.error("Background tasks are not allowed to run on this node");
      return null;
    }

    PRThread theThread = aRequestor.getOrCreateThread("STANDARD", false, true);
    // Keeps an existing thread context and only installs the requestor's thread when none is set.
    if (ThreadContainer.get() == null)
    {
      ThreadContainer.put(theThread);
    }

    // This is a one-time operation, so don't keep around the requestor
    aRequestor.setDeleteTimeout(0);

    // A blank userId means the job runs under the BATCH requestor's own authentication.
    if (!StringUtils.isBlank(userId))
    {
      // Authenticate as the user who created the task.
      aRequestor.getAuthentication().forceAuthentication(userId, true);

      if (accessGroup != null && accessGroup.length() > 0)
      {
        try
        {
          ((PegaAuthorization) theThread.getAuthorization()).replaceAccessGroup(theThread, accessGroup);
        }
        catch (PRException ex)
        {
          // A failed access group switch aborts the job and returns null.
          oLog.error(ex, "Distributed Batch Requestor unable to switch to access group: '%s' to execute: '%s'", accessGroup, className);
          return null;
        }
      }
    }

    Job<P, R> job = (Job) aInputs[0];
    return job.execute(jobData);
  }

  /* Instantiate the job class */
  private Job<P, R> instantiateJob()
  {
    Class<?> clazz = null;

    try
    {
      // className must name a Job with a public no-argument constructor; any other failure is
      // logged and yields null.
      clazz = Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      oLog.error(e, "Failed to load class '%s'.", className);
      clazz = null;
    }

    if (clazz == null)
    {
      return null;
    }

    Job<P, R> newInstance = null;
    try
    {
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

  /*
   * Simple getters
   */

  @Override
  public String getClassName()
  {
    return className;
  }

  public P getJobData()
  {
    return jobData;
  }

  @Override
  public String toString()
  {
    // Null fields such as accessGroup are left out of the output.
    return MoreObjects.toStringHelper(this).omitNullValues()
      .add("tenant-name", mTenantName).add("class", className).add("user-id", userId)
      .add("access-group", accessGroup).add("data", jobData).toString();
  }

}
