package com.lanritec.belvarex.pub.database;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Collection;

/**
 * Thrown to indicate that multiple versions of a rule have been found.
 * The exception holds the Collection of version pages found.
 */
public class MultipleRuleVersionException extends DatabaseException
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";

  public static final String VERSION = ModuleVersion.register("$Id: MultipleRuleVersionException.java 0 2019-10-10 14:59:54Z - $");

  static final long serialVersionUID = 1605070119251920000L;

  private Collection mVersionList;

  /**
   * @param aVersionList the version pages which were retrieved; the first
   *     one supplies the class and name used in the message.
   */
  public MultipleRuleVersionException( Collection aVersionList )
  {
    // aVersionList must be non-empty and its first element a ClipboardPage, or iterator().next()
    // or the cast throws while the arguments are evaluated. The count goes in as text, so three
    // pages give "3".
    super(null,
        "Database-MultipleRuleVersions",
        new String[] {String.valueOf(aVersionList.size()),
                      ((ClipboardPage)aVersionList.iterator().next()).getString("pxObjClass"),
                      ((ClipboardPage)aVersionList.iterator().next()).getString("pxInsName") },
        30, "Multiple versions found when resolving rule for class "
            + ((ClipboardPage)aVersionList.iterator().next()).getString("pxObjClass")
            + ", name "
            + ((ClipboardPage)aVersionList.iterator().next()).getString("pxInsName") , null,
        null);
    // The collection is kept by reference, not copied.
    mVersionList = aVersionList;
  }

  /**
   * @param duplicates the version pages which were retrieved.
   */
  public MultipleRuleVersionException( Collection duplicates, String size,
      String pxObjClass, String pxInsName )
  {
    // The count, class and name arrive ready-made and are not checked against duplicates.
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

  public Collection getVersionList()
  {
    return mVersionList;
  }
}
