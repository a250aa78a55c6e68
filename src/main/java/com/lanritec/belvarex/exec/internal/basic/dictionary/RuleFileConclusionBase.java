package com.lanritec.belvarex.exec.internal.basic.dictionary;

import org.apache.commons.io.FilenameUtils;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.BasicListSpecification;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.ListCondition;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.exec.external.basic.dictionary.ConclusionBase;
import com.lanritec.belvarex.exec.external.basic.dictionary.RuleFileConclusion;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.ResultIteratorResultPackager;
import com.lanritec.belvarex.priv.database.ResultPageIterator;
import com.lanritec.belvarex.priv.factory.CharArrayFactory;
import com.lanritec.belvarex.priv.factory.IntArrayFactory;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.priv.web.StaticContentUtils;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.BuildInfo;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.RuleSet;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

abstract class RuleFileConclusionBase extends ConclusionBase implements RuleFileConclusion
{
  /**
   * Return the VERSION of this class.
   */
  private static final String VERSION =
    ModuleVersion.register( "$Id: RuleFileConclusionBase.java 128875 2015-03-20 15:43:22Z ExampleUser $" );

  private static final LogHelper oLog = new LogHelper( RuleFileConclusionBase.class );

  protected static boolean sConclusionPerformance = PREngineProvider.getExec().getSettings().getAsBoolean( "fua/conclusionQueryPerformance", true );


  private static final long serialVersionUID = 3208573459760000010L;

  private String mName;
  /**
   * Name of the file without the extension.
   */
  private String mFileName;
  /**
   * Extension of the file without the leading dot.
   */
  private String mFileType;
  private int[] mApplicationNameList;
  protected int mNumFileNames;
  private String[] mChecksumValueList;
  private String[] mUniqueApplicationNameList;

  private int[][] mInstancesInApplicationNames;

  /**
   * {@inheritDoc}
   */
  @Override
  public String getName( )
  {
    return mName;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String[] getDependencies()
  {
    return mDependencyKeyList;
  }

  @Override
  public void dump( PrintWriter aWriter )
  {
    aWriter.print( ",App Name,Ruleset,Key,Checksum,Is Blocked,Is Withdrawn\n" );
    for ( int i = 0 ; i < mNumFileNames ; ++i )
    {
      aWriter.print( "," );
      aWriter.print( mUniqueApplicationNameList[ mApplicationNameList[ i ] ] );
      aWriter.print( "," );
      aWriter.print( mUniqueRuleSetList[ mRuleSetList[ i ] ].toString() );
      aWriter.print( "," );
      StringUtils.writeEscapedCSVEntry( mInstanceKeyList[ i ], aWriter );
      aWriter.print( "," );
      aWriter.print( mChecksumValueList[ i ] );
      aWriter.print( "," );
      aWriter.print( mIsBlocked[ i ] );
      aWriter.print( "," );
      aWriter.print( mIsWithdrawn[ i ] );
      aWriter.print( "\n" );
    }
  }

  /**
   * Key(s) for rule(s) that we execute in order to determine what information to return in our conclusion. I.e. the key
   * for the rule that determines which instance is visible and that from that instance we will derive the checksum and
   * store/cache all of the ruleset/ruleset version for this application name and file name.
   */
  private String[] mDependencyKeyList = new String[ 1 ];

  protected String[] mInstanceKeyList;
  private int[][] mInstancesInRuleSets;

  private boolean [ ] mIsBlocked ;

  private int[]        mRuleSetList;
  private String[]     mRuleSetStringList;

  private String[]     mUniqueRuleSetStringList;
  private RuleSetSpecification[] mUniqueRuleSetList;

  private int mNumUniqueApplicationNames;
  private int mNumUniqueRuleSets;
  private boolean[] mIsWithdrawn;
  private boolean mAnyWithdrawn;

  private ArrayList<String[]>[] mCssImagesList;
  private String[] mUpdateDateTimeList;

  /**
   * Creation time of this conclusion; -1 until it has been initialized.
   */
  private long mCreationTime = -1;

  private String mTenantName;

  /*
   * {@inheritDoc}
   */
  @Override
  public long getCreationTime()
  {
    return mCreationTime;
  }

  private boolean mIsNullObject = false;

  /**
   * Called to serialize this object.  Delegates the actual work to the <code>writeRuleFileConclusion()</code>
   * method which must be called by subclasses to ensure their added state is serialized.
   *
   * @param out where to write this object
   * @throws IOException when something goes wrong
   */
  private void writeObject( ObjectOutputStream out )
    throws IOException
  {
    writeRuleFileConclusion( out );
  }

  /**
   * Implements serialization of this type of object.  Subclasses MUST call this method during their serialization
   * process (from its <code>writeObject()</code> method.
   *
   * @param out where to write this object
   * @throws IOException when something goes wrong
   */
  protected void writeRuleFileConclusion( ObjectOutputStream out )
    throws IOException
  {
    // The write order here must match the read order in readRuleFileConclusion field for field.
    // Adding or reordering a field on one side only corrupts every later field.
    out.writeObject( mName );

    out.writeObject( mApplicationNameList );

    out.writeObject( mDependencyKeyList );

    out.writeObject( mInstanceKeyList );

    out.writeObject( mInstancesInApplicationNames );

    out.writeObject( mInstancesInRuleSets );

    out.writeObject( mIsBlocked );

    out.writeObject( mChecksumValueList );

    out.writeObject( mRuleSetStringList );

    out.writeObject( mUniqueRuleSetStringList );

    out.writeObject( mUniqueApplicationNameList );

    out.writeObject( mRuleSetList );

    out.writeObject( mIsWithdrawn );

    out.writeObject( mCssImagesList );

    out.writeObject( mUpdateDateTimeList );

    out.writeObject( mTenantName );
  }


  /**
   * Implements de-serialization of this type of object.  Subclasses MUST call this method during their de-serialization
   * process (from its <code>readObject()</code> method.
   *
   * @param in where to read this object from
   * @throws IOException when something goes wrong
   */
  @SuppressWarnings("unchecked")
  protected void readRuleFileConclusion( ObjectInputStream in )
    throws IOException, ClassNotFoundException
  {
    mName = ( String )in.readObject();

    mApplicationNameList = ( int[] )in.readObject();

    mDependencyKeyList = (String[]) in.readObject();

    mInstanceKeyList = ( String[] )in.readObject();

    mInstancesInApplicationNames = ( int[][] )in.readObject();

    mInstancesInRuleSets = ( int[][] )in.readObject();

    mIsBlocked = ( boolean[] )in.readObject();

    mChecksumValueList = ( String[] )in.readObject();

    mRuleSetStringList = ( String[] )in.readObject();

    mUniqueRuleSetStringList = ( String[] )in.readObject();

    mUniqueApplicationNameList = ( String[] )in.readObject();

    mRuleSetList = ( int[] )in.readObject();

    mIsWithdrawn = ( boolean[] )in.readObject();

    mCssImagesList = ( ArrayList<String[]>[] )in.readObject();

    mUpdateDateTimeList = ( String[] )in.readObject();

    mTenantName = ( String )in.readObject();

    // Re-derives base name and extension from the composite name, splitting at its last '.'.
    // As in initialize, a "!" suffix is stripped first; with no dot at all, substring(0, -1) throws.
    int nSepIndex = mName.lastIndexOf( '!' );
    String sFileNameWithExt = ( nSepIndex != -1 ) ? mName.substring( 0, nSepIndex ) : mName;
    int nDotIndex = sFileNameWithExt.lastIndexOf( '.' );
    mFileName = sFileNameWithExt.substring( 0, nDotIndex );
    mFileType = sFileNameWithExt.substring( nDotIndex + 1 );  // Do not include the dot

    if ( mInstanceKeyList == null )
    {
      mNumFileNames = 0;
    }
    else
    {
      mNumFileNames = mInstanceKeyList.length;
    }

    if ( mUniqueApplicationNameList == null )
    {
      mNumUniqueApplicationNames = 0;
    }
    else
    {
      mNumUniqueApplicationNames = mUniqueApplicationNameList.length;
    }

    if ( mUniqueRuleSetStringList == null )
    {
      mNumUniqueRuleSets = 0;
    }
    else
    {
      mNumUniqueRuleSets = mUniqueRuleSetStringList.length;
    }

    // Ruleset specifications are not serialized; only their strings are, and they are rebuilt here
    // through the cache. An unparsable string turns into a PRRuntimeException and fails the whole
    // read.
    mUniqueRuleSetList = new RuleSet[ mNumUniqueRuleSets ];
    for ( int i = 0 ; i < mNumUniqueRuleSets ; ++i )
    {
      try
      {
        mUniqueRuleSetList[ i ] =
          PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance( mUniqueRuleSetStringList[ i ] );
      }
      catch ( BadRulesetException ex )
      {
        throw new PRRuntimeException( "caught bad ruleset exception: " + ex.getMessage() );
      }
    }

    // mAnyWithdrawn is not serialized, so it is recomputed from the withdrawn flags. The loop
    // stops at the first withdrawn entry, since one is enough.
    for ( int i = 0 ; i < mNumFileNames ; ++i )
    {
      if ( mIsWithdrawn[ i ] == true )
      {
        mAnyWithdrawn = true;
        break;
      }
    }
  }


  /**
   * Called to deserialize this object.  Delegates the actual work to the <code>readRuleFileConclusion()</code>
   * method which must be called by subclasses to ensure their added state is de-serialized.
   *
   * @param in where to read this object from
   * @throws IOException when something goes wrong
   */
  private void readObject( ObjectInputStream in )
    throws IOException, ClassNotFoundException
  {
    readRuleFileConclusion( in );
  }


  protected void initialize
    (
      String  aClassName,
      String  aCompositeName,
      Map     aInitParams,
      TenantIdentifier aTenant
    )
  {
    mName = aCompositeName;

    // The composite name may carry a "!tenant" suffix, as built by synthesizeConclusionName; only
    // the part before the last '!' is the file name. mName keeps the full composite.
    int nSepIndex = aCompositeName.lastIndexOf( '!' );
    String sFileNameWithExt = ( nSepIndex != -1 )
                              ? aCompositeName.substring( 0, nSepIndex )
                              : aCompositeName;

    mCreationTime = System.currentTimeMillis();

    IPRThread thread = ( IPRThread )ThreadContainer.get();

    if ( thread == null )
    {
      throw new PRRuntimeException( "no active thread during FieldValueConclusion construction" );
    }

    // The extension is split at the last dot, so "a.b.css" gives the name "a.b" and the type
    // "css". A name without a dot is rejected, because every later query needs a file type.
    int nDotIndex = sFileNameWithExt.lastIndexOf( '.' );
    if ( nDotIndex == -1 )
    {
      throw new PRRuntimeException( "Invalid file name: '" + sFileNameWithExt +
                                      "' name should have a file extension. ex: foo.js or bar.gif" );
    }
    mFileName = sFileNameWithExt.substring( 0, nDotIndex );
    mFileType = sFileNameWithExt.substring( nDotIndex + 1 );  // Do not include the dot

    if (null != aTenant)
    {
      mTenantName = aTenant.getTenantName();
    }
    else
    {
      mTenantName = TenantIdentifier.oDefaultShared.getTenantName();
    }

    // This is switched off for the whole build and always switched back on in the outermost
    // finally. The auto-chaining and inference settings below are saved and restored the same way,
    // in reverse order of setting.
    thread.setPropertyInfoLookupEnabled( false );

    // FILE NAME.FILE TYPE, upper case
    StringBuilder buffer = StringBuilderFactory.acquire( 256 );
    buffer.append( mFileName ).append( "." ).append( mFileType );
    // The short instance ID is upper-cased because it is matched against pzUCShortInsId. For
    // example, "logo" with "png" gives "LOGO.PNG".
    String shortInsId = StringBuilderFactory.exchangeForString( buffer ).toUpperCase();

    StringBuilder buf = StringBuilderFactory.acquire( 256 );
    // This builds a LIKE pattern such as "%!logo!png" for pxInsId. It is used only when
    // sConclusionPerformance is off.
    buf.append( "%!" ).append( mFileName ).append( '!' ).append( mFileType );
    String insId = StringBuilderFactory.exchangeForString( buf );

    boolean isMt = PREngineProvider.getData().isMultiTenantEnvironment();

    boolean isAssembledStatic = false;
    // The value under "forAssembleStatic" counts only when it is Boolean.TRUE; a map without that
    // entry leaves the flag off.
    if ( ( aInitParams != null ) && Boolean.TRUE.equals( aInitParams.get( "forAssembleStatic") ) )
    {
      isAssembledStatic = true;
    }
    try
    {
      boolean previousAutoChainSetting = false;
      previousAutoChainSetting = thread.getDisableAutoChaining();
      thread.setDisableAutoChaining( true );
      try
      {
        boolean previousInfEngineEnabled = thread.getInferenceEngineEnabled();
        thread.setInferenceEngineEnabled( false );
        try
        {
          BasicListSpecification listSpec;

          ResultPageIterator rpi = null;
          ResultIteratorResultPackager packager = null;

          int resultCount = 0;

          if (mFileType.equals( "CSS" ))
          {

            // Skin and harness v2 files, as well as assembled static content, are looked up in
            // System-Static-Content by their lower-cased file name instead of in aClassName. Their
            // ruleset is fixed further down.
            if ( mFileName.toLowerCase().startsWith( "pzskinv2_" ) || mFileName.toLowerCase().startsWith( "pzharnessv2_" ) )
            {
              listSpec = PREngineProvider.getData().ctorBasicListSpecification( "System-Static-Content", null, false, false, thread.getDatabase());
              listSpec.addEqualsCondition( "pyFileName", mFileName.toLowerCase() );
            }
            else
            {
              if ( isAssembledStatic )
              {
                listSpec = PREngineProvider.getData().ctorBasicListSpecification( "System-Static-Content", null, false, false, thread.getDatabase() );
                listSpec.addEqualsCondition( "pyFileName", mFileName.toLowerCase() );
              }
              else
              {
                listSpec = PREngineProvider.getData().ctorBasicListSpecification(aClassName, null, false, false, thread.getDatabase());
                if ( sConclusionPerformance )
                {
                  listSpec.addEqualsCondition( "pzUCShortInsId", shortInsId );
                }
                else
                {
                  listSpec.addLikeCondition("pxInsId", insId );        // %!file name!file type
                }
                if ( sConclusionPerformance )
                {
                  listSpec.addCondition( "pyRuleAvailable", ListCondition.Operator.NOT_EQUAL, "No");
                }
                else
                {
                  listSpec.addNotLikeCondition("pyRuleAvailable", "No");
                }
                // In a multi-tenant environment, the default tenant qualifier is replaced by an
                // explicit match on this tenant's hash.
                if ( ( aTenant != null ) && ( isMt ) )
                {
                  listSpec.disableTenantQualifier();
                  listSpec.addEqualsCondition( "pzTenantId", aTenant.getTenantHash() );
                }
              }
            }
            try
            {
              packager = listSpec.getResultIteratorPackager();
              ((EngineDatabase) thread.getDatabase()).list( listSpec, packager );
              rpi = packager.getResultIter();
            }
            catch (DatabaseException ex)
            {
              throw new PRRuntimeException( "caught db exception while building Rule File conclusion: " + mName + ", ex: " + ex.getMessage() );
            }
          }
          else
          {
            if ( isAssembledStatic )
            {
              listSpec = PREngineProvider.getData().ctorBasicListSpecification( "System-Static-Content", null, false, false, thread.getDatabase() );
              listSpec.addEqualsCondition( "pyFileName", mFileName.toLowerCase() );
            }
            else
            {
              listSpec = PREngineProvider.getData().ctorBasicListSpecification(aClassName, null, false, false, thread.getDatabase());
              // Only these columns are fetched for non-CSS files. A property that the loop below
              // reads must be listed here, or it comes back empty.
              listSpec.setOutputProperties( new String[]{"pyApplicationName", "pyFileChecksum", "pzInsKey", "pyFileName",
                "pxObjClass", "pyFileType", "pyRuleSet", "pyRuleSetVersion",  "pyRuleAvailable", "pyBundleName",
                "pyBundleType", "pxUpdateDateTime"} );
              if (sConclusionPerformance)
              {
                listSpec.addEqualsCondition("pzUCShortInsId", shortInsId);
                listSpec.addCondition("pyRuleAvailable", ListCondition.Operator.NOT_EQUAL, "No");
                listSpec.addEqualsCondition("pxObjClass", aClassName);
              }
              else
              {
                listSpec.addLikeCondition("pxInsId", insId);
                listSpec.addCondition("pyRuleAvailable", ListCondition.Operator.NOT_LIKE, "No");
                listSpec.addEqualsCondition("pxObjClass", aClassName);
                listSpec.setSortProperties(new String[]{"pzInsKey"});
              }

              if ((aTenant != null) && (isMt))
              {
                listSpec.disableTenantQualifier();
                listSpec.addCondition("pzTenantId", ListCondition.Operator.EQUALS, aTenant.getTenantHash());
              }
            }
            try
            {
              packager = listSpec.getResultIteratorPackager();
              ((EngineDatabase) thread.getDatabase()).list( listSpec, packager );
              rpi = packager.getResultIter();
            }
            catch (DatabaseException ex)
            {
              throw new PRRuntimeException( "caught db exception while building Rule File conclusion: " + mName + ", ex: " + ex.getMessage() );
            }
          }

          // All rows are copied out before the packager is closed. This keeps the cursor open only
          // during the copy, and the packager is closed even if the iteration fails.
          List<ClipboardPage> lstResults = new ArrayList<>(  );
          try
          {
            while ( rpi.hasNext() )
            {
              lstResults.add( ( ClipboardPage )rpi.next() );
            }
          }
          finally
          {
            try
            {
              packager.close();
            }
            catch ( DatabaseException e )
            {//ignore
            }
          }

          resultCount = lstResults.size();

          StaticContentUtils scUtils = PREngineProvider.getExec().getStaticContentUtils();

          String[] appNameList;
          appNameList = new String[resultCount];
          RuleSetSpecification[] rulesetList = new RuleSet[resultCount];
          mInstanceKeyList = new String[resultCount];
          mRuleSetStringList = new String[resultCount];
          mChecksumValueList = new String[resultCount];
          mIsBlocked = new boolean[resultCount];
          mIsWithdrawn = new boolean[resultCount];
          mUpdateDateTimeList = new String[resultCount];
          // Image lists exist only for CSS, and the match is case-sensitive against "CSS". For
          // other types the field stays null, and computeChecksumAndFillInfo checks for that.
          mCssImagesList = mFileType.equals( "CSS" ) ? new ArrayList[resultCount] : null;

          HashMap  ruleSets   = new HashMap();
          HashMap  appNames   = new HashMap();

          String sChecksum;

          int count = 0;

          HashSet usesRuleSets;
          HashSet usesApp;

          ArrayList<String> requireBlobList = new ArrayList<String>( );
          ArrayList<Integer> indexForBlobList = new ArrayList<Integer>( );

          /*
           *For each occurance of the conclusion get the rule set. This includes rulesets that we can't see. Create the data
           * structure to hold the ruleset to occurance mapping. Also set the data structure to hold withdrawn status.
           */

          boolean firstTime = true;
          if ( resultCount > 0 )  // at least one instance was retrieved
          {
            for ( ClipboardPage propDef : lstResults )
            {
              appNameList[count] = propDef.getString( "pyApplicationName" );

              sChecksum = propDef.getString( "pyFileChecksum" );

              mInstanceKeyList[count] = propDef.getString( "pzInsKey" );

              // An empty stored checksum is handled differently by type. For CSS it is computed
              // from the row right away. For other types the row's key and position are queued, so
              // that one extra query can compute the checksum from the full rows.
              if (sChecksum.length() == 0)
              {
                if ( mFileType.equals( "CSS" ) )
                {
                  sChecksum = scUtils.computeRuleFileChecksum( propDef ) ;
                }
                else
                {
                  requireBlobList.add( mInstanceKeyList[count] );
                  indexForBlobList.add( Integer.valueOf( count ) );
                }
              }

              mChecksumValueList[count] = sChecksum;

              if ( mCssImagesList != null )
              {
                mCssImagesList[count] = ( ArrayList<String[]> )scUtils.getCssImages( propDef );
              }

              // The dependency key is taken from the first row only. Every row shares the same
              // file name and type.
              if ( firstTime )
              {
                mDependencyKeyList[0] =
                  PREngineProvider.getExec().getConclusionCache().deriveDependencyKeyFromRuleFileInstanceKeys( propDef );

                firstTime = false;
              }

              String rulesetName = null;
              String rulesetVersion = null;

              // Rows from the fixed-location branches all map to Pega-UIEngine at version major
              // "-01-01". As a result, they share a single unique ruleset.
              if ( mFileName.toLowerCase().startsWith( "pzskinv2_" ) || mFileName.toLowerCase().startsWith( "pzharnessv2_" ) )
              {
                rulesetName = "Pega-UIEngine";
                rulesetVersion = BuildInfo.getMajorVersion() + "-01-01";
              }
              else
              {
                if ( isAssembledStatic )
                {
                  rulesetName = "Pega-UIEngine";
                  rulesetVersion = BuildInfo.getMajorVersion() + "-01-01";
                }
                else
                {
                  rulesetName = propDef.getString( "pyRuleSet" );
                  rulesetVersion = propDef.getString( "pyRuleSetVersion" );
                }
              }

              mRuleSetStringList[count] = rulesetName;

              try
              {
                rulesetList[count] = PREngineProvider.getExec().getRuleSetSpecificationCache().getInstance( mRuleSetStringList[count], rulesetVersion );
              }
              catch (BadRulesetException ex)
              {
                throw new PRRuntimeException( "caught bad ruleset exception: " + ex.getMessage() );
              }

              // These maps group row indices by ruleset and by application name. They feed the
              // per-group index arrays that getIndex scans.
              usesRuleSets = ( HashSet )ruleSets.get( rulesetList[count] );
              if ( usesRuleSets == null )
              {
                usesRuleSets = new HashSet();
                ruleSets.put( rulesetList[count], usesRuleSets );
              }
              usesRuleSets.add( IntegerPool.get( count ) );

              usesApp = ( HashSet )appNames.get( appNameList[count] );
              if ( usesApp == null )
              {
                usesApp = new HashSet();
                appNames.put( appNameList[count], usesApp );

              }
              usesApp.add( IntegerPool.get( count ) );
              mUpdateDateTimeList[count] = propDef.getString( "pxUpdateDateTime" );
              // "Blocked" and "Withdrawn" are exclusive values of pyRuleAvailable. Rows marked
              // "No" were already filtered out by the query.
              mIsBlocked[count] = propDef.getString("pyRuleAvailable").equals("Blocked");
              mIsWithdrawn[count] = ( propDef.getString("pyRuleAvailable").equals("Withdrawn") );

              if ( mIsWithdrawn[count] )
              {
                this.mAnyWithdrawn = true;
              }

              count++;
            }

            // The second query returns the rows whose checksum was deferred. Results are written
            // back by their position in indexForBlobList, so this relies on the rows coming back
            // in the same order, and in the same number, as requireBlobList. In the
            // assembled-static branch, the query is by file name rather than by key.
            if ( requireBlobList.size( ) > 0 )
            {
              if ( isAssembledStatic )
              {
                listSpec = PREngineProvider.getData().ctorBasicListSpecification( "System-Static-Content", null, false, false, thread.getDatabase() );
                listSpec.addEqualsCondition( "pyFileName", mFileName.toLowerCase() );
              }
              else
              {
                listSpec = PREngineProvider.getData().ctorBasicListSpecification(aClassName, null, false, false, thread.getDatabase());
                listSpec.addInCondition("pzInsKey", requireBlobList.toArray( new String[0] ) );
                if ( ( aTenant != null ) && ( isMt ) )
                {
                  listSpec.disableTenantQualifier();
                  listSpec.addCondition("pzTenantId", ListCondition.Operator.EQUALS, aTenant.getTenantHash());
                }
              }
              int resultCountForBlob = 0;

              try
              {
                packager = listSpec.getResultIteratorPackager();
                ((EngineDatabase) thread.getDatabase()).list( listSpec, packager );
                rpi = packager.getResultIter();
              }
              catch (DatabaseException ex)
              {
                throw new PRRuntimeException( "caught db exception while build field value conclusion: " + mName + ", ex: " + ex.getMessage() );
              }

              lstResults.clear();
              try
              {
                while ( rpi.hasNext() )
                {
                  lstResults.add( ( ClipboardPage )rpi.next() );
                }
              }
              finally
              {
                try
                {
                  packager.close();
                }
                catch ( DatabaseException e )
                {//ignore
                }
              }

              resultCountForBlob = lstResults.size();

              int countForBlob = 0;
              if ( resultCountForBlob > 0 )
              {
                for ( ClipboardPage propDef : lstResults )
                {
                  sChecksum = scUtils.computeRuleFileChecksum( propDef );
                  mChecksumValueList[indexForBlobList.get( countForBlob ).intValue()] = sChecksum;
                  ++countForBlob;
                }
              }
            }

            // This turns the ruleset map into parallel arrays. mUniqueRuleSetList[k] holds a
            // ruleset, and mInstancesInRuleSets[k] holds the row indices in it. HashMap order is
            // arbitrary, so k is meaningful only through mRuleSetList.
            mNumUniqueRuleSets = ruleSets.size();
            mUniqueRuleSetList = new RuleSet[mNumUniqueRuleSets];
            mUniqueRuleSetStringList = new String[mNumUniqueRuleSets];
            mInstancesInRuleSets = new int[mNumUniqueRuleSets][];
            Iterator rsIter = ruleSets.entrySet().iterator();
            count = 0;
            while ( rsIter.hasNext() )
            {
              Map.Entry entry = ( Map.Entry )rsIter.next();
              mUniqueRuleSetList[count] = ( RuleSet )entry.getKey();

              // Note! this list of rulesets is a list of ALL rulesets, both the ones we can see and cannot see.
              mUniqueRuleSetStringList[count] = mUniqueRuleSetList[count].toString();

              HashSet useThisRuleSet = ( HashSet )entry.getValue();
              int[] usesList = new int[useThisRuleSet.size()];
              Iterator usesIter = useThisRuleSet.iterator();
              int i = 0;
              while ( usesIter.hasNext() )
              {
                usesList[i++] = ( ( Integer )usesIter.next() ).intValue();
              }
              mInstancesInRuleSets[count] = usesList;
              count++;
            }

            // mRuleSetList[i] is the index of row i's ruleset in mUniqueRuleSetList. The linear
            // search makes this O(rows × unique rulesets).
            mRuleSetList = new int[resultCount];

            for ( int i = 0; i < rulesetList.length; i++ )
            {
              for ( int j = 0; j < mNumUniqueRuleSets; j++ )
              {
                if ( rulesetList[i].equals( mUniqueRuleSetList[j] ) )
                {
                  mRuleSetList[i] = j;
                  break;
                }
              }
            }

            mNumUniqueApplicationNames = appNames.size();
            mUniqueApplicationNameList = new String[mNumUniqueApplicationNames];
            mInstancesInApplicationNames = new int[mNumUniqueApplicationNames][];
            Iterator apNameIter = appNames.entrySet().iterator();
            count = 0;
            while ( apNameIter.hasNext() )
            {
              Map.Entry entry = ( Map.Entry )apNameIter.next();
              mUniqueApplicationNameList[count] = ( String )entry.getKey();
              HashSet useThisAppName = ( HashSet )entry.getValue();
              int[] usesList = new int[useThisAppName.size()];
              Iterator usesIter = useThisAppName.iterator();
              int i = 0;
              while ( usesIter.hasNext() )
              {
                usesList[i++] = ( ( Integer )usesIter.next() ).intValue();
              }
              mInstancesInApplicationNames[count] = usesList;
              count++;
            }

            // mApplicationNameList[i] is the index of row i's application name in
            // mUniqueApplicationNameList, matched case-sensitively. getIndex, in contrast, matches
            // names ignoring case.
            mApplicationNameList = new int[resultCount];

            for ( int i = 0; i < appNameList.length; i++ )
            {
              for ( int j = 0; j < mNumUniqueApplicationNames; j++ )
              {
                if ( appNameList[i].equals( mUniqueApplicationNameList[j] ) )
                {
                  mApplicationNameList[i] = j;
                  break;
                }
              }
            }
          }
          else
          {
            // No instances found; build a placeholder conclusion.
            mIsNullObject = true;
            // With no rows, the placeholder still gets a dependency key built from class, name and
            // type. This lets a later save of the file invalidate it, and it is kept out of the
            // database.
            this.setShouldBeReflectedInDatabase( false );

            ClipboardPage dummyInstance = ClipboardPageFactory.acquire();
            dummyInstance.putString( "pxObjClass", aClassName );
            dummyInstance.putString( "pyFileName", mFileName );

            dummyInstance.putString( "pyFileType", mFileType );

            mDependencyKeyList[ 0 ] = PREngineProvider.getExec().getConclusionCache().
                    deriveDependencyKeyFromRuleFileInstanceKeys( dummyInstance );
          }
          mNumFileNames = resultCount;
        }
        catch ( DatabaseException e )
        {
          throw new PRRuntimeException( "caught db exception while building Rule File conclusion: " + mName + ", ex: " + e.getMessage() );
        }
        finally
        {
          thread.setInferenceEngineEnabled( previousInfEngineEnabled );
        }
      }
      finally
      {
        thread.setDisableAutoChaining( previousAutoChainSetting );
      }
    }
    finally
    {
      thread.setPropertyInfoLookupEnabled( true );
    }
  }



  /**
   * Finds the matching instance for our application name and ruleset list.
   * @param aApplicationName The application name for which the index will be returned.
   * @param aRuleSetList    The ruleset list for which the index will be returned.
   *
   * @return the index for the matched instance that can be seen for the application and ruleset list, or -1.
   */
  protected int getIndex( String aApplicationName, RulesetList aRuleSetList )
  {
    if ( aRuleSetList == null )
    {
      // Ruleset list must be specified.
      if ( oLog.isDebugEnabled() )
      {
        oLog.debug( "attempted to get index using null ruleset list" );
      }
      return -1;
    }

    if ( mNumFileNames == 0 )
    {
      // no instances caught during initialize
      return -1;
    }

    // Single-row shortcut. This checks mUniqueApplicationNameList[0], which is the only unique
    // name when there is one row.
    if ( mNumFileNames == 1 )
    {
      // just a single instance
      if (! mIsBlocked[ 0 ] && !mIsWithdrawn[ 0 ]
           && aRuleSetList.containsIncludingRuleset( mUniqueRuleSetList[ mRuleSetList [ 0 ] ] ) &&
           aApplicationName.equalsIgnoreCase( mUniqueApplicationNameList[ 0 ]))
      {
        return 0;
      }
      else
      {
        return -1;
      }
    }

    return getIndex( aApplicationName, aRuleSetList, null );
  }

  /**
   * This resolves the visible row in four steps: filter by application name, then by the rulesets
   * visible in aRuleSetList, then drop the rulesets in aRuleSetToIgnore, then keep the highest by
   * aRuleSetList.compare. A blocked winner hides everything. A withdrawn winner adds its ruleset
   * to the ignore set and recurses, so each level removes one ruleset, and the depth is bounded by
   * the number of rulesets.
   */
  private int getIndex( String aApplicationName, RulesetList aRuleSetList,
                        Set aRuleSetToIgnore )
  {
    int winner = -1;

    // The pooled array is sized for the worst case in which every row matches the name. It is
    // released only at the end; the recursive call acquires and releases its own array.
    int [ ] candidate = IntArrayFactory.acquire( mNumFileNames );
    int numCandidatesByName;

    int matchingCandidates = 0;
    for ( int fnIdx = 0 ;
          fnIdx < mNumUniqueApplicationNames ;
          ++fnIdx
        )
    {
      // Only the first name match is used. Unique names that differ only in case after the first
      // are never considered.
      if ( aApplicationName.equalsIgnoreCase( mUniqueApplicationNameList[ fnIdx ] ) )
      {
        for ( int j = 0 ; j < mInstancesInApplicationNames[ fnIdx ].length ; ++j )
        {
          candidate[ matchingCandidates++ ] = mInstancesInApplicationNames[ fnIdx ][ j ];
        }
        break;
      }
    }


    if ( matchingCandidates > 0 )
    {
      // now check rulesets

      // what rulesets do we use?
      char [ ] isRulesetVisible = CharArrayFactory.acquire( mNumUniqueRuleSets );

      // Visibility is cached per unique ruleset, so containsIncludingRuleset runs at most once per
      // ruleset rather than once per candidate.
      for ( int i = 0 ; i < mNumUniqueRuleSets ; ++i )
      {
        isRulesetVisible[ i ] = 'u';  // 'y'-visible, 'n'-not, 'u'-unknown
      }

      numCandidatesByName = matchingCandidates;

      matchingCandidates = 0;
      for ( int candIdx = 0 ; candIdx < numCandidatesByName ; ++candIdx )
      {
        int thisCandidatesRuleSet = mRuleSetList[ candidate[ candIdx ] ];
        if ( isRulesetVisible[ thisCandidatesRuleSet ] == 'u' )
        {
          isRulesetVisible[ thisCandidatesRuleSet ] =
            ( aRuleSetList.containsIncludingRuleset( mUniqueRuleSetList[ thisCandidatesRuleSet ] ) )
              ? 'y'
              : 'n';
        }

        if ( isRulesetVisible[ thisCandidatesRuleSet ] == 'y' )
        {
          candidate[ matchingCandidates++ ] = candidate[ candIdx ];
        }
      }

      CharArrayFactory.release( isRulesetVisible );

      if ( matchingCandidates > 0 )
      {
        int numInRulesetList = matchingCandidates;

        matchingCandidates = 0;
        // filter by object rulesets to ignore
        for ( int i = 0 ; i < numInRulesetList ; ++i )
        {
          if ( aRuleSetToIgnore == null ||
               ! aRuleSetToIgnore.contains( mRuleSetStringList[ candidate[ i ] ] ) )
          {
            candidate[ matchingCandidates++ ] = candidate[ i ];
          }
        }

        if ( matchingCandidates == 1 )
        {
          // already found the winner
          winner = candidate[ 0 ];
        }
        else if ( matchingCandidates > 1 )
        {
          // There is more than one match. Pick a winner.
          int currentWinner = candidate[ 0 ];
          for ( int i = 1 ; i < matchingCandidates ; ++i )
          {
            // A candidate replaces the current winner when compare reports the current winner's
            // ruleset ranking below it. Ties keep the earlier candidate.
            if ( aRuleSetList.compare( mUniqueRuleSetList[ mRuleSetList[ currentWinner ] ],
                                       mUniqueRuleSetList[ mRuleSetList[ candidate[ i ] ] ] )
                 < 0 )
            {
              currentWinner = candidate[ i ];
            }
          }

          winner = currentWinner;
        }

        // however, if the winner is blocked, then no one can see...EXCEPT if
        // the winner is withdrawn, in which case we might get lucky if another
        // instance from a lower ruleset is visible
        // so ignore the winner's ruleset and try again
        if ( winner >= 0 && ! mIsBlocked[ winner ] )
        {
          if ( mIsWithdrawn[ winner ] )
          {
            if ( aRuleSetToIgnore == null )
            {
              aRuleSetToIgnore = new HashSet();
            }
            aRuleSetToIgnore.add( mRuleSetStringList[ winner ] );

            winner = getIndex( aApplicationName, aRuleSetList, aRuleSetToIgnore );
          }
          // ...otherwise OK
        }
        else // no winner or winner is blocked
        {
          winner = -1;
        }

      }
    }

    IntArrayFactory.release( candidate );

    return winner;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public String getChecksum( String aApplicationName, RulesetList aRuleSetList, boolean forAssembleStatic )
  {
    int index = getIndex( aApplicationName, aRuleSetList );

    if ( index == -1 )
    {
      // no visible instance
      return null;
    }
    return computeChecksumAndFillInfo( index, aRuleSetList, null, forAssembleStatic );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void getRuleFileInfo( String aApplicationName, RulesetList aRuleSetList, Map aInfo, boolean forAssembleStatic )
  {
    int index = getIndex( aApplicationName, aRuleSetList );

    if ( index != -1 )
    {
      computeChecksumAndFillInfo( index, aRuleSetList, aInfo, forAssembleStatic );
    }
    else
    {
      aInfo.clear();
    }
  }

  private String computeChecksumAndFillInfo( int index, RulesetList aRuleSetList, Map aInfo, boolean forAssembleStatic )
  {
    String sChecksum = null;
    // Without an info map, the caller wants only the checksum. With a map, each "action_*" key
    // present requests one output, and the map is cleared before it is refilled with the results.
    boolean bComputeChecksum = (aInfo == null );

    // These are the keys in a Java Map (of a Predefined Function return value) that gets filled with info in this function
    // Says whether checksum should be returned.
    boolean bReturnCssImagesChecksums = false;
    boolean bReturnCssImagesInstancesKeys = false;
    boolean bReturnInstanceproperties = false;

    // If bReturn** is TRUE, these are the collections that are returned in the Java Map
    StringMap smCssImagesChecksums = null; // css image binary checksums
    StringMap smCssImagesInstancesKeys = null; // css image instance keys (to allow UPDATE on Rule-File-Binary)

    boolean bReturnCssImagesList = false;

    ArrayList<String[]> alCssImagesList = ( (mCssImagesList != null) && (mCssImagesList[index] != null) &&
                                              (mCssImagesList[index].size() > 0) ) ? mCssImagesList[index] : null;
    boolean bEnforceParsingCssImagesList = false;

    // check if checksum needs to be returned
    if ( aInfo != null )
    {
      bComputeChecksum = (aInfo.get( "action_return_checksum") != null);
      bReturnCssImagesChecksums = (aInfo.get( "action_return_css_images_checksums") != null);

      bReturnInstanceproperties = (aInfo.get( "action_return_instance_properties") != null);
      bReturnCssImagesInstancesKeys = (aInfo.get( "action_return_css_images_instances_keys") != null);
      bReturnCssImagesList = (aInfo.get( "action_return_css_images_list") != null);

      // If no image list was stored, it can be built on request by resolving and parsing the
      // Rule-File-Text instance. This parse sets bEnforceParsingCssImagesList, which makes the
      // method use this instance's own checksum instead of combining image checksums.
      if (alCssImagesList == null ) // We need to enforce parsing of Rule-File-Text instance to extract the (Image) rule-file-binary that it could potentially refer to
      {
        bEnforceParsingCssImagesList = (aInfo.get( "action_enforce_parsing_css_images_list") != null);
        if ( bEnforceParsingCssImagesList )
        {
          // Need to retrieve rule-file-text instance for this rule-file-binary to see which images it refers to
          String sRuleSetListHash = PREngineProvider.getSession().static_AuthorizationUtils()
            .getHashForList( aRuleSetList );

          ClipboardPage cpCssDefinition = PREngineProvider.getExec().getStaticContentResolver().resolveFileFromDB( "Rule-File-Text", mUniqueApplicationNameList[ mApplicationNameList[ index ] ],
            mFileName, mFileType, aRuleSetList, sRuleSetListHash, null, forAssembleStatic );
          if ( (cpCssDefinition != null) && (cpCssDefinition.getIfPresent( "pyCssEmbeddedImages" ) == null) )
          {
            // The instance has not been parsed yet; parse it here.
            // The parsed result is not stored back into the Rule-File-Text instance or the database.
            StaticContentUtils scUtils = PREngineProvider.getExec().getStaticContentUtils();
            scUtils.extractCssImages( cpCssDefinition, false );
            alCssImagesList = ( ArrayList<String[]> )scUtils.getCssImages( cpCssDefinition );
          }
        }
      }

      // The request keys are all read before this clear, because the same map carries the results
      // back.
      aInfo.clear();
    }

    // If this conclusion does not depend on any images for returning a checksum, then
    // the master checksum is the checksum for this instance
    if ( (alCssImagesList != null) && (! bEnforceParsingCssImagesList) )
    {
      StringBuilder sbChecksumCombined = null;

      try
      {
        if ( bComputeChecksum || bReturnCssImagesChecksums )
        {
          // Gather the checksums for all included Rule-File-Binary(ies) and then compute a UNIQUE combined one from them.
          //   If no images are found, then the master checksum is the checksum for this instance.
          for ( int i = 0; i < alCssImagesList.size(); i++ )
          {
            // Always stored in format: new String[]{sFullFileName, sApplicationName, sMatch, sFileType, sPartialFileName }
            String[] cssFileInfo = alCssImagesList.get( i );

            // This removes any "?" or "#" suffix, so that the image name matches its
            // Rule-File-Binary conclusion.
            trimFileNameToMatchConclusion( cssFileInfo );

            String sFullFileName = cssFileInfo[0];
            String sApplicationName = cssFileInfo[1];

            String sRuleFileBinaryChecksum = null;

            if ( bReturnCssImagesInstancesKeys )
            {
              // Ask the image's conclusion for its checksum and instance properties (including pzInsKey)
              Map imageInfo = new HashMap();
              imageInfo.put( "action_return_checksum", "");
              imageInfo.put( "action_return_instance_properties", "");

              PREngineProvider.getExec().getConclusionCache().getRuleFileInfo( "Rule-File-Binary", sFullFileName,
                sApplicationName, aRuleSetList, imageInfo, forAssembleStatic );
              sRuleFileBinaryChecksum = (String)imageInfo.get( "action_return_checksum" );
              if ( sRuleFileBinaryChecksum != null )
              {
                StringMap instanceInfo = (StringMap)imageInfo.get( "action_return_instance_properties" );
                String pzInsKey = instanceInfo.getString( "pzInsKey" );

                if (  smCssImagesInstancesKeys == null )
                {
                  smCssImagesInstancesKeys = new HashStringMap();
                }

                smCssImagesInstancesKeys.putString( sFullFileName, pzInsKey );
              }
            }
            else // PZINSKEY is NOT needed here, we just need checksum for every referenced image
            {
              sRuleFileBinaryChecksum = PREngineProvider.getExec().getConclusionCache().getRuleFileChecksum(
                "Rule-File-Binary", sFullFileName, sApplicationName, aRuleSetList, forAssembleStatic );
            }

            // Images that resolve to no visible binary are skipped silently. They add nothing to
            // the combined checksum.
            if ( sRuleFileBinaryChecksum != null )
            {
              if ( bComputeChecksum )
              {
                if ( sbChecksumCombined == null ) // Only allocate needed space on need to basis
                {
                  int nChecksumLength = sRuleFileBinaryChecksum.length() + 1;
                  // The combined string is the CSS checksum followed by each found image checksum,
                  // in list order, so changing any image changes the result. The capacity is list
                  // size × (checksum length + 1) × 1.5. For example, 4 images with 32-character
                  // checksums give 4 × 33 × 1.5 = 198.
                  sbChecksumCombined = StringBuilderFactory.acquire( (int)(alCssImagesList.size() * nChecksumLength * 1.5) );
                  sbChecksumCombined.append( mChecksumValueList[index] ); // Checksum for *.css itself
                }

                sbChecksumCombined.append( sRuleFileBinaryChecksum );
              }

              if ( bReturnCssImagesChecksums )
              {
                if ( smCssImagesChecksums ==  null )
                {
                  smCssImagesChecksums = new HashStringMap();
                }

                smCssImagesChecksums.putString( sFullFileName, sRuleFileBinaryChecksum );
              }

            }
          }
        }

        if ( sbChecksumCombined != null ) // If any image checksum was combined
        {
          String sChecksumCombined = sbChecksumCombined.substring( 0, sbChecksumCombined.length() );
          sChecksum = PREngineProvider.getExec().getStaticContentUtils().computeChecksum( sChecksumCombined );
        }
        else // No image checksums were combined, use this instance's checksum
        {
          sChecksum = mChecksumValueList[index];
        }
      }
      finally
      {
        if ( sbChecksumCombined != null )
        {
          StringBuilderFactory.release( sbChecksumCombined );
        }
      }
    }
    else // Instance does not have images included in it, just use its own __master__ checksum
    {
      sChecksum = mChecksumValueList[index];
    }

    // A checksum is written into the map only when it was asked for. The return value always
    // carries it.
    if ( bComputeChecksum && aInfo != null )
    {
      aInfo.put( "action_return_checksum", sChecksum );
    }

    if ( bReturnInstanceproperties )
    {
      StringMap instanceProperties = new HashStringMap();
      instanceProperties.putString( "pzInsKey", mInstanceKeyList[ index ] );
      instanceProperties.putString( "pxUpdateDateTime", mUpdateDateTimeList[index] );
      instanceProperties.putString( "pyRuleSet", mRuleSetStringList[ index ] );
      aInfo.put( "action_return_instance_properties", instanceProperties );
    }

    if ( bReturnCssImagesChecksums )
    {
      aInfo.put( "action_return_css_images_checksums", smCssImagesChecksums );
    }

    if  ( bReturnCssImagesList )
    {
      aInfo.put( "action_return_css_images_list", alCssImagesList );
    }

    if ( bReturnCssImagesInstancesKeys )
    {
      aInfo.put( "action_return_css_images_instances_keys", smCssImagesInstancesKeys );
    }

    if ( bEnforceParsingCssImagesList )
    {
      // We added parsing of enforcement, and caller wants us to notify it that no further parse needed for this instance
      aInfo.put( "action_enforce_parsing_css_images_list", "?"); // generate notification that there was internal parsing to find pre-requisites for this *.css rule-file-text instance (not for updating DB - just to prevent extra parsing by caller of this function if they try to check if instance already parsed)
    }

    return sChecksum;
  }


  /**
   * Strips any "?" or "#" suffix from the file type and rebuilds the full file name from the base name and the
   * trimmed file type.
   * @param cssFileInfo Always stored in format: new String[]{sFullFileName, sApplicationName, sMatch, sFileType, sPartialFileName }
   */
  protected static void trimFileNameToMatchConclusion( String[] cssFileInfo )
  {
    // Only the first of "?" or "#" is checked, and "?" wins. For example, "png?v=2" becomes "png",
    // and "icons.png?v=2" is rebuilt as "icons.png". Index 0 is rebuilt from its base name, so any
    // directory part is dropped.
    String fileExt = cssFileInfo[3];
    String completeFileName = cssFileInfo[0];
    if (fileExt.contains( "?" ))
    {
      fileExt = fileExt.substring( 0, fileExt.indexOf( '?' ) );
      cssFileInfo[3] = fileExt;
      cssFileInfo[0] = FilenameUtils.getBaseName( completeFileName ) + "." + cssFileInfo[3];
    }
    else if (fileExt.contains( "#" ))
    {
      fileExt = fileExt.substring( 0, fileExt.indexOf( '#' ) );
      cssFileInfo[3] = fileExt;
      cssFileInfo[0] = FilenameUtils.getBaseName( completeFileName ) + "." + cssFileInfo[3];
    }
  }

  /**
   * Can this conclusion be seen from the passed application name and ruleset list.
   */
  public boolean isVisible( String aClassName, String aApplicationName, RulesetList aRuleSetList )
  {
    int index = getIndex( aApplicationName, aRuleSetList );
    return ( index >= 0 );
  }

  @Override
  public boolean validate( PRThread aThread, PrintWriter aWriter )
  {
    return PREngineProvider.getExec().getConclusionCache().validate( aThread, aWriter,  mName, mNumFileNames, this );
  }

  public static String synthesizeConclusionName( TenantIdentifier aForTenant, String aFileNameWithExt )
  {
    // The resulting composite is "fileNameWithExt!tenantHash". initialize splits it at the last
    // '!'.
    return StringUtils.concat(0, aFileNameWithExt, "!", aForTenant.getTenantHash() );
  }

  @Override
  public boolean canResolveKeyFromDependentRule()
  {
    return true;
  }

  @Override
  public String[] getKeysFromDependentRule( StringMap aRuleData )
  {
    return new String[ ] { ConclusionCacheUtils.deriveDependencyKeyFromRuleFileInstanceKeys( aRuleData ) };
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getTenantName()
  {
    return mTenantName;
  }

    /**
     * Dummy Conclusion is shielded from the DB persistence code
     */
    @Override
    public boolean isNullObject()
    {
        return mIsNullObject;
    }

  @Override
  public ConclusionSearchOrder getSearchOrder()
  {
    return ConclusionSearchOrder.TENANT_REFERING_SHARED;
  }
}
