/*
 * Reports that rule resolution found several versions and keeps the pages found. The first
 * constructor derives its count, class and name inserts from the collection itself, while the
 * second takes them already as strings. getVersionList returns the stored collection.
 */
package com.lanritec.belvarex.pub.database;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Collection;

public class MultipleRuleVersionException extends DatabaseException
{
   public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
   public static final String VERSION = ModuleVersion.register("$Id: MultipleRuleVersionException.java,v 1.6 2006/04/26 21:06:09 devone Exp $");
   static final long serialVersionUID=1605070119251920000L;

   /** A Collection of ClipboardPage objects, one per rule version found */
   private Collection mVersionList;

/*### Constructor. ### */
   public MultipleRuleVersionException (Collection aVersionList)
   {
      // The inserts are the size, then pxObjClass and pxInsName read from the first element. For
      // example, three pages of class X named Y give {"3","X","Y"}. The collection must be
      // non-null and non-empty, with a ClipboardPage first, or the iterator call or cast throws
      // before super finishes.
      super(null,"Database-MultipleRuleVersions",
                  new String[]{String.valueOf(aVersionList.size()),((ClipboardPage)aVersionList.iterator().next()).getString("pxObjClass"),((ClipboardPage)aVersionList.iterator().next()).getString("pxInsName")},
                        30, new StringBuffer().append("Multiple versions found when resolving rule for class ").append(((ClipboardPage)aVersionList.iterator().next()).getString("pxObjClass")).append(", name ").append(((ClipboardPage)aVersionList.iterator().next()).getString("pxInsName")).toString(), null, null);
      mVersionList = aVersionList;
   }

   /**
    * @param duplicates the version pages which were retrieved.
    */
   public MultipleRuleVersionException( Collection duplicates, String size,
       String pxObjClass, String pxInsName )
   {
     // The inserts come straight from the string arguments rather than from duplicates, so an
     // empty collection is accepted here.
     super(null,
         "Database-MultipleRuleVersions",
         new String[] { size,pxObjClass,pxInsName },
         30, "Multiple versions found when resolving rule for class "
             + pxObjClass
             + ", name "
             + pxInsName , null,
         null);
     mVersionList = duplicates;
   }

/*### Other methods ### */
   public Collection getVersionList()
   {
      // Returns the same collection reference given to the constructor, not a copy.
      return mVersionList;
   }
}
