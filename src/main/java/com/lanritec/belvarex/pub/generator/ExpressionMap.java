package com.lanritec.belvarex.pub.generator;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A raw Map that accepts only non-null String keys mapped to non-null Expression values. Mutators
 * enforce this on the way in, but the views from entrySet and values write straight through to the
 * backing HashMap.
 */
public class ExpressionMap implements Map
{

 
   private static final String VERSION = ModuleVersion.register ( "$Id: ExpressionMap.java 31 2009-06-24 13:38:04Z devuser $" );
   
   /**
    * Content of this map
    */
   private final HashMap mContent;
   
   /**
    * Creates a new ExpressionMap instance.
    */
   public ExpressionMap()
   {
      mContent = new HashMap();
   }
   
   /**
    * Creates a new ExpressionMap instance holding the entries of the given map.
    */
   public ExpressionMap( Map pMap )
   {
      // Entries are copied through putAll, so a plain map is validated entry by entry.
      this();
      putAll( pMap );
   }
   
   public Expression getExpression( final String aName )
   {
      // Returns null for an unknown name. It throws ClassCastException only if a non-Expression
      // value got in through a view.
      return (Expression)mContent.get( aName );
   }
   
   /**
    * Adds a new expression with the specified name into the expression map, replacing an older value
    * with the same name if one exists
    *
    * @param aName Name of this expression
    * @param aValue the value of the expression
    */
   public void putExpression( final String aName, final Expression aValue )
   {
      // Nulls are rejected explicitly, even though HashMap would accept them.
      if ( aName == null || aValue == null )
      {
         throw new NullPointerException();
      }
      mContent.put( aName, aValue );
   }
   
   /**
    * @see java.util.Map#clear()
    */
   public void clear()
   {
      mContent.clear();
   }

   /**
    * @see java.util.Map#containsKey(java.lang.Object)
    */
   public boolean containsKey( final Object aName )
   {
      return mContent.containsKey(aName);
   }

   /**
    * @see java.util.Map#containsValue(java.lang.Object)
    */
   public boolean containsValue( final Object aValue )
   {
      return mContent.containsValue( aValue );
   }

   /**
    * Get access to all entries in the expression map
    * 
    * @see java.util.Map#entrySet()
    */
   public Set entrySet()
   {
      return mContent.entrySet();
   }

   /**
    * @see java.util.Map#equals(java.lang.Object)
    */
   public boolean equals( final Object aObject )
   {
      // Delegates to the HashMap, so equality holds against any Map with the same entries,
      // including another ExpressionMap whose equals delegates the same way.
      return mContent.equals( aObject );
   }

   /**
    * @see java.util.Map#get(java.lang.Object)
    */
   public Object get( final Object aName )
   {
      return mContent.get( aName );
   }

   /**
    * @see java.util.Map#hashCode()
    */
   public int hashCode()
   {
      return mContent.hashCode();
   }

   /**
    * @see java.util.Map#isEmpty()
    */
   public boolean isEmpty()
   {
      return mContent.isEmpty();
   }

   /**
    * Get access to all keys in the expression map
    * 
    * @see java.util.Map#keySet()
    */
   public Set keySet()
   {
      return mContent.keySet();
   }

   /**
    * @see java.util.Map#put(java.lang.Object, java.lang.Object)
    */
   public Object put( final Object aName, final Object aValue )
   {
      // The null check runs before the type check, so a null key gives NullPointerException rather
      // than ClassCastException.
      if ( aName == null || aValue == null )
      {
         throw new NullPointerException();
      }
      if ( aName instanceof String && aValue instanceof Expression )
      {
         return mContent.put( aName, aValue );
      }
      throw new ClassCastException();
   }

   /**
    * @see java.util.Map#putAll(java.util.Map)
    */
   public void putAll( final Map aMap )
   {
      // Another ExpressionMap is trusted to hold only valid entries and is copied without checks.
      if ( aMap instanceof ExpressionMap )
      {
         mContent.putAll( aMap );
      }
      else
      {
         // Validation happens entry by entry as the copy goes. If a bad entry appears partway
         // through, the earlier entries stay in the map, so a failed putAll is not atomic.
         for ( final Iterator iter = aMap.entrySet().iterator(); iter.hasNext(); )
         {
            final Map.Entry item = (Map.Entry)iter.next();
            if ( item.getKey() == null || item.getValue() == null )
            {
               throw new NullPointerException();
            }
            if ( !(item.getKey() instanceof String) || !(item.getValue() instanceof Expression) )
            {
               throw new ClassCastException();
            }
            // This repeats the checks already done above, then delegates to put.
            put( item.getKey(), item.getValue() );
         }
      }
   }

   /**
    * @see java.util.Map#remove(java.lang.Object)
    */
   public Object remove( final Object aName )
   {
      return mContent.remove(aName);
   }

   /**
    * @see java.util.Map#size()
    */
   public int size()
   {
      return mContent.size();
   }

   /**
    * Get a collection of all values in the map.
    * 
    * @see java.util.Map#values()
    */
   public Collection values()
   {
      return mContent.values();
   }

}
