/*
 * Returns true as soon as one page in the given page-list property has a non-empty
 * pyPrivilegeName, and false when the property is null or no entry has one.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.Function;

import java.util.Iterator;

public class pzIsExplicitPrivilegeDefined_080101_3410576730353400057 extends pega_rules_utilities implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_rules_utilities.class);

  public Object invoke(Object[] aArgs) throws Exception
  {
    // A null argument is allowed and yields false.
    boolean pzReturnValue = pzIsExplicitPrivilegeDefined08_01_01((ClipboardProperty)aArgs[0]);
    return Boolean.valueOf(pzReturnValue);
  }

  public static final boolean pzIsExplicitPrivilegeDefined08_01_01(ClipboardProperty privilegeListProp)
  {
    boolean isExternalPrivilegeDefined = false;

    if (true)
    {
      if (privilegeListProp != null)
      {
        ClipboardProperty nextPrivilege = null;
        String privilegeName = null;
        ClipboardPage privilegePage = null;
        // Each element is treated as a page-valued property, and the loop stops at the first named
        // privilege.
        for (Iterator privilegeList = privilegeListProp.iterator(); privilegeList.hasNext(); ) {
          nextPrivilege = (ClipboardProperty)privilegeList.next();
          privilegePage = nextPrivilege.getPageValue();
          privilegeName = privilegePage.getString(".pyPrivilegeName", true);

          // Only an empty name counts as undefined. For example, names "" then "CanEdit" return
          // true on the second entry.
          if (!"".equals(privilegeName))
          {
            isExternalPrivilegeDefined = true;
            break;
          }
        }
      }

    }

    return isExternalPrivilegeDefined;
  }

  /**
   * pzGetMetaData returns this same array to every caller, and getRuleSetForUnqualifiedVersion
   * copies its fifth and third entries.
   */
  private static final String[] pzMetadataString = { "pzIsExplicitPrivilegeDefined", "RULE-UTILITY-FUNCTION UTILITIES PZISEXPLICITPRIVILEGEDEFINED #20180713T131444.755 GMT", "08-01-01", "20180713T131444.755 GMT", "Pega-RULES", "Final" };

  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }
  public static String[] getRuleSetForUnqualifiedVersion() {
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }
}
