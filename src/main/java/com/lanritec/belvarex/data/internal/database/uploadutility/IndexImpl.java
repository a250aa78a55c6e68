package com.lanritec.belvarex.data.internal.database.uploadutility;

import com.lanritec.belvarex.data.internal.access.SQLGenerator;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IndexImpl implements Index {
	private static final String VERSION = ModuleVersion
			.register("$Id:$");
	private static final LogHelper oLog = new LogHelper(DataUploader.class.getSimpleName());

	String tableName;
	String oldTableName;
	String indexName;
	String oldIndexName;
	String indexDef;
	private boolean isUnique;
	private boolean isIndexGenerated;

	/**
	 * 
	 * @return the indexName
	 */
	public String getIndexName() {
		return indexName;
	}

	/**
	 * 
	 * @param indexName to set
	 */
	public void setIndexName(String indexName) {
		this.indexName = indexName;
	}

	/**
	 * 
	 * @return the index definition
	 */
	public String getIndexDef() {
		return indexDef;
	}

	/**
	 * 
	 * @param indexDef to set
	 */
	public void setIndexDef(String indexDef) {
		this.indexDef = indexDef;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getOldIndexName() {
		return oldIndexName;
	}

	public void setOldIndexName(String oldIndexName) {
		this.oldIndexName = oldIndexName;
	}

	/*
	 * This method is used to replace table name and index name in Index
	 * statements
	 */
	public void replaceIndexAndTableName(String stageTable,
			String aSchema) {
		// Built as "SCHEMA"."TABLE" in upper case, so only quoted, upper-case references in
		// indexDef are matched.
		String oldfullTablename = "\""+aSchema.toUpperCase() + "\".\"" + tableName.toUpperCase()+"\"";

		String newfullTablename = "\""+aSchema.toUpperCase() + "\".\"" + stageTable.toUpperCase()+"\"";

		// The name is quoted before compiling, so characters such as '$' or '.' in a name are
		// matched literally.
		Pattern p = Pattern.compile(Pattern.quote(oldfullTablename));
		Matcher m = p.matcher(indexDef);
		indexDef = m.replaceAll(Matcher.quoteReplacement(newfullTablename));

		/*
		 * Set a new Index name
		 */
		String oldfullIndexName = "\""+aSchema.toUpperCase() + "\".\"" + indexName.toUpperCase()+"\"";
		// The old name must be kept before indexName is overwritten, because getOldIndexName
		// reports it afterwards.
		oldIndexName=indexName;
		indexName = SQLGenerator.getIdentifier(indexName, 1);
		String newfullIndexName = "\""+aSchema.toUpperCase() + "\".\"" + indexName.toUpperCase()+"\"";

		Pattern p1 = Pattern.compile(Pattern.quote(oldfullIndexName));
		Matcher m1 = p1.matcher(indexDef);

		indexDef = m1.replaceAll(Matcher.quoteReplacement(newfullIndexName));

	}

	@Override
	public void replaceTable(String newTable) {
		// append _1 to create a new index name
		oldIndexName = indexName;
		// For example, IDX_A becomes IDX_A_1, and every occurrence of IDX_A in the definition is
		// then replaced.
		indexName = indexName + "_1";
		// The table must be replaced before the name: replaceTableInIndex lower-cases the whole
		// definition, so the replace that follows uses the lower-case old index name.
		indexDef = replaceTableInIndex(indexDef, newTable);
		indexDef = indexDef.replace(oldIndexName.toLowerCase(), indexName.toLowerCase());
	}

	private String replaceTableInIndex(String aSource, String aTargetTable) {
		String source = aSource;
		// From here on the returned definition is entirely lower case.
		source = source.toLowerCase();
		String pattern = "\\bon([\\s]+)([\\w]*[.]*)([\\w]*)";
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(source);
		String newString = source;
		// Only the word "on" followed by an unquoted name is rewritten, so "on" inside a name such
		// as region, or before a quoted table, is left alone.
		while (m.find()) {
			if (m.group(2).length() + m.group(3).length() > 0) {
				newString = source.replace(m.group(0), replace(m.group(0), aTargetTable));
			}
		}
		return newString;
	}

	/**
	 * Swaps the table after "on" and keeps any schema prefix, so "on sch.tab" becomes "on
	 * sch.new".
	 */
	private String replace(String aSource, String aNewTable) {
		int pos = aSource.indexOf("on");
		String z1 = aSource.substring(pos + "on".length());
		z1 = z1.trim();
		String z2 = null;

		if (z1.indexOf(".") != -1) {
			String[] splitarray = z1.split("\\.");
			z2 = splitarray[0] + "." + aNewTable;
		} else {
			z2 = aNewTable;
		}
		return (aSource.replace(z1, z2));
	}

	public void setUniqueness(boolean isUnique) {
		this.isUnique = isUnique;
	}

	public boolean isUnique() {
		return isUnique;
	}

	public void setGeneratedIndex(boolean isIndexGenerated) {
		this.isIndexGenerated = isIndexGenerated;
	}

	public boolean isGeneratedIndex() {
		return this.isIndexGenerated;
	}

	@Override
	public String toString() {
		return "IndexImpl [tableName=" + tableName + ", oldTableName=" + oldTableName + ", indexName=" + indexName
				+ ", oldIndexName=" + oldIndexName + ", indexDef=" + indexDef + ", isUnique=" + isUnique
				+ ", isIndexGenerated=" + isIndexGenerated + "]";
	}
}
