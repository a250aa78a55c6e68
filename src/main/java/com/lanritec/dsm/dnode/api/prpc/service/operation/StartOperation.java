package com.lanritec.dsm.dnode.api.prpc.service.operation;

import com.google.common.base.Throwables;
import com.lanritec.dsm.dnode.api.prpc.service.DsmService;
import com.lanritec.dsm.dnode.api.prpc.service.MemberInfo;
import com.lanritec.dsm.dnode.api.prpc.service.ServiceManager;
import com.lanritec.dsm.dnode.api.stream.DataEmitter;
import com.lanritec.dsm.dnode.api.stream.DataObservable;
import com.lanritec.dsm.dnode.api.stream.DataObservables;
import com.lanritec.dsm.dnode.impl.prpc.service.ServiceHelper;
import com.lanritec.dsm.dnode.util.OperationWithLock;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.concurrent.TimeUnit;
import java.util.function.LongConsumer;

/**
 * Contains code to initialize the service according to the mode it's running in.
 */
public abstract class StartOperation extends ServiceOperation<Void> {

  private static final LogHelper log = new LogHelper(StartOperation.class);

  public static final String NAME = "Start";

  private final DsmService.StateSettableDsmService service;

  public static final long LOCK_EXPIRATION_TIME_MINUTES = 60;

  private final LongConsumer waitTimeConsumer;

  /**
   * The setting key that will be used to determine how many times a failing startup will be retried
   * before failing and making it so that the service cannot be started.
   */
  private static final String MAX_RETRIES_SETTING = "decision/services/startup/maxRetries";
  private static final int MAX_RETRIES_DEFAULT = 3;

  /**
   * The setting key that will be used to determine how long the system will wait between retries
   * for a failing startup.
   */
  private static final String WAIT_INTERVAL_SETTING = "decision/services/startup/waitTimeIntervalSeconds";
  private static final int WAIT_INTERVAL_DEFAULT = 180;// 3 minutes;

  public StartOperation(DsmService.StateSettableDsmService service) {
    super(NAME);
    this.service = service;
    this.waitTimeConsumer = new WaitTimeConsumer();
  }

  /**
   * Test constructor that replaces the real sleep with the supplied consumer.
   */
  StartOperation(DsmService.StateSettableDsmService service, LongConsumer mockedWaitTimeConsumer) {
    super(NAME);
    this.service = service;
    this.waitTimeConsumer = mockedWaitTimeConsumer;
  }

  @Override
  public DataObservable<Void> execute(PublicAPI tools, ClipboardPage stepPage, ClipboardPage param) {
    return bootstrap(BootstrapMode.FORCE, null);
  }

  @ManagedOperation
  public DataObservable<Void> start(String replacesNode) {
    return bootstrap(BootstrapMode.FORCE, replacesNode);
  }

  /**
   * Tries to start the service using the supplied bootstrap mode
   */
  public DataObservable<Void> bootstrap(BootstrapMode mode, String replacesNode) {
    // Stateful services always count as allowed; other services need background processing
    // enabled, which is off during zero downtime upgrade.
    boolean allowedToStart = ServiceManager.STATEFUL_SERVICES.contains(service.getServiceName()) || ServiceHelper.getBackgroundProcessControllerForUpgradeRegistrar().shouldStartBackgroundProcessing();
    boolean isServerMode = mode == BootstrapMode.FORCE && allowedToStart;
    // DEFAULT is neither server nor temporary client, so it starts a normal client that ends in
    // state CLIENT.
    boolean isTempClient = mode == BootstrapMode.CLIENT_TEMP || (mode == BootstrapMode.FORCE && !allowedToStart);

    if (isTempClient) {
      log.infoForced("Background processes are disabled because zero downtime upgrade is in progress, not starting " +
          "service [%s.%s] in server mode", service.getServiceName(), service.getInstanceName());
    }

    return DataObservables.create((DataEmitter<Void>) (tools, subscriber) -> {
      if (isServerMode) {
        initializeServerMode(tools, replacesNode);
      } else {
        initializeClientMode(tools, isTempClient);
      }

      // mark the service as completed when for instance it's already started
      subscriber.onCompleted(tools);
    });
  }

  /**
   * @return false when this operations startup doesn't require the platform to be up and running to start.
   */
  public boolean blocksPlatformStartup() {
    return true;
  }

  protected void initializeClientMode(PublicAPI tools, boolean isClientTemp) {
    log.infoForced("Starting service [%s] in client mode", service);

    try {
      startClient().await(tools);
      // Client explicitly not a cluster member
      service.updateStateTo(isClientTemp ? MemberInfo.MemberState.STOPPED : MemberInfo.MemberState.CLIENT);
      log.infoForced("Successfully started service [%s] in client mode", service);
    } catch (Throwable e) {
      log.error(e, "Cannot start service [%s] in client mode", service);
      service.updateStateTo(MemberInfo.MemberState.CLIENT_UNINITIALIZED, e);
      throw Throwables.propagate(e);
    }
  }

  protected void initializeServerMode(PublicAPI tools, final String replacesNode) {
    // Only Start when we've changed to a state where we can still start a service, this ensures the 2nd
    // invocation will not start the service again when the first run finished ok or is still ongoing
    if (this.isAvailable(service.getMemberState())) {
      try {
        log.infoForced("Starting service [%s]", service);
        performStartupWithRetries(tools, replacesNode);
      } catch (Throwable e) {
        // A failure may already have been recorded as JOINING_FAILED; the state is set here only
        // if it was not.
        if (service.getMemberState() != MemberInfo.MemberState.JOINING_FAILED) {
          // not all failure paths will result in an update hence enforce it here
          service.updateStateTo(MemberInfo.MemberState.JOINING_FAILED, e);
        }
        throw Throwables.propagate(e);
      }
    }
  }

  private void performStartupWithRetries(PublicAPI tools, final String replacesNode) {
    final int MAX_RETRIES = getMaxRetries();
    final long RETRY_TIMEOUT = TimeUnit.SECONDS.toMillis(getRetryWaitTimeInterval());
    // retries counts retries, not attempts: with the default 3 the start is attempted at most 4
    // times.
    int retries = MAX_RETRIES;

    boolean keepTrying = true;

    while (keepTrying) {
      try {
        service.updateStateTo(MemberInfo.MemberState.JOINING);
        doActualServerStart(tools, replacesNode);

        service.updateStateTo(MemberInfo.MemberState.NORMAL);
        log.infoForced("Successfully started service [%s]", service);
        keepTrying = false;
      } catch (Exception startupException) {
        // Post-decrement means the check sees 3,2,1,0, and the failure that sees 0 is final. A
        // shutdown makes the failure final at once.
        if (retries-- == 0 || ServiceHelper.isShuttingDown()) {
          log.error(startupException, "Cannot start service [%s]", service);

          service.updateStateTo(MemberInfo.MemberState.JOINING_FAILED, startupException);
          throw Throwables.propagate(startupException);
        } else {
          service.updateStateTo(MemberInfo.MemberState.PENDING_JOINING, startupException);
          log.error(startupException, "Cannot start service [%s]. Will retry in %d seconds. Remaining attempts: %d",
              service, RETRY_TIMEOUT / 1000, retries);
          // waitForNextRetry either returns true or throws, so the loop only ends on success.
          keepTrying = waitForNextRetry(RETRY_TIMEOUT);
        }
      } catch (Error error) {
        log.error(error, "Cannot start service [%s], an error prevented startup.", service);
        service.updateStateTo(MemberInfo.MemberState.JOINING_FAILED, error);
        throw Throwables.propagate(error);
      }
    }
  }

  private void doActualServerStart(PublicAPI tools, final String replacesNode) {
    if (allowParallelStartup()) {
      this.startServer(replacesNode).await(tools);
    } else {
      // The lock is held for both the lock wait and the lease: 60 minutes, given once in ms
      // (3,600,000) and once in minutes.
      ServiceHelper.executeWithLock(tools,
          new OperationWithLock.LockedOperationWithProgress() {

            @Override
            public void execute(PublicAPI tools) {
              StartOperation.this.startServer(replacesNode).await(tools);
            }

            @Override
            public boolean waitingForLock(int attempt) {
              // Returning true keeps waiting for the lock while the state shows PENDING_JOINING.
              StartOperation.this.service.updateStateTo(MemberInfo.MemberState.PENDING_JOINING, "Waiting for another node to startup.");
              return true;
            }
          },
          "STARTUP: " + service, (int) TimeUnit.MINUTES.toMillis(LOCK_EXPIRATION_TIME_MINUTES),
          LOCK_EXPIRATION_TIME_MINUTES);
    }
  }

  private boolean waitForNextRetry(long retryTimeOutMillis) {
    try {
      long timeWaited = 0;

      // The wait runs in 1000 ms steps checked for exact equality, so it ends on time only when
      // the timeout is a whole number of seconds. The default 180 s gives 180 steps.
      while (timeWaited != retryTimeOutMillis && !ServiceHelper.isShuttingDown()) {
        long timeToWait = 1000L;
        waitTimeConsumer.accept(timeToWait);
        timeWaited += timeToWait;
      }
    } catch (Exception e) {
      log.error(e, "Startup interrupted for service [%s]", service);
      this.service.updateStateTo(MemberInfo.MemberState.JOINING_FAILED, e);
      throw Throwables.propagate(e);
    }

    // A shutdown during the wait is final: the state goes to JOINING_FAILED and an exception is
    // thrown instead of retrying.
    if (ServiceHelper.isShuttingDown()) {
      String errorMessage = String.format("Shutting down while trying to start service [%s]", this.service);
      log.error(errorMessage);
      this.service.updateStateTo(MemberInfo.MemberState.JOINING_FAILED, new IllegalStateException(errorMessage));
      throw new IllegalStateException(errorMessage);
    }

    return true;
  }

  public int getMaxRetries() {
    // Read from the dynamic setting on each call; the default is 3.
    return ServiceHelper.getSettingsProvider()
            .getDynamicSystemSetting(MAX_RETRIES_SETTING, MAX_RETRIES_DEFAULT);
  }

  public int getRetryWaitTimeInterval() {
    // Seconds between retries, default 180.
    return ServiceHelper.getSettingsProvider()
            .getDynamicSystemSetting(WAIT_INTERVAL_SETTING, WAIT_INTERVAL_DEFAULT);
  }

  /**
   * Returns a DataObservable that completes when the service has been started successfully as server
   */
  abstract public DataObservable<Void> startServer(String replacesNode);

  /**
   * Returns a DataObservable that completes when the service has been started successfully as client
   */
  abstract public DataObservable<Void> startClient();

  /**
   * @return true when the service can be started in parallel to other instances. False if only one service in the
   * cluster can be started at a time.
   */
  protected boolean allowParallelStartup() {
    return true;
  }

  @Override
  public boolean isAvailable(MemberInfo.MemberState state) {
    // A start is possible only from states that can move to JOINING.
    return state.allowsTransitionTo(MemberInfo.MemberState.JOINING);
  }

  public static enum BootstrapMode {
    /**
     * Always bootstrap the service in server mode
     */
    FORCE,
    /**
     * Default bootstrap; starts the service in client mode
     */
    DEFAULT,
    /**
     * Start in a temporary client mode, used while a zero downtime upgrade is in progress.
     * Once started, the service transitions to STOPPED.
     */
    CLIENT_TEMP
  }

  private static class WaitTimeConsumer implements LongConsumer {
    @Override
    public void accept(long timeToWait) {
      try {
        Thread.sleep(timeToWait);
      } catch (InterruptedException e) {
        // The interrupt flag is restored. The propagated result is not thrown, so the sleep loop
        // goes on unless its caller sees the flag.
        Thread.currentThread().interrupt();
        Throwables.propagate(e);
      }
    }
  }
}
