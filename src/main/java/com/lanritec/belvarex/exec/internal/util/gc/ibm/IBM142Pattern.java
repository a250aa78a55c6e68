/*
 * Builds a token pattern from a text definition: a name, a colon, then a brace-enclosed list of
 * token type names, each optionally suffixed with '=' and a field name. The constructor parses at
 * once and fills the inherited fields: the name, the token types, a parallel array of field types
 * (-1 where unmapped) and the index of the last mapped position.
 */
package com.lanritec.belvarex.exec.internal.util.gc.ibm;

import com.lanritec.belvarex.exec.internal.util.gc.Pattern;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class IBM142Pattern extends Pattern implements IBM142GCData, IBM142TokenTypes
{
  public static final String COPYRIGHT
    = "Copyright (c) 2007  Acme Software Ltd.";
  public static final String VERSION
    = ModuleVersion.register ( "$Id: IBM142Pattern.java 0 2019-10-10 14:59:04Z - $");

  public IBM142Pattern(String aPatternDef)
  {
    mPatternDef = aPatternDef;
    parsePatternDefintion();
  }


  private void parsePatternDefintion()
  {
    int i;
    // The first ':', '{' and '}' are used; a definition without ':' or without '}' makes substring
    // throw StringIndexOutOfBoundsException.
    int pos = mPatternDef.indexOf(":");
    mName = mPatternDef.substring(0,pos).trim();
    pos = mPatternDef.indexOf("{");
    int endPos = mPatternDef.indexOf("}");
    String tokenString =
      mPatternDef.substring(pos+1,endPos);
    // Spaces also split, so a mapping must be written without spaces, as "INTEGER=x"; "INTEGER =
    // x" would yield three separate token names.
    StringTokenizer st = new StringTokenizer(tokenString,",\n\t ");
    List tokenList = new ArrayList();
    while (st.hasMoreTokens())
    {
      tokenList.add(st.nextToken());
    }
    int tokenCount = tokenList.size();
    int tokens[] = new int[tokenCount];
    int mapping[] = new int[tokenCount];
    for (i=0;i<tokenCount;i++)
    {
      String token = (String)tokenList.get(i);
      int fmt = -1;
      int ePos = token.indexOf("=");
      if (ePos>-1)
      {
        String fieldMapTarget = token.substring(ePos+1);
        fmt = IBM142GCDetail.getFieldType(fieldMapTarget);
        token = token.substring(0,ePos);
      }
      tokens[i] = getTokenType(token,TOKEN_DESCRS);
      mapping[i] = fmt;
    }
    mTokenPattern = tokens;
    mPositionMapping = mapping;
    // Scans from the end for the first mapped position; if nothing is mapped,
    // mIndexOfLastMappedField keeps the value it already had.
    for (i=mPositionMapping.length-1;i>=0;i--)
    {
      if (mPositionMapping[i]>-1)
      {
        this.mIndexOfLastMappedField = i;
        break;
      }
    }
  }

}
