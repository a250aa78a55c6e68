package com.lanritec.belvarex.generation.internal.stream.controls;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.dictionary.PropertyInfoBaseAPI;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Strips from an embedded cell page every value that equals the control's own value, so only real
 * overrides remain.
 */
public class AssemblyParametersUtilityClass
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private static final LogHelper oLog = new LogHelper(AssemblyParametersUtilityClass.class);
  
  /**
   * Diffs two clipboard pages: the page for the embedded cell and the page for the embedded control.
   * Properties of the cell page whose values equal those on the control page are removed from the cell page.
   *
   * @param aCellPage
   * @param aControlPage
   * @return the modified cell page, or null if either page is null
   */

  public static ClipboardPage differenceBetweenClipboardPages(ClipboardPage aCellPage, ClipboardPage aControlPage)
  {
    if (aCellPage == null)
    {
      oLog.error("Given cellPage is null");
      return null;
    }
    if (aControlPage == null)
    {
      oLog.error("Given controlPage is null");
      return null;
    }
    // Walks the control page, so cell properties the control lacks are always kept.
    Iterator itr = aControlPage.values().iterator();
    while(itr.hasNext())
    {
      computeDiffBetweenProperties(aCellPage, (ClipboardProperty)itr.next(), aControlPage);
    }
    return aCellPage;
  }

  /**
   * <p>
   * computeDiffBetweenProperties takes the clipboard property from the control page
   * and compares it with the cell page for same values. If they are same, it deletes
   * the property from the cell page. It does this recursively till all the properties in
   * the property list are compared.
   * </p>
   *
   * @param aCellPage
   * @param aControlPageProperty
   * @param aControlPage
   */
  private static void computeDiffBetweenProperties(ClipboardPage aCellPage, ClipboardProperty aControlPageProperty, ClipboardPage aControlPage)
  {
    if(aControlPageProperty.isScalar())
    {
      handleDeletionOfProperty(aCellPage, aControlPageProperty, aControlPage);
    }
    else
    {
      // Non-scalar properties are followed only when the cell page has the same reference; their
      // entries are then compared one by one, from the last to the first, so removing a list entry
      // from the cell page does not shift the cell entries still to be compared.
      ClipboardProperty cellPageProp = aCellPage.getIfPresent(((ClipboardPropertyAPI)aControlPageProperty).getReference(aControlPage));
      if(cellPageProp == null)
      {
        return;
      }
      List entries = new ArrayList();
      aControlPageProperty.iterator().forEachRemaining(entries::add);
      Collections.reverse(entries);
      Iterator itr = entries.iterator();
      while(itr.hasNext())
      {
        ClipboardProperty nextClipboardProperty =(ClipboardProperty) itr.next();
        String parentReference = ((ClipboardPropertyAPI)nextClipboardProperty.getParentProperty()).getReference(aControlPage);
        computeDiffBetweenProperties(aCellPage, nextClipboardProperty,aControlPage);
        // After the last child is diffed, the parent on the cell page is dropped if only reserved
        // scalars are left in it; dropping a list entry earlier would let the remaining children be
        // compared against the entry that slid into its place.
        if(!itr.hasNext())
        {
          deletionOfParentPropertyIfItIsEmpty(aCellPage, parentReference);
        }
      }
    }
  }

  private static void handleDeletionOfProperty(ClipboardPage aCellPage, ClipboardProperty aControlPageProperty, ClipboardPage aControlPage)
  {
    ClipboardProperty cellPageProp = aCellPage.getIfPresent(((ClipboardPropertyAPI)aControlPageProperty).getReference(aControlPage));
    if(cellPageProp == null)
    {
      return;
    }
    // Values are compared as strings; pxSubscript and reserved properties are never removed, so
    // list and group entries keep their keys.
    if (cellPageProp.getStringValue().equals(aControlPageProperty.getStringValue()) && !(isAReservedProperty(cellPageProp.getName())))
    {
      aCellPage.remove(((ClipboardPropertyAPI)cellPageProp).getReference(aCellPage));
    }
  }

  private static boolean isAReservedProperty(String aPropertyName)
  {
    return aPropertyName.equals("pxSubscript")
           || PropertyInfoBaseAPI.hasAccessReserved(aPropertyName);
  }

  /**
   *
   * If the the relative property has become empty
   * after having all the property items removed because
   * of the diff, then the property and the subscript
   * need to removed so that the relative property can
   * be computed again.
   */

  private static void deletionOfParentPropertyIfItIsEmpty(ClipboardPage aCellPage, String reference)
  {
    ClipboardProperty cellPageProperty = aCellPage.getProperty(reference);
    if(canPropertyBeDeleted(cellPageProperty) && (!PropertyInfoBaseAPI.hasAccessReserved(cellPageProperty.getName())))
    {
        aCellPage.remove(reference);
    }
  }

  private static boolean canPropertyBeDeleted(ClipboardProperty aCellPageProperty)
  {
    // A property with more than two entries is never removed; an empty one always is.
    if(aCellPageProperty.size() > 2)
    {
      return false;
    }
    if(aCellPageProperty.isEmpty())
    {
      return true;
    }
    Iterator itr = aCellPageProperty.iterator();
    while(itr.hasNext())
    {
      ClipboardProperty next = (ClipboardProperty)itr.next();
      // Any page entry or non-reserved scalar means real content remains, so the property stays.
      if(!next.isScalar() || !(isAReservedProperty(next.getName())))
      {
        return false;
      }
    }
    return true;
  }
}
