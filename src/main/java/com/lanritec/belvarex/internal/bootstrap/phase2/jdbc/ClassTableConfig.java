package com.lanritec.belvarex.internal.bootstrap.phase2.jdbc;

import javax.sql.DataSource;

/**
 * Provide configuration information for reading &amp; writing classes from/to the database.
 * 
 */
public interface ClassTableConfig {
	static final String VERSION = "$Id: ClassTableConfig.java 28668 2012-06-04 10:41:17Z developer2 $";

	/**
	 * Decides whether readers check package presence against the database or against memory.
	 */
	public boolean isWriteable();

	/**
	 * Create and return the most appropriate instance of ClassFileSource based on this config.
	 * 
	 * @param aDataSource
	 * @param aHandler
	 * @return
	 */
	public JdbcJarReader createReader (DataSource aDataSource, PegaJdbcURLHandler aHandler);

	/**
	 * Create and return the most appropriate instance of JarWriter based on this config.
	 * 
	 * @param aDataSource
	 * @param aJarOption
	 * @return
	 */
	public JdbcJarWriter createWriter (DataSource aDataSource, int aJarOption);

	/**
	 * Returns the table from which classes are read by this object.
	 * 
	 * @return the table in which classes are stored.
	 */
	public String getTableName();

}
