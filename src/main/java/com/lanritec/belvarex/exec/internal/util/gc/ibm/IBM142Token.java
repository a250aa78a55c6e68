/*
 * Token subclass that prints type codes and looks them up through the TOKEN_DESCRS table.
 */
package com.lanritec.belvarex.exec.internal.util.gc.ibm;

import com.lanritec.belvarex.exec.internal.util.gc.Token;
import com.lanritec.belvarex.priv.ModuleVersion;

public class IBM142Token extends Token implements IBM142TokenTypes
{
  public static final String COPYRIGHT
    = "Copyright (c) 2007  Acme Software Ltd.";
  public static final String VERSION
    = ModuleVersion.register ( "$Id: IBM142Token.java 0 2019-10-10 14:59:04Z - $");

  public IBM142Token()
  {
    super();
  }


  /**
   * A NEWLINE prints with a real line break, so a dumped token stream keeps the input's line
   * structure.
   */
  public String toString()
  {
    if (type==NEWLINE)
      return "NEWLINE,\n";
    else
      return getTokenDesc()+",";
  }

  
  public String getTokenDesc() {
    return getTokenDescrByType(type);
  }


  /**
   * Any code outside the table, such as -1, yields "???" instead of throwing.
   */
  public static String getTokenDescrByType(int aType)
  {
    if (aType<0||aType>=TOKEN_DESCRS.length)
    {
      return "???";
    }
    else
    {
      return TOKEN_DESCRS[aType];
    }
  }

  /**
   * Exact, case-sensitive linear search over the descriptors; returns -1 when none matches.
   */
  public static int getTokenType(String s)
  {
    for (int i=0;i<TOKEN_DESCRS.length;i++)
    {
      if (TOKEN_DESCRS[i].equals(s))
      {
        return i;
      }
    }
    return -1;
  }
  
  
}
