/*
 * Holds the parameters of one database list request: the class to list, an optional narrower
 * object class, the properties to return, filter conditions, sort order and a result cap. The
 * seven-argument constructor checks that the class pairing is valid and passes the database and
 * two statistic-counter arrays to the superclass. The five-argument constructor only gathers those
 * counters from the database thread's PAL first. Callers then fill the spec through the setters
 * and add methods, and the getters read it back when the list runs.
 */
package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.engine.pal.PALCount;
import com.lanritec.belvarex.engine.pal.PALImpl;
import com.lanritec.belvarex.engine.pal.PALStatistic;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.BadClassDefinitionException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 *  This class represents a set of search/sort parameters and other information
 *  needed to process a list retrieval from the database.
 *
 */

public final class BasicListSpecification extends ConditionListSpecification
{
	public static final String COPYRIGHT ="Copyright (c) 2003  Example Software Inc.";
	public static final String VERSION   = ModuleVersion.register( "$Id: BasicListSpecification.java,v 1.16 2006/04/26 21:10:28 usertwo Exp $" );
  
  
  // 
  // *** Instance Members
  // 

  private ClassDefinitionImpl     mInstanceClass = null;
  private ClassDefinitionImpl     mObjectClass   = null;
  /**
   * Defaults to true and is changed only through setListEntireClassGroup.
   */
  private boolean                 mListEntireClassGroup = true;
  private Collection/*<String>*/  mOutputProperties = null;
  /**
   * Zero or less sets no database row limit in getMaxRowsFromDB.
   */
  private int                     mMaxResultCount = 0;
  private String                  mNextHandle = null;
  private Collection/*<ListCondition>*/ mConditions = null;
  private List/*<SortOrder>*/     mSortProperties;
  /**
   * Fixed at construction and returned by checkSecurity.
   */
  private final boolean           mCheckSecurity;
  

  
	/** 
	 *  Used for single-step (immediate) list specs.
	 *
	 */
  
	public BasicListSpecification( String aInstanceClassName, String aObjectClassName, boolean aFilterForRuleResolution, boolean aCheckSecurity, Database aDB )
    throws BadClassDefinitionException
  {
    // Both arrays list the unfiltered-stream, filtered-stream and no-stream statistics in that
    // order: the first array holds list counts and the second holds per-row counts. aDB must be a
    // DatabaseImpl whose thread has a PALImpl, or one of the casts fails.
    this( aInstanceClassName, 
          aObjectClassName,
          aFilterForRuleResolution,
          aCheckSecurity,
          new PALCount[] { (PALCount) ((PALImpl) ((DatabaseImpl) aDB).getThread().getPAL()).getStatVal( PALStatistic.oListWithUnfilteredStreamCount ),
                           (PALCount) ((PALImpl) ((DatabaseImpl) aDB).getThread().getPAL()).getStatVal( PALStatistic.oListWithFilteredStreamCount ),
                           (PALCount) ((PALImpl) ((DatabaseImpl) aDB).getThread().getPAL()).getStatVal( PALStatistic.oListWithoutStreamCount ) },
          new PALCount[] { (PALCount) ((PALImpl) ((DatabaseImpl) aDB).getThread().getPAL()).getStatVal( PALStatistic.oListRowWithUnfilteredStreamCount ),
                           (PALCount) ((PALImpl) ((DatabaseImpl) aDB).getThread().getPAL()).getStatVal( PALStatistic.oListRowWithFilteredStreamCount ),
                           (PALCount) ((PALImpl) ((DatabaseImpl) aDB).getThread().getPAL()).getStatVal( PALStatistic.oListRowWithoutStreamCount ) },
          aDB );
  }

  
  
  /** 
	 *  Used for secondary/three-step (deferred) list spec objects.  
	 *
	 */

  public BasicListSpecification( String aInstanceClassName, String aObjectClassName, boolean aFilterForRuleResolution, boolean aCheckSecurity, PALCount[] aListCounters, PALCount[] aResultCounters, Database aDB )
    throws BadClassDefinitionException
  {
		// Passes the database and both counter arrays to the superclass, along with a false flag.
		super( aDB, aListCounters, aResultCounters, false );
	  mInstanceClass = ClassMap.getClassMap().getDef( aInstanceClassName );
    // With no object class, the spec is rejected only when the instance class uses inheritance and
    // rule-resolution filtering is requested. Otherwise mObjectClass stays null.
    if ( aObjectClassName == null ) {
      if ( mInstanceClass.usesInheritance() && aFilterForRuleResolution ) {
        throw new IllegalArgumentException( "when listing with a rule resolution filter and an instance class that uses class inheritance, an object class must be specified" );
      }
    }
    else {
      // Giving an object class for an instance class without inheritance throws before the object
      // class is looked up.
      if ( !mInstanceClass.usesInheritance() ) {
        throw new IllegalArgumentException( "cannot specify an object class for a list if the instance class does not use class inheritance" );
      }
      mObjectClass = ClassMap.getClassMap().getDef( aObjectClassName );
    }
		mCheckSecurity = aCheckSecurity;
  }

  
  
  @Override
	public ClassDefinition getInstanceClass()
  {
    return mInstanceClass;
  }
  
  
  
  @Override
	public ClassDefinitionImpl getObjectClass()
  {
    return mObjectClass;
  }
  
  
  
  @Override
	public boolean listsEntireClassGroup()
  {
    return mListEntireClassGroup;
  }


  
	@Override
	public Iterator getOutputProperties()
  {
    // Returns null rather than an empty iterator when no output properties were set; getConditions
    // and getSortProperties behave the same way.
    return (mOutputProperties == null) ? null : mOutputProperties.iterator();
  }
  
  
  
	@Override
	public int getMaxResultCount()
  {
		return mMaxResultCount;
  }

	

	@Override
	public int getMaxRowsFromDB( ListInformation aListInfo ) throws DatabaseException
	{
		int maxRows = 0;
		// A row limit goes to the database only when nothing is filtered after the query and a
		// positive cap is set; otherwise the result is 0. Example: a cap of 50 with no post-query
		// conditions gives 51, one row past the cap, while a cap of 50 with any post-query
		// condition gives 0.
		if ( (getPostQueryConditionList( aListInfo )).size() == 0 && mMaxResultCount > 0 )
		{
			maxRows = mMaxResultCount + 1;
		}
		return maxRows;
	}

	  

  public String getStartHandle()
  {
    return mNextHandle;
  }
  
  

  public Iterator getConditions()
  {
    return (mConditions == null) ? null : mConditions.iterator();
  }
  
  

  public Iterator getSortProperties()
  {
    return (mSortProperties == null) ? null : mSortProperties.iterator();
  }
  
  

  public void setListEntireClassGroup( boolean aListEntireClassGroup )
  {
    mListEntireClassGroup = aListEntireClassGroup;
  }

  

  public void setOutputProperties( String[] aOutputProperties )
  {
    if ( aOutputProperties == null )
    {
      mOutputProperties = null;
    }
    else
    {
      // The set drops duplicate names and does not keep array order. Each call replaces the
      // earlier set.
      mOutputProperties = new HashSet();
      for ( int propertyIdx=0 ; propertyIdx < aOutputProperties.length ; propertyIdx++ )
      {
			  mOutputProperties.add( aOutputProperties[propertyIdx] );
      }
    }
  }

  
  
  public void addSort( String aProperty, SortOrder.Direction aDirection )
  {
    if ( mSortProperties == null )
    {
      mSortProperties = new ArrayList();
    }
    // Sorts keep the order they were added in, after any sorts set by setSortProperties.
    mSortProperties.add( new SortOrder( aProperty, aDirection ) );
  }

  
  
  public void setSortProperties( String[] aSortProperties )
  {
    // This replaces every sort added earlier, including sorts from addSort, with ascending sorts in
    // array order. A null array throws NullPointerException.
    mSortProperties = new ArrayList();
    for ( int propertyIdx=0 ; propertyIdx < aSortProperties.length ; propertyIdx++ )
    {
      mSortProperties.add( new SortOrder( aSortProperties[propertyIdx], SortOrder.Direction.oAscending ) );
    }
  }

  
  
  public void setMaxResultCount( int aMaxResultCount )
  {
    mMaxResultCount = aMaxResultCount;
  }


  
  public void addCondition( String aPropertyName, ListCondition.Operator aOperator, String aVal )
  {
    // The in operator needs a set of values, so it must go through addInCondition.
    if ( aOperator == ListCondition.Operator.oIn )
    {
      throw new IllegalArgumentException( "using wrong method to add an \"in\" list criterion" );
    }
    if ( mConditions == null )
    {
      // Conditions are kept in a HashSet, so getConditions returns them in no fixed order.
      mConditions = new HashSet();
    }
    mConditions.add( new ListCondition( aPropertyName, aOperator, aVal ) );
  }

  
  
  public void addInCondition( String aPropertyName, String[] aVals )
  {
    if ( mConditions == null )
    {
      mConditions = new HashSet();
    }
    // Duplicate values are dropped; a null array throws NullPointerException.
    Collection/*<String>*/ vals = new HashSet();
    for ( int valIdx=0 ; valIdx < aVals.length ; valIdx++ )
    {
      vals.add( aVals[valIdx] );
    }
    mConditions.add( new ListCondition( aPropertyName, ListCondition.Operator.oIn, vals ) );
  }



  @Override
	public boolean checkSecurity()
  {
    return mCheckSecurity;
  }


  public ResultIteratorResultPackager getResultIteratorPackager()
  {
    // Builds a new packager on each call, using the database held by the superclass.
    return new ResultIteratorResultPackager( this, mDB, false );
  }
  

	
	/** Returns the class of the allowable nodes in the returned list. */
  
	public ClassDefinition getResultClass()
	{
		// Returns the same object as getInstanceClass.
		return mInstanceClass;
	}
  
}
