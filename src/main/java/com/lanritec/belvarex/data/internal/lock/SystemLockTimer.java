package com.lanritec.belvarex.data.internal.lock;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.ILockInformation;

import java.util.Date;

/**
 * System Lock timer
 * 
 */
public class SystemLockTimer implements LockTimer {

	private static final String VERSION = ModuleVersion.register("$Id:$");
	
	@VisibleForTesting
	final int lockExpirationInterval;
	
	/**
	 * A value of 0 selects the default: 2 * 60 * 60 * 1000 = 7,200,000 ms, two hours. Any other
	 * value, negative included, is kept as given.
	 */
	public SystemLockTimer(int lockExpirationIntervalMillis){
		// 0 means the default of two hours
		lockExpirationInterval = (lockExpirationIntervalMillis == 0 ? 2 * 60 * 60 * 1000 : lockExpirationIntervalMillis);
	}

	/**
	 * Checks whether the lock is still active.
	 * 
	 * @see com.lanritec.belvarex.data.internal.lock.LockTimer#isLockActive(com.lanritec.belvarex.pub.context.ILockInformation)
	 */
	@Override
	public boolean isLockActive(ILockInformation lockInfo) {
		// A lock whose expire time equals the current instant counts as inactive.
		return lockInfo.getExpireTime().after(now());
	}

	/**
	 * get lock expiration interval
	 * 
	 * @see com.lanritec.belvarex.data.internal.lock.LockTimer#getLockExpirationIntervalInMillis()
	 */
	@Override
	public int getLockExpirationIntervalInMillis() {
		return lockExpirationInterval;
	}

	/**
	 * Lock Expiration interval in minutes. We should take extra care to check
	 * we are dealing with integer
	 * 
	 * @see com.lanritec.belvarex.data.internal.lock.LockTimer#getLockExpirationIntervalInMin()
	 */
	@Override
	public int getLockExpirationIntervalInMin() {
		// Integer division truncates: 7,200,000 ms gives 120, while 90,000 ms gives 1, not 1.5.
		return lockExpirationInterval / 60000;
	}


	@Override
	public Date now() {
		return new Date();
	}


	@Override
	public Date calculateExpirationDate(Date startDate) {
		// Adds the interval to the start time; for a 2-hour interval, a start at t ms expires at t
		// + 7,200,000 ms.
		return new Date(startDate.getTime() + getLockExpirationIntervalInMillis());
	}


}
