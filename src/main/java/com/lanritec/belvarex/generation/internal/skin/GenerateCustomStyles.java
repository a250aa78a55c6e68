package com.lanritec.belvarex.generation.internal.skin;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.Map;

/**
 * <h2>GenerateCustomStyles</h2>
 * <p>
 * Create custom CSS definitions from rule properties.
 */
public final class GenerateCustomStyles
{
  /** Version History tracker. */
  private static final String VERSION = ModuleVersion.register("$Id: GenerateCustomStyles.java 207693 2016-08-11 23:17:59Z devuser $");

  /**
   * <h2>execute</h2>
   * <p>
   * Generate ".custom_name" { attributes } from custom data in Skin rule.
   * 
   * @param cssDoc
   *          Generated CSS will be appended to this StringBuilder
   * @param skinPage
   *          The Skin instance page
   * @param isRTL
   *          true if right to left
   * @param cssCache
   *          a cache used for passing information through recursive algorithms
   * @param property property to be skinned
   * @param localPage
   *          The CustomStyleRepeatingGroup instance page
   */
  public static void execute(StringBuilder cssDoc, ClipboardPage skinPage, boolean isRTL, Map cssCache, String property, ClipboardPage localPage)
  {
    // An empty name skips the entry; a null name still passes this test.
    if (!"".equals(localPage.getString(".pyName")))
    {
      // The class name is the raw pyName with a "custom_" prefix and no sanitising.
      cssDoc.append("\n.custom_")
            .append(localPage.getString(".pyName"))
            .append("{\n\t")
            .append(localPage.getString(".pyValue").replaceAll("\"", "'"))
            .append("\n}");
    }
  }
}
