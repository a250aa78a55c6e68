/*
 * Produces the text of an SQL*Loader control file from values given through chainable setters.
 * build derives the data file from the upload name and sets controlFile to a .ctl file beside it,
 * so controlFile is null until build has run. The text loads the data file by bare name, appends
 * into schema.table, splits fields on the delimiter and ends with the column list. build only
 * returns text; writing it to controlFile is left to the caller.
 */
package com.lanritec.belvarex.data.internal.database.uploadutility;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.database.Column;

import java.io.File;
import java.util.List;

/**
 * <p>
 * The purpose of this class is to provide control file contents for SQLLoader
 * Util
 * </p>
 */
public class SQLLoaderControlFileBuilder {

	private static final String VERSION = ModuleVersion
			.register("$Id:$");

	private String stagingTableName;
	private String delimiter;
	private List<Column> columnLIst;
	private String uploadFileName;
	private String schema;
	/**
	 * Package-private so the loader process can read it after build; it is also returned by
	 * getControlFile().
	 */
	File controlFile;
	private ColumnFormatter columnFormatter;

	public SQLLoaderControlFileBuilder setStagingTableName(String aStagingTableName) {
		stagingTableName = aStagingTableName;
		return this;
	}

	public SQLLoaderControlFileBuilder setDelimiter(String aDelimiter) {
		delimiter = aDelimiter;
		return this;
	}

	public SQLLoaderControlFileBuilder setColumnLIst(List<Column> aColumnLIst) {
		columnLIst = aColumnLIst;
		return this;
	}

	public SQLLoaderControlFileBuilder setUploadFileName(String aUploadFileName) {
		this.uploadFileName = aUploadFileName;
		return this;
	}

	public SQLLoaderControlFileBuilder setSchema(String aSchema) {
		this.schema = aSchema;
		return this;
	}

	public SQLLoaderControlFileBuilder setColumnFormatter(ColumnFormatter columnFormatter) {
		this.columnFormatter = columnFormatter;
		return this;
	}

	public String build() {

		File dataFile = getDataFile(uploadFileName);
		controlFile = getControlFile(dataFile);
		StringBuilder controlFileBuilder = StringBuilderFactory.acquire();

		controlFileBuilder.append("load data infile ").append("'").append(dataFile.getName()).append("'\n")
				.append("append\n").append("into table ").append(schema).append(".").append(stagingTableName)
				.append("\n").append("fields terminated by ").append("'").append(delimiter).append("'\n")
				.append(getFrmatedColumnLIst(columnLIst));

		return StringBuilderFactory.exchangeForString(controlFileBuilder);

	}

	public File getControlFile() {
		return controlFile;
	}

	private File getControlFile(File dataFile) {
		String fileFullPathName = dataFile.getName();
		// The name is cut at its first dot: orders.txt gives orders.ctl and a.b.txt gives a.ctl. A
		// name without a dot makes substring throw StringIndexOutOfBoundsException.
		String controlFileName = fileFullPathName.substring(0, fileFullPathName.indexOf('.')) + ".ctl";
		return new File(dataFile.getParentFile(), controlFileName);
	}

	private Object getFrmatedColumnLIst(List<Column> aColumnLIst) {
		StringBuilder columnList = StringBuilderFactory.acquire();
		boolean isFirstColumn = true;
		// Columns are joined by commas inside parentheses. For example, ID followed by a DATE
		// column CREATED gives ( "ID",CREATED "to_date(:CREATED, 'fmt')" ), where fmt is the
		// formatter's date format. An empty list gives "(  )".
		columnList.append("( ");
		for (Column column : aColumnLIst) {

			if (isFirstColumn == false) {
				columnList.append(",");
			}
			columnList.append(getColumnName(column));
			isFirstColumn = false;
		}

		columnList.append(" )");
		return StringBuilderFactory.exchangeForString(columnList);
		
	}

	private String getColumnName(Column aColumn) {
		// columnFormatter is only read for DATE and TIMESTAMP columns. Other names are
		// double-quoted, which makes Oracle match them case-sensitively.
		if (java.sql.Types.DATE == aColumn.getType()) {
			return aColumn.getName() + " \"to_date(:" + aColumn.getName() + ", '" + columnFormatter.getDateFormat()
					+ "')\"";
		} else if (java.sql.Types.TIMESTAMP == aColumn.getType()) {
			return aColumn.getName() + " \"TO_TIMESTAMP(:" + aColumn.getName() + ", '"
					+ columnFormatter.getDateTimeFormat() + "')\"";
		} else {
			return "\"" + aColumn.getName() + "\"";
		}

	}

	private File getDataFile(String uploadFileName) {
		return new File(uploadFileName);
	}
}
