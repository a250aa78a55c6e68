/*
 * Wraps a clipboard list property so the compare code can treat it as a container whose children
 * are the list's entries. Scalar entries become scalar adaptors and page entries become page
 * adaptors sharing the same root. Children are keyed by their position, and similarity with
 * another list pairs entries by that position, so an inserted entry shifts every later pairing.
 */
package com.lanritec.belvarex.data.internal.compare.clipboard;

import com.lanritec.belvarex.data.internal.compare.AbstractCollectionContainer;
import com.lanritec.belvarex.data.internal.compare.ContainerContent;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.Iterator;
import java.util.List;

/**
 * Adapts a clipboard list property to a compare container, with one child per list entry in list
 * order, keyed by the entry's position (1, 2, ...).
 */
public class ClipboardListAdaptor extends AbstractCollectionContainer
{
   private final ClipboardPageAdaptor mRoot;

   private final ClipboardProperty mValue;

   private final String mReference;

   public ClipboardListAdaptor(ClipboardPageAdaptor aRoot, ClipboardProperty aSource)
   {
      super(aSource.getName());
      mValue = aSource;
      mRoot = aRoot;
      // Relative to the root page, as for groups.
      mReference = aSource.getReference().substring(mRoot.getPrefixReference().length());

      // position is incremented before use, so the keys run "1", "2", ... in list order.
      int position = 0;
      Iterator iterTest = mValue.iterator();
      while (iterTest.hasNext())
      {
         ClipboardProperty propEntry = (ClipboardProperty) iterTest.next();
         String subscript = String.valueOf(++position);
         if (propEntry.isScalar())
         {
            addChild(new ClipboardScalarAdaptor(mRoot, propEntry), subscript);
         }
         else
         {
            addChild(new ClipboardPageAdaptor(mRoot, propEntry.getPageValue(), propEntry.getName()), subscript);
         }
      }
   }

   public String getReference()
   {
      return mReference;
   }

   /**
    * Scores similarity from 0 to 1, pairing entries by position; entries past the shorter list
    * score 0 but count in the divisor.
    */
   public float caluculateContentDifference(ContainerContent aCompareTo)
   {
      if (!(aCompareTo instanceof ClipboardListAdaptor))
      {
         return 0.0f;
      }

      List<ContainerContent> lstOne = getChildren();
      List<ContainerContent> lstTwo = ((ClipboardListAdaptor) aCompareTo).getChildren();
      if (lstOne.isEmpty() && lstTwo.isEmpty())
      {
         return 1.0f;
      }

      float fPointTotal = 0.0f;
      // Dividing by the longer length penalises extra entries. Lists of three and two entries
      // whose two pairs match fully score 2 / 3, about 0.67; an empty list against a non-empty one
      // scores 0.
      int nItemTotal = Math.max(lstOne.size(), lstTwo.size());
      int nMinSafe = Math.min(lstOne.size(), lstTwo.size());
      for (int i = 0; i < nMinSafe; i++)
      {
         fPointTotal += lstOne.get(i).caluculateContentDifference(lstTwo.get(i));
      }
      return fPointTotal / nItemTotal;
   }

   /**
    * The entry's position in the list, from its reference: "List(3)" yields "3".
    */
   protected String getSubscriptForIndex(int aIndex)
   {
      String sReference = getChildAtIndex(aIndex).getReference();
      int nLastLParen = sReference.lastIndexOf('(');
      int nLastRParen = sReference.lastIndexOf(')');
      // Uses the last pair of parentheses, so "Page(2).List(5)" yields "5". A reference without
      // parentheses makes substring throw StringIndexOutOfBoundsException.
      return sReference.substring(nLastLParen + 1, nLastRParen);
   }

   @Override
   public String getLabel( )
   {
      // A list has no label of its own.
      return null;
   }
}
