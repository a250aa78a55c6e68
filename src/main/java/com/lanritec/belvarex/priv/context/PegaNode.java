package com.lanritec.belvarex.priv.context;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRCluster;
import com.lanritec.belvarex.pub.context.PRNode;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.executor.queueprocessor.QueueProcessorDelayedMessageService;

public interface PegaNode extends PRNode
{
  /**
   * The quiesce requests that a QREQ pulse carries to other nodes. The minimal representation is
   * the short form written into the pulse parameters ("MD=..."), which hold no commas.
   */
  public static enum QreqPulseMode
  {
    begin_quiesce("B"),
    cancel_quiesce("C");

    private final String mMinimal;

    QreqPulseMode(String aMinimal)
    {
      mMinimal = aMinimal;
    }

    public String minimalRepresentation()
    {
      return mMinimal;
    }
  }

    /**
     * Registers this file's revision string with ModuleVersion when the interface is first
     * initialized.
     */
    public final static String VERSION = ModuleVersion.register("$Id: PegaNode.java 183787 2016-03-25 16:48:26Z devuser8 $");
 
    /**
     * Enumeration of possible RunStates for a given PegaNode.  Type-safe
     * enumeration.
     */
    public static enum RunState
    {
      startingUp("Starting Up"),
      running("Running"),
      shuttingDown("Shutting Down"),
      stopped("Stopped"),
      quiesceStart("Quiesce Start"),
      quiesceComplete("Quiesce Complete");

      private String state;

      /**
       * Constructor
       * @param aState - The state to represent
       */
      private RunState(String aState)
      {
        state = aState;
      }

      /**
       * Returns the display label, such as "Shutting Down", rather than the constant name.
       */
      @Override
	public String toString()
      {
        return state;
      }
    }
    
    /**
     * The requestor string used to request a terminate of the current node.
     */
	public static final String TERMREQ_SYSPULSE = "TRREQ";

    void callMemoryReporter();
    
    /**
     * Handles a requestor terminate request, such as one sent with TERMREQ_SYSPULSE; returns
     * whether it was handled.
     */
    boolean handleTerminateRequestorRequest(String aRequestor);

    /**
     * @return whether this is a multi-tenant environment
     */
    boolean isMultiTenantEnvironment();

    PRCluster getCluster();
    
    /**
     * Method to register the queue processors.
     * @param aThread
     */
    public void registerQueueProcessors(PRThread aThread);
    
    /**
     * Method to start the queue processors.
     * @param aThread
     */
    public void startQueueProcessors(PRThread aThread);
    
    /**
     * @return the delayed queue processor service
     */
    QueueProcessorDelayedMessageService getDelayedQueueProcessor();

    void updateQueueProcessorsThroughput(PublicAPI aPublicAPI);

    /**
     * Restarts queue processors that failed, but only when the stream service is available.
     */
    void restartFailedQueueProcessorsIfStreamServiceIsAvailable(PRThread aThread);
}
