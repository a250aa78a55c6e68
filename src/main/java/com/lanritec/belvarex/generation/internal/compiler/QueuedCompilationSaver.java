package com.lanritec.belvarex.generation.internal.compiler;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.IncompatibleClassException;
import com.lanritec.belvarex.pub.context.PRNoSuchChildException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ProcessingStatus;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

import java.util.Queue;
import java.util.concurrent.CountDownLatch;

/**
 * QueuedCompilationSaver: Takes a compilation and queues it for saving later by a background batch activity.
 */
public class QueuedCompilationSaver extends AbstractCompilationSaver
{
    @SuppressWarnings("unused")//do not remove
    private static final String VERSION = ModuleVersion.register("$Id: QueuedCompilationSaver.java 65760 2013-08-14 14:23:05Z asmith $");
    protected static final LogHelper oLog = new LogHelper(QueuedCompilationSaver.class);

    private ClassloaderInjectingCompilationSaver baseSaver;
    private Queue<CompilationResultQueueItem> backgroundSaveQueue;
    /**
     * Stays null unless the three-argument constructor is used; it is passed to the child activity
     * as pzFinishSignal.
     */
    CountDownLatch finishSignal = null;
    
    
    /**
     * Basic constructor
     * @param aBaseSaver Saver that takes care of actually doing the save work
     * @param aBackgroundSaveQueue Queue to push items to be added to the background save queue
     */
    public QueuedCompilationSaver(ClassloaderInjectingCompilationSaver aBaseSaver, Queue<CompilationResultQueueItem> aBackgroundSaveQueue)
    {
        this.baseSaver = aBaseSaver;
        this.backgroundSaveQueue = aBackgroundSaveQueue;
    }

    public QueuedCompilationSaver(ClassloaderInjectingCompilationSaver aBaseSaver, Queue<CompilationResultQueueItem> aBackgroundSaveQueue, CountDownLatch aFinishSignal)
    {
        this.baseSaver = aBaseSaver;
        this.backgroundSaveQueue = aBackgroundSaveQueue;
        this.finishSignal = aFinishSignal;
    }
    
    
    @Override
    public boolean saveClasses(CompilationResultSet aCompilationResultSet)
    {
        /*
        Loading is special - push it all now, into the class-loader and queue the rest.
        */
        if(baseSaver.injectClasses(aCompilationResultSet))
        {
            // The classes are already injected, so the persisting can be queued.
            CompilationResultQueueItem crqi = new CompilationResultQueueItem(aCompilationResultSet,
                    CompilationResultQueueItem.SaveType.CLASSES,
                    baseSaver);
            
            return queueForBackgroundSaving(crqi);
        }
        else
        {
            return false;
        }
        
    }
    

    @Override
    public boolean saveSources(CompilationResultSet aCompilationResultSet)
    {
        CompilationResultQueueItem crqi = new CompilationResultQueueItem(aCompilationResultSet,
                CompilationResultQueueItem.SaveType.SOURCES,
                baseSaver);
        
        return queueForBackgroundSaving(crqi);
    }

    @Override
    public boolean saveLog(CompilationResultSet aCompilationResultSet)
    {
        CompilationResultQueueItem crqi = new CompilationResultQueueItem(aCompilationResultSet, CompilationResultQueueItem.SaveType.LOGS, baseSaver);
        
        return queueForBackgroundSaving(crqi);
        
    }
    

    
		/**
		 * Queues the item for background persistence and starts the queue processor.
		 * @param aCompilationResultQueueItem
		 * @return If the item was queued
		 */
    protected boolean queueForBackgroundSaving(CompilationResultQueueItem aCompilationResultQueueItem)
    {
        // Nothing is queued unless the result set has no libraries and the user can see
        // pzPersistCompilationResults; otherwise false is returned and the caller receives no item
        // to process.
        if(compilationResultDoesNotContainLibraries(aCompilationResultQueueItem.getCompilationResultSet()) && hasAccessToPersistActivity())
        {
									if (backgroundSaveQueue.offer(aCompilationResultQueueItem))
									{
										// The processor is started after every successful offer;
										// the reservation inside it limits how many children are
										// actually spawned.
										spawnBackgroundQueueProcessor();
										return true;
									}
        }
        
			return false;
    }
    
    
		/**
		 * Starts the batch activity responsible for queue removal, which will proceed on a batch reaper as soon as available.
		 * @return Whether or not a child requestor was spawned
		 */
    protected boolean spawnBackgroundQueueProcessor()
    {
        boolean spawnedChildReq = false;
        
        // The queue is shared, so another requestor may already have drained it; an empty queue
        // spawns nothing.
        if( !backgroundSaveQueue.isEmpty() )
        {
            //Do the explicit reservation step to decide whether or not to spawn the child, in order to avoid storm of spawns
            PRThread thread = ThreadContainer.get();
            boolean gotEngineChildRequestorReservation = false;
            // A child requestor never spawns another child; the queue is left for the running
            // processor or the pulse.
            boolean isChildRequestor = ((IPRRequestor)thread.getRequestor()).isChildRequestor();
            //if this is already a child requestor, don't spawn another one
            try
            {
                if (!isChildRequestor)
                {
                    gotEngineChildRequestorReservation = ((IPRRequestor)thread.getRequestor()).reserveBatchActivityForEngine();
                    // The reservation is released in the finally block whether or not the child
                    // was queued, so it only gates the spawn decision.
                    if (gotEngineChildRequestorReservation)
                    {
                        Object oChild = null;
                        try
                        {
                            final ClipboardPage cpPrimary = thread.createPage("Code-Pega-Child","");
                            cpPrimary.putString("pzCacheType", "CompiledClassCache");
                            cpPrimary.putObject("pzFinishSignal", finishSignal);
                            oChild = ((IPRRequestor)thread.getRequestor()).queueBatchActivityForEngine("Code-",
                                                                                                       "pzPersistCompilationResults", 
                                                                                                       null,
                                                                                                       cpPrimary);
                            // A null return means no batch activity was queued, and false is
                            // returned.
                            if(oChild != null)
                            {
                                spawnedChildReq = true;
                            }
                        }
                        catch(IncompatibleClassException ex)
                        {
                            oLog.warn("Exception spawing child requestor"+ex.getMessage());
                        }
                    }
                }
            }
            catch(PRNoSuchChildException ex)
            {
                oLog.error("Caught error when checking for engine child requestor use ", ex);
                ProcessingStatus stepStatus = thread.getStepStatus();
                if (stepStatus != null)
                {
                    // Backs out the worst step status so the failed child lookup is not recorded
                    // against the caller's step.
                    stepStatus.backoutWorst();
                }
            }
            finally
            {
                if (gotEngineChildRequestorReservation)
                {
                    ((IPRRequestor)thread.getRequestor()).releaseBatchActivityForEngineReservation();
                }
            }
        }
        return spawnedChildReq;
    }
    
		/**
		 * Checks with the current thread's AC to see if we can use a particular ruleset for the activity to persist compilation output.
		 * @return Whether or not we found the right ruleset
		 */
    private boolean hasAccessToPersistActivity()
    {
        PRThread thread = ThreadContainer.get();
        if(thread == null)
        {
            return false;
        }
        try
        {
            RulesetList rsl = ((IAuthorization) thread.getAuthorization()).getRuleSets();
            
            RuleSetSpecification rssBelvaRexEngine = null;
            
            //Ensure baseline pega-rulesengine version available, and validate the higher value against
            //the pegarulesengine ruleset name in the thread AC
            for (int i = rsl.size()-1; i >= 0; i--)
            {
                RuleSetSpecification rss = rsl.get(i);
                if (rss.getName().equals("Pega-RulesEngine"))
                {
                    rssBelvaRexEngine = rss;
                    break;
                }
            }            
            
            if (rssBelvaRexEngine != null)
            {
                RuleSetSpecification lowestRss = PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance("Pega-RulesEngine:06-02-20");
                        
                // The ruleset must include the baseline Pega-RulesEngine:06-02-20 and be at that
                // version or higher; an older version returns false.
                if (rssBelvaRexEngine.isRulesetIncluded(lowestRss) && 
                rssBelvaRexEngine.compareTo(lowestRss) >= 0)
                {
                    return true;
                }
            }
            
            if(oLog.isDebugEnabled())
            {
                oLog.debug("Cannot process entries on compilation queue because the activity pzPersistCompilationResults is not visible from the current user's rule set list: " + rsl.toListOfStrings() + "; queue will be drained by another user or the pulse.");
            }
            
        }
        catch(BadRulesetException e)
        {
            if(oLog.isDebugEnabled())
            {
                oLog.debug("Unexpected exception while reading from RuleSetSpecification cache: ", e);
            }
            
        }
        // With no thread, no matching ruleset, or a cache error, the result is false and the items
        // are left for another user or the pulse.
        return false;
    }
}
