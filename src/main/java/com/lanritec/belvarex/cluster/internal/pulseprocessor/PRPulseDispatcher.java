package com.lanritec.belvarex.cluster.internal.pulseprocessor;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRPulseMessage;
import com.lanritec.belvarex.session.external.authorization.RequestDescriptor;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class PRPulseDispatcher
{
    private static final String VERSION = ModuleVersion.register("$Id: PRPulseDispatcher.java 189846 2016-04-28 13:29:24Z RobinHale $");

    public static final LogHelper oSystemPulseLog = new LogHelper("SystemPulse");
    public static final LogHelper oSystemPulsePendingLog = new LogHelper("SystemPulsePending");

    /**
     * Single shared dispatcher; getDispatcher() returns it, so pending-pulse state and the timer
     * are effectively process-wide.
     */
    private static final PRPulseDispatcher gPulseDispatcher = new PRPulseDispatcher();

    /**
     * Caches one processor per pulse type, created lazily and reused across batches. Processors
     * that collect messages in preprocessMessage keep that state here until execute runs.
     */
    private static final Map<String, IPulseProcessor> pulseProcessors = new HashMap<>();
    
    /**
     * Collection used to hold pulse messages received before the cluster is initialized on this node.
     * They are processed once the cluster initialization completes.
     */
    static List<PRPulseMessage> pendingPulses = new ArrayList<PRPulseMessage>();
    /**
     * A Timer that periodically checks if the cluster is initialized on this node.  Once it is intialized, the schedule is 
     * cancelled (in run()) and the collected pulse messages are processed using a PulseDispatcher.
     */
    private static Timer pendingPulsesTimer = null;
    
    /**
     * State to control whether system pulse is shutdown
     */
    private volatile boolean shutdown = false;
    
    public static PRPulseDispatcher getInstance()
    {
        return gPulseDispatcher;
    }
    
    /**
     * @return boolean flag representing whether any cluster related messages have come in prior to the cluster being initialized
     */
    public boolean pendingPulses()
    {
        return !pendingPulses.isEmpty();
    }

    /**
     * Processes all the pending pulse messages and then clears out the list of these messages.
     * A message might be pending if they were received before the cluster was initialized
     */
    public synchronized void processPendingPulses() 
    {
        // Both conditions are rechecked under the dispatcher lock so that a pending batch is
        // replayed at most once and never before the cluster is initialized.
        if ( pendingPulses() && getDispatcher().isClusterInitialized() )
        {
            getDispatcher().doPulseLogging("Processing Pending Pulses: Count: "
                    + pendingPulses.size());
            getDispatcher().doPendingPulseLogging("Processing Pending Pulses: Count: "
                    + pendingPulses.size());
            
            // The pending list is cleared only after handling returns or throws, so pendingPulses() stays
            // true while the replay runs and callers in waitForPendingMessageProcessing keep
            // waiting.
            try
            {
                handlePulseMessages(pendingPulses);
            }
            finally
            {
                pendingPulses.clear();
            }
        }
    }
    
    /**
     * Take the client request to process messages and pass them through a preprocessor.
     * Then each message type is executed by the appropriate pulse processor.
     * @param aPulseMessages Pulse messages obtained from client request.
     */
    protected synchronized void handlePulseMessages(Collection<PRPulseMessage> aPulseMessages)
    {
        if ( aPulseMessages.isEmpty() )
        {
            doPulseLogging("Received an empty collection of pulse messages. Nothing to process.");
            return;
        }

        // A BATCH requestor is borrowed for each batch and always returned in the finally block
        // below. Execution runs on its STANDARD thread as an authenticated user.
        IPRRequestor requestor = (IPRRequestor)PREngineProvider.getSession().borrowRequestor(RequestDescriptor.toRequestDescriptor("BATCH"));
        IPRThread thread = null;
        boolean autoChainingState = false;
        try
        {
            requestor.getAuthentication().setUserAuthenticated(true);
            thread = (IPRThread)requestor.getOrCreateThread("STANDARD", false, true);
            // The thread's current setting is saved so it can be restored in the finally block, even
            // if a processor throws.
            autoChainingState = thread.getDisableAutoChaining();
            IExecutable tools = PREngineProvider.getSession().getExecutableInstance(thread);
            
            List<String> currentProcessorTypes = new ArrayList<>();
            // Phase one: every message is passed to the processor for its type, and the first-seen
            // order of types is kept. A type with no cached processor is created and cached here.
            for(PRPulseMessage message : aPulseMessages)
            {
                IPulseProcessor processor = pulseProcessors.get(message.getPulseType());
                if(processor == null)
                {
                    processor = PulseProcessorFactory.getInstance(message.getPulseType());
                    pulseProcessors.put(message.getPulseType(), processor);
                }
                
                // Let the processor handle or collect the message before execution.
                processor.preprocessMessage(message, tools);
                if(!currentProcessorTypes.contains(message.getPulseType()))
                {
                    currentProcessorTypes.add(message.getPulseType());
                }
            }
            
            thread.setDisableAutoChaining(true);
            
            // Phase two: each type's processor runs once for the whole batch, in the order the
            // types first appeared.
            for(String currentType : currentProcessorTypes)
            {
                pulseProcessors.get(currentType).execute(tools);
            }
            currentProcessorTypes.clear();
            
            // This runs after every processor has executed, so static-content changes from the
            // whole batch are applied together.
            tools.getStaticContentUtils().performPulseChanges();
        }
        finally
        {
            if (thread != null)
            {
                thread.setDisableAutoChaining(autoChainingState);
            }
            PREngineProvider.getSession().returnRequestor(requestor);
        }
    }

    /**
     * Process the pulse messages.  The handling is a little different depending on whether
     * the cluster is initialized on this node.  
     * Loop while the pulse messages have not yet been processed, and handle them on this thread,
     * after the pulse messaging which occurred during startup has been processed.
     * 
     * @param aPulseMessages Pulse messages to process.
     */
    public void processPulseMessages(Collection<PRPulseMessage> aPulseMessages)
    {
        if ( aPulseMessages.isEmpty() )
        {
            doPulseLogging("Received an empty collection of pulse messages. Nothing to process.");
            return;
        }
        
        // Messages that arrive before the cluster is initialized are only queued here. The timer
        // replays them later on its own thread.
        if ( handlePreInitializationMessages(aPulseMessages) )
        {
            if ( schedulePendingMessagesTimer() )
            {
                doPendingPulseLogging("Received pulse messages before cluster was initialized.  Polling for cluster initialization started");
            }
            else
            {
                doPendingPulseLogging("Received pulse messages before cluster was initialized.  Still waiting for cluster initialization."
                        + "  Pending Count =" + pendingPulses.size());
            }
        }
        else
        {
            // Once the cluster is initialized, backlogged startup messages must be handled before
            // this newer batch. This call blocks until the pending list drains.
            if ( !waitForPendingMessageProcessing(aPulseMessages) )
            {
                doPulseLogging("No pending messaging to process. Processing current messages.");
            }

            // Handled on the shared dispatcher, whose lock the timer's replay also holds, as the
            // injected dispatcher is another instance.
            getDispatcher().handlePulseMessages(aPulseMessages);
        }
    }
    
    /**
     * @return boolean flag representing whether the cluster is initialized for use (on this node)
     */
    protected boolean isClusterInitialized()
    {
        return PREngineProvider.getCluster().getInstance().isInitialized();
    }
    
    /**
     * @return A PRPulseDispatcher
     */
    protected PRPulseDispatcher getDispatcher()
    {
        return getInstance();
    }
    
    /**
     * If there are any pending messages, we want to process them before this or 
     * any other newer messages.  If we're here, then the cluster is initialized on this node.
     * @return boolean flag representing whether we waited on any pending pulse message processing 
     */
    protected boolean waitForPendingMessageProcessing(Collection<PRPulseMessage> aPulseMessages)
    { 
        boolean waitForPendingPulses = false;
        // Polls every 100 ms. Only the timer's replay empties the list, so this loop can last
        // until that replay finishes.
        while ( pendingPulses() )
        {
            waitForPendingPulses = true;
            doPulseLogging("Waiting for pulse messages received during startup to be processed.");
            doPendingPulseLogging("Waiting for pulse messages received during startup to be processed."
                    + " Pending count: " + pendingPulses.size());
            
            try 
            {
                    Thread.sleep(100);
            } 
            catch (InterruptedException e)
            {
                oSystemPulseLog.error(e);
                Thread.currentThread().interrupt();
                
                // If we are here, something has gone wrong, possibly we are in the middle of shutting down.
                // We don't want to attempt to process anything that was received before the shutdown.
                aPulseMessages.clear();
                pendingPulses.clear();
                
                break;
            }
        }
        
        return waitForPendingPulses;
    }
    
    /**
     * If pre init messages were received, flag it and store them in the pending list so that we
     * can poll and wait for cluster initialization. 
     * @return boolean flag representing whether any cluster related messages have come in prior to the cluster being initialized
     */
    protected boolean handlePreInitializationMessages(Collection<PRPulseMessage> aPulseMessages)
    {
        boolean preInitMsgReceived = false;
        // Double-checked: the lock is taken only while uninitialized, and initialization is
        // rechecked inside so a batch is never queued after the timer has already drained the
        // list.
        if ( !getDispatcher().isClusterInitialized() )
        {
            synchronized(this)
            {
                if ( !getDispatcher().isClusterInitialized() )
                {
                    preInitMsgReceived = true;
                    pendingPulses.addAll(aPulseMessages);
                }
                else // cluster was initialized while waiting for the sync block
                {
                    if ( pendingPulses() )
                    {
                        doPendingPulseLogging("Cluster initialized while handling pre init messages. Pending count: " + pendingPulses.size());
                    }
                }
            }
        }
        return preInitMsgReceived;
    }

    /**
     * Start the timer if one wasn't already created.  The handler of the scheduled timer cancels
     * this timer once it's work is done.  The concept is, we need the timer to keep looping
     * if the system is taking a long time to start without locking up anyone trying to handle
     * requests on this thread.
     *  
     * @return boolean flag representing whether a new pending pulses timer was scheduled.
     */
    protected boolean schedulePendingMessagesTimer()
    {
        boolean newPendingTimerSet = false;
        
        // schedule the thread which will handle processing the pulse messages once the 
        // cluster is initialized and then cancel itself.
        synchronized(this)
        {
            // Only one timer exists at a time. Later pre-initialization batches just add to the
            // list, and the caller logs that it is still waiting.
            if ( pendingPulsesTimer == null )
            {
                pendingPulsesTimer = new Timer(true); 
                // daemon thread, so that it does not keep the JVM alive if
                // the pending messages are never handled
    
                // The timer executes run() every five seconds waiting for cluster init.
                pendingPulsesTimer.schedule(new ProcessPendingPulses(getDispatcher()), 0, 5000);
                newPendingTimerSet = true;
            }
        }
        
        return newPendingTimerSet;
    }
    
    /**
     * Remove the timer handling the wait for cluster initialization. 
     */
    protected void cancelPendingPulseTimer()
    {
        // Setting the field to null allows a later pre-initialization batch to schedule a new
        // timer.
        if ( pendingPulsesTimer != null )
        {
            pendingPulsesTimer.cancel();
            pendingPulsesTimer = null;
        }
        
        if ( pendingPulses() )
        {
            oSystemPulsePendingLog.warn("[Pulse Dispatcher] Pending pulse timer cancelled with "
                    + pendingPulses.size() + " pulse messages pending.  These messages will be abandoned.");
        }
    }
    
    protected void doPulseLogging(String message)
    {
        if (oSystemPulseLog.isDebugEnabled())
        {
            oSystemPulseLog.debug("[Pulse Dispatcher] " + message);
        }
        
    }
    
    protected void doPendingPulseLogging(String message)
    {
        if (oSystemPulsePendingLog.isDebugEnabled())
        {
            oSystemPulsePendingLog.debug("[Pulse Dispatcher] " + message);
        }
        
    }
    
    /**
     * Used in a TimerTask to poll for cluster initialization on this node.  Once the cluster is initialized
     * the pending pulse messages are processed and the timer is cancelled. 
     */
    public class ProcessPendingPulses extends TimerTask
    {
        PRPulseDispatcher dispatcher;
        
        public ProcessPendingPulses(PRPulseDispatcher dispatcher)
        {
            this.dispatcher = dispatcher;
        }
        @Override
        public void run()
        {
            // After shutdownPulse the task does nothing. The timer has already been cancelled by
            // then, so this only covers a run that was already in progress.
            if(!dispatcher.isShutdown())
            {
                if ( dispatcher.isClusterInitialized() )
                {
                    if(dispatcher.pendingPulses())
                    {
                        dispatcher.doPendingPulseLogging("Cluster now initialized. Processing pending pulse messages. Pending count="
                                + pendingPulses.size());
                        dispatcher.doPulseLogging("Requested PulseDispatcher to process pending messages after node startup" + pendingPulses.size());
                        dispatcher.processPendingPulses();
                    }
                    // Cancelled even when nothing was pending, so polling stops as soon as
                    // initialization is seen.
                    dispatcher.cancelPendingPulseTimer();
                }
            }
        }
    }
    
    /**
     * Disable SystemPulse, it dispatches no more
     */
    public void shutdownPulse()
    {
        // The timer is cancelled before the flag is set. Any messages still pending are logged as
        // abandoned.
        cancelPendingPulseTimer();
        shutdown = true;
        doPulseLogging("shutting down system pulse");
    }
    
    /**
     *  @return boolean flag representing whether system pulse has been shut down.
     */
    boolean isShutdown()
    {
        return shutdown;
    }
}
