/*
 * Hands out identifiers built from a basis string, unique within one NameSpace instance.
 * Characters that a Java identifier does not allow become underscores. Then either a per-instance
 * running number is appended, when the usesimple setting is on, or an underscore and a per-key
 * counter. Names passed to release are recorded per key, and later getUnique calls hand them out
 * again before the counter advances.
 */
package com.lanritec.belvarex.generation.internal.assembly;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.HashMap;
import java.util.HashSet;

public class NameSpace 
{
  private static final String VERSION = ModuleVersion.register("$Id: NameSpace.java 40574 2012-11-30 18:39:25Z AlexMorgan $");
  private static boolean gUseSimpleID = PREngineProvider.getExec().getSettings().getAsBoolean( "translator/uniqueid/usesimple", false);
  private int gSimpleID = 0;
  
  /**
   * Negative values leave the counter unchanged; the previous value is returned either way.
   */
  public int resetSimpleID( int aNewValue )
  {
    int old = gSimpleID;
    if ( aNewValue >= 0 )
    {
      gSimpleID = aNewValue;
    }
    return old;
  }
  
  private HashMap mNameIndex = new HashMap();
  
  /**
   * Per-key state: mIndex is the highest number issued so far, starting at 1 for the first name.
   * mReuse holds released suffixes as strings, or null when none are waiting.
   */
  private static class Index
  {
    int mIndex;
    HashSet mReuse;
    
    Index()
    {
      mIndex = 1;
      mReuse = null;
    }
  }
  
  public String getUnique( String aBasis )
  {
    StringBuilder name = NameSpace.fixInBuffer( aBasis );
    
    if ( gUseSimpleID )
    {
      name.append( ++gSimpleID );
    }
    else
    {
      // Example: basis "a-b" becomes "a_b"; the first call yields "a_b_1" and the next "a_b_2".
      // After release("a_b_1") the next call yields "a_b_1" again.
      String key = StringUtils.toUpperCase( null, name, 0, name.length() );
      name.append('_');
      
      synchronized( mNameIndex )
      {
        Index thisIndex = (Index)mNameIndex.get( key );
        if ( thisIndex == null )
        {
          thisIndex = new Index();
          mNameIndex.put( key, thisIndex );
          name.append( "1" );
        }
        else if ( thisIndex.mReuse != null )
        {
          String index = (String)thisIndex.mReuse.iterator().next();
          name.append( index );
          thisIndex.mReuse.remove( index );
          if ( thisIndex.mReuse.isEmpty() )
          {
            thisIndex.mReuse = null;
          }
        }
        else
        {
          name.append( ++thisIndex.mIndex );
        }
      }
    }
    
    return StringBuilderFactory.exchangeForString( name );
  }
  
  public void release( String aIdentifier )
  {
    int pos = aIdentifier.lastIndexOf( '_' );
    if ( pos < 0 )
    {
      throw new IllegalArgumentException(); // assume this isn't allowed
    }
    
    String index = aIdentifier.substring( pos+1 );
    int value;
    try
    {
      value = Integer.parseInt(index);
    }
    catch( NumberFormatException aErr )
    {
      throw new IllegalArgumentException();
    }
    
    String key = StringUtils.toUpperCase( null, aIdentifier.substring( 0, pos ) );
    
    synchronized( mNameIndex )
    {
      Index thisIndex = (Index)mNameIndex.get( key );
      // Rejects a key never issued or a number above the highest issued; releasing the same number
      // twice keeps a single entry because mReuse is a set.
      if ( thisIndex == null || value > thisIndex.mIndex )
      {
        throw new IllegalArgumentException();
      }
      if ( thisIndex.mReuse == null )
      {
        thisIndex.mReuse = new HashSet();
      }
      thisIndex.mReuse.add(index);
    }
  }
  
  public static String fixCharacters( String aSource )
  {
    StringBuilder name = NameSpace.fixInBuffer( aSource );
    return StringBuilderFactory.exchangeForString( name );
  }
  
  private static StringBuilder fixInBuffer( String aSource )
  {
    int len = (aSource == null) ? 16 : aSource.length() + 16;
    StringBuilder name = StringBuilderFactory.acquire( len );
    
    if ( aSource == null )
    {
      return name;
    }
    
    name.append( aSource );

    // Example: "9x.y" becomes "_x_y". The buffer is sized 16 beyond the input to leave room for
    // the suffix that getUnique appends.
    if ( !Character.isJavaIdentifierStart( name.charAt(0) ) )
    {
      name.setCharAt( 0, '_' );
    }

    for ( int idx=1; idx < aSource.length(); idx++ )
    {
      if ( !Character.isJavaIdentifierPart( name.charAt(idx) ) )
      {
        name.setCharAt( idx, '_' );
      }
    }

    return name;
  }

}
