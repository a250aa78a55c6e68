package com.lanritec.belvarex.data.ddl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

/**
 * A single implementation in this set writes everything under a base directory given at
 * construction.
 */
public interface SchemaGeneratorFileStore {

	/** The version info. */
    public static final String VERSION = "$Id: SchemaGeneratorFileStore.java 172876 2016-01-27 18:40:24Z SamRivers $";
    
    /**
     * Returns a reference to the given XML file name, which does not have to exist.
     */
    File getSourceXML(String pFileName);

    /**
     * Prints out the script to the given file name in the given directory, appending to the file if aAppend is true.
     */
	void printScript(List<String> pScript, String pDirName, String pFileName, String statementSeparator, boolean aAppend)
			throws IOException;

    /** 
     * Prints each statement to its own file.
     * 
     * returns next starting count number.  
     */	
	int printStatements(List<String> pStatements, String pDirName, String pOutFileName, int aStartingCount)
				throws IOException;

    /**
     * Prints out the given XML string to the given file name.
     */
	void printXML( String pXML, String pFileName)
			throws FileNotFoundException;
    
    /**
     * Loads the properties to generate the schemas from.
     */
	Properties loadSetupDatabaseProperties();
	
}
