package com.lanritec.belvarex.exec.internal.util.gc.sun;

import com.lanritec.belvarex.exec.internal.util.gc.Pattern;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * <code>SunPattern</code> parses a pattern definition string into a
 * <code>Pattern</code>: the text before the first colon is the pattern name,
 * and the tokens between the curly brackets form the token pattern, where a
 * token may carry a field mapping written as <code>token=field</code>.
 */
public class SunPattern extends Pattern implements SunGCData, SunGCTokenTypes
{
  public static final String COPYRIGHT = "Copyright (c) 2007  Sample Software Ltd.";
  public static final String VERSION =
    ModuleVersion.register("$Id: SunPattern.java 0 2019-10-10 14:59:04Z - $");

  /**
   * @param aPatternDef Definition of the pattern inside a Pattern_Definition.
   */
  public SunPattern (String aPatternDef)
  {
    this.mPatternDef = aPatternDef;
    parsePatternDefintion();
  }

  /**
   * Parses the mPatternDef
   */
  private void parsePatternDefintion()
  {
    // The name is the text before the first ':'. If there is no ':', pos is -1 and substring
    // throws.
    int pos = mPatternDef.indexOf(":");
    mName = mPatternDef.substring(0,pos).trim();

    // Get the substring that stands between curly brackets.
    pos = mPatternDef.indexOf("{");
    // Only the first '{' and the first '}' are used, so nested or repeated braces are not handled.
    int endPos = mPatternDef.indexOf("}");
    String tokenString = mPatternDef.substring(pos+1,endPos);

    // Tokenize the substring using the following delimiter characters.
    StringTokenizer st = new StringTokenizer(tokenString, ",\n\t ");

    // Create and fill a list with the extracted tokens
    // as String objects.
    List<Object> tokenList = new ArrayList<Object>();
    String token;
    while (st.hasMoreTokens()) {
      tokenList.add(st.nextToken());
    }

    // Parse each token to check whether they need mapping.
    int tokenCount = tokenList.size();
    int tokens[] = new int[tokenCount];
    int mapping[] = new int[tokenCount];
    for (int i=0;i<tokenCount;i++) {
      token = (String)tokenList.get(i);
      // A mapping of -1 means the token maps to no field.
      int fmt = -1;
      int ePos = token.indexOf("=");
      if (ePos > -1) {
        // If field mapping is needed, extract the token string and the
        // field type.
        String fieldMapTarget = token.substring(ePos+1);
        fmt = SunGCDetail.getFieldType(fieldMapTarget);
        // "secs=time" gives the token type for "secs" and the field type for "time".
        token = token.substring(0,ePos);
      }

      // Fill the token type array and the mapping array for the current
      // token in the pattern.
      tokens[i] = getTokenType(token,TOKEN_DESCRS);
      mapping[i] = fmt;
    }
    mTokenPattern = tokens;
    mPositionMapping = mapping;

    // Determine the index of the last mapped field.
    for (int i=mPositionMapping.length-1;i>=0;i--) {
      if (mPositionMapping[i]>-1) {
        mIndexOfLastMappedField = i;
        break;
      }
    }
  }

}
