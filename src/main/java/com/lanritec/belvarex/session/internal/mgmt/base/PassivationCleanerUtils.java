/*
 * Shared singleton through which the system cleaner purges expired requestors and threads and asks
 * which storage kind is configured. Each method resolves the session's passivation storage manager
 * afresh via storageManager(), so nothing is cached between calls.
 */
package com.lanritec.belvarex.session.internal.mgmt.base;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.IPassivationCleanerUtils;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.IPassivationStorageManager;

/**
 * The system cleaner's access to passivated state: expired requestors and threads are deleted
 * from the passivation storage the node is configured with. Database storage is shared by every
 * node of the cluster, so it is the one that passivates at cluster level.
 */
public final class PassivationCleanerUtils implements IPassivationCleanerUtils
{
  private static final String VERSION = ModuleVersion.register("$Id:$");

  private static final PassivationCleanerUtils gInstance = new PassivationCleanerUtils();

  private PassivationCleanerUtils()
  {
  }

  public static PassivationCleanerUtils getInstance()
  {
    return gInstance;
  }

  @Deprecated
  public void deleteExpiredThreads(PRThread prThread)
  {
    // The cast requires the PRThread to also implement IPRThread; any other implementation fails
    // here with ClassCastException before storage is touched.
    storageManager().getPassivationStorage().deleteExpiredThreads((IPRThread) prThread);
  }

  public void deleteExpiredRequestors(PRThread aPRThread)
  {
    // Same cast rule as for threads: a PRThread that is not an IPRThread ends in
    // ClassCastException.
    storageManager().getPassivationStorage().deleteExpiredRequestors((IPRThread) aPRThread);
  }

  public boolean isClusterLevelPassivation()
  {
    return storageManager().getPassivationStorageOption() == IPassivationStorageManager.PassivationStorageOption.DATABASE;
  }

  private static IPassivationStorageManager storageManager()
  {
    return PREngineProvider.getSession().static_PassivationStorageManager();
  }
}
