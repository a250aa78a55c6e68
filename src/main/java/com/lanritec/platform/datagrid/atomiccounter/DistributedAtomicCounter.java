/*
 * Long-valued counter contract whose operations mirror AtomicLong: get-then-update and
 * update-then-get variants, delta and set forms, and compare-and-set.
 */
package com.lanritec.platform.datagrid.atomiccounter;

public interface DistributedAtomicCounter {

	public long get();

	public long incrementAndGet();

	public long getAndIncrement();

	public long decrementAndGet();

	public long getAndDecrement();

	public long getAndAdd(long delta);

	public long addAndGet(long delta);

	public long getAndSet(long newValue);

	public boolean compareAndSet(long expected, long newValue);

	public boolean isUsed();

}
