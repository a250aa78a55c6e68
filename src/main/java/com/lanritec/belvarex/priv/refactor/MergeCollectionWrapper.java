/*
 * Presents an InstanceCollection of merge candidates to the clipboard as a single list property,
 * pyInstanceList. It keeps a parallel list of MergeCandidateWrapper objects that gives the
 * candidates their clipboard order. prGetNew has the collection create a candidate and wraps it,
 * and prAdd inserts that wrapper after checking the candidate's containing collection.
 * prGetObject, given the index just past the end, combines those two steps to grow the list.
 * prRemove and prClear change the collection and the wrapper list together, prCopy rebuilds both
 * candidate by candidate, and the scalar gets and every set operation throw
 * IllegalArgumentException.
 */
package com.lanritec.belvarex.priv.refactor;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.PRObjectWrapper;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is a wrapper for a collection of instances to merge.
 * 
 */
public class MergeCollectionWrapper implements PRObjectWrapper, Serializable
{

  /**
   * Makes sure that serializing is possible.
   */
  private static final long serialVersionUID = -190375932047339072L;

  /** VERSION is the version number of this module of code. */
  public final static String VERSION = ModuleVersion.register(
        "$Id: MergeCollectionWrapper.java 0 2019-10-10 14:59:48Z - $" );

  /** LogHelper for reporting problems */
  private static final LogHelper oLog = new LogHelper(MergeCollectionWrapper.class);

  /**
   * The collection that owns the candidates. prAdd compares each candidate's containing collection
   * against this exact reference.
   */
  private final InstanceCollection mCollectionRef;
  /**
   * Wrappers in clipboard list order. Positions in this list, not in the collection, decide which
   * candidate an index refers to, while prSize reports the size of the collection.
   */
  private final List<MergeCandidateWrapper> mListMapping;
  
  /**
   * Name of the list property holding the merge candidates.
   */
  
  public static final String PROPERTY_INSTANCELIST = "pyInstanceList";
  
  /**
   * Default constructor.
   */
  public MergeCollectionWrapper()
  {
    mCollectionRef = new InstanceCollection();
    mListMapping = new ArrayList<MergeCandidateWrapper>();
  }
  
  /**
   * Returns the wrapped instance collection.
   */
  public InstanceCollection getInstanceCollection()
  {
    // Returns the live collection, the same object that prGetWrappedObject returns.
    return mCollectionRef;
  }
  
  /**
   * @see com.lanritec.belvarex.pub.clipboard.PRObjectWrapper#prAdd(PublicAPI,
   *      ClipboardProperty, String, int, PRObjectWrapper)
   */
  @Override
  public void prAdd( PublicAPI aTools, ClipboardProperty aProperty,
                    String aMethodName, int aIndex, PRObjectWrapper aValue )
  {
    if (aMethodName.equals( PROPERTY_INSTANCELIST ))
    {
      // The cast assumes aValue is a MergeCandidateWrapper. Any other wrapper type fails with
      // ClassCastException before the ownership check runs.
      MergeCandidateWrapper mcwRef = ((MergeCandidateWrapper) aValue);
      // This is an identity comparison, so a candidate whose containing collection is any other
      // InstanceCollection object is refused, even one with equal content.
      if (((MergeCandidate) mcwRef.prGetWrappedObject()).getContainingCollection() != mCollectionRef)
      {
        throw new IllegalArgumentException( "Attempting to add unassociated child" );
      }
      
      // aIndex is 1-based
      mListMapping.add( aIndex - 1, (MergeCandidateWrapper) aValue );
    }
    else
    {
      throw new IllegalArgumentException(  "Unknown member when calling prAdd() - " + 
                                           aMethodName + " - " + aIndex + 
                                           " - Object - " + aValue.toString() );
    }
  }

  /**
   * @see com.lanritec.belvarex.pub.clipboard.PRObjectWrapper#prAdd(PublicAPI,
   *      ClipboardProperty, String, int, String)
   */
  @Override
  public void prAdd( PublicAPI aTools, ClipboardProperty aProperty,
                    String aMethodName, int aIndex, String aValue )
  {
    throw new IllegalArgumentException( 
        "Adding a string list element is not supported" );
  }

  /**
   * @see com.lanritec.belvarex.pub.clipboard.PRObjectWrapper#prClear(PublicAPI,
   *      ClipboardProperty, String)
   */
  @Override
  public void prClear( PublicAPI aTools, ClipboardProperty aProperty,
                      String aMethodName )
  {
    // Both structures are cleared together, whatever name is passed, so no wrapper is left behind
    // for the emptied collection.
    mCollectionRef.clear();
    mListMapping.clear();
  }

  /**
   * @see com.lanritec.belvarex.pub.clipboard.PRObjectWrapper#prCopy()
   */
  @Override
  public PRObjectWrapper prCopy()
  {
    // The copy starts with its own fresh collection and wrapper list. It then walks the source
    // wrappers in order, so the copy keeps the same list order.
    MergeCollectionWrapper mcwNew = new MergeCollectionWrapper();
    
    for ( MergeCandidateWrapper mcwEntry: mListMapping )
    {
      MergeCandidate mcSource = (MergeCandidate) mcwEntry.prGetWrappedObject();
      // copyWithNewParent is given the new collection, and the new candidate is then found there
      // by the source's instance key and wrapped. For example, sources with keys A then B give a
      // new list of wrappers for the new collection's A and B, in that order.
      mcSource.copyWithNewParent( mcwNew.mCollectionRef );
      mcwNew.mListMapping.add( new MergeCandidateWrapper( 
          (MergeCandidate) mcwNew.mCollectionRef.getForInsKey( mcSource.getInsKey() ) ) );
    }
    return mcwNew;
  }

  /**
   * @see com.lanritec.belvarex.pub.clipboard.PRObjectWrapper#prGet(PublicAPI,
   *      ClipboardProperty, String)
   */
  @Override
  public String prGet( PublicAPI aTools, ClipboardProperty aProperty,
                      String aMethodName )
  {
    throw new IllegalArgumentException( "prGet not supported" );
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
    if (aMethodName.equals( PROPERTY_INSTANCELIST ))
    {
      // The collection itself makes the candidate. The candidate is only wrapped here and enters
      // the wrapper list when prAdd is called.
      MergeCandidate mcRef = mCollectionRef.createNewMergeCandidate();
      MergeCandidateWrapper mcwRef = new MergeCandidateWrapper(mcRef);
      return mcwRef;
    }
    
    throw new IllegalArgumentException( "Unknown member - " + aMethodName );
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
    if (aMethodName.equals( PROPERTY_INSTANCELIST ))
    {
      // Asking for the element just past the end appends a new candidate
      if (aIndex == mListMapping.size())
      {
        PRObjectWrapper prowRef = prGetNew( aTools, aProperty, aMethodName );
        // prAdd takes a 1-based position, so aIndex + 1 inserts at 0-based aIndex, which equals
        // the current size. For example, with two wrappers, aIndex 2 calls prAdd with 3, and
        // add(2, ...) appends a third.
        prAdd( aTools, aProperty, aMethodName, aIndex + 1, prowRef );
        return prowRef;
      }
      // Any other index is read as a 0-based position in the wrapper list. Beyond the end,
      // List.get throws IndexOutOfBoundsException.
      return mListMapping.get( aIndex ); 
    }
    
    throw new IllegalArgumentException( "Unknown member - " + aMethodName );

  }

  /**
   * @see com.lanritec.belvarex.pub.clipboard.PRObjectWrapper#prGetWrappedObject()
   */
  @Override
  public Object prGetWrappedObject()
  {
    return mCollectionRef;
  }

  /**
   * @see com.lanritec.belvarex.pub.clipboard.PRObjectWrapper#prRemove(PublicAPI,
   *      ClipboardProperty, String, int)
   */
  @Override
  public void prRemove( PublicAPI aTools, ClipboardProperty aProperty,
                       String aMethodName, int aIndex )
  {
    // The wrapper is read first to get the candidate's instance key. The candidate is then removed
    // from the collection by that key, and the wrapper is removed from the list at the same
    // 0-based index, keeping the two in step.
    MergeCandidateWrapper mcwRef = mListMapping.get( aIndex );
    mCollectionRef.removeByKey( 
      ((MergeCandidate) mcwRef.prGetWrappedObject()).getInsKey() );
    mListMapping.remove( aIndex );
  }

  /**
   * @see com.lanritec.belvarex.pub.clipboard.PRObjectWrapper#prSet(PublicAPI,
   *      ClipboardProperty, String, String)
   */
  @Override
  public boolean prSet( PublicAPI aTools, ClipboardProperty aProperty,
                       String aMethodName, String aValue )
  {
    // This wrapper exposes no single-value members; only the pyInstanceList list is available.
    throw new IllegalArgumentException( "prSet not supported" );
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
   *      ClipboardProperty, String, PRObjectWrapper)
   */
  @Override
  public boolean prSet( PublicAPI aTools, ClipboardProperty aProperty,
                       String aMethodName, PRObjectWrapper aValue )
  {
    throw new IllegalArgumentException( "prSet not supported" );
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
    if (aMethodName.equals( PROPERTY_INSTANCELIST ))
    {
      // The count is taken from the collection, not from the wrapper list.
      return mCollectionRef.size();
    }
    
    throw new IllegalArgumentException( 
      "Unknown member when calling prSize() - " + aMethodName );
  }
}
