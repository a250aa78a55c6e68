/*
 * Wraps a clipboard page as a comparison container whose children mirror its properties,
 * recursively. Scalars, except two subscript properties, groups, lists and embedded pages each get
 * an adaptor of their kind. The page built with a null root becomes the root: it keeps the full
 * page reference as the prefix, and every descendant strips that prefix from its own reference, so
 * the root's reference is empty. Insert and remove differences recurse into the children. Labels
 * are resolved on first request and cached.
 */
package com.lanritec.belvarex.data.internal.compare.clipboard;

import com.lanritec.belvarex.data.internal.compare.AbstractPageContainer;
import com.lanritec.belvarex.data.internal.compare.ClipboardUtils;
import com.lanritec.belvarex.data.internal.compare.ContainerContent;
import com.lanritec.belvarex.data.internal.compare.PageDifferenceImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.compare.Difference;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.dictionary.Dictionary;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ClipboardPageAdaptor extends AbstractPageContainer
{

   private static final String VERSION = ModuleVersion.register("$Id: ClipboardPageAdaptor.java 11112 2011-05-29 18:39:42Z asmith $");

   private final ClipboardPage mValue;
   
   private final String mReference;

   // The top-level adaptor; refers to itself when this page is the root
   private final ClipboardPageAdaptor mRoot;
   
   private final String mPrefixReference;
   
   private String mLabel;

   public ClipboardPageAdaptor(ClipboardPageAdaptor aRoot, ClipboardPage aInput, String aNameFromProperty)
   {
      super(aNameFromProperty);
      mValue=aInput;

      Iterator iterTest = mValue.values().iterator();
      // A null root makes this page the root, and every adaptor built below is handed this same
      // root.
      mRoot=aRoot!=null?aRoot:this;
      if (mRoot ==this)
      {
         mReference="";
         mPrefixReference=mValue.getReference();
      }
      else
      {
         // Only the root holds a prefix; descendants read it through mRoot, never from their own
         // field.
         mPrefixReference=null;
         mReference = mValue.getReference().substring(mRoot.getPrefixReference().length());
      }

      while (iterTest.hasNext())
      {
         ClipboardProperty propEntry = (ClipboardProperty) iterTest.next();
         if (propEntry.isScalar())
         {
            String sPropName=propEntry.getName();
            // Scalars named pxSubscript or pxListSubscript get no child, so they never take part
            // in comparisons.
            if (!(sPropName.equals("pxSubscript"))&& !(sPropName.equals("pxListSubscript")))
            {
               addChild(new ClipboardScalarAdaptor(mRoot,propEntry));
            }
         }
         else if ( propEntry.isGroup() )
         {
            addChild(new ClipboardGroupAdaptor(mRoot,propEntry));
         }
         else if (propEntry.isList())
         {
            addChild(new ClipboardListAdaptor(mRoot,propEntry));
         }
         else if ( propEntry.isPage() )
         {
            addChild(new ClipboardPageAdaptor(mRoot,propEntry.getPageValue(), propEntry.getName() ));
         }
      }
   }

   public String getReference()
   {
      return mReference;
   }

   @Override
   public Difference generateInsert()
   {
      List<Difference> lstNewContent = new ArrayList<Difference>();
      List<ContainerContent> children = getChildren();
      for (int i=0; i<children.size();i++)
      {
         // Each child's insert difference is collected in child order, so nested pages produce
         // nested inserts.
         lstNewContent.add(children.get(i).generateInsert());
      }
      return new PageDifferenceImpl(Difference.Change.Inserted, null, this, lstNewContent);
   }

   @Override
   public Difference generateRemove()
   {
      List<Difference> lstDeletedContent = new ArrayList<Difference>();
      List<ContainerContent> children = getChildren();
      for (int i=0; i<children.size();i++)
      {
         lstDeletedContent.add(children.get(i).generateRemove());
      }
      // A removal has this page as its source and a null target, mirroring the insert above.
      return new PageDifferenceImpl(Difference.Change.Removed, this, null, lstDeletedContent);
   }

   @Override
   public Difference generateChangeAgainst(ContainerContent aTarget)
   {
      // Only hash codes are compared: equal hashes return null, meaning no change is reported, and
      // child differences are computed only when the hashes differ.
      if (this.hashCode()!=aTarget.hashCode())
      {
         return new PageDifferenceImpl(Difference.Change.Modified, this, aTarget, generateContentDifferences(aTarget));
      }
      return null;
   }
   
   public String getPrefixReference()
   {
      return mPrefixReference;
   }
   
   @Override
   public String getLabel( )
   {
      // The result is cached after the first call, including the fallback below.
      if ( mLabel == null ) {
         Dictionary dictionary = ClipboardUtils.getTools().getDictionary();
         try
         {
            mLabel = dictionary.fromDefinition(mValue, "pyLabel");
         }
         catch (InvalidParameterException e)
         {
            // Ignore: pyLabel doesn't exist
         }
         if ( mLabel == null || "".equals(mLabel) )
         {
            // If there is no label, use the last segment of the page reference without its subscript
            String pageLabel = mValue.getReference();
            // For example, "A.B.Items(3)" becomes "Items(3)" after the last dot, then "Items"
            // after splitting at '('. A reference with no dot is used whole.
            int dotIndex = pageLabel.lastIndexOf('.');
            dotIndex = ( dotIndex >= 0 ? dotIndex + 1 : 0 );
            pageLabel = pageLabel.substring(dotIndex, pageLabel.length());
            pageLabel = pageLabel.split("\\(")[0];
            mLabel = pageLabel;
         }
      }
      return mLabel;
   }

}
