package com.lanritec.belvarex.session.internal.mgmt;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.clipboard.Sorter;
import com.lanritec.belvarex.exec.external.basic.RuleSetSpecificationCache;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.generation.external.library.LibraryUtility;
import com.lanritec.belvarex.generation.external.vtable.RuleContainer;
import com.lanritec.belvarex.integration.engine.external.PRIntegrationEngineProvider;
import com.lanritec.belvarex.monitor.eventlogger.MapSerializer;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.PALCount;
import com.lanritec.belvarex.monitor.external.pal.PALDuration;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticFinder;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;
import com.lanritec.belvarex.pub.clipboard.WrongModeException;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.RulesetContext;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.generator.RuleNotFoundException;
import com.lanritec.belvarex.pub.runtime.EditInput;
import com.lanritec.belvarex.pub.runtime.EditValidate;
import com.lanritec.belvarex.pub.runtime.GeneratedJava;
import com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.ParseState;
import com.lanritec.belvarex.pub.tracer.TracerUserWatchList;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringMapFactory;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.internal.async.DAQUtils;
import com.lanritec.belvarex.session.internal.mgmt.util.ApplicationValidationHelper;
import java.io.InputStream;
import java.io.Reader;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Executable implements com.lanritec.platform.executionengine.runtime.Runtime, IExecutable, MapSerializer
{

    protected static final LogHelper oLog =
        new LogHelper(Executable.class);

    private static final LogHelper oLogRuleSetDependencyCheck =
        new LogHelper("RulesetDependencyCheck");

    protected final IPRThread mThread;

    private String mActivityClassName = "";

    private RulesetContext mRulesetContext = null;

    private LibraryUtility libUtility = null;

    private static RuleSetSpecificationCache rsSpec;


    /*
     * Apply the Rule-Obj-Model with the given name, for the class of the given
     * page, to that page.
     */
    @Override
    public void applyModel( ClipboardPage aClipboardPage,
            ParameterPage aNewParamPage,
            String aModelName)
    {
        // A null page cannot be applied to, so this logs the model name and throws instead of
        // passing null to the key-based overload.
        if ( aClipboardPage == null )
        {
            oLog.error("Executable.applyModel-NoPage\t"+aModelName);
            throw new InvalidReferenceException("ClipboardPage",
                "FUAInstance-NullMyStepPage");
        }

        String modelClass = aClipboardPage.getClassName();
        // A page with no class name falls back to "@baseclass", so the model lookup still has a
        // class to resolve against.
        if ( ( modelClass == null ) || ( modelClass.length() == 0) )
        {
            modelClass = "@baseclass";
        }

        // acquire a pooled StringMap
        StringMapFactory smFactory = PREngineProvider.getExec().getThreadLocalStringMapFactory();
        // The map comes from a per-thread pool and is handed back once the overload returns. It
        // must not be kept or used after release, since the pool may give it out again.
        StringMap params = smFactory.acquire();
        params.putString( "pxObjClass", "Rule-Obj-Model" );
        params.putString( "pyClassName", modelClass );
        params.putString( "pyModelName", aModelName );
        applyModel( aClipboardPage, params, aNewParamPage );

        // return the StringMap to the pool
        smFactory.release(params);

    }


    /*
     * Run a Rule-Edit-Input rule to set the given property's value.
     */
    @Override
    public void editInput(ClipboardProperty aTarget,
                           String            aValue   ,
                           String            aEditName)
    {
        if ( aTarget == null )
        {
            throw new InvalidParameterException();
        }
        // Edit-input rules assign a single value, so page, list or group properties are rejected
        // before any rule lookup.
        if ( !aTarget.isScalar() )
        {
            throw new WrongModeException();
        }
        IPAL pal = (IPAL) mThread.getPAL();

        // If no Rule-Edit-Input supplied, try to get rule name from dictionary.
        if ((aEditName == null) || (aEditName.length() == 0))
        {
            // When no rule name is passed, the property definition's "pyOnInput" entry is used. If
            // that is also empty, the value is set directly below with no conversion.
            aEditName = mThread.getDictionary().fromDefinition(aTarget,
                                                               "pyOnInput");
        }

        // If there isn't one, just set the property.
        if ((aEditName == null) || (aEditName.length() == 0))
        {
            if ( oLog.isDebugEnabled() )
            {
                oLog.debug("No Rule-Edit-Input named for " +
                                aTarget.getReference());
            }
            aTarget.setValue(aValue);
            return;
        }

        // Otherwise, run the Rule-Edit-Input
        PRStackFrame stackFrame = pushStackFrame( null,
                                                                  false,
                                                                  false,
                                                                  PRStackFrame.Type.DEFAULT,
                                                                  "editInput",
                                                                  aEditName);
        // The child context is created before the try so that the finally block can always pop it.
        // It is popped before the stack frame pushed just above.
        IExecutable context = new Executable(this);

        try
        {
            // acquire a pooled StringMap
            StringMapFactory smFactory = PREngineProvider.getExec().getThreadLocalStringMapFactory();
            StringMap keys = smFactory.acquire();
            keys.putString( "pxObjClass", "Rule-Edit-Input" );
            keys.putString( "pyEditInputName", aEditName );

        	GeneratedJava genCode = PREngineProvider.getGen().get(context, keys, "Input");
        	EditInput thisCode;
    		// Generated code comes either as a container that lends out instances, or as a single
    		// reusable instance. Each kind must be given back in its own way after use, below.
    		if ( genCode instanceof RuleContainer )
    		{
    			thisCode = (EditInput)((RuleContainer)genCode).borrowInstance( context );
    		}
    		else
    		{
    			thisCode = (EditInput) genCode;
    		}

            // return the StringMap to the pool
            smFactory.release(keys);

            PALStatisticFinder psf =
            PREngineProvider.getMon().getPALStatFinder();
            ((PALCount)pal.getStatVal(psf.getRunOtherRuleCount())).increment();

            // Got the code, now run it.
            thisCode.assign(aTarget, aValue);

    		// A borrowed instance goes back to its container. A single reusable instance instead
    		// has its in-use state reset for this thread, so the next caller can reuse it.
    		if ( genCode instanceof RuleContainer )
    		{
    			( (RuleContainer) genCode ).returnInstance( thisCode );
    		}
    		else
    		{
                PREngineProvider.getGen().resetFUAReusableInUse(mThread, genCode);
    		}
        }
        catch ( FirstUseAssemblerException aErr )
        {
            // Assembly failures become an unchecked error. The finally block still pops the
            // context and the stack frame and services interrupts.
            oLog.error("FirstUseAssemblerException", aErr);
            throw new PRRuntimeError(aErr);
        }
        finally
        {
            if ( context != null )
                context.pop();
            popStackFrame( stackFrame, false );
            mThread.serviceInterrupts();
        }
    }


    /*
     * Run a Rule-Edit-Validate rule to determine whether the given ClipboardProperty
     * holds acceptable data.
     */
    @Override
    public boolean editValidate(ClipboardProperty aProperty,
                             String            aValidateName)
    {
        if ( aProperty == null )
        {
            throw new InvalidParameterException();
        }

        // Unlike editInput, there is no dictionary fallback here, so a validate rule name is
        // required.
        if ( (aValidateName == null) || (aValidateName.length() == 0))
        {
            throw new InvalidParameterException();
        }

        if ( !aProperty.isScalar() )
        {
            throw new WrongModeException();
        }

        IPAL pal = (IPAL) mThread.getPAL();

        IExecutable context = null;
        PRStackFrame  stackFrame = pushStackFrame( null,
                                                                    false,
                                                                    false,
                                                                    PRStackFrame.Type.DEFAULT,
                                                                    "editValidate ",
                                                                    aValidateName);
        Throwable    theError   = null;
        try
        {
            // The context is created inside the try and starts as null, so the finally block
            // checks for null before popping it.
            context = new Executable(this);
            // acquire a pooled StringMap
            StringMapFactory smFactory = PREngineProvider.getExec().getThreadLocalStringMapFactory();
            StringMap keys = smFactory.acquire();
            keys.putString( "pxObjClass", "Rule-Edit-Validate" );
            keys.putString( "pyValidateName", aValidateName );

            GeneratedJava genCode = PREngineProvider.getGen().get(context, keys, "Validate");
            EditValidate thisCode;
			if ( genCode instanceof RuleContainer )
			{
				thisCode = (EditValidate)((RuleContainer)genCode).borrowInstance( context );
			}
			else
			{
				thisCode = (EditValidate) genCode;
			}

            PALStatisticFinder psf =
            PREngineProvider.getMon().getPALStatFinder();
            ((PALCount)pal.getStatVal(psf.getRunOtherRuleCount())).increment();

            // Got the code, now run it.
            boolean result = thisCode.evaluate(aProperty);
            // The pooled key map is released only after the rule has run.
            smFactory.release(keys);
    		if ( genCode instanceof RuleContainer )
    		{
    			( (RuleContainer) genCode ).returnInstance( thisCode );
    		}
    		else
    		{
                PREngineProvider.getGen().resetFUAReusableInUse(mThread, genCode);
            }
            // The normal result is returned here. The finally block still runs before the caller
            // sees it.
            return result;
        }
        catch ( FirstUseAssemblerException aErr )
        {
            oLog.error("FirstUseAssemblerException",aErr);
            // Lookup and assembly failures are only recorded here. They are rethrown below,
            // wrapped, once cleanup has finished.
            theError = aErr;
        }
        catch ( RuleNotFoundException aErr )
        {
            oLog.error("RuleNotFoundException", aErr);
            theError = aErr;
        }
        finally
        {
            if ( context != null )
                context.pop();
            popStackFrame( stackFrame, false );
            mThread.serviceInterrupts();
        }

        // This line is reached only after one of the catches above. A validate rule that cannot be
        // found or assembled gives an indeterminate result, never false, so callers cannot mistake
        // it for invalid data.
        throw new IndeterminateConditionalException( aValidateName, theError );
    }

    /**
     *  Used in Java composition section, will try to compile the methods just for syntax check
     */
    @Override
    public boolean compileJavaForSyntaxCheck(ClipboardPage aPage)
    {
        if (aPage == null)
        {
            throw new InvalidParameterException("aPage", getClass().getName(),
                    "compileJavaForSyntaxCheck(ClipboardPage)", "cannot be null");
        }

        String formattedSource = aPage.getString("pyJavaStream");
        // The buffer is pooled. Its text is copied out at the substring call before the buffer is
        // released.
        StringBuffer logBuffer = StringBufferFactory.acquire(1024);
        String theClassKey = aPage.getString("pyJavaClassName");

        IPAL palData = (IPAL) mThread.getPAL();
        PALStatisticFinder psf =
            PREngineProvider.getMon().getPALStatFinder();

        PALDuration palSyntaxTime = (PALDuration)palData.
                getStatVal(psf.getJavaSyntaxTime());
        ((PALCount)palData.getStatVal(psf.
                getJavaSyntaxCount())).increment();
        int compileStatus;

        // The timer starts just before the compile and stops in the finally block, so PAL syntax
        // time covers only the compilation.
        palSyntaxTime.startTiming();
        try
        {
            compileStatus = PREngineProvider.getGen().tryJavaSyntaxCompilation(theClassKey, formattedSource, logBuffer);
        }
        finally
        {
            // Stop timing even if the compilation throws
            if (palSyntaxTime != null)
            {
                palSyntaxTime.stopTiming();
            }
        }

        // The string copy must happen before release, because once the buffer goes back to the
        // pool its contents may be reused.
        String compileLog = logBuffer.substring(0, logBuffer.length());
        StringBufferFactory.release(logBuffer, false);

        boolean haveLog = (compileLog != null) && ( compileLog.length() > 0 );

        // Statuses 0 and 1 count as success; any other status is a compilation error
        if ( ( compileStatus == 0 ) ||
             ( compileStatus == 1 ) )
        {
            if ( haveLog )
            {
                if (compileStatus == 0)
                {
                    oLog.warn("Compile succeeded with output to log file: ");
                }
                oLog.warn(compileLog);
            }
            return true;
        }
        else
        {
            // On failure the page is validated first, and then the compiler log is attached as a
            // message on "pyJavaStream". The caller gets false with the page carrying the details.
            getDictionary().validate( aPage, false );
            if ( haveLog )
            {
                aPage.addMessage(StringUtils.concat(0, "CompilationError\t", compileLog), "pyJavaStream");
                oLog.warn(compileLog);
            }
            else
            {
                // When the compiler gives no log, a fixed message is still added, so a failed
                // check always leaves a message on the page.
                aPage.addMessage("Compilation error\tDetails not available", "pyJavaStream");
                    oLog.error("Compilation error but no log found!");
            }
            return false;
        }
    }
    /**
	 * Formats the given Java source code.
	 */
	public final String formatJavaSource( String aSource )
    {
		return PREngineProvider.getGen().formatJavaSource( aSource );
	}

    /**
     * Extracts the Java source of all libraries.
     */
    public boolean extractAllLibraries()
    {
        return PREngineProvider.getGen().createLibraryUtility(mThread).
        extractAll(false);
    }

	/**
	 * Returns the generated Java source code for the given assembled class name.
	 *
	 * @param	aAssembledClassName the assembled class name
	 * @return	The generated Java source code as a String
	 */
	@Override
	public String getGeneratedJavaSourceCode( String aAssembledClassName )
    {
		return PREngineProvider.getGen().getGeneratedJavaSourceCode( aAssembledClassName );
	}

	/**
	 * Regenerates the library locator from the existing libraries and the new library.
	 *
	 * @param aExistingLibraries	A List of the existing libraries.
	 * @param aNewLibrary			The new library page.
	 */
	@Override
	public boolean generateMasterLibrary(List aExistingLibraries,
										             ClipboardPage aNewLibrary )
    {
		return
			PREngineProvider.getGen().createLibraryUtility(mThread).
				regenerateLibraryLocator( aExistingLibraries, aNewLibrary );
	}
    
    

	/**
	 * Regenerates the master library only if the library's ruleset and name are found among the existing libraries.
	 * @param aNewLibrary this is the new library that has been inserted
	 * @return true if eager population is enabled, otherwise the result of the regeneration, or false if it was not needed
	 */
    @Override
    public boolean generateMasterLibraryOnlyIfNeeded(ClipboardPage aNewLibrary)
    {
        // With eager population enabled, this returns true without looking at the new library or
        // regenerating anything.
        if (PREngineProvider.getGen().getLibraryRuntime().isEagerPopulationEnabled())
        {
            return true;
        }
        // Both properties are trimmed below, so null values here would fail in the trim call.
        String ruleset = aNewLibrary.getString("pyRuleSet");
        String libName = aNewLibrary.getString("pyLibraryName");

       List libs = libUtility.getExistingLibraries();
                       
       // Collections.binarySearch needs libs sorted in ascending natural order, or the result is
       // undefined. The key is "ruleset.library" after trimming; for example, " MyRS " and "Utils"
       // give "MyRS.Utils". A result of 0 or more means the key was found.
       boolean isNewLibrary = Collections.binarySearch(libs, ruleset.trim()+"."+libName.trim()) >=0;
       
        // Regeneration happens only when the key is found among the existing libraries. Otherwise
        // this returns false and the locator is left alone.
        if (isNewLibrary)
        {
            return generateMasterLibrary(libs, aNewLibrary);
        }
        return false;
    }

	/**
	 * Extracts the Java source code of one library.
	 *
	 * @param aInstancePage				The library instance page.
	 * @param aSubstituteFunction		The function page to substitute.
	 * @param aLiveCopy					Whether to use the live copy.
	 */
	@Override
	public boolean extractLibrary( ClipboardPage aInstancePage,
								   ClipboardPage aSubstituteFunction,
								   boolean       aLiveCopy           )
    {
		return
			PREngineProvider.getGen().createLibraryUtility(mThread).
				extractOne( aInstancePage, aSubstituteFunction, aLiveCopy );
	}

	/**
	 * Extracts the Java source code of one library, also passing the name
	 * of a deleted function.
	 */
	@Override
	public boolean extractLibrary( ClipboardPage aInstancePage,
								   ClipboardPage aSubstituteFunction,
								   boolean       aLiveCopy, String DeletedFuncName)
    {
		return PREngineProvider.getGen().createLibraryUtility(mThread).extractLibrary(aInstancePage, aSubstituteFunction, aLiveCopy, DeletedFuncName);
	}

	@Override
	public boolean extractLibraries( List aLibPages )
    {
		return PREngineProvider.getGen().createLibraryUtility(mThread).extractSome(aLibPages);
	}

    /**
     * Sorts the rows of aStrData on the column at aSortPos.
     * aSortAscending determines the sort order.
     * aStrDataType gives the data type to sort by.
     * @return always true.
     */
	@Override
	public boolean insertionSort( boolean   aSortAscending,
                                  String[][] aStrData,
                                  int       aSortPos,
                                  String aStrDataType
                                 )
    {
        Sorter.insertionSort(aSortAscending,
                             aStrData,
                             aSortPos,
                             aStrDataType);

        // The sort result is not checked, so this always returns true.
        return true;
    }

    @Override
    public boolean sortPageList( ClipboardProperty aPageList,
                                 String[] aSortKey,
                                 boolean[] aSortOrder,
                                 String[] aComparator )
    {
        return Sorter.sortPageList(this,aPageList,aSortKey,aSortOrder,aComparator);
    }

    @Override
    public boolean sortPageList( ClipboardProperty aPageList,
                                 ClipboardProperty aStringList,
                                 String [][] aSortSpecs        )
    {
        return Sorter.sortPageList(aPageList, aStringList, aSortSpecs);
    }


    @Override
    public String getActivityClassName()
    {
        return mActivityClassName;
    }


    /*
     * Context utilities
     */

    @Override
    public void setRulesetContext(RulesetContext aRc)
    {
        mRulesetContext = aRc;
    }

    @Override
    public RulesetContext getRulesetContext()
    {
        return mRulesetContext;
    }

    /**
     * This in essence retrieve the access group, access group's ruleset list, then
     * check whether or not aRuleSet can be apply to this access group.
     */
    @Override
    public boolean isRuleSetVisibleByAccessGroup(String aRuleSet, String aAccessGroup, ClipboardProperty aProperty)
    {
        // Empty or null inputs return false without touching the database.
        if ((aRuleSet == null) || (aRuleSet.length() == 0))
            return false;

        if ((aAccessGroup == null) || (aAccessGroup.length() == 0))
            return false;

        try
        {
            StringMapFactory smFactory = PREngineProvider.getExec().getThreadLocalStringMapFactory();
            StringMap agKeys = smFactory.acquire();
            agKeys.putString( "pxObjClass", "Data-Admin-Operator-AccessGroup" );
            agKeys.putString( "pyAccessGroup", aAccessGroup );

            // The access group is opened by its keys. A null result means it does not exist, which
            // is reported on aProperty when one is given.
            ClipboardPage agDef = mThread.getDatabase().open(agKeys, false);
            // The key map is released right after the open, before the ruleset list is read.
            smFactory.release(agKeys);

            if (agDef == null)
            {
                if (aProperty != null)
                {
                    aProperty.addMessage("AccessGroup-NotFound\t"+aAccessGroup);
                }
                return false;
            }

            // retrieve access group's ruleset list
            RulesetList agRSSList = PREngineProvider.getSession().static_ContextUtils().getRuleSetListForAccessGroup(mThread, agDef);
            // create compareable RuleSetSpecification from aRuleSet string
            RuleSetSpecification rsSpec = PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance(aRuleSet);

            // return true if access group's ruleset list contains aRuleSet specification
            if (!agRSSList.containsIncludingRuleset(rsSpec))
            {
                return false;
            }

            return true;
        }
        catch (DatabaseException dbe)
        {
            // log the error, then report it on the property
            String errorMsg =
                    StringUtils.concat(0,
                            "Database-General\tException while opening access group ",
                             aAccessGroup, ": ", dbe.getMessage(),
                             "\n",
                             dbe.getStackTrace());
            oLog.error(errorMsg);

            if (aProperty != null)
            {
                aProperty.addMessage(errorMsg);
            }

            return false;
        }
        catch (PRException pre)
        {
            // log the error, then report it on the property
            String errorMsg =
                    StringUtils.concat(0,
                            "Database-General\tException while reading ruleset list from access group ",
                            aAccessGroup, ": ", pre.getMessage(),
                            "\n",
                            pre.getStackTrace());
            oLog.error(errorMsg);

            if (aProperty != null)
            {
                aProperty.addMessage(errorMsg);
            }

            return false;
        }
    }

    //**********************************************************************
    /**
     * set to true to validate all instances before saving one for real (unless specifically disabled)
     *
     * @param aValidateInstances (or not)
     */
    @Override
    public void validateInstances( boolean aValidateInstances )
    {
        ((EngineDatabase)mThread.getDatabase()).validateInstances(aValidateInstances);
    }

    /**
     * Return whether or not we validate all instances we save in a save cascade
     *
     * @return true if we validate instances, false if not.
     */
    @Override
    public boolean areInstancesValidated()
    {
        return ((EngineDatabase)mThread.getDatabase()).areInstancesValidated();
    }


    /*
     * Retrieves the connections list from the requestor's node
     */
    @Override
    public boolean getConnectionsList(ClipboardPage aListPage)
    {
        return ((IPRNode)mThread.getRequestor().getNode()).getConnectionsList(aListPage);
    }

    /*
     * Creates the agent data page from the given agent queue rule page
     */
    @Override
    public ClipboardPage generateAgentDataPage( ClipboardPage aRuleAgentQueue)
    {
        return DAQUtils.createDAQ(mThread, aRuleAgentQueue);
    }


    /*
     * Validates the preferences of the passed database configuration page.
     */
    @Override
    public void validatePreferencesForDBPage(ClipboardPage aDBPage)
    {
        PREngineProvider.getData().invokeDatabaseConfigurationValidateDBPage(aDBPage, getThread());
    }

    /*
     * Validates the dependencies of the passed database configuration page.
     */
     @Override
     public void validateDependenciesForDBPage(ClipboardPage aDBPage)
     {
         PREngineProvider.getData().invokeDatabaseConfigurationValidateDependencies(aDBPage);
     }

    /*
     * Get collection of RuleSetSpecification objects representing the rulesets that
     * are listed as prereqs for the passed in ruleset; an exception is thrown if
     * there's a database problem
     */
    @Override
    public Collection getRuleSetPrerequisites( String aRuleSet )
         throws DatabaseException {
        return ( (EngineDatabase)mThread.
                 getDatabase()).getRuleSetPrerequisites(aRuleSet);
    }

    /*
     * Responsible for actual business logic of validation of ruleset and application
     */
    @Override
    public void validateApplicationAndRulesets(ClipboardPage cpPrimPage, boolean performStrictOrderChecking){
    	ApplicationValidationHelper.validateRuleApplicationAndRulesets( cpPrimPage, performStrictOrderChecking,this );
    }
    
     /*
      * Get the RuleSetSpecification objects representing the rulesets that
      * are listed as prereqs for the passed in ruleset name, version range pair.
      * Exception is thrown if there's a database problem.
      */
	@Override
	public Map<RuleSetSpecification, Collection<RuleSetSpecification>> getRuleSetPrerequisites(String aRuleSetName, String aMinVersion,
            String aMaxVersion) throws DatabaseException {
		return ((EngineDatabase)mThread.getDatabase()).getRuleSetPrerequisites(aRuleSetName, aMinVersion, aMaxVersion);
	}
    
    /*
     * Method which returns true if the dependentRuleSet is either directly or indirectly
     * a pre-requisite of the passed-in ruleSet
     * This calls the getRuleSetPrerequisites() which calls the DB
     * Hence use this method carefully.
     */
    @Override
    public boolean isRuleSetInDependencyPath(String aRuleSetDependency, String aRuleSet){
        boolean bContain = false;
        // Missing names on either side return false before any database call.
        if (aRuleSet == null || aRuleSet.length()==0 || aRuleSetDependency == null || aRuleSetDependency.length()==0){
            return bContain;
        }
        Collection preReqs = null;
        RuleSetSpecification dependentRuleSet = null; 
        try {
            // Prerequisites are read first, so if reading fails, preReqs stays null and the result
            // below is false.
            preReqs = getRuleSetPrerequisites(aRuleSet);
            // Strip a trailing colon
            int colonIdx = aRuleSetDependency.indexOf(':');
            if(colonIdx==(aRuleSetDependency.length()-1)) {
            	aRuleSetDependency = aRuleSetDependency.substring(0, colonIdx);
            }
            dependentRuleSet = PREngineProvider.
            		getExec().getRuleSetSpecificationCache().
            		getInstance(aRuleSetDependency);
            // Without a version, use the highest matching ruleset version
            if(aRuleSetDependency.indexOf(':') < 0) {
                ClipboardPage rulesetPage;
                try {
                    rulesetPage = ((EngineDatabase)mThread.
                            getDatabase()).getHighestRuleSetMatchingSpec(dependentRuleSet);
                } catch (DatabaseException ex) {
                    // A failure in this lookup is rethrown as unchecked, so it escapes this method
                    // instead of reaching the DatabaseException catch below.
                    throw new PRRuntimeException(ex);
                }
                if (rulesetPage != null){
                    String aRuleSetDependencyVersion = rulesetPage.getString("pyRuleSetVersionID");
                        dependentRuleSet = PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance( StringUtils.concat(0, aRuleSetDependency,":",aRuleSetDependencyVersion));
                }
            }
        } catch(BadRulesetException e){
            oLog.error(StringUtils.concat(0, "RuleSet specification ",aRuleSetDependency,"is invalid."), e);
        } catch (DatabaseException e) {
            oLog.error("An exception occured in database processing", e);
        }
        if ( oLogRuleSetDependencyCheck.isDebugEnabled() ){
            oLogRuleSetDependencyCheck.debug( String.format("Verifying if the dependent ruleset list : %s contains the following ruleset: %s from aRuleSetDependency: %s and aRuleSet: %s",preReqs,dependentRuleSet,aRuleSetDependency,aRuleSet));
        }
        // Containment is tested against the exact spec, version included, when one was resolved.
        bContain = (preReqs != null ) ? preReqs.contains(dependentRuleSet) : false;
        
       // As a fallback, only when the prerequisites are a List, a prerequisite whose name equals
       // aRuleSetDependency counts as a match, whatever its version.
       if(bContain == false && (preReqs instanceof List)){
        	for (Object rss : preReqs) {
        		RuleSetSpecification rulesetSpec = (RuleSetSpecification)rss;
				if(aRuleSetDependency.equals(rulesetSpec.getName())) {
					bContain = true;
					break;
				}
			}
        }

        return bContain;
    }

    /**
     * Return the user watchlist object.
     */
    @Override
    public TracerUserWatchList getTracerUserWatchList()
    {
    	return PREngineProvider.getMon().getTracerUserWatchList();
    }
    
    @Override
    public ParseState getParseState(InputStream stream)
    {
        return ((PRIntegrationEngineProvider)PREngineProvider.getIntegrationEngine()).ctorParseState(stream);
    }
    
    @Override
    public ParseState getParseState(Reader reader)
    {
        return ((PRIntegrationEngineProvider)PREngineProvider.getIntegrationEngine()).ctorParseState(reader);
    }
}
