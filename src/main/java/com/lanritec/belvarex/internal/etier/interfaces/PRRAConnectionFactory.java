package com.lanritec.belvarex.internal.etier.interfaces;

import javax.resource.cci.ConnectionFactory;

/**
 * This interface defines the connection factory for the PRRA.
 */
public interface PRRAConnectionFactory extends ConnectionFactory
{
	static final String VERSION = "$Id: PRRAConnectionFactory.java 0 2024-03-15 20:51:47Z - $";
}
