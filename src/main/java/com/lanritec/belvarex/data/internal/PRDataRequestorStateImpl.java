package com.lanritec.belvarex.data.internal;

import com.lanritec.belvarex.data.external.PRDataRequestorState;
import com.lanritec.belvarex.data.internal.access.DatabaseImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.PRRequestorStateImpl;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Per-requestor data state: the DB date formats, the byte governor flag, and the count of global
 * locks held. Only the lock count survives passivation.
 */
public class PRDataRequestorStateImpl extends PRRequestorStateImpl implements PRDataRequestorState
{
  private final static String VERSION = ModuleVersion.register("$Id: PRDataRequestorStateImpl.java 120785 2015-01-16 16:02:31Z jdoe $");
  private final static LogHelper oLog = new LogHelper(PRDataRequestorStateImpl.class);

  /**
   * Static and never assigned in this class.
   */
  private static DateFormat oDF = null;

  /** is byte governor enforced for streams pulled from DB?
      Can be different for specific bulk transfers such as copy rule. */
  boolean mIgnoreDBByteGovernor = false;

  protected DateFormat mDBDateFormat = null;

  protected DateFormat mDBLocalDateFormat = null;
  
  protected int mGlobalLocksHeld = 0;

    /**
   * Constructor
   *
     * @param aRequestor the IPRRequestor
     * @param aPassivatedContext
   */
  public PRDataRequestorStateImpl (IPRRequestor aRequestor, Map aPassivatedContext)
  {
    super(aRequestor);

    // This pattern renders a time such as "20240131T134500.000 GMT". It uses the default DB time
    // zone, while the local format below uses the requestor's default zone.
    mDBDateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'.'SSS z");
    mDBDateFormat.setTimeZone(DatabaseImpl.oDefaultTimeZone);

    mDBLocalDateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'.'SSS z");
    mDBLocalDateFormat.setTimeZone(TimeZone.getTimeZone(PRDateFormat.getDefaultTimeZone()));

    // aPassivatedContext is ignored here. The lock count is restored only by activate().
    mGlobalLocksHeld = 0;

  }
  
  @Override
  public void activate(Map aPassivatedContext) 
	{
		if (aPassivatedContext != null) 
        	mGlobalLocksHeld = ((Integer)aPassivatedContext.get("mGlobalLocksHeld")).intValue();
	}
  
  @Override
  public void clearForReuse() 
	{
		mIgnoreDBByteGovernor = false;
		// After this, getDBDateFormat() returns a freshly built format.
		// mDBLocalDateFormat is left as it is.
		mDBDateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'.'SSS z");
		mDBDateFormat.setTimeZone(DatabaseImpl.oDefaultTimeZone);
		mGlobalLocksHeld = 0;
		
	}

	@Override
	public void clearForDisposal() 
	{
		mIgnoreDBByteGovernor = false;
		mDBDateFormat = null;
		mGlobalLocksHeld = 0;
	}
	
	@Override
	public Map passivate() 
	{
        Map theContext = new HashMap();
		
		// This is the only state saved across passivation, and it pairs with the key read in
		// activate().
		theContext.put("mGlobalLocksHeld", IntegerPool.get(mGlobalLocksHeld));
		
		return theContext;
	}




  /**
   * PRIVATE. Sets whether byte governor enforced for streams pulled from DB.
   * Can be different for specific bulk transfers such as copy rule.
   */
  @Override
  public void setIgnoreDBByteGovernor(boolean ignoreDBByteGovernor)
  {
    mIgnoreDBByteGovernor = ignoreDBByteGovernor;
  }

  /**
   * PRIVATE. Returns the whether byte governor enforced for streams pulled from DB.
   * Can be different for specific bulk transfers such as copy rule.
   */
  @Override
  public boolean isIgnoreDBByteGovernor()
  {
    return mIgnoreDBByteGovernor;
  }



  /**
   * Return the date format used for generating xx.asDB(..foo..) expressions
   * in where clauses.
   *
   * @return the format used for converting dates to database strings
   */
  @Override
  public final DateFormat getDBDateFormat()
  {
		
    return mDBDateFormat;

  }

    /**
     * Returns the date format used for generating xx.asDB(..foo..) expressions
     * in where clauses that accounts for the local timezone of the current requestor.
     *
     * @return the format used for converting dates to database strings
     */
    @Override
    public final DateFormat getDBLocalDateFormat()
    {
	    return mDBLocalDateFormat;
    }

  /**
   * Return the number of 'global locks' held by the current Requestor
   * PRIVATE method
   */
  @Override
  public final int getGlobalLockCount()
  {
    return mGlobalLocksHeld;
  }


  /**
   * Increment the 'global lock' count by 1
   * PRIVATE method
   */
  @Override
  public final int incrementGlobalLockCount()
  {
    mGlobalLocksHeld++;

    if ( oLog.isInfoEnabled() )
    {
	  String msg = "incrementing global lock count, new value is " + mGlobalLocksHeld;
	  if ( oLog.isDebugEnabled() )
	  {
		  // At debug level a Throwable is attached, so the log shows the stack that took the lock.
		  oLog.debug(msg, new Throwable() );
	  }
	  else
	  {
		  oLog.info( msg );
	  }
	}

	return mGlobalLocksHeld;
  }


  /**
   * Decrement the 'global lock' count by aAmount
   * PRIVATE method
   */
  @Override
  public final int decrementGlobalLockCount(int aAmount)
  {
    // A zero decrement leaves the count unchanged and only logs at debug level. Negative amounts
    // are not rejected, and they would increase the count.
    if (aAmount == 0)
    {
		if ( oLog.isDebugEnabled() )
		{
			oLog.debug("ignoring decrement request of 0. current locks held = " + mGlobalLocksHeld);
		}

		return mGlobalLocksHeld;
    }


    int origValue = mGlobalLocksHeld;

    // Over-release clamps the count at 0 instead of going negative. For example, holding 2 and
    // decrementing by 5 gives 0 and a warning.
    if (aAmount > mGlobalLocksHeld)
    {
      if ( oLog.isWarnEnabled() )
      {
        String  msg = StringUtils.concat(0, "Attempting to decrement the lock count for Requestor ", mRequestor.getId(), " by ",
          String.valueOf(aAmount), ", even though it only holds (at most) ", 
          String.valueOf(mGlobalLocksHeld), " lock(s)");

      	if ( oLog.isInfoEnabled() )
      	{
          // When info is enabled, the warning message is logged at info with a stack trace, to
          // find the caller that released too much. Otherwise it is logged as a plain warning.
          oLog.info(msg, new Throwable());
      	}
      	else
      	{
          oLog.warn(msg);
      	}
      }

      mGlobalLocksHeld = 0;

    }
    else
    {
      mGlobalLocksHeld -= aAmount;
    }

    if ( oLog.isInfoEnabled() )
    {
      String msg = "decrementing global lock count, old value was " + origValue
          + ", new value is " + mGlobalLocksHeld;
      if ( oLog.isDebugEnabled() )
      {
	      oLog.debug(msg, new Throwable() );
      }
      else
      {
	      oLog.info( msg );
      }
    }

	return mGlobalLocksHeld;
  }


  /**
   * Clear the global lock count
   * PRIVATE method
   */
  @Override
  public final void clearGlobalLockCount()
  {
    // The count is reset unconditionally, whatever callers still believe they hold.
    mGlobalLocksHeld = 0;
    if ( oLog.isInfoEnabled() )
    {
      String msg = "clearing global lock count, new value is 0";

      if ( oLog.isDebugEnabled() )
		{
			oLog.debug(msg, new Throwable() );
		}
	else
		{
      		oLog.info( msg );
		}

    }
  }
}
