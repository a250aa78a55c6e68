package com.lanritec.belvarex.util.gc.sun;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.util.gc.Pattern;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Pattern specifies a sequence of tokens that has a certain meaning to the parser.
 * <p/>
 * Patterns are mechanism for matching tokens in input stream
 */
public class SunPattern extends Pattern implements SunGCData, SunGCTokenTypes {

  public static final String COPYRIGHT = "Copyright (c) 2007  Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: SunPattern.java,v 1.1 2007/02/05 16:40:59 jsmith Exp $");

  /**
   * Builds a pattern object from a pattern definition
   * @param aPatternDef
   */
  public SunPattern(String aPatternDef) {
    mPatternDef = aPatternDef;
    parsePatternDefintion();
  }

  /*
   * Parses the pattern definition
   */
  private void parsePatternDefintion() {
    // A definition has the form "name: { TOKEN, TOKEN=field, ... }". The name is the text before
    // the first ':', trimmed.
    int pos = mPatternDef.indexOf(":");
    mName = mPatternDef.substring(0, pos).trim();
    pos = mPatternDef.indexOf("{");
    int endPos = mPatternDef.indexOf("}");
    // Only the text between the first '{' and the first '}' is read. If either brace or the ':' is
    // missing, substring throws.
    String tokenString = mPatternDef.substring(pos + 1, endPos);
    // Commas, newlines, tabs and spaces all separate entries, so layout inside the braces is free.
    StringTokenizer st = new StringTokenizer(tokenString, ",\n\t ");
    List tokenList = new ArrayList();
    while (st.hasMoreTokens()) {
      tokenList.add(st.nextToken());
    }
    int tokenCount = tokenList.size();
    int[] tokens = new int[tokenCount];
    int[] mapping = new int[tokenCount];
    for (int i = 0; i < tokenCount; i++) {
      String token = (String)tokenList.get(i);
      int fmt = -1; // -1 means unmapped
      int ePos = token.indexOf("=");
      if (ePos > -1) {
        // "TOKEN=field" maps this pattern position to a field type; the token name is the part
        // before '='.
        String fieldMapTarget = token.substring(ePos + 1);
        fmt = SunGCDetail.getFieldType(fieldMapTarget);
        token = token.substring(0, ePos);
      }
      tokens[i] = getTokenType(token, TOKEN_DESCRS);
      mapping[i] = fmt;
    }
    mTokenPattern = tokens;
    mPositionMapping = mapping;
    // The search runs from the end, so mIndexOfLastMappedField holds the highest mapped position.
    // If no position is mapped it is left unchanged.
    for (int i = mPositionMapping.length-1; i >= 0; i--) {
      if (mPositionMapping[i] > -1) {
        mIndexOfLastMappedField = i;
        break;
      }
    }
  }
}
