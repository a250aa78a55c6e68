/*
 * Wraps a group-valued clipboard property as a comparison container with one child per group
 * entry, keyed by the entry's name. Scalar entries become ClipboardScalarAdaptor and all other
 * entries become ClipboardPageAdaptor. Every child shares the same root page adaptor, and the
 * root's prefix is stripped from each reference so references are relative to that root.
 * Similarity is scored by pairing children by position and averaging over the longer child list.
 */
package com.lanritec.belvarex.data.internal.compare.clipboard;

import com.lanritec.belvarex.data.internal.compare.AbstractCollectionContainer;
import com.lanritec.belvarex.data.internal.compare.ContainerContent;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.Iterator;
import java.util.List;

public class ClipboardGroupAdaptor extends AbstractCollectionContainer
{

   private static final String VERSION = ModuleVersion.register("$Id: ClipboardGroupAdaptor.java 164423 2015-11-19 19:59:47Z jdoe $");

   private final ClipboardPageAdaptor mRoot;

   private final ClipboardProperty mValue;

   private final String mReference;

   public ClipboardGroupAdaptor(ClipboardPageAdaptor aRoot, ClipboardProperty aSource)
   {
      super(aSource.getName());
      mValue = aSource;
      mRoot=aRoot;
      // The source reference must begin with the root's prefix, since that many leading characters
      // are dropped; for example, prefix "Root" and reference "Root.Grp" leave ".Grp".
      mReference = aSource.getReference().substring(mRoot.getPrefixReference().length());

      Iterator iterTest = mValue.iterator();
      while (iterTest.hasNext())
      {
         ClipboardProperty propEntry = (ClipboardProperty) iterTest.next();
         String subscript = propEntry.getName();      
         if (propEntry.isScalar())
         {
            addChild(new ClipboardScalarAdaptor(mRoot,propEntry), subscript);
         }
         else
         {
            // The entry name is passed both as the page's name and as its subscript key.
            addChild(new ClipboardPageAdaptor(mRoot, propEntry.getPageValue(), propEntry.getName()), subscript);
         }
      }
   }

   public String getReference()
   {
      return mReference;
   }

   /**
    * Returns 0 for a non-group target and 1 when both groups are empty. Otherwise children are
    * paired by list position, not by subscript, and their scores are summed and divided by the
    * larger count, so unmatched extras add 0. For example, 3 children against 2, with pair scores
    * 1 and 0.5, give 1.5 / 3 = 0.5.
    */
   public float caluculateContentDifference(ContainerContent aCompareTo)
   {
      if (!(aCompareTo instanceof ClipboardGroupAdaptor))
      {
         return 0.0f;
      }

      List<ContainerContent> lstOne = getChildren();
      List<ContainerContent> lstTwo = ((ClipboardGroupAdaptor) aCompareTo).getChildren();

      // Without this case the division below would be 0 / 0.
      if (lstOne.isEmpty() && lstTwo.isEmpty())
      {
         return 1.0f;
      }
      
      float fPointTotal = 0.0f;
      int nItemTotal = Math.max(lstOne.size(), lstTwo.size());
      int nMinSafe = Math.min(lstOne.size(), lstTwo.size());
      for (int i = 0; i < nMinSafe; i++)
      {
         ContainerContent iccEntryOne = lstOne.get(i);
         ContainerContent iccEntryTwo = lstTwo.get(i);
         fPointTotal += iccEntryOne.caluculateContentDifference(iccEntryTwo);
      }
      
      // Divide by the max number of containers
      return fPointTotal/nItemTotal;
   }


   /**
    * Returns the text between the child reference's last '(' and last ')'; for example, "Grp(Key)"
    * gives "Key". The reference must contain both characters in that order, or substring throws.
    */
   protected String getSubscriptForIndex(int aIndex)
   {
      ContainerContent iccChild = getChildAtIndex(aIndex); 
      String sReference = iccChild.getReference();
      int nLastLParen = sReference.lastIndexOf('(');
      int nLastRParen = sReference.lastIndexOf(')');
      return sReference.substring(nLastLParen + 1, nLastRParen);
   }

   @Override
   public String getLabel( )
   {
      return null;
   }
}
