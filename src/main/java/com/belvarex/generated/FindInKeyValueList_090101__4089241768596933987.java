/*
 * Looks up a value in a list property of strings shaped like key, separator, value. It returns the
 * text after the first separator in the first entry whose part before that separator equals key
 * exactly. A null key or list returns null, and so does a list with no matching entry. Entries
 * that do not contain the separator are skipped.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.Function;

public class FindInKeyValueList_090101__4089241768596933987 extends pegaaes_pegaaes implements Function {

  private static final LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(pegaaes_pegaaes.class);
  
  public Object invoke(Object[] aArgs) throws Exception {
    String pzReturnValue = FindInKeyValueList09_01_01((String) aArgs[0], (String) aArgs[1], (ClipboardProperty) aArgs[2]);
    return pzReturnValue;
  }

  final static public String FindInKeyValueList09_01_01(String key, String sep, ClipboardProperty list) {
    String keyValue;
    if ((key == null) || (list == null))
      return null;
    // List positions are read from 1 to size inclusive, so an empty list returns null at once.
    for (int i = 1; i <= list.size(); i++) {
      keyValue = list.getStringValue(i);
      // Only the first occurrence of sep splits an entry, so with sep "=", key "a" and entry
      // "a=b=c" the result is "b=c".
      int pos = keyValue.indexOf(sep);
      if (pos > -1 && key.equals(keyValue.substring(0, pos))) {
        // Skips exactly one character past the separator's start, so a longer separator is not
        // fully removed: with sep "::" the entry "k::v" gives ":v".
        return keyValue.substring(pos + 1);
      }
    }
    return null;
  }

  private static final String[] pzMetadataString = { "FindInKeyValueList", "RULE-UTILITY-FUNCTION PEGAAES FINDINKEYVALUELIST--(STRING,STRING,CLIPBOARDPROPERTY) #20210617T022801.649 GMT", "09-01-01", "20210617T022801.649 GMT", "PegaAES", "Final" };

  public final String[] pzGetMetaData() {
    return pzMetadataString;
  }

  /**
   * Obtains the default ruleset to be used when one is not specified.
   * @return a RuleSet name followed by a version number.
   */
  static public String[] getRuleSetForUnqualifiedVersion() {
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }

}
