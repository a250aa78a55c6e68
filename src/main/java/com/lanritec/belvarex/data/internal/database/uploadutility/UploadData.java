package com.lanritec.belvarex.data.internal.database.uploadutility;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.List;

/**
 * 
 * <p>
 * The purpose of this Interface to upload the data from the input file to a
 * particular table on the database
 * </p>
 * 
 */
public interface UploadData {
	String VERSION = ModuleVersion
			.register("$Id: UploadData.java 199574 2016-06-22 05:18:02Z jsample $");

	/**
	 * The purpose of this method is to upload the data from input file
	 * represented as a DataUploadFile object to a database table
	 *
	 * @param inpDataUploadFile
	 * @param pxTableToUpload
	 * @throws DatabaseException
	 */
	public void upload(DataUploadFile inpDataUploadFile, List<String> pxTableToUpload) throws DatabaseException;

	/**
	 * The purpose of this method is to download the data from a database table
	 * to a file
	 *
	 * @param tableName
	 * @param schemaName
	 * @param columnClause
	 * @param whereClause
	 * @param orderByClause
	 * @param fileName
	 * @param parameters
	 * @param delimiter
	 * @return long
	 * @throws DatabaseException
	 */
	public long download(String tableName, String schemaName, String columnClause, String whereClause,
			String orderByClause, String fileName, List<Object> parameters, String delimiter) throws DatabaseException;

	/**
	 * The purpose of this method is to download the data from a database table
	 * to a file
	 *
	 * @param tableName
	 * @param schemaName
	 * @param cLause
	 * @param wClause
	 * @param oClause
	 * @param filePath
	 * @return long
	 * @throws DatabaseException
	 */
	public long download(String tableName, String schemaName, String cLause, String wClause, String oClause,
			String filePath) throws DatabaseException;

}
