/*
 * Caches parsed property references by their text in one process-wide pool capped at 15000
 * entries, so repeated lookups of the same reference string reuse one object. On a miss, an
 * instance is taken from PropertyReferenceFactory, parsed from the string, marked read-only and
 * stored under that string. Later hits return that same shared instance.
 */
package com.lanritec.belvarex.engine.clipboard;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.SimplePoolWithPruning;
import com.lanritec.belvarex.pub.clipboard.InvalidReferenceException;

public class PropertyReferencePool extends SimplePoolWithPruning
{
  public static final String COPYRIGHT =
    "Copyright (c) 2004  Example Corp.";

  public static final String VERSION =
				       ModuleVersion.register ("$Id: PropertyReferencePool.java,v 1.7 2006/06/10 00:47:12 userthree Exp $");


  private static final LogHelper oLog =
    new LogHelper (PropertyReferencePool.propertyReferencePoolClass == null ?
		   PropertyReferencePool.propertyReferencePoolClass =
		   classForName ("com.lanritec.belvarex.engine.clipboard.PropertyReferencePool") :
		   PropertyReferencePool.propertyReferencePoolClass);

  /**
   * A single static instance of the <code>PropertyReferencePool</code> class
   */
  private static final PropertyReferencePool gPropertyReferencePool;

  private static final int POOL_MAX = 15000;

  /**
   * PropertyReferencePool private constructor. Called only once during static initialization.
   */
  private PropertyReferencePool ()
  {
    super (POOL_MAX, -1, "PropertyReference", oLog);
  }

  public static PropertyReference get (String aReference)
  {

    return (get(aReference,false));
  }


  /**
   * On a hit, the empty-subscript check runs again for each caller. A reference first parsed with
   * aAllowEmptySubscripts true is cached, and a later call for the same string with false throws
   * InvalidReferenceException instead of returning it.
   */
  public static PropertyReference get (String aReference,boolean aAllowEmptySubscripts)
  {
    PropertyReference ref = (PropertyReference) gPropertyReferencePool.getObject(aReference);
    if (ref != null)
    {

        if (!aAllowEmptySubscripts)
        {
           if (ref.containsWildcards())
           {
                 throw new InvalidReferenceException(ref.toString(), "contains empty subscript(s)");
           }
        }

        return ref;
      }

   //Not cached, so create new ref

   ref = PropertyReferenceFactory.acquire ();

   ref.initialize (aReference, aAllowEmptySubscripts);

   // Set before putObject, so the cached instance is already read-only when other lookups can
   // return it.
   ref.mReadOnly = true;

   gPropertyReferencePool.putObject(aReference, ref);

   return (ref);

  }

  /**
   * Drops the cached entry for the string and returns whatever pruneObject reports.
   */
  static boolean remove(String aReference)
  {
     return gPropertyReferencePool.pruneObject(aReference);
  }

  // Strictly for use during internal static initialization
  static Class classForName(String aName)
  {
   try
      {
       return (Class.forName(aName));
      }
      catch (ClassNotFoundException e)
      {
       throw new NoClassDefFoundError (e.getMessage ());
      }
  }

  static     Class propertyReferencePoolClass; static
{
    gPropertyReferencePool = new PropertyReferencePool ();
}

}
