package com.lanritec.belvarex.internal.bootstrap.phase2.jdbc;

import com.lanritec.belvarex.internal.bootstrap.phase2.util.ResourceDescriptor;

import java.sql.SQLException;

/**
 * Connection used by a {@link JdbcJarWriter} to modify the class table.
 */
public interface JarWriterConnection {
	static final String VERSION = "$Id: JarWriterConnection.java 164046 2015-11-18 11:49:19Z developer3 $";

	/**
	 * Directly insert the passed class or record the need to insert or update the record/class in the database for
	 * later compression and update/insertion.
	 *
	 * @param aEntry ResourceEntry holding inflated binary content and metadata.
	 */
	void insertClass(JdbcJarWriter.ResourceEntry aEntry) throws Exception;

	/**
	 * Directly insert the passed class
	 *
	 * @param aEntry ResourceEntry holding inflated binary content and metadata.
	 */
	void insertClassOnly(JdbcJarWriter.ResourceEntry aEntry) throws Exception;

	/**
	 * Delete all class records in the table.
	 */
	public void deleteAllClasses() throws Exception;

	void deleteJar(String jarToUseFileUrl) throws Exception;

	public ResourceDescriptor findExistingResource(JdbcJarWriter.ResourceEntry aEntry);

	public void deleteCodeSet(String aCodeSet, String aCodeSetVersion, long aPatchDate) throws Exception;

	public int getUpdateCount();

	public void commitUpdate() throws SQLException;

	/**
	 * Connection and update calls are expected in order: acquire, begin, then commit, then
	 * release.
	 */
	public boolean beginUpdate() throws SQLException;

	public void acquireConnection() throws SQLException;

	public void releaseConnection();

	/**
	 * Marks that the binary content must not be modified.
	 */
	public void setDoNotModifyBinaryContent();
}
