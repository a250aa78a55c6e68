package com.lanritec.belvarex.priv.desktop.reporting.utils;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.Iterator;

/**
 * Class for exposing various search methods on a page list to the ReportDefinition automation..
 * 
 * 
 */
public class SearchPageListWithToggle {
  public final static String VERSION = ModuleVersion.register("$Id: SearchPageListWithToggle.java 0 2019-10-10 14:59:45Z - $");
  public final static String COPYRIGHT = "Copyright (c) 2017  Example Vendor Inc.";
  
  /**
   * Searches the property values listed and checks whether any of them contain the desired
   * search string. All items in the list are toggled, using '.pyIsVisible' set to true for
   * the items that match and false for those that do not. The search is not case sensitive
   * and ignores whitespace.
   * 
   * @param list ClipboardProperty containing a list of pages to search.
   * @param propertiesToSearch array of string containing the properties to search for.
   * @param searchString the search criteria.
   *
   */
  public static void searchList(ClipboardProperty list, String[] propertiesToSearch, String searchString) {
    // The iterator is taken before any page is touched; each element is expected to hold a page
    // value, since getPageValue is called on every one.
    Iterator<ClipboardProperty> i = list.iterator();
    // The search text is normalised once, the same way each value is below, so "New York" matches
    // "newyork". An empty search string matches every page, and a null one throws here.
    searchString = searchString.toLowerCase().replaceAll("\\s+", "");
    
    while (i.hasNext()) {
      ClipboardPage p = i.next().getPageValue();
      boolean isVisible = false;
      // A page matches if any listed property contains the text; an empty property array leaves
      // every page hidden.
      for (String propertyName : propertiesToSearch) {
        // Each property value is lower-cased and stripped of whitespace before comparing.
        String value = p.getString(propertyName).toLowerCase().replaceAll("\\s+", "");
        isVisible = isVisible || value.contains(searchString);
      }

      // Every page is written, so pages that matched an earlier search are reset to "false" when
      // they no longer match.
      p.putString(".pyIsVisible", String.valueOf(isVisible));
    }
  }

}
