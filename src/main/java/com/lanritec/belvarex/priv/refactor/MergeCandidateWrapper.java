/*
 * Exposes one MergeCandidate to the clipboard as a flat set of named single-value properties.
 * prGet and prSet match the member name against the PROPERTY_ constants and read or write the
 * matching field of the wrapped candidate. Date-time fields pass through PRDateFormat, and the
 * merge state passes through MergeState. The wrapper holds only a reference, so writes land on the
 * candidate itself, and prGetWrappedObject hands back that same object. List, nested-object, size
 * and object-valued set operations all throw IllegalArgumentException, names that match no
 * constant also throw, and prCopy logs and returns null instead of copying.
 */
package com.lanritec.belvarex.priv.refactor;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.PRObjectWrapper;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.PRDateFormat;

import java.io.Serializable;

/**
 * This class is a wrapper through which clipboard access is exposed to a  
 * MergeCandidate.
 * 
 */
public class MergeCandidateWrapper implements PRObjectWrapper,  Serializable
{
  /**
   * Makes sure that serializing is possible.
   */
  private static final long serialVersionUID = 383291909728016653L;

/** VERSION is the version number of this module of code. */
  public final static String VERSION = ModuleVersion.register( "$Id: MergeCandidateWrapper.java 0 2019-10-10 14:59:48Z - $" );

  /** LogHelper for reporting problems */
  private static LogHelper oLog = new LogHelper(MergeCandidateWrapper.class);

  /**
   * The candidate whose fields are read and written. It is set once at construction and shared
   * rather than copied, so every change made through prSet is seen by any other holder of the same
   * candidate.
   */
  private final MergeCandidate mContent;
  
  // Single values
  
  public static final String PROPERTY_INSKEY = "pyMergeCandidateKey";
  public static final String PROPERTY_INSNAME = "pyMergeCandidateInsName";
  public static final String PROPERTY_OBJCLASS = "pyMergeCandidateObjClass";
  public static final String PROPERTY_CREATEDATETIME = "pyMergeCandidateCreateDT";
  public static final String PROPERTY_UPDATEDATETIME = "pyMergeCandidateUpdateDT";
  public static final String PROPERTY_UPDATEOPID = "pyMergeCandidateUpdateID";
  public static final String PROPERTY_RULESET = "pyMergeCandidateRuleSet";
  public static final String PROPERTY_RULESETVERSION = "pyMergeCandidateRuleSetVersion";
  public static final String PROPERTY_RULENAME = "pyMergeCandidateRuleName";
  public static final String PROPERTY_APPLIESTO = "pyMergeCandidateAppliesTo";
  public static final String PROPERTY_RULEAVAILABILITY = 
    "pyMergeCandidateRuleAvailability";
  public static final String PROPERTY_RULESTARTS = 
    "pyMergeCandidateRuleStarts";
  public static final String PROPERTY_RULEENDS = 
    "pyMergeCandidateRuleEnds";
  public static final String PROPERTY_CIRCUMSTANCETYPE = "pyMergeCandidateCircType";
  public static final String PROPERTY_CIRCUMSTANCEDATE = "pyMergeCandidateCircDate";
  public static final String PROPERTY_CIRCUMSTANCEDATEPROP = "pyMergeCandidateCircDateProp";
  public static final String PROPERTY_CIRCUMSTANCEPROP = "pyMergeCandidateCircProp";
  public static final String PROPERTY_CIRCUMSTANCEVAL = "pyMergeCandidateCircVal";
  public static final String PROPERTY_MERGESTATE = "pyMergeCandidateState";
  /**
   * This name is read-only: prGet returns the comparison key, but prSet has no branch for it and
   * so throws IllegalArgumentException.
   */
  public static final String PROPERTY_COMPARISONKEY = "pyMergeCandidateComparisonKey";
  
  /**
   * Constructs a MergeCandidate wrapper object.
   * 
   * @param aContent
   */
  public MergeCandidateWrapper(MergeCandidate aContent)
  {
    // No null check is made here. A null candidate only shows up later, as a NullPointerException
    // in the first method that dereferences mContent.
    mContent = aContent;
  }

  /**
   * @see com.lanritec.belvarex.pub.clipboard.PRObjectWrapper#prAdd(PublicAPI,
   *      ClipboardProperty, String, int, PRObjectWrapper)
   */
  @Override
  public void prAdd( PublicAPI aTools, ClipboardProperty aProperty,
                    String aMethodName, int aIndex, PRObjectWrapper aValue )
  {
    // Candidate members are all single values, so indexed adds are rejected whatever property name
    // is passed.
    throw new IllegalArgumentException( "prAdd for lists not supported" );    
  }

  /**
   * @see com.lanritec.belvarex.pub.clipboard.PRObjectWrapper#prAdd(PublicAPI,
   *      ClipboardProperty, String, int, String)
   */
  @Override
  public void prAdd( PublicAPI aTools, ClipboardProperty aProperty,
                    String aMethodName, int aIndex, String aValue )
  {
    throw new IllegalArgumentException( "prAdd for lists not supported" );    
  }

  /**
   * @see com.lanritec.belvarex.pub.clipboard.PRObjectWrapper#prClear(PublicAPI,
   *      ClipboardProperty, String)
   */
  @Override
  public void prClear( PublicAPI aTools, ClipboardProperty aProperty,
                      String aMethodName )
  {
    // Delegates to MergeCandidate.clear for the whole candidate. Neither aProperty nor aMethodName
    // is consulted, so the call is the same whatever name is passed.
    mContent.clear();
  }

  /**
   * @see com.lanritec.belvarex.pub.clipboard.PRObjectWrapper#prCopy()
   */
  @Override
  public PRObjectWrapper prCopy()
  {
    // Copying is left to the owning collection: MergeCollectionWrapper.prCopy builds new candidate
    // wrappers itself. This method therefore only logs at debug level and returns null, and
    // callers must cope with the null.
    oLog.debug (
      "Warning: You are attempting to copy a merge candidate.  " +
      "This object does not support copy because its " +
      "parent object will handle it.");
    return null;
  }

  /**
   * @see com.lanritec.belvarex.pub.clipboard.PRObjectWrapper#prGet(PublicAPI,
   *      ClipboardProperty, String)
   */
  @Override
  public String prGet( PublicAPI aTools, ClipboardProperty aProperty,
                      String aMethodName )
  {
    // Dispatches on the member name by exact, case-sensitive String.equals, and the first matching
    // constant wins. A null name throws NullPointerException here before any branch is tried.
    if (aMethodName.equals( PROPERTY_INSKEY ))
    {
      return mContent.getInsKey();      
    }
    if (aMethodName.equals( PROPERTY_INSNAME ))
    {
      return mContent.getInsName();      
    }
    if (aMethodName.equals( PROPERTY_OBJCLASS ))
    {
      return mContent.getObjClass();      
    }
    if (aMethodName.equals( PROPERTY_INSNAME ))
    {
      return mContent.getInsName();      
    }
    if (aMethodName.equals( PROPERTY_CREATEDATETIME ))
    {
      // A null date-time field maps to a null string without calling the formatter. Any other
      // value is rendered with PRDateFormat.formatInternalDateTime, the same internal format that
      // prSet parses back.
      return mContent.getCreateDateTime() == null ? null : PRDateFormat.
        formatInternalDateTime( mContent.getCreateDateTime() );      
    }
    if (aMethodName.equals( PROPERTY_UPDATEDATETIME ))
    {
      return mContent.getUpdateDateTime() == null ? null : PRDateFormat.
        formatInternalDateTime( mContent.getUpdateDateTime() );      
    }
    if (aMethodName.equals( PROPERTY_UPDATEOPID ))
    {
      return mContent.getUpdateOperatorID();      
    }
    if (aMethodName.equals( PROPERTY_RULESET ))
    {
      return mContent.getRuleSet();      
    }
    if (aMethodName.equals( PROPERTY_RULESETVERSION))
    {
      return mContent.getRuleSetVersion();      
    }
    if (aMethodName.equals( PROPERTY_RULENAME ))
    {
      return mContent.getRuleName();      
    }
    if (aMethodName.equals( PROPERTY_APPLIESTO ))
    {
      return mContent.getAppliesTo();      
    }
    if (aMethodName.equals( PROPERTY_RULEAVAILABILITY ))
    {
      return mContent.getRuleAvailable();      
    }
    if (aMethodName.equals( PROPERTY_RULESTARTS ))
    {
      return mContent.getRuleStarts() == null ? null : PRDateFormat.
        formatInternalDateTime( mContent.getRuleStarts() );      
    }
    if (aMethodName.equals( PROPERTY_RULEENDS ))
    {
      return mContent.getRuleEnds() == null ? null : PRDateFormat.
        formatInternalDateTime( mContent.getRuleEnds() );      
    }
    if (aMethodName.equals( PROPERTY_CIRCUMSTANCETYPE ))
    {
      return mContent.getCircumstanceType();      
    }
    if (aMethodName.equals( PROPERTY_CIRCUMSTANCEDATE ))
    {
      return mContent.getCircumstanceDate() == null ? null : PRDateFormat.
        formatInternalDateTime( mContent.getCircumstanceDate() );      
    }
    if (aMethodName.equals( PROPERTY_CIRCUMSTANCEDATEPROP ))
    {
      return mContent.getCircumstanceDateProp();      
    }
    if (aMethodName.equals( PROPERTY_CIRCUMSTANCEPROP ))
    {
      return mContent.getCircumstanceProp();      
    }
    if (aMethodName.equals( PROPERTY_CIRCUMSTANCEVAL ))
    {
      return mContent.getCircumstanceVal();      
    }
    if (aMethodName.equals( PROPERTY_MERGESTATE ))
    {
      // The merge state is exposed as its toString form. prSet turns the string back through
      // MergeState.getFromString, so the two conversions must agree on the text.
      return mContent.getInstanceState() == null ? null :
        mContent.getInstanceState().toString();      
    }
    if (aMethodName.equals( PROPERTY_COMPARISONKEY ))
    {
      return mContent.getComparisonKey();
    }
    
    // Reached only when no constant matched. Because comparison is case-sensitive, a name such as
    // pyMergeCandidateKEY ends up here.
    throw new IllegalArgumentException( 
        "Unknown member when calling prGet: " + aMethodName );
  }

  /**
   * @see com.lanritec.belvarex.pub.clipboard.PRObjectWrapper#prGet(PublicAPI,
   *      ClipboardProperty, String, int)
   */
  @Override
  public String prGet( PublicAPI aTools, ClipboardProperty aProperty,
                      String aMethodName, int aIndex )
  {
    throw new IllegalArgumentException( "prGet for lists not supported" );
  }

  /**
   * @see com.lanritec.belvarex.pub.clipboard.PRObjectWrapper#prGetNew(PublicAPI,
   *      ClipboardProperty, String)
   */
  @Override
  public PRObjectWrapper prGetNew( PublicAPI aTools,
                                  ClipboardProperty aProperty,
                                  String aMethodName )
  {
    throw new IllegalArgumentException( "prGetNew not supported" );
  }

  /**
   * @see com.lanritec.belvarex.pub.clipboard.PRObjectWrapper#prGetObject(PublicAPI,
   *      ClipboardProperty, String)
   */
  @Override
  public PRObjectWrapper prGetObject( PublicAPI aTools,
                                     ClipboardProperty aProperty,
                                     String aMethodName )
  {
    throw new IllegalArgumentException( "prGetObject not supported" );
  }

  /**
   * @see com.lanritec.belvarex.pub.clipboard.PRObjectWrapper#prGetObject(PublicAPI,
   *      ClipboardProperty, String, int)
   */
  @Override
  public PRObjectWrapper prGetObject( PublicAPI aTools,
                                     ClipboardProperty aProperty,
                                     String aMethodName, int aIndex )
  {
    throw new IllegalArgumentException( "prGetObject for lists not supported" );
  }

  /**
   * @see com.lanritec.belvarex.pub.clipboard.PRObjectWrapper#prGetWrappedObject()
   */
  @Override
  public Object prGetWrappedObject()
  {
    // Returns the live candidate, not a copy. MergeCollectionWrapper casts this result to
    // MergeCandidate to check which collection owns it and to read its instance key.
    return mContent;
  }

  /**
   * @see com.lanritec.belvarex.pub.clipboard.PRObjectWrapper#prRemove(PublicAPI,
   *      ClipboardProperty, String, int)
   */
  @Override
  public void prRemove( PublicAPI aTools, ClipboardProperty aProperty,
                       String aMethodName, int aIndex )
  {
    throw new IllegalArgumentException( "prRemove for lists not supported" );
  }

  /**
   * @see com.lanritec.belvarex.pub.clipboard.PRObjectWrapper#prSet(PublicAPI,
   *      ClipboardProperty, String, String)
   */
  @Override
  public boolean prSet( PublicAPI aTools, ClipboardProperty aProperty,
                       String aMethodName, String aValue )
  {
    // Mirrors the dispatch in prGet: each recognised name writes one field and returns true. For
    // text members the value is passed to the setter unchanged.
    if (aMethodName.equals( PROPERTY_INSKEY ))
    {
      mContent.setInsKey(aValue);      
      return true;
    }
    if (aMethodName.equals( PROPERTY_INSNAME ))
    {
      mContent.setInsName(aValue);      
      return true;
    }
    if (aMethodName.equals( PROPERTY_OBJCLASS ))
    {
      mContent.setObjClass(aValue);      
      return true;
    }
    if (aMethodName.equals( PROPERTY_INSNAME ))
    {
      mContent.setInsName(aValue);      
      return true;
    }
    if (aMethodName.equals( PROPERTY_CREATEDATETIME ))
    {
      // Date-time strings are parsed with PRDateFormat.parseInternalDateTime before they are
      // stored, so the value is expected in the format prGet produces. How null or malformed text
      // is handled is decided by that parser.
      mContent.setCreateDateTime(PRDateFormat.parseInternalDateTime(aValue));      
      return true;
    }
    if (aMethodName.equals( PROPERTY_UPDATEDATETIME ))
    {
      mContent.setUpdateDateTime(PRDateFormat.parseInternalDateTime(aValue));
      return true;
    }
    if (aMethodName.equals( PROPERTY_UPDATEOPID ))
    {
      mContent.setUpdateOperatorID(aValue);      
      return true;
    }
    if (aMethodName.equals( PROPERTY_RULESET ))
    {
      mContent.setRuleSet(aValue);      
      return true;
    }
    if (aMethodName.equals( PROPERTY_RULESETVERSION))
    {
      mContent.setRuleSetVersion(aValue);      
      return true;
    }
    if (aMethodName.equals( PROPERTY_RULENAME ))
    {
      mContent.setRuleName(aValue);
      return true;
    }
    if (aMethodName.equals( PROPERTY_APPLIESTO ))
    {
      mContent.setAppliesTo(aValue);      
      return true;
    }
    if (aMethodName.equals( PROPERTY_RULEAVAILABILITY ))
    {
      mContent.setRuleAvailable(aValue);
      return true;
    }
    if (aMethodName.equals( PROPERTY_RULESTARTS ))
    {
      mContent.setRuleStarts(PRDateFormat.parseInternalDateTime(aValue));
      return true;
    }
    if (aMethodName.equals( PROPERTY_RULEENDS ))
    {
      mContent.setRuleEnds(PRDateFormat.parseInternalDateTime(aValue));
      return true;
    }
    if (aMethodName.equals( PROPERTY_CIRCUMSTANCETYPE ))
    {
      mContent.setCircumstanceType(aValue);      
      return true;
    }
    if (aMethodName.equals( PROPERTY_CIRCUMSTANCEDATE ))
    {
      mContent.setCircumstanceDate( PRDateFormat.
          parseInternalDateTime(aValue));      
      return true;
    }
    if (aMethodName.equals( PROPERTY_CIRCUMSTANCEDATEPROP ))
    {
      mContent.setCircumstanceDateProp(aValue);      
      return true;
    }
    if (aMethodName.equals( PROPERTY_CIRCUMSTANCEPROP ))
    {
      mContent.setCircumstanceProp(aValue);      
      return true;
    }
    if (aMethodName.equals( PROPERTY_CIRCUMSTANCEVAL ))
    {
      mContent.setCircumstanceVal(aValue);
      return true;
    }
    if (aMethodName.equals( PROPERTY_MERGESTATE ))
    {
      // The string is converted with MergeState.getFromString, and the result for an unrecognised
      // state string is decided there, not here.
      mContent.setInstanceState(MergeCandidate.MergeState.getFromString(aValue));
      return true;
    }

    // Reached for any unmatched name, including the comparison key, which has no setter branch. No
    // field is changed before the throw.
    throw new IllegalArgumentException( 
        "Unknown member when calling prGet: " + aMethodName );
  }

  /**
   * @see com.lanritec.belvarex.pub.clipboard.PRObjectWrapper#prSet(PublicAPI,
   *      ClipboardProperty, String, PRObjectWrapper)
   */
  @Override
  public boolean prSet( PublicAPI aTools, ClipboardProperty aProperty,
                       String aMethodName, PRObjectWrapper aValue )
  {
    // Candidate members hold no nested wrapped objects, so object-valued sets are refused.
    throw new IllegalArgumentException( 
        "prSet for wrapped objects not supported" );
  }

  /**
   * @see com.lanritec.belvarex.pub.clipboard.PRObjectWrapper#prSet(PublicAPI,
   *      ClipboardProperty, String, int, String)
   */
  @Override
  public boolean prSet( PublicAPI aTools, ClipboardProperty aProperty,
                       String aMethodName, int aIndex, String aValue )
  {
    throw new IllegalArgumentException( "prSet for lists not supported" );
  }

  /**
   * @see com.lanritec.belvarex.pub.clipboard.PRObjectWrapper#prSet(PublicAPI,
   *      ClipboardProperty, String, int, PRObjectWrapper)
   */
  @Override
  public boolean prSet( PublicAPI aTools, ClipboardProperty aProperty,
                       String aMethodName, int aIndex, PRObjectWrapper aValue )
  {
    throw new IllegalArgumentException( "prSet for lists not supported" );
  }

  /**
   * @see com.lanritec.belvarex.pub.clipboard.PRObjectWrapper#prSize(PublicAPI,
   *      ClipboardProperty, String)
   */
  @Override
  public int prSize( PublicAPI aTools, ClipboardProperty aProperty,
                    String aMethodName )
  {
    // No candidate member is a list, so there is no size to report.
    throw new IllegalArgumentException( "prSize not supported" );
  }

}
