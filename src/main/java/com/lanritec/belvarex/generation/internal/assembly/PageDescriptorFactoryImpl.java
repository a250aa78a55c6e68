/*
 * Creates PageDescriptor objects recording a page name, optional scope, class name, exactness,
 * parameter flag, match data and whether the page is the primary page of the assembly type. The
 * factory holds that primary class name, which must be non-empty, and every descriptor is an inner
 * instance that reads it. Constructors without an explicit primary flag guess it by comparing the
 * class name with the factory's ignoring case, and mark the result GUESS_*. The constructor that
 * takes a flag marks it ABSOLUTE_*. Class names are resolved against the engine's class data
 * through setClass.
 */
package com.lanritec.belvarex.generation.internal.assembly;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.generation.external.assembly.PageDescriptorFactory;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.generator.PageDescriptor;

public class PageDescriptorFactoryImpl implements PageDescriptorFactory
{
  final String mPrimaryPageForAssemblyClassName;
  private static final String VERSION = ModuleVersion.register("$Id: PageDescriptorFactoryImpl.java 43614 2013-01-14 16:39:36Z JaneRoe $");

  public PageDescriptorFactoryImpl( final String aPrimaryPageForAssemblyClassName )
  {
    if (aPrimaryPageForAssemblyClassName == null || aPrimaryPageForAssemblyClassName.length() == 0)
    {
      throw new IllegalArgumentException( "The assembly type uses inheritence, it must provide a class name");
    }
    mPrimaryPageForAssemblyClassName = aPrimaryPageForAssemblyClassName;
  }

  public PageDescriptor createPageDescriptor( String aPageName, String aClassName, boolean aIsExact, boolean aIsParameter )
  {
    return new PageDescr( aPageName, aClassName, aIsExact, aIsParameter );
  }
  
  public PageDescriptor createPageDescriptor( String aPageName, String aScopeName, String aClassName, boolean aIsExact, boolean aIsParameter )
  {
    return new PageDescr( aPageName, aScopeName, aClassName, aIsExact, aIsParameter );
  }
  
  public PageDescriptor createPageDescriptor( PageDescriptor aOrig)
  {
    return new PageDescr( aOrig );
  }

  public PageDescriptor createPageDescriptor( String aPageName, String aScopeName, String aClassName, boolean aIsExact, boolean aIsParameter, boolean aIsPrimaryPageForAssembly )
  {
    return new PageDescr( aPageName, aScopeName, aClassName, aIsExact, aIsParameter, aIsPrimaryPageForAssembly );
  }

  private class PageDescr implements PageDescriptor
  {
    String mPageName; 
    String mClassName; 
    boolean mIsExact;
    boolean mIsParameter;
    /**
     * Match type and segment count stay at '\0' and 0 until setMatchData is called; the copy
     * constructor carries them over.
     */
    char mMatchType;
    int mMatchSegments;
    String mScopeName;
    boolean mIsPrimaryPageForAssembly;
    PrimaryAssemblyPageReliability mPrimaryPageReliability;
    
    public PageDescr( String aPageName, String aClassName, boolean aIsExact, boolean aIsParameter )
    {
      this( aPageName, null, aClassName, aIsExact, aIsParameter );
    }
    
    public PageDescr( String aPageName, String aScopeName, String aClassName, boolean aIsExact, boolean aIsParameter )
    {
      performCommonInit( aPageName, aScopeName, aClassName, aIsExact, aIsParameter ); 
      try
      {
        // Compares the argument as passed, not the name setClass may have rewritten. A null class
        // name gives false, so that page is guessed not primary.
        mIsPrimaryPageForAssembly = mPrimaryPageForAssemblyClassName.equalsIgnoreCase( aClassName );
        if (mIsPrimaryPageForAssembly)
        {
          mPrimaryPageReliability = PrimaryAssemblyPageReliability.GUESS_IS_PRIMARY;
        }
        else
        {
          mPrimaryPageReliability = PrimaryAssemblyPageReliability.GUESS_IS_NOT_PRIMARY;
        } 
      }
      catch (Exception e)
      {
        throw new IllegalStateException( "Assembling a rule with bad type data", e ); 
      }
    }

    public PageDescr( String aPageName, String aScopeName, String aClassName, boolean aIsExact, boolean aIsParameter, boolean aIsPrimaryPageForAssembly )
    {
      performCommonInit( aPageName, aScopeName, aClassName, aIsExact, aIsParameter ); 
      mIsPrimaryPageForAssembly = aIsPrimaryPageForAssembly;
      if (mIsPrimaryPageForAssembly)
      {
        mPrimaryPageReliability = PrimaryAssemblyPageReliability.ABSOLUTE_IS_PRIMARY;
      }
      else
      {
        mPrimaryPageReliability = PrimaryAssemblyPageReliability.ABSOLUTE_IS_NOT_PRIMARY;
      }
    }

    /**
     * Copies every field from any PageDescriptor, including match data and reliability, so the
     * copy keeps an ABSOLUTE or GUESS marking as it was.
     */
    public PageDescr( PageDescriptor aOriginal )
    {
      mPageName = aOriginal.getPageName();
      mClassName = aOriginal.getClassName();
      mIsExact = aOriginal.isExactClass();
      mIsParameter = aOriginal.isParameter();
      mMatchType = aOriginal.getMatchType();
      mMatchSegments = aOriginal.getMatchSegments();
      mScopeName = aOriginal.getScopeName();
      mIsPrimaryPageForAssembly = aOriginal.isPrimaryPageForAssembly();
      mPrimaryPageReliability = aOriginal.getPrimaryPageValueReliability();
    }
    
    private void performCommonInit( String aPageName, String aScopeName, String aClassName, boolean aIsExact, boolean aIsParameter )
    {
      mPageName = aPageName;
      mIsParameter = aIsParameter;
      // When setClass rejects the name it leaves the fields untouched, so the class name becomes
      // an empty string and mIsExact keeps its default false.
      if ( !setClass( aClassName, aIsExact ) )
      {
        mClassName = "";
      }
      mScopeName = aScopeName;
    }
    
    public String getScopeName()
    {
      return mScopeName;
    }
    
    /**
     * A descriptor counts as scoped exactly when a scope name is set; the four-argument
     * constructor passes null.
     */
    public boolean isScopedStep()
    {
      return mScopeName != null;
    }
    
    public String getPageName()
    {
      return mPageName;
    }
    
    public String getClassName()
    {
      return mClassName;
    }
    
    public boolean isExactClass()
    {
      return mIsExact;
    }
    
    public boolean isParameter()
    {
      return mIsParameter;
    }
    
    public char getMatchType()
    {
      return( mMatchType );
    }
    
    public int getMatchSegments()
    {
      return( mMatchSegments );
    }
    
    /**
     * Returns false, changing nothing, only for a non-empty name that is neither a known class nor
     * one of $Class, $None or $Any. A null name is stored with exact forced to false, and an empty
     * name is stored with the flag as given.
     */
    public boolean setClass( String aClassName, boolean aIsExact )
    {
      if ( aClassName == null )
      {
        aIsExact = false; // shouldn't be exact if null
      }
      else if ( aClassName.length() > 0 )
      {
        EngineClassDefinition.I classDef = PREngineProvider.getData().getClass( aClassName );
        if ( classDef == null )
        {
          // The special names are matched ignoring case and stored in a fixed spelling, e.g.
          // "$any" becomes "$Any", while $Class becomes "@baseclass"; none of them may be exact.
          if ( aClassName.equalsIgnoreCase( "$Class" ) )
          {
            aClassName = "@baseclass";
            aIsExact = false;
          }
          else if ( aClassName.equalsIgnoreCase( "$None" ) )
          {
            aClassName = "$None";
            aIsExact = false; // not allowed to be exact
          }
          else if ( aClassName.equalsIgnoreCase( "$Any" ) )
          {
            aClassName = "$Any";
            aIsExact = false; // not allowed to be exact
          }
          else
          {
            return false;
          }
        }
        else
        {
          aClassName = classDef.getName();
          // The stored name is the definition's own name, and a non-exact request is promoted to
          // exact when the class is concrete and has no child classes.
          if ( !aIsExact && classDef.isConcrete() && classDef.getChildren().isEmpty() )
          {
            aIsExact = true;
          }
        }
      }
      
      mClassName = aClassName;
      mIsExact = aIsExact;
      return true;
    }
    
    public void setIsExactClass( boolean aIsExact )
    {
      mIsExact = aIsExact;
    }
    
    public void setMatchData( char aMatchType, int aMatchSegments )
    {
      mMatchSegments = aMatchSegments;
      mMatchType = aMatchType;
    }

    public boolean isPrimaryPageForAssembly()
    {
      return mIsPrimaryPageForAssembly;
    }
    
    public PrimaryAssemblyPageReliability getPrimaryPageValueReliability()
    {
      return mPrimaryPageReliability;
    }
    
    /**
     * Replaces both the primary flag and its reliability in one call.
     */
    public void setPrimaryPageForAssembly( boolean aIsPrimaryPageForAssembly, PrimaryAssemblyPageReliability aReliability )
    {
      mIsPrimaryPageForAssembly = aIsPrimaryPageForAssembly;
      mPrimaryPageReliability = aReliability;
    }
  }
}
