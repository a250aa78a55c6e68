package com.lanritec.belvarex.engine.database;
import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.engine.context.PRRequestorImpl;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.pal.PALCount;
import com.lanritec.belvarex.engine.pal.PALDuration;
import com.lanritec.belvarex.engine.pal.PALImpl;
import com.lanritec.belvarex.engine.pal.PALStatistic;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.AuthorizationException;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.BadInstanceDataException;
import com.lanritec.belvarex.pub.database.BadTableMappingException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.RuleResolutionInformation;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.RulesetList;
import java.util.Map;

/** I handle all database activities, including opening instances of classes, rule resolution,
 *  and rulesets, database locking, and so forth.
 *
 */
public final class DatabaseImpl implements PegaDatabase
  {

    //*** STATICS *************************************************************************

    private static boolean SET_PAGES_READ_ONLY_WHEN_NOT_LOCKED;


    //*** DATA MEMBERS ********************************************************************

    private final PRThreadImpl mThread;

    private DeferredOperations mDeferredOps = new DeferredOperations(this);

    private LockManagerImpl mLockManager;

    /** True if a Rule-Connect-SQL class exists, and therefore we can use RuleObj-Connect-SQL instances. */
    private boolean mRuleConnectSQLExists = false;

    private final Reporter.Stack mReporterStack = new Reporter.Stack(this);








    //*** API *****************************************************************************

    public ClipboardPage open (String aInstanceHandle, boolean aCheckSecurity, boolean aLock, boolean aUnlockOnCommit, StringMap aLockInfo)
      throws DatabaseException
      {
       Reporter reporter = mReporterStack.push(StringUtils.concat(0, "open instance ", aInstanceHandle));
       try
         {
          String instanceClassGroupName = InstanceName.getClassGroupFromHandle(aInstanceHandle);
          
          // Look up the class of the instance, to make sure it's valid
          ClassDefinitionImpl instanceClassGroup = ClassDefinitionImpl.getClass(instanceClassGroupName);
          // Comparing a class definition to an empty string is always false, so only the null case
          // can reach this throw.
          if (instanceClassGroup == null || instanceClassGroup.equals(""))
            {
             oLog.error("Cannot open the requested instance '" + aInstanceHandle + "': class or class group \"" + instanceClassGroupName + "\" does not exist.");
             throw new BadClassDefinitionException(instanceClassGroupName, "class or class group " + instanceClassGroupName + " does not exist");
            }

          // Check, once and for all, if what we have is external handle or OTS handle
          ClassSQL sql = ClassMap.getClassMap().getSQL(instanceClassGroup.getName(), mThread);

          // Make sure it's not blank
          if (aInstanceHandle.length() == 0)
             throw new IllegalArgumentException("A blank handle has been specified in the database \"open by handle\" method");

          // If OTS instance, we need to upper case it, but if
          // external, do nothing.
          if (!sql.isExternal())
             aInstanceHandle = StringUtils.toUpperCase(null, aInstanceHandle);


          // See if we can lock the instance or not.
          char authorizedToLock;  // Result of the authorization check to lock the record. 'y' for yes, 'n' for no, 'u' for 'unknown'
          // Lock authorization is 'y', 'n' or 'u'. A 'u' result from the pre-read check is settled
          // below by a modify-access check against the page once it has been read.
          if (aCheckSecurity)
            {
             if (aLock)
               {
                if (instanceClassGroup.allowsLocking())
                   authorizedToLock = checkPermissionToLockBeforeInstanceIsOpened(instanceClassGroup, aInstanceHandle, aLockInfo);
                else
                   authorizedToLock = 'n';
               }
             else
                authorizedToLock = 'y';
            }
          else
             authorizedToLock = 'y';


          
          // Next, try to lock, if we want to.  We may or may not
          // be able to lock a page on the second try
          // (after a read) based on custom lock properties.
          // If so, save the existence of a lock in boolean locked
          ClipboardPage cpResultPage = null;
          boolean locked = false;
          boolean authorizedToOpen = false; // Is the final result of the authorization check to open the record


          // First, attempt to lock, if we can.
          if (aLock)
            {
             if (instanceClassGroup.allowsLocking())
               {
                // Classes with custom lock properties cannot be locked by handle alone, so they
                // are left for the second attempt below, which locks from the opened page once its
                // property values are known.
                if (authorizedToLock != 'n' && !instanceClassGroup.hasCustomLockProperties())
                   locked = performLockAttempt(instanceClassGroup, aInstanceHandle, null, null, aUnlockOnCommit, aLockInfo) != -1;

               }
             else if (Settings.getAsBoolean("compatibility/warnIfLockUnlockableInstance", true))
               {
                // A request was made to open an unlockable instance and ask for a lock.  You can only open this instance unlocked.
                reportCannotLockUnlockableInstance(instanceClassGroup, aLockInfo); 
               }    
            }

          
          // The finally below releases a lock taken here when the page is missing or either
          // authorization fails; a lock taken by the second attempt after reading is released the
          // same way.
          try 
          {
            ClassDefinition instanceClass = null;

            // Check the deferred operations for a pending operation on this instance
            DeferredOperations.Operation opForInstance = mDeferredOps.get(aInstanceHandle);
            if (opForInstance != null)
            {
                if (opForInstance instanceof DeferredOperations.DeleteInstance)
                {
                    DeferredOperations.DeleteInstance op = (DeferredOperations.DeleteInstance)opForInstance;
                    
                	// A pending delete without an error means there is no page to return
                	if (op.getErrorMsg() == null)
                		cpResultPage = null;
                    else
                		cpResultPage = Opener.openData(instanceClassGroup, null, aInstanceHandle, null, null, false, true, true, this);
                }
            	else if (opForInstance instanceof DeferredOperations.InsertInstance)
            	{
                    DeferredOperations.InsertInstance op = (DeferredOperations.InsertInstance)opForInstance;             
            		// For pending inserts and updates without an error, the in-memory page held by
            		// the operation is returned directly rather than a fresh read.
            		if (op.getErrorMsg() == null)
                		cpResultPage = ((DeferredOperations.InsertInstance)opForInstance).getInstance();
            		else
                		cpResultPage = Opener.openData(instanceClassGroup, null, aInstanceHandle, null, null, false, true, true, this);                			
            	}
                else if (opForInstance instanceof DeferredOperations.UpdateInstance)
                {
                    DeferredOperations.UpdateInstance op = (DeferredOperations.UpdateInstance)opForInstance;             
            		if (op.getErrorMsg() == null)
                		cpResultPage = ((DeferredOperations.UpdateInstance)opForInstance).getInstance();
            		else
                		cpResultPage = Opener.openData(instanceClassGroup, null, aInstanceHandle, null, null, false, true, true, this);
                }
            }
            else
            {
                cpResultPage = Opener.openData(instanceClassGroup, null, aInstanceHandle, null, null, false, true, true, this);
            }


            if (cpResultPage != null) {
              // If we got back the instance from the database, we need to validate the class and determine
              // the security access of the current user.

              // Find out if the instance we opened is still a valid instance of a class that exists
              String className = cpResultPage.getString("pxObjClass");
              try
              {
                  instanceClass = ClassMap.getClassMap().getDef(className);
              }
              catch (BadClassDefinitionException ex)
              {
                  throw new BadClassDefinitionException(ex, className,
                          "Problem opening instance " + aInstanceHandle
                          + " from the database--it has a bad instance class "
                          + (className.length() == 0 ? "<none>" : className));
              }

              // If the class of the retrieved page uses inheritance, check the validity of its object class
              if (instanceClass.usesInheritance())
              {
                  String objectClassName = cpResultPage.getString("pyClassName");
                  try
                  {
                      ClassMap.getClassMap().getDef(objectClassName);
                  }
                  catch (BadClassDefinitionException ex)
                  {
                      throw BadClassDefinitionException.createBadObjectClassException(objectClassName, "problem encountered when opening instance  " + aInstanceHandle + " by handle");
                  }
              }
            }



            // Authorize an open request
            if (cpResultPage != null)
            {
                // See if we have access to open it, now that we have the result page.
                if (aCheckSecurity)
                {
                    PRRequestorImpl req = (PRRequestorImpl) mThread.getRequestor();

                    // Check the access of the user to open this page. 
                    authorizedToOpen = req.getAuthorization().haveAccessWithFrame(mThread, instanceClass.getName(), 0, cpResultPage);

                    // If we are not allowed to open the page, throw an authorization exception and exit
                    if (!authorizedToOpen)
                    {
                        AuthorizationException ex = AuthorizationException.createCannotOpenException(aInstanceHandle);
                        oLog.info("You are not authorized to open instance " + aInstanceHandle + " of class " + instanceClass.getName(), ex);
                        throw ex;
                    }
                }
                else
                 authorizedToOpen = true;  // Not checking permissions, so ignore the result.
            }



            // Resolve an unknown ('u') lock authorization now that the page has been read
            if (aLock && instanceClassGroup.allowsLocking() && authorizedToLock == 'u' && instanceClass != null)
              {
               boolean havePermission = ((PRRequestorImpl) mThread.getRequestor()).getAuthorization().haveAccessWithFrame(mThread, instanceClass.getName(), 1, cpResultPage);
               if (havePermission)
                  authorizedToLock = 'y';
               else
                 {
                  // The exception built here is not thrown, so a denied lock does not fail the
                  // open. The caller sees it only through the lock info entry and gets the page
                  // back unlocked.
                  AuthorizationException.createCannotModifyException(aInstanceHandle);
                  if (aLockInfo != null)
                     aLockInfo.putString("ErrorMessage", "Database-Authorization-NoModifyAccess");
                  authorizedToLock = 'n';
                 }
              }



            // Now see if we'll lock the instance after reading
            if (!locked && cpResultPage != null && aLock && instanceClassGroup.allowsLocking() && authorizedToLock == 'y')
               locked = performLockAttempt(instanceClassGroup, null, cpResultPage, null, aUnlockOnCommit, aLockInfo) != -1;


            // Continue aggressive fixups
            if (cpResultPage != null)
            {
                trimUnwantedPropertiesFromOpenedPage(cpResultPage);
                // A lockable page returned without a lock is made read-only only when the static
                // setting is on, so the caller cannot save changes it does not hold a lock for.
                if (instanceClassGroup.allowsLocking() && !locked && SET_PAGES_READ_ONLY_WHEN_NOT_LOCKED)
                    ((ClipboardPageAPI) cpResultPage).setIsReadOnly(true);
            }

            return cpResultPage;

          }
          finally
          {
            // Unlock if we locked and either failed to open,
            // are not authorized to lock this page,
            // or are not authorized to open this page.
            if (locked && (cpResultPage == null || authorizedToLock == 'n' || !authorizedToOpen))
               mLockManager.unlock(aInstanceHandle, false);
          }
         }
       finally
         {
          // Every push onto the reporter stack is matched by a pop in a finally block, so the
          // stack stays balanced when an exception is thrown.
          mReporterStack.pop(reporter);
         }
      }

    

    //********
    //***** Open object of given class and instance name.
    //********
    public ClipboardPage open (String aInstanceClass, String aInstanceName, boolean aCheckSecurity)
      throws DatabaseException
      {
       ClassDefinitionImpl instanceClass = null;
       try
         {
          instanceClass = ClassMap.getClassMap().getDef(aInstanceClass);
         }
       catch (BadClassDefinitionException ex)
         {
          oLog.error("Cannot open the requested instance: class " + aInstanceClass + " does not exist.");
          throw new BadClassDefinitionException(aInstanceClass, "class " + aInstanceClass + " does not exist");
         }

      RulesetList rulesetList = null;
      // With no thread the ruleset list stays null and is passed on as null. The base ruleset is
      // added only when a list exists.
      if (mThread != null)
      {
         rulesetList = ((PRRequestorImpl)mThread.getRequestor()).getAuthorization().getRuleSets();
         // Make sure that the base ruleset is included in the list
         rulesetList.makeSureBaseRulesetIsIncluded();
      }
      
      // Opens by class and name with no lock and no lock info.
      return open(instanceClass, null, aInstanceName, rulesetList, aCheckSecurity, false, false, false, null);
      }

    //********
    //***** Open the default object of given class
    //********
    public ClipboardPage openDefault (StringMap aKeys, boolean aCheckSecurity)
      throws DatabaseException
      {
       RulesetList rulesetList = ((PRRequestorImpl) mThread.getRequestor()).getAuthorization().getRuleSets();
       // Make sure that the base ruleset is included in the list
       rulesetList.makeSureBaseRulesetIsIncluded();

       String instanceClassName = aKeys.getString("pxObjClass");
       // Both a missing and an empty pxObjClass are rejected before any class lookup.
       if (instanceClassName == null || instanceClassName.equals(""))
         {
          oLog.error("Problem opening an instance: the object class property (pxObjClass) on the input page is not set.");
          throw new BadInputException("trying to open with a key page that does not have .pxObjClass set");
         }
       ClassDefinitionImpl instanceClass = ClassMap.getClassMap().getDef(instanceClassName);

       if (!instanceClass.canWriteInstances())
          throw BadInputException.createClassCannotHaveInstancesException(instanceClassName, "Cannot open an instance of class " + instanceClassName);


       ClipboardPage resultPage = null;
       // Classes resolved through rules are opened by rule resolution and counted in the PAL rule
       // statistics. Other classes are read directly using the key page.
       if (instanceClass.usesInheritance() || instanceClass.usesRuleResolution())
         {
          // PAL stuff
          PALImpl pal = (PALImpl) mThread.getPAL();
          PALDuration ruleTimer = (PALDuration) pal.getStatVal(PALStatistic.oRuleIOElapsed);
          PALCount ruleCounter = (PALCount) pal.getStatVal(PALStatistic.oRuleCount);
          ruleCounter.increment();
          // Timing is recursive because rule resolution can open further rules on the same thread.
          // The finally block below stops it even when resolution throws.
          ruleTimer.startRecursiveTiming();

          try 
          {
            String instanceName = InstanceName.getInstanceName(aKeys, instanceClass);
            resultPage = RuleResolver.openDefaultRule(instanceClass, instanceName, rulesetList, this);
          }
          finally
          {
            ruleTimer.stopTiming();
          }
         }
       else
         {
          // Pass the key page in, so the InstanceName of the object can be created
          resultPage = Opener.openData(instanceClass, aKeys, null, null, null, false, true, true, this);
         }

       if (resultPage != null && aCheckSecurity)
         {
          PRRequestorImpl req = (PRRequestorImpl) mThread.getRequestor();
          String className = resultPage.getString("pxObjClass");
          if (!req.getAuthorization().haveAccessWithFrame(mThread, className, 0, resultPage))
             {
              // The denial is reported against the resolved page's pzInsKey, since no handle was
              // supplied to this method.
              AuthorizationException ex = AuthorizationException.createCannotOpenException(resultPage.getString("pzInsKey"));
              oLog.info("You are not authorized to open instances of class " + className + ".", ex);
              throw ex;
             }
         }

       if (resultPage != null)
          trimUnwantedPropertiesFromOpenedPage(resultPage);
       return resultPage;
      }

    /**
     * <p>Opens all resolved rules for all circumstance value combinations valid for old-style circumstanced rules.</p>
     *
     * @param aInstancePage A key page holding values for any keys that any rule could be resolved upon.
     * @param aRuleInfo A help object for getting information about the rule.
     * @return Map from circumstance strings to rule pages.
     * @throws DatabaseException Any error returned when trying to determine resolved rules and opening them.
     */
    public Map openForAllCircumstanceVals (StringMap aInstancePage, RuleResolutionInformation aRuleInfo)
      throws DatabaseException
    {
     Reporter reporter = mReporterStack.push(StringUtils.concat(0, "open for all circumstance values on class ", aInstancePage.getString("pxObjClass")));
     try
       {
        RulesetList rulesetList = ((PRRequestorImpl) mThread.getRequestor()).getAuthorization().getRuleSets();
        // Make sure that the base ruleset is included in the list
        rulesetList.makeSureBaseRulesetIsIncluded();

        // Returns a map from circumstance strings to resolved rule pages for old-style
        // circumstanced rules, using the requestor's rulesets with the base ruleset added.
        return OldRuleResolver.openByKeys(aInstancePage, rulesetList, aRuleInfo, this, null);
       }
     finally
       {
        mReporterStack.pop(reporter);
       }
    }


    //********
    //***** Execute an RDB rule.
    //********
    public ClipboardPage openRDB (String aObjectClass, String aRequestType, String aAccessMethod, boolean aCheckSecurity)
      throws DatabaseException
    {
     Reporter reporter = mReporterStack.push(StringUtils.concat(0, "open RDB: ", aObjectClass, " ", aRequestType, " ", aAccessMethod));
     try
       {
        ClipboardPage rdbRulePage = null;
        try
          {         
           // Find the rule for the operation, looking in Rule-Connect-SQL first, then in Rule-RDB-SQL
           StringMap rdbKeys = new HashStringMap();

           // Only a successful lookup is cached, so a missing Rule-Connect-SQL class is looked up
           // again on every call.
           if (!mRuleConnectSQLExists)
             {
              try
                {
                 ClassMap.getClassMap().getDef("Rule-Connect-SQL");
                 mRuleConnectSQLExists = true;
                }
              catch (BadClassDefinitionException e)
                {
                }
             }
 
           // Rule-Connect-SQL is tried first. Rule-RDB-SQL is the fallback when that class is
           // absent or has no matching rule, and a miss in both throws.
           if (mRuleConnectSQLExists)
             {
              rdbKeys.putString("pxObjClass", "Rule-Connect-SQL");
              rdbKeys.putString("pyClassName", aObjectClass);
              rdbKeys.putString("pyRWAccess", aAccessMethod);
              rdbKeys.putString("pyRequestType", aRequestType);

              // Security is not checked when opening the SQL rule itself. aCheckSecurity is not
              // used by this method.
              rdbRulePage = open(rdbKeys, false);
             }

           if (rdbRulePage == null)
             {
              if (oLog.isDebugEnabled())
                 oLog.debug("Rule-Connect-SQL rule " + aObjectClass + " " + aRequestType + " " + aAccessMethod + " not found.  Will look up instance in Rule-RDB-SQL class.");

              // If no class Rule-Connect-SQL, or no RuleObj-Connect-SQL exists, after all of the above looking, then look up rule of class Rule-RDB-SQL
              rdbKeys.putString("pxObjClass", "Rule-RDB-SQL");
              rdbKeys.putString("pyClassName", aObjectClass);
              rdbKeys.putString("pyRWAccess", aAccessMethod);
              rdbKeys.putString("pyRequestType", aRequestType);

              rdbRulePage = open(rdbKeys, false);

              // If we have not yielded a rule page at this point, it does not exist, so we throw an exception 
              if (rdbRulePage == null)
                {
                 oLog.error("Rule-RDB-SQL rule " + aObjectClass + " " + aRequestType + " " + aAccessMethod + " not found.", null);
                 throw new BadInputException("could not find RDB rule " + aObjectClass + " " + aRequestType + " " + aAccessMethod);
                }
             }
          }
        catch (BadClassDefinitionException ex)
          {
           oLog.error("Trying to perform an RDB open on a bad class " + aObjectClass, ex);
           throw ex;
          }
        catch (DatabaseException ex)
          {
           oLog.error("Problem trying to open an RDB rule " + aObjectClass + " " + aRequestType + " " + aAccessMethod + ": " + ex.getMessage(), ex);
           throw ex;
          }
     
       // Now use the RDB rule
       String handlerFlow = rdbRulePage.getString("pyHandlerFlow");
       String sql = rdbRulePage.getString("pyOpenSQL");
       ClipboardPage listPage = ClipboardPageFactory.acquire();

       // This could be useful in reporting any errors in the rule
       listPage.putString("pySQLSourcePropertyName", "pyOpenSQL");

       // Mark the list page as a code list of results of the requested class
       listPage.putString("pxObjClass", "Code-Pega-List");
       listPage.putString("pyObjClass", aObjectClass);

       // Results are written to pxResults on the list page. Only the first result is returned, and
       // null means no rows.
       int resultCount = executeRDB(sql, listPage, handlerFlow);
       if (resultCount == 0)
          return null;
       // pxResults uses 1-based indexing, so (1) is the first row.
       ClipboardPage returnPage = listPage.getPage(".pxResults(1)");
       return returnPage;
       }
     finally
       {
        mReporterStack.pop(reporter);
       }
    }
    

    public void saveDeferred (ClipboardPage aInstancePage, boolean aOnlyIfNew, boolean aCheckSecurity)
    throws DatabaseException
    {
        // Saves with aWithErrors set to false.
        saveDeferred(aInstancePage, aOnlyIfNew, aCheckSecurity, false);
    }

    public void saveDeferred (ClipboardPage aInstancePage, boolean aOnlyIfNew, boolean aCheckSecurity, boolean aWithErrors)
      throws DatabaseException
      {
       Saver.saveDeferred(aInstancePage, aOnlyIfNew, aCheckSecurity, aWithErrors, this);
      }


    public void save (ClipboardPage aInstancePage, boolean aOnlyIfNew, boolean aCheckSecurity)
    throws BadInputException, BadClassDefinitionException, BadInstanceDataException, BadTableMappingException, DatabaseException
    {
    	// Saves with aWithErrors set to false.
    	this.save(aInstancePage, aOnlyIfNew, aCheckSecurity, false);
    }
        
    public void save (ClipboardPage aInstancePage, boolean aOnlyIfNew, boolean aCheckSecurity, boolean aWithErrors)
      throws BadInputException, BadClassDefinitionException, BadInstanceDataException, BadTableMappingException, DatabaseException
      {
       Reporter reporter = mReporterStack.push(StringUtils.concat(0, "save instance of class ", aInstancePage.getString("pxObjClass")));
       try
         {
          Saver.save(aInstancePage, aOnlyIfNew, aCheckSecurity, aWithErrors, this);
         }
       finally
         {
          mReporterStack.pop(reporter);
         }
      }

    
    //********
    //***** Execute an RDB rule.
    //********
    public void saveRDB (String aObjectClass, String aRequestType, String aAccessMethod, boolean aCheckSecurity)
      throws DatabaseException
    {
     Reporter reporter = mReporterStack.push(StringUtils.concat(0, "save RDB: ", aObjectClass, " ", aRequestType, " ", aAccessMethod));
     try
       {
        ClipboardPage rdbRulePage = null;
        try
          {

          // Find the rule for the operation, looking in Rule-Connect-SQL first, then in Rule-RDB-SQL
          StringMap rdbKeys = new HashStringMap();

          // This repeats the cached class check and lookup order used by openRDB. The rule's
          // pySaveSQL is run instead of pyOpenSQL, and the result count is ignored.
          if (!mRuleConnectSQLExists)
            {
             try
               {
                ClassMap.getClassMap().getDef("Rule-Connect-SQL");
                mRuleConnectSQLExists = true;
               }
             catch (BadClassDefinitionException e)
               {
               }
            }

          if (mRuleConnectSQLExists)
            {
             rdbKeys.putString("pxObjClass", "Rule-Connect-SQL");
             rdbKeys.putString("pyClassName", aObjectClass);
             rdbKeys.putString("pyRWAccess", aAccessMethod);
             rdbKeys.putString("pyRequestType", aRequestType);

             rdbRulePage = open(rdbKeys, false);
            }

          if (rdbRulePage == null)
            {
             if (oLog.isDebugEnabled())
                oLog.debug("Rule-Connect-SQL rule " + aObjectClass + " " + aRequestType + " " + aAccessMethod + " not found.  Will look up instance in Rule-RDB-SQL class.");

             // If no class Rule-Connect-SQL, or no RuleObj-Connect-SQL exists, after all of the above looking, then look up rule of class Rule-RDB-SQL
             rdbKeys.putString("pxObjClass", "Rule-RDB-SQL");
             rdbKeys.putString("pyClassName", aObjectClass);
             rdbKeys.putString("pyRWAccess", aAccessMethod);
             rdbKeys.putString("pyRequestType", aRequestType);

             rdbRulePage = open(rdbKeys, false);

             // If we have not yielded a rule page at this point, it does not exist, so we throw an exception
             if (rdbRulePage == null)
               {
                oLog.error("Rule-RDB-SQL rule " + aObjectClass + " " + aRequestType + " " + aAccessMethod + " not found.", null);
                throw new BadInputException("could not find RDB rule " + aObjectClass + " " + aRequestType + " " + aAccessMethod);
               }
            }
          }
      catch (BadClassDefinitionException ex)
        {
         oLog.error("Trying to perform an RDB open on a bad class " + aObjectClass, ex);
         throw ex;
        }
      catch (DatabaseException ex)
        {
         oLog.error("Problem trying to open an RDB rule " + aObjectClass + " " + aRequestType + " " + aAccessMethod + ": " + ex.getMessage(), ex);
         throw ex;
        }

      // Now use the RDB rule
      String handlerFlow = rdbRulePage.getString("pyHandlerFlow");
      String sql = rdbRulePage.getString("pySaveSQL");
      ClipboardPage listPage = ClipboardPageFactory.acquire();

      // This could be useful in reporting any errors in the rule
      listPage.putString("pySQLSourcePropertyName", "pySaveSQL");

      // Mark the list page as a code list of results of the requested class
      listPage.putString("pxObjClass", "Code-Pega-List");
      listPage.putString("pyObjClass", aObjectClass);

      executeRDB(sql, listPage, handlerFlow);
      }
    finally
      {
       mReporterStack.pop(reporter);
      }
    }
  }
