package com.lanritec.belvarex.deploy.internal.log;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.LogMessage;
import com.lanritec.belvarex.priv.rulemgmt.LogMessage.StatusMessage;
import com.lanritec.belvarex.priv.rulemgmt.ProgressEmitter;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * This class manages called to Deployment management methods that want to show
 * progress on the UI. It tracks completion status and error messages during the
 * method calls.
 * 
 */
public abstract class LogBase implements LogListener, LogWriter, ProgressEmitter, Serializable
{

  private static final long serialVersionUID = 1L;

  @SuppressWarnings("hiding")
  private static final String VERSION = ModuleVersion
      .register("$Id: LogBase.java 122400 2015-01-29 20:54:43Z devuser $");

  // provide logger
  private static final LogHelper oLog = new LogHelper(LogBase.class);

  /**
   * Overall movement steps. This map will be populated by the entity extending
   * this class. The entity will populate the values for steps that it wants to
   * track
   */
  private Map<String, TrackedStep> steps = new HashMap<String, TrackedStep>();

  /**
   * Aggregate status of the log
   * 
   * This object is read by multiple threads and so its accessors are
   * synchronized.
   * 
   * Field made volatile to imply atomic reads and writes.
   */
  private volatile LogMessage mMostRecentMessage = new LogMessageImpl(StatusMessage.IN_PROGRESS, 0);

  private StatusMessage mStatus = StatusMessage.IN_PROGRESS;

  private String mErrorMessage = "";

  /**
   * Map of <stepName, LogListener>
   */
  private Map<String, LogListener> mListeners = new HashMap<String, LogListener>();

  // and now the movement aggregation method

  protected void addTrackedStep(String name, float weight)
  {
    // Steps are not checked to sum to 100, so overall progress can come out above or below 100.
    if ((weight < 0) || (weight > 100)) {
      throw new IllegalArgumentException("weight must be between 0 and 100");
    }
    steps.put(name, new TrackedStep(weight));
  }

  /**
   * Clears the status, the error and every step's progress, but keeps the steps and their weights.
   */
  protected void reset()
  {
    mStatus = StatusMessage.IN_PROGRESS;
    mErrorMessage = "";

    // clear progress
    for (String key : steps.keySet()) {
      TrackedStep portion = steps.get(key);
      portion.elapsedProgress = 0;
    }

    setMostRecentMessage();
  }

  protected void logComplete()
  {
    mStatus = StatusMessage.COMPLETED;
    setMostRecentMessage();
  }

  /**
   * Set progress within a part. Completion is from 0-100%
   */
  @SuppressWarnings("javadoc")
  protected void setProgress(String stepName, float percent)
  {
    // An unknown step name throws instead of being ignored, so every step name given to a listener
    // must first be added as a tracked step.
    if (steps.containsKey(stepName)) {
      TrackedStep portion = steps.get(stepName);
      portion.elapsedProgress = percent;

      setMostRecentMessage();
    } else {
      throw new IllegalArgumentException("Unknown Log Portion" + stepName);
    }
  }

  /**
   * Synchronized setter for mMostRecentMessage.
   * 
   * This get assigned a new LogMessage created from this class's state. Rather
   * than worry about exactly what field of this class might have a changed in a
   * logger method, it's a whole lot cleaner to update the most recent message
   * as the very last step of the operation.
   */
  private synchronized void setMostRecentMessage()
  {
    switch (mStatus) {
    case COMPLETED:
      mMostRecentMessage = new LogMessageImpl(StatusMessage.COMPLETED, 100);
      break;
    case IN_PROGRESS:
      float progress = 0;

      for (String key : steps.keySet()) {
        TrackedStep portion = steps.get(key);
        // Each step adds percent times weight divided by 100. For example, 50% on a weight-40 step
        // adds 20.
        progress += portion.elapsedProgress * portion.weight * .01;
      }

      mMostRecentMessage = new LogMessageImpl(StatusMessage.IN_PROGRESS, progress);
      break;
    case FAILED:
      // A failure always reports 0% with the stored error text, however far the steps had gone.
      mMostRecentMessage = new LogMessageImpl(StatusMessage.FAILED, 0, mErrorMessage);
      break;
    default:
      break;
    }

    for (String key : mListeners.keySet()) {
      LogListener listener = mListeners.get(key);
      listener.notify(mMostRecentMessage, key);
    }
  }

  // log the failure
  protected void logFailure(Throwable t)
  {
    mStatus = StatusMessage.FAILED;
    // The message may be null. LogMessageImpl turns null into "".
    mErrorMessage = t.getMessage();

    setMostRecentMessage();

  }

  @Override
  public void setListener(LogListener aListener, String stepName)
  {
    // One listener per step name, and a later call for the same name replaces the earlier one.
    mListeners.put(stepName, aListener);
  }

  /*
   * Listener Methods
   */
  @Override
  public void notify(LogMessage aMessage, String stepName)
  {
    setProgress(stepName, aMessage.getPercentComplete());
  }

  /*
   * Accessors
   */
  @Override
  public synchronized LogMessage getLogMessage()
  {
    return mMostRecentMessage;
  }

  /**
   * Weight is fixed at creation, and only elapsedProgress changes between resets.
   */
  private static class TrackedStep implements Serializable
  {
    private static final long serialVersionUID = 1L;

    /**
     * move progess on this portion of the move. Stored as a percentage
     */
    float elapsedProgress = 0;

    final float weight;

    public TrackedStep(float weight)
    {
      this.weight = weight;
    }

  }

}
