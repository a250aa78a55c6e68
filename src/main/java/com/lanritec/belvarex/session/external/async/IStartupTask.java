/*
 * Describes a startup job as a Runnable with an extra runTask entry point and an ACTION type.
 * ACTION maps each job kind to a fully qualified class name string and a waitForCompletion flag.
 * The enum only stores these values; loading or running the named class is left to its callers.
 */
package com.lanritec.belvarex.session.external.async;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.util.StringUtils;

public abstract interface IStartupTask extends Runnable
{
  public static final String VERSION = ModuleVersion.register("$Id: IStartupTask.java 185600 2016-04-05 08:38:54Z DeveloperH $");

  /**
   * Shared logger; as an interface field it is public, static and final for every implementer.
   */
  public static final LogHelper LOGGER = new LogHelper(IStartupTask.class);

  /**
   * Declared beside the inherited run, so implementers must provide both.
   */
  public abstract void runTask();

  public abstract ACTION getType();

  public static enum ACTION
  {
    /**
     * Constants given only a class name default waitForCompletion to true. START_QUEUE_PROCESSORS,
     * INITIALIZE_JOB_SCHEDULER, INITIALIZE_INDEXER and INITIALIZE_SEARCH_UPGRADE pass false, while
     * INITIALIZE_SEARCH passes true explicitly.
     */
    LOAD_PEGACONCLUSIONS("com.lanritec.belvarex.session.internal.async.startup.ConclusionsTask"), LOAD_SECURITYCACHE("com.lanritec.belvarex.session.internal.async.startup.SecurityCacheTask"), LOAD_REST_SERVICE_CACHE("com.lanritec.belvarex.session.internal.async.startup.RESTServiceCacheTask"), INITIALIZE_REPOSITORY_MANAGER("com.lanritec.belvarex.session.internal.async.startup.RepositoryManagerInitializationTask"), LOAD_GLOBALDECLARATIVECLASSES("com.lanritec.belvarex.session.internal.async.startup.GlobalDeclarativeClassesTask"), LOAD_ASSEMBLYCACHE("com.lanritec.belvarex.session.internal.async.startup.AssemblyCacheTask"), LOAD_VIRTUALRULESTABLE("com.lanritec.belvarex.session.internal.async.startup.VirtualRulesTableTask"), LOAD_INSTANCEFILTER("com.lanritec.belvarex.session.internal.async.startup.InstanceFilterTask"), LOAD_DECLARATIVECOMMON("com.lanritec.belvarex.session.internal.async.startup.DeclarativeCommonsTask"), LOAD_DECLARATIVEPAGEDEFINITIONCACHE("com.lanritec.belvarex.session.internal.async.startup.DeclarativePageDefinitionsCacheTask"), INITIALIZE_DSM_SERVICES("com.lanritec.dsm.dnode.api.prpc.service.DsmServicesInitializationTask"), INITIALIZE_QUEUE_PROCESSORS("com.lanritec.belvarex.session.internal.async.startup.QueueProcessorsInitializationTask"), START_QUEUE_PROCESSORS("com.lanritec.belvarex.session.internal.async.startup.QueueProcessorsStartTask", false), INITIALIZE_SEARCH("com.lanritec.belvarex.session.internal.async.startup.SearchInitializationTask", true), INITIALIZE_JOB_SCHEDULER("com.lanritec.belvarex.session.internal.async.startup.JobSchedulerInitializationTask", false), LISTENER_STARTUP("com.lanritec.belvarex.session.internal.async.startup.ListenerStartupTask"), LOAD_SYSTEMCDKCACHE("com.lanritec.belvarex.session.internal.async.startup.SystemCDKCacheTask"), INITIALIZE_INDEXER("com.lanritec.belvarex.session.internal.async.startup.IndexerInitializationTask", false), INITIALIZE_SEARCH_UPGRADE("com.lanritec.belvarex.session.internal.async.startup.SearchUpgradeTask", false), LOAD_EXCEPTIONTASK("com.lanritec.belvarex.session.internal.async.startup.ExceptionTask"), LOAD_ERRORTASK("com.lanritec.belvarex.session.internal.async.startup.ErrorTask"), LOAD_SUCCESSTASK("com.lanritec.belvarex.session.internal.async.startup.SuccessTask"), LOAD_RETRYTASK("com.lanritec.belvarex.session.internal.async.startup.RetryTask"), INITIALIZE_STREAM_SERVICE("com.lanritec.dsm.dnode.api.server.StreamServiceInitializationTask"), REGISTER_PEGA_NODE_IN_SERVICE_REGISTRY("com.lanritec.belvarex.session.internal.async.startup.ServiceRegistryInitializationTask"), INITIALIZE_REMOTE_EXECUTION("com.lanritec.belvarex.session.internal.async.startup.RemoteExecutionInitializationTask"), CLEAR_PRESENCE_DATA("com.lanritec.belvarex.session.internal.async.startup.ClearPresenceDataStartupTask"), LOAD_APPALIAS_CACHE("com.lanritec.belvarex.session.internal.async.startup.AppAliasCacheStartupTask");

    /**
     * Both fields are final and set once in the two-argument constructor.
     */
    private final String klassName;
    private final boolean waitForCompletion;

    /**
     * The one-argument form delegates with waitForCompletion set to true.
     */
    private ACTION(String aKlassName)
    {
      this(aKlassName, true);
    }

    private ACTION(String aKlassName, boolean aWaitForCompletion) {
      // A blank name throws while the enum constants are created, so the enum type fails to
      // initialize and no ACTION can be used.
      if (StringUtils.isBlank(aKlassName)) {
        throw new PRRuntimeException("IStartupTask Class name must be specified.");
      }
      this.klassName = aKlassName;
      this.waitForCompletion = aWaitForCompletion;
    }

    /**
     * Returns the stored name string unchanged; the enum never loads or checks that class.
     */
    public String getClassName() {
      return this.klassName;
    }

    /**
     * Returns true unless the constant passed false to the two-argument constructor.
     */
    public boolean isWaitForCompletion() {
      return this.waitForCompletion;
    }

  }

}
