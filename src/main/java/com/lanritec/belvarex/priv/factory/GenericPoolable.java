package com.lanritec.belvarex.priv.factory;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * POJOs that implement this interface can be pooled via the GenericObjectFactoryPool.
 * Be sure to define the interface fields (used by the factory via reflection):
 *
 *     final static int POOL_LIMIT_SIZE;
 *     final static int POOL_DEFAULT_SIZE;
 *
 * And provide the reuse-cleaning function:
 *
 *     void cleanForReuse();
 *
 */
public interface GenericPoolable
{
	/**
	 * class identity for this interface
	 */
	static final String VERSION = ModuleVersion.register("$Id: GenericPoolable.java 69724 2013-09-24 19:19:02Z bjones $");

	/**
	 * POOL_LIMIT_SIZE is an optional interface field which serves as an agreement that
	 * this is the max size that you want to cache in the pool.
	 * This is reflected in the singleton factory load balancing, but in terms of a steady
	 * state flow of acquire/release invocations, or a burst where invocations is less than
	 * available cached pool count, implementers should expect that this implies a 'best efforts'
	 * upper bound on instances.
	 */
	static final int POOL_LIMIT_SIZE = 20;
	/**
	 * Default number of instances the pool starts with; classes may redeclare this field.
	 */
	static final int POOL_DEFAULT_SIZE = 10;

	/**
	 * clean for reuse is in fact a constructor with only pool dispensing access.
	 */
	void cleanForReuse();
}
