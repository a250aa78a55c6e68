package com.lanritec.belvarex.generation.internal.cache;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.PRDataProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.generation.external.PRGenProvider;
import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This class serves as the container to all logic around checking to see if a
 * given entry contains a personal rule.
 *
 */
public class PersonalRulesContainerImpl
{

  /**
   * Version header for this class.
   */
  private static final String VERSION = ModuleVersion.register("$Id: PersonalRulesContainerImpl.java 103870 2014-09-05 16:58:27Z JaneDoe $");	//$NON-NLS-1$

  private static final LogHelper oLogCheckedOutRules = new LogHelper("RuleAssemblyCache_CheckedOutRules");	//$NON-NLS-1$

  /**
   * Maps a rule family key to the uppercase applies-to class names of the personal rules in that
   * family. An empty string stands for a rule with no applies-to class. The map stays null until a
   * build finishes, and it is never rebuilt afterwards.
   */
  private Map<String /* family */, Set<String> /* set of rule appliesto class strings */> mFamilyMap;

  /**
   * Estimate overall size of all memory allocated by me.
   *
   */
  int estimateSize()
  {
    // Adds up the set overhead, then one entry overhead and the key string per family, then every
    // applies-to string. It throws if the map has not been built yet, since it reads mFamilyMap
    // without a null check.
    int size = 0;
    size += PREngineProvider.getExec().getMemoryEstimator().getHashSetOverhead();

    // add each family key
    for (String key : mFamilyMap.keySet())
    {
      size += PREngineProvider.getExec().getMemoryEstimator().getHashSetEntryOverhead();
      size += PREngineProvider.getExec().getMemoryEstimator().estimateString(key, false);

      // add each appliesto class in list
      for (String hashKey : mFamilyMap.get(key))
      {
        size += PREngineProvider.getExec().getMemoryEstimator().estimateString(hashKey, false);
      }
    }

    return size;
  }

  public int numberOfCheckedOutRules()
  {
	  // Counts families, not rules, so two checked-out rules in the same family count as one.
	  return (mFamilyMap == null) ? 0 : mFamilyMap.size();
  }
  
  /*
   * Build the list of checked out rules from the database. Note that this
   * function does not protect the object from being built incorrectly
   * either by simultaneous requests or by a query exception occurring.
   */
  @Deprecated
  public void getList(PRThread aThread) throws DatabaseException
  {
	  buildFamilyMap(aThread);
  }
  
  /**
   * Builds the map once from the personal ruleset of the requestor's authorization. Any later call
   * returns at once. Two callers running at the same time can both query, and the last assignment
   * wins.
   */
  public void buildFamilyMap(PRThread aThread) throws DatabaseException
  {
	// mFamilyMap is already built, or at least that someone else
	// has executed this code. Return.
	if (mFamilyMap != null) return;

	if (aThread == null)
		throw new PRRuntimeException("aThread cannot be null in buildFamilyMap(PRThread)");  //$NON-NLS-1$

	ClipboardPage inputPage = null;
	ClipboardPage outputPage = null;
	try
	{
		// The ruleset name reaches the query as a bound page reference
		// ({CheckedOutRules.sPersonalRS}), not as text pasted into the SQL string.
		String personalRS = aThread.getAuthorization().getPersonalRuleSetName();
		inputPage = aThread.createPage("Data-Rule-Summary", "CheckedOutRules");  //$NON-NLS-1$  //$NON-NLS-2$
		inputPage.putString("sPersonalRS", personalRS);  //$NON-NLS-1$
		outputPage = aThread.createPage("Code-Pega-List", ""); //$NON-NLS-1$

		String sSql = "select pzInsKey as \"pzInsKey\", pyClass as \"pyClass\", pyclassname as \"pyclassname\" from {Class:Data-Rule-Summary} where pyRuleSet={CheckedOutRules.sPersonalRS} order by pzInsKey";  //$NON-NLS-1$

		// Build the map
		buildFamilyMap(aThread.getDatabase(), sSql, outputPage);

		if (oLogCheckedOutRules.isInfoEnabled())
			oLogCheckedOutRules.info("built list for " + personalRS + ": " + mFamilyMap);	//$NON-NLS-1$  //$NON-NLS-2$
	}
	finally
	{
		// Both temporary pages are removed even when the query throws, so failed builds leave no
		// pages on the requestor clipboard.
		if (outputPage != null) outputPage.removeFromClipboard();
		if (inputPage != null) inputPage.removeFromClipboard();
	}
}
  
  /**
   * Shared by every container and created lazily on first use, without synchronization.
   */
  private static Database oDb = null;
  
  	/**
  	 * Builds the map when there is no requestor. It uses a database interface created without a
  	 * thread and an acquired page instead of requestor pages.
  	 */
  	public void buildFamilyMap(String personalRS) throws DatabaseException
  	{
	    // mFamilyMap is already built, or at least that someone else
	    // has executed this code. Return.
	    if (mFamilyMap != null)
	    {
	      return;
	    }
	
	    if (personalRS == null || personalRS.equals("") )
	      throw new PRRuntimeException("personalRS cannot be null or empty in buildFamilyMap(String)");  //$NON-NLS-1$
	
	    // Two threads can both see null here and each create an instance, and the last one is
	    // kept.
	    if( oDb == null )
	    {
	    	try
	    	{
	    		oDb = ( EngineDatabase )PREngineProvider.getData().ctorDatabaseImpl( null );
	    	}
	    	catch( ConfigurationException ce )
	    	{
	            oLogCheckedOutRules.error("There was a problem initializing the Database Interface: " + ce.getMessage(), ce);	//$NON-NLS-1$
	    		throw new PRRuntimeException("There was a problem initializing the Database Interface: " + ce.getMessage());
	    	}
	    }
	
	    ClipboardPage outputPage = null;
	    try
	    {
	      // This page is not owned by any requestor, so pxObjClass is set by hand and the finally
	      // block must remove it.
	      outputPage = ClipboardPageFactory.acquire();
	      outputPage.putString( "pxObjClass", "Code-Pega-List" );  //$NON-NLS-1$  //$NON-NLS-2$
	
	      // quotes in the ruleset name are doubled so the literal cannot be broken out of
	      String sSql = "select pzInsKey as \"pzInsKey\", pyClass as \"pyClass\", pyclassname as \"pyclassname\" from {Class:Data-Rule-Summary} where pyRuleSet= \'" + personalRS.replace("'", "''") + "\' order by pzInsKey";  //$NON-NLS-1$  //$NON-NLS-2$
	
	      // Build the map
	      buildFamilyMap(oDb, sSql, outputPage);
	
	      if (oLogCheckedOutRules.isInfoEnabled())
	      {
	        oLogCheckedOutRules.info("built list for " + personalRS + ": " + mFamilyMap);  //$NON-NLS-1$  //$NON-NLS-2$
	      }
	    }
      finally
      {
        if (outputPage != null)
        {
          outputPage.removeFromClipboard();
        }
      }
	}

	/**
	* Builds the family map to check against from the results of the given
	* query. The query must return the columns pzInsKey, pyClass and
	* pyclassname.
	*
	* @param db
	* The database to run the query against
	* @param sSql
	* The sql string with proper query syntax that builds the checkedoutrules list
	* @param outputPage
	* The page that receives the query results
	*/
	@VisibleForTesting
	void buildFamilyMap(Database db, String sSql, ClipboardPage outputPage) throws DatabaseException
	{
		// The map is only published once every row is processed, so a query failure leaves
		// mFamilyMap null and a later call can retry.
		if (mFamilyMap != null)
			return;
		final HashMap<String, Set<String>> aMap = new HashMap<>();
		try
		{
			// always retrieve all of the records from the database
			outputPage.putString( "pyMaxRecords", "0" );  //$NON-NLS-1$  //$NON-NLS-2$
			db.executeRDB( sSql, outputPage );

			ClipboardProperty propResults = outputPage.getProperty( "pxResults" );  //$NON-NLS-1$

			if (propResults != null && propResults.size() > 0)
			{
				// Clipboard page lists are 1-based, so the loop runs from 1 to size inclusive.
				for (int i = 1; i <= propResults.size(); i++)
				{
					final ClipboardPage cpPersonalRule = propResults.getPageValue(i);

					final String sInsKey = cpPersonalRule.getString("pzInsKey");  //$NON-NLS-1$
					final String sObjClass = cpPersonalRule.getString("pyClass");  //$NON-NLS-1$
					String sAppliesToClass = "";  // default  //$NON-NLS-1$
					final String pyClassName = cpPersonalRule.getString("pyclassname");  //$NON-NLS-1$

					// Class-less rules will not have a pyClassName column
					if (pyClassName.length()>0)
					{
						// getDefOrNull is used so that an unknown applies-to class only logs at
						// debug and leaves the value as "", instead of throwing.
						EngineClassDefinition.I def = getDataProvider().getClassMap().getDefOrNull(pyClassName);
						if (def !=null) {
							sAppliesToClass = def.getUCName();
						} else if (oLogCheckedOutRules.isDebugEnabled()) {
							Throwable t = new Throwable();
							t.fillInStackTrace();
	                        oLogCheckedOutRules.debug("Error retrieving classdef for (classless rule) where appliesToClass is '" + pyClassName + "' :" + t);	//$NON-NLS-1$  //$NON-NLS-2$
						}
					}
					// getDef, unlike the lookup above, can throw on an unknown rule class. That
					// exception is not a DatabaseException, so it passes out of this method
					// uncaught.
					final ClassDefinition classDef = getDataProvider().getClassMap().getDef(sObjClass);

					final String sFamilyName = getGenProvider().getFUAHelper().getFamilyKeyFromInsKey(classDef, sInsKey, null);

					if (aMap.get(sFamilyName) == null)
					{
						final Set<String> newStringSet = new HashSet<>();
						aMap.put(sFamilyName,newStringSet);
					}

					// Some rules don't have an applies to class.
					if (!classDef.getKeyPropertyList().contains("pyClassName")) {  //$NON-NLS-1$
						sAppliesToClass = "";  //$NON-NLS-1$
					}
					aMap.get(sFamilyName).add(sAppliesToClass);
				}
			}

			mFamilyMap = aMap;
		}
		catch (DatabaseException ex)
		{
			// The database failure is rethrown unchecked with only its message, and mFamilyMap
			// stays null.
			throw new PRRuntimeException("caught db exception: " +ex.getMessage());  //$NON-NLS-1$
		}
	}

	/**
	 * Package-visible seams, so tests can substitute the data and generation providers.
	 */
	PRDataProvider getDataProvider(){
		return PREngineProvider.getData();
	}
	
	PRGenProvider getGenProvider(){
		return PREngineProvider.getGen();
	}
	
	@Override
	public String toString()
	{
		return (mFamilyMap == null) ? "<null mFamilyMap>" : mFamilyMap.toString();  //$NON-NLS-1$
	}

	/**
	 * Check to see if any of the members of aMap are checked out.
	*
	* @param aMap
	*            input list to check
	* @return true if there is a family match with at least one rule, false
	*         otherwise
	*/
	public boolean sharesMembersOf(Map<String /* familyName */, String /* appliesto class */> aMap, final String leafClassName)
	{

		if (mFamilyMap == null)
		{
			if (oLogCheckedOutRules.isInfoEnabled())
			{
				oLogCheckedOutRules.info("null family set encountered when checking set " + aMap);  //$NON-NLS-1$
			}
			// if there are not personal rules for the user we will
			// immediately return false from here
			return false;
		}
		if (aMap == null) {
			if (oLogCheckedOutRules.isInfoEnabled()) {
				oLogCheckedOutRules.info("input set was null");  //$NON-NLS-1$
			}
			return false;
		}
		if (mFamilyMap.size() == 0) {
			if (oLogCheckedOutRules.isDebugEnabled()) {
				oLogCheckedOutRules.debug("family set is empty on set check");  //$NON-NLS-1$
			}
			return false;
		}
		if (aMap.size() == 0) {
			if (oLogCheckedOutRules.isInfoEnabled()) {
				oLogCheckedOutRules.info("input set is empty");  //$NON-NLS-1$
			}
			return false;
		}
		for (String aKey : aMap.keySet()) {
			if (isRuleCheckedOut(aKey, aMap.get(aKey), null, leafClassName))
			{
				return true;
			}
		}
		if (oLogCheckedOutRules.isDebugEnabled())
		{
			oLogCheckedOutRules.debug("found no matches on " + aMap.toString());  //$NON-NLS-1$
		}
		return false;
	}

  /**
   * Same check for dependency records. Each family key is built as "ruleType:ruleName", for
   * example "Rule-Obj-When:IsValid", and the dependency's inline assembly class is passed along.
   */
  public boolean sharesMembersOf(DependentRuleInfo[] dependencies, String leafClassName)
  {
    if (mFamilyMap == null)
    {
      if (oLogCheckedOutRules.isInfoEnabled())
      {
        oLogCheckedOutRules.info("null family set encountered when checking set " + dependencies);//$NON-NLS-1$
      }
      // if there are not personal rules for the user we will
      // immediately return false from here
      return false;
    }
    if (dependencies == null)
    {
      if (oLogCheckedOutRules.isInfoEnabled())
      {
        oLogCheckedOutRules.info("input set was null"); //$NON-NLS-1$
      }
      return false;
    }
    if (mFamilyMap.size() == 0)
    {
      if (oLogCheckedOutRules.isDebugEnabled())
      {
        oLogCheckedOutRules.debug("family set is empty on set check"); //$NON-NLS-1$
      }
      return false;
    }
    if (dependencies.length == 0)
    {
      if (oLogCheckedOutRules.isInfoEnabled())
      {
        oLogCheckedOutRules.info("input set is empty"); //$NON-NLS-1$
      }
      return false;
    }
    for (DependentRuleInfo oneDep : dependencies)
    {
      StringBuilder sb = StringBuilderFactory.acquire(512);
      sb.append(oneDep.getRuleType()).append(":").append(oneDep.getRuleName());//$NON-NLS-1$
      // Returns the builder to the factory pool and yields the string, so sb must not be used
      // after this line.
      String aKey = StringBuilderFactory.exchangeForString(sb);
      if (this.isRuleCheckedOut(aKey, oneDep.getAppliesToClass(), oneDep.getExplicitInlineAssemblyTimeClass(), leafClassName))
      {
        return true;
      }
    }
    if (oLogCheckedOutRules.isDebugEnabled())
    {
      oLogCheckedOutRules.debug("found no matches on  " + Arrays.toString(dependencies)); //$NON-NLS-1$
    }
    return false;
  }

	/**
	 * Single-key form. Unlike the overloads above, a match is logged at info level.
	 */
	public boolean sharesMembersOf(String aFamilyKey, String appliesToClass, final String leafClassName)
	{

		if (mFamilyMap == null)
		{
			if (oLogCheckedOutRules.isInfoEnabled())
				oLogCheckedOutRules.info("null family set encountered when checking key " + aFamilyKey);	//$NON-NLS-1$
			// if there are not personal rules for the user we will
			// immediately return false from here
			return false;
		}
		if (aFamilyKey == null)
		{
			if (oLogCheckedOutRules.isInfoEnabled())
			{
				oLogCheckedOutRules.info("null family key encountered");				 //$NON-NLS-1$
			}
			return false;
		}
		if (mFamilyMap.size() == 0)
		{
			if (oLogCheckedOutRules.isDebugEnabled())
				oLogCheckedOutRules.debug("family set is empty on single key check");  //$NON-NLS-1$
			return false;
		}


		if (isRuleCheckedOut(aFamilyKey, appliesToClass, null, leafClassName))
		{
			if (oLogCheckedOutRules.isInfoEnabled())
			{
				oLogCheckedOutRules.info("found match on single key " + aFamilyKey);  //$NON-NLS-1$
			}
			return true;
		}
		else
		{
			if (oLogCheckedOutRules.isDebugEnabled())
				oLogCheckedOutRules.debug("found no match on single key " + aFamilyKey);  //$NON-NLS-1$
			return false;
		}
	}

	/**
	 * Determine if a rule is checked out.  In the case of inline assemblies, must check the assembly class
	 *  and the (fully qualified) leaf class.
	* Class-less rule check logic: if the set of appliesToClasses contains a
	* null or empty value then we have a match because a class-less rule applies to all
	* classes.
	*
	*/
	private boolean isRuleCheckedOut(String aFamilyKey, String appliesToClass, final String assemblyTimeClass,
			final String leafClassName) {
		// Check order: no family entry gives false. A class-less appliesToClass matches only a
		// stored null or "". Otherwise the direct class is compared, then the ancestors in
		// getAncestorIter order.
		final Set<String> valueSet = mFamilyMap.get(aFamilyKey);
		if (valueSet == null || valueSet.isEmpty() ) {
			// there is no checked out rule in this family
			return false;
		} else if (DependentRuleInfo.isClassless(appliesToClass)) {
			return (valueSet.contains(null) || valueSet.contains(""));  //$NON-NLS-1$
		} else { // non class less rule
			
			final ClassMap classMap = PREngineProvider.getData().getClassMap();

			try
			{
				EngineClassDefinition.I cdForLeaf = classMap.getDef(leafClassName);
				final String upperCaseLeafClassName = cdForLeaf.getUCName();
				String upperCaseAssemblyTimeClass = null;
				// For inline assemblies the assembly-time class replaces the leaf class as the
				// class being compared.
				if (assemblyTimeClass != null && !"".equals(assemblyTimeClass)) //$NON-NLS-1$
				{
					upperCaseAssemblyTimeClass = classMap.getDef( assemblyTimeClass ).getUCName();
				}
                    		
				
				String classToCompare = leafClassName;  // the leaf class from the entry being checked
				String ucClassToCompare = upperCaseLeafClassName;
				if (assemblyTimeClass != null && !"".equals(assemblyTimeClass)) // in line assembly //$NON-NLS-1$
				{
					classToCompare = assemblyTimeClass;  // the inline assembly time class
					ucClassToCompare = upperCaseAssemblyTimeClass;  
				}
				
				// appliesToClass is compared as given, while stored values are uppercase, so a
				// mixed-case name only matches through ucClassToCompare or the ancestor walk.
				if (valueSet.contains(appliesToClass) || valueSet.contains(ucClassToCompare)) {
					return true;
				} else {
					// check to see if there is an ancestors applies to class contained in the set
					final Iterator iter = classMap.getAncestorIter( classToCompare, ucClassToCompare );
					while (iter.hasNext())
					{
						EngineClassDefinition.I clazzDef = ( EngineClassDefinition.I )iter.next();
						if (valueSet.contains(clazzDef.getUCName()))
						{								
							return true;
						}
						// During an inline assembly, reaching the rule's own applies-to class ends
						// the ancestor walk with no match. Model rules, whose family key contains
						// "Rule-Obj-Model", always keep walking further up.
						if (appliesToClass.equalsIgnoreCase( clazzDef.getName() ) && !aFamilyKey.contains("Rule-Obj-Model") && assemblyTimeClass != null)  //$NON-NLS-1$
						{	
							// inline assembly reached the rule's own applies to class without a match
							return false;
						}
					}
                    	
					return false;
				}
			}
			catch (BadClassDefinitionException e)
			{
				// An unresolvable class counts as checked out, so the entry is treated as personal
				// rather than shared. The check tests the info level but logs at error.
				if (oLogCheckedOutRules.isInfoEnabled())
					oLogCheckedOutRules.error("Error retrieving classdef: " + e);//$NON-NLS-1$ 
				return true;
			}
		}
	}
}
