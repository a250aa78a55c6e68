/*
 * Decides whether a job schedule configuration may be registered, while tracking whether only
 * start-up jobs may run. Each eligibility check passes through a startup predicate that first
 * refreshes the shared evaluateBackgroundProcessingState flag from the background process
 * controller. An inner predicate then hands the node classification, the registered state and the
 * refreshed flag to JobScheduleConfig. enableJobs and disableJobs set the flag directly.
 */
package com.lanritec.platform.executor.jobscheduler.internal;

import com.google.inject.Inject;
import com.lanritec.platform.environment.nodeclassification.NodeClassification;
import com.lanritec.platform.executor.jobscheduler.internal.config.JobScheduleConfig;
import com.lanritec.platform.pegamanagement.backgroundprocess.BackgroundProcessControllerForUpgradeRegistrar;

import java.util.function.Predicate;
import java.util.function.Supplier;

public class RegistrationEligibilityServiceImpl implements RegistrationEligibilityService {

  private static final String VERSION = "$Id$";

  final NodeClassification nodeClassification;

  final Supplier<Boolean> backgroundProcessingEnabled;

  private final EligibleForRegistrationStartupPredicate registrationPredicate;

  // true while only start-up jobs may run; re-checked against the background processing controller until it turns false
  volatile boolean evaluateBackgroundProcessingState = true;

  @Inject
  public RegistrationEligibilityServiceImpl(final NodeClassification nodeClassification,
    final BackgroundProcessControllerForUpgradeRegistrar backgroundProcessController) {
    this.nodeClassification = nodeClassification;
    // Kept as a method reference, so the controller is asked afresh on each get() rather than once
    // at construction.
    this.backgroundProcessingEnabled = backgroundProcessController::shouldStartBackgroundProcessing;
    this.registrationPredicate = new EligibleForRegistrationStartupPredicate();
  }

  /**
   * The controller is consulted only while the flag is true; once it reports that background
   * processing should start, the flag drops to false and stays there. Example: with the flag true
   * and the supplier giving false, the result is true; on a later call the supplier gives true, so
   * the flag and result become false, and after that the supplier is skipped.
   */
  @Override
  public boolean areJobsDisabledExceptStartUpJobs() {
    if (evaluateBackgroundProcessingState) {
      evaluateBackgroundProcessingState = !backgroundProcessingEnabled.get();
    }
    return evaluateBackgroundProcessingState;
  }

  @Override
  public void enableJobs() {
    evaluateBackgroundProcessingState = false;
  }

  @Override
  public void disableJobs() {
    // The flag is then true again, so the next check re-reads the controller and may clear it at
    // once.
    evaluateBackgroundProcessingState = true;
  }

  @Override
  public boolean isEligibleForRegistration(JobScheduleConfig config, boolean isRegisteredJob) {
    return registrationPredicate.test(PredicateData.create(config, isRegisteredJob));
  }

  private static class PredicateData {

    private final JobScheduleConfig jobScheduleConfig;
    private final boolean isRegistered;

    static PredicateData create(JobScheduleConfig jobScheduleConfig, final boolean isRegistered) {
      return new PredicateData(jobScheduleConfig, isRegistered);
    }

    private PredicateData(JobScheduleConfig jobScheduleConfig, final boolean isRegistered) {
      this.jobScheduleConfig = jobScheduleConfig;
      this.isRegistered = isRegistered;
    }

    public boolean isEligibleForRegistration(final NodeClassification nodeClassification,
      boolean areJobsDisabledExceptStartUpJobs) {
      return jobScheduleConfig
        .isEligibleForRegistration(nodeClassification, isRegistered, areJobsDisabledExceptStartUpJobs);
    }
  }

  private class EligibleForRegistrationStartupPredicate implements Predicate<PredicateData> {

    private final Predicate<PredicateData> predicate;

    private EligibleForRegistrationStartupPredicate() {
      this(new EligibleForRegistrationPredicate());
    }

    private EligibleForRegistrationStartupPredicate(Predicate<PredicateData> predicate) {
      this.predicate = predicate;
    }

    @Override
    public boolean test(final PredicateData config) {

      // Refreshes the flag under the same rule as areJobsDisabledExceptStartUpJobs before
      // delegating, so the inner predicate sees the current state.
      if (evaluateBackgroundProcessingState) {
        evaluateBackgroundProcessingState = !RegistrationEligibilityServiceImpl.this.backgroundProcessingEnabled.get();
      }
      return predicate.test(config);
    }
  }

  private class EligibleForRegistrationPredicate implements Predicate<PredicateData> {

    @Override
    public boolean test(PredicateData config) {
      return config.isEligibleForRegistration(nodeClassification, evaluateBackgroundProcessingState);
    }
  }
}
