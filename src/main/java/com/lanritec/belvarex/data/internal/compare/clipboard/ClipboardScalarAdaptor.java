/*
 * Wraps a single scalar clipboard property as a leaf in the comparison tree. Its hash code is the
 * hash of the string value taken at construction. Equality also requires the same element kind
 * and, for plain properties, the same name. Identical values score 1 and differing values score
 * the page delete threshold, and every change is reported as a string difference.
 */
package com.lanritec.belvarex.data.internal.compare.clipboard;

import com.lanritec.belvarex.data.internal.compare.AbstractCollectionContainer;
import com.lanritec.belvarex.data.internal.compare.ClipboardUtils;
import com.lanritec.belvarex.data.internal.compare.ContainerContent;
import com.lanritec.belvarex.data.internal.compare.ScalarContent;
import com.lanritec.belvarex.data.internal.compare.StringDifferenceImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.compare.Difference;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.dictionary.Dictionary;

public class ClipboardScalarAdaptor implements ScalarContent
{

   private static final String VERSION = ModuleVersion.register("$Id: ClipboardScalarAdaptor.java 164423 2015-11-19 19:59:47Z jdoe $");

   private final ClipboardProperty mValue;
   private final String mName;
   private final int mHashCode;
   private final String mReference;

   private final ClipboardPageAdaptor mRoot;


   public ClipboardScalarAdaptor(ClipboardPageAdaptor aRoot, ClipboardProperty aSource)
   {
      // List elements are named by the decimal string of indexOf(), so elements at the same
      // position share a name.
      mName = aSource.isListElement() ? Integer.toString(aSource.indexOf()) : aSource.getName();
      mValue = aSource;
      mRoot=aRoot;
      // The hash is fixed at construction, while equals and the scoring methods read the string
      // value fresh on each call.
      mHashCode = aSource.getStringValue().hashCode();
      // The same rule as for groups applies: the root's prefix must begin this property's
      // reference.
      mReference = mValue.getReference().substring(mRoot.getPrefixReference().length());
   }

   public String getReference()
   {
      return mReference;
   }

   public String getName()
   {
      return mName;
   }

   public int hashCode()
   {
      return mHashCode;
   }

   public boolean equals(Object obj)
   {
      if (obj instanceof ClipboardScalarAdaptor)
      {
         ClipboardScalarAdaptor other = (ClipboardScalarAdaptor) obj;

         // List elements match only other list elements, and group elements only other group
         // elements, with names ignored. Plain properties need equal names, where null matches
         // only null.
         if (mValue.isListElement()) {
             if (!other.mValue.isListElement())
        	 return false;
         } else if (mValue.isGroupElement()) {
            if (!other.mValue.isGroupElement())
               return false;
         } else {
             if (mName == null)
             {
                if (other.mName != null)
                   return false;
             } else if (!mName.equals(other.mName))
                return false;
         }

         // In every branch the string values must also be equal.
         return mValue.getStringValue().equals(other.mValue.getStringValue());
      }
      return false;
   }

   @Override
   public Difference generateInsert()
   {
      return new StringDifferenceImpl(Difference.Change.Inserted, null, this);
   }

   @Override
   public Difference generateRemove()
   {
      return new StringDifferenceImpl(Difference.Change.Removed, this, null);
   }

   @Override
   public float caluculateContentDifference(ContainerContent aCompareTo)
   {
      if (!(aCompareTo instanceof ClipboardScalarAdaptor))
      {
         return 0.0f;
      }
      if (mValue.getStringValue().equals(((ClipboardScalarAdaptor) aCompareTo).mValue.getStringValue()))
      {
         return 1.0f;
      }

      // A changed value scores whatever getPageDeleteThreshold returns, not 0.
      return AbstractCollectionContainer.getPageDeleteThreshold();
   }

   @Override
   public Difference generateChangeAgainst(ContainerContent aTarget)
   {
      // The target is cast without a check, so it must be a ClipboardScalarAdaptor or a
      // ClassCastException is thrown.
      return new StringDifferenceImpl(Difference.Change.Modified, this, (ClipboardScalarAdaptor) aTarget);
   }
   
   @Override
   public String getLabel( )
   {
      Dictionary dictionary = ClipboardUtils.getTools().getDictionary();
      ClipboardProperty targetProperty = mValue;

      // A property with an empty name takes its label from its parent property.
      if ( "".equals(mValue.getName()) )
      {
         targetProperty = mValue.getParentProperty();
      }
      
      String propertyLabel = dictionary.fromDefinition(targetProperty, "pyLabel");
      // An empty dictionary label falls back to the property name.
      if ( "".equals(propertyLabel) ) {
         propertyLabel = targetProperty.getName();
      }
      return propertyLabel;
      
   }
   
   @Override 
   public String getValue( )
   {
      return mValue.getStringValue();
   }
}
