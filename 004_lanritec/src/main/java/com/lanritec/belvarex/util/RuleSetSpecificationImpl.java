package com.lanritec.belvarex.util;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.ShutdownHandlerRegistry;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.database.BadRulesetException;
import com.lanritec.belvarex.pub.util.RuleSet;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.collections.StringPool;

import java.lang.reflect.Method;
import java.util.Hashtable;

/**
 * Instances are interned through gRulesetCache, so equal specifications normally share one object;
 * -1 in any version part means that part was not given.
 */
public class RuleSetSpecificationImpl implements RuleSetSpecification, RuleSet, Comparable
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Inc.";
  public static final String VERSION = ModuleVersion.register
      ("$Id: RuleSetSpecificationImpl.java,v 1.21 2006/09/22 15:06:06 jdoe Exp $");

  /**
   * Maps the "<name>:<version>" key to its shared instance; emptied only by shutdown().
   */
  private static final Hashtable gRulesetCache = new Hashtable();

  public static final String sBaseRulesetName = "Pega-RULES";

// Attributes

  private String mName;

  private int mMajorVersion = -1;
  
  private int mMinorVersion = -1;
  
  private int mRevision = -1;

  /** string representation of ruleset */
  private String mStringRep = null;

  /** string representation of version */
  private String mVersionString = null;

  private boolean mPersonal = false;


  static Class selfClass;

  /** initializer */
  static
  {
    initSelf();
  }

  /**
   * Initialize self.
   *
   * Register self with ShutdownHandlerRegistry.
   */
  public static final void initSelf()
  {
    // selfClass is resolved lazily so the registry gets this class's static shutdown method
    // without a class literal.
    Method shutdownMethod = ShutdownHandlerRegistry.getHandlerMethod( selfClass == null ? selfClass = classForName( "com.lanritec.belvarex.util.RuleSetSpecificationImpl" ) : selfClass, "shutdown" );
    ShutdownHandlerRegistry.register( shutdownMethod, null, "initSelf" );
  }

  /**
   * Shutdown self before runtime exit.
   */
  public static final void shutdown()
  {
    gRulesetCache.clear();
  }


  /** This class can only be instantiated by calling getInstance */
  protected RuleSetSpecificationImpl() {}

  /** Private constructor. */
  private RuleSetSpecificationImpl( String aName, int aMajorVersion, int aMinorVersion, int aRevision,
                                    String aVersionString, String aKey )
    throws BadRulesetException
  {
    mName = StringPool.add( aName );
    // A name containing '@' marks a personal ruleset; this is fixed at construction.
    mPersonal = (mName.indexOf( '@' ) > -1);
    mMajorVersion = aMajorVersion;
    mMinorVersion = aMinorVersion;
    mRevision = aRevision;
    mVersionString = StringPool.add( aVersionString );
    mStringRep = StringPool.add( aKey );
  }

  /**
   * Create or return a RuleSetSpecificationImpl instance from a cache.
   *
   * Name is not permitted to be null.  If name is blank it is set to null
   * for consistency.
   *
   * MajorVersion is not permitted to be out of the range -1..99.
   */
  static final RuleSetSpecificationImpl getInstance( String aName,
                                                     int    aMajorVersion,
                                                     int    aMinorVersion,
                                                     int    aRevision )
    throws BadRulesetException
  {
    // Trim blanks from aName.
    String theName = aName;
    if( theName != null )
    {
      // The trimmed name is pooled before validation, so a name of only blanks becomes null and is
      // rejected below.
      theName = StringPool.add( theName.trim() );
      if( theName.length() == 0 )
        theName = null;
    }

    // Validate theName
    if( theName == null )
      throw new BadRulesetException( "null or empty name" );
    
    // Validate aMajorVersion
    if( aMajorVersion < -1 || aMajorVersion > 99 )
      throw new BadRulesetException( "invalid major version \"" + aMajorVersion + "\"" );
    
    // Validate aMinorVersion
    if( aMinorVersion < -1 || aMinorVersion > 99)
      throw new BadRulesetException( "invalid minor version \"" + aMinorVersion + "\"" );
    
    // Validate aRevision
    if( aRevision < -1 || aRevision > 99 )
      throw new BadRulesetException( "invalid revision \"" + aRevision + "\"" );
    
    // Derive key and versionString
    String versionString = getVersionString( aMajorVersion, aMinorVersion, aRevision );
    // The key uses the derived version string, so ("X", 1, -1, -1) and ("X", "01") map to the same
    // cached instance "X:01".
    String theKey = toString( theName, versionString );

    // Lookup RuleSetSpecificationImpl in cache using key.
    // Construct new if not found.
    RuleSetSpecificationImpl ruleset = (RuleSetSpecificationImpl)gRulesetCache.get( theKey );
    // The lookup and insert are not done as one step, so two threads may each build an instance
    // for the same key; the later put wins.
    if( ruleset == null )
    {
      ruleset = new RuleSetSpecificationImpl( theName, aMajorVersion, aMinorVersion, aRevision, versionString, theKey );
      gRulesetCache.put( theKey, ruleset );
    }

    return ruleset;
  }

  /** Works well with constants, such as "12" or "12-00-00" or "12-01-00". */
  private static final RuleSetSpecificationImpl getInstance( String     aName,
                                                             String     aVersion,
                                                             boolean    aAllPartsNeeded )
    throws BadRulesetException
  {
    int aMajorVersion = -1;
    int aMinorVersion = -1;
    int aRevision = -1;
    boolean bStatus = true;
    try
    {
      if( aVersion == null )
      {
        if( aAllPartsNeeded )
          throw new BadRulesetException( "version must not be null" );
      }
      else
      {
        aVersion = aVersion.trim();

        // With all parts optional, "*" leaves every part at -1, meaning any version; a null
        // version does the same.
        if( aAllPartsNeeded || !aVersion.equals( "*" ) )
        {
          int versionLength = aVersion.length();
          // The fixed lengths assume two-digit fields with one-character separators: 2 is "MM", 5
          // is "MM-mm", 8 is "MM-mm-rr". Separator characters at offsets 2 and 5 are never
          // checked.
          if( aAllPartsNeeded && versionLength != 8 )
          {
            bStatus = false;
          }
          else if( versionLength == 2 )
          {
            aMajorVersion = StringUtils.parseInt( 10, aVersion, 0, 2 );
            // A negative parse result is treated as invalid input, the same as a format exception.
            if (aMajorVersion < 0)
            {
              bStatus = false;
            }
          }
          else if( versionLength == 5 )
          {
            aMajorVersion = StringUtils.parseInt( 10, aVersion, 0, 2 );
            aMinorVersion = StringUtils.parseInt( 10, aVersion, 3, 5 );
            if( aMajorVersion < 0 || aMinorVersion < 0 )
            {
              bStatus = false;
            }
          }
          else if ( versionLength == 8 )
          {
            aMajorVersion = StringUtils.parseInt( 10, aVersion, 0, 2 );
            aMinorVersion = StringUtils.parseInt( 10, aVersion, 3, 5 );
            aRevision     = StringUtils.parseInt( 10, aVersion, 6, 8 );
            if( aMajorVersion < 0 || aMinorVersion < 0 || aRevision < 0 )
            {
              bStatus = false;
            }
          }
          else
          {
            bStatus = false;
          }
        }
      }
    }
    catch( NumberFormatException numberFormatException )
    {
      // Treat formatting error as invalid value.
      bStatus = false;
    }
    catch( IndexOutOfBoundsException indexOutOfBoundsException )
    {
      // Treat formatting error as invalid value.
      bStatus = false;
    }
    // Every parse failure is reported with the untouched name and the trimmed version text.
    if( ! bStatus )
    {
      throw new BadRulesetException( aName + ":" + aVersion );
    }

    // Range checks (-1..99) and the cache lookup happen in the int overload.
    return getInstance( aName, aMajorVersion, aMinorVersion, aRevision );
  }
  
  /** Works well with constants, such as "01-99-99". */ 
  public static final RuleSetSpecificationImpl getInstance( String aName,
                                                            String aVersion ) 
    throws BadRulesetException
 {
   // Requires a full "MM-mm-rr" version; shorter forms and "*" are rejected.
   return getInstance( aName, aVersion, true );
 } //getInstance


  /** Works well with constants, such as "01" or "01-99-99". */ 
  public static final RuleSetSpecificationImpl getInstance( String aRulesetDefinition ) throws BadRulesetException
  {
    String aName = null;
    String version = null;

    int colonIdx = aRulesetDefinition.indexOf(':');
    // Without a colon, or with a trailing colon, the version stays null and all parts become -1.
    // For example "Base:" gives the same instance as "Base". This throws NullPointerException if
    // aRulesetDefinition is null.
    if (colonIdx < 0)
      aName = aRulesetDefinition;
    else
      if (colonIdx == aRulesetDefinition.length() - 1)
        aName = aRulesetDefinition.substring(0, colonIdx);
      else
      {
        aName = aRulesetDefinition.substring(0, colonIdx);
        version = aRulesetDefinition.substring(colonIdx + 1);
      }

    return getInstance(aName, version, false );
  }


  /**
   * Returns true if this object was instantiated with wildcards (unspecified versions)
   * and the ruleset aRuleset is included by this ruleset.  Non-wildcard
   * instances include non-wildcarded instances for which isEqual is true.
   * Returning false is the default position.
   * Cross ruleset checks are not made.
   */
  public boolean isRulesetIncluded( RuleSetSpecification aRuleset )
  {
    // Throws ClassCastException for any other RuleSetSpecification implementation.
    RuleSetSpecificationImpl theRuleset = (RuleSetSpecificationImpl)aRuleset;

    if( !mName.equals( theRuleset.mName ) )
      return false;

    // If aMajor undefined, then ruleset included.
    if( mMajorVersion == -1 )
      return true;

    // Major versions must equal.
    if( theRuleset.mMajorVersion != mMajorVersion )
      return false;

    // Minor or revision not defined, then include.
    if( mMinorVersion == -1 || mMinorVersion > theRuleset.mMinorVersion )
      return true;
    // With equal minors, an undefined revision includes all revisions; otherwise revisions up to
    // this one are included.
    if( mMinorVersion == theRuleset.mMinorVersion && (mRevision == -1 || mRevision >= theRuleset.mRevision) )
      return true;
      
    return false;
  }

  /**
   * Get the name of this RuleSet.
   *
   * Can only be null if this object is a stub created internally.
   *
   * @return The RuleSet name.
   */
  public String getName()
  {
    return mName;
  }

  /**
   * Get the major version of this RuleSet.
   *
   * @return The major version of this RuleSet.
   */
  public int getMajorVersion()
  {
    return mMajorVersion;
  }

  /**
   * Get the minor version of this RuleSet.
   *
   * @return The minor version of this RuleSet.
   */
  public int getMinorVersion()
  {
    return mMinorVersion;
  }

  /**
   * Get the revision of this RuleSet.
   *
   * @return The revision version of this RuleSet.
   */
  public int getRevision()
  {
    return mRevision;
  }

  /**
   * Determines if this RuleSetSpecificationImpl is equal to the argument object.
   * 
   * <p>Two RuleSetSpecificationImpls are equal if and only if the name and all of 
   * the minor, major, and revision versions are identical.</p>
   */
  public boolean equals( Object aOther )
  {
    if( aOther instanceof RuleSetSpecificationImpl )
    {
      RuleSetSpecificationImpl other = (RuleSetSpecificationImpl)aOther;

      // The name check comes last, so a stub whose mName is null only fails when all version parts
      // match.
      return mRevision     == other.mRevision &&
             mMinorVersion == other.mMinorVersion &&
             mMajorVersion == other.mMajorVersion &&
             mName.equals( other.mName );
    }

    return false;
  }

  /**
   * Compares two RuleSetSpecificationImpls to determine if the
   *     current Object is bigger than the argument object.
   * @param aRuleset Object to compare to
   * @return <ul>
   *           <li>If the major version numbers differ, the
   *               difference of the major version numbers.</li>
   *           <li>If the major version is equal, but the minor
   *               version numbers differ, the difference of the
   *               minor version numbers.</li>
   *           <li>If the minor version is equal, the difference
   *               of the revisions.
   *         </ul>
   */
  public int compareTo( Object aRuleset )
  {
    RuleSetSpecificationImpl ruleset = (RuleSetSpecificationImpl)aRuleset;

    if( ! mName.equals( ruleset.mName ) )
      throw new IllegalArgumentException( "Ruleset names do not match: " + mName + " vs " + ruleset.mName );

    // Plain subtraction is used; with values in -1..99 the difference cannot overflow. A wildcard
    // (-1) sorts before 0.
    int verdict = mMajorVersion - ruleset.mMajorVersion;

    if( verdict == 0 )
    {
      verdict = mMinorVersion - ruleset.mMinorVersion;
      if( verdict == 0 )
      {
        verdict = mRevision - ruleset.mRevision;
      }
    }

    return verdict;
  }

  /**
   * Checks whether the current Object and the argument object have
   *     the same name and major version.
   * @param aOther Object to compare to (must be RuleSetSpecificationImpl).
   * @return <code>true</code> if names and major revision numbers match.
   *   <code>false</code> if either does not match.
   */
  public boolean compareNameAndMajorVersion( Object aOther )
  {
    RuleSetSpecificationImpl other = (RuleSetSpecificationImpl)aOther;
    return mName.equals( other.mName ) && mMajorVersion == other.mMajorVersion;
  }

  /**
   * Overrides the basic hashCode to generate a hashCode value based on
   *   the state of this object.
   *
   * @return The generated hash code value
   */
  public int hashCode()
  {
    // Consistent with equals. Different versions of the same name can collide, for example 01-02
    // and 02-01.
    return mName.hashCode() + mMajorVersion + mMinorVersion + mRevision;
  }

  /**
   * Returns the ruleset version as a string.
   *
   * @return The ruleset version string.
   *
   * @see #hasLaterVersion(RuleSetSpecificationImpl)
   */
  public String getVersionString()
  {
    return mVersionString;
  }

  /**
   * Returns the ruleset definition as a string of the form <name>:<version>.
   *
   * @return The ruleset definition string.
   */
  public String toString()
  {
    return mStringRep;
  }

  /**
   * Return <code>true</code> if this RuleSet's version is later than
   * the version of the argument RuleSet specifier.
   *
   * <p>Supports wildcard matching.</p>
   *
   * @param aRS The RuleSetSpecificationImpl to compare.
   *
   * @return <code>true</code> iff this RuleSetSpecification's version is
   * later than the argument's version.
   */
  public boolean hasLaterVersion( RuleSetSpecificationImpl aRS )
  {
    if( !mName.equals( aRS.getName() ) )
    {
      return false;
    }

    // A wildcarded argument is never older than anything, so the result is false even when this is
    // also wildcarded.
    if( (aRS.getMajorVersion() == -1) && (mMajorVersion == -1) )
    {
      return false;
    }

    if( aRS.getMajorVersion() == -1 )
    {
      return false;
    }


    if( mMajorVersion == -1)
    {
      // If this is wildcarded, and the search rs is not,
      // return true
      return true;
    }

    if( mMajorVersion > aRS.getMajorVersion() )
    {
      // This major version is larger
      return true;
    }
    else if( mMajorVersion == aRS.getMajorVersion() )
    {
      // An argument minor or revision of -1 never counts as older, so 05-03 is not later than
      // 05.
      if( (mMinorVersion > aRS.getMinorVersion()) && (aRS.getMinorVersion() >= 0) )
      {
        // Same major, but higher minor
        return true;
      }
      else if( (mMinorVersion == aRS.getMinorVersion()) &&
               (mRevision > aRS.getRevision()) && (aRS.getRevision() >= 0) )
      {
        // Same major/minor, but higher revision
        return true;
      }
    }
    return false;
  }



  /**
   * Let us know whether this is a personal ruleset or not.
   *
   * @return true iff this is a personal ruleset.
   */
  public boolean isPersonal()
  {
    return mPersonal;
  }

  private static String getVersionString( int aMajorVersion,
      int aMinorVersion, int aRevision )
  {
    StringBuffer rep = StringBufferFactory.acquire();

    // Parts after the first missing one are dropped, so (1, -1, 7) yields "01". Values are at most
    // 99, so the zero padding always gives two digits.
    if( aMajorVersion >= 0 )
    {
      if( aMajorVersion < 10 )
        rep.append( "0" );
      rep.append( aMajorVersion );

      if( aMinorVersion >= 0 )
      {
        if( aMinorVersion < 10)
          rep.append( "-0" );
        else
          rep.append( "-" );
        rep.append( aMinorVersion );

        if( aRevision >= 0 )
        {
          if( aRevision < 10 )
            rep.append( "-0" );
          else
            rep.append( "-" );
          rep.append( aRevision );
        }
      }
    }

    // String pool this value
    String result = StringPool.add(rep);
    // The pooled string is built before the buffer is returned to the factory, because the buffer
    // may be reused afterwards.
    StringBufferFactory.release(rep);

    return result;
  }

  private static String toString(String aName, String aVersion)
  {
    // Builds the "<name>:<version>" representation
    String theString = "";
    // An empty name with an empty version yields "", not ":".
    if(aName.length() > 0 || aVersion.length() > 0)
    {
      StringBuffer sb = StringBufferFactory.acquire(aName.length() + aVersion.length() + 1);
      sb.append(aName).append(':').append(aVersion);
      theString = StringPool.add(sb);
      StringBufferFactory.release(sb);
    }

    return theString;
  }

  /**
   * Loads a class by name, rethrowing a missing class as NoClassDefFoundError.
   */
  static Class classForName( String name )
  {
    try
    {
      return Class.forName( name );
    }
    catch( ClassNotFoundException e )
    {
      // A missing class is rethrown as an Error, so callers such as the static initializer need no
      // checked-exception handling.
      throw new NoClassDefFoundError( e.getMessage() );
    }
  }
}
