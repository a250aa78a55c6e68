/*
 * Holds three parallel lists: normalized page names, class names, and reference objects built from
 * the page names as given. add appends to all three at once, which keeps their indexes aligned.
 * The constructor keeps the very lists it is passed, and the getters return those same lists, so a
 * change made through either side is seen by the other.
 */
package com.lanritec.belvarex.generation.internal.assembly;

import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.generation.external.assembly.PageClassLists;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.List;

public class PageClassListsImpl implements PageClassLists
{
  private static final String VERSION = ModuleVersion.register("$Id: PageClassListsImpl.java 162559 2015-11-10 09:37:54Z SamRivers $");
  List mPageNames;
  List mPageClasses;
  List<FUAPagesAndClassesHelper.NormalizedReferenceForPandC> mPageReferences;
  
  private PageClassListsImpl(){} // don't allow default constructor
  
  public PageClassListsImpl( List aPageNames, List aClassNames, List<FUAPagesAndClassesHelper.NormalizedReferenceForPandC> aPageReferences )
  {
    mPageNames = aPageNames;
    mPageClasses = aClassNames;
    mPageReferences = aPageReferences;
  }
  
  public static PageClassListsImpl createEmpty()
  {
    return new PageClassListsImpl( new ArrayList(), new ArrayList(), new ArrayList<FUAPagesAndClassesHelper.NormalizedReferenceForPandC>());
  }
  
  public List getPageNames()
  {
    return mPageNames;
  }
  
  public List getPageClasses()
  {
    return mPageClasses;
  }

  public List<FUAPagesAndClassesHelper.NormalizedReferenceForPandC> getPageReferences()
  {
    return mPageReferences;
  }
  
  public void add( String pageName, String pageClass )
  {
    mPageNames.add(PropertyReference.normalizePageReference(pageName));
    mPageClasses.add(pageClass);
    // The reference is built from the raw pageName, not from the normalized name stored above.
    mPageReferences.add(new FUAPagesAndClassesHelper.NormalizedReferenceForPandC(pageName));
  }
  
  /**
   * Equality and hashCode use only names and classes; the reference list is ignored, so two
   * instances with equal names and classes compare equal.
   */
  public boolean equals(Object aOther)
  {
    if(aOther instanceof PageClassListsImpl)
    {
      if(mPageNames.equals(((PageClassListsImpl) aOther).mPageNames)
        && mPageClasses.equals(((PageClassListsImpl) aOther).mPageClasses))
      {
        return true;
      }
    }
    return false;
  }
  
  public int hashCode()
  {
    int h= 0;
    
    int h1 = mPageNames.hashCode();
    int h2 = mPageClasses.hashCode();
    
    h = h1 ^ h2;
    return h;
  }
  
  public String toString()
  {
    StringBuilder buf = new StringBuilder(2048);
    buf.append( "[" );
    // Prints name,class pairs by index, e.g. "[{A,X}, {B,Y}]" followed by a newline.
    for ( int idx=0; idx < mPageNames.size(); idx++ )
    {
      if ( idx > 0 )
      {
        buf.append(", ");
      }
      buf.append( "{" ).append( mPageNames.get(idx) ).append( "," ).append( mPageClasses.get(idx) ).append( "}" );
    }
    buf.append( "]\n" );
    return buf.toString();
  }
}
