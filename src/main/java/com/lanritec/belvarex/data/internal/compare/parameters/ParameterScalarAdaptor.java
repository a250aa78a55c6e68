/*
 * Represents one named parameter value as a leaf in the comparison tree, with a reference made of
 * "Param." and its name. Equality requires both the same name and the same value, and the hash
 * mixes the two. Differences are built directly from the name, reference and value strings.
 */
package com.lanritec.belvarex.data.internal.compare.parameters;

import com.lanritec.belvarex.data.internal.compare.AbstractCollectionContainer;
import com.lanritec.belvarex.data.internal.compare.ContainerContent;
import com.lanritec.belvarex.data.internal.compare.ScalarContent;
import com.lanritec.belvarex.data.internal.compare.StringDifferenceImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.compare.Difference;

public class ParameterScalarAdaptor implements ScalarContent
{

   private static final String VERSION = ModuleVersion.register("$Id: ParameterScalarAdaptor.java 164423 2015-11-19 19:59:47Z jdoe $");
   
   private final String mName;
   private final String mReference;
   private final String mValue;
   private final int mHashCode;

   public ParameterScalarAdaptor(String aName, String aValue)
   {
      mName=aName;
      // For example, the name "Mode" gives the reference "Param.Mode".
      mReference="Param."+aName;
      mValue=aValue;
      // Both the value and the name must be non-null here, or hashCode throws a
      // NullPointerException.
      int nObjValue = aValue.hashCode();
      int nNameValue = mName.hashCode();
      // The hash is the square of the value's hash plus the name's hash, with int overflow
      // wrapping; for example, hashes 3 and 5 give 14. Equal name and value strings always give
      // equal hashes.
      mHashCode= nObjValue*nObjValue+nNameValue;
   }
   
   @Override
   public String getName()
   {
      return mName;
   }

   @Override
   public String getReference()
   {
      return mReference;
   }

   @Override
   public boolean equals(Object obj)
   {
      if (obj instanceof ParameterScalarAdaptor)
      {
         ParameterScalarAdaptor other = (ParameterScalarAdaptor) obj;
         
          // Null names match only null names, and the same rule applies to values below.
          if (mName==null)
          {
             if (other.mName!=null)
                return false;
          }
          else if (!mName.equals(other.mName))
             return false;
         
          if (mValue==null)
          {
             if (other.mValue!=null)
                return false;
          }
          else if (!mValue.equals(other.mValue))
             return false;
          
          return true;
      }
      return false;
   }

   @Override
   public int hashCode()
   {
      return mHashCode;
   }

   @Override
   public float caluculateContentDifference(ContainerContent aCompareTo)
   {
      // The target is cast without a check, so a target of any other type throws
      // ClassCastException.
      if (mValue.equals(((ParameterScalarAdaptor)aCompareTo).mValue))
      {
         return 1.0f;
      }
      
      return AbstractCollectionContainer.getPageDeleteThreshold();
   }

   @Override
   public String getLabel( )
   {
      return null;
   }

   @Override
   public Difference generateInsert()
   {
      // An insert passes an empty source reference and this object's reference as the target.
      return new StringDifferenceImpl(mName, "", mReference , Difference.Change.Inserted,mValue);
   }

   @Override
   public Difference generateRemove()
   {
      // A removal swaps the two: this reference is the source and the target is empty.
      return new StringDifferenceImpl(mName, mReference, "", Difference.Change.Removed,mValue);
   }

   @Override
   public Difference generateChangeAgainst(ContainerContent aTarget)
   {
      // Passes the target's reference first and this one second, then this value followed by the
      // target's value; the target must be a ParameterScalarAdaptor.
      return  new StringDifferenceImpl(mName, aTarget.getReference(), mReference,  mValue,((ParameterScalarAdaptor)aTarget).mValue);
   }

   @Override
   public String getValue()
   {
      return null;
   }

}
