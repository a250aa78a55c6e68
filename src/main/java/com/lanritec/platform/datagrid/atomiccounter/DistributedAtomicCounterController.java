package com.lanritec.platform.datagrid.atomiccounter;

/**
 * Entry point for callers; implementations check the name and default value before handing off to
 * a provider.
 */
public interface DistributedAtomicCounterController {
	/**
	 * Gets a reference to a distributed atomic counter object if an atomic
	 * counter of the given name already exists. If a counter with the given name
	 * does not exist then a new one will be created of the given name and the
	 * reference to the new counter will be returned. When a new counter is
	 * created its initial value is set to the given default value.
	 * 
	 * @param name
	 *            Name of the counter
	 * @param defaultValue
	 *            Default value of the counter in case a new counter is created
	 * @return a reference to an existing counter or a new counter created with
	 *         the given name
	 */
	public DistributedAtomicCounter getOrCreateCounter(String name, long defaultValue);

}
