/*
 * Sets up a batch engine session and then scans instances of one class, optionally a single
 * ruleset, handing each qualifying instance to a caller-supplied reflective method.
 * establishEnvironment must run first: it starts the engine, fills the shared static thread,
 * requestor, node and database fields, and loads parameters through newParameters. performScan
 * then lists candidate keys through getResultPackager, filters them row by row, opens each full
 * instance with readInstance and invokes the method with a fresh executable context. Per-scan
 * counters and timers are reset by each scan, while the "All" counterparts accumulate across scans
 * and are reported by getTimingMessage.
 */
package com.lanritec.belvarex.exec.internal.util;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.BasicListSpecification;
import com.lanritec.belvarex.data.external.access.Hint;
import com.lanritec.belvarex.data.external.access.SortOrder;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.exec.external.declare.infengine.DeclarativeContext;
import com.lanritec.belvarex.generation.external.assembly.PRCompiler;
import com.lanritec.belvarex.monitor.external.PerfTimer;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.database.ResultIteratorResultPackager;
import com.lanritec.belvarex.priv.database.ResultPageIterator;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.BelvaRex;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public class RuleScannerUtility
{
  public static final String COPYRIGHT = "Copyright (c) 2003-2008  Northwind Software";
  public static final String VERSION = ModuleVersion.register("$Id: RuleScannerUtility.java 0 2019-10-10 14:59:03Z - $");

  private static final LogHelper oLog = new LogHelper(RuleScannerUtility.class);

  /**
   * Scan-control constants that no code in this class reads.
   */
  public static final int CONTINUE_SCAN = 1;
  public static final int STOP_SCAN = 2;

  /**
   * Parameter state shared by every static method; newParameters replaces it all at once and
   * getResultPackager and performScan read it.
   */
  static Map    mParameters      = null;
  static String mFUAClass        = null;
  static String mRuleSet         = null;
  static Set    mLimitToRulesets = null;

  private static String  mRuleSetVersion = null;
  /**
   * Cap on extracted rows per scan; newParameters turns zero or negative values into
   * Integer.MAX_VALUE, so the cap is always positive.
   */
  static int    mMaxExtract  = Integer.MAX_VALUE;

  private static boolean mExcludeCore = false;
  private static boolean mHighVersionOnly = true;

  /**
   * The mNum counters are zeroed at the start of each performScan, while the mAllNum counters keep
   * growing across scans and feed the aggregate line of getTimingMessage.
   */
  static int mNumExtract = 0;
  static int mNumSkip    = 0;
  static int mAllNumExtract = 0;
  static int mAllNumSkip    = 0;

  /**
   * Engine handles filled by establishEnvironment; every other method that reaches the engine or
   * database assumes they are already set.
   */
  static IPRNode      mPRNode        = null;
  static IPRThread    mPRThread      = null;
  static IPRRequestor mPRRequestor   = null;
  static PegaDatabase mPRDatabase    = null;

  /**
   * Per-scan timers are folded into their mAll counterparts and then cleared each time
   * getTimingMessage runs.
   */
  static PerfTimer mTimeOverall           = PREngineProvider.getMon().ctorPerfTimer();
  static PerfTimer mTimeInitialization    = PREngineProvider.getMon().ctorPerfTimer();
  static PerfTimer mTimeRuleScan          = PREngineProvider.getMon().ctorPerfTimer();
  static PerfTimer mTimeDatabaseScan      = PREngineProvider.getMon().ctorPerfTimer();
  static PerfTimer mTimeProcess           = PREngineProvider.getMon().ctorPerfTimer();
  static PerfTimer mAllTimeOverall        = PREngineProvider.getMon().ctorPerfTimer();
  static PerfTimer mAllTimeInitialization = PREngineProvider.getMon().ctorPerfTimer();
  static PerfTimer mAllTimeRuleScan       = PREngineProvider.getMon().ctorPerfTimer();
  static PerfTimer mAllTimeDatabaseScan   = PREngineProvider.getMon().ctorPerfTimer();
  static PerfTimer mAllTimeProcess        = PREngineProvider.getMon().ctorPerfTimer();

  /**
   * Padding source for getTimingMessage; a column can be right-aligned only while its needed
   * padding fits within this string's length.
   */
  private static String filler = "                                        ";


  public static void establishEnvironment( Map aParams )
  {
    try 
    {
      mTimeOverall.start();
      mTimeInitialization.start();

      newParameters( aParams );

      boolean bEngineOK = false;
      try
      {
        int nStartResult = BelvaRex.getEngine().startEngine();
        // Only start results of 0 or 1 count as success; any other value or a thrown error leads
        // to the failure branch below.
        bEngineOK = ((nStartResult == 1) || (nStartResult == 0));
      }
      catch( Throwable thr )
      {
        System.out.println( "Unable to Start BelvaRex: " + thr.getMessage() );
        oLog.error( thr );
        bEngineOK = false;
      }
      
      if( ! bEngineOK )
      {
        System.out.println( "BelvaRex failed to start; not running test." );
        throw new PRRuntimeError( "Unable to initialize BelvaRex" );
      }

      // Borrows a requestor and thread that later scans reuse; the requestor and node come from
      // the same session.
      mPRThread    = (IPRThread)((IPRRequestor) PREngineProvider.getSession().borrowRequestor( "BATCH" )).getOrCreateThread( "STANDARD" );
      mPRNode      = (IPRNode)PREngineProvider.getSession().getNodeContainer();
      mPRRequestor = mPRThread.getRequestor();
      mPRRequestor.setDeleteTimeout( 3600 );

      // Ensure, if any, custom drivers are loaded...
      //
      String driverList = PREngineProvider.getExec().getSettings().getSetting( "database/drivers" );
      if( driverList == null )
      {
        oLog.warn( "No database drivers configured." );
      }
      else
      {
        // Loading each listed class registers it as a JDBC driver; a missing class only logs a
        // warning, so the remaining drivers are still tried.
        StringTokenizer tokenizer = new StringTokenizer( driverList, ";" );
        while( tokenizer.hasMoreTokens() )
        {
          String driverClass = tokenizer.nextToken().trim();
          try
          {
            Class.forName( driverClass );
          }
          catch( ClassNotFoundException classNotFound )
          {
            oLog.warn( "Database driver class \"" + driverClass + "\" cannot be found." );
          }
        }
      }

      mPRDatabase = (PegaDatabase) mPRThread.getDatabase();

      // Needs mPRRequestor, which is set a few lines above.
      loadTagLibrary();
    }
    catch( Exception e )
    {
      oLog.error( "Exception during initialization... ", e );
    }
    finally
    {
      mTimeInitialization.stop();
      // Called for its side effects: it folds initialization time into the aggregate timers,
      // clears the per-scan timers and restarts the overall timer, so the first scan's report
      // starts from here. The returned text is discarded.
      getTimingMessage( false );
    }
  }

  private static void loadTagLibrary()
  { 
    // Asks a pooled compiler for its default paths, then registers every ".tld" file found in a
    // META-INF directory that sits beside each path, in the shared tag-library location cache.
    List            paths = null;
    PRCompiler theCompiler = null;
    try
    {
      theCompiler = ((IPRNode)mPRRequestor.getNode()).getCompilerPool().borrowCompiler();
      // The compiler is needed only for this call, so it goes back to the pool in the finally
      // block before the paths are walked.
      paths = theCompiler.getDefaultPaths();
    }
    finally
    {
      ((IPRNode)mPRRequestor.getNode()).getCompilerPool().returnCompiler( theCompiler );
    }

    Iterator pathIter = paths.iterator();
    while( pathIter.hasNext() )
    {
      Object path = pathIter.next();
      if( path instanceof String )
      {
        File dir = new File( (String) path ); 
        if( dir.isDirectory() )
        {
          // Looks in the parent of each path, so a path such as ".../lib/classes" is checked at
          // ".../lib/META-INF".
          File metaInfDir = new File( dir, "../META-INF" );
          if( metaInfDir.isDirectory() )
          {
            File[] children = metaInfDir.listFiles();
            for( int childIdx = 0; childIdx < children.length; childIdx++ )
            {
              if( children[childIdx].getName().endsWith( ".tld" ))
              {
                File child = children[ childIdx ];
                PREngineProvider.getGen().addLocalFileToTLDLocationsCache( child );
              }
            }
          }
        }
      }
    }
  }
  
  public static PRRequestor getRequestor()
  {
    return mPRRequestor;
  }

  /**
   * A null map is ignored and the previous settings stay in force; otherwise every setting is
   * re-read, and any value missing from the map falls back to a system property and then to the
   * default.
   */
  public static void newParameters( Map aParams )
  {
    if( aParams == null ) return;

    // True only when an earlier call already stored parameters, which is what triggers the
    // separator line in the log.
    boolean newParameterSet = mParameters != null;

    mParameters      = aParams;

    mFUAClass        = getParameter( "pega.class", "" );
    mRuleSet         = getParameter( "pega.ruleset", "" );
    mRuleSetVersion  = getParameter( "pega.rulesetversion", "" );
    // Read directly from the map, so unlike the other settings it has no system-property fallback
    // and stays null when absent, which disables ruleset filtering in performScan.
    mLimitToRulesets = (Set) mParameters.get( "pega.ruleset.set" );
    mExcludeCore     = StringUtils.interpretBoolean( getParameter( "pega.excludecore", "false" ));
    mHighVersionOnly = StringUtils.interpretBoolean( getParameter( "pega.highversiononly", "true" ));
    mMaxExtract      = getParameterInt( "pega.maxextract", Integer.MAX_VALUE );
    if( mMaxExtract <= 0 ) mMaxExtract = Integer.MAX_VALUE;

    if( newParameterSet )
      oLog.infoForced( "========================================" );
    oLog.infoForced( "Scanning " + 
                     ( (mRuleSet.length() > 0) ? 
                       "ruleset " + mRuleSet : "" ) + 
                       ( (mRuleSetVersion.length() > 0) ? 
                         ", ruleset version " + mRuleSetVersion : "" ) + 
                         ( mRuleSet.isEmpty() ? "" : " and" ) + " class " + mFUAClass );
  }

  /**
   * @param aMethod java.lang.reflect.Method
   * @throws DatabaseException
   * 
   */
  public static void performScan( Method aMethod ) throws DatabaseException
  {
    performScan( aMethod, null );
  }

  /**
   * aInstance is passed to Method.invoke, so it may be null when aMethod is static; aMethod must
   * accept a single executable-context argument. At least a class or a ruleset must be set,
   * although the class lookup below requires the class name.
   */
  public static void performScan( Method aMethod, Object aInstance ) throws DatabaseException
  {
    if( !( (mFUAClass  != null  &&  mFUAClass.length()  != 0) ||
           (mRuleSet   != null  &&  mRuleSet.length()   != 0)    ) )
    {
      oLog.error( "Class and/or RuleSet not supplied... aborting scan" );
      return;
    }

    mPRRequestor.updateLastAccess();
    mPRThread.updateLastAccess();

    Dictionary theDictionary = mPRThread.getDictionary();
    // Clears the dictionary and declarative state so that nothing cached by an earlier scan
    // affects this one.
    if( theDictionary != null ) theDictionary.reset();

    DeclarativeContext theDeclareContext = mPRThread.getDeclarativeContext();
    if( theDeclareContext != null ) theDeclareContext.clear();

    ResultIteratorResultPackager packager = null;
    try
    {
      // Reset per-scan counters...
      //
      mTimeInitialization.start();
      mNumExtract  = 0;
      mNumSkip     = 0;

      IExecutable topContext = PREngineProvider.getSession().getInitialExecutable( mPRThread );
      EngineClassDefinition.I listClass = PREngineProvider.getData().getClass( mFUAClass );
      if (listClass == null )
        throw new BadClassDefinitionException( mFUAClass, "invalid class name" );

      boolean isRule = listClass.isRule();
      String indexProp = listClass.getDefinition().getString( "pyExcludeFromFTIndex" ); 
      mTimeInitialization.stop();
      // Classes whose definition flags them for exclusion from the full-text index are skipped
      // completely.
      if( StringUtils.interpretBoolean( indexProp ) )
      {
        System.out.println( "Omitting class due to FT Index setting... " + mFUAClass );
        return;
      }

      try
      {
        mTimeDatabaseScan.start();
        // Perform potentially long running database query.
        packager = getResultPackager( isRule );
        mTimeDatabaseScan.stop();

        String prevKey="", prevRuleSet="", prevVersion="";
        ResultPageIterator results = packager.getResultIter();
        while( results.hasNext() )
        {
          mTimeDatabaseScan.start();
          ClipboardPage oneResult = (ClipboardPage) results.next();
          mTimeDatabaseScan.stop();

          String pzInsKey  = oneResult.getString( "pzInsKey" );
          String pxInsName = oneResult.getString( "pxInsName" );
          String pyRuleSet = isRule ? oneResult.getString("pyRuleSet") : null;
          String pyRuleSetVersion = isRule ? oneResult.getString("pyRuleSetVersion") : null;
          // Rows lacking a key or name, and rule rows without a ruleset or with an '@' in the
          // ruleset, are counted as skipped and not processed.
          if( (pzInsKey == null) || (pxInsName == null) || (isRule && (pyRuleSet == null || pyRuleSet.indexOf('@') > -1)))
          {
            mNumSkip++;
            mAllNumSkip++;
            continue;
          }

          // Check for a rule set list, if necessary to process only particular ruleset rules
          if ( mLimitToRulesets  != null )
          {
            if (!mLimitToRulesets.contains(pyRuleSet))
            {
              mNumSkip++;
              mAllNumSkip++;
              continue;
            }
          }

          // Skip hidden versions, or skip unnecessary lower versions
          if ( mHighVersionOnly && isRule )
          {
            String curKey        = pxInsName;
            String curRuleSet    = pyRuleSet;
            String curVersion    = pyRuleSetVersion;

            if ( curRuleSet.indexOf('@') > -1 )
            {
              mNumSkip++;
              mAllNumSkip++;
              continue;
            }
            if ( prevKey.equals(curKey) && prevRuleSet.equals(curRuleSet) )
            {
              if ( prevVersion.compareTo(curVersion) > 0 )
              {
                mNumSkip++;
                mAllNumSkip++;
                continue;
              }
            }
            prevKey     = curKey;
            prevRuleSet = curRuleSet;
            prevVersion = curVersion;
          }

          // If pyRuleAvailable is not set to Yes or Final, skip this rule.
          if (isRule)
          {
            // Only rules whose availability is "Yes" or "Final", in any letter case, go on; a
            // missing value fails both tests and is skipped.
            String available = oneResult.getStringIfPresent("pyRuleAvailable");
            if (!"Yes".equalsIgnoreCase(available) && !"Final".equalsIgnoreCase(available))
            {
              oLog.info(">> Availability = '" + available + "' >> " + oneResult.getString("pzInsKey"));
              mNumSkip++;
              mAllNumSkip++;
              continue;
            }
          }

          // The listing row holds only the selected columns, so the full instance is opened by
          // key; a null result from a failed open counts as a skip.
          oneResult = readInstance( pzInsKey );

          if( oneResult == null )
          {
            mNumSkip++;
            mAllNumSkip++;
            continue;
          }
          mNumExtract++;
          mAllNumExtract++;

          if (oLog.isInfoEnabled())
          {
            StringBuilder msg = StringBuilderFactory.acquire(64);
            msg.append("Row ").append(mNumExtract).append(": ");
            // setLength pads with '\0' characters, which the replace below turns into spaces,
            // lining the name up at column 10 and the ruleset at column 75. For example, "Row 7: "
            // is 7 characters long and gets three pad characters.
            msg.setLength(Math.max(msg.length(), 10));
            msg.append(pxInsName).append(" ");
            msg.setLength(Math.max(msg.length(), 75));
            if (isRule)
            {
              msg.append(pyRuleSet).append(':').append(pyRuleSetVersion);
            }
            String useMsg = StringBuilderFactory.exchangeForString(msg).replace('\0',' ');
            oLog.info(useMsg);
          }

          ParameterPage paramPage = PREngineProvider.getSession().ctorParameterPage();
          IExecutable context = PREngineProvider.getSession().ctorExecutable( topContext );
          // Each instance runs in its own executable context, created from topContext, with the
          // instance as its primary page and a fresh parameter page.
          context.pushStackFrame( paramPage, oneResult, true, true, PRStackFrame.Type.DEFAULT, "RuleScanner: ", pxInsName );

          Object[] args = ObjectArrayFactory.acquire( context );

          try
          {
            mTimeProcess.start();
            // An exception from the invoked method is logged at debug level only, so one failing
            // instance does not stop the scan; the finally block always returns the argument array
            // to its pool and pops the frame.
            aMethod.invoke( aInstance, args );
          }
          catch( Exception ex )
          {
            oLog.debug( "Invoked method threw exception processing " + pzInsKey, ex );
          }
          finally
          {
            ObjectArrayFactory.release( args );
            mTimeProcess.stop();
            context.pop();
          }

          // Checked after the count is incremented, so exactly mMaxExtract instances are processed
          // before stopping.
          if( mNumExtract >= mMaxExtract ) break;
        }
      }
      catch( DatabaseException dbe )
      {
        oLog.error( "Database exception occured performing rule scan.", dbe );
        throw dbe;
      }
      finally
      {
        if (packager != null)
        {
          // A failure while closing is only logged so that it cannot hide an exception already
          // propagating from the loop.
          try {  packager.close(); } catch( DatabaseException dbe ) { oLog.warn( "Failed to close ResultPackager.", dbe ); }
        }
        topContext.pop();
      }

      StringBuilder msg = StringBuilderFactory.acquire(64);
      msg.append("Processed ").append(mNumExtract)
         .append(" instances, skipped ")
         .append(mNumSkip).append('\n').append(getTimingMessage(false));
      oLog.infoForced( StringBuilderFactory.exchangeForString(msg));
    }
    catch( DatabaseException dbe ) { throw dbe; }
    catch (Exception e)
    {
      oLog.error("Error occured performing scan - ", e);
      throw new PRRuntimeException("Error occured performing rule scan.", e);
    }
    finally
    {
      mTimeInitialization.stop();
    }
  }


  public static ClipboardPage readInstance( String aKey )
  {
    try
    {
      mTimeDatabaseScan.start();
      // Any failure is swallowed and reported as null, which performScan counts as a skipped row.
      return mPRDatabase.open( aKey, false );
    }
    catch( Exception e )
    {
      // Log and return null
      oLog.debug( "Caught exception processing key: " + aKey, e );
      return null;
    }
    finally
    {
      mTimeDatabaseScan.stop();
    }
  }

  /**
   * Calling this has side effects: per-scan timers are added into the aggregates, then cleared,
   * and the overall timer restarts. aAggregate chooses whether the aggregate or the per-scan
   * figures are reported, and only the aggregate report adds the total processed and skipped line.
   */
  public static String getTimingMessage( boolean aAggregate )
  {
    mAllTimeOverall.updateDelta( mTimeOverall );
    mAllTimeInitialization.updateDelta( mTimeInitialization );
    mAllTimeDatabaseScan.updateDelta( mTimeDatabaseScan );
    mAllTimeRuleScan.updateDelta( mTimeRuleScan );
    mAllTimeProcess.updateDelta( mTimeProcess );

    StringBuilder bufr = new StringBuilder();
    String[] cpuTimes  = new String[6];
    String[] wallTimes = new String[6];

    cpuTimes[0]  = "CPU Time";
    wallTimes[0] = "Elapsed Time";
    
    cpuTimes[1]  = aAggregate ? mAllTimeOverall.formatProcessCPU( true )         : mTimeOverall.formatProcessCPU( true );
    wallTimes[1] = aAggregate ? mAllTimeOverall.formatWall( true )                : mTimeOverall.formatWall( true );
    cpuTimes[2]  = aAggregate ? mAllTimeInitialization.formatProcessCPU( true )  : mTimeInitialization.formatProcessCPU( true );
    wallTimes[2] = aAggregate ? mAllTimeInitialization.formatWall( true )         : mTimeInitialization.formatWall( true );
    cpuTimes[3]  = aAggregate ? mAllTimeDatabaseScan.formatProcessCPU( true )     : mTimeDatabaseScan.formatProcessCPU( true );
    wallTimes[3] = aAggregate ? mAllTimeDatabaseScan.formatWall( true )           : mTimeDatabaseScan.formatWall( true );
    cpuTimes[4]  = aAggregate ? mAllTimeRuleScan.formatProcessCPU( true )         : mTimeRuleScan.formatProcessCPU( true );
    wallTimes[4] = aAggregate ? mAllTimeRuleScan.formatWall( true )               : mTimeRuleScan.formatWall( true );
    cpuTimes[5]  = aAggregate ? mAllTimeProcess.formatProcessCPU( true )          : mTimeProcess.formatProcessCPU( true );
    wallTimes[5] = aAggregate ? mAllTimeProcess.formatWall( true )                : mTimeProcess.formatWall( true );

    int longestCPU  = 0;
    int longestWall = 0;
    for( int idx = 0; idx < 6; idx++ )
    {
      longestCPU  = cpuTimes[idx].length()  > longestCPU  ? cpuTimes[idx].length()  : longestCPU;
      longestWall = wallTimes[idx].length() > longestWall ? wallTimes[idx].length() : longestWall;
    }
    // Each column becomes four wider than its longest entry. Example: if "CPU Time" (8 characters)
    // is the longest CPU entry, the width is 12, so a 4-character time gets 8 leading spaces.
    longestCPU  += 4;
    longestWall += 4;

    for( int idx = 0; idx < 6; idx++ )
    {
      int extraSpaces = longestCPU - cpuTimes[idx].length();
      cpuTimes[idx] = filler.substring(0,extraSpaces) + cpuTimes[idx];
      extraSpaces = longestWall - wallTimes[idx].length();
      wallTimes[idx] = filler.substring(0,extraSpaces) + wallTimes[idx];
    }
    
    if( aAggregate )
    {
      bufr.append( "Processed a total of " ).append( mAllNumExtract ).append( " instances, skipped " ).append( mAllNumSkip ).append( PREngineProvider.getSession().getSLineSeparator() );
    }
    bufr.append( "Processing Phase" ).append( cpuTimes[0] ).append( wallTimes[0] )           .append( PREngineProvider.getSession().getSLineSeparator() )
        .append( "         Overall" ).append( cpuTimes[1] ).append( wallTimes[1] )           .append( PREngineProvider.getSession().getSLineSeparator() )
        .append( "  Initialization" ).append( cpuTimes[2] ).append( wallTimes[2] )           .append( PREngineProvider.getSession().getSLineSeparator() )
        .append( "   Database Scan" ).append( cpuTimes[3] ).append( wallTimes[3] )           .append( PREngineProvider.getSession().getSLineSeparator() )
        .append( "     Rule Filter" ).append( cpuTimes[4] ).append( wallTimes[4] )           .append( PREngineProvider.getSession().getSLineSeparator() )
        .append( "         Process" ).append( cpuTimes[5] ).append( wallTimes[5] )           .append( PREngineProvider.getSession().getSLineSeparator() );

    mTimeOverall.clear();
    mTimeInitialization.clear();
    mTimeDatabaseScan.clear();
    mTimeRuleScan.clear();
    mTimeProcess.clear();

    mTimeOverall.start();

    return bufr.toString();
  }

  /**
   * Lookup order is the parameter map, then system properties, then the default; a null default
   * becomes "", so the result is never null.
   */
  static String getParameter( String aName, String aDefault )
  {
    String useValue = null;
    if( mParameters != null ) useValue = (String) mParameters.get(aName);
    if( useValue == null    ) useValue = System.getProperty( aName );
    if( useValue == null    ) useValue = ((aDefault == null) ? "" : aDefault);
    return useValue;
  }

  static int getParameterInt( String aName, int aDefault )
  {
    // A missing value comes back as "", which parseInt rejects, so absent and non-numeric values
    // both yield aDefault.
    String useValue = getParameter( aName, null );
    int intValue = aDefault;
    try
    {
      intValue = Integer.parseInt( useValue );
    }
    catch( NumberFormatException nfe )
    {
      intValue = aDefault;
    }
    return intValue;
  }

  /**
   * Runs the listing query and returns its open packager; the caller must close it. Rule classes
   * fetch the columns used by the row filters in performScan, while other classes fetch only the
   * key.
   */
  private static ResultIteratorResultPackager getResultPackager(boolean isRule) throws DatabaseException
  {

    // create a database spec

    BasicListSpecification spec = PREngineProvider.getData().ctorBasicListSpecification( mFUAClass, null, false, false, mPRDatabase );
    if (isRule)
    {
      spec.setOutputProperties(new String[]{ "pzInsKey", "pxInsName", "pyRuleSet", "pyRuleSetVersion", "pyRuleAvailable" });
    }
    else
    {
      spec.setOutputProperties(new String[]{ "pzInsKey" });
    }
    // A specific ruleset takes precedence, so the core-ruleset exclusions apply only when no
    // ruleset is given.
    if ( mRuleSet != null && mRuleSet.length() > 0)
    {
      spec.addEqualsCondition("pyRuleSet", mRuleSet);
    }
    else if ( mExcludeCore )
    {
      spec.addNotLikeCondition("pyRuleSet", "Pega-RULES");
      spec.addNotLikeCondition("pyRuleSet", "Pega-WB");
      spec.addNotLikeCondition("pyRuleSet", "Pega-ProCom");
      spec.addNotLikeCondition("pyRuleSet", "Pega-IntSvcs");
    }

    if ( mRuleSetVersion != null && mRuleSetVersion.length() > 0)
    {
      // Matches as a prefix, so a version of "01-02" also selects "01-02-05".
      spec.addLikeCondition("pyRuleSetVersion", mRuleSetVersion+"%");
    }

    if (isRule)
    {
      spec.addSort("pxInsName",        SortOrder.Direction.ASCENDING);
      spec.addSort("pyRuleSet",        SortOrder.Direction.ASCENDING);
      spec.addSort("pyRuleSetVersion", SortOrder.Direction.DESCENDING);
    }
    // Asks the database to read with dirty-read isolation.
    spec.addHint(Hint.oDB2IsolationLevelDirtyRead);

    ResultIteratorResultPackager packager = spec.getResultIteratorPackager();

    // send them off to the database
    mPRDatabase.list( spec, packager );

    return packager;
  }

}
