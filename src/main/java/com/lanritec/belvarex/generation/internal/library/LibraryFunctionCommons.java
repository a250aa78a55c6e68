package com.lanritec.belvarex.generation.internal.library;

import edu.emory.mathcs.backport.java.util.Collections;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.generation.internal.assembly.antlr3.PRFunctionNodeInfo;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.ArrayList;
import java.util.List;

/**
 * this class contains support methods for LibraryFunction classes
 * 
 * to reduce duplication of code that would normally be contained in a base class, we 
 * can put that same code in this static class so that multiple library function classes
 * can share it. 
 *
 */
public class LibraryFunctionCommons
{
	  private final static String COPYRIGHT       = "Copyright (c) 2016  Example Vendor Inc.";
	  private final static String VERSION         = ModuleVersion.register("$Id: LibraryFunctionCommons.java 188767 2016-04-21 18:45:55Z devuser1 $");
	  
	  private final static LogHelper oLog = new LogHelper(LibraryFunctionCommons.class);
      
      // disable instantiation
	  private LibraryFunctionCommons () {}

	  /**
	   * Mutable and shared by every caller of this class.
	   */
	  protected static String sPackageName = "com.belvarex.generated";

    /**
	   * This method gets all function versions for the specified library, including those in
	   * project (_PROJ) and branch (_Branch_) rulesets of the library's ruleset
	   * 
	   * @param aThread thread used to query the database
	   * @param aRuleSetname Library's RuleSet name
	   * @param aLibraryName Library name
	   * @return List of retrieved functions
	   */
	  public static List getAllFunctionVersionsIncludingProjectRulesets( IPRThread aThread, String aRuleSetname, String aLibraryName )
	  {
	    // A null ruleset or library name returns an empty list without querying the database.
	    if ( aRuleSetname == null || aLibraryName == null ) return Collections.emptyList();

	    List baseFunctions       = LibraryFunctionCommons.getAllFunctionVersions(aThread, aRuleSetname, aLibraryName, null);
	    // The token forms a LIKE pattern, e.g. "MyRS" + "_PROJ%" matches "MyRS_PROJ1".
	    List projectFunctions = LibraryFunctionCommons.getAllFunctionVersions(aThread, aRuleSetname, aLibraryName, "_PROJ%");
	    List branchFunctions = LibraryFunctionCommons.getAllFunctionVersions(aThread, aRuleSetname, aLibraryName, "_Branch_%");

	    // Combine the results
      int totalSize = baseFunctions.size() + projectFunctions.size() + branchFunctions.size();
	    // Order is base, then project, then branch; each part keeps the sort order from its own
	    // query.
	    if ( totalSize > 0 )
	    {
	      List result = new ArrayList(totalSize);
	      result.addAll(baseFunctions);
	      result.addAll(projectFunctions);
	      result.addAll(branchFunctions);
        return result;
	    }

	    // The empty list here and at the other empty returns is immutable, so callers must not add
	    // to it.
	    return Collections.emptyList();
	  }
	
	  /**
	   * Retrieve all versions of the functions of a given library.
	   * 
	   * @param aThread thread used to query the database
	   * @param aRuleSetname RuleSet name
	   * @param aLibraryName Library name
	   * @param aToken if not null, appended to the RuleSet name to form a LIKE pattern to query by
	   * @return a List of ClipboardPages representing the functions stored in each
	   * version.
	   */
	  private static List getAllFunctionVersions( IPRThread aThread, String aRuleSetname, String aLibraryName, String aToken )
	  {
	    int resultCount = 0;
	    ClipboardPage functionList = null;

	    try
	    {
	      functionList = aThread.createPage("Code-Pega-List","funcPage");
	      functionList.putString("pyObjClass","Rule-Utility-Function");
	      // A value of "0" is passed to request no record limit.
	      functionList.putString("pyMaxRecords", "0");
	      
	      LibraryFunctionCommons.addListCondition("pyLibraryName", "=", aLibraryName, functionList );
	      
	      if ( aToken != null )
	    	  LibraryFunctionCommons.addListCondition("pyRuleSet", "like", aRuleSetname + aToken, functionList );
	      else
	    	  LibraryFunctionCommons.addListCondition("pyRuleSet", "=", aRuleSetname, functionList );

	      // Sorted by decorated name, then by ruleset version, so all versions of one function are
	      // adjacent and ascend.
	      LibraryFunctionCommons.addOrderCondition("pyDecoratedFunctionName", "ascending", functionList);
	      LibraryFunctionCommons.addOrderCondition("pyRuleSetVersion", "ascending", functionList);

	      // Query errors are logged and not rethrown, so a failure looks the same as no results.
	      resultCount = aThread.getDatabase().list(functionList,false);
	    }
	    catch ( Exception e )
	    {
	      oLog.error("Error getting list of functions for " + aRuleSetname + ":" + aLibraryName, e);
	    }
	    finally
	    {
	      // The page is removed before its pxResults are read below; the loop relies on the page
	      // still being readable after removal.
	      aThread.removePage(functionList);
	    }
	    if ( resultCount <= 0)
	    {
	      oLog.warn("No functions found for library: " + aLibraryName + " (" + aRuleSetname + ")");
	      return Collections.emptyList();
	    }

	    List resultingPages = new ArrayList(resultCount);
	    ClipboardProperty functionResults = (functionList == null ? null : functionList.getProperty("pxResults"));

	    // Clipboard page lists are 1-based, so i runs from 1 to size inclusive.
	    for (int i = 1; functionResults != null && (i <= functionResults.size()); i++)
	    {
        ClipboardPage funcPage = functionResults.getPageValue(i);
        // Fills pyMethodName on each page before it is returned.
        LibraryFunctionNameGenerator.setFunctionName(funcPage);
        resultingPages.add(funcPage);
	    }

	    return resultingPages;
	  }	  
	  
	  /**
	   * get function pages by method name
	   * 
	   * @param aThread
	   * @param aMethodName
	   * @param aNumParams
	   * @return function pages with the given method name and number of parameters
	   */
      public static List<ClipboardPage> getFunctionsByName(IPRThread aThread, String aMethodName, int aNumParams)
      {
          int resultCount = 0;
          ClipboardPage functionList = null;

          try
          {
              functionList = aThread.createPage("Code-Pega-List", "funcByNamePage");
              functionList.putString("pyObjClass", "Rule-Utility-Function");
              functionList.putString("pyMaxRecords", "0");
              
              LibraryFunctionCommons.addListCondition("pyMethodName", "=", aMethodName, functionList);
              LibraryFunctionCommons.addOrderCondition("pyDecoratedFunctionName", "ascending", functionList);
              LibraryFunctionCommons.addOrderCondition("pyRuleSetVersion", "ascending", functionList);
              
              resultCount = aThread.getDatabase().list(functionList, false);
          }
          catch ( Exception e )
          {
              oLog.error("Error getting list of functions for method name %s " , aMethodName, e);
          }
          finally
          {
              aThread.removePage(functionList);
          }
          if (resultCount <= 0)
          {
              return Collections.emptyList();
          }

          List<ClipboardPage> resultingPages = new ArrayList<ClipboardPage>(resultCount);
          ClipboardProperty functionResults = (functionList == null ? null : functionList.getProperty("pxResults"));

          for (int i = 1; functionResults != null && (i <= functionResults.size()); i++)
          {
              ClipboardPage funcPage = functionResults.getPageValue(i);
              LibraryFunctionNameGenerator.setFunctionName(funcPage);
              
              // Only functions with exactly aNumParams parameters are kept, so overloads with
              // other counts are dropped.
              int funcParamCnt = funcPage.getProperty("pyParametersDefinition").size();
              if (funcParamCnt == aNumParams) 
              {
                  resultingPages.add(funcPage);
              }
          }

          return resultingPages;
      }
	  
	  /**
	   *  create and add Where-condition to a query-list page 
	   *  
	   * @param aProperty
	   * @param aOperation
	   * @param aValue1
	   * @param aListPage
	   */
	  protected static void addListCondition( String aProperty, String aOperation, String aValue1, ClipboardPage aListPage)
	  {
	    // Each call appends a condition; calling it twice with the same property adds two
	    // conditions.
	    ClipboardProperty conditionListProperty = aListPage.getProperty("pyCondition");
	    ClipboardPage nameConditionPage = ClipboardPageFactory.acquire();
	    nameConditionPage.putString("pxObjClass","Embed-WhenConditions");
	    nameConditionPage.putString("pyConditionFieldName",aProperty);
	    nameConditionPage.putString("pyConditionOperation",aOperation);
	    nameConditionPage.putString("pyConditionValue1",aValue1);
	    conditionListProperty.add(nameConditionPage);
	  }

	  /**
	   *  create and add order condition to a query-list page
	   * @param aColumnName
	   * @param aDirection
	   * @param aListPage
	   */
	  protected static void addOrderCondition( String aColumnName, String aDirection, ClipboardPage aListPage)
	  {
	    // Order entries apply in the sequence they are added, so the first one added is the
	    // primary sort key.
	    ClipboardProperty conditionListProperty = aListPage.getProperty("pyOrderBy");
	    ClipboardPage nameConditionPage = ClipboardPageFactory.acquire();
	    nameConditionPage.putString("pxObjClass","Embed-OrderBy");
	    nameConditionPage.putString("pyColumnName",aColumnName);
	    nameConditionPage.putString("pyDirection",aDirection);
	    conditionListProperty.add(nameConditionPage);
	  }

	  /*
	   * This utility turns a RuleSet and Library name into the corresponding generated class name
	   * 
	   * @param aRuleSetName RuleSet name
	   * @param aLibraryName Library name
	   * @param aLiveCopy library copy flag, true if live, false if test
	   * @return class name
	   */
	  public static String getLibraryClassName( String aRuleSetName, String aLibraryName, boolean aLiveCopy )
	  {
	    StringBuilder className = null;

	    // by default, we'll return an empty string
	    String rVal = "";
	    try
	    {
	      // pre-allocate the string builder to twice the size of each part
        className = StringBuilderFactory.acquire(2 * (aRuleSetName.length() + aLibraryName.length()));
	    
	      if (!aLiveCopy) className.append("test_");
                
	      for (int i = 0; i < aRuleSetName.length(); i++)
	      {
	        // Only the first character must be a valid identifier start, and a digit there becomes
	        // '_'.
	        if ((i == 0 && (!Character.isUnicodeIdentifierStart(aRuleSetName.charAt(i))))
	            || (!Character.isUnicodeIdentifierPart(aRuleSetName.charAt(i))))
	        {
	          className.append('_');
	        }
	        else
	        {
	          // The name is lowercased, so ruleset names that differ only in case give the same
	          // class name.
	          className.append(Character.toLowerCase(aRuleSetName.charAt(i)));
	        }
	      }

        // Example: ruleset "My-RS", library "Util", live copy gives "my_rs_util"; a test copy
        // gives "test_my_rs_util".
        className.append('_');
	      
	      for (int i = 0; i < aLibraryName.length(); i++)
	      {
	        if ((!Character.isUnicodeIdentifierPart(aLibraryName.charAt(i))))
	        {
	          className.append('_');
	        }
	        else
	        {
	          className.append(Character.toLowerCase(aLibraryName.charAt(i)));
	        }
	      }
	    }
	    finally
	    {
	      if ( className != null )
	      {
	        rVal = StringBuilderFactory.exchangeForString(className);
	      }
	    }
	    return rVal;
	  }

	  
	  /**
	   * Checks whether the given library or function rule is available for execution.
	   * 
	   * Rules marked for debug (pyRuleAvailable==Blocked) are treated as available.
	   * 
	   * @param aLibPage library or function page
	   * @param aIsFunction true if the page is a function, false if it is a library
	   * @return true if the rule is available
	   */
	  protected static boolean isFunctionAvailable(ClipboardPage aLibPage, 
	                                               boolean aIsFunction)
	  {      
	    
	    //if we're looking for available functions, and the function was deleted in UI
	    //return not available
	    if(aIsFunction && "true".equals(aLibPage.getString(".pyFunctionDeleted")))
        {
	      oLog.infoForced(StringUtils.concat(0, aLibPage.getString(".pyFunctionName"), " skipped because it is marked for deletion."));
	      return false;
        }
	    
		ClipboardProperty prop = aLibPage.getIfPresent(".pyRuleAvailable");
	    String label = aIsFunction ? "Function: '" : "Library: '";
	    String available = prop == null ? "" : prop.getStringValue();	    
        String functionVersion = "";
	    if(aIsFunction)
        {
	        // The locked ruleset version is preferred, and pyRuleSetVersion is used when it is
	        // missing or empty.
	        functionVersion = aLibPage.getString(".pxInstanceLockedRuleSetVersion");
            if(functionVersion == null || "".equals(functionVersion))
            {
                functionVersion = aLibPage.getString(".pyRuleSetVersion");
            }
        }
	    
	    //rules marked as not available are skipped
	    if (prop != null && available.length() != 0 && "No".equalsIgnoreCase(available))
	    {
	      String name = "Library: '" + aLibPage.getString(".pyRuleSet") + '.' + aLibPage.getString("pyLibraryName") + (aIsFunction ? "', " + label + aLibPage.getString(".pyFunctionName") + " (" + functionVersion + ")" : "");
	      oLog.infoForced(name + "' skipped due to Rule Availablility [" + available + "].");
	      return false;
	    }

	    //blocked rules count as available
	    if (prop != null && available.length() != 0 && "Blocked".equalsIgnoreCase(available))
	    {
	      return true;
	    }
	    
	    prop = aLibPage.getIfPresent(".pyCompile");
	    // A missing or empty pyCompile counts as compilable; any other value that is not "true"
	    // skips the rule.
	    if (prop != null && prop.getStringValue().length() != 0 && !"true".equalsIgnoreCase(prop.getStringValue()))
	    {
	      String name = "Library: '" + aLibPage.getString(".pyRuleSet") + '.' + aLibPage.getString("pyLibraryName") + (aIsFunction ? "', " + label + aLibPage.getString(".pyFunctionName") + " (" + functionVersion + ")" : "");
	      oLog.infoForced(name + "' skipped - not ready to compile.");
	      return false;
	    }
	    return true;
	  }

	  public static void filterOutWithdrawnCandidates( RulesetList rsl, List candidateFunctions)
	  {
	      LibraryMetadata.TripletMetadata[] meta;
	      String libraryClassName;
	      PRFunctionNodeInfo fInfo;
	      int major;
	      boolean withdrawn;

	      // The index advances only when nothing is removed, because remove shifts the later items
	      // down.
	      for ( int i=0; i < candidateFunctions.size(); )
	      {
	          fInfo = (PRFunctionNodeInfo)candidateFunctions.get(i);
	          libraryClassName = getLibraryClassName( fInfo.getRuleSet(), fInfo.getLibrary(), true );
	          meta = LibraryMetadataCache.getInstance().getTripletMetadata( libraryClassName, fInfo.getDecoratedFunctionName() );

	          if ( meta != null && meta.length != 0 )
	          {
	              // A candidate with metadata is treated as withdrawn unless a version matching
	              // the ruleset's major version says otherwise.
	              withdrawn = true;
	              RuleSetSpecification rss = rsl.get(fInfo.getRuleSet());
	              if ( rss != null )
	              {
	                  major = rss.getMajorVersion();
	                  // Searched from the last entry backwards, so the last entry with a matching
	                  // major version decides.
	                  for ( int j = meta.length-1; j >= 0; j-- )
	                  {
	                      // Assumes the version string starts with a two-digit major version, e.g.
	                      // "07-10-01" gives 7.
	                      if ( major == Integer.valueOf(meta[j].getVersion().substring(0, 2)).intValue() )
	                      {
	                          withdrawn = "Withdrawn".equals( meta[j].getAvailability() );
	                          break;
	                      }
	                  }    
	              }

	              if ( withdrawn )
	              {
	                  // Removes by object, which takes out the first equal element in the list.
	                  candidateFunctions.remove( fInfo );
	                  continue;
	              }
	          }
	          i++;
	      }
	  }
}
