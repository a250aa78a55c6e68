package com.lanritec.belvarex.data.internal.reports.utility;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Static helpers that check whether a report definition's classes live in compatible databases and
 * whether a set of applications belongs to an application chain.
 */
public class RDValidationUtils {

	private final static String VERSION = 
		com.lanritec.belvarex.priv.ModuleVersion.register("$Id: RDValidationUtils.java 163643 2015-11-17 08:20:01Z AlexMorgan $");
	
	  //Static log class for standard logging
	  private static final LogHelper oLog = new LogHelper(RDValidationUtils.class);
	  
	  /**
	   * This method tells whether the report definition is cross database or not.
	   * Compares the database name of all the classes (Applies To class, joins and subreport)
	   * @param contentPage
	   * @param thread
	   * @return True/ False
	   */
	  public static boolean isCrossDatabaseReport(ClipboardPage contentPage,PRThread thread){
		  
		  // Variable Declarations
		  String baseDBName = null;
		  // If the class lookup below throws, baseDBName stays null and the join checks run
		  // against a null base name.
		  String baseClassName = contentPage.getString(".pyClassName");
		  try {
		  baseDBName = thread.getDatabase().getClassDef(baseClassName).getDatabase();
		  }
		  catch (DatabaseException dbe) {
			//Error Message should be added to the clipboard, if no class is found 
			contentPage.addMessage(dbe.getMessage());
		  }
		  
		  // This array contains the list of joins and subreports
		  String[] joinProperties = new String[] {".pySource.pyIndexInfo",
				  ".pySource.pySubReportInfo"	  
		  };
		  // Paired by position with joinProperties: joins read ".pyIndexClassName", subreports
		  // read ".pyClassName". Both arrays must stay the same length and order.
		  String[] joinClasses= new String[] {".pyIndexClassName",
				  ".pyClassName"
		  };

		  // Iterating over joins and subreports and comaring it with base class database
		  for (int index = 0; index<joinProperties.length; index ++) {
			  ClipboardProperty cPropJoinConditions = contentPage.getProperty(joinProperties [index]);
			  boolean isJoinOnSameDB = isJoinOnSameDatabase(baseDBName, joinClasses[index], cPropJoinConditions, thread);
		  		// The first incompatible join or subreport decides the result; false is returned
		  		// only when every entry matches.
		  		if (!isJoinOnSameDB)
		  			return true;
		  }
		  return false;
	  }
	  
	  /**
	   * Checks the compatibility of the join database with the base database
	   * @param baseDBName
	   * @param joinDBName
	   * @return True/False
	   */
	  public static boolean isJoinCompatible(String baseDBName, String joinDBName){

		  // Same database or BelvaRex to PegaDATA / PegaDATA to BelvaRex  is compatible
		  if (!joinDBName.equals(baseDBName) && !("BelvaRex".equals(baseDBName) && joinDBName.equals("PegaDATA"))
					&&  !("PegaDATA".equals(baseDBName) && joinDBName.equals("BelvaRex")))
				return false;
		  // Compatible when names are equal or the pair is BelvaRex with PegaDATA in either
		  // order. The base name may be null; the join name may not, since it is dereferenced.
		  return true;

	  }
	  /**
	   * Returns true if all the joins are compatible with base database
	   */	  
	  private static boolean isJoinOnSameDatabase(String baseDatabase, String joinClass, ClipboardProperty joinProperty,PRThread thread){
		  
		  //Variable declarations
		  String joinClassName;
		  // Walks each join or subreport page and resolves its class to a database name; returns
		  // false on the first incompatible one.
		  for (Iterator iterJoinConditions = joinProperty.iterator();iterJoinConditions.hasNext();){
			  ClipboardPage cPageFilter = ((ClipboardProperty) iterJoinConditions.next()).getPageValue();
			  joinClassName = cPageFilter.getString(joinClass);
			  
			  // Stays null when the class lookup fails, so that entry is skipped rather than
			  // counted as incompatible.
			  String dbName = null;
			  try {
				  dbName = thread.getDatabase().getClassDef(joinClassName).getDatabase();
			  }
			  catch (DatabaseException dbe){
				  //Error Message should be added to the clipboard, if no class is found 
				  joinProperty.getPageValue().addMessage(dbe.getMessage());
			  }
			  
			  // Check database name only if it is present
			  if (dbName != null)
				  if (!isJoinCompatible(baseDatabase, dbName))
					  return false;
		  }
		  
		  return true;
	  }
	  
	  /**
	   * Returns true only if every name in applicationList appears in the chain found under
	   * applicationHash. Quote characters are stripped from the caller's array in place.
	   */
	  public static boolean validateApplicationChain(String[] applicationList,String applicationHash, PRThread thread){
	    String appChainPageName = "AppChain";
	    StringBuilder appChainSQL = new StringBuilder();
	    int conditionIndex = 0;
	    ClipboardPage appChainPage = thread.createPage("Code-Pega-List", appChainPageName);
	    appChainPage.putString("pyObjClass", "Rule-Application");
	    // Bound as prepared value 1, which the "{AppChain.pyPreparedValues(1)}" placeholder below
	    // refers to.
	    appChainPage.getProperty(".pyPreparedValues").add(applicationHash);
	    String preparedValuesPrefix = "{"+appChainPageName+".pyPreparedValues(";
	    String preparedValuesSuffix = ")} ";
	    appChainSQL
		.append("SELECT pzAppName AS \"pzAppName\" ")
		.append("FROM {CLASS:System-Application-Hierarchy-Flat} ")
		.append("WHERE pzTopAppHash = ")
		.append(preparedValuesPrefix 
			+ (++conditionIndex) + preparedValuesSuffix);
	    
	    oLog.debug("appChain SQL is : "+appChainSQL.toString());
	    
	    oLog.debug("current thread is : "+thread.getPublicAPI().findPage("pxThread").getString(".pxThreadName"));
	    try {
		// A failed query is only logged; the chain then stays empty and any non-empty
		// applicationList returns false.
		thread.getDatabase().executeRDB(appChainSQL.toString(), appChainPage);
	    }catch (DatabaseException e) {
		oLog.error("Error in pzValidateAppChain while executing AppChain query" + e.getMessage());
	    }
	    ClipboardProperty results = appChainPage.getProperty("pxResults");
	    Set appChain = new HashSet();
	    if(results!=null) {
		for (Iterator it = results.iterator(); it.hasNext();) {
		    ClipboardProperty appProp = (ClipboardProperty) it.next();
		    ClipboardPage appPage = appProp.getPageValue();
		    if (oLog.isDebugEnabled())
			oLog.debug("results page xml is : " + appPage.getXML());
		    appChain.add(appPage.getString("pzAppName"));
		}
		
		if (oLog.isDebugEnabled()){
		    for (Iterator appChainItr = appChain.iterator(); appChainItr.hasNext();) {
			oLog.debug("appChain is: " + appChainItr.next());
		    }
		}
	    }
	    
	    //Dont fail to remove from clipboard once done 
	    if (appChainPage!=null ){
		// Removed before the membership check so the temporary "AppChain" page is not left on the
		// clipboard on either return path.
		appChainPage.removeFromClipboard();
	    }
	    
	    for (int i = 0; i < applicationList.length; i++) {
		// Stored names carry no quotes, so "\"App\"" must become "App" before the lookup; the
		// cleaned value is written back into the array.
		applicationList[i] = applicationList[i].replaceAll("\"", "");
	       if (!appChain.contains(applicationList[i])) {
		    oLog.debug("ApplicationList is: " +Arrays.toString(applicationList));
		    oLog.debug("Current Application in the ApplicationList is: " +applicationList[i]);
		return false;
	    }
	    }
	    // An empty applicationList returns true even when the chain query found nothing.
	    return true;
	}
}
