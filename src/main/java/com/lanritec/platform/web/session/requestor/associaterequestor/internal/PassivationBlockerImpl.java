package com.lanritec.platform.web.session.requestor.associaterequestor.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.RequestorIdMasker;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.associaterequestor.PassivationBlocker;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Tracks whether passivation is currently allowed. Blocking requestors add 2 to the permissions counter,
 * a passivation attempt adds 1; passivation succeeds only when no blockers are held, and blocking fails
 * once passivation has started.
 */
public class PassivationBlockerImpl implements PassivationBlocker
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper oLog = new LogHelper(PassivationBlockerImpl.class);
  
  // counter giving each instance a unique ID for tracking in the logs
  private static AtomicLong ID_GEN = new AtomicLong();
  
  protected static final RequestorIdMasker mRequestorIdMasker = new RequestorIdMasker();
  
  /**
   * This flag is static and never reset, so DEBUG is forced on at most once per class load, and it
   * is shared by every instance.
   */
  private static boolean logsEnabled = false;
  
  private volatile String owner;
  private volatile long id = ID_GEN.incrementAndGet();
  
  private volatile AtomicInteger permissions = new AtomicInteger();
  
  private volatile BlockerListener blockerListener = null;
  
  // these are the amounts to adjust permissions by
  private static final int arIncrement   = 2; // used when blocking passivation
  private static final int daemonIncrement = 1; // used when attempting passivation

  @Override
  public void init(String aOwner)
  {
    // an existing owner indicates this instance was not cleared after its previous use.
    if(!StringUtils.isBlank(owner))
    {
      oLog.debug("Got a stale Instance for %s. permissions: %s. previous owner: %s. ID: %s", 
          mRequestorIdMasker.mask(aOwner), permissions.get(), mRequestorIdMasker.mask(owner), id);
    }

    owner = aOwner;
    
    // Debug logging is skipped for owners whose IDs start with "B".
    if(owner == null || !owner.startsWith("B"))
    {
      oLog.debug("Passivation Blocker with owner %s, initialised with permissions %s. ID: %s", 
        mRequestorIdMasker.mask(owner), permissions.get(), id);
    }
  }

  @Override
  public boolean attemptToBlockPassivation()
  {
    return attemptToBlockPassivation("");
  }
  
  @Override
  public boolean attemptToBlockPassivation(String requestor)
  {
    // Blockers add 2 and passivation adds 1, so an odd total means passivation holds the counter.
    // For example, 1+2=3 is odd, so the block is rolled back.
    boolean success = (addAndGet(arIncrement) & 1) == 0;

    // back it out, as passivation is already in progress
    if(!success)
    {
      addAndGet(-arIncrement);
    }
    
    if(oLog.isDebugEnabled())
    {
      oLog.debug("Passivation blocking attempt is %s. current value: %s. Requestor: %s. Owner: %s. ID: %s",
        success ? "successful" : "unsuccessful", permissions.get(), mRequestorIdMasker.mask(requestor), 
        mRequestorIdMasker.mask(owner), id);
    }
    
    return success;
  }

  @Override
  public boolean attemptPassivation()
  {
    // This only succeeds when the counter was 0 before the add. If 2 is held by a blocker, 2+1=3,
    // which is not 1, so the attempt fails.
    boolean couldPassivate = addAndGet(daemonIncrement) == daemonIncrement;
    
    if(!couldPassivate)
    {
      // back it out
      permissions.decrementAndGet();
    }
    
    if(oLog.isDebugEnabled())
    {
      oLog.debug("Passivation attempt is %s. current value: %s", 
          couldPassivate ? "successful" : "unsuccessful", permissions.get());
    }
    
    return couldPassivate;
  }

  @Override
  public void releaseForActiavtion()
  {
    permissions.decrementAndGet();
    
    if(oLog.isDebugEnabled())
    {
      oLog.debug("Release passivation.  current value: %s", permissions.get());
    }
  }

  @Override
  public void releaseForPassivation()
  {
    releaseForPassivation("");
  }
  
  @Override
  public void releaseForPassivation(String requestor)
  {
    // The listener is notified before the decrement. A waiter then calls attemptPassivation again
    // after await, and that call re-checks the counter.
    BlockerListener listener = blockerListener;
    if(listener != null) 
    {
      listener.notifyListener();
    }
    
    addAndGet(-arIncrement);
    
    if(oLog.isDebugEnabled())
    {
      oLog.debug("Released for Passivation. current value: %s. Requestor: %s. Owner %s. ID: %s", 
        permissions.get(), mRequestorIdMasker.mask(requestor), mRequestorIdMasker.mask(owner), id);
    }
  }

  @Override
  public boolean waitForPassivation(int aTimeInMillis)
  {
    // The latch count is taken from the counter at this moment. For example, permissions of 4
    // gives 2 blockers to wait for.
    blockerListener = new BlockerListener(permissions);
    
    if(attemptPassivation())
    {
      return true;
    }
    
    blockerListener.waitForPassiavtion(aTimeInMillis);
    // Waiting ends on timeout or interruption too, so the final attemptPassivation result decides
    // the outcome.
    blockerListener = null; 
    return attemptPassivation();
  }
  
  /**
   * Adds to the permissions counter; the first time the result goes negative, DEBUG logging is
   * switched on for this class.
   * @param delta
   */
  int addAndGet(int delta)
  {
    int result = permissions.addAndGet(delta);
    
    // A negative count means more releases than blocks or passivations. This is the trigger for
    // switching on diagnostic logging.
    if(result < 0 && !logsEnabled)
    {
      LogHelper.setLoggerLevel("com.lanritec.platform.web.session.requestor.associaterequestor.internal.PassivationBlockerImpl", "DEBUG");
      logsEnabled = true;
    }
    
    return result;
  }
  
  @Override
  public void clearForReuse()
  {
    // Resetting to 0 discards any held blockers or passivation. The owner is kept, which is what
    // init reports as a stale instance.
    permissions.set(0);
    
    if(owner == null || !owner.startsWith("B"))
    {
      oLog.debug("Object with owner %s cleared for reuse. ID: %s", mRequestorIdMasker.mask(owner), id);
    }
  }

  /**
   * @return the current value of the permissions counter
   */
  @Override
  public int getPassivationBlockerState()
  {
    return permissions.get();
  }

  static class BlockerListener
  {
    private final CountDownLatch latch;
    
    public BlockerListener(AtomicInteger aPermissions)
    {
      // one count per currently held blocker, so the wait ends once all of them are released
      latch = new CountDownLatch(aPermissions.get() / arIncrement);
    }
    
    public void notifyListener()
    {
      latch.countDown();
    }
    
    public void waitForPassiavtion(int aTimeInMillis)
    {
      try
      {
        latch.await(aTimeInMillis, TimeUnit.MILLISECONDS);
      }
      catch (InterruptedException ie)
      {
        // interrupted; stop waiting
      }
    }
    
  }
  
}
