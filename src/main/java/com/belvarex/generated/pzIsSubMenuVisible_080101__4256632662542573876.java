/*
 * Tells whether a menu has at least one visible sub-element. It scans the pages of a page-list
 * property and returns true at the first page whose pyHidden is false.
 */
package com.belvarex.generated;

public class pzIsSubMenuVisible_080101__4256632662542573876
        extends com.belvarex.generated.pega_uiengine_pzcontrol
        implements com.lanritec.belvarex.pub.runtime.Function
{
  private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(com.belvarex.generated.pega_uiengine_pzcontrol.class);

  public Object invoke(Object[] args) throws Exception
  {
    boolean pzReturnValue = pzIsSubMenuVisible08_01_01((com.lanritec.belvarex.pub.clipboard.ClipboardProperty)args[0]);
    return pzReturnValue;
  }
  public static final boolean pzIsSubMenuVisible08_01_01 (com.lanritec.belvarex.pub.clipboard.ClipboardProperty cp_elements)
  {
    boolean bVisibleSubElements = false;
    com.lanritec.belvarex.pub.clipboard.ClipboardPage pg_pySubElement = null;
    if(cp_elements==null)
    {
      // A null property counts as having no visible sub-elements.
      return bVisibleSubElements;
    }
    else
    {
      // Indexes run from 1 to size inclusive; with pages that are hidden, shown and hidden, the
      // loop stops at i = 2 and returns true.
      for(int i = 1; i<= cp_elements.size() ; i ++)
      {
        pg_pySubElement = cp_elements.getPageValue(i);
        if(pg_pySubElement.getBoolean("pyHidden")==false)
        {
          bVisibleSubElements = true;
          return bVisibleSubElements;
        }
      }
    }
    // This line is reached only when the property is empty or every page is hidden.
    return bVisibleSubElements;
  }
  private static final String[] pzMetadataString = new String[] 
  {"pzIsSubMenuVisible","RULE-UTILITY-FUNCTION PZCONTROL PZISSUBMENUVISIBLE #20180713T133346.476 GMT","08-01-01","20180713T133346.476 GMT","Pega-UIEngine","Final"};
  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }
  /**
   * Builds a new array holding element 4 and then element 2 of the metadata.
   */
  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[] { pzMetadataString[4], pzMetadataString[2]};
  }
}
