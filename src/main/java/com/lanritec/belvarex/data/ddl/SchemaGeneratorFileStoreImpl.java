/*
 * Writes generated SQL scripts, numbered single-statement SQL files and XML schema files, and
 * reads the schema-generation setup properties. All paths come from the base directory and
 * platform given to the constructor. Scripts and statement files go into subdirectories of a
 * per-platform output directory. XML files go into the schema directory. The properties file is
 * read from the scripts directory.
 */
package com.lanritec.belvarex.data.ddl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SchemaGeneratorFileStoreImpl implements SchemaGeneratorFileStore {

	/** The version info. */
    private static final String VERSION = "$Id: SchemaGeneratorFileStoreImpl.java 172876 2016-01-27 18:40:24Z SamRivers $";
	private static final String SETUPDB_PROPERTIES = "setupDatabase.properties";
	private static final String SCHEMA_DIR = "/schema/";
	private static final String SCRIPTS_DIR = "/scripts/";
	private static final String GEN_DIR = "/generated/";
	private String mBaseDir;
	private String mScriptsDir;
	private String mSchemaDir;
	private String mOutputDir;
	private static final Logger oLog = Logger.getLogger(SchemaGenerator.class.getSimpleName());

	public SchemaGeneratorFileStoreImpl(final String pBaseDir, final String pDBPlatform) {
		mBaseDir = pBaseDir;
		mScriptsDir = mBaseDir + SCRIPTS_DIR;
		mSchemaDir = mBaseDir + SCHEMA_DIR;
		// The output directory is the schema directory plus the generated folder plus the platform
		// name in lower case. For example, platform "DB2" ends in "db2", so each platform's
		// scripts are kept apart.
		mOutputDir = mSchemaDir + GEN_DIR + pDBPlatform.toLowerCase();
	}

	@Override
    public File getSourceXML(String pFileName) {
		return new File(mSchemaDir + pFileName);
	}

	/* (non-Javadoc)
	 * @see com.lanritec.belvarex.data.ddl.SchemaGeneratorFileStore#printScript(java.util.List, java.lang.String, java.lang.String, java.lang.String, boolean)
	 */
	@Override
    public void printScript(List<String> pScript, String pDirName, String pFileName, String statementSeparator, boolean aAppend)
			throws IOException {
		File oWriteDir = new File(mOutputDir, pDirName);
		oWriteDir.mkdirs();
		// The extension check ignores case, so "init.SQL" is kept as it is and "init" becomes
		// "init.sql".
		String fileName = pFileName.toUpperCase().endsWith(".SQL") ? pFileName : pFileName + ".sql";
		File oOutputFile = new File(oWriteDir, fileName);
		PrintWriter oScriptPW = null;
		// A separator is added only when the list holds more than one entry, so a single-statement
		// script is written exactly as given.
		boolean aMultipleLines = pScript.size() > 1;
		try{
			// FileWriter in append mode lets repeated calls build one script file when aAppend is
			// true. Otherwise the file is truncated.
			oScriptPW = new PrintWriter(new FileWriter(oOutputFile, aAppend));
			for(String aUpdateStatement : pScript){
				oScriptPW.print(aUpdateStatement);
				if(aMultipleLines){
					// only if this line isn't blank
					if(!"".equals(aUpdateStatement.trim().replaceAll("(\\r|\\n)", ""))){
						// only if this does not already end with the separator + 2 newlines
						if(!aUpdateStatement.endsWith(statementSeparator + "\n\n")) {
							oScriptPW.print(statementSeparator + "\n");
						}
					}
				}
			}
		}finally{
			// PrintWriter does not throw on write errors, so only opening the FileWriter can raise
			// an IOException here.
			if(oScriptPW != null){
				oScriptPW.flush();
				oScriptPW.close();
			}				
		}
	}

	@Override
    public int printStatements(List<String> pStatements, String pDirName, String pOutFileName, int aStartingCount)
				throws IOException {
		File oWriteDir = new File(mOutputDir, pDirName);
		oWriteDir.mkdirs();
        int iStartingCount = aStartingCount;
		PrintWriter eachStmtPW = null;
        try {
            String sDDLSfx;
        	for(String sStmt : pStatements) {
                // The count is zero-padded and then cut to its last five digits: 7 gives "00007",
                // 120 gives "00120", and 123450 gives "23450". Starting at 100 with three
                // statements writes suffixes 00100, 00110 and 00120, and the method returns 130.
                sDDLSfx = "0000" + iStartingCount;
                iStartingCount += 10;
                sDDLSfx = sDDLSfx.substring(sDDLSfx.length() - 5); // just last 5 digits
        		// Each statement gets its own file, named after pOutFileName plus the suffix, for
        		// example "tables00100.sql". An existing file of that name is overwritten.
        		eachStmtPW = new PrintWriter(oWriteDir.getCanonicalPath() + File.separator + pOutFileName + sDDLSfx + ".sql");
                eachStmtPW.print(sStmt);
                eachStmtPW.flush();
                eachStmtPW.close();
                // Setting the writer to null after closing it means the finally block only closes
                // a writer whose iteration did not finish.
                eachStmtPW = null;
        	}
            return iStartingCount;
        } finally {
            if (eachStmtPW != null) {
                eachStmtPW.flush();
                eachStmtPW.close();
            }				
        }
	}

	/* (non-Javadoc)
     * @see com.lanritec.belvarex.data.ddl.SchemaGeneratorFileStore#printXML(java.lang.String, java.lang.String)
     */
	@Override
    public void printXML( String pXML, String pFileName)
			throws FileNotFoundException {
		PrintWriter oXMLPW = null;
		// The XML is written into the schema directory, not the platform output directory, and it
		// replaces any existing file. The ".xml" extension is added unless the name already ends
		// with it, in any case.
		String fileName = pFileName.toUpperCase().endsWith(".XML") ? pFileName : pFileName + ".xml";
		File oOutputFile = new File(mSchemaDir, fileName);
		try{
			oXMLPW = new PrintWriter(oOutputFile);
			oLog.log(Level.INFO, "writing to " + oOutputFile.getPath());
			oXMLPW.print(pXML);
		}finally{
			if(oXMLPW != null){
				oXMLPW.flush();
				oXMLPW.close();
			}				
		}
	}

	/* (non-Javadoc)
     * @see com.lanritec.belvarex.data.ddl.SchemaGeneratorFileStore#loadSetupDatabaseProperties()
     */
	@Override
    public Properties loadSetupDatabaseProperties() {
	     
		// A missing or unreadable file is logged as a warning, and an empty or partly loaded
		// Properties is returned instead of an exception.
		Properties properties = new java.util.Properties();

		InputStream in = null;
		try {

			in = new FileInputStream(mScriptsDir + SETUPDB_PROPERTIES);
			properties.load(in);
		}

		catch (IOException e) {
			oLog.log(Level.WARNING, "Unable to load properties for schema generation using the file " + mScriptsDir + SETUPDB_PROPERTIES, e);
		}

		finally {

			if (in != null) {
				try {

					// A failure while closing the stream is swallowed so that the loaded
					// properties are still returned.
					in.close();
				} catch (IOException e) {
					// ignore failures while closing
				}
			}

		}

        return properties;
	}

}
